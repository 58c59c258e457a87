package ai.evroza.videochat;

/**
 * Which map the location pages use: the debug menu switches between the Google map and the other
 * provider for the running process.
 */
public class MapConfig {
    public static boolean useGoogleMap = true;
}
