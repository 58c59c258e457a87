package ai.evroza.videochat;

import com.dalveno.data.entry.RelationEntry;
import com.dalveno.library.entry.tool.InstantGroupEntry;

/**
 * The signed-in user's settings: UserPreferences, with the other names callers give its values and
 * the few flags it lacks, kept in the same store.
 */
public class AppSettings extends UserPreferences {

    private final Preferences store;

    public AppSettings(Preferences store) {
        super(store);
        this.store = store;
    }

    public RelationEntry getRelationEntry() {
        return getRelationFof();
    }

    public boolean setRelationEntry(RelationEntry entry) {
        return setRelationFof(entry);
    }

    public boolean getDisplayNameAsChinese() {
        return isDisplayNameAsChinese();
    }

    public long getDuobaoCheckTime() {
        return getDuobaoLastCheckTime();
    }

    public boolean setDuobaoCheckTime(long time) {
        return setDuobaoLastCheckTime(time);
    }

    public int getPanelHeight() {
        return getSoftInputPanelHeight();
    }

    public int getVideoDownloadMode() {
        return getVideoAutoDownloadType();
    }

    public int getAutoDownloadMode() {
        return getVideoAutoDownloadType();
    }

    public String getFlashMode() {
        return getCameraFlashType();
    }

    public boolean setFlashMode(String mode) {
        return setCameraFlashType(mode);
    }

    public boolean hasNewStickers() {
        Boolean has = isHasNewStickerPkg();
        return has != null && has;
    }

    public void setHasNewStickerPackage(boolean hasNew) {
        setHasNewStickerPkg(hasNew);
    }

    public boolean hasVisitedDuobao() {
        return isDuobaoEverEnter();
    }

    public boolean hasSeenDuobao() {
        return isDuobaoEverEnter();
    }

    public boolean hasSeenDreame() {
        return isDreameEverEnter();
    }

    public boolean hasVisitedTbh() {
        return isTbhEverEnter();
    }

    public boolean hasSeenTbh() {
        return isTbhEverEnter();
    }

    public boolean hasVisitedWalletSignUp() {
        return isWalletSignUpEverEnter();
    }

    public boolean hasSeenGroupDiscovery() {
        return isGroupDiscoveryIconConfig();
    }

    public String getUserKey() {
        return getFriendGuessUserKey();
    }

    public String getConfig(String policy) {
        return getServerConfigRule(policy);
    }

    public boolean setRegistered(boolean registered) {
        return setRegisterUser(registered);
    }

    public InstantGroupEntry getInstantGroupEntry() {
        return getInstantGroupWaitingRoomInfo();
    }

    public void setMainTabOrder(String order) {
        setMainTabOrderString(order);
    }

    public boolean isPlayServicesReported() {
        return isGooglePlayServicesVersionFinished();
    }

    public void setPlayServicesReported(boolean reported) {
        setGooglePlayServicesVersionFinished(reported);
    }

    public String getNotificationSoundUri() {
        return getMessageCustomRingtone();
    }

    public boolean isSoundEnabled() {
        return isEnabledAudioNotify();
    }

    public boolean isVibrateEnabled(String type) {
        return isVibraNotifyEnabled(type);
    }

    public boolean isNotificationPopupEnabled() {
        return isShowNotification();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return store.getBoolean(key, defValue);
    }

    public boolean putBoolean(String key, boolean value) {
        return store.putBoolean(key, value);
    }

    public boolean isMaskEnabled() {
        return store.getBoolean("key.prog.mask_enabled", false);
    }

    public boolean isCallPromptDisabled() {
        return store.getBoolean("key.prog.call_prompt_disabled", false);
    }

    public boolean isAutoDownloadOnMobile() {
        return store.getBoolean("key.prog.auto_download_on_mobile", false);
    }

    public boolean isOldVersionUpgraded() {
        return store.getBoolean("key.prog.old_version_upgraded", false);
    }

    public boolean isGiffyEnabled() {
        return store.getBoolean("key.prog.giffy_enabled", false);
    }

    public boolean isPushNotificationEnabled() {
        return store.getBoolean("key.prog.push_notification_enabled", true);
    }

    public boolean isRecommendDisabled() {
        return store.getBoolean("key.prog.recommend_disabled", false);
    }

    public boolean isRelationEnabled() {
        return store.getBoolean("key.prog.relation_enabled", true);
    }

    public boolean isMobileVideoAllowed() {
        return store.getBoolean("key.prog.mobile_video_allowed", false);
    }

    public boolean isFirstLaunch() {
        return store.getBoolean("key.prog.first_launch", true);
    }

    public boolean isFreshInstall() {
        return store.getBoolean("key.prog.fresh_install", true);
    }

    public boolean isEventSyncEnabled() {
        return store.getBoolean("key.prog.event_sync_enabled", true);
    }

    public boolean isRecommendOnStartEnabled() {
        return store.getBoolean("key.prog.recommend_on_start_enabled", true);
    }

    public boolean isRecommendOnEmptyEnabled() {
        return store.getBoolean("key.prog.recommend_on_empty_enabled", true);
    }

    public void setMaskEnabled(boolean value) {
        store.putBoolean("key.prog.mask_enabled", value);
    }

    public void setCallPromptDisabled(boolean value) {
        store.putBoolean("key.prog.call_prompt_disabled", value);
    }

    public void setGiffyEnabled(boolean value) {
        store.putBoolean("key.prog.giffy_enabled", value);
    }

    public void setMobileVideoAllowed(boolean value) {
        store.putBoolean("key.prog.mobile_video_allowed", value);
    }

    public void setFirstLaunch(boolean value) {
        store.putBoolean("key.prog.first_launch", value);
    }

    public void setFreshInstall(boolean value) {
        store.putBoolean("key.prog.fresh_install", value);
    }

    public void setRecommendGuidePending(boolean value) {
        store.putBoolean("key.prog.recommend_guide_pending", value);
    }

    public void setNoFriends(boolean value) {
        store.putBoolean("key.prog.no_friends", value);
    }

    public void setNoFriendsTip(boolean value) {
        store.putBoolean("key.prog.no_friends_tip", value);
    }

    public void setGiffyFromConversation(boolean value) {
        store.putBoolean("key.prog.giffy_from_conversation", value);
    }

    public void setMainContactsEmpty(boolean value) {
        store.putBoolean("key.prog.main_contacts_empty", value);
    }

    public void setMainContactsEmptyTip(boolean value) {
        store.putBoolean("key.prog.main_contacts_empty_tip", value);
    }

    public void setDialogShown(boolean value) {
        store.putBoolean("key.prog.dialog_shown", value);
    }

    public void setInviteTipShown(boolean value) {
        store.putBoolean("key.prog.invite_tip_shown", value);
    }

    public void setNetworkTipDisabled(boolean value) {
        store.putBoolean("key.prog.network_tip_disabled", value);
    }

    public void setStickerStoreVisited(boolean value) {
        store.putBoolean("key.prog.sticker_store_visited", value);
    }

    public void setShowStickerStoreBadge(boolean value) {
        store.putBoolean("key.prog.show_sticker_store_badge", value);
    }

    public void setRecommendShown(boolean value) {
        store.putBoolean("key.prog.recommend_shown", value);
    }

    public Boolean getShowRecommend() {
        return store.getBoolean("key.prog.show_recommend", false);
    }

    public void setShowRecommend(boolean show) {
        store.putBoolean("key.prog.show_recommend", show);
    }

    public long getLastNotificationCheckTime() {
        return store.getLong("key.prog.last_notification_check_time", 0L);
    }

    public void setLastNotificationCheckTime(long time) {
        store.putLong("key.prog.last_notification_check_time", time);
    }

    public void setLastSyncTime(long time) {
        store.putLong("key.prog.last_sync_time", time);
    }

    public void setFirstLaunchTime(long time) {
        store.putLong("key.prog.first_launch_time", time);
    }

    public String getReferer() {
        return store.getString("key.prog.referer", "");
    }

    /** Counts how often an event happened for this user. */
    public void recordEvent(String category, String name) {
        String key = "key.prog.event_count." + category + "." + name;
        store.putInt(key, store.getInt(key, 0) + 1);
    }
}
