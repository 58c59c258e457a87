package ai.evroza.videochat;

/**
 * The keyboard helpers under the name some callers use; all of them are KeyboardUtils'.
 */
public class KeyboardUtil extends KeyboardUtils {
}
