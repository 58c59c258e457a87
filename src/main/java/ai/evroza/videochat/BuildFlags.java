package ai.evroza.videochat;

/** Build-time switches. versionPrefixEnabled: report the client version as "3.0.<version>". */
public class BuildFlags {
    public static boolean versionPrefixEnabled = false;
}
