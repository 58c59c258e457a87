package ai.evroza.videochat;

import com.dalveno.library.entry.WeatherEntry;

/**
 * One entry of the discovery page: a group (type 0 banners, 1 features) with its children, or a
 * single card, banner or weather item.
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
