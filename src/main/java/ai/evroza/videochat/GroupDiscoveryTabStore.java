/*
 * Saves and restores the list of discovery tabs in CachingPreferences. saveTabs writes each tab
 * under its own key and then the ordered list of tab ids. loadTabs reads that id list first and
 * then each tab by id, so tabs come back in their saved order.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.ArrayListEntry;
import com.dalveno.library.entry.GroupDiscoveryTabEntry;

import java.io.Externalizable;
import java.util.LinkedList;
import java.util.List;

/**
 * Tabs are persisted in CachingPreferences: one key lists the tab ids, and each tab is stored under a
 * prefix plus its id.
 */
public class GroupDiscoveryTabStore
{
    private static final String KEY_GROUP_DISCOVERY_TABS = "key.group.discovery.tabs_PREFIX-";
    private static final String KEY_GROUP_NOTICE_TAB = "key.group.notice.tab_PREFIX-";

    private final Object lock = new Object();
    final CachingPreferences storage;

    public GroupDiscoveryTabStore(CachingPreferences storage)
    {
        this.storage = storage;
    }

    public List<GroupDiscoveryTabEntry> loadTabs() {
        List<GroupDiscoveryTabEntry> results = new LinkedList<>();

        // When nothing is stored, the default empty id list gives an empty result.
        ArrayListEntry<String> tabNames = (ArrayListEntry<String>)storage.get(KEY_GROUP_DISCOVERY_TABS, new ArrayListEntry<String>());
        for(String tabName : tabNames)
        {
            GroupDiscoveryTabEntry tabEntry = (GroupDiscoveryTabEntry) storage.get(KEY_GROUP_NOTICE_TAB + tabName, (Externalizable) null);
            // Ids whose tab can't be read are skipped, and the load carries on with the rest.
            if(tabEntry != null)
            {
                results.add(tabEntry);
            }
        }

        return results;
    }

    public void saveTabs(List<GroupDiscoveryTabEntry> tabList) {
        // A null or empty list writes nothing, so the previously saved tabs remain.
        if (tabList == null || tabList.size() <= 0) return;

        // The lock serializes saves, so two saves can't interleave their writes of tabs and id
        // list.
        synchronized (lock) {
            ArrayListEntry<String> tabNames = new ArrayListEntry<String>();
            for(GroupDiscoveryTabEntry tabEntry : tabList)
            {
                tabNames.add(tabEntry.tabId);
                storage.put(KEY_GROUP_NOTICE_TAB + tabEntry.tabId, tabEntry);
            }
            // The id list is written last. Tabs left out of it stay in storage, but loadTabs no
            // longer reads them.
            storage.put(KEY_GROUP_DISCOVERY_TABS, tabNames);
        }
    }

    public void clear() {

    }

}
