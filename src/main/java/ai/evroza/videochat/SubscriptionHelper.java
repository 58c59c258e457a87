/*
 * Follows subscription accounts on the server and mirrors them into the local contact book's
 * subscription group, then fills in profile, config and menu data from further server calls.
 * autoFollow runs the follow on a background task and, when a follow it started directly fails,
 * stores an alarm event for a day later. onAlarmEvent turns that event back into autoFollow with
 * isAlarmEvent set, so a failed retry schedules nothing further. Server-side steps first obtain a
 * logged-in entry through currentLogin. The class also sends command messages to an account and
 * opens URL menus in a web view, optionally adding location and time-zone query parameters.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalveno.data.entry.AlarmEvent;
import com.dalveno.library.entry.CmdEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.menu.DynamicMenu;
import com.dalveno.library.entry.menu.UrlMenu;
import com.dalveno.ui.call.map.LocationEntry;
import com.dalveno.webview.WebViewActivity;

import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONObject;

public class SubscriptionHelper {
    /**
     * The followable check runs on the caller's thread, so an unfollowable account never starts a
     * task.
     */
    public static void autoFollow(final String account, final boolean isAlarmEvent) {
        if (isFollowable(account)) {
            if (DebugFlags.debugEnabled) {
                FileLogger.info("Auto follow subscription : " + account +
                        " ,is alarm event : " + isAlarmEvent);
            }
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    boolean followed = followSubscription(account);
                    if (DebugFlags.debugEnabled) {
                        FileLogger.info("Follow subscription success : " + followed +
                                " ,is alarm event : " + isAlarmEvent);
                    }
                    // Only a direct call schedules a retry; alarm-driven calls pass true, so each
                    // direct failure leads to at most one retry.
                    if (!isAlarmEvent) {
                        if (!followed) {
                            scheduleAutoFollow(account);
                        }
                    }
                }
            });
        }
    }

    /**
     * Rejects system, official and reserved accounts first, then requires the strict number format
     * checked by isValidAccount.
     */
    public static boolean isFollowable(String account) {
        if (AccountManager2.isSystemAccount(account)
                || AccountManager2.isOfficialAccount(account)
                || AccountManager2.isReservedAccount(account)) {
            return false;
        }
        return isValidAccount(account);
    }

    public static boolean isValidAccount(String account) {
        return PhoneNumberHelper.isNumber809Strict(account);
    }

    /**
     * Returns true once the server add succeeds and the contact is stored locally. The steps are:
     * server add, a local contact holding just the account id, subscription-group membership, then
     * fetchSubscriptionDetails to fill in the rest. Failures inside fetchSubscriptionDetails are
     * caught there and leave the result true; an ApiException from the add gives false.
     */
    public static boolean followSubscription(String account) {
        if (!isFollowable(account)) {
            return false;
        }

        LoginEntry login = currentLogin();
        if (login == null) {
            if (DebugFlags.debugEnabled) {
                FileLogger.info("Follow subscription fail, need login. " + account);
            }
            return false;
        }
        ContactManager contactBook = UserDataManager.getContactManager();
        if (contactBook == null) {
            if (DebugFlags.debugEnabled) {
                FileLogger.info("Follow subscription fail, contacts data load error. " + account);
            }
            return false;
        }
        try {
            boolean added = ContactService.addSubscription(login, account);
            if (!added) {
                if (DebugFlags.debugEnabled) {
                    FileLogger.info("Follow subscription fail, add error. " + account);
                }
                return false;
            }

            // The local record starts with only the account; fetchSubscriptionDetails saves it
            // again as each piece of detail arrives.
            ContactEntry contact = new ContactEntry();
            contact.setAccountId(account);

            contactBook.saveContact(contact);
            contactBook.addMembersToGroup("contact.group.name.subscription",
                    new String[]{contact.account});

            fetchSubscriptionDetails(login, contactBook, contact);

        } catch (ApiException e) {
            if (DebugFlags.debugEnabled) {
                FileLogger.errorWithThrowable("Auto follow subscription failed.", e);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true at once when the account is already a local subscription. Otherwise it makes no
     * addSubscription call: it fetches the account's profile, stores it in the subscription group
     * and loads the details. It returns false when no profile comes back or the fetch throws.
     */
    public static boolean followIfMissing(String accountId) {
        LoginEntry login = currentLogin();
        if (login == null) {
            return false;
        }
        ContactManager contactBook = UserDataManager.getContactManager();
        if (contactBook == null) {
            return false;
        }

        boolean isSubscription = contactBook.isSubscription(accountId);
        if (isSubscription) {
            return true;
        }

        try {
            ContactEntry contact = ContactService.getContactProfile(login, accountId, 0L);
            if (contact == null) {
                return false;
            }

            contactBook.saveContact(contact);
            contactBook.addMembersToGroup("contact.group.name.subscription", new String[]{accountId});

            fetchSubscriptionDetails(login, contactBook, contact);

        } catch (ApiException e) {
            if (DebugFlags.debugEnabled) {
                FileLogger.errorWithThrowable("Auto follow subscription failed.", e);
            }
            return false;
        }

        return true;
    }

    /**
     * Local-only removal: drops the account from the subscription group, broadcasts the
     * data-changed action and deletes its conversation, skipping each step whose manager is null.
     * Returns true in every case.
     */
    public static boolean unfollowSubscription(String accountId) {
        boolean unfollowed = true;
        ContactManager contactBook = UserDataManager.getContactManager();
        if (contactBook != null) {
            contactBook.removeMembersFromGroup("contact.group.name.subscription", new String[]{accountId});

            BroadcastHelper.sendAction("dalveno.subscription_data_changed");
        }

        MessageStore chatStore = UserDataManager.getChatManager();

        if (chatStore != null) {
            chatStore.deleteConversation(accountId);
        }

        return unfollowed;
    }

    /**
     * Makes three independent fetches, each in its own try so one failure does not stop the
     * others, and each saving the contact right after it succeeds. Order matters for menuMtime:
     * the profile sets it first, and a parsed menu later overwrites it with the menu's lastModify.
     */
    public static void fetchSubscriptionDetails(LoginEntry login, ContactManager contactBook, ContactEntry contact) {
        try {
            ContactEntry detail = ContactService.getContactProfile(login, contact.account, 0L);
            if (detail != null) {
                contact.name = detail.name;
                contact.ycid = detail.ycid;
                contact.description = detail.description;
                contact.menuMtime = detail.menuMtime;
                contact.groupMtime = detail.groupMtime;
                contact.groupPortraitMtime = detail.groupPortraitMtime;
                contactBook.saveContact(contact);
            }
        } catch (ApiException e) {
            if (DebugFlags.debugEnabled) {
                FileLogger.errorWithThrowable("fetch subscription detail failed.", e);
            }
        }

        try {
            JSONObject response = ContactService.getSubscriptionConfig(login, contact.account);
            if (response != null) {
                // pinned is true only when the config's noDisturb text is exactly "1"; a missing
                // key gives the empty string and so false.
                contact.pinned = "1".equals(response.optString("noDisturb"));
                contactBook.saveContact(contact);
            }
        } catch (ApiException e) {
            if (DebugFlags.debugEnabled) {
                FileLogger.errorWithThrowable("fetch subscription config failed.", e);
            }
        }

        try {
            JSONObject response = ContactService.getSubscriptionMenu(login, contact.account);
            if (response != null) {
                contact.dynamicMenu = DynamicMenu.fromJson(response);
                if (contact.dynamicMenu != null) {
                    contact.menuMtime = contact.dynamicMenu.lastModify;
                }
                contactBook.saveContact(contact);
            }
        } catch (ApiException e) {
            if (DebugFlags.debugEnabled) {
                FileLogger.errorWithThrowable("fetch subscription menu failed.", e);
            }
        }
    }

    /**
     * Refreshes only accounts that pass the format check and are already stored as subscriptions.
     * Returns true only when a menu response arrived and was saved; a null response or an
     * ApiException gives false.
     */
    public static boolean refreshSubscriptionMenu(String accountId) {
        if (!isValidAccount(accountId)) {
            return false;
        }
        LoginEntry login = currentLogin();
        if (login == null) {
            return false;
        }
        ContactManager contactBook = UserDataManager.getContactManager();
        if (contactBook == null) {
            return false;
        }
        if (!contactBook.isSubscription(accountId)) {
            return false;
        }
        ContactEntry contact = contactBook.getContact(accountId);
        if (contact == null) {
            return false;
        }

        try {
            JSONObject response = ContactService.getSubscriptionMenu(login, contact.account);
            if (response != null) {
                contact.dynamicMenu = DynamicMenu.fromJson(response);

                if (contact.dynamicMenu != null) {
                    contact.menuMtime = contact.dynamicMenu.lastModify;
                }
                contactBook.saveContact(contact);
                return true;
            }
        } catch (ApiException e) {
            if (DebugFlags.debugEnabled) {
                FileLogger.errorWithThrowable("fetch subscription menu failed.", e);
            }
        }

        return false;
    }

    /**
     * Must run off the UI thread. Stores an alarm event with type 6 for the logged-in user, and
     * its intent carries the account; the action and extra key must match what onAlarmEvent reads.
     * Returns false, scheduling nothing, when the alarm manager or the login is unavailable.
     */
    private static boolean scheduleAutoFollow(String account) {
        ThreadUtils.ensureNonUiThread();
        AlarmEventManager alarmManager = UserDataManager.getAlarmEventManager();
        if (alarmManager == null) {
            if (DebugFlags.debugEnabled) {
                FileLogger.info("Auto follow subscription event failed. Alarm event data is null.");
            }
            return false;
        }
        LoginEntry login = currentLogin();
        if (login == null) {
            if (DebugFlags.debugEnabled) {
                FileLogger.info("Auto follow subscription event failed. Login state error.");
            }
            return false;
        }

        AlarmEvent event = new AlarmEvent();
        event.type = 6;
        event.id = UUID.randomUUID().toString();
        // retry one day later
        event.time = System.currentTimeMillis() + 86400000L;
        Intent intent = new Intent("subscription-auto-follow");
        intent.putExtra("subscription-account", account);

        event.intent = intent;

        alarmManager.addUserEvent(login, event);
        if (DebugFlags.debugEnabled) {
            FileLogger.info("Next auto follow time : " + DateTimeUtils.formatDateTimeWithSeconds(event.time));
        }
        return true;
    }

    /**
     * Ignores null events, events without an intent, and any action other than
     * subscription-auto-follow. The account goes back through autoFollow with isAlarmEvent true,
     * so another failure schedules nothing.
     */
    public static void onAlarmEvent(final AlarmEvent event) {
        ThreadUtils.ensureNonUiThread();

        if (event == null) {
            return;
        }

        if (event.intent == null) {
            return;
        }

        if ("subscription-auto-follow".equals(event.intent.getAction())) {
            String account = event.intent.getStringExtra("subscription-account");
            autoFollow(account, true);
        }
    }

    /**
     * Builds and sends a command message on a background task, doing nothing when no login is
     * available.
     */
    public static void sendSubscriptionCmd(final String receiver, final String cmdJson) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                LoginEntry login = currentLogin();
                if (login == null) {
                    return;
                }
                CmdEntry cmdEntry = new CmdEntry();
                // Valid JSON is re-serialized by JSONObject; text that does not parse as a JSON
                // object is sent unchanged.
                try{
                    JSONObject jsonObject = new JSONObject(cmdJson);
                    cmdEntry.cmd = jsonObject.toString();
                }catch (Exception e){
                    cmdEntry.cmd = cmdJson;
                }
                MessageEntry entry = new MessageEntry();
                entry.mimeType = "application/cmd";
                entry.uuid = UUID.randomUUID().toString();
                entry.cmd = cmdEntry;
                // The login's hid goes into senderHid and the receiver argument into senderId.
                entry.senderHid = login.hid;
                entry.subType = 1;
                entry.timestamp = System.currentTimeMillis();
                entry.type = 16;
                entry.senderId = receiver;
                MessageSender.getInstance().sendMessageWithExtra(false, entry, null, false);
            }
        });
    }

    /**
     * Returns the stored login entry when it is logged in. Otherwise it asks an existing
     * LoginManager for loginWithoutRelogin and returns the same entry only if that reports
     * success. A missing profile manager, entry or LoginManager gives null.
     */
    public static LoginEntry currentLogin() {
        UserProfileManager profileManager = UserDataManager.getAccountManager();
        if (profileManager == null) {
            return null;
        }
        LoginEntry login = profileManager.getLoginEntry();
        if (login == null) {
            return null;
        }
        if (!login.isLoggedIn()) {
            LoginManager loginManager = LoginManager.peekInstance();
            if (loginManager == null) {
                return null;
            }
            if (!loginManager.loginWithoutRelogin()) {
                return null;
            }
        }
        return login;
    }

    /**
     * Opens a menu's URL in WebViewActivity. Nothing happens for a null menu, an empty URL, or
     * exactly the one weather command URL matched below.
     */
    public static void openUrlMenu(final Activity activity, String contentType, final String title, UrlMenu urlMenu) {

        if (urlMenu == null) {
            return;
        }

        String url = urlMenu.url;
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if ("evbenex://cmd/weather/currentWeather".equals(url)) {
            return;
        }

        final String baseUrl = url;

        // Decided once from the menu's own URL, this chooses "?" or "&" for the first added
        // parameter.
        final boolean noQueryParam = url.indexOf("?") < 0;

        // String.valueOf makes each flag match only when its text is exactly "1", whatever its
        // declared type.
        boolean needLocation = "1".equals(String.valueOf(urlMenu.withPosition));
        boolean needTimezone = "1".equals(String.valueOf(urlMenu.withTimeZone));

        final boolean appendTimezone = needTimezone;

        // Without location the time zone is added right away: a URL with no "?" gains "?tz=" plus
        // the encoded offset, one holding "?a=1" gains "&tz=", and the page opens on the current
        // thread.
        if (!needLocation) {
            if (appendTimezone) {
                String tz = URLEncoder.encode(TimeUtils.getTimeZoneOffset());
                if (!noQueryParam) {
                    url = url + "&tz=" + tz;
                } else {
                    url = url + "?tz=" + tz;
                }
            }
            Bundle args = new Bundle();
            args.putString("web_url", url);
            args.putBoolean("web_enable_title", true);
            WebViewActivity.launch(activity, WebViewActivity.class, CommonWebFragment.class, title, args);
        } else {
            // requestLocation must not run on the UI thread, so the request starts from a
            // background task.
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    LocationHelper.requestLocation(new LocationHelper.LocationCallback() {
                        @Override
                        public void onLocation(final LocationEntry locationEntry) {
                            ThreadDispatcher.execute(new Runnable() {
                                @Override
                                public void run() {
                                    String latString = "";
                                    String lngString = "";
                                    // Parameters are added to the unmodified menu URL captured as
                                    // baseUrl.
                                    String urlResult = baseUrl;
                                    // With no fresh fix, the saved last map location supplies the
                                    // coordinates; if that is also missing, no location parameters
                                    // are added.
                                    if (locationEntry == null) {
                                        LocationEntry lastMapLocation = UserDataManager.getUserSettings().getLastMapLocation();
                                        if (lastMapLocation != null) {
                                            latString = String.valueOf(lastMapLocation.latitude);
                                            lngString = String.valueOf(lastMapLocation.longitude);
                                        }
                                    } else {
                                        latString = String.valueOf(locationEntry.latitude);
                                        lngString = String.valueOf(locationEntry.longitude);
                                    }
                                    boolean appendLocation = false;
                                    if (!TextUtils.isEmpty(latString) && !TextUtils.isEmpty(lngString)) {
                                        appendLocation = true;
                                        // Example: latitude 31.2 and longitude 121.5 on a URL
                                        // without "?" add "?lat=31.2&lng=121.5".
                                        if (!noQueryParam) {
                                            urlResult = urlResult + "&lat=" + URLEncoder.encode(latString) + "&lng=" + URLEncoder.encode(lngString);
                                        } else {
                                            urlResult = urlResult + "?lat=" + URLEncoder.encode(latString) + "&lng=" + URLEncoder.encode(lngString);
                                        }
                                    }
                                    if (appendTimezone) {
                                        String tz = URLEncoder.encode(TimeUtils.getTimeZoneOffset());
                                        // Once lat and lng are added, tz must follow with "&" even
                                        // if the original URL had no query.
                                        if (!noQueryParam || appendLocation) {
                                            urlResult = urlResult + "&tz=" + tz;
                                        } else {
                                            urlResult = urlResult + "?tz=" + tz;
                                        }
                                    }

                                    final String finalUrl = urlResult;

                                    // The activity launch is posted back to the main thread.
                                    ThreadDispatcher.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            Bundle args = new Bundle();
                                            args.putString("web_url", finalUrl);
                                            args.putBoolean("web_enable_title", true);
                                            WebViewActivity.launch(activity, WebViewActivity.class, CommonWebFragment.class, title, args);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }
    }
}
