/*
 * Keeps the local "contact.group.name.subscription" contact group in line with the server for the
 * logged-in account. refreshSubscriptions must run off the UI thread and performs two throttled
 * passes. The list pass, at most hourly, adds and removes group members to match the remote
 * account list. The profile pass, at most every five minutes, fetches profiles and then refreshes
 * each account's menu and no-disturb config. Each pass stores its timestamp in preferences under a
 * key that includes the app version name, and only after success, so a failed pass is retried on
 * the next call. Both passes run inside synchronized(this) blocks, so concurrent callers do one
 * pass at a time.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.menu.DynamicMenu;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SubscriptionRefresher {

    final CachingPreferences preferences;
    /**
     * This is filled lazily by getContactStore. The BitmapCache constructor argument is not
     * stored.
     */
    ContactManager contactStore;

    public SubscriptionRefresher(CachingPreferences preferences, BitmapCache bitmapCache) {
        this.preferences = preferences;
    }


    public void onStart() {

    }


    public void onStop() {

    }


    /**
     * When forceRefresh is true, both time checks are bypassed, and the profile pass also asks for
     * every profile by sending a modification bound of 0.
     */
    public void refreshSubscriptions(boolean forceRefresh) {
        if (DebugFlags.enabled) {
            FileLogger.info("Refresh subscription list.");
        }
        ThreadUtils.ensureNonUiThread();

        final LoginEntry current = SubscriptionHelper.currentLogin();
        if (current == null) {
            if (DebugFlags.enabled) {
                FileLogger.info("failed with use not login");
            }
            return;
        }
        final ContactManager contactStore = getContactStore();
        if (contactStore == null) {
            if (DebugFlags.enabled) {
                FileLogger.info("failed with contact data invalid.");
            }
            return;
        }

        boolean success = false;
        final String version = PackageHelper.getVersionName();
        // The version name is part of the key, so after an app update the key reads -1 and both
        // passes run at once.
        final long lastRefreshListTime = preferences.getLong("key.subscription.last-refresh-list-time-" + version, -1);
        long currentTime = System.currentTimeMillis();
        // Example: if the last list refresh was at time T, this call refreshes again only when
        // currentTime is at least T + 3,600,000 ms.
        if (forceRefresh || lastRefreshListTime == -1 || lastRefreshListTime + 60 * 60 * 1000 <= currentTime) {
            synchronized (this) {
                success = refreshSubscriptionList(current, contactStore);
            }
            if (success) {
                preferences.putLong("key.subscription.last-refresh-list-time-" + version, currentTime);
            }
        }

        boolean canRefresh = false;
        // The clock is read again so that the profile timestamp reflects the time after the list
        // pass, which may be slow.
        currentTime = System.currentTimeMillis();
        long lastRefreshProfileTime = preferences.getLong("key.subscription.last-refresh-profile-time-" + version, -1);
        // The profile pass uses a 5-minute window, 300,000 ms, and is independent of whether the
        // list pass ran or succeeded.
        if (forceRefresh || lastRefreshProfileTime == -1 || lastRefreshProfileTime + 5 * 60 * 1000 <= currentTime) {
            canRefresh = true;
        }
        if (DebugFlags.enabled) {
            FileLogger.info("Last refresh subscription profile time : " +
                    DateTimeUtils.formatDateTimeWithSeconds(lastRefreshProfileTime) +
                    " ,refresh : " + canRefresh);
        }
        if (canRefresh) {
            synchronized (this) {
                FileLogger.info("Refresh subscription profile");
                success = refreshSubscriptionProfiles(current, contactStore, forceRefresh);
            }
            if (success) {
                preferences.putLong("key.subscription.last-refresh-profile-time-" + version, currentTime);
            }
        }
    }

    /**
     * Returns false only when the remote list fetch fails or an ApiException is thrown. In that
     * case refreshSubscriptions does not store a new list timestamp.
     */
    private boolean refreshSubscriptionList(LoginEntry current, ContactManager store) {
        final CircularDeque<String> remoteList = new CircularDeque<>();
        try {
            if (!ContactService.getSubscriptions(current, remoteList)) {
                if (DebugFlags.enabled) {
                    FileLogger.info("Get subscription list failed.");
                }
                return false;
            }
            final List<String> removeAccounts = new ArrayList<>();
            final List<String> addAccounts = new ArrayList<>();
            final String[] local = store.getGroupAccounts("contact.group.name.subscription");
            // Empty remote account strings are dropped before the comparison.
            for (int i = 0, count = remoteList.size(); i < count; i++) {
                final String acc = remoteList.get(i);
                if (!TextUtils.isEmpty(acc)) {
                    addAccounts.add(acc);
                }
            }
            // Example: with remote [a, b] and local [b, c], b is kept, c is removed from the
            // group, and a is added. If a remote account appears twice and is already local, only
            // one copy is struck from addAccounts, so the other copy is still processed below.
            if (local != null && local.length > 0) {
                for (int i = 0; i < local.length; i++) {
                    final String member = local[i];
                    if (addAccounts.contains(member)) {
                        addAccounts.remove(member);
                        if (DebugFlags.enabled) {
                            FileLogger.info("Refresh subscription list. Already has : " + member);
                        }
                    } else {
                        if (DebugFlags.enabled) {
                            FileLogger.info("Refresh subscription list. Need remove has : " + member);
                        }
                        // remove local if not in remote
                        removeAccounts.add(member);
                    }
                }
            }
            if (removeAccounts.size() > 0) {
                for (String member : removeAccounts) {
                    if (DebugFlags.enabled) {
                        FileLogger.info("Refresh subscription list. Remove : " + member);
                    }
                    store.removeMembersFromGroup("contact.group.name.subscription", new String[] {member});
                }
            }
            if (addAccounts.size() > 0) {
                for (String member : addAccounts) {
                    if (DebugFlags.enabled) {
                        FileLogger.info("Refresh subscription list. Add : " + member);
                    }
                    // A profile is fetched only for accounts with no stored contact. Existing
                    // contacts are just re-added to the group.
                    final ContactEntry contact = store.getContact(member);
                    if (contact == null) {
                        final ContactEntry detail = ContactService.getContactProfile(current, member, 0);
                        // If the profile fetch fails, a contact holding only the account id is
                        // saved so that the group member still has a contact record.
                        if (detail == null) {
                            // fail get or new, so just fill data
                            final ContactEntry empty = new ContactEntry();
                            empty.setAccountId(member);
                            store.saveContactAndNotify(empty, false);
                        } else {
                            // save get data
                            SubscriptionHelper.fetchSubscriptionDetails(current, store, detail);
                            store.saveContactAndNotify(detail, false);
                        }
                    }
                    store.addMembersToGroup("contact.group.name.subscription", new String[]{member});
                }
            }
            return true;
        } catch (ApiException e) {
            if (DebugFlags.enabled) {
                FileLogger.errorWithThrowable("Refresh list failed", e);
            }
            return false;
        }
    }

    /**
     * Returns true for an empty group so that the caller advances the profile timestamp. Otherwise
     * it returns true only when the profile request succeeds, regardless of whether the menu or
     * config refresh succeeds.
     */
    private boolean refreshSubscriptionProfiles(LoginEntry current, ContactManager store, boolean canForce) {
        boolean success = false;
        final String[] local = store.getGroupAccounts("contact.group.name.subscription");
        if (local == null || local.length == 0) {
            // list is empty, need not refresh
            if (DebugFlags.enabled) {
                FileLogger.info("Refresh subscription profile failed. List is empty.");
            }
            return true;
        }
        final CircularDeque<String> localList = new CircularDeque<>();
        // Holds the newest positive contact mtime in the group and is sent to the service as the
        // modification bound.
        long latestGroupMtime = 0;
        boolean needFullRefresh = false;
        for (int i = 0; i < local.length; i++) {
            final String member = local[i];
            if (DebugFlags.enabled) {
                FileLogger.info("Refresh subscription profile. store : " + member);
            }
            localList.addLast(member);

            ContactEntry contact = store.getContact(member);
            // A missing contact or a non-positive time resets the bound to 0. All members are
            // still added to localList and sent.
            if (contact == null || contact.mtime <= 0) {
                // new has or time has error, force refresh
                needFullRefresh = true;
                continue;
            }
            if (latestGroupMtime < contact.mtime) {
                latestGroupMtime = contact.mtime;
            }
        }
        if (canForce || needFullRefresh) {
            latestGroupMtime = 0;
        }

        final CircularDeque<ContactEntry> remote = new CircularDeque<>();
        try {
            // Every local member is sent, together with the bound. If the call returns false,
            // nothing is saved and the method returns false.
            if (ContactService.getSubscriptionProfiles(current, remote, localList, latestGroupMtime)) {
                for (int i = 0, count = remote.size(); i < count; i++) {
                    final ContactEntry remoteEntry = remote.get(i);
                    if (remoteEntry == null) {
                        continue;
                    }
                    final ContactEntry localEntry = store.getContact(remoteEntry.account);
                    // The menu refresh is skipped only when three things hold: the local contact
                    // has a menu, that menu's lastModify is at least menuMtime, and the local
                    // menuMtime is at least the remote one. Example: if local menuMtime and
                    // lastModify are 100 and remote is 100, it is skipped; if remote is 120, it is
                    // refreshed.
                    boolean needRefreshMenu = true;
                    if (localEntry != null) {
                        // check face status
                        if (localEntry.portraitMtime < remoteEntry.portraitMtime) {
                            // has new face
                            if (DebugFlags.enabled) {
                                final String pid = IdUtils.hidToInternationalNumber(remoteEntry.account);
                                FileLogger.info("Subscription face has new : " +
                                        remoteEntry.account + " ,pid : " + pid);
                            }
                            // When the remote portrait is newer, the local contact is removed
                            // before the remote entry is saved below.
                            store.removeContact(remoteEntry.account);
                        }

                        // check menu status
                        if (localEntry.dynamicMenu != null &&
                                localEntry.dynamicMenu.lastModify >= localEntry.menuMtime) {
                            if (localEntry.menuMtime >= remoteEntry.menuMtime) {
                                needRefreshMenu = false;
                            } else {
                                if (DebugFlags.enabled) {
                                    final String pid = IdUtils.hidToInternationalNumber(remoteEntry.account);
                                    FileLogger.info("Subscription menu has new : " +
                                            remoteEntry.account + " ,pid : " + pid +
                                            " ,old menu time : " + localEntry.menuMtime +
                                            " ,new menu time : " + remoteEntry.menuMtime);
                                }
                            }
                        }
                        // check nodis status, unuse the remote
                        remoteEntry.dynamicMenu = localEntry.dynamicMenu;
                        // The remote entry carries over the local menu and pinned flag, so the
                        // save below does not lose values that the menu and config refreshes
                        // manage.
                        remoteEntry.pinned = localEntry.pinned;
                    }

                    // The entry is saved first because the menu and config refreshes read it back
                    // from the store by account.
                    store.saveContact(remoteEntry);
                    store.addMembersToGroup("contact.group.name.subscription", new String[]{remoteEntry.account});

                    // reset contact status to same as other exists
                    // Step 1 : refresh menu
                    if (needRefreshMenu) {
                        if (DebugFlags.enabled) {
                            final String pid = IdUtils.hidToInternationalNumber(remoteEntry.account);
                            FileLogger.info("Subscription menu has new : " + remoteEntry.account + " ,pid : " + pid);
                        }
                        // The boolean results of the menu refresh and the config refresh below are
                        // ignored.
                        refreshSubscriptionMenu(current, store, remoteEntry.account);
                    }
                    // Step 2 : refresh config
                    refreshSubscriptionConfig(current, store, remoteEntry.account);
                }
                success = true;
            } else {
                if (DebugFlags.enabled) {
                    FileLogger.info("Get subscription detail failed.");
                }
            }
        } catch (ApiException e) {
            if (DebugFlags.enabled) {
                FileLogger.errorWithThrowable("Refresh profile list failed", e);
            }
        }
        return success;
    }

    /**
     * Returns false when the server returns no menu or the account has no stored contact, leaving
     * the contact unchanged.
     */
    private boolean refreshSubscriptionMenu(LoginEntry current, ContactManager store, String target) {
        try {
            final JSONObject json = ContactService.getSubscriptionMenu(current, target);
            if (json == null) {
                return false;
            }
            final ContactEntry contact = store.getContact(target);
            if (contact == null) {
                return false;
            }
            // Setting menuMtime to the menu's lastModify keeps the condition checked in the
            // profile pass true. If parsing yields null, the menu is cleared, so the next profile
            // pass refreshes it again.
            contact.dynamicMenu = DynamicMenu.fromJson(json);
            if (contact.dynamicMenu != null) {
                contact.menuMtime = contact.dynamicMenu.lastModify;
            }
            store.saveContact(contact);
            return true;
        } catch (ApiException e) {
            if (DebugFlags.enabled) {
                FileLogger.errorWithThrowable("Refresh menu failed", e);
            }
            return false;
        }
    }

    private boolean refreshSubscriptionConfig(LoginEntry current, ContactManager store, String target) {
        try {
            final JSONObject config = ContactService.getSubscriptionConfig(current, target);
            if (config != null) {
                // optString yields an empty string for a missing key, so pinned becomes true only
                // when noDisturb is exactly "1".
                String noDisturb = config.optString("noDisturb");
                ContactEntry contact = store.getContact(target);
                if (contact == null) {
                    return false;
                }
                contact.pinned = "1".equals(noDisturb);
                store.saveContact(contact);
                return true;
            }
        } catch (ApiException e) {
            if (DebugFlags.enabled) {
                FileLogger.errorWithThrowable("Refresh subscription config failed.", e);
            }
        }
        return false;
    }

    /**
     * This is not synchronized, and a null result is not cached, so the lookup is retried on the
     * next call.
     */
    public ContactManager getContactStore() {
        if (contactStore == null) {
            contactStore = UserDataManager.getContactManager();
        }
        return contactStore;
    }

}
