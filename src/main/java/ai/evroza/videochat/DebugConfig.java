package ai.evroza.videochat;

/**
 * The debug switch some callers read; it follows DebugFlags.
 */
public class DebugConfig {
    public static boolean enabled = DebugFlags.enabled;
}
