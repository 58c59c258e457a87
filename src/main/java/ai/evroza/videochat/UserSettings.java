package ai.evroza.videochat;

import com.dalveno.library.entry.LoginEntry;

/**
 * The logged-in account's settings (AppSettings, on UserPreferences's store), with the values some
 * callers read under other names.
 */
public class UserSettings extends AppSettings {
    private final Preferences store;

    UserSettings(Preferences store) {
        super(store);
        this.store = store;
    }

    // ------------------------------------------------------------------ other names of stored values

    public String getCommentSyncVersion() {
        return getLastSyncCommentNameVersionName();
    }

    public void markCommentSynced() {
        updateLastSyncCommentNameVersionName();
    }

    /**
     * The video auto-download mode of the chat settings: 1 always, 2 never, 3 on Wi-Fi only.
     */
    public int getMode() {
        return getVideoAutoDownloadType();
    }

    public void setMode(int mode) {
        setVideoAutoDownloadType(mode);
    }

    public boolean hasNewStickerPackage() {
        return hasNewStickers();
    }

    public boolean isChatRoomEntryForced() {
        return isForceEnableChatroom();
    }

    public void setChatRoomEntryForced(boolean forced) {
        setForceEnableChatroom(forced);
    }

    /**
     * The user confirmed that calls may use mobile data (the prompt stays off).
     */
    public boolean isDataCallConfirmed() {
        return isCallPromptDisabled();
    }

    public void setDataCallConfirmed(boolean confirmed) {
        setCallPromptDisabled(confirmed);
    }

    public boolean isNetworkTipDisabled() {
        return store.getBoolean("key.prog.network_tip_disabled", false);
    }

    /**
     * The giffy (favourite stickers) tip of the sticker panel.
     */
    public boolean shouldShowFavoriteTip() {
        Boolean show = isShowGiffyTips();
        return show != null && show;
    }

    public void setShowFavoriteTip(boolean show) {
        setShowGiffyTips(show);
    }

    public boolean shouldShowStoreTip() {
        Boolean show = isShowShopTips();
        return show != null && show;
    }

    public void setShowStoreTip(boolean show) {
        setShowShopTips(show);
    }

    public void resetLoginTime(long time) {
        setNewUserLoginTime(time);
    }

    // ------------------------------------------------------------------ values of their own

    /**
     * The rid of the session the account last logged in with; -1 after a forced logout.
     */
    public void setCurrentRid(long rid) {
        store.putLong("key.prog.current_rid", rid);
    }

    /**
     * The cookie the web pages of the app get for this account.
     */
    public void setCookie(String cookie) {
        store.putString("key.prog.web_cookie", cookie == null ? "" : cookie);
    }

    /**
     * The web-app uids (comma-separated) allowed to read the account's data through the JS
     * bridge; none unless stored.
     */
    public String getAllowedUids() {
        return store.getString("key.prog.web_allowed_uids", "");
    }

    /**
     * Web pages ask for a login while the account's session is not logged in.
     */
    public boolean isLoginRequired() {
        LoginEntry entry = UserDataManager.getAccountManager().getLoginEntry();
        return entry == null || !entry.isLoggedIn();
    }
}
