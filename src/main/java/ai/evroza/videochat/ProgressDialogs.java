package ai.evroza.videochat;

/**
 * The dialog builders of DialogHelper under the name some callers use.
 */
public class ProgressDialogs extends DialogHelper {
}
