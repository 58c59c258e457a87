package ai.evroza.videochat;

import com.dalveno.library.entry.WeatherEntry;

/**
 * One entry of the discovery page: a group (type 0 banners, 1 features) with its children, or a
 * single card, banner or weather item.
 */
public class DiscoveryItem {

    public int type;
    public String key;
    public String code;
    public String codeName;
    public String tag;
    public String statName;
    public String bannerId;
    public String title;
    public String subtitle;
    public String description;
    public String picUrl;
    public String imageUrl;
    public String iconUrl;
    public int iconRes = -1;
    public int iconResId;
    public int bannerIconRes;
    public int stickerIconResId;
    public int defaultIconRes;
    public int placeholderRes;
    public int placeholderColor;
    public int badgeType;
    public int badgeState;
    public boolean shownReported;
    public UiAction action;
    public WeatherEntry weather;
    public CircularDeque<DiscoveryItem> children;
    public CircularDeque<DiscoveryItem> subItems;
}
