package ai.evroza.videochat;

import com.dalveno.data.entry.RemoteConfigCallRuleEntry;
import com.dalveno.library.entry.HashSetEntry;
import com.dalveno.library.entry.LoginEntry;

import java.io.Externalizable;

/**
 * App-wide preferences: ServerIndex, with the other names callers give its values and the login
 * and account state it lacks, kept in the same store.
 */
public class AppPreferences extends ServerIndex {

    private static final String KEY_LOGIN_ENTRY = "key_last_login";

    public AppPreferences(CachingPreferences store) {
        super(store);
    }

    public void setPendingPager(String pageKey) {
        setRegisterPager(pageKey);
    }

    public void setPendingPageKey(String pageKey) {
        setRegisterPager(pageKey);
    }

    public void setTargetPage(String pageKey) {
        setRegisterPager(pageKey);
    }

    /** Writes a flag in the global store. */
    public static boolean putBoolean(String key, boolean value) {
        AppPreferences prefs = UserDataManager.getGlobalConfig();
        return prefs != null && prefs.getStore().putBoolean(key, value);
    }

    public String getPendingPageKey() {
        return getRegisterPager();
    }

    public void setPendingLoginEntry(LoginEntry entry) {
        setRegisterLoginEntry(entry);
    }

    public LoginEntry getPendingLoginEntry() {
        return getRegisterLoginEntry();
    }

    public void setPendingAction(String action) {
        setRegisterLoginAction(action);
    }

    public String getPendingAction() {
        return getRegisterLoginAction();
    }

    public void setPendingVerifySeq(int seq) {
        setRegisterVerfSeq(seq);
    }

    public void setPendingRetryCount(int seq) {
        setRegisterVerfSeq(seq);
    }

    public int getPendingRetryCount() {
        return getRegisterVerfSeq();
    }

    public boolean isFirstRequest(String permission) {
        return isPermissionFirstTimeRequest(permission);
    }

    public void setFirstRequest(String permission, boolean first) {
        setPermissionFirstTimeRequested(permission, first);
    }

    public boolean isUpgradedFromOldVersion() {
        return isOldVersionUpgraded();
    }

    public boolean isPingPongForced() {
        return isForceEnablePingpong();
    }

    public boolean setPingPongForced(boolean forced) {
        return setForceEnablePingpong(forced);
    }

    public String getConfig(String name) {
        return getServerConfigRule(name);
    }

    public String getRuleConfig(String name) {
        return getServerConfigRule(name);
    }

    public String getString(String name) {
        return getServerConfigRule(name);
    }

    public boolean applyIdcConfig(String config) {
        return saveIdcConfig(config);
    }

    public boolean setShadowIdcConfig(String config) {
        return saveShadowConfig(config);
    }

    public CachingPreferences getKeyValueStore() {
        return getStore();
    }

    public CachingPreferences getPreferences() {
        return getStore();
    }

    public long getLastBatteryPromptTime() {
        return getBatteryOptimizationDialogTime();
    }

    public void setLastBatteryPromptTime(long time) {
        setBatteryOptimizationDialogTime(time);
    }

    public RemoteConfigCallRuleEntry getCallRule() {
        return getCallRuleRemoteConfig();
    }

    public boolean setCallRule(RemoteConfigCallRuleEntry entry) {
        return setCallRuleRemoteConfig(entry);
    }

    public int getDefaultGroupCallLimit() {
        return getGroupVoiceCallLimitCount();
    }

    public int getDefaultCallLimit() {
        return getGroupVoiceCallLimitCount();
    }

    public long getLastReportTime() {
        return getUserDataLastReportTime();
    }

    public boolean setLastReportTime(long time) {
        return setUserDataLastReportTime(time);
    }

    public void refresh() {
        init();
    }

    public void preload() {
        init();
    }

    public LoginEntry getLoginEntry() {
        return (LoginEntry) store.get(KEY_LOGIN_ENTRY, (Externalizable) null);
    }

    /**
     * The entry given is the one getLoginEntry hands out: the login state that the login restores into
     * it (status, server time), which the stored form leaves out, is read from the same entry.
     */
    public boolean setLoginEntry(LoginEntry entry) {
        return entry == null ? store.remove(KEY_LOGIN_ENTRY) : store.putKept(KEY_LOGIN_ENTRY, entry);
    }

    /** Keeps the entry as the last login (LogoutFragment, as it signs out), not as the current one. */
    public boolean saveLoginEntry(LoginEntry entry) {
        return saveLastLoginEntry(entry);
    }

    public boolean saveLastLoginEntry(LoginEntry entry) {
        return store.put("account.last_login_entry", entry);
    }

    @SuppressWarnings("unchecked")
    public HashSetEntry<String> getNewContactNotifyTags() {
        return (HashSetEntry<String>) store.get("key.sd.obj.new_contact_notify_tags", (Externalizable) null);
    }

    public boolean setNewContactNotifyTags(HashSetEntry<String> tags) {
        return tags == null ? store.remove("key.sd.obj.new_contact_notify_tags") : store.put("key.sd.obj.new_contact_notify_tags", tags);
    }

    @SuppressWarnings("unchecked")
    public HashSetEntry<String> getUnsavedContactNotifyTags() {
        return (HashSetEntry<String>) store.get("key.sd.obj.unsaved_contact_notify_tags", (Externalizable) null);
    }

    public boolean setUnsavedContactNotifyTags(HashSetEntry<String> tags) {
        return tags == null ? store.remove("key.sd.obj.unsaved_contact_notify_tags") : store.put("key.sd.obj.unsaved_contact_notify_tags", tags);
    }

    public void setRetryCount(int value) {
        store.putInt("key.prog.retry_count", value);
    }

    public void setFriendsCount(int value) {
        store.putInt("key.prog.friends_count", value);
    }

    public void setLoginToken(String value) {
        store.putString("key.prog.login_token", value);
    }

    public void setAccountState(int value) {
        store.putInt("key.prog.account_state", value);
    }

    public void setLoginStatus(int value) {
        store.putInt("key.prog.login_status", value);
    }

    public void setAccountId(String value) {
        store.putString("key.prog.account_id", value);
    }

    public void setAccount(String value) {
        store.putString("key.prog.account", value);
    }

    public void setExtra(String value) {
        store.putString("key.prog.extra", value);
    }

    public void setLoginKey(String value) {
        store.putString("key.prog.login_key", value);
    }

    public void setAction(String value) {
        store.putString("key.prog.action", value);
    }

    public void setLoginAccount(String value) {
        store.putString("key.prog.login_account", value);
    }

    public void setPageAliveTime(long value) {
        store.putLong("key.prog.page_alive_time", value);
    }

    public void setAccountName(String value) {
        store.putString("key.prog.account_name", value);
    }

    public void setLoginState(int value) {
        store.putInt("key.prog.login_state", value);
    }

    public void setSessionId(String value) {
        store.putString("key.prog.session_id", value);
    }

    public void setNetworkState(int value) {
        store.putInt("key.prog.network_state", value);
    }

    public void setDeviceId(String value) {
        store.putString("key.prog.device_id", value);
    }

    public void setState(int value) {
        store.putInt("key.prog.state", value);
    }

    public void setSessionToken(String value) {
        store.putString("key.prog.session_token", value);
    }

    public void setLoggedIn(boolean value) {
        store.putBoolean("key.prog.logged_in", value);
    }

    public void setNotificationState(int value) {
        store.putInt("key.prog.notification_state", value);
    }

    public void setGuideChecked(boolean value) {
        store.putBoolean("key.prog.guide_checked", value);
    }

    public boolean isGuideChecked() {
        return store.getBoolean("key.prog.guide_checked", false);
    }

    public void setGuideVisible(boolean value) {
        store.putBoolean("key.prog.guide_visible", value);
    }

    public void setContactPermissionCheckPending(boolean value) {
        store.putBoolean("key.prog.contact_permission_check_pending", value);
    }

    public boolean isContactPermissionCheckPending() {
        return store.getBoolean("key.prog.contact_permission_check_pending", false);
    }

    /** Contact sync is on unless the user turned it off. */
    public boolean isContactSyncDisabled() {
        return store.getBoolean("key.prog.contact_sync_disabled", false);
    }

    /** True while the call screen is up. */
    public boolean isInCall() {
        return com.dalveno.ui.DalvenoCallActivity.getInstance() != null;
    }

    /** True while the phone itself is ringing or in a call. */
    public boolean hasPendingCall() {
        try {
            android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager)
                AppContext.getSystemService(android.content.Context.TELEPHONY_SERVICE);
            return tm != null && tm.getCallState() != android.telephony.TelephonyManager.CALL_STATE_IDLE;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Re-reads the account state (the saved login entry).
     */
    public void syncAccount() {
        getLoginEntry();
    }
}
