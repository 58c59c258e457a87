package ai.evroza.videochat;

/**
 * FileFormatter under the name some callers use.
 */
public class DateTimeUtils extends FileFormatter {
}
