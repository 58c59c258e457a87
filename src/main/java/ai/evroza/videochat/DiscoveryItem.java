package ai.evroza.videochat;

import com.dalveno.library.entry.WeatherEntry;

/**
 * One entry of the discovery or assets page: a group with its children (on the Discover tab type 1
 * features, 4 banners), or a single card (Discover type 0), banner or weather item.
 */
public class DiscoveryItem {

    public int type;
    public String codeName;
    public String bannerId;
    public String title;
    public String subtitle;
    public String picUrl;
    public int iconRes = -1;
    public int stickerIconResId;
    public int badgeState;
    public boolean shownReported;
    public UiAction action;
    public WeatherEntry weather;
    public CircularDeque<DiscoveryItem> children;
}
