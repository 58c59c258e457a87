package ai.evroza.videochat;

/**
 * A TaskCallback under the name some callers use for work they run in the background.
 */
public abstract class BackgroundTask2 extends TaskCallback {
}
