/*
 * Builds the home discovery feed as a RecyclerView adapter from local settings and a server rule
 * JSON. register() builds the list once and subscribes to config and chat room broadcasts. Each
 * broadcast calls scheduleRefresh, which debounces and posts refreshTask. refreshTask assembles a
 * fresh list of grouped DiscoveryItems, then posts one runnable that swaps it into items, updates
 * the tab badge through onReset and notifies the RecyclerView. Bound views are tracked weakly per
 * item so that onResume, onPause and destroy can pass lifecycle calls on to them.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WeatherEntry;
import com.dalveno.library.entry.YeeWalletAuthEntry;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each top-level item's type field is used directly as the RecyclerView view type, and the
 * matching view renders that item's children.
 */
public class HomeAdapter extends BaseCardAdapter
{
    /**
     * The same runner receives the debounced refresh, refreshTask itself and the final swap of
     * items.
     */
    private final TaskRunner taskRunner;

    private BaseSimpleFragment host;
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Top-level items indexed by adapter position; they are replaced as a whole only inside the
     * runnable that refreshTask posts.
     */
    private CircularDeque<DiscoveryItem> items = new CircularDeque<DiscoveryItem>(16);

    private ConfirmDialog authManager;
    /**
     * Wallet manager fetched lazily and reused across rebuilds by buildOtcItem,
     * buildWalletSignUpItem, the wallet card block in refreshTask, and onResume.
     */
    private YeeWalletManager otcChecker;
    /**
     * True when the last rebuild added the wallet card; onResume compares it with the current
     * authorization to decide whether to rebuild.
     */
    private boolean walletAuthChecked;
    /**
     * Three states: null means the news check never started, false means it is running or found
     * nothing, and true means news or a win was found, which buildDuobaoItem turns into badge
     * state 3.
     */
    private Boolean newProductFlag = null;
    /**
     * TbhManager cached on first use by buildTbhItem; if the lookup returns null it is tried again
     * on the next rebuild.
     */
    private TbhManager chatroomChecker;

    /**
     * Fetched on first use in findAction for the hwgameweb action.
     */
    private HuaweiGameChecker hwGameChecker = null;

    /* package */ static class ItemViewHolder extends RecyclerView.ViewHolder
    {
        public final DiscoveryItemView content;

        public ItemViewHolder(DiscoveryItemView pContent) {
            super(pContent);
            this.content = pContent;
        }

        /**
         * Chooses the view class from the low byte of the view type: 0 banner, 1 list, 2 single, 3
         * wallet card, 6 grid. Any other value returns null. Example: 0x106 & 0xFF = 6, so a grid
         * view is created.
         */
        public static ItemViewHolder create(Activity pHostActivity, HomeAdapter pHostAdapter, WorkerPool pViewHolderPool, ViewGroup pParent, int pViewType, LayoutInflater pInflater) {

            ItemViewHolder retHolder = null;
            // the low byte holds the item type
            int realViewType = pViewType & 0xFF;
            switch (realViewType) {

                case 0: {

                    final BannerView bannerView = new BannerView(pHostActivity, pHostAdapter, pViewHolderPool, pInflater);
                    retHolder = new ItemViewHolder(bannerView);
                    break;
                }

                case 1: {

                    final DiscoveryListView listView = new DiscoveryListView(pHostActivity, pHostAdapter, pViewHolderPool, pInflater);
                    retHolder = new ItemViewHolder(listView);
                    break;
                }

                case 2: {

                    final DiscoverySingleView singleView = new DiscoverySingleView(pHostActivity, pHostAdapter, pViewHolderPool, pInflater);
                    retHolder = new ItemViewHolder(singleView);
                    break;
                }

                case 6: {

                    final DiscoveryGridView gridView = new DiscoveryGridView(pHostActivity, pHostAdapter, pViewHolderPool, pInflater);
                    retHolder = new ItemViewHolder(gridView);
                    break;
                }

                case 3: {
                    final WalletCardHolder walletCardHolder = new WalletCardHolder(pHostActivity, pHostAdapter, pViewHolderPool, pInflater);
                    retHolder = new ItemViewHolder(walletCardHolder);
                    break;
                }
            }

            return retHolder;
        }
    }

    /* package */ final WorkerPool viewHolderPool = new WorkerPool(new CircularDeque<Runnable>(), 0, 2, 0, 1);

    // currently active and bound view holder
    private final HashMap<DiscoveryItem, WeakReference<DiscoveryItemView>> holdersByItem = new HashMap<>();

    /**
     * Only stores references; register must be called separately to build the first list and start
     * listening.
     */
    public HomeAdapter (Activity pActivity, BaseSimpleFragment pHost, TaskRunner pTaskRunner){

        activity = pActivity;
        host = pHost;
        taskRunner = pTaskRunner;
        inflater = LayoutInflater.from(pActivity);
    }

    /**
     * Only the actions listed here trigger a rebuild. A null intent gives an empty action, which
     * matches none of them.
     */
    private BroadcastHelper.IntentListener configReceiver = new BroadcastHelper.IntentListener() {

        @Override
        public void onReceive(Intent intent) {
            String whatHappened = intent == null ? "" : intent.getAction();

            if ("ad_controller_chat_room_state_changed".equals(whatHappened)
                    || "dalveno.actions.ACTION_CHATROOM_ENTRANCE_CHANGED".equals(whatHappened) ) {

                scheduleRefresh();
            }

            else if ("dalveno.action.ACTION_SERVER_CONFIG_RULE_CHANGED".equals(whatHappened)
                    || "dalveno.action.ACTION_SERVER_CONFIG_RULE_REMOVED".equals(whatHappened) ) {

                // Rule changes for names outside this list are ignored, so a config rule that the
                // rebuild comes to depend on must be added here, or its changes show only on the
                // next unrelated refresh.
                String ruleName = intent.getStringExtra("dalveno.key.EXTRAS_KEY_CONFIG_NAME");
                if ("yc_discovery_materiel_new".equals(ruleName)
                        || "chat_room_config".equals(ruleName)
                        || "yc_duobao".equals(ruleName)
                        || "yc_tbh".equals(ruleName)
                        || "yc_group_discovery".equals(ruleName)
                        || "yc_huaweigame_rule".equals(ruleName)
                        || "yc_wallet_sign_up".equals(ruleName)
                        || "yc_otc_invite".equals(ruleName)
                        || "yc_otc".equals(ruleName) ) {
                    scheduleRefresh();
                }
            }
            else if ("EVENT_INIT_SUCCESSS_AUTH".equals(whatHappened)) {

                scheduleRefresh();
            }
        }
    };

    private boolean registered = false;
    /**
     * Builds once, then subscribes configReceiver to the five actions handled in onReceive. The
     * flag makes repeat calls no-ops; destroy unregisters the listener but leaves the flag set.
     */
    public void register() {

        // In debug builds, a call from the UI thread fails fast, because the first build below
        // runs inline on the caller.
        if (DebugFlags.DEBUG /* debug only */) {

            ThreadUtils.ensureNonUiThread();
        }

        if (registered) {

            // prevents duplicate register
            return;
        }
        registered = true;

        // Builds the first list on the calling thread; the swap into items still goes through
        // taskRunner.
        refreshTask.run();

        /* register intent listeners */
        BroadcastHelper.register(configReceiver, "ad_controller_chat_room_state_changed");
        BroadcastHelper.register(configReceiver, "dalveno.actions.ACTION_CHATROOM_ENTRANCE_CHANGED");

        BroadcastHelper.register(configReceiver, "dalveno.action.ACTION_SERVER_CONFIG_RULE_CHANGED");
        BroadcastHelper.register(configReceiver, "dalveno.action.ACTION_SERVER_CONFIG_RULE_REMOVED");

        BroadcastHelper.register(configReceiver, "EVENT_INIT_SUCCESSS_AUTH");
    }

    /**
     * Kept as one instance so that removeCallbacks in scheduleRefresh can cancel a pending run.
     */
    private Runnable delayedRefresh = new Runnable() {

        @Override
        public void run() {

            taskRunner.post(refreshTask);
        }
    };

    /**
     * Debounces bursts. Each call cancels the pending delayedRefresh and sets it again 350 ms out,
     * so five broadcasts 100 ms apart give one rebuild about 350 ms after the last. Skipped when
     * the host or activity is gone or the activity is finishing.
     */
    private void scheduleRefresh() {

        if (host == null
                || activity == null
                || activity.isFinishing()) {
            return;
        }

        // restart the delayed refresh
        taskRunner.removeCallbacks(delayedRefresh);
        taskRunner.postDelayed(delayedRefresh, 350);
    }

    /**
     * Order matters: the local section is built first so that the rule JSON can refer to its
     * entries by codeName; then come the feature group, the banner group and the wallet card.
     * Every add goes into a local deque, so the visible list changes only in the posted swap.
     */
    private TaskCallback refreshTask = new TaskCallback() {

        @Override
        public void execute() {

            // Checked again here because the run can arrive after the delay, when the activity may
            // already be finishing.
            if (host == null
                    || activity == null
                    || activity.isFinishing()) {
                return;
            }

            // Both settings objects are required; without either one nothing is rebuilt and the
            // current items stay.
            final AppSettings appSettings = UserDataManager.getAppSettings();
            final AppPreferences appPreferences = UserDataManager.getAppPreferences();
            if (appSettings == null
                    || appPreferences == null) {
                return; }

            String entranceConfig = appPreferences.getRuleConfig("yc_discovery_materiel_new");
            JSONObject entranceConfigObject = null;
            // Malformed JSON is ignored and leaves entranceConfigObject null. That skips the
            // feature and banner groups below but keeps the local section.
            try {
                String ruleJsonString = entranceConfig;
                if (!TextUtils.isEmpty(ruleJsonString)) {
                    entranceConfigObject = new JSONObject(ruleJsonString);
                } }
            catch (JSONException jsonParseErr) { }

            final CircularDeque<DiscoveryItem> newItems = new CircularDeque<DiscoveryItem>(16);

            /////////////////// hard coded items ///////////////////
            DiscoveryItem historyList = newSection();
            if (historyList != null) {

                // build otc entry
                DiscoveryItem groupChatBanner = buildOtcItem(appSettings);
                if (groupChatBanner != null) {
                    historyList.children.add(groupChatBanner); }

                DiscoveryItem inviteBanner = buildOtcInviteItem(appSettings);
                if (inviteBanner != null) {
                    historyList.children.add(inviteBanner); }

                // build wallet sign up banner
                DiscoveryItem walletSignUpItem = buildWalletSignUpItem(appSettings);
                if (walletSignUpItem != null) {
                    historyList.children.add(walletSignUpItem); }

                // build tbh banner
                DiscoveryItem tbhItem = buildTbhItem(appSettings);
                if (tbhItem != null) {
                    historyList.children.add(tbhItem); }

                // build friend guess banner
                DiscoveryItem friendGuessItem = buildFriendGuessItem(appSettings);
                if (friendGuessItem != null) {

                    historyList.children.add(friendGuessItem);
                }

                // build duobao banner
                DiscoveryItem duobaoItem = buildDuobaoItem(appSettings);
                if (duobaoItem != null) {
                    historyList.children.add(duobaoItem);
                    // Starts the one-time background news check; its result shows only on a later
                    // rebuild, through newProductFlag.
                    checkNewProduct();
                }

                // build chatroom banner
                DiscoveryItem chatroomItem = buildChatroomItem();
                if (chatroomItem != null) {
                    historyList.children.add(chatroomItem); }

                // The section is added even when none of its builders produced an entry.
                newItems.add(historyList);
            }

            // Feature group: the first function entry whose rule is empty or evaluates true
            // supplies up to three materiel items, each looked up by function_id among the local
            // section entries.
            if (!TextUtils.isEmpty(entranceConfig) && entranceConfigObject != null) {

                final RuleEvaluator evaluator = new RuleEvaluator();

                DiscoveryItem featureGroup = null;
                JSONArray mainEntranceArray = entranceConfigObject.optJSONArray("function");
                if (mainEntranceArray != null && mainEntranceArray.length() > 0) {
                    featureGroup = new DiscoveryItem();
                    featureGroup.type = 1;
                    featureGroup.children = new CircularDeque<DiscoveryItem>(2);
                    for (int i = 0; i < mainEntranceArray.length(); ++i) {
                        JSONObject group = mainEntranceArray.optJSONObject(i);
                        if (group != null) {

                            String ruleJson = group.optString("rule");
                            boolean matchOk = TextUtils.isEmpty(ruleJson) ||
                                    evaluator.evaluate(ruleJson);
                            if (matchOk) {

                                JSONArray dataItemArray = group.optJSONArray("materiel");
                                if (dataItemArray != null && dataItemArray.length() > 0) {

                                    for (int m = 0; m < dataItemArray.length(); ++m) {

                                        JSONObject dataItem = dataItemArray.optJSONObject(m);
                                        if (dataItem != null) {
                                            String functionId = dataItem.optString("function_id");
                                            // Only entries already built locally can be featured;
                                            // an id with no local match, for example one whose
                                            // builder returned null, is skipped. The JSON picUrl
                                            // is written onto the shared item object.
                                            DiscoveryItem featureItem = findItemByCode(historyList.children, functionId);
                                            if (featureItem != null) {

                                                featureGroup.children.add(featureItem);
                                                featureItem.picUrl = dataItem.optString("picUrl");
                                                // at most 3 items in the function group
                                                if (featureGroup.children.size() >= 3) {
                                                    break; }
                                            }
                                        }
                                    }
                                }
                                // The loop over groups stops here even when the matched group
                                // yielded no items, so later groups are never tried.
                                break; // we just use the first matched item
                            }
                        }
                    }

                    // only show the group when more than one item matched
                    if (featureGroup.children.size() > 1) {

                        // remove those in new-entries that already in function group
                        for (int i = 0; i < featureGroup.children.size(); ++i) {
                            // Each featured item is removed from the section so it shows only
                            // once. With a single match nothing is moved and the group is dropped,
                            // but that entry keeps the picUrl set above.
                            removeItemByCode(historyList.children, featureGroup.children.get(i).codeName);
                        }
                        // add new entry
                        newItems.add(featureGroup);
                    }
                }

                // Banner group: each banner whose rule passes and whose id starts with bi_ becomes
                // a child. The weather banner is built locally; the others need an action that
                // findAction accepts.
                JSONArray bannerArray = entranceConfigObject.optJSONArray("banner");
                if (bannerArray != null && bannerArray.length() > 0) {

                    DiscoveryItem bannerGroup = new DiscoveryItem();
                    bannerGroup.type = 0;
                    bannerGroup.children = new CircularDeque<DiscoveryItem>(2);
                    for (int i = 0; i < bannerArray.length(); ++i) {

                        JSONObject banner = bannerArray.optJSONObject(i);
                        if (banner != null) {

                            String ruleJson = banner.optString("rule");
                            boolean matchOk = TextUtils.isEmpty(ruleJson) ||
                                    evaluator.evaluate(ruleJson);
                            if (matchOk) {

                                String bannerId =banner.optString("banner_id");
                                if (TextUtils.isEmpty(bannerId) || !bannerId.startsWith("bi_")) {
                                    // invalid banner id defined, skip
                                    continue;
                                }

                                // Falls back to a fixed web page when there is no weather data or
                                // its page is not an http or https URL; the weather page is
                                // appended to the action without encoding.
                                if ("bi_weather".equals(bannerId)) {

                                    final WeatherManager weatherManager = UserDataManager.getWeatherManager();
                                    if (weatherManager != null) {
                                        final WeatherEntry weather = weatherManager.getWeather();
                                        DiscoveryItem newChild = new DiscoveryItem();
                                        newChild.bannerId = bannerId;
                                        newChild.weather = weather;
                                        if (weather == null || TextUtils.isEmpty(weather.weatherPage)
                                                || !URLUtil.isNetworkUrl(weather.weatherPage)) {
                                            newChild.action = UiAction.parse("evbenex://ui/web" + "?url=" + "https://m.amberweather.com/?evbenex");
                                        }
                                        else {
                                            String weatherUrl = weather.weatherPage;
                                            newChild.action = UiAction.parse("evbenex://ui/web" + "?url=" + weatherUrl);
                                        }
                                        bannerGroup.children.add(newChild);
                                    }
                                }
                                else {
                                    String actionUrl = banner.optString("action");

                                    // findAction matches codeName on the top-level entries of
                                    // newItems, then on the feature group's children; section
                                    // entries themselves are not among the top-level entries.
                                    UiAction action = findAction(newItems, featureGroup == null ? null : featureGroup.children, actionUrl);
                                    if (action != null) {

                                        DiscoveryItem newChild = new DiscoveryItem();
                                        newChild.picUrl = banner.optString("picUrl");
                                        newChild.bannerId = bannerId;
                                        newChild.action = action;

                                        JSONObject titleObject = banner.optJSONObject("title");
                                        JSONObject subTitleObject = banner.optJSONObject("desc");
                                        // localizeTexts returns one string per object passed, so
                                        // index 0 is the title and index 1 the description; either
                                        // may be null when no locale key matched.
                                        String[] titles = localizeTexts(titleObject, subTitleObject);
                                        if (titles != null) {
                                            if (titles.length > 0) {
                                                newChild.title = titles[0]; }
                                            if (titles.length > 1) {
                                                newChild.subtitle = titles[1]; }
                                        }
                                        bannerGroup.children.add(newChild);
                                    }
                                }
                            }
                        }
                    }
                    // When every banner was skipped, no banner group is added.
                    if (bannerGroup.children != null && bannerGroup.children.size() > 0) {
                        newItems.add(bannerGroup); }
                }
            }

            if (otcChecker == null) {
                otcChecker = UserDataManager.getYeeWalletManager();
            }
            // Reset before the check, so a disabled or missing wallet manager leaves it false for
            // onResume.
            walletAuthChecked = false;
            if (otcChecker != null && otcChecker.isWalletEnabled()) {

                try {
                    walletAuthChecked = true;
                    DiscoveryItem newChild = new DiscoveryItem();
                    newChild.type = 3;
                    // The red dot shows unless the manager hides it, but an inviteState of 1 on
                    // the user's own contact forces it on. Badge state 1 here also counts toward
                    // the tab's NEW badge in onReset.
                    boolean hideRedDot = otcChecker.isRedDotHidden();
                    UserProfileManager userProfileManager = UserDataManager.getUserProfileManager();
                    if (userProfileManager != null) {
                        ContactEntry myContact = userProfileManager.me();
                        if (myContact != null && myContact.inviteState == 1) {
                            hideRedDot = false;
                        }
                    }
                    if (hideRedDot) {
                        newChild.badgeState = 0;
                    }
                    else {
                        newChild.badgeState = 1;
                    }
                    // The action comes from the action field of the yee_wallet config when
                    // findAction accepts it; otherwise the default wallet screen is used. A
                    // malformed yee_wallet JSON throws into the catch and drops the whole card.
                    String actionJson = "";
                    if (appSettings != null) {
                        actionJson = appSettings.getConfig("yee_wallet");
                    }
                    String actionUrl = null;
                    if (!TextUtils.isEmpty(actionJson)) {
                        final JSONObject walletConfigJson = new JSONObject(actionJson);
                        actionUrl = walletConfigJson.optString("action");
                    }

                    final UiAction findAction = findAction(newItems, null, actionUrl);
                    if (findAction != null) {
                        newChild.action = findAction;
                    } else {
                        newChild.action = UiAction.parse("evbenex://ui/YEEWallet");
                    }
                    // Send and receive sub-entries carry no codeName, so findAction cannot refer
                    // to them.
                    newChild.children = new CircularDeque<DiscoveryItem>(16);

                    DiscoveryItem send = buildWalletSendItem();
                    if (send != null) {
                        newChild.children.add(send);
                    }
                    DiscoveryItem receive = buildWalletReceiveItem();
                    if (receive != null) {
                        newChild.children.add(receive); }
                    newItems.add(newChild);
                } catch (JSONException e) {
                    // The parse failure is only logged, and only in debug builds; the card is
                    // simply missing from this rebuild.
                    if (DebugFlags.DEBUG) {
                        FileLogger.info("[YEE_WALLET] " + e.getMessage()); }
                }
            }

            if (newItems.isEmpty()) {
                // fallback items when nothing else is available
                DiscoveryItem bannerGroup = new DiscoveryItem();
                bannerGroup.type = 0;
                bannerGroup.children = new CircularDeque<DiscoveryItem>(2);
                {
                    // Sticker banners use a local drawable through stickerIconResId instead of a
                    // picUrl.
                    DiscoveryItem newChild = new DiscoveryItem();
                    newChild.bannerId = "bi_sticker_panda";
                    newChild.stickerIconResId = R.drawable.akh;
                    newChild.action = UiAction.parse("evbenex://ui/sticker?packageId=MjAwMGxo");
                    bannerGroup.children.add(newChild);
                }
                {
                    DiscoveryItem newChild = new DiscoveryItem();
                    newChild.bannerId = "bi_sticker_big_emoji";
                    newChild.stickerIconResId = R.drawable.akg;
                    newChild.action = UiAction.parse("evbenex://ui/sticker?packageId=MjAwMGxO");
                    bannerGroup.children.add(newChild);
                }
                newItems.add(bannerGroup);
            }
            // The swap is posted so that items, holdersByItem, the tab badge and
            // notifyDataSetChanged change together on the runner. Clearing holdersByItem stops
            // lifecycle calls reaching views until they are bound again.
            taskRunner.post(new Runnable() {
                @Override
                public void run() {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    items.clear();
                    holdersByItem.clear();

                    int size = newItems.size();
                    for (int i = 0; i < size; i++) {
                        DiscoveryItem item = newItems.get(i);
                        items.add(item);
                    }
                    HomeAdapter.this.onReset();
                    HomeAdapter.this.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * For each JSON object, picks the text for the most specific locale key:
     * language_region_variant, then language_region, then language, then en, all compared in
     * lowercase. Example: locale en_us with keys {"EN_US":"A","en":"B"} gives A; locale fr_fr with
     * the same keys gives B. A null object or an empty value falls through and can end up null.
     */
    private String[] localizeTexts(JSONObject... textSets) {

        int length = textSets == null ? 0 : textSets.length;
        String[] output = new String[length];
        if (length == 0) {
            return output; // do nothing
        }

        // The locale string is split on underscores, so en_us gives language en, region us and an
        // empty variant, and only the two shorter keys are tried.
        String deviceLocale = currentLocale().toLowerCase();
        String[] deviceLocaleArray = deviceLocale.split("_");
        String language = deviceLocaleArray == null || deviceLocaleArray.length == 0 ? deviceLocale : deviceLocaleArray[0];
        String region   = deviceLocaleArray == null || deviceLocaleArray.length <= 1 ? "" : deviceLocaleArray[1];
        String variant  = deviceLocaleArray == null || deviceLocaleArray.length <= 2 ? "" : deviceLocaleArray[2];
        boolean languageOk = !TextUtils.isEmpty(language);
        boolean regionOk   = !TextUtils.isEmpty(region);
        boolean variantOk  = !TextUtils.isEmpty(variant);
        for (int i = 0; i < length; ++i) {

            HashMap<String, String> textSet = toLowerCaseMap(textSets[i]);

            // determine which is active
            if (languageOk && regionOk && variantOk) {
                String fullLocale = language + "_" + region + "_" + variant;
                output[i] = textSet.get(fullLocale); }

            if (TextUtils.isEmpty(output[i]) && languageOk && regionOk) {
                String semiFullLocale = language + "_" + region;
                output[i] = textSet.get(semiFullLocale); }

            if (TextUtils.isEmpty(output[i]) && languageOk) {
                output[i] = textSet.get(language); }

            // fallback
            if (TextUtils.isEmpty(output[i])) {
                output[i] = textSet.get("en"); }
        }

        return output;
    }

    private String currentLocale() {

        // A stored app language takes priority over the device default; localizeTexts splits
        // either form on underscores in the same way.
        String saved = LocaleHelper.getStoredLanguage(AppContext.get());
        return TextUtils.isEmpty(saved) ? Locale.getDefault().toString() : saved;
    }

    /**
     * Values are read through optString, so non-string values become their string form; when two
     * keys differ only in case, the one iterated last wins.
     */
    private HashMap<String, String> toLowerCaseMap(JSONObject inCaseMap) {

        HashMap<String, String> lowerCaseMap = new HashMap<>();
        if (inCaseMap == null || inCaseMap.length() == 0) {
            return lowerCaseMap; /* do nothing */
        }

        for (Iterator<String> keys = inCaseMap.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String keyValue = inCaseMap.optString(key, "");
            lowerCaseMap.put(key == null ? "" : key.toLowerCase(), keyValue);
        }
        return lowerCaseMap;
    }

    /**
     * Decides whether a banner may use an action URL. Entry-backed actions map to a local codeName
     * and return that entry's own action, so the banner appears only when the entry exists. The
     * hwgameweb action is returned only when the carrier check passes, and a fixed list of plain
     * screens passes through unchanged. Any other action keeps an empty code, and null is
     * returned.
     */
    private UiAction findAction(CircularDeque<DiscoveryItem> searchInSet, CircularDeque<DiscoveryItem> groupSet, String searchActionUrl) {

        if (TextUtils.isEmpty(searchActionUrl)) {
            return null; }

        final UiAction action = UiAction.parse(searchActionUrl);
        if (action == null) {
            return null; }

        String idOfEntry = "";
        switch (action.action) {
            case "evbenex://ui/TBHRoot":
                idOfEntry = "fi_tbh"; break;
            case "evbenex://ui/openDuobao":
                idOfEntry = "fi_duobao"; break;
            case "evbenex://ui/chatroom":
                idOfEntry = "fi_chatroom"; break;
            case "evbenex://ui/WalletSignUp":
                idOfEntry = "fi_walletsignup"; break;
            case "evbenex://ui/groupdiscovery":
                idOfEntry = "fi_groupdiscovery"; break;
            case "evbenex://ui/hwgameweb":
                if (hwGameChecker == null) {
                    hwGameChecker = UserDataManager.getHuaweiGameChecker(); }
                return !hwGameChecker.isHuaweiGameCarrier() ? null : action;
            case "evbenex://ui/web":
            case "evbenex://ui/sticker":
            case "evbenex://ui/sharePKG":
            case "evbenex://ui/userprofile":
            case "evbenex://ui/lookingfriend":
            case "evbenex://ui/creategroup":
            case "evbenex://ui/instantGroup":
            case "evbenex://ui/OpenTab":
            case "evbenex://ui/YEEWallet":
            case "evbenex://ui/ShareYeeCoin":
            case "evbenex://ui/qrcodeScan":
                return action;
        }

        // The top-level set is searched first, then the feature group's children; an empty
        // idOfEntry matches nothing, so null is returned.
        DiscoveryItem targetItem = findItemByCode(searchInSet, idOfEntry);
        if (targetItem == null) {
            targetItem = findItemByCode(groupSet, idOfEntry); }
        return targetItem == null ? null : targetItem.action;
    }

    /**
     * Linear scan that returns the first item whose codeName equals the code; a null or empty set
     * or code gives null.
     */
    private DiscoveryItem findItemByCode(CircularDeque<DiscoveryItem> searchInSet, String searchItemCode) {

        if (searchInSet == null || searchInSet.isEmpty() || TextUtils.isEmpty(searchItemCode)) {
            return null; }

        for (int i = 0; i < searchInSet.size(); ++i) {
            final DiscoveryItem eachItem = searchInSet.get(i);
            if (searchItemCode.equals(eachItem.codeName)) {
                return eachItem; }
        }

        return null;
    }

    /**
     * Removes only the first match and returns at once, so the index shift after removeAt never
     * affects the loop; the result tells whether anything was removed.
     */
    private boolean removeItemByCode(CircularDeque<DiscoveryItem> searchInSet, String searchItemCode) {

        if (searchInSet == null || searchInSet.isEmpty() || TextUtils.isEmpty(searchItemCode)) {
            return false; }

        for (int i = 0; i < searchInSet.size(); ++i) {
            if (searchItemCode.equals(searchInSet.get(i).codeName)) {
                searchInSet.removeAt(i);
                return true;
            }
        }

        return false;
    }

    /* local generated entries */
    private DiscoveryItem buildOtcInviteItem(AppSettings appSettings) {
        if (appSettings == null) {
            return null;
        }
        EntranceConfig config = null;
        config = SignUpDialogs.getSignUpConfig(appSettings, "yc_otc_invite");
        if (config == null || !config.rulesMatched) {
            return null;
        }
        Context context = AppContext.get();
        DiscoveryItem newChild = new DiscoveryItem();
        newChild.title = context.getString(R.string.ady);
        newChild.codeName = "fi_otc_invite";
        newChild.iconRes = R.drawable.ag2;
        newChild.badgeState = config.level;
        String url = config.entranceUrl;
        newChild.action = UiAction.parse("evbenex://ui/web" + "?&" + "url=" + url);
        return newChild;
    }

    /**
     * The entry needs both an enabled wallet and a matching yc_otc sign-up rule; a disabled wallet
     * returns null whatever the rule says.
     */
    private DiscoveryItem buildOtcItem(AppSettings appSettings) {
        if (appSettings == null) {
            return null;
        }
        if (otcChecker == null) {
            otcChecker = UserDataManager.getYeeWalletManager();
        }
        boolean showOTC = otcChecker.isWalletEnabled();
        if (showOTC
                ?   !SignUpDialogs.isSignUpRuleMatched(appSettings, "yc_otc")
                :   !showOTC) {
            return null;
        }
        Context context = AppContext.get();
        DiscoveryItem newChild = new DiscoveryItem();
        newChild.title = context.getString(R.string.aho);
        newChild.codeName = "fi_otc";
        newChild.iconRes = R.drawable.agh;
        newChild.action = UiAction.parse("evbenex://ui/OTC");
        return newChild;
    }

    private DiscoveryItem buildChatroomItem() {
        // The chat room manager refreshes and reports availability on every rebuild; only when it
        // is enabled is the fi_chatroom entry created.
        if (UserDataManager.getChatRoomManager().refreshAndCheckEnabled(true)) {
            DiscoveryItem newChild = new DiscoveryItem();
            newChild.codeName = "fi_chatroom";
            Context context = AppContext.get();
            newChild.title = context.getString(R.string.axi);
            newChild.subtitle = context.getString(R.string.axj);
            newChild.iconRes = R.drawable.aki;
            newChild.action = UiAction.parse("evbenex://ui/chatroom");
            return newChild;
        } else {
            return null;
        }
    }

    /**
     * Child of the wallet card; always built, with its label read through the activity.
     */
    private DiscoveryItem buildWalletSendItem() {

        DiscoveryItem newChild = new DiscoveryItem();
        newChild.title = activity.getString(R.string.as6);
        newChild.iconRes = R.drawable.agj;
        newChild.action = UiAction.parse("evbenex://ui/walletSend");
        return newChild;
    }

    /**
     * Child of the wallet card; always built, with its label read through the activity.
     */
    private DiscoveryItem buildWalletReceiveItem() {

        DiscoveryItem newChild = new DiscoveryItem();
        newChild.title = activity.getString(R.string.as4);
        newChild.iconRes = R.drawable.agi;
        newChild.action = UiAction.parse("evbenex://ui/walletReceive");
        return newChild;
    }

    /**
     * Reads the yc_duobao rule JSON twice: once for the rules string given to RuleEvaluator, and
     * once for entranceUrl. A parse failure, a false rule or an empty URL gives null. The URL
     * travels as the url parameter of the openDuobao action.
     */
    private DiscoveryItem buildDuobaoItem(AppSettings appSettings) {

        String config = UserDataManager.getAppPreferences().getRuleConfig("yc_duobao");
        if (TextUtils.isEmpty(config)) {
            return null; }

        boolean showDuobao = false;
        try {
            JSONObject duobaoObject = new JSONObject(config);
            String rule = duobaoObject.optString("rules");
            FileLogger.info("Duobao rules : " + config + ", rules : " + rule);
            showDuobao = new RuleEvaluator().evaluate(rule);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            return null;
        }

        if (!showDuobao) {
            return null; }

        String url = "";
        try {
            JSONObject duobaoObject = new JSONObject(config);
            url = duobaoObject.optString("entranceUrl");
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            return null;
        }
        if (!TextUtils.isEmpty(url)) {
            DiscoveryItem newChild = new DiscoveryItem();
            newChild.codeName = "fi_duobao";
            newChild.title = AppContext.get().getString(R.string.a0y);
            newChild.subtitle = "";
            newChild.iconRes = R.drawable.afj;
            newChild.action = UiAction.parse("evbenex://ui/openDuobao");
            HashMap<String, String> params = new HashMap<>(1);
            params.put("url", url);
            newChild.action.params = params;
            // Badge 1 until the first visit; after that, badge 3 only when the background check
            // set newProductFlag to true.
            if (!appSettings.hasVisitedDuobao()) {
                newChild.badgeState = 1;
            } else if (newProductFlag != null && newProductFlag) {
                newChild.badgeState = 3;
            }
            return newChild;
        }

        return null;
    }

    /**
     * Reads settings afresh from UserDataManager. The referer is appended as extra= after & when
     * the URL already has a query and after ? otherwise, then the whole target is URL-encoded so
     * its own query survives inside the web action's url parameter.
     */
    private DiscoveryItem buildFriendGuessItem(AppSettings appSettings) {

        AppSettings settings = UserDataManager.getAppSettings();
        if (settings == null) {
            return null; }

        String url = DynamicLinkHelper.getFriendGuessUrl(settings);
        if (TextUtils.isEmpty(url) || !URLUtil.isNetworkUrl(url)) {
            return null; }  // invalid url

        String referer = settings.getReferer();
        final StringBuilder createUrl = new StringBuilder("evbenex://ui/web").append("?url=");
        final StringBuilder thisUrl = new StringBuilder(url);
        if (!TextUtils.isEmpty(referer)) {
            if (url.contains("?")) {
                thisUrl.append("&"); }
            else {
                thisUrl.append("?"); }
            thisUrl.append("extra=");
            thisUrl.append(referer);
        }
        createUrl.append(URLEncoder.encode(thisUrl.toString()));

        DiscoveryItem newChild = new DiscoveryItem();
        newChild.codeName = "fi_friendguess";
        Context context = AppContext.get();
        newChild.title = context.getString(R.string.a0z);
        newChild.subtitle = context.getString(R.string.a0z);
        newChild.iconRes = R.drawable.afi;
        newChild.action = UiAction.parse(createUrl.toString());
        return newChild;
    }

    /**
     * Type-6 section, rendered by the grid view, that holds the locally built entries.
     */
    private DiscoveryItem newSection() {

        DiscoveryItem newSection = new DiscoveryItem();
        newSection.type = 6;
        newSection.children = new CircularDeque<DiscoveryItem>(16);
        return newSection;
    }

    /**
     * Shown when the yc_wallet_sign_up rule matches and a wallet manager exists; the action URL
     * comes from the manager, and badge 1 stays until the first visit.
     */
    private DiscoveryItem buildWalletSignUpItem(AppSettings appSettings) {
        if (appSettings == null) {
            return null; }
        boolean show = SignUpDialogs.isSignUpRuleMatched(appSettings, "yc_wallet_sign_up");
        if (!show) {
            return null;
        }
        if (otcChecker == null) {
            otcChecker = UserDataManager.getYeeWalletManager();
        }
        if (otcChecker == null) {
            return null; }

        DiscoveryItem newChild = new DiscoveryItem();
        newChild.codeName = "fi_walletsignup";
        Context context = AppContext.get();
        newChild.title = context.getString(R.string.an6);
        newChild.subtitle = context.getString(R.string.an6);
        newChild.iconRes = R.drawable.aob;
        newChild.action = UiAction.parse(otcChecker.getWalletSignUpUrl(appSettings));
        if (!appSettings.hasVisitedWalletSignUp()) {
            newChild.badgeState = 1;
        }
        return newChild;
    }

    /**
     * TbhManager decides whether the entry is enabled; position=discovery is appended after a ?
     * directly to its entrance URL, and badge 1 stays until the first visit.
     */
    private DiscoveryItem buildTbhItem(AppSettings appSettings) {
        if (appSettings == null) {
            return null; }
        if (chatroomChecker == null) {
            chatroomChecker = UserDataManager.getTbhManager();
        }
        if (chatroomChecker == null) {
            return null;
        }
        boolean showTBH = chatroomChecker.isTbhEntranceEnabled(appSettings);
        if (!showTBH) {
            return null;
        }

        DiscoveryItem newChild = new DiscoveryItem();
        newChild.codeName = "fi_tbh";
        Context context = AppContext.get();
        newChild.title = context.getString(R.string.aoi);
        newChild.subtitle = newChild.title;
        newChild.iconRes = R.drawable.ap6;
        newChild.action = UiAction.parse(chatroomChecker.getEntranceUrl(appSettings) + "?position=" + "discovery");
        if (!appSettings.hasVisitedTbh()) {
            newChild.badgeState = 1;
        }
        return newChild;
    }

    /* base base-adapter implementation */

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createItemViewHolder.
        bindItemViewHolder((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public ItemViewHolder createItemViewHolder (ViewGroup pParent, int pViewType) {

        return ItemViewHolder.create(activity, this, viewHolderPool, pParent, pViewType, inflater);
    }

    public void bindItemViewHolder(HomeAdapter.ItemViewHolder holder, int i) {

        final DiscoveryItem item = getItem(i);
        // The view binds itself, then is recorded under its item so lifecycle calls can reach it.
        holder.content.bindData(item, i);
        holdersByItem.put(item, new WeakReference<DiscoveryItemView>(holder.content));
    }

    /**
     * An out-of-range position returns null, which is what bindData then receives.
     */
    public DiscoveryItem getItem(int pParameterName) {

        if (pParameterName < 0 || pParameterName >= items.size()) {
            return null;
        }
        return items.get(pParameterName);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the raw type; ItemViewHolder.create masks it to the low byte.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    /**
     * Unregisters the broadcasts, calls onRefresh on each bound view that is still alive, and then
     * shuts down the shared pool, so the views are notified before the pool stops.
     */
    public void destroy() {

        BroadcastHelper.unregister(configReceiver);

        for (WeakReference<DiscoveryItemView> ref : holdersByItem.values()) {

            if (ref != null) {

                DiscoveryItemView view = ref.get();
                if (view != null) {
                    view.onRefresh(); }
            }
        }

        viewHolderPool.shutdown();
    }

    /**
     * Rebuilds when wallet authorization disagrees with the last build: the authorized flag
     * differs from walletAuthChecked, or there is no auth entry while the card was shown. Example:
     * card shown (true) and authorized now false gives a refresh. It then calls onAttached on each
     * live view.
     */
    public void onResume() {

        if (otcChecker != null) {
            YeeWalletAuthEntry auth = otcChecker.getAuthEntry();
            boolean needRefresh = (auth != null && auth.authorized != walletAuthChecked)
                    || (auth == null && walletAuthChecked);
            if (needRefresh) {
                scheduleRefresh();
            }
        }

        for (WeakReference<DiscoveryItemView> ref : holdersByItem.values()) {

            if (ref != null) {

                DiscoveryItemView view = ref.get();
                if (view != null) {
                    view.onAttached();
                }
            }
        }
    }

    public void onPause() {

        // Calls onHidden on every bound view still alive; holders already collected are skipped.
        for (WeakReference<DiscoveryItemView> ref : holdersByItem.values()) {

            if (ref != null) {

                DiscoveryItemView view = ref.get();
                if (view != null) {
                    view.onHidden();
                }
            }
        }
    }

    @Override
    public boolean isSelectionMode() {
        // Without a host, selection mode is false.
        return host != null && host.isSelectionMode();
    }

    @Override
    public void onReset() {

        // Must run on the UI thread because it changes the tab controller; refreshTask reaches it
        // through the posted swap.
        ThreadUtils.ensureUiThread();

        // badge state 1 shows the "NEW" badge, 3 shows a dot
        boolean hasBadge = false;
        boolean hasDot = false;
        for (int i = 0; i < items.size() && !hasBadge; ++i) {
            DiscoveryItem item = items.get(i);
            if (item.children == null || item.children.isEmpty()) {
                hasBadge = (item.badgeState == 1);
                if (!hasBadge) {
                    hasDot = (item.badgeState == 3);
                }
                continue;
            }

            if (item.badgeState == 1) {
                hasBadge = true;
                break;
            }

            for (int j = 0; j < item.children.size(); ++j) {
                DiscoveryItem child = item.children.get(j);
                if (child.badgeState == 1) {
                    hasBadge = true;
                    break;
                } else {
                    if (child.badgeState == 3) {
                        hasDot = true;
                    }
                }
            }
        }

        // Without NEW, the empty badge text clears the badge and then the dot is applied; with
        // NEW, the dot is left as it was.
        if (host != null && !host.isDestroyed()) {

            MainTabController tabController = host.getTabController();
            if (tabController != null) {

                if (hasBadge) {
                    tabController.setTabBadge("asset", "NEW");
                }
                else {
                    tabController.setTabBadge("asset", "");
                    tabController.setTabDot("asset", hasDot);
                }
            }
        }
    }

    public ConfirmDialog getAuthManager() {

        return authManager;
    }

    /**
     * Runs at most once per adapter: the first call sets the flag to false and starts a background
     * thread. A true result from the news or win check sets the flag and schedules a rebuild, so
     * buildDuobaoItem can show badge 3.
     */
    private void checkNewProduct() {
        if (DebugFlags.DEBUG) {
            FileLogger.info("duobao check new commodity or win ");
        }
        if (newProductFlag != null) {
            return;
        }
        newProductFlag = false;
        PriorityThread thread = new PriorityThread(new Runnable() {
            @Override
            public void run() {
                final AppSettings appSettings = UserDataManager.getAppSettings();
                if (appSettings == null) {
                    return;
                }
                long checkTime = appSettings.getDuobaoCheckTime();
                // Skips the network when the last check is under 24 hours old (86,400,000 ms).
                // Example: a check 23 hours ago leaves the flag false for the rest of this
                // adapter's life, since later calls see a non-null flag.
                if (System.currentTimeMillis() - checkTime < 24 * 60 * 60 * 1000) {
                    return;
                }
                // Asks for news since the stored time and saves the returned checkTime; when there
                // is no news or no result, it falls back to a win check for the logged-in user.
                JSONObject result = DuobaoService.checkNews(checkTime);
                if (result != null) {
                    newProductFlag = result.optBoolean("newProduct");
                    appSettings.setDuobaoCheckTime(result.optLong("checkTime"));
                    if (newProductFlag) {
                        scheduleRefresh();
                        return;
                    }
                }
                LoginEntry loginEntry = UserDataManager.getUserProfileManager() == null ? null : UserDataManager.getUserProfileManager().getLoginEntry();
                if (loginEntry != null) {
                    newProductFlag = DuobaoService.checkWin(loginEntry);
                    if (newProductFlag) {
                        scheduleRefresh();
                    }
                }
            }
        });
        thread.start();
    }
}
