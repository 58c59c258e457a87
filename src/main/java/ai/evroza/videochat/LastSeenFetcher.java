/*
 * Looks up when another contact was last seen, stores the raw response on that contact, and may
 * tell the call list to refresh. Guards return null early for a blank id, no or 2G network, no
 * login, no contact store, or a contact that is not a main contact.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.data.entry.LastSeenEntry;
import com.dalveno.library.entry.LoginEntry;

/**
 *  fetch last time seen entry.
 *  remember to invoke only in thread.
 *  non-ui thread
 */
public class LastSeenFetcher {

    public static LastSeenEntry fetchLastSeen(String otherId, boolean fromUserOpenAction) {
        ThreadUtils.ensureNonUiThread();

        if(TextUtils.isEmpty(otherId)) {
            return null;
        }

        if(!NetworkChecker.isConnected() || NetworkChecker.is2G()) {
            return null;
        }

        AccountManager2 accountManager = ServiceLocator.getAccountManager();
        LoginEntry loginEntry = (accountManager == null) ? null : accountManager.getLoginEntry();
        if(loginEntry == null) {
            return null;
        }

        ContactStore contactStore = ServiceLocator.getContactManager();
        if(contactStore == null) {
            return null;
        }

        if(!contactStore.isMainContact(otherId)) {
            return null;
        }

        String diffTime = "";
        try {
            diffTime = LoginAnalytics.fetchLastStart(loginEntry, otherId);
        }
        catch(ApiException e) {
            if(DebugFlags.DEBUG) {
                Logger.infoWithThrowable("Fetch last seen error : " + otherId, e);
            }
        }

        LastSeenEntry lastSeenEntry = LastSeenEntry.fromJson(diffTime);
        if(lastSeenEntry == null) {
            return lastSeenEntry;
        }

        // The raw response string, not the parsed entry, is saved along with the current time in
        // milliseconds.
        contactStore.setContactTimeZone(otherId, diffTime);
        contactStore.setContactTimeZoneTime(otherId, System.currentTimeMillis());

        // Only lookups started by the user broadcast the refresh.
        if(fromUserOpenAction) {
            Broadcasts.send(CallListFragment.actionRefreshContactTimeZone);
        }

        return lastSeenEntry;
    }

}
