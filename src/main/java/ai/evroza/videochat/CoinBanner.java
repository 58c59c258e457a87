package ai.evroza.videochat;

/**
 * One banner of a coin's page, from the server's banner config: its picture, size and the action
 * a tap runs.
 */
public class CoinBanner {
    public String id;
    public String symbol;
    public String picUrl;
    public double picWidth;
    public double picHeight;
    public BannerAction action;
}
