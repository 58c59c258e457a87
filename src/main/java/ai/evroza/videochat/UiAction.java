package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.ui.conversation.ConversationActivity;
import com.dalveno.webview.WebViewActivity;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches "evbenex://ui/..." action URLs to their registered handlers.
 */
public class UiAction {
    /**
     * One handler per action string. params is the map built by parse, possibly merged with caller
     * extras, and may be null when the link carried no usable query, so every implementation must
     * cope with a null map.
     */
    interface ActionHandler{
        void execute(Activity activity, HashMap<String, String> params);
    }

    public final String action;
    /** Other names callers use for action, the link without its query. */
    public final String url;
    /**
     * Holds the same string as action and url, since the constructor assigns all three from one
     * argument.
     */
    public final String uri;
    /**
     * Set by parse right after construction and not null for any instance parse returns, because
     * parse gives back null when no handler is registered. The null checks in dispatch guard only
     * against that.
     */
    private ActionHandler handler;
    /**
     * Decoded query parameters. Stays null when the link has no parameter part, when the part is
     * empty, or when it is neither pairs nor JSON containing "packageId". It is mutable and
     * public, and dispatch with extras writes into it.
     */
    public HashMap<String, String> params;

    /**
     * Private, so parse is the only way to obtain an instance.
     */
    private UiAction(String action) {
        this.action = action;
        this.url = action;
        this.uri = action;
    }

    /**
     * Same as dispatch(activity): runs the handler with whatever params parse produced.
     */
    public void perform(Activity activity) {
        dispatch(activity);
    }

    /**
     * Same as dispatch(activity, extraParams), so the extras are merged into this object's params
     * before the handler runs.
     */
    public void open(Activity activity, HashMap<String, String> extraParams) {
        dispatch(activity, extraParams);
    }

    /**
     * Runs the handler with the parsed map as it stands, which may be null.
     */
    public void dispatch(Activity activity) {
        if (handler != null) {
            handler.execute(activity, params);
        }
    }

    /**
     * Merges caller parameters into the stored ones, then runs the handler. The merge stays on
     * this object, so a later perform call also sees these extras.
     */
    public void dispatch(Activity activity, HashMap<String, String> params) {
        // When both maps exist, caller values overwrite parsed values with the same key. For
        // example, parsed {hid=1} plus extras {hid=2, addby=x} gives {hid=2, addby=x}.
        if (this.params != null && params != null) {
            this.params.putAll(params);
        } else if (params != null) {
            // No parsed map existed, so the caller's own map object becomes params rather than a
            // copy. A later merge into params therefore changes the caller's map too. When params
            // is null, this.params is left as it was.
            this.params = params;
        }
        if (handler != null) {
            handler.execute(activity, this.params);
        }
    }

    /**
     * Debug text only. It prints the map through HashMap.toString, so the key order is not fixed.
     */
    @Override
    public String toString() {
        return "action : " + action + " ,params : " + params;
    }

    public static UiAction parse(String ucUrl) {
        // The prefix match is case-sensitive, and so is the later table lookup.
        if (!TextUtils.isEmpty(ucUrl) && ucUrl.startsWith("evbenex://ui/")) {
            int last = ucUrl.indexOf("?", "evbenex://ui/".length());
            if (last < 0) {
                last = ucUrl.indexOf("/", "evbenex://ui/".length());
            }

            String action;
            // last cannot be 0 here because both searches start at index 13, so "last > 0" only
            // tells "found" from -1. With no separator the whole link is the action and there are
            // no parameters.
            if (last > 0) {
                action = ucUrl.substring(0, last);
            } else {
                action = ucUrl;
            }

            String paramsS = null;
            // The length check always holds when a separator was found. A link that ends with its
            // separator yields an empty string, which the isEmpty test below treats as no
            // parameters.
            if (last > 0 && (last + 1) <= ucUrl.length()) {
                paramsS = ucUrl.substring(last + 1, ucUrl.length());
            }

            // The lookup happens before any parameter decoding, so an unknown action returns null
            // even when its query is well formed.
            ActionHandler handler = getAction(action);
            if (handler == null) {
                return null;
            }
            UiAction result = new UiAction(action);
            result.handler = handler;

            // The query is either key=value pairs or a JSON object carrying a packageId.
            if (!TextUtils.isEmpty(paramsS)) {
                // Any "=" or "&" selects pair parsing. A JSON value containing either character is
                // therefore split as pairs and never reaches the JSON branch.
                if (paramsS.contains("=") || paramsS.contains("&")) {
                    // Pairs are split on "&". Empty pieces, for example from "a=1&&b=2", are
                    // skipped by the isEmpty test below.
                    String[] arr = paramsS.split("&");
                    result.params = new HashMap<>(arr.length);
                    for (String a : arr) {
                        if (!TextUtils.isEmpty(a)) {
                            // Only the first "=" separates key from value, so "k=a=b" gives key
                            // "k" and value "a=b". A piece without "=" is dropped.
                            int n1 = a.indexOf("=");
                            if (n1 < 0) {
                                continue;
                            }
                            String sk = a.substring(0, n1);
                            String sv = null;
                            // Always true, since n1 is an index inside a. A trailing "=" gives an
                            // empty value, which the next test drops.
                            if ((n1 + 1) <= a.length()) {
                                sv = a.substring(n1 + 1, a.length());
                            }
                            // Pairs with an empty key or value are dropped. A duplicate key keeps
                            // the last value seen, because put overwrites.
                            if (!TextUtils.isEmpty(sk) && !TextUtils.isEmpty(sv)) {
                                // Keys and values are decoded only after the emptiness check. The
                                // one-argument URLDecoder.decode uses the platform default charset
                                // and turns "+" into a space. A malformed "%" escape throws
                                // IllegalArgumentException, which this method does not catch.
                                sk = URLDecoder.decode(sk);
                                sv = URLDecoder.decode(sv);
                                result.params.put(sk, sv);
                            }
                        }
                    }
                } else {
                    // Only a JSON object is decoded here, and only its "packageId" is kept. For
                    // example, {"packageId":"7","x":1} gives params {packageId=7}. Text without
                    // "packageId" leaves params null but still returns the action.
                    try {
                        if (paramsS.contains("packageId")) {
                            JSONObject jsonObject = new JSONObject(paramsS);
                            // getString throws JSONException when the key is missing as a name,
                            // for example when "packageId" appears only inside a value. That case
                            // reaches the catch below.
                            String packageId = jsonObject.getString("packageId");
                            result.params = new HashMap<>(1);
                            result.params.put("packageId", packageId);
                        }
                    } catch (JSONException e) {
                        // A JSON failure discards the whole link, unlike pair parsing, which just
                        // skips bad pieces.
                        return null;
                    }
                }
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Exact string lookup in the shared table. Links differing only in case or with a trailing "/"
     * in the action find nothing.
     */
    static ActionHandler getAction(String action) {
        if (TextUtils.isEmpty(action)) {
            return null;
        }
        // Called on every lookup. Only the first call, under the class lock, fills the table, and
        // later calls return at once because actions is no longer null.
        registerActions();
        return actions.get(action);
    }

    /**
     * Shared table from full action string to handler, null until registerActions first runs.
     * Several keys map to separate instances of the same handler class, for example "sticker" and
     * "emojiStore", so aliases behave identically.
     */
    static HashMap<String, ActionHandler>  actions;
    static synchronized void registerActions() {
        if (actions == null) {
            actions = new HashMap<>(16);
            actions.put("evbenex://ui/web", new WebAction());
            actions.put("evbenex://ui/hwgameweb", new HwGameWebAction());
            actions.put("evbenex://ui/sticker", new StickerAction());
            actions.put("evbenex://ui/emojiStore", new StickerAction());
            actions.put("evbenex://ui/sharePKG", new SharePackageAction());
            actions.put("evbenex://ui/chatroom", new ChatroomAction());
            actions.put("evbenex://ui/userprofile", new UserProfileAction());
            actions.put("evbenex://ui/userprofileMutable", new UserProfileAction());
            actions.put("evbenex://ui/lookingfriend", new AddFriendsAction());
            actions.put("evbenex://ui/addFriends", new AddFriendsAction());
            actions.put("evbenex://ui/creategroup", new CreateGroupAction());
            actions.put("evbenex://ui/instantGroup", new InstantGroupAction());
            actions.put("evbenex://ui/openDuobao", new OpenDuobaoAction());
            actions.put("evbenex://ui/mainTabContact", new MainTabContactAction());
            actions.put("evbenex://ui/mainTabEvbeNex", new MainTabEvbeNexAction());
            actions.put("evbenex://ui/mainTabDiscovery", new MainTabDiscoveryAction());
            actions.put("evbenex://ui/openSharePanel", new SharePanelAction());
            actions.put("evbenex://ui/TBHRoot", new TbhRootAction());
            actions.put("evbenex://ui/YEEWallet", new WalletAction());
            actions.put("evbenex://ui/OpenTab", new OpenTabAction());
            actions.put("evbenex://ui/ShareYeeCoin", new ShareYeeCoinAction());
            actions.put("evbenex://ui/GroupNotification", new GroupNotificationAction());
            actions.put("evbenex://ui/WalletSignUp", new WalletSignUpAction());
            actions.put("evbenex://ui/submitTransfer", new SubmitTransferAction());
            actions.put("evbenex://ui/groupdiscovery", new GroupDiscoveryAction());
            actions.put("evbenex://ui/authFacebook", new FacebookAuthAction());
            actions.put("evbenex://ui/authCaptcha", new CaptchaAuthAction());
            actions.put("evbenex://ui/authAliPay", new AliPayAuthAction());
            actions.put("evbenex://ui/gotoNewUserBonus", new NewUserBonusAction());
            actions.put("evbenex://ui/authAliPayNeedRealName", new AliPayRealNameAction());
            actions.put("evbenex://ui/openGroup", new OpenGroupAction());
            actions.put("evbenex://ui/arbitrateGrabList", new ArbitrateGrabListAction());
            actions.put("evbenex://ui/arbitrateList", new ArbitrateListAction());
            actions.put("evbenex://ui/qrcodeScan", new QrcodeScanAction());
            actions.put("evbenex://ui/OTC", new OtcAction());
            actions.put("evbenex://ui/walletReceive", new WalletReceiveAction());
            actions.put("evbenex://ui/walletSend", new WalletSendAction());
        }
    }

    /**
     * Opens a web page from the "url" parameter. Pair-parsed values are already URL-decoded, so
     * "url=https%3A%2F%2Fhost" arrives as a plain address.
     */
    static class WebAction implements ActionHandler {
        @Override
        public void execute(Activity activity, HashMap<String, String> params) {
            String url = params == null ? "" : params.get("url");
            // Only http/https or asset URLs are opened. A null map, a missing key or an empty
            // value fails these checks and nothing happens. The title is on and the nav bar is off
            // for this variant.
            if (URLUtil.isNetworkUrl(url) || URLUtil.isAssetUrl(url)) {
                Bundle extra = new Bundle();
                extra.putString("web_url", url);
                extra.putBoolean("web_enable_title", true);
                extra.putBoolean("web_enable_nav_bar", false);
                WebViewActivity.openWebPage(activity, WebViewActivity.class,
                        CommonWebFragment.class, "", extra);
            }
        }
    }

    /**
     * Like WebAction, but it accepts only network URLs and uses a different fragment and the
     * mode-taking opener with mode 0. The nav bar is on, while the menu and the floating button
     * are off.
     */
    static class HwGameWebAction implements ActionHandler {
        @Override
        public void execute(Activity activity, HashMap<String, String> params) {
            String url = params == null ? "" : params.get("url");
            if (URLUtil.isNetworkUrl(url)) {
                Bundle extra = new Bundle();
                extra.putString("web_url", url);
                extra.putBoolean("web_enable_title", true);
                extra.putBoolean("web_enable_nav_bar", true);
                extra.putBoolean("web_enable_menu", false);
                extra.putBoolean("web_enable_fab", false);
                WebViewActivity.openWebPageWithMode(activity, WebViewActivity.class,
                        WebHwGameFragment.class, "", extra, 0);
            }
        }
    }

    /**
     * Starts the main activity with "from_discovery". The tab handlers that follow differ only in
     * that "from" value.
     */
    static class MainTabDiscoveryAction implements ActionHandler {
        @Override
        public void execute(Activity activity, HashMap<String, String> params) {
            Intent intent = new Intent(activity, DalvenoMainActivity.class);
            // BROUGHT_TO_FRONT is added only when openCallActivity() returns a non-null value.
            if (DalvenoMainActivity.openCallActivity() != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            }
            intent.putExtra("from", "from_discovery");
            activity.startActivity(intent);
        }
    }

    /**
     * Same as the discovery handler but with "from_conversation".
     */
    static class MainTabEvbeNexAction implements ActionHandler {
        @Override
        public void execute(Activity activity, HashMap<String, String> params) {
            Intent intent = new Intent(activity, DalvenoMainActivity.class);
            if (DalvenoMainActivity.openCallActivity() != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            }
            intent.putExtra("from", "from_conversation");
            activity.startActivity(intent);
        }
    }

    /**
     * Same as the discovery handler but with "from_contact".
     */
    static class MainTabContactAction implements ActionHandler {
        @Override
        public void execute(Activity activity, HashMap<String, String> params) {
            Intent intent = new Intent(activity, DalvenoMainActivity.class);
            if (DalvenoMainActivity.openCallActivity() != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            }
            intent.putExtra("from", "from_contact");
            activity.startActivity(intent);
        }
    }

    /**
     * Registered for both "sticker" and "emojiStore".
     */
    static class StickerAction implements ActionHandler{
        @Override
        public void execute(Activity activity, HashMap<String, String> params) {
            String packageId = params == null ? "" : params.get("packageId");
            // With a packageId, the store opens in preview mode for that id. Otherwise, including
            // a null map, it opens with no arguments.
            if (!TextUtils.isEmpty(packageId)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("extra_start_sticker_preview", true);
                bundle.putString("extra_sticker_id", packageId);
                DalvenoContainerActivity.presentFragmentWithAnim(activity, StickerStoreFragment.class, bundle,
                        1);
            } else {
                DalvenoContainerActivity.presentFragmentWithAnim(activity, StickerStoreFragment.class,
                        null, 1);
            }
        }
    }

    /**
     * Opens the sticker preview for "packageId". A missing id does nothing here, unlike
     * StickerAction, which falls back to the store.
     */
    static class SharePackageAction implements ActionHandler{
        @Override
        public void execute(Activity activity, HashMap<String, String> params) {
            String packageId = params == null ? "" : params.get("packageId");
            if (!TextUtils.isEmpty(packageId)) {
                Bundle bundle = new Bundle();
                bundle.putString("extra.package.id", packageId);
                DalvenoContainerActivity.presentFragmentWithAnim(activity, StickerPreviewFragment.class, bundle,
                        1);
            }
        }
    }

    /**
     * Chooses between the chat room profile screen and the room list from the manager's saved
     * country code and language. The map is ignored.
     */
    static class ChatroomAction implements ActionHandler{
        @Override
        public void execute(final Activity activity, HashMap<String, String> params) {

            // The manager is read on a worker thread and the fragment is presented from the UI
            // runnable. A null manager ends the action silently.
            TaskRunner.runOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    final ChatRoomManager chatRoomManager = Services.getChatRoomManager();
                    if (chatRoomManager != null) {
                        final String countryCode = chatRoomManager.getCountryCodeChanged();
                        final String language = chatRoomManager.getLanguageChanged();
                        TaskRunner.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Either value being null opens the profile fragment with no
                                // arguments. Only when both are set does the list open with them.
                                if (countryCode == null || language == null) {
                                    DalvenoContainerActivity.presentFragmentWithAnim(activity, ChatRoomProfileFragment.class,
                                            null, 1);
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("room.List.CountryCode.key", chatRoomManager.getCountryCodeChanged());
                                    bundle.putString("room.List.Language.key", chatRoomManager.getLanguageChanged());
                                    DalvenoContainerActivity.presentFragmentWithAnim(activity, ChatRoomListFragment2.class, bundle,
                                            1);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Opens the current user's editor or another user's profile for the "hid" parameter. A missing
     * or empty hid does nothing.
     */
    static class UserProfileAction implements ActionHandler{
        @Override
        public void execute(final Activity activity, final HashMap<String, String> params) {
            String rawHid = params == null ? null : params.get("hid");
            // A non-empty rawHid implies params is non-null, which is why the background runnable
            // can read params.get("addby") without a null check.
            if (!TextUtils.isEmpty(rawHid)) {
                final String hid = IdUtils.formatHid(rawHid);
                TaskRunner.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        LoginEntry entry = Services.getAccountService().getLoginEntry();
                        // The comparison uses the formatted hid, so raw values in another format
                        // still match the logged-in user. With no login entry, the else branch
                        // opens a normal profile.
                        if (entry != null && entry.hid.equals(hid)) {
                            // The profile is the current user's own one.
                            DalvenoContainerActivity.presentFragmentWithAnim(activity, MeEditorFragment.class,
                                    null, 1);
                        } else {
                            ContactStore store = Services.getContactStore();
                            if (store == null) {
                                return;
                            }
                            // "addby" is optional and passed through as possibly null. Nothing
                            // opens when the contact store is unavailable.
                            String addBy = params.get("addby");
                            ProfileFragment.openProfile(activity, hid, false, addBy, null, 1);
                        }
                    }
                });
            }
        }
    }

    /**
     * Forwards every parameter unchanged as string extras, so the fragment receives the link's
     * keys as they were.
     */
    static class AddFriendsAction implements ActionHandler{
        @Override
        public void execute(Activity activity, HashMap<String, String> params) {
            Bundle bundle = new Bundle();
            if (params != null) {
                // Iterating a null map is avoided by the check above, so a link with no parameters
                // opens the fragment with an empty Bundle.
                for (String key : params.keySet()) {
                    bundle.putString(key, params.get(key));
                }
            }
            DalvenoContainerActivity.presentFragmentWithAnim(activity, AddFriendFragment.class,  bundle, 1);
        }
    }

    /**
     * Ignores the map. It opens contact selection through the for-result variant with fixed extras
     * and 256 as the extra integer argument.
     */
    static class CreateGroupAction implements ActionHandler{
        @Override
        public void execute(Activity activity, HashMap<String, String> params) {
            Bundle extra = new Bundle();
            extra.putInt("evbenex.extra_from", 262);
            extra.putBoolean("evbenex.extra_aim_create_group", true);
            extra.putInt("present_flags", 2);
            DalvenoContainerActivity.presentFragmentForResultWithAnim(activity, ContactSelectFragment.class,
                    extra, 256, 1);
        }
    }

    /**
     * Ignores the map and opens the instant group screen with a fixed "evbenex.extra_from" value.
     */
    static class InstantGroupAction implements ActionHandler{
        @Override
        public void execute(Activity activity, HashMap<String, String> params) {
            Bundle bundle = new Bundle();
            bundle.putInt("evbenex.extra_from", 256);
            DalvenoContainerActivity.presentFragmentWithAnim(activity, InstantGroupCreateFragment.class, bundle,
                    1);
        }
    }

    /**
     * Opens the "url" page and asks the web fragment to clear cookies when the logged-in user
     * differs from the one stored in preferences.
     */
    static class OpenDuobaoAction implements ActionHandler{
        @Override
        public void execute(final Activity activity, HashMap<String, String> params) {
            final String url = params == null ? "" : params.get("url");
            if (!TextUtils.isEmpty(url)) {
                TaskRunner.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        AppPreferences preferences = Services.getAppPreferences();
                        // The stored id is compared with equals, so this expects the preference to
                        // return a non-null string.
                        String lastUserHid = preferences.getDuobaoUserId();
                        LoginEntry entry = Services.getAccountService().getLoginEntry();
                        if (entry == null) {
                            return;
                        }
                        String currUserHid = entry.hid;
                        // Example: stored "A" and current "B" stores "B" and sets the flag. The
                        // next open by "B" leaves it false. An empty current hid sets the flag
                        // without storing, so every open while it stays empty clears cookies
                        // again.
                        boolean needClearCookie = false;
                        // A different user than last time: remember the new one and clear the cookies.
                        if (!lastUserHid.equals(currUserHid)) {
                            if (!TextUtils.isEmpty(currUserHid)) {
                                preferences.setDuobaoUserId(currUserHid);
                            }
                            needClearCookie = true;
                        }

                        // The stored id is updated before this check, so a non-network url still
                        // records the user even though no page opens.
                        if (URLUtil.isNetworkUrl(url)) {
                            final Bundle extra = new Bundle();
                            extra.putString("web_url", url);
                            extra.putBoolean("web_enable_title", true);
                            extra.putBoolean("web_enable_nav_bar", true);
                            extra.putBoolean("web_enable_menu", false);
                            extra.putBoolean("web_enable_fab", false);
                            extra.putBoolean("extra_clear_cookie", needClearCookie);
                            // Only the final open is posted to the UI thread. The preference work
                            // and the Bundle building stay on the background thread.
                            TaskRunner.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WebViewActivity.openWebPageWithMode(activity, WebViewActivity.class,
                                            DuobaoWebFragment.class, "", extra, 0);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows the invite share panel anchored to the activity's content view. The map is ignored.
     */
    static class SharePanelAction implements ActionHandler{
        @Override
        public void execute(final Activity activity, HashMap<String, String> params) {
            TaskRunner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity may have finished by the time the posted runnable runs, so the
                    // panel is skipped for a dead activity.
                    if (ActivityState.isActivityAlive(activity)) {
                        View anchor = activity.findViewById(android.R.id.content);
                        InviteShareHelper.shareInvite(activity, "position_me", anchor, "SYSTEM", null);
                    }
                }
            });
        }
    }

    /**
     * Opens either the topic home or the welcome screen, depending on whether the user has entered
     * the welcome flow before.
     */
    static class TbhRootAction implements ActionHandler{
        @Override
        public void execute(final Activity activity, final HashMap<String, String> params) {
            TaskRunner.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // extra is filled on the background thread and only read later on the UI
                    // thread. It must be final to be captured by the inner runnables.
                    final Bundle extra = new Bundle();
                    if (params != null) {
                        String conId = params.get("tbh_conversation_hid");
                        String reportPos = params.get("position");

                        // "position" is logged and reported even when it is null.
                        FileLogger.info("[TBH_J]  reportPos:" + reportPos);
                        Analytics.logNetworkEventWithParam("tbh", "enter_tbh_root", reportPos);

                        if (!TextUtils.isEmpty(conId)) {
                            // A conversation hid is forwarded only when present. The input mode
                            // value 2 is always added.
                            extra.putString("tbh_conversation_hid", conId);
                        }
                    }

                    extra.putInt("present_flags_input_mode", 2);

                    TbhManager tbhManager = Services.getTbhManager();
                    if (tbhManager == null) {
                        return;
                    }
                    // initTbh runs before getHasEnteredWelcome is read, and getHasEnteredWelcome
                    // chooses the screen. Without a manager, nothing opens.
                    tbhManager.initTbh();
                    if (tbhManager.getHasEnteredWelcome()) {
                        TaskRunner.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Both branches re-check that the activity is alive, because time
                                // passes between the background work and the posted runnable.
                                if (ActivityState.isActivityAlive(activity)) {
                                    DalvenoContainerActivity.presentFragmentWithAnim(
                                            activity,
                                            TopicHomeFragment.class,
                                            extra,
                                            1);
                                }
                            }
                        });
                    } else {
                        TaskRunner.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ActivityState.isActivityAlive(activity)) {
                                    DalvenoContainerActivity.presentFragmentWithAnim(
                                            activity,
                                            WelcomeFragment.class,
                                            extra,
                                            1);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Asks TransactionUiHelper to open the wallet page. The assets fragment appears only when the
     * callback reports success, and a failure shows nothing here.
     */
    static class WalletAction implements ActionHandler{
        @Override
        public void execute(final Activity activity, HashMap<String, String> params) {
            TransactionUiHelper.openWalletAndPage(activity, new TransactionUiHelper.OnWalletPageOpenListener() {
                @Override
                public void onOpened(boolean openRst) {
                    if (openRst) {
                        final Bundle extra = new Bundle();
                        extra.putInt("present_flags", 2);
                        DalvenoContainerActivity.presentFragmentWithAnim(activity,
                                YcWalletAssetsFragment.class,
                                extra,
                                1);
                    }
                }
            });
        }
    }

    /**
     * Presents the sign-up fragment and records the entrance click. The map is ignored.
     */
    static class WalletSignUpAction implements ActionHandler{
        @Override
        public void execute(final Activity activity, HashMap<String, String> params) {
            TaskRunner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle extra = new Bundle();
                    extra.putInt("present_flags", 2);
                    DalvenoContainerActivity.presentFragmentWithAnim(activity, SignUpFragment.class,
                            extra, 1);
                }
            });
            // This report is sent right away on the calling thread, before the posted runnable
            // shows the fragment.
            WalletReporter.reportToChannel("SignIn",
                    "SignInEntranceClick", "SignInEntranceClick");
        }
    }

    /**
     * Starts a payment confirmation or a transfer from the link's fields and stores a key in the
     * static TransactionUiHelper.currentKey for use elsewhere. A null map does nothing.
     */
    static class SubmitTransferAction implements ActionHandler{
        @Override
        public void execute(final Activity activity, final HashMap<String, String> params) {
            if (params != null) {
                // currentKey is first set to "uuid". For type "PAYMENT" it is then replaced by
                // "orderid", so the value left behind depends on the type.
                TransactionUiHelper.currentKey = params.get("uuid");
                String type = params.get("type");
                final Bundle bundle = new Bundle();
                bundle.putInt("present_flags", 10);
                // Only the exact, case-sensitive "PAYMENT" takes this branch. Every other type,
                // including null, goes through wallet opening and the transfer screen.
                if ("PAYMENT".equals(type)) {
                    TransactionUiHelper.currentKey = params.get("orderid");
                    bundle.putString("pay_order_id", TransactionUiHelper.currentKey);
                    DalvenoContainerActivity.presentFragmentWithAnim(
                            (Activity) null,
                            PaymentConfirmFragment.class,
                            bundle,
                            1);
                    WalletReporter.reportToChannel("payment_gateway",
                            "act_payment_gateway_retrieve", "act_payment_gateway_retrieve");
                } else {
                    // bundle already holds present_flags 10 and is filled with transfer fields
                    // only inside the callback, once the wallet reports whether it opened.
                    TransactionUiHelper.openWallet(activity, new TransactionUiHelper.OnWalletOpenListener() {
                        @Override
                        public void onOpened(boolean openRst) {
                            if (openRst) {
                                try {
                                    // "to" must be a decimal long. A missing or non-numeric value
                                    // throws NumberFormatException, so the catch logs it and no
                                    // fragment is shown.
                                    long longTo = Long.parseLong(params.get("to"));
                                    bundle.putString("pay_key_to", IdUtils.pidToHid(longTo));
                                    bundle.putString("pay_key_amount", params.get("amount"));
                                    bundle.putString("pay_key_symbol", params.get("symbol"));
                                    // The original "type" value is passed on as well. Other fields
                                    // may be null when absent from the link.
                                    bundle.putString("pay_key_type", params.get("type"));
                                    bundle.putString("pay_key_uuid", params.get("uuid"));
                                    bundle.putString("pay_key_display_name", params.get("displayname"));
                                    DalvenoContainerActivity.presentFragmentWithAnim((Activity) null,
                                            TransferPayFragment.class,
                                            bundle,
                                            1);
                                } catch (NumberFormatException e) {
                                    FileLogger.info(e.toString());
                                }
                            } else {
                                // On failure the code 901 is recorded through putResId and sent to
                                // any registered amount callback, and the callback is then
                                // cleared. Without a callback, only the recorded code remains.
                                TransactionUiHelper.putResId(901);
                                TransactionUiHelper.AmountChangeCallback feecallback = TransactionUiHelper.getAmountCallback();
                                if (feecallback != null) {
                                    feecallback.onAmountChanged(901);
                                    TransactionUiHelper.clearWalletCallback();
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows the group notification list for the logged-in user once a valid login entry is
     * confirmed in the background.
     */
    static class GroupNotificationAction implements ActionHandler {
        @Override
        public void execute(final Activity activity, HashMap<String, String> params) {
            TaskRunner.runInBackground(new Runnable() {
                @Override
                public void run() {
                    final LoginEntry entry = Services.getAccountService().getLoginEntry();
                    if (entry != null && entry.isValid()) {
                        TaskRunner.runOnUiThread(new Runnable() {
                            @Override
                            public void run(){
                                Bundle bundle = new Bundle();
                                bundle.putString("extra_user_hid", entry.hid);
                                // The fragment is presented on whatever ActivityTracker reports as
                                // the top activity when the runnable runs, not on the activity
                                // passed in.
                                DalvenoContainerActivity.presentFragmentWithAnim(
                                        ActivityTracker.getTopActivity(), GroupNotificationListFragment.class,
                                        bundle, 1);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Requires a non-empty "position". Otherwise it returns before posting anything.
     */
    static class ShareYeeCoinAction implements ActionHandler {
        @Override
        public void execute(final Activity activity, HashMap<String, String> params) {
            if (params == null) {
                return;
            }
            final String source = params.get("position");
            if (TextUtils.isEmpty(source)) {
                return;
            }
            TaskRunner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The position travels in "extra.coin.invite.position", next to the fixed
                    // "extra_action" value 0 and present_flags 10.
                    Bundle bundle = new Bundle();
                    bundle.putInt("extra_action", 0);
                    bundle.putString("extra.coin.invite.position", source);
                    bundle.putInt("present_flags", 10);
                    DalvenoContainerActivity.presentFragmentWithAnim(
                            (Activity) null,
                            TransparentFragment.class, bundle, 1);
                }
            });
        }
    }

    /**
     * Switches the main screen to the tab given by "index".
     */
    static class OpenTabAction implements ActionHandler {
        @Override
        public void execute(Activity activity, HashMap<String, String> params) {
            // A finished activity, a null map, or an index that is missing, non-numeric or
            // negative all end the action with no effect.
            if (!ActivityState.isActivityAlive(activity)) {
                return;
            }
            if (params == null) {
                return;
            }
            String indexString = params.get("index");
            int index = -1;
            // parseInt(null) and bad text both throw NumberFormatException, which the catch
            // absorbs. index then stays -1 and is rejected below.
            try {
                index = Integer.parseInt(indexString);
            } catch (Throwable e) {
            }
            if (index < 0) {
                return;
            }

            // Inside the main activity the index goes straight to switchTab, with no upper bound
            // checked here.
            if (activity instanceof DalvenoMainActivity) {
                DalvenoMainActivity mainActivity = (DalvenoMainActivity) activity;
                mainActivity.switchTab(index);
            } else {
                String fromAction = "";
                // From any other activity only 0 to 3 map to a "from" value. For example "index=2"
                // sends "from_contact", while 4 or more sends an empty string.
                if (index == 0) {
                    fromAction = "from_conversation";
                } else if (index == 1) {
                    fromAction = "from_call_list";
                } else if (index == 2) {
                    fromAction = "from_contact";
                } else if (index == 3) {
                    fromAction = "from_discovery";
                }

                Intent intent = new Intent(activity, DalvenoMainActivity.class);
                // CLEAR_TASK together with NEW_TASK starts the main activity as the only activity
                // of a new task, so the screens behind it are removed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Bundle extras = new Bundle();
                extras.putString("from", fromAction);
                intent.putExtras(extras);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Shows a confirmation dialog. The auth fragment opens only after the positive button is
     * tapped.
     */
    static class AliPayAuthAction implements ActionHandler {
        @Override
        public void execute(final Activity activity, HashMap<String, String> params) {
            TaskRunner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                    confirmDialog.setMessage(activity.getString(R.string.apr));
                    confirmDialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final Bundle extra = new Bundle();
                            extra.putInt("present_flags", 10);
                            DalvenoContainerActivity.presentFragmentWithAnim(
                                    (Activity) null,
                                    AlipayAuthFragment.class,
                                    extra,
                                    1);
                            WalletReporter.reportToChannel("NewUserReward",
                                    "AlipayAuthorizeGuideClick",
                                    "AlipayAuthorizeGuideClick");
                        }
                    });
                    // The negative button has no listener, so tapping it only closes the dialog.
                    confirmDialog.setNegativeButton(R.string.bb, null);
                    confirmDialog.show();
                    // The "show" event is reported once the dialog is shown, separately from the
                    // click event reported in the positive listener.
                    WalletReporter.reportToChannel("NewUserReward",
                            "AlipayAuthorizeGuideShow",
                            "AlipayAuthorizeGuideShow");
                }
            });
        }
    }

    /**
     * Has the same structure as AliPayAuthAction, with a different message, target fragment and
     * report event names.
     */
    static class FacebookAuthAction implements ActionHandler {
        @Override
        public void execute(final Activity activity, HashMap<String, String> params) {
            TaskRunner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                    confirmDialog.setMessage(activity.getString(R.string.ar2));
                    confirmDialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final Bundle extra = new Bundle();
                            extra.putInt("present_flags", 10);
                            DalvenoContainerActivity.presentFragmentWithAnim(
                                    (Activity) null,
                                    FacebookBindFragment.class,
                                    extra,
                                    1);
                            WalletReporter.reportToChannel("NewUserReward",
                                    "BindFacebookGuideClick",
                                    "BindFacebookGuideClick");
                        }
                    });
                    confirmDialog.setNegativeButton(R.string.bb, null);
                    confirmDialog.show();
                    // Reported on every display of the dialog, whether or not the user confirms.
                    WalletReporter.reportToChannel("NewUserReward",
                            "BindFacebookGuideShow",
                            "BindFacebookGuideShow");
                }
            });
        }
    }

    static class CaptchaAuthAction implements ActionHandler {
        @Override
        public void execute(Activity activity, HashMap<String, String> params) {
            FileLogger.info("打开腾讯验证码认证");
        }
    }

    /**
     * Hands the whole flow to FeatureSync. The map is ignored.
     */
    static class NewUserBonusAction implements ActionHandler {
        @Override
        public void execute(Activity activity, HashMap<String, String> params) {
            FeatureSync.openNewComerRedPackage(activity);
        }
    }

    /**
     * After confirmation, refreshes the real-name auth status in the background while a loading
     * dialog is shown, then shows a snackbar with the result.
     */
    static class AliPayRealNameAction implements ActionHandler {
        @Override
        public void execute(final Activity activity, HashMap<String, String> params) {
            TaskRunner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                    confirmDialog.setMessage(activity.getString(R.string.ar6));
                    confirmDialog.setPositiveButton(R.string.a, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The loading dialog is created and shown on the UI thread before the
                            // background work starts. Every exit path below dismisses it.
                            final Dialog loadingDialog = createLoadingDialog(activity);
                            loadingDialog.show();
                            TaskRunner.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    LoginEntry loginEntry = Services.getAccountService().getLoginEntry();
                                    // Without a valid login entry no request is made, and the
                                    // failure text is shown.
                                    if (loginEntry == null || !loginEntry.isValid()) {
                                        DialogHelper.dismissSafely(loadingDialog);
                                        ToastUtil.showSnackbar(activity, R.string.b, -1);
                                        return;
                                    }

                                    try {
                                        // A false result shows the same failure text as a missing
                                        // login.
                                        boolean isSuccess = YeeWalletApi.refreshAlipayAuth(loginEntry);
                                        DialogHelper.dismissSafely(loadingDialog);
                                        ToastUtil.showSnackbar(activity, isSuccess ? R.string.c : R.string.b, -1);
                                    } catch (ApiException e) {
                                        DialogHelper.dismissSafely(loadingDialog);
                                        FileLogger.info("alipay real name error = " + e.toString());
                                        // For these three response codes the failure text is
                                        // shown. Any other ApiException only dismisses the dialog
                                        // and logs.
                                        if (e.responseCode == 703 || e.responseCode == 710 || e.responseCode == 711) {
                                            ToastUtil.showSnackbar(activity, R.string.b, -1);
                                        }
                                    }
                                }
                            });
                        }
                    });
                    confirmDialog.setNegativeButton(R.string.bb, null);
                    confirmDialog.show();
                }
            });
        }
    }

    /**
     * Opens a group conversation directly when the user is already in the group, and otherwise
     * falls back to the invite link.
     */
    static class OpenGroupAction implements ActionHandler {
        @Override
        public void execute(final Activity activity, HashMap<String, String> params) {
            if (params == null) {
                return;
            }
            final String groupHid = params.get("groupHid");
            final String groupInviteUrl = params.get("groupInviteUrl");

            // At least one of "groupHid" and "groupInviteUrl" is needed. With neither, nothing
            // runs.
            if (TextUtils.isEmpty(groupHid) && TextUtils.isEmpty(groupInviteUrl)) {
                return;
            }
            TaskRunner.runInBackground(new Runnable() {
                @Override
                public void run() {
                    ContactStore contactStore = Services.getContactStore();
                    boolean shouldProcessAsGroupHid = false;
                    String formattedHid;
                    // Group membership is checked only when the contact store exists and a hid was
                    // given. Otherwise formattedHid stays null and the invite path is taken.
                    if (contactStore != null && !TextUtils.isEmpty(groupHid)) {
                        formattedHid = IdUtils.formatHid(groupHid);
                        if (contactStore.isInGroupsList(formattedHid)) {
                            shouldProcessAsGroupHid = true;
                        }
                    } else {
                        formattedHid = null;
                    }

                    // Copied into final locals because the posted anonymous runnable can only
                    // capture final or effectively final variables.
                    final boolean shouldOpenDirectly = shouldProcessAsGroupHid;
                    final String conversationHid = formattedHid;
                    TaskRunner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (shouldOpenDirectly) {
                                Bundle extra = new Bundle();
                                extra.putBoolean("extra_action_show_keyboard", false);
                                ConversationActivity.openConversationWithBundle(
                                        activity, conversationHid, extra);
                            } else {
                                // Example: a groupHid the user is not a member of and no invite
                                // url leads to nothing happening. The invite url is trimmed before
                                // use.
                                if (TextUtils.isEmpty(groupInviteUrl)) {
                                    return;
                                }
                                InviteShareHelper.openInviteGuideByKey(activity, groupInviteUrl.trim(), false);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Opens the grab list fragment with type 1 and the arbitrate-role flag. The other arbitrate
     * handler opens the same fragment with type 0 and no flag.
     */
    static class ArbitrateListAction implements ActionHandler {
        @Override
        public void execute(Activity activity, HashMap<String, String> params) {
            if (!ActivityState.isActivityAlive(activity)) {
                return;
            }
            Bundle extra = new Bundle();
            extra.putInt("extra_type", 1);
            extra.putBoolean("extra.is.role.arbitrate", true);
            DalvenoContainerActivity.presentFragmentWithAnim(activity, ArbitrateGrabListFragment.class, extra,
                    1);
        }
    }

    /**
     * Opens the same fragment as ArbitrateListAction with type 0 and no role flag, and only while
     * the activity is alive.
     */
    static class ArbitrateGrabListAction implements ActionHandler {
        @Override
        public void execute(Activity activity, HashMap<String, String> params) {
            if (!ActivityState.isActivityAlive(activity)) {
                return;
            }
            Bundle extra = new Bundle();
            extra.putInt("extra_type", 0);
            DalvenoContainerActivity.presentFragmentWithAnim(activity, ArbitrateGrabListFragment.class, extra,
                    1);
        }
    }

    /**
     * Starts the scanner and logs the event. The log uses the app context, not the activity.
     */
    static class QrcodeScanAction implements ActionHandler {
        @Override
        public void execute(Activity activity, HashMap<String, String> params) {
            QrScannerLauncher.startScan(activity);
            Analytics.logAlternateEventWithParam(AppContext.getContext(), "QRcode", "scanQRcode", "ActionQRcode");
        }
    }

    /**
     * Presents the group discovery tabs with no arguments and logs the open source.
     */
    static class GroupDiscoveryAction implements ActionHandler {
        @Override
        public void execute(Activity activity, HashMap<String, String> params) {
            DalvenoContainerActivity.presentFragmentWithAnim(activity, GroupDiscoveryTabsFragment.class,
                    null, 1);
            Analytics.logAlternateEventWithParam(AppContext.getContext(), "DiscoverGroup", "OpenSource", "Discover");
        }
    }

    /**
     * Opens the OTC screen only for an authenticated wallet user whose settings match the "yc_otc"
     * sign-up rule.
     */
    static class OtcAction implements ActionHandler {
        @Override
        public void execute(final Activity activity, final HashMap<String, String> params) {
            TaskRunner.runInBackground(new Runnable() {
                @Override
                public void run() {
                    AppSettings appSettings = Services.getAppSettings();
                    if (appSettings == null) {
                        return;
                    }
                    YeeWalletManager walletManager = Services.getWalletManager();
                    if (walletManager == null) {
                        return;
                    }
                    boolean isAuthed = walletManager.isAuthenticated();
                    // A missing settings object or wallet manager stops without any message. A
                    // failed auth or rule check shows a snackbar and stops.
                    if (!isAuthed || !SignUpDialogs.isSignUpRuleMatched(appSettings, "yc_otc")) {
                        ToastUtil.showSnackbar(activity, R.string.ap4, -1);
                        return;
                    }

                    TaskRunner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!ActivityState.isActivityAlive(activity)) {
                                return;
                            }

                            Bundle bundle = new Bundle();
                            bundle.putInt("present_flags", 2);
                            // All four values are copied even when absent, so the fragment may
                            // receive null strings.
                            if (params != null) {
                                String otcPageType = params.get("type");
                                String tokenStr = params.get("token");
                                String symbol = params.get("symbol");
                                String currency = params.get("currency");
                                bundle.putString("key_otc_type", otcPageType);
                                bundle.putString("key_token", tokenStr);
                                bundle.putString("key_symbol", symbol);
                                bundle.putString("key_currency", currency);
                            }
                            DalvenoContainerActivity.presentFragmentWithAnim(activity,
                                    OtcMainFragment.class,
                                    bundle,
                                    1);
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds a progress dialog that the back key can cancel but a touch outside cannot.
     */
    private static Dialog createLoadingDialog(Activity activity) {
        Dialog loadingDialog = ProgressDialogs.createProgressDialog(activity,
                activity.getString(R.string.b8e));
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        return loadingDialog;
    }

    /**
     * Presents the deposit screen with no arguments. The map is ignored.
     */
    static class WalletReceiveAction implements ActionHandler {
        @Override
        public void execute(final Activity activity, HashMap<String, String> params) {
            DalvenoContainerActivity.presentFragmentWithAnim(activity,
                    WalletDepositFragment.class,
                    null,
                    1);
        }
    }

    /**
     * Once the wallet opens, it offers a choice between the transfer screen and the send screen.
     */
    static class WalletSendAction implements ActionHandler {
        @Override
        public void execute(final Activity activity, HashMap<String, String> params) {
            TransactionUiHelper.openWallet(activity, new TransactionUiHelper.OnWalletOpenListener() {
                @Override
                public void onOpened(boolean openRst) {
                    if (openRst) {
                        // The first listener opens the transfer fragment with
                        // "action.enter.transfer" and a wallet-support check. The second opens the
                        // send fragment with present_flags 32.
                        ConfirmDialog sendDialog = ProgressDialogs.createSendChoiceDialog(activity, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Bundle bundle = new Bundle();
                                bundle.putString("extra_action", "action.enter.transfer");
                                bundle.putBoolean("extra_need_check_support_wallet", true);
                                DalvenoContainerActivity.presentFragmentWithAnim(activity, WalletTransferFragment.class, bundle, 1);
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("present_flags", 32);
                                DalvenoContainerActivity.presentFragmentWithAnim(activity, WalletSendFragment.class, bundle, 1);
                            }
                        });
                        // The factory may return null, and a dialog that is already visible is not
                        // shown twice.
                        if (sendDialog != null && !sendDialog.isShowing()) {
                            sendDialog.show();
                        }
                    }
                }
            });
        }
    }
}
