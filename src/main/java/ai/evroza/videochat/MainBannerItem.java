/*
 * Mutable holder for one main banner; the banner type is fixed at construction, and it starts
 * neither clickable nor visible.
 */
package ai.evroza.videochat;

import com.dalveno.data.entry.MainBannerEntry;

public class MainBannerItem
{
    public final int bannerType;
    public String title;
    public MainBannerEntry bannerEntry;
    public boolean clickable = false;
    public boolean visible = false;

    public MainBannerItem(int bannerType)
    {
        this.bannerType = bannerType;
    }
}
