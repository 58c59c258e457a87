/*
 * Builds one GroupDiscoveryFragment per discovery tab, each bound to its tab through withGroupId,
 * and serves them by position to a pager. Page titles come from each tab's localized title map.
 * setPrimaryItem records the page currently shown, which callers can read through
 * getCurrentFragment.
 */
package ai.evroza.videochat;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.dalveno.library.entry.GroupDiscoveryTabEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupDiscoveryPagerAdapter extends BaseTabPagerAdapter {

    private List<GroupDiscoveryTabEntry> tabs;
    private List<Fragment> fragments = new ArrayList<>();
    private String language;

    private Fragment currentFragment;

    GroupDiscoveryPagerAdapter(FragmentManager supportFragmentManager,
                               List<GroupDiscoveryTabEntry> list, String language) {
        super(supportFragmentManager);

        this.tabs = list;
        this.language = language;
        // The tab list must not be null here. Fragments are created in tab order, so position i
        // maps to tab i.
        for (GroupDiscoveryTabEntry item : list) {
            GroupDiscoveryFragment fragment = new GroupDiscoveryFragment().withGroupId(item.tabId);
            fragments.add(fragment);
        }
    }

    public void setTabs(List<GroupDiscoveryTabEntry> tabs) {
        // All fragments are rebuilt for the new list, and notifyDataSetChanged then makes the
        // pager query them again.
        fragments.clear();

        this.tabs = tabs;
        for (GroupDiscoveryTabEntry item : this.tabs) {
            GroupDiscoveryFragment fragment = new GroupDiscoveryFragment().withGroupId(item.tabId);
            fragments.add(fragment);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the title for the language key, or the "en" entry when that key is missing. For
     * example, a map holding only "en" gives the English title for every language.
     */
    public String pickLocalized(HashMap<String, String> langs, String region){
        if(langs.containsKey(region)){
            return langs.get(region);
        }
        return langs.get("en");
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments != null ? fragments.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pickLocalized(tabs.get(position).title, language);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, final int position, final Object object) {
        currentFragment =  (Fragment)object;
        super.setPrimaryItem(container, position, object);
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Empty and without a call to the base, so nothing is torn down here when the pager drops a
     * page.
     */
    @Override public void destroyItem(ViewGroup container, int position, Object object) {}
}
