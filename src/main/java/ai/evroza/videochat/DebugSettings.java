package ai.evroza.videochat;

/**
 * Debug switches turned on at run time, e.g. by a debug audio configuration found on the SD card.
 */
public class DebugSettings {

    public static volatile boolean debugActions = false;
}
