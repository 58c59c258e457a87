/*
 * Builds and shows the entries of a discovery tab in a RecyclerView. A load task gathers feature
 * entries from settings and server config, groups some of them into a function row and a banner
 * row as a JSON config directs, and then swaps the result into the displayed list through the
 * scheduler. Broadcasts about chat rooms or about specific config names trigger a debounced reload
 * through the same task. Bound card views are tracked weakly so that pause, resume and destroy can
 * be forwarded to them, and onReset recomputes the tab badge after each swap. register starts
 * loading and listening once, and destroy stops it.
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

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WeatherEntry;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发现Tab的列表
 */
public class DiscoveryAdapter extends BaseCardAdapter {

    //----------------------------------------------------------------------------------------------
    // 成员变量
    //----------------------------------------------------------------------------------------------

    /**
     * 宿主容器
     */
    private BaseSimpleFragment host;

    /**
     * 所在的界面
     */
    private Activity activity;

    /**
     * 资源加载器
     */
    private LayoutInflater inflater;

    /**
     * 一般任务调度器
     */
    private final TaskRunner scheduler;

    /**
     * 显示的条目列表, WARNING 必须在主线程访问
     */
    private CircularDeque<DiscoveryItem> items = new CircularDeque<>(16);

    /**
     * Null until checkDuobaoNews first runs, then false until the background check stores its
     * outcome; createDuobaoItem shows badge state 3 only when this is true and the entry was
     * already seen.
     */
    private Boolean newProductFlag = null;

    /**
     * Fetched lazily the first time a banner uses the hw game action, then reused for later
     * banners.
     */
    private HuaweiGameChecker hwGameChecker = null;

    private ConfirmDialog dataCache;

    //----------------------------------------------------------------------------------------------------
    // 后台刷新任务
    //----------------------------------------------------------------------------------------------------

    /**
     * 列表项绑定后台任务线程
     */
    final WorkerPool workerPool = new WorkerPool(new CircularDeque<Runnable>(),
            0, 2, 0, 1);

    /**
     * 记录绑定过的卡片，退出/恢复的时候通知
     */
    private final HashMap<DiscoveryItem, WeakReference<DiscoveryItemView>> boundCards = new HashMap<>();

    /**
     * 最近请求页面选择的卡片
     */
    DiscoveryItemView activeCard;

    /**
     * 配置变更的监听
     */
    private BroadcastHelper.IntentListener configReceiver = new BroadcastHelper.IntentListener() {

        @Override
        public void onReceive(Intent intent) {
            // Null intents return early and a null action becomes empty, so the equals checks
            // below never see null.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                action = "";
            }
            // Both chat room broadcasts reload unconditionally, because createChatRoomItem checks
            // again on each load whether the entrance is enabled.
            if ("ad_controller_chat_room_state_changed".equals(action)) {
                // 大房间显示变更
                scheduleReload();
            } else if ("dalveno.actions.ACTION_CHATROOM_ENTRANCE_CHANGED".equals(action)) {
                // 大房间配置有变
                scheduleReload();
            } else if ("dalveno.action.ACTION_SERVER_CONFIG_RULE_CHANGED".equals(action) ||
                    "dalveno.action.ACTION_SERVER_CONFIG_RULE_REMOVED".equals(action)) {
                // Server config broadcasts carry the changed config name; only the six names
                // listed here cause a reload, and every other name is ignored.
                String configName = intent.getStringExtra("dalveno.key.EXTRAS_KEY_CONFIG_NAME");
                if ("yc_tab_discovery_materiel".equals(configName)
                        || "chat_room_config".equals(configName)
                        || "yc_duobao".equals(configName)
                        || "yc_tbh".equals(configName)
                        || "yc_group_discovery".equals(configName)
                        || "yc_huaweigame_rule".equals(configName)) {
                    scheduleReload();
                }
            }
        }

    };

    /**
     * 是否已经启动
     */
    private boolean started = false;

    /**
     * Rebuilds everything into a fresh local list, so nothing visible changes until the posted
     * Runnable swaps it in. Returns silently when the host or activity is gone, or when settings
     * or preferences are unavailable.
     */
    private TaskCallback loadTask = new TaskCallback() {

        @Override
        public void execute() {
            if (host == null || activity == null || activity.isFinishing()) {
                return;
            }

            // # --------------------------------------------------------
            // # 准备配置信息
            // # --------------------------------------------------------

            AppSettings contactSettings = UserDataManager.getAppSettings();
            AppPreferences preferences = UserDataManager.getPreferences();
            if (contactSettings == null || preferences == null) {
                return;
            }
            // A missing or malformed materiel config leaves materielObject null, which selects the
            // default weather-banner path below instead of the configured layout.
            final String materielConfig = preferences.getConfig("yc_tab_discovery_materiel");
            JSONObject materielObject = null;
            try {
                if (!TextUtils.isEmpty(materielConfig)) {
                    materielObject = new JSONObject(materielConfig);
                }
            } catch (JSONException e) {
                materielObject = null;
            }

            // # --------------------------------------------------------
            // # 准备卡片信息, 这个顺序不要随意修改, 依赖上面的
            // # --------------------------------------------------------

            final CircularDeque<DiscoveryItem> list = new CircularDeque<>(16);

            // # 二维码
            DiscoveryItem qrCodeScan = createQrCodeItem(contactSettings);
            // Each builder returns null when its entry is disabled. The order of adds is the
            // default display order, and the config step below finds entries in this list by
            // codeName, so every entry must be added before that step runs.
            if (qrCodeScan != null) {
                list.add(qrCodeScan);
            }
            // # fi_dreame 入口
            DiscoveryItem eiyGame = createDreameItem(contactSettings);
            if (eiyGame != null) {
                list.add(eiyGame);
            }
            // # 群发现
            DiscoveryItem duobaoItem = createGroupDiscoveryItem(contactSettings);
            if (duobaoItem != null) {
                list.add(duobaoItem);
            }
            // 唐宝汇
            DiscoveryItem tbhItem = createTbhItem(contactSettings);
            if (tbhItem != null) {
                list.add(tbhItem);
            }
            // # 朋友猜
            DiscoveryItem friendGuess = createFriendGuessItem(contactSettings);
            if (friendGuess != null) {
                list.add(friendGuess);
            }
            // # 夺宝
            DiscoveryItem duobao = createDuobaoItem(contactSettings);
            if (duobao != null) {
                list.add(duobao);
                // The news check runs at most once per adapter; its result only shows on a later
                // load, which the check triggers itself through scheduleReload.
                checkDuobaoNews();
            }
            // # 大房间
            DiscoveryItem chatroom = createChatRoomItem();
            if (chatroom != null) {
                list.add(chatroom);
            }

            // # 配置体系应用在下面的过程
            if (TextUtils.isEmpty(materielConfig) || materielObject == null) {
                // # banner位默认配置
                DiscoveryItem bannerContainer = new DiscoveryItem();
                // Without config, a single banner row of view type 4 holds only a weather banner,
                // and only when a weather manager exists. The weather page is used only if it is a
                // network URL; otherwise a fixed fallback page is used. Either URL is appended
                // without encoding.
                bannerContainer.type = 4;
                bannerContainer.children = new CircularDeque<>(2);
                WeatherManager weatherManager = UserDataManager.getWeatherManager();
                if (weatherManager != null) {
                    WeatherEntry weatherEntry = weatherManager.getWeather();
                    DiscoveryItem bannerItem = new DiscoveryItem();
                    bannerItem.bannerId = "bi_weather";
                    bannerItem.weather = weatherEntry;
                    if (weatherEntry != null && !TextUtils.isEmpty(weatherEntry.weatherPage) && URLUtil.isNetworkUrl(weatherEntry.weatherPage)) {
                        bannerItem.action = UiAction.parse("evbenex://ui/web" + "?url=" + weatherEntry.weatherPage);
                    } else {
                        bannerItem.action = UiAction.parse("evbenex://ui/web" + "?url=" + "https://m.amberweather.com/?evbenex");
                    }
                    bannerContainer.children.add(bannerItem);
                }
                // An empty container is dropped so that no blank banner row appears at the top.
                if (bannerContainer.children != null && bannerContainer.children.size() > 0) {
                    list.addFirst(bannerContainer);
                }
            } else {
                // 应用配置文件

                DiscoveryItem functionContainer = null;
                // One evaluator serves both the function and the banner entries; an entry with an
                // empty rule string always applies.
                RuleEvaluator ruleEvaluator = new RuleEvaluator();

                // # 以下采用配置的banner_id匹配配置的function_id
                //   这部分处理banner的跳转动作
                // # function_id必须记录在materiel的children里面

                // function_id注意到children的绑定
                final JSONArray functionArray = materielObject.optJSONArray("function");
                // The function row has view type 1 and collects already built entries chosen by
                // function_id.
                if (functionArray != null && functionArray.length() > 0) {
                    functionContainer = new DiscoveryItem();
                    functionContainer.type = 1;
                    functionContainer.children = new CircularDeque<>(2);

                    for (int i = 0; i < functionArray.length(); ++i) {
                        JSONObject funcObj = functionArray.optJSONObject(i);
                        if (funcObj == null) {
                            continue;
                        }

                        String rule = funcObj.optString("rule");
                        if (!TextUtils.isEmpty(rule) && !ruleEvaluator.evaluate(rule)) {
                            continue;
                        }

                        // Only the first function entry whose rule passes is used. An empty
                        // materiel list stops the scan, and the break at the end of the loop body
                        // stops it after one pass.
                        final JSONArray materielArray = funcObj.optJSONArray("materiel");
                        if (materielArray == null || materielArray.length() <= 0) {
                            break;
                        }

                        for (int j = 0; j < materielArray.length(); ++j) {
                            JSONObject materielObj = materielArray.optJSONObject(j);
                            if (materielObj == null) {
                                continue;
                            }
                            String funcId = materielObj.optString("function_id");
                            // Ids with no matching entry in the list are skipped; matches get the
                            // config's picUrl, and collection stops at three. Example: the ids
                            // fi_qrcode, fi_unknown, fi_tbh, fi_duobao collect qrcode, tbh and
                            // duobao when all three were built.
                            DiscoveryItem funcItem = findItemByTag(list, funcId);
                            if (funcItem != null) {
                                functionContainer.children.add(funcItem);
                                // 专门解析一下图片
                                funcItem.picUrl = materielObj.optString("picUrl");
                                // 最多3个
                                if (functionContainer.children.size() >= 3) {
                                    break;
                                }
                            }
                        }
                        break; // 找到了配置, 不再往下进行
                    }

                    // 只有item数量大于1的情况, 才会使用
                    if (functionContainer.children.size() > 1) {
                        // The row is shown only with two or more entries. Those entries are
                        // removed from the plain list so each appears once, and the row goes to
                        // the front. With a single match the row is discarded and that entry stays
                        // in the list, but its picUrl has already been set from the config.
                        for (int i = 0; i < functionContainer.children.size(); ++i) {
                            // 从展示列表删除
                            removeItemByTag(list, functionContainer.children.get(i).codeName);
                        }
                        list.addFirst(functionContainer);
                    }
                }

                // Banner的下面
                final JSONArray bannerArray = materielObject.optJSONArray("banner");
                // The banner row is added after the function row, so its addFirst puts banners
                // above the function row.
                if (bannerArray != null && bannerArray.length() > 0) {
                    DiscoveryItem bannerContainer = new DiscoveryItem();
                    bannerContainer.type = 4;
                    bannerContainer.children = new CircularDeque<>(2);

                    for (int i = 0; i < bannerArray.length(); ++i) {
                        JSONObject bnrObj = bannerArray.optJSONObject(i);
                        if (bnrObj == null) {
                            continue;
                        }

                        String rule = bnrObj.optString("rule");
                        if (!TextUtils.isEmpty(rule) && !ruleEvaluator.evaluate(rule)) {
                            continue;
                        }

                        // Only ids starting with bi_ are kept. bi_weather is built locally, and
                        // every other id needs an action that resolveBannerAction can resolve;
                        // otherwise it is skipped.
                        String bannerId = bnrObj.optString("banner_id");
                        if (TextUtils.isEmpty(bannerId) || !bannerId.startsWith("bi_")) {
                            // 只匹配客户端支持的
                            continue;
                        }

                        if ("bi_weather".equals(bannerId)) {
                            WeatherManager weatherManager = UserDataManager.getWeatherManager();
                            if (weatherManager != null) {
                                WeatherEntry weatherEntry = weatherManager.getWeather();
                                DiscoveryItem bannerItem = new DiscoveryItem();
                                bannerItem.bannerId = bannerId;
                                bannerItem.weather = weatherEntry;
                                if (weatherEntry != null && !TextUtils.isEmpty(weatherEntry.weatherPage) && URLUtil.isNetworkUrl(weatherEntry.weatherPage)) {
                                    bannerItem.action = UiAction.parse("evbenex://ui/web" + "?url=" + weatherEntry.weatherPage);
                                } else {
                                    bannerItem.action = UiAction.parse("evbenex://ui/web" + "?url=" + "https://m.amberweather.com/?evbenex");
                                }
                                bannerContainer.children.add(bannerItem);
                            }
                        } else {
                            String action = bnrObj.optString("action");
                            // The function row's children are passed even when the row itself was
                            // discarded, so a banner can still borrow the action of an entry that
                            // was grouped or left in the list.
                            UiAction uiAction = resolveBannerAction(list, functionContainer == null ? null : functionContainer.children, action);
                            if (uiAction != null) {
                                // 成功设置了动作, 才能添加
                                DiscoveryItem bannerItem = new DiscoveryItem();
                                bannerItem.picUrl = bnrObj.optString("picUrl");
                                bannerItem.bannerId = bannerId;
                                bannerItem.action = uiAction;

                                // # ------------------------------------------------------
                                // # 标题和副标题的解析
                                // # ------------------------------------------------------

                                String[] materielStrs = pickLocalized(
                                        bnrObj.optJSONObject("title"),
                                        bnrObj.optJSONObject("desc"));

                                // pickLocalized returns one slot per argument, so index 0 is the
                                // title and index 1 the subtitle; either may be null when no
                                // locale key and no en key matches.
                                if (materielStrs != null) {
                                    if (materielStrs.length > 0) {
                                        bannerItem.title = materielStrs[0];
                                    }
                                    if (materielStrs.length > 1) {
                                        bannerItem.subtitle = materielStrs[1];
                                    }
                                }

                                bannerContainer.children.add(bannerItem);
                            }
                        }
                    }

                    if (bannerContainer.children != null && bannerContainer.children.size() > 0) {
                        list.addFirst(bannerContainer);
                    }
                }
            }

            // Fallback row of two sticker banners for when nothing else was built; its titles,
            // subtitles and icons come from app resources.
            if (list.isEmpty()) {
                // # 如果空了, 添加默认的
                DiscoveryItem stickerContainer = new DiscoveryItem();
                stickerContainer.type = 4;
                stickerContainer.children = new CircularDeque<>(2);

                // # 添加表情入口
                DiscoveryItem bannerItem = new DiscoveryItem();
                bannerItem.bannerId = "bi_sticker_panda";
                bannerItem.stickerIconResId = R.drawable.akf;
                bannerItem.action = UiAction.parse("evbenex://ui/sticker?packageId=MjAwMGxo");
                bannerItem.title = activity.getString(R.string.a13);
                bannerItem.subtitle = activity.getString(R.string.a12);
                stickerContainer.children.add(bannerItem);

                bannerItem = new DiscoveryItem();
                bannerItem.bannerId = "bi_sticker_big_emoji";
                bannerItem.stickerIconResId = R.drawable.ake;
                bannerItem.action = UiAction.parse("evbenex://ui/sticker?packageId=MjAwMGxO");
                bannerItem.title = activity.getString(R.string.a11);
                bannerItem.subtitle = activity.getString(R.string.a10);
                stickerContainer.children.add(bannerItem);

                // # 加入列表
                list.add(stickerContainer);
            }

            // The built list is handed over through the scheduler because items may only be
            // touched on the main thread. Clearing boundCards drops references to cards bound to
            // the old items, and onReset recomputes the tab badge from the new items before the
            // view refreshes.
            scheduler.post(new Runnable() {
                @Override
                public void run() {
                    // # 切换主线程, 因为修改列表UI
                    boolean active = !(activity == null || activity.isFinishing());
                    if (!active) {
                        return;
                    }

                    items.clear();
                    boundCards.clear();
                    for (int i = 0, count = list.size(); i < count; ++i) {
                        DiscoveryItem item = list.get(i);
                        items.add(item);
                    }
                    DiscoveryAdapter.this.onReset();
                    DiscoveryAdapter.this.notifyDataSetChanged();
                }
            });

        }

    };

    /**
     * A fixed Runnable instance, so scheduleReload can cancel a pending reload by identity before
     * loadTask is posted.
     */
    private Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            scheduler.post(loadTask);
        }
    };

    /**
     * Delegates to bindCardHolder, which also records the bound card for lifecycle forwarding.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCardHolder((CardHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardHolder(parent, viewType);
    }

    /**
     * Only stores references; nothing loads until register is called.
     */
    public DiscoveryAdapter(Activity activity, BaseSimpleFragment host, TaskRunner scheduler) {
        this.activity = activity;
        this.host = host;
        this.scheduler = scheduler;
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * 开始获取数据显示
     */
    public void register() {
        // Expected off the UI thread (checked only in debug builds), since the first load is
        // started directly here. The started flag turns later calls into no-ops, so the receiver
        // is registered only once.
        if (DebugFlags.DEBUG) {
            ThreadUtils.ensureNonUiThread();
        }
        if (started) {
            return;
        }
        started = true;

        // # 直接加载
        loadTask.run();

        // # 注册监听
        BroadcastHelper.register(configReceiver, "ad_controller_chat_room_state_changed");
        BroadcastHelper.register(configReceiver, "dalveno.actions.ACTION_CHATROOM_ENTRANCE_CHANGED");
        BroadcastHelper.register(configReceiver, "dalveno.action.ACTION_SERVER_CONFIG_RULE_CHANGED");
        BroadcastHelper.register(configReceiver, "dalveno.action.ACTION_SERVER_CONFIG_RULE_REMOVED");
    }

    //----------------------------------------------------------------------------------------------
    // 辅助功能
    //----------------------------------------------------------------------------------------------

    private DiscoveryItem createQrCodeItem(AppSettings contactSettings) {
        UserDataManager.getPreferences();

        {
            // # 二维码扫描

            DiscoveryItem bindPhone = new DiscoveryItem();
            // The QR scan entry is built without any condition, so it is always in the list before
            // the config step.
            bindPhone.codeName = "fi_qrcode";
            bindPhone.title = AppContext.get().getString(R.string.am4);
            bindPhone.iconRes = R.drawable.g6;
            bindPhone.action = UiAction.parse("evbenex://ui/qrcodeScan");

            return bindPhone;
        }
    }

    /**
     * Returns null unless a network URL is available; that URL is URL-encoded into the url
     * parameter of the in-app web action. Badge state 1 marks the entry as new until the settings
     * record it as seen.
     */
    private DiscoveryItem createDreameItem(AppSettings contactSettings) {
        AppSettings settings = UserDataManager.getAppSettings();
        if (settings == null) {
            return null;
        }

        final String url = DynamicLinkHelper.getDreameUrl(settings);
        if (TextUtils.isEmpty(url) || !URLUtil.isNetworkUrl(url)) {
            return null;
        }

        String action = "evbenex://ui/web" + "?url=" + URLEncoder.encode("" + url);

        DiscoveryItem result = new DiscoveryItem();
        result.codeName = "fi_dreame";
        result.title = AppContext.get().getString(R.string.a0w);
        result.iconRes = R.drawable.aar;
        result.action = UiAction.parse(action);
        if (!contactSettings.hasSeenDreame()) {
            result.badgeState = 1;
        }

        return result;
    }

    /**
     * Debounces reloads: removing any pending reloadTask before posting it again with a 350 ms
     * delay makes a burst of broadcasts produce one load, run 350 ms after the last one. Does
     * nothing while the activity is finishing or gone.
     */
    private void scheduleReload() {
        boolean active = !(host == null || activity == null || activity.isFinishing());
        if (!active) {
            return;
        }
        scheduler.remove(reloadTask);
        scheduler.postDelayed(reloadTask, 350);
    }

    /**
     * 多语言配置的解析
     */
    private String[] pickLocalized(JSONObject... jObjects) {
        // Resolves each JSON map of locale to text through a fallback chain of full locale,
        // language_country, language and then en, all compared in lower case. Example: the locale
        // zh_CN becomes zh_cn, so the keys zh_cn, zh and en are tried in turn. A null or empty
        // object gives a null slot.
        int jCount = jObjects == null ? 0 : jObjects.length;
        String[] result = new String[jCount];
        if (jCount == 0) {
            return result;
        }

        HashMap<String, String> map = null;
        String localeStr = getCurrentLocale().toLowerCase();

        String[] segments = localeStr.split("_");
        String language = segments == null || segments.length == 0 ? localeStr : segments[0];
        String country = segments != null && segments.length > 1 ? segments[1] : "";
        String variant = segments != null && segments.length > 2 ? segments[2] : "";

        boolean eLa = !TextUtils.isEmpty(language);
        boolean eCo = !TextUtils.isEmpty(country);
        boolean eVa = !TextUtils.isEmpty(variant);

        for (int i = 0; i < jCount; ++i) {
            map = parseLowercaseMap(jObjects[i]);
            if (eLa && eCo && eVa) {
                // 优先匹配精确的完整
                result[i] = map.get(language + "_" + country + "_" + variant);
            }
            if (TextUtils.isEmpty(result[i]) && eLa && eCo) {
                // 匹配language_Country
                result[i] = map.get(language + "_" + country);
            }
            if (TextUtils.isEmpty(result[i]) && eLa) {
                // 仅仅语言
                result[i] = map.get(language);
            }
            if (TextUtils.isEmpty(result[i])) {
                // 默认英文
                result[i] = map.get("en");
            }
        }

        return result;
    }

    /**
     * 当前的语言环境
     */
    private String getCurrentLocale() {
        // A stored app language takes precedence over the device default; Locale.toString yields
        // forms such as en_US, which pickLocalized splits on underscores.
        String currentLocale = LocaleHelper.getStoredLanguage(AppContext.get());
        return TextUtils.isEmpty(currentLocale) ? Locale.getDefault().toString() : currentLocale;
    }

    /**
     * Lowercases the keys so that a config key such as zh_CN matches the lowercased locale. A null
     * or empty object yields an empty map, so every lookup returns null.
     */
    private HashMap<String, String> parseLowercaseMap(JSONObject configObj) {
        HashMap<String, String> result = new HashMap<String, String>();
        if (configObj == null || configObj.length() == 0) {
            return result;
        }

        Iterator<String> keys = configObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = configObj.optString(key, "");

            // 键统一转换成小写
            key = key == null ? "" : key.toLowerCase();

            result.put(key, value);
        }

        return result;
    }

    /**
     * 根据配置已经规则的导航Icon生成对应导航动作
     * <p>
     * 找不到绑定的Icon, 也就没有动作
     *
     * @return 导航动作
     */
    private UiAction resolveBannerAction(CircularDeque<DiscoveryItem> bindList, CircularDeque<DiscoveryItem> cityList, String nativeAction) {
        if (TextUtils.isEmpty(nativeAction)) {
            return null;
        }
        UiAction parsed = UiAction.parse(nativeAction);
        if (parsed == null) {
            return null;
        }

        String targetTag = "";

        // # 处理UI Action 和 tag 的对应关系
        switch (parsed.action) {
            // Shown only when the checker reports the carrier; the checker is fetched once and
            // then cached in hwGameChecker.
            case "evbenex://ui/hwgameweb":
                if (hwGameChecker == null) {
                    hwGameChecker = UserDataManager.getHuaweiGameChecker();
                }
                if (hwGameChecker.isHuaweiGameCarrier()) {
                    return parsed;
                }
                return null;
            // These actions need no matching entry and are returned as configured.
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
                return parsed;
            // These actions map to the codeName of a built entry. The banner then reuses that
            // entry's action, including params such as the url set by createDuobaoItem, and is
            // dropped when the entry was not built.
            case "evbenex://ui/chatroom":
                targetTag = "fi_chatroom";
                break;
            case "evbenex://ui/openDuobao":
                targetTag = "fi_duobao";
                break;
            case "evbenex://ui/WalletSignUp":
                targetTag = "fi_walletsignup";
                break;
            case "evbenex://ui/TBHRoot":
                targetTag = "fi_tbh";
                break;
            case "evbenex://ui/groupdiscovery":
                targetTag = "fi_groupdiscovery";
                break;
            // qrcodeScan falls through into default after setting its tag. Any other action leaves
            // the tag empty, and findItemByTag returns null for an empty tag, so such a banner is
            // dropped.
            case "evbenex://ui/qrcodeScan":
                targetTag = "fi_qrcode";
            default:
        }

        // # 优先找绑定位的对象
        DiscoveryItem bindItem = findItemByTag(bindList, targetTag);
        if (bindItem == null) {
            // 找不到再找功能位
            bindItem = findItemByTag(cityList, targetTag);
        }

        return bindItem == null ? null : bindItem.action;
    }

    /**
     * Linear search that returns the first entry whose codeName equals the tag; a null or empty
     * list, or an empty tag, returns null.
     */
    private DiscoveryItem findItemByTag(CircularDeque<DiscoveryItem> items, String tag) {
        if (items == null || items.isEmpty() || TextUtils.isEmpty(tag)) {
            return null;
        }
        for (int j = 0; j < items.size(); ++j) {
            DiscoveryItem curr = items.get(j);
            if (tag.equals(curr.codeName)) {
                return curr;
            }
        }

        return null;
    }

    /**
     * Removes only the first match and reports whether one was found.
     */
    private boolean removeItemByTag(CircularDeque<DiscoveryItem> items, String tag) {
        if (items == null || items.isEmpty() || TextUtils.isEmpty(tag)) {
            return false;
        }

        for (int j = 0; j < items.size(); ++j) {
            DiscoveryItem curr = items.get(j);
            if (tag.equals(curr.codeName)) {
                // 从展示列表删除
                items.removeAt(j);
                return true;
            }
        }

        return false;
    }

    private DiscoveryItem createChatRoomItem() {
        // Returns null unless the chat room manager exists and reports the entrance as enabled
        // after refreshing.
        ChatRoomManager chatRoomManager = UserDataManager.getChatRoomManager();
        if (chatRoomManager == null) {
            return null;
        }

        // 大房间的状态变更, 可以选择
        if (!chatRoomManager.refreshAndCheckEnabled(true)) {
            return null;
        }

        // 有大房间的入口
        DiscoveryItem chatroom = new DiscoveryItem();
        chatroom.codeName = "fi_chatroom";
        Context context = AppContext.get();
        chatroom.title = context.getString(R.string.axi);
        chatroom.subtitle = context.getString(R.string.axj);
        chatroom.iconRes = R.drawable.aki;
        chatroom.action = UiAction.parse("evbenex://ui/chatroom");
        return chatroom;
    }

    private DiscoveryItem createDuobaoItem(AppSettings settings) {
        // Builds the entry only when the yc_duobao config exists, its rules evaluate to true and
        // it has an entranceUrl. The URL goes into the action's params, not into the action
        // string. Any JSON error returns null.
        final String jsonDuobao = UserDataManager.getPreferences().getConfig("yc_duobao");
        if (TextUtils.isEmpty(jsonDuobao)) {
            return null;
        }

        String rules;
        try {
            rules = new JSONObject(jsonDuobao).optString("rules");
            Logger.debug("Duobao rules : " + jsonDuobao + ", rules : " + rules);
            boolean ruleMatched = (new RuleEvaluator()).evaluate(rules);
            if (!ruleMatched) {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        String entranceUrl;
        try {
            entranceUrl = new JSONObject(jsonDuobao).optString("entranceUrl");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        if (TextUtils.isEmpty(entranceUrl)) {
            return null;
        }

        DiscoveryItem duobao = new DiscoveryItem();
        duobao.codeName = "fi_duobao";
        duobao.title = AppContext.get().getString(R.string.a0y);
        duobao.subtitle = "";
        duobao.iconRes = R.drawable.afj;
        duobao.action = UiAction.parse("evbenex://ui/openDuobao");
        HashMap<String, String> params = new HashMap<>(1);
        params.put("url", entranceUrl);
        duobao.action.params = params;

        // An unseen entry gets state 1, which shows NEW on the tab; a seen entry gets state 3, a
        // dot, once the background check has set newProductFlag to true.
        if (!settings.hasSeenDuobao()) {
            duobao.badgeState = 1;
        } else if (newProductFlag != null && newProductFlag) {
            duobao.badgeState = 3;
        }

        return duobao;
    }

    private DiscoveryItem createFriendGuessItem(AppSettings settings) {
        AppSettings contactSettings = UserDataManager.getAppSettings();
        if (contactSettings == null) {
            return null;
        }

        // Appends extra with the user key, using ? or & depending on whether the URL already has a
        // query, and then URL-encodes the whole URL into the web action. Example: a URL without a
        // query becomes url?extra=KEY before encoding.
        final String url = DynamicLinkHelper.getFriendGuessUrl(contactSettings);
        if (TextUtils.isEmpty(url) || !URLUtil.isNetworkUrl(url)) {
            return null;
        }

        String userKey = contactSettings.getUserKey();
        StringBuilder uriBuilder = new StringBuilder("evbenex://ui/web")
                .append("?").append("url=");

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);

        if (!TextUtils.isEmpty(userKey)) {
            if (url.contains("?")) {
                urlBuilder.append("&");
            } else {
                urlBuilder.append("?");
            }
            urlBuilder.append("extra=").append(userKey);
        }

        // 对URL里面所有携带的特殊字符做转义处理
        uriBuilder.append(URLEncoder.encode(urlBuilder.toString()));

        String webUrlUiAction = uriBuilder.toString();

        DiscoveryItem result = new DiscoveryItem();
        result.codeName = "fi_friendguess";
        Context context = AppContext.get();
        result.title = context.getString(R.string.a0z);
        result.subtitle = context.getString(R.string.a0z);
        result.iconRes = R.drawable.afi;
        result.action = UiAction.parse(webUrlUiAction);

        return result;
    }

    /**
     * 唐宝汇入口的配置
     */
    private TbhManager tbhManager;

    /**
     * The manager is cached after the first non-null lookup. The action is the manager's entrance
     * URL with ?position=discovery appended as is.
     */
    private DiscoveryItem createTbhItem(AppSettings settings) {
        if (settings == null) {
            return null;
        }

        if (tbhManager == null) {
            tbhManager = UserDataManager.getTbhManager();
        }
        if (tbhManager == null) {
            return null;
        }
        if (!tbhManager.isTbhEntranceEnabled(settings)) {
            return null;
        }

        // 构建入口
        DiscoveryItem tbhItem = new DiscoveryItem();
        tbhItem.codeName = "fi_tbh";
        Context context = AppContext.get();
        tbhItem.title = context.getString(R.string.aoi);
        tbhItem.subtitle = context.getString(R.string.aoi);
        tbhItem.iconRes = R.drawable.ap6;
        String tbhAction = tbhManager.getEntranceUrl(settings) + "?position=discovery";
        tbhItem.action = UiAction.parse(tbhAction);

        if (!settings.hasSeenTbh()) {
            tbhItem.badgeState = 1;
        }

        return tbhItem;
    }

    private DiscoveryItem createGroupDiscoveryItem(AppSettings settings) {
        // Follows the same steps as createDuobaoItem, on the yc_group_discovery config, with badge
        // state 1 until seen and no state 3.
        final String jsonDuobao = UserDataManager.getPreferences().getConfig("yc_group_discovery");
        if (TextUtils.isEmpty(jsonDuobao)) {
            return null;
        }

        String rules;
        try {
            rules = new JSONObject(jsonDuobao).optString("rules");
            Logger.debug("Groupdiscovery rules : " + jsonDuobao + ", rules : " + rules);
            boolean ruleMatched = (new RuleEvaluator()).evaluate(rules);
            if (!ruleMatched) {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        String entranceUrl;
        try {
            entranceUrl = new JSONObject(jsonDuobao).optString("entranceUrl");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        if (TextUtils.isEmpty(entranceUrl)) {
            return null;
        }

        DiscoveryItem groupDiscovery = new DiscoveryItem();
        groupDiscovery.codeName = "fi_groupdiscovery";
        groupDiscovery.title = AppContext.get().getString(R.string.hi);
        groupDiscovery.subtitle = "";
        groupDiscovery.iconRes = R.drawable.alw;
        groupDiscovery.action = UiAction.parse("evbenex://ui/groupdiscovery");
        HashMap<String, String> params = new HashMap<>(1);
        params.put("url", entranceUrl);
        groupDiscovery.action.params = params;

        if (!settings.hasSeenGroupDiscovery()) {
            groupDiscovery.badgeState = 1;
        }

        return groupDiscovery;
    }

    //----------------------------------------------------------------------------------------------
    // 列表数据
    //----------------------------------------------------------------------------------------------

    public CardHolder createCardHolder(ViewGroup parent, int viewType) {
        // Every card shares this adapter's worker pool and inflater.
        return CardHolder.create(activity, this, workerPool, parent, viewType, inflater);
    }

    public void bindCardHolder(CardHolder holder, int position) {
        // Remembers the card under its item through a weak reference, so pause, resume and destroy
        // can reach live cards without keeping them alive; binding the same item again replaces
        // the earlier card.
        DiscoveryItem dItem = getItem(position);
        holder.card.bindData(dItem, position);
        boundCards.put(dItem, new WeakReference<DiscoveryItemView>(holder.card));
    }

    public DiscoveryItem getItem(int pos) {
        // Positions out of range return null instead of throwing.
        if (pos < 0 || pos >= items.size()) {
            return null;
        }
        return items.get(pos);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type becomes the view type, and CardHolder.create uses only its low eight
        // bits.
        return items.get(position).type;
    }

    /**
     * Stops listening for broadcasts, calls onRefresh on each card that is still reachable, then
     * shuts down the worker pool.
     */
    public void destroy() {
        BroadcastHelper.unregister(configReceiver);
        for (WeakReference<DiscoveryItemView> wDiv : boundCards.values()) {
            if (wDiv != null) {
                DiscoveryItemView divObj = wDiv.get();
                if (divObj != null) {
                    divObj.onRefresh();
                }
            }
        }
        workerPool.shutdown();

    }

    static class CardHolder extends RecyclerView.ViewHolder {

        public final DiscoveryItemView card;

        public CardHolder(DiscoveryItemView testView) {
            super(testView);
            card = testView;
        }

        public static CardHolder create(Activity context, BaseCardAdapter adapter,
                                        WorkerPool workPool, ViewGroup parent, int viewType,
                                        LayoutInflater inflater) {
            CardHolder holder = null;
            // Masks the view type to its low byte and maps the values 0 to 4 to card classes;
            // loadTask's function row (1) and banner rows (4) land on the list and banner views.
            // Any other value leaves the holder null.
            switch (viewType & 0xFF) {
                case 0:
                    DiscoverySingleView cardView = new DiscoverySingleView(context, adapter,
                            workPool, inflater);
                    holder = new CardHolder(cardView);
                    break;
                case 1:
                    DiscoveryListView listView = new DiscoveryListView(context, adapter, workPool,
                            inflater);
                    holder = new CardHolder(listView);
                    break;
                case 2:
                    BannerView bannerView = new BannerView(context, adapter, workPool, inflater);
                    holder = new CardHolder(bannerView);
                    break;
                case 3:
                    WalletCardHolder cardHolder = new WalletCardHolder(context, adapter,
                            workPool, inflater);
                    holder = new CardHolder(cardHolder);
                    break;
                case 4:
                    DiscoverBanner discoverBanner = new DiscoverBanner(context, adapter,
                            workPool, inflater);
                    holder = new CardHolder(discoverBanner);
                    break;
                default:
            }
            return holder;
        }
    }

    /**
     * Forwards onHidden to every bound card that is still alive; resume forwards onAttached in the
     * same way.
     */
    public void pause() {
        for (WeakReference<DiscoveryItemView> wDiv : boundCards.values()) {
            if (wDiv != null) {
                DiscoveryItemView divObj = wDiv.get();
                if (divObj != null) {
                    divObj.onHidden();
                }
            }
        }
    }

    public void resume() {
        for (WeakReference<DiscoveryItemView> wDiv : boundCards.values()) {
            if (wDiv != null) {
                DiscoveryItemView divObj = wDiv.get();
                if (divObj != null) {
                    divObj.onAttached();
                }
            }
        }
    }

    @Override
    public boolean isSelectionMode() {
        // True only while the host fragment is resumed.
        return host != null && host.isResumed();
    }

    @Override
    public void onReset() {
        // Must run on the UI thread, where the load task calls it after each list swap.
        ThreadUtils.ensureUiThread();

        //
        // # 扫描发现按钮的状态
        //

        boolean hasUnread = false;
        boolean hasMaybeUnread = false;
        // A top-level entry counts by its own badge and a container only by its children's badges.
        // State 1 means unread and ends the scan; state 3 means possibly unread.
        for (int i = 0; i < items.size() && !hasUnread; ++i) {
            DiscoveryItem divItem = items.get(i);
            if (divItem.children == null || divItem.children.isEmpty()) {
                hasUnread = hasUnread || divItem.badgeState == 1;
                hasMaybeUnread = hasMaybeUnread || divItem.badgeState == 3;
                continue;
            }
            // 多级链接的情况, discovery item自身已经无效
            for (int j = 0; j < divItem.children.size(); ++j) {
                DiscoveryItem childItem = divItem.children.get(j);
                if (childItem.badgeState == 1) {
                    hasUnread = true;
                    break;
                }
                hasMaybeUnread = hasMaybeUnread || childItem.badgeState == 3;
            }
        }

        // # 通知底层设置Badge
        if (host != null && !host.isActivityGone()) {
            MainTabController tabs = host.getRouter();
            if (tabs != null) {
                // Unread shows the NEW text. Otherwise the text is cleared and the dot follows
                // hasMaybeUnread; the dot is left unchanged while NEW is shown.
                if (hasUnread) {
                    tabs.setTabBadge("discover", "NEW");
                } else {
                    tabs.setTabBadge("discover", "");
                    // 只有没有未读的时候, 才显示
                    tabs.setTabDot("discover", hasMaybeUnread);
                }

            }
        }
    }

    public ConfirmDialog getDataCache() {
        return dataCache;
    }

    /**
     * Runs the check at most once per adapter: newProductFlag moves from null to false before the
     * thread starts, so later loads return here at once.
     */
    private void checkDuobaoNews() {
        if (DebugFlags.DEBUG) {
            Logger.debug("duobao check new commodity or win ");
        }
        // 已经检查过了, 取消后台线程检查
        if (newProductFlag != null) {
            return;
        }

        newProductFlag = false;

        Thread nwpdThread = new PriorityThread(new Runnable() {
            @Override
            public void run() {
                // # 获取配置
                AppSettings settings = UserDataManager.getAppSettings();
                if (settings == null) {
                    return;
                }

                // # 时间太短, 跳过检查
                long lastCheckTime = settings.getDuobaoCheckTime();
                long curTime = System.currentTimeMillis();
                // Skips the network when less than one day (86,400,000 ms) has passed since the
                // stored check time.
                if (curTime - lastCheckTime < 1 * 24 * 60 * 60 * 1000) {
                    return;
                }

                // # 请求获取夺宝是否有新的状态
                JSONObject productInfo = DuobaoService.checkNews(lastCheckTime);
                if (productInfo != null) {
                    final boolean newProduct = productInfo.optBoolean("newProduct");
                    // The checkTime from the response, not the local clock, is stored as the next
                    // baseline. A true result triggers a reload so that createDuobaoItem can show
                    // state 3.
                    newProductFlag = newProduct;
                    lastCheckTime = productInfo.optLong("checkTime");
                    settings.setDuobaoCheckTime(lastCheckTime);

                    // 有新商品, 刷新卡片
                    if (newProductFlag) {
                        scheduleReload();
                        return;
                    }
                }

                // # 再检查登录账号的状态
                if (UserDataManager.getAccountManager() != null) {
                    LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                    if (loginEntry != null) {
                        newProductFlag = DuobaoService.checkWin(loginEntry);
                        if (newProductFlag) {
                            scheduleReload();
                            return;
                        }
                    }
                }

            }

        });
        nwpdThread.start();
    }

    @Override
    public boolean accepts(DiscoveryItemView requester, int requestCode) {
        // The requester is recorded as activeCard even when the request is refused; the result is
        // true only for request code 16 when the permission checker allows it.
        activeCard = requester;
        return requestCode == 16 && PermissionChecker3.checkRequest(
                activity, requestCode);
    }

    public void forwardPosition(final int position) {
        // Delivers the page position through the dispatcher to the card that last made a request;
        // activeCard is read only when the Runnable runs, so a later accepts call changes the
        // target.
        ThreadDispatcher.dispatch(new Runnable() {

            @Override
            public void run() {
                if (activeCard != null) {
                    activeCard.onPageSelected(position);
                }
            }
        });
    }

}
