package ai.evroza.videochat;

/**
 * One banner of the wallet home page: its picture, the in-app link a tap opens and the id reported
 * when it is shown or tapped.
 */
public class BannerItem {
    public String picUrl;
    public DeepLinkRouter router;
    public String reportId;
}
