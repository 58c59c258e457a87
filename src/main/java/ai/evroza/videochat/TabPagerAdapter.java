/*
 * Pager adapter that serves one page per fragment in the list given to setFragments, with the
 * position indexing that list.
 */
package ai.evroza.videochat;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private final OtcMainFragment host;
    private ArrayList<BaseContainerFragment> fragments = new ArrayList<>();

    public TabPagerAdapter(OtcMainFragment _host, FragmentManager fm) {
        super(fm);

        host = _host;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Stores the given list itself and redraws the pager.
     */
    public void setFragments(ArrayList<BaseContainerFragment> fgs) {
        fragments = fgs;
        notifyDataSetChanged();
    }
}
