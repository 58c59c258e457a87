package ai.evroza.videochat;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The base of the tab pagers that show one fragment a page; the paging is the support library's
 * FragmentPagerAdapter.
 */
public abstract class BaseTabPagerAdapter extends FragmentPagerAdapter {

    public BaseTabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
}
