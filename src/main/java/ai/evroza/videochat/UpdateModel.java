package ai.evroza.videochat;

/**
 * A newer app version announced by the server: its version name and where to get it.
 */
public class UpdateModel {

    public static class UpdateInfo {
        public String version;
        public String url;
    }
}
