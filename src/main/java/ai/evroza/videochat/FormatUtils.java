package ai.evroza.videochat;

/**
 * TimeFormatter under the name some callers use.
 */
public class FormatUtils extends TimeFormatter {
}
