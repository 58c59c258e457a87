package ai.evroza.videochat;

/**
 * The app's logger under its short name; FileLogger does the work.
 */
public class Logger extends FileLogger {
}
