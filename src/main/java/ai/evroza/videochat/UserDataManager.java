package ai.evroza.videochat;

import android.content.Context;
import android.text.TextUtils;

import com.dalveno.library.entry.LoginEntry;

/**
 * Holds the app's state: the account manager and the global config for the whole process, and,
 * once an account is logged in, that account's managers (contacts, messages, settings, stickers,
 * calls, wallet ...). The per-account managers are built on first use from the account's own
 * key-value stores and dropped again by unloadUserData (logout).
 */
public class UserDataManager {
    static final String GLOBAL_STORE = "dalveno.data.global.settings";
    static final String USER_STORE_PREFIX = "dalveno.data.user.";

    private static final Object lock = new Object();

    private static AccountManager2 accountManager;
    private static AppPreferences globalConfig;

    private static volatile UserData userData;
    private static volatile boolean loading;

    /**
     * The managers of the logged-in account, all built on the stores of that account.
     */
    static final class UserData {
        final String hid;
        final Context context;
        final CachingPreferences store;
        final CachingPreferences settingsStore;
        final BitmapCache bitmapCache;
        final BitmapCache photoPickerCache;
        final ContactStoreProvider faceCache;
        final ContactStoreProvider messageImages;
        final ContactStoreProvider photos;
        final BitmapStorage bitmapStorage;
        final UserSettings userSettings;
        final ContactManager contactManager;
        final MessageStore messageStore;
        final StickerManager stickerManager;
        final CallStatsReporter callManager;
        final DonateConfig walletManager;
        final TbhManager tbhManager;
        final VideoManager videoManager;
        final ChatRoomManager chatRoomManager;
        final AlarmEventManager alarmEventManager;
        final MainBannerManager mainBannerManager;
        final RecommendManager recommendManager;
        final GroupVerificationStore groupVerificationStore;
        final GroupNoticeStore groupNoticeStore;
        final GuideShowStore guideShowStore;
        final SimpleVoiceMessageStorage voiceStorage;
        final UserPhotoManager userPhotoManager;
        final SubscriptionRefresher subscriptionRefresher;
        final CallStateMonitor callStateMonitor;
        final HuaweiGameChecker huaweiGameChecker;
        final ChatSession fileSession;
        final GroupDiscoveryTabStore groupDiscoveryTabs;
        final CalendarAlarmManager calendarAlarmManager;
        final WeatherManager weatherManager;
        final SystemContactManager systemContactManager;

        UserData(Context context, String hid) {
            this.hid = hid;
            this.context = context;
            SettingsService settings = SettingsService.getInstance(context);
            String prefix = USER_STORE_PREFIX + hid;
            store = settings.openStore(prefix);
            settingsStore = settings.openStore(prefix + ".settings");
            faceCache = new ContactStoreProvider(context, settings.openStore(prefix + ".faces"),
                    "face-" + hid, 50 * 1024 * 1024, new ImageCacheRegistry(64));
            faceCache.init();
            messageImages = new ContactStoreProvider(context, settings.openStore(prefix + ".messages"),
                    "message-" + hid, 200 * 1024 * 1024, new ImageCacheRegistry(32));
            messageImages.init();
            photos = new ContactStoreProvider(context, settings.openStore(prefix + ".photos"),
                    "photo-" + hid, 50 * 1024 * 1024, new ImageCacheRegistry(32));
            photos.init();
            bitmapCache = new BitmapCache(context, settings.openStore(prefix + ".images"),
                    "image-" + hid, 100 * 1024 * 1024, new ImageCacheRegistry(32));
            bitmapCache.init();
            photoPickerCache = new BitmapCache(context, settings.openStore(prefix + ".picker"),
                    "picker-" + hid, 20 * 1024 * 1024, new ImageCacheRegistry(64));
            photoPickerCache.init();
            bitmapStorage = new BitmapStorage(context, settingsStore, 0, "bitmap-" + hid, "images", new MemoryCache(64));
            bitmapStorage.init();

            userSettings = new UserSettings(settingsStore);
            contactManager = new ContactManager(context, store, faceCache);
            messageStore = new MessageStore(context, hid, store, messageImages);
            stickerManager = new StickerManager(settingsStore, bitmapStorage, faceCache);
            callManager = new CallStatsReporter(store);
            walletManager = new DonateConfig(store, bitmapCache);
            tbhManager = new TbhManager(store, bitmapCache);
            VoiceMessageStorage slices = new VoiceMessageStorage(context, settingsStore, 0, "-video", "videos");
            slices.load();
            videoManager = new VideoManager(store, slices, bitmapStorage);
            chatRoomManager = new ChatRoomManager(store, bitmapCache);
            alarmEventManager = new AlarmEventManager(store);
            mainBannerManager = new MainBannerManager();
            recommendManager = new RecommendManager(contactManager, store);
            groupVerificationStore = new GroupVerificationStore(store);
            groupNoticeStore = new GroupNoticeStore(store);
            guideShowStore = new GuideShowStore(store, bitmapStorage);
            voiceStorage = new SimpleVoiceMessageStorage(context, settingsStore, "-voice");
            voiceStorage.load();
            userPhotoManager = new UserPhotoManager(store, photos);
            subscriptionRefresher = new SubscriptionRefresher(store, bitmapCache);
            callStateMonitor = new CallStateMonitor(context, store);
            huaweiGameChecker = new HuaweiGameChecker(store, bitmapCache);
            fileSession = new ChatSession(settingsStore);
            fileSession.load();
            groupDiscoveryTabs = new GroupDiscoveryTabStore(store);
            calendarAlarmManager = new CalendarAlarmManager(store);
            weatherManager = new WeatherManager(store);
            systemContactManager = new SystemContactManager(context);
        }

        void release() {
            // the search index keeps this account's stores until it is dropped
            SearchIndexManager.closeStore();
            mainBannerManager.release();
            contactManager.release();
            messageStore.release();
            userSettings.release();
            SettingsService.getInstance(context).closeStores(USER_STORE_PREFIX + hid);
        }
    }

    static Context context() {
        return AppContext.getContext();
    }

    private static CachingPreferences globalStore() {
        return SettingsService.getInstance(context()).openStore(GLOBAL_STORE);
    }

    // ---------------------------------------------------------------- process-wide state

    public static AccountManager2 getAccountManager() {
        if (accountManager == null) {
            synchronized (lock) {
                if (accountManager == null) {
                    accountManager = new AccountManager2(globalStore());
                }
            }
        }
        return accountManager;
    }

    public static UserProfileManager getProfileManager() {
        return getAccountManager();
    }

    public static UserProfileManager getUserProfileManager() {
        return getAccountManager();
    }

    public static UserProfileManager getInstance() {
        return getAccountManager();
    }

    public static UserProfileManager getLoginService() {
        return getAccountManager();
    }

    public static AccountManager2 getAccountManager2() {
        return getAccountManager();
    }

    /**
     * The pending login state (entry, retry count, target page, action) of the login pages,
     * kept in the global config.
     */
    public static AppPreferences getLoginState() {
        return getGlobalConfig();
    }

    public static UserProfileManager getAccountStore() {
        return getAccountManager();
    }

    public static LoginManager getLoginManager() {
        return LoginManager.getInstance(context());
    }

    public static AppPreferences getGlobalConfig() {
        if (globalConfig == null) {
            synchronized (lock) {
                if (globalConfig == null) {
                    globalConfig = new AppPreferences(globalStore());
                }
            }
        }
        return globalConfig;
    }

    public static AppPreferences getAppPreferences() {
        return getGlobalConfig();
    }

    public static AppPreferences getPreferences() {
        return getGlobalConfig();
    }

    public static ServerIndex getServerIndex() {
        return getGlobalConfig();
    }

    public static AppPreferences getPermissionPrefs() {
        return getGlobalConfig();
    }

    // ---------------------------------------------------------------- the account's data

    /**
     * The data of the logged-in account, loaded on first use; null while nobody is logged in.
     */
    static UserData data() {
        UserData d = userData;
        String hid = currentHid();
        if (d != null && d.hid.equals(hid)) {
            return d;
        }
        if (TextUtils.isEmpty(hid)) {
            return null;
        }
        synchronized (lock) {
            d = userData;
            if (d != null && d.hid.equals(hid)) {
                return d;
            }
            if (loading) {
                // a manager asked for the account's data while it is being built
                return null;
            }
            if (d != null) {
                d.release();
                userData = null;
            }
            loading = true;
            try {
                d = new UserData(context(), hid);
                userData = d;
                lock.notifyAll();
            } catch (Throwable t) {
                logLoadError(t);
                d = null;
            } finally {
                loading = false;
            }
        }
        if (d != null) {
            startLoading(d);
        }
        return d;
    }

    /**
     * Loads what the managers keep in their stores, off the calling thread; one manager failing
     * does not stop the others.
     */
    private static void startLoading(final UserData d) {
        FallbackPayloadHandler.handlersGone();
        d.walletManager.refreshWallet();
        final Runnable[] steps = {
                new Runnable() { public void run() { d.contactManager.loadContacts(); } },
                new Runnable() { public void run() { d.messageStore.load(); } },
                // the search index listens for stored messages and contacts from here on
                new Runnable() { public void run() { FtsEventManager.prepare(); } },
                new Runnable() { public void run() { d.callManager.loadData(); } },
                // the account's push listeners are all there now: what came before them is handed on
                new Runnable() { public void run() { FallbackPayloadHandler.handOn(); } },
                new Runnable() { public void run() { d.alarmEventManager.loadEvents(); } },
                new Runnable() { public void run() { d.videoManager.loadVideoData(); } },
                new Runnable() { public void run() { d.tbhManager.loadTbhData(); } },
                new Runnable() { public void run() { d.chatRoomManager.loadChatRoomList(); } },
                new Runnable() { public void run() { d.recommendManager.loadRemoveList(); } },
                new Runnable() { public void run() { d.stickerManager.onLogin(getAccountManager().getLoginEntry()); } },
        };
        ThreadDispatcher.executeIo(new Runnable() {
            @Override
            public void run() {
                for (Runnable step : steps) {
                    try {
                        step.run();
                    } catch (Throwable t) {
                        logLoadError(t);
                    }
                }
            }
        });
    }

    /**
     * The key-value store of the logged-in account, or null.
     */
    static CachingPreferences userStore() {
        UserData d = data();
        return d == null ? null : d.store;
    }

    public static SearchIndexManager getSearchIndexManager() {
        return SearchIndexManager.getInstance();
    }

    private static String currentHid() {
        LoginEntry entry = getAccountManager().getLoginEntry();
        return entry == null ? null : entry.hid;
    }

    public static boolean isDataLoaded() {
        UserData d = userData;
        return d != null && d.hid.equals(currentHid());
    }

    /**
     * Blocks while another thread is building the account's data.
     */
    public static void waitForData() {
        synchronized (lock) {
            while (loading) {
                try {
                    lock.wait(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        data();
    }

    /**
     * Drops the managers of the account that logged out; the next getter after a login builds
     * those of the new account.
     */
    public static void unloadUserData() {
        FallbackPayloadHandler.handlersGone();
        synchronized (lock) {
            UserData d = userData;
            userData = null;
            if (d != null) {
                try {
                    d.release();
                } catch (Throwable t) {
                    logLoadError(t);
                }
            }
        }
    }

    public static void logLoadError(Throwable t) {
        FileLogger.infoWithThrowable("user data load error", t);
    }

    public static void trimMemory() {
        UserData d = userData;
        if (d != null) {
            d.faceCache.trimToSize(0);
            d.messageStore.trimMemory();
        }
        System.gc();
    }

    public static void releaseMemory() {
        trimMemory();
    }

    public static long getCacheSize() {
        UserData d = data();
        if (d == null) {
            return 0L;
        }
        return d.bitmapCache.getSize() + d.photoPickerCache.getSize();
    }

    /**
     * Clears the image caches of the account (Settings, clear cache). Contact faces stay.
     */
    public static void clearCache2() {
        UserData d = data();
        if (d == null) {
            return;
        }
        d.bitmapCache.clear();
        d.photoPickerCache.clear();
        d.messageStore.trimMemory();
    }

    public static void trimCache() {
        clearCache2();
    }

    /**
     * Writes out the stores of the account.
     */
    public static void flushCache() {
        UserData d = userData;
        if (d != null) {
            d.store.flush();
            d.settingsStore.flush();
        }
        globalStore().flush();
    }

    public static String getCacheInfo() {
        UserData d = userData;
        if (d == null) {
            return "no account data loaded";
        }
        return "account " + d.hid + ": images " + d.bitmapCache.getSize() + " B, faces " + d.faceCache.getSize()
                + " B, messages " + d.messageImages.getSize() + " B, photos " + d.photos.getSize() + " B";
    }

    /**
     * Forgets everything loaded: the account's data, the account manager and the global config
     * (after the account moved to another number).
     */
    public static void reset() {
        unloadUserData();
        synchronized (lock) {
            accountManager = null;
            globalConfig = null;
        }
    }

    public static UserSettings getUserSettings() {
        UserData d = data();
        return d == null ? null : d.userSettings;
    }

    public static UserSettings getSettings() {
        return getUserSettings();
    }

    public static UserSettings getAppSettings() {
        return getUserSettings();
    }

    public static UserSettings getUserPreferences() {
        return getUserSettings();
    }

    public static UserSettings getCallSettings() {
        return getUserSettings();
    }

    public static UserSettings getServerConfig() {
        return getUserSettings();
    }

    public static ContactManager getContactManager() {
        UserData d = data();
        return d == null ? null : d.contactManager;
    }

    public static ContactManager getContactStore() {
        return getContactManager();
    }

    public static ContactManager id() {
        return getContactManager();
    }

    public static ContactStoreProvider getContactCacheHolder() {
        UserData d = data();
        return d == null ? null : d.faceCache;
    }

    public static MessageStore getChatManager() {
        UserData d = data();
        return d == null ? null : d.messageStore;
    }

    public static MessageStore getMessageStore() {
        return getChatManager();
    }

    public static MessageStore getMessageManager() {
        return getChatManager();
    }

    public static ChatSession getUserFileManager() {
        UserData d = data();
        return d == null ? null : d.fileSession;
    }

    public static GroupDiscoveryTabStore getGroupDiscoveryManager() {
        UserData d = data();
        return d == null ? null : d.groupDiscoveryTabs;
    }

    public static DonateConfig getWalletManager() {
        UserData d = data();
        return d == null ? null : d.walletManager;
    }

    public static DonateConfig getYeeWalletManager() {
        return getWalletManager();
    }

    public static DonateConfig getDonateConfig() {
        return getWalletManager();
    }

    public static DonateConfig getWalletService() {
        return getWalletManager();
    }

    public static DonateConfig getWalletApi() {
        return getWalletManager();
    }

    public static CallStatsReporter getCallRuntimeManager() {
        UserData d = data();
        return d == null ? null : d.callManager;
    }

    public static CallStatsReporter getCallManager() {
        return getCallRuntimeManager();
    }

    public static CallStatsReporter getCallStatsReporter() {
        return getCallRuntimeManager();
    }

    public static AttentionManager getAttentionManager() {
        return AttentionManager.getInstance();
    }

    private static DeviceInfo deviceInfo;

    public static synchronized DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }
        return deviceInfo;
    }

    public static StickerManager getStickerManager() {
        UserData d = data();
        return d == null ? null : d.stickerManager;
    }

    public static TbhManager getTbhManager() {
        UserData d = data();
        return d == null ? null : d.tbhManager;
    }

    public static TbhManager getTbhService() {
        return getTbhManager();
    }

    public static VideoManager getVideoManager() {
        UserData d = data();
        return d == null ? null : d.videoManager;
    }

    public static ChatRoomManager getChattingRoomManager() {
        UserData d = data();
        return d == null ? null : d.chatRoomManager;
    }

    public static ChatRoomManager getChatRoomManager() {
        return getChattingRoomManager();
    }

    public static AlarmEventManager getAlarmEventManager() {
        UserData d = data();
        return d == null ? null : d.alarmEventManager;
    }

    public static MainBannerManager getSbManager() {
        UserData d = data();
        return d == null ? null : d.mainBannerManager;
    }

    public static RecommendManager getRecommendManager() {
        UserData d = data();
        return d == null ? null : d.recommendManager;
    }

    public static GroupVerificationStore getGroupNotificationManager() {
        UserData d = data();
        return d == null ? null : d.groupVerificationStore;
    }

    public static GroupNoticeStore getGroupNoticeManager() {
        UserData d = data();
        return d == null ? null : d.groupNoticeStore;
    }

    public static GuideShowStore getGuideManager() {
        UserData d = data();
        return d == null ? null : d.guideShowStore;
    }

    public static SimpleVoiceMessageStorage getSystemOnlyAdapter() {
        UserData d = data();
        return d == null ? null : d.voiceStorage;
    }

    public static UserPhotoManager getUserSocialManager() {
        UserData d = data();
        return d == null ? null : d.userPhotoManager;
    }

    public static SubscriptionRefresher getSubscriptionManager() {
        UserData d = data();
        return d == null ? null : d.subscriptionRefresher;
    }

    public static CallStateMonitor getSystemCallLogManager() {
        UserData d = data();
        return d == null ? null : d.callStateMonitor;
    }

    public static HuaweiGameChecker getHuaweiGameChecker() {
        UserData d = data();
        return d == null ? null : d.huaweiGameChecker;
    }

    public static BitmapCache getBitmapCache() {
        UserData d = data();
        return d == null ? null : d.bitmapCache;
    }

    public static BitmapCache getImageCache() {
        return getBitmapCache();
    }

    public static BitmapCache getPhotoPickerCache() {
        UserData d = data();
        return d == null ? null : d.photoPickerCache;
    }

    public static CalendarAlarmManager getCalendarAlarmManager() {
        UserData d = data();
        return d == null ? null : d.calendarAlarmManager;
    }

    public static CalendarAlarmManager getAlarmManager() {
        return getCalendarAlarmManager();
    }

    public static WeatherManager getWeatherManager() {
        UserData d = data();
        return d == null ? null : d.weatherManager;
    }

    public static SystemContactManager getSystemContactManager() {
        UserData d = data();
        return d == null ? null : d.systemContactManager;
    }

    public static ContactSource getContactSource() {
        return getSystemContactManager();
    }

    public static AppPreferences getConfig() {
        return getGlobalConfig();
    }
}
