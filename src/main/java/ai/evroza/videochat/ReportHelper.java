package ai.evroza.videochat;

/**
 * BannerTracker under the name some callers use.
 */
public class ReportHelper extends BannerTracker {
}
