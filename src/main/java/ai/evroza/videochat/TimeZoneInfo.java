package ai.evroza.videochat;

/**
 * TimeUtils under the name some callers use.
 */
public class TimeZoneInfo extends TimeUtils {
}
