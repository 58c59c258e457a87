package ai.evroza.videochat;

/**
 * Process-wide debug switches. Every name reads the same debug state; release builds leave it off.
 */
public class DebugFlags {

    public static boolean enabled = false;
    public static boolean DEBUG = enabled;
    public static boolean debug = enabled;
    public static boolean debugEnabled = enabled;
    public static boolean isDebug = enabled;
    public static boolean ENABLED = enabled;
    public static boolean isDebugEnabled = enabled;
    public static boolean debugOn = enabled;
    public static boolean debugMode = enabled;
    public static boolean logEnabled = enabled;
    public static boolean verbose = enabled;
    public static boolean verboseHyperText = enabled;
    public static boolean strict = enabled;
    public static boolean testEnv = enabled;
    public static boolean LOG_MESSAGES = enabled;
    public static boolean PRINT_YEE_WALLET_LOG = enabled;
    public static boolean DEBUG_PAYMENT = enabled;

    public static final int cpuCount = Math.max(1, Runtime.getRuntime().availableProcessors());
}
