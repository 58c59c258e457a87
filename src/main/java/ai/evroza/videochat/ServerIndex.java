/*
 * Keeps app settings and small saved records in a CachingPreferences store, one fixed string key
 * per value. Most values are also held in a nullable field, so the store is read once and then
 * only written by setters. Some keys are built by adding the version code, the version name or a
 * caller-supplied name to a prefix, which gives one stored entry per version or per name. init()
 * records the first-install time and reapplies the saved IDC and shadow configs to their runtime
 * objects, so it should run before code that depends on those configs. Changing or removing a
 * server config rule sends a broadcast Intent that carries the rule name and value.
 */
package ai.evroza.videochat;

import android.content.Intent;
import android.text.TextUtils;

import com.dalveno.data.entry.AppUsedReportEntry;
import com.dalveno.data.entry.FunctionConfigEntry;
import com.dalveno.data.entry.RatingEntry;
import com.dalveno.data.entry.RemoteConfigCallRuleEntry;
import com.dalveno.data.entry.SilentRemindEntry;
import com.dalveno.library.configurations.ShadowConfig;
import com.dalveno.library.entry.HashSetEntry;
import com.dalveno.library.entry.IndexEntry;
import com.dalveno.library.entry.LoginEntry;

import java.io.Externalizable;
import java.io.Serializable;

/**
 * Holds app state kept in CachingPreferences under fixed keys. A null field means the value has not
 * been loaded yet. Each getter reads the store once and then returns the field. Each setter
 * updates the field and the store together. A write made to the store directly by other code is
 * not seen by a getter that has already loaded.
 */
public class ServerIndex {

	/**
	 * Every getter and setter below reads or writes through this one store. It is set once in the
	 * constructor.
	 */
	final CachingPreferences store;

	public ServerIndex(final CachingPreferences _st) {
		store = _st;
	}

	/**
	 * Calls getFirstInstallTime first, so the install time is stamped as early as possible. The
	 * two apply results are ignored, so a missing or unparsable saved config does not stop
	 * startup.
	 */
	public void init() {
		getFirstInstallTime();
		applyIdcConfigForUi();
		applyShadowConfigForUi();
	}

	public CachingPreferences getStore() {
		return store;
	}

	Long firstInstallTime = null;
	/**
	 * -1 means nothing has been stored yet. In that case the current time is stored at once, so
	 * this run and every later launch return the same value. Example: the first call at time T
	 * stores T, and a call a week later still returns T.
	 */
	public long getFirstInstallTime() {
		if (firstInstallTime == null) {
			firstInstallTime = store.get("key.prog.first_install_time", -1L);
			if (firstInstallTime == -1L) {
				firstInstallTime = System.currentTimeMillis();
				store.put("key.prog.first_install_time", firstInstallTime.longValue());
			}
		}
		return firstInstallTime;
	}

	Boolean firstInstallStatus = null;
	/**
	 * The key defaults to true and is overwritten with false on the first load. The cached field
	 * still holds true, so the whole first process reports a first install, and every later launch
	 * reads false.
	 */
	public boolean isFirstInstall() {
		if (firstInstallStatus == null) {
			firstInstallStatus = store.get("key.prog.first_install_status", true);
			if (firstInstallStatus) {
				store.put("key.prog.first_install_status", false);
			}
		}
		return firstInstallStatus;
	}

	Boolean welcomeShown = null;
	public boolean isWelcomeShown() {
		if (welcomeShown == null) {
			// The stored value is the version code written by markWelcomeShown. Any positive code
			// counts as shown, whatever version wrote it. The default of -1 means never shown.
			welcomeShown = store.get("key.prog.is_welcome_show", -1) > 0;
		}
		return welcomeShown;
	}
	public void markWelcomeShown() {
		welcomeShown = true;
		// Stores the current version code instead of a boolean, and isWelcomeShown tests it with >
		// 0.
		store.put("key.prog.is_welcome_show", PackageHelper.getVersionCode());
	}

	Boolean oldVersionUpgraded = null;
	public boolean isOldVersionUpgraded() {
		// Only a version name starting with "4.0" reads the store. Any other name, including null,
		// resets the cache to false on every call.
		String versionName = PackageHelper.getVersionName();
		if (versionName == null || !versionName.startsWith("4.0")) {
			oldVersionUpgraded = false;
		} else {
			if (oldVersionUpgraded == null) {
				oldVersionUpgraded = store.get("key.prog.is_old_version_upgraded4.0&ver=1", false);
			}
		}
		return oldVersionUpgraded;
	}
	/**
	 * On a non-4.0 version, false is written whatever the argument. On a 4.0 version, once the key
	 * exists the call returns true without writing or updating the cache, so the first value
	 * recorded is kept. Otherwise it returns the result of the store put.
	 */
	public boolean setOldVersionUpgraded(boolean upgraded) {
		String versionName = PackageHelper.getVersionName();
		if (versionName == null || !versionName.startsWith("4.0")) {
			oldVersionUpgraded = false;
			upgraded = false;
		} else {
			if (store.contains("key.prog.is_old_version_upgraded4.0&ver=1")) {
				return true;
			}
			oldVersionUpgraded = upgraded;
		}
		return store.put("key.prog.is_old_version_upgraded4.0&ver=1", upgraded);
	}

	Integer lastVersionCode = null;
	public int getLastVersionCode() {
		if (lastVersionCode == null) {
			// 0 means no version has been recorded. isVersionChanged treats that as "no change".
			lastVersionCode = store.get("key.prog.last_version_code", 0);
		}
		return lastVersionCode;
	}
	public void setLastVersionCode(int curVersionCode) {
		lastVersionCode = curVersionCode;
		store.put("key.prog.last_version_code", curVersionCode);
	}

	Boolean versionChanged = null;
	/**
	 * The result is cached for the process, so only updateVersionRecord resets it. Example: stored
	 * 40 and current 41 gives true. Stored 0, which means nothing was recorded yet, gives false.
	 */
	public boolean isVersionChanged() {
		if (versionChanged == null) {
			int lastVerCode = getLastVersionCode();
			if (lastVerCode == 0) {
				versionChanged = false;
			} else {
				int curVerCode = PackageHelper.getVersionCode();
				versionChanged = curVerCode != lastVerCode;
			}
		}
		return versionChanged;
	}
	/**
	 * Clears the cached flag and stores the current code, so the next launch compares against it.
	 */
	public void updateVersionRecord() {
		versionChanged = false;
		setLastVersionCode(PackageHelper.getVersionCode());
	}

	String registerPager = null;
	public String getRegisterPager() {
		if (registerPager == null) {
			registerPager = store.get("key.prog.register_pager", "");
		}
		return registerPager;
	}
	/**
	 * An empty or null value removes the key. The field still takes the passed value, so after a
	 * null the getter reads the store again and returns the "" default.
	 */
	public void setRegisterPager(String _registerPager) {
		registerPager = _registerPager;
		if (TextUtils.isEmpty(registerPager)) {
			store.remove("key.prog.register_pager");
		} else {
			store.put("key.prog.register_pager", registerPager);
		}
	}

	LoginEntry registerLoginEntry = null;
	public LoginEntry getRegisterLoginEntry() {
		if (registerLoginEntry == null) {
			// The null default is cast to Externalizable to pick that overload of get. The result
			// is cast to LoginEntry, so a stored object of another type would throw
			// ClassCastException here.
			registerLoginEntry = (LoginEntry) store.get("key.prog.register_login_entry", (Externalizable) null);
		}
		return registerLoginEntry;
	}
	/**
	 * A null entry removes the key instead of storing null.
	 */
	public void setRegisterLoginEntry(LoginEntry entry) {
		registerLoginEntry = entry;
		if (entry == null) {
			store.remove("key.prog.register_login_entry");
		} else {
			store.put("key.prog.register_login_entry", registerLoginEntry);
		}
	}

	Integer registerVerfSeq = null;
	public int getRegisterVerfSeq() {
		if (registerVerfSeq == null) {
			// -1 is returned when nothing is stored. The setter treats any negative value as
			// "none" and removes the key.
			registerVerfSeq = store.get("key.prog.register_verf_seq", -1);
		}
		return registerVerfSeq;
	}
	public void setRegisterVerfSeq(int _registerVerfSeq) {
		registerVerfSeq = _registerVerfSeq;
		if (registerVerfSeq < 0) {
			store.remove("key.prog.register_verf_seq");
		} else {
			store.put("key.prog.register_verf_seq", _registerVerfSeq);
		}
	}

	String registerLoginAction = null;
	/**
	 * A null action removes the key. The cache is then null, so the next get reads the store
	 * again.
	 */
	public void setRegisterLoginAction(String loginAction) {
		registerLoginAction = loginAction;
		if (registerLoginAction == null) {
			store.remove("key.prog.register_login_action");
		} else {
			store.put("key.prog.register_login_action", registerLoginAction);
		}
	}
	public String getRegisterLoginAction() {
		if (registerLoginAction == null) {
			registerLoginAction = store.get("key.prog.register_login_action", (String) null);
		}
		return registerLoginAction;
	}

	Boolean loginManualLogin = null;
	public boolean isLoginManualLogin() {
		if (loginManualLogin == null) {
			loginManualLogin = store.get("key.prog.login_manual_login", false);
		}
		return loginManualLogin;
	}
	public boolean setLoginManualLogin(boolean manualLogin) {
		loginManualLogin = manualLogin;
		return store.put("key.prog.login_manual_login", manualLogin);
	}

	Boolean needShowPermissionCheck = null;
	/**
	 * Defaults to true, so the check is shown until a setter stores false.
	 */
	public boolean isNeedShowPermissionCheck() {
		if (needShowPermissionCheck == null) {
			needShowPermissionCheck = store.get("key.prog.need_show_permission_check", true);
		}
		return needShowPermissionCheck;
	}
	public boolean setNeedShowPermissionCheck(boolean needCheck) {
		needShowPermissionCheck = needCheck;
		return store.put("key.prog.need_show_permission_check", needCheck);
	}

	Boolean showWelcomeDialog = null;
	/**
	 * Defaults to true. Nothing in this class writes this key.
	 */
	public boolean isShowWelcomeDialog() {
		if (showWelcomeDialog == null) {
			showWelcomeDialog = store.get("key.prog.show_welcome_dialog", true);
		}
		return showWelcomeDialog;
	}

	Integer groupMemberLimitCount = null;
	public int getGroupMemberLimitCount() {
		if (groupMemberLimitCount == null) {
			// 20 is used until a count has been stored.
			groupMemberLimitCount = store.get("key.prog.group_member_limit_count", 20);
		}
		return groupMemberLimitCount;
	}
	public boolean setGroupMemberLimitCount(int count) {
		groupMemberLimitCount = count;
		return store.put("key.prog.group_member_limit_count", count);
	}

	Integer groupVoiceCallLimitCount = null;
	public int getGroupVoiceCallLimitCount() {
		if (groupVoiceCallLimitCount == null) {
			// Same default of 20 as the member limit, under a separate key.
			groupVoiceCallLimitCount = store.get("key.prog.group_voice_call_limit_count", 20);
		}
		return groupVoiceCallLimitCount;
	}
	public boolean setGroupVoiceCallLimitCount(int count) {
		groupVoiceCallLimitCount = count;
		return store.put("key.prog.group_voice_call_limit_count", count);
	}

	Long refreshGroupMemberLimitTime = null;
	/**
	 * The stored time defaults to 0, so the very first check is always due. The result is not
	 * cached, because it depends on the current time. Example: last = 1,000 and now = 1,000 +
	 * 86,400,001 ms gives true.
	 */
	public boolean isGroupMemberRefreshDue() {
		if (refreshGroupMemberLimitTime == null) {
			refreshGroupMemberLimitTime = store.get("key.prog.refresh_group_member_limit_count", 0L);
		}
		final long lastTime = refreshGroupMemberLimitTime;
		final long curTime = System.currentTimeMillis();
		// due when the clock went backwards or more than one day has passed
		if (curTime < lastTime || curTime - lastTime > 86400000L) {
			return true;
		}
		return false;
	}
	/**
	 * Stores the time that isGroupMemberRefreshDue measures from. The check becomes due again one
	 * day after this value.
	 */
	public boolean setRefreshGroupMemberLimitTime(long _refreshTime) {
		refreshGroupMemberLimitTime = _refreshTime;
		return store.put("key.prog.refresh_group_member_limit_count", _refreshTime);
	}

	RatingEntry ratingEntry = null;
	/**
	 * A null argument is replaced with a new RatingEntry before storing, so after this call the
	 * key always holds an entry.
	 */
	public boolean setRatingEntry(final RatingEntry e) {
		ratingEntry = e;
		if (ratingEntry == null) {
			ratingEntry = new RatingEntry();
		}
		return store.put("key.prog.rating_evbenex_app", ratingEntry);
	}
	/**
	 * If reading fails in any way, for example because the stored data cannot be read back as a
	 * RatingEntry, the key is removed. A null result is then replaced with a new RatingEntry, so
	 * this never returns null. That default is not written to the store until setRatingEntry is
	 * called.
	 */
	public RatingEntry getRatingEntry() {
		if (ratingEntry == null) {
			try {
				ratingEntry = (RatingEntry) store.get("key.prog.rating_evbenex_app", (Externalizable) null);
			} catch (Throwable e) {
				store.remove("key.prog.rating_evbenex_app");
				ratingEntry = null;
			}
		}
		if (ratingEntry == null) {
			ratingEntry = new RatingEntry();
		}
		return ratingEntry;
	}

	Boolean reservedBoolean = null;

	Boolean showRegisterRemind = null;
	public boolean isShowRegisterRemind() {
		if (showRegisterRemind == null) {
			showRegisterRemind = store.get("key.prog.show_register_remind", true);
		}
		return showRegisterRemind;
	}
	/**
	 * Only ever stores false. Nothing here sets the flag back to true.
	 */
	public boolean disableRegisterRemind() {
		showRegisterRemind = false;
		return store.put("key.prog.show_register_remind", false);
	}

	Boolean registerAlarmSet = null;
	public boolean isRegisterAlarmSet() {
		if (registerAlarmSet == null) {
			registerAlarmSet = store.get("key.prog.already_set_register_alarm", false);
		}
		return registerAlarmSet;
	}
	public boolean setRegisterAlarmSet(boolean set) {
		registerAlarmSet = set;
		return store.put("key.prog.already_set_register_alarm", set);
	}

	Long registerAlarmStartTime = null;
	/**
	 * Returns a boxed Long, 0 when no start time has been stored.
	 */
	public Long getRegisterAlarmStartTime() {
		if (registerAlarmStartTime == null) {
			registerAlarmStartTime = store.get("key.prog.register_alarm_start_time", 0l);
		}
		return registerAlarmStartTime;
	}
	public boolean setRegisterAlarmStartTime(long _startTime) {
		registerAlarmStartTime = _startTime;
		return store.put("key.prog.register_alarm_start_time", _startTime);
	}

	private Boolean uploadDeviceInfo;
	/**
	 * The key ends with the current version code, so each new version starts with false. The cache
	 * is not keyed by version, but the version cannot change while the process is running.
	 */
	public boolean isUploadUserDeviceInfo() {
		String keyPre = "key.prog.upload_user_device_info@";
		keyPre += PackageHelper.getVersionCode();
		if (uploadDeviceInfo == null) {
			uploadDeviceInfo = store.get(keyPre, false);
		}
		return uploadDeviceInfo;
	}
	public boolean setUploadUserDeviceInfo(boolean enable) {
		uploadDeviceInfo = enable;
		String keyPre = "key.prog.upload_user_device_info@";
		keyPre += PackageHelper.getVersionCode();
		return store.put(keyPre, uploadDeviceInfo.booleanValue());
	}

	/**
	 * Reads a per-version-name counter from the store on each call, with no caching. Counts 0 to 4
	 * allow an upload, and 5 or more do not, so each version name gets at most five.
	 */
	public boolean canUploadNetworkUsage() {
		String keyPre = "key.prog.upload_network_usage";
		keyPre += PackageHelper.getVersionName();
		int times = store.get(keyPre, 0);
		return times < 5;
	}
	/**
	 * Increments the counter that canUploadNetworkUsage compares with 5. Example: after five calls
	 * on one version name the check returns false, until the version name changes.
	 */
	public void recordNetworkUsage() {
		String keyPre = "key.prog.upload_network_usage";
		keyPre += PackageHelper.getVersionName();
		int times = store.get(keyPre, 0);
		store.put(keyPre, ++times);
	}

	// ############ idc config #############

	public boolean clearIdcConfig() {
		FileLogger.info("clear idc config in ui process");
		// Removes only the stored string. The config already applied in this process is left as it
		// is.
		return store.remove("key.prog.idc_config");
	}

	/**
	 * Reads the saved string, parses it, and applies it to the runtime config. It returns true
	 * only when a parsed config was applied. A parse or apply error is logged and gives false.
	 */
	public boolean applyIdcConfigForUi() {
		String value = (String) store.get("key.prog.idc_config", (Serializable) null);
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		FileLogger.info("apply idc config for ui: " + value);
		try {
			IdcConfig idcConfig = IdcConfig.parse(value);
			if (idcConfig != null) {
				idcConfig.applyToConfig();
				return true;
			}
		} catch (Throwable tr) {
			FileLogger.infoWithThrowable("failed apply idc config", tr);
		}
		return false;
	}

	/**
	 * A value equal to the current instance's toString() returns true at once, without writing.
	 * Otherwise the config is applied before it is stored, so if parsing or applying throws, the
	 * stored value stays unchanged. A null parse result also stores nothing and returns false.
	 */
	public boolean saveIdcConfig(final String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		IdcConfig oldIdcConfig = IdcConfig.getInstance();
		String oldIdcConfigValue = oldIdcConfig != null ? oldIdcConfig.toString() : "";
		if (value.equals(oldIdcConfigValue)) {
			return true;
		}
		try {
			IdcConfig idcConfig = IdcConfig.parse(value);
			if (idcConfig != null) {
				FileLogger.info("save & apply idc config: " + value);
				idcConfig.applyToConfig();
				store.put("key.prog.idc_config", (Serializable) value);
				return true;
			}
		} catch (Throwable tr) {
			FileLogger.infoWithThrowable("failed apply idc config", tr);
		}
		return false;
	}

	// ############ shadow config #############

	public boolean clearShadowConfig() {
		FileLogger.info("clear shadow config in ui process");
		return store.remove("key.prog.str.shadow_config");
	}

	/**
	 * Same flow as applyIdcConfigForUi, using ShadowConfig JSON parsing and apply(false).
	 */
	public boolean applyShadowConfigForUi() {
		String value = (String) store.get("key.prog.str.shadow_config", (Serializable) null);
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		FileLogger.info("apply shadow config for ui: " + value);
		try {
			ShadowConfig shadowConfig = ShadowConfig.fromJson(value);
			if (shadowConfig != null) {
				shadowConfig.apply(false);
				return true;
			}
		} catch (Throwable tr) {
			FileLogger.infoWithThrowable("failed apply shadow config", tr);
		}
		return false;
	}

	/**
	 * The value is compared with the current config's toJson().toString(). A string that differs
	 * only in formatting is therefore applied and saved again. The config is applied before the
	 * store write, as in saveIdcConfig.
	 */
	public boolean saveShadowConfig(final String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		ShadowConfig oldShadowConfig = ShadowConfig.getInstance();
		String oldConfigValue = oldShadowConfig != null ? oldShadowConfig.toJson().toString() : "";
		if (value.equals(oldConfigValue)) {
			return true;
		}
		try {
			ShadowConfig config = ShadowConfig.fromJson(value);
			if (config != null) {
				FileLogger.info("save & apply shadow config: " + value);
				config.apply(false);
				store.put("key.prog.str.shadow_config", (Serializable) value);
				return true;
			}
		} catch (Throwable tr) {
			FileLogger.infoWithThrowable("failed apply shadow config", tr);
		}
		return false;
	}

	/**
	 * The key is a prefix plus the name. Returns null when the key is absent or the stored object
	 * is not a FunctionConfigEntry.
	 */
	public FunctionConfigEntry getFunctionConfig(final String name) {
		Externalizable o = store.get("key.prog.Server_sub_config_prefix-" + name, (Externalizable) null);
		return o instanceof FunctionConfigEntry ? (FunctionConfigEntry) o : null;
	}

	/**
	 * The name forms the key, so a null config or an empty name returns false without writing.
	 */
	public boolean saveFunctionConfig(final FunctionConfigEntry config) {
		if (config != null && !TextUtils.isEmpty(config.name)) {
			FileLogger.info("save config, config.name:" + config.name);
			return store.put("key.prog.Server_sub_config_prefix-" + config.name, config);
		}
		return false;
	}

	public boolean removeFunctionConfig(final String name) {
		if (TextUtils.isEmpty(name)) {
			return false;
		}
		FileLogger.info("remove config, config.name:" + name);
		return store.remove("key.prog.Server_sub_config_prefix-" + name);
	}

	private Integer thumbnailNotificationLastTag = null;
	/**
	 * The key string must stay exactly as written, or values saved earlier can no longer be read.
	 */
	public void setThumbnailNotificationLastTag(int last) {
		thumbnailNotificationLastTag = last;
		store.put("pref_dalveno_thumbnail_noitfication_last_tag", thumbnailNotificationLastTag.intValue());
	}
	public int getThumbnailNotificationLastTag() {
		if (thumbnailNotificationLastTag == null) {
			// 1 is used until a tag has been stored.
			thumbnailNotificationLastTag = store.get("pref_dalveno_thumbnail_noitfication_last_tag", 1);
		}
		return thumbnailNotificationLastTag;
	}

	private Boolean organic;
	/**
	 * Only writes here. No getter in this class reads the key.
	 */
	public void setOrganic(final boolean organic) {
		this.organic = organic;
		store.put("key.prog.is_organic", organic);
	}

	private LoginEntry logoutUserEntry = null;
	public LoginEntry getLogoutUserEntry() {
		if (logoutUserEntry == null) {
			// Uses the Serializable overload of get, while the register login entry uses
			// Externalizable. The cast to LoginEntry throws if another type is stored.
			logoutUserEntry = (LoginEntry) store.get("key.logout.user.entry", (Serializable) null);
		}
		return logoutUserEntry;
	}

	public void setLogoutUserEntry(LoginEntry logoutUserEntry) {
		this.logoutUserEntry = logoutUserEntry;
		// Unlike setRegisterLoginEntry, a null entry is passed to put instead of removing the key.
		store.put("key.logout.user.entry", (Serializable) this.logoutUserEntry);
	}

	private Integer logoutFriendsNum = null;
	public void setLogoutFriendsNum(int num) {
		logoutFriendsNum = num;
		// Write-only here. The key must stay exactly as spelled to match existing data.
		store.put("key.logout,user.friends.num", logoutFriendsNum.intValue());
	}

	private Long lastEvbenexPageActiveTime = null;
	public void setLastEvbenexPageActiveTime(long time) {
		lastEvbenexPageActiveTime = time;
		// Write-only here. Nothing in this class reads this time back.
		store.put("key.last.evbenex.page.active-time", lastEvbenexPageActiveTime.longValue());
	}

	public void clearServerConfigTimestamp() {
		// Only drops the timestamp key. Code that reads it will find it absent.
		store.remove("key.prog.Server_Side_global_App_Configuration.TimeStamp");
	}

	private String sourceMediumType;
	public String getSourceMediumType() {
		if (sourceMediumType == null) {
			sourceMediumType = store.get("key.prog.source.medium.type", "");
		}
		return sourceMediumType;
	}
	public void setSourceMediumType(String type) {
		sourceMediumType = type;
		store.put("key.prog.source.medium.type", sourceMediumType);
	}

	/**
	 * Returns "" when no rule is stored under that name.
	 */
	public String getServerConfigRule(String name) {
		return store.get("key.prog.Server_config_rule_prefix-" + name, "");
	}

	/**
	 * The old value is read first, so a broadcast is sent only when the put succeeded and the
	 * value really changed. Example: old "a" and new "a" gives no broadcast. An empty name returns
	 * false and writes nothing.
	 */
	public boolean setServerConfigRule(String name, String value) {
		if (TextUtils.isEmpty(name)) {
			return false;
		}
		String oldValue = getServerConfigRule(name);
		boolean ret = store.put("key.prog.Server_config_rule_prefix-" + name, value);
		if (ret && !TextUtils.equals(oldValue, value)) {
			Intent i = new Intent("dalveno.action.ACTION_SERVER_CONFIG_RULE_CHANGED");
			i.putExtra("dalveno.key.EXTRAS_KEY_CONFIG_NAME", name);
			i.putExtra("dalveno.key.EXTRAS_KEY_CONFIG_VALUE", value);
			BroadcastHelper.sendBroadcast(i);
		}
		return ret;
	}

	/**
	 * contains is checked before remove, so the removal broadcast is sent only when a rule
	 * existed. The old value, "" by default, goes in the extra.
	 */
	public boolean removeServerConfigRule(String name) {
		if (TextUtils.isEmpty(name)) {
			return false;
		}
		final boolean hasKey = store.contains("key.prog.Server_config_rule_prefix-" + name);
		String oldValue = store.get("key.prog.Server_config_rule_prefix-" + name, "");
		boolean ret = store.remove("key.prog.Server_config_rule_prefix-" + name);
		if (hasKey && ret) {
			Intent i = new Intent("dalveno.action.ACTION_SERVER_CONFIG_RULE_REMOVED");
			i.putExtra("dalveno.key.EXTRAS_KEY_CONFIG_NAME", name);
			i.putExtra("dalveno.key.EXTRAS_KEY_CONFIG_VALUE", oldValue);
			BroadcastHelper.sendBroadcast(i);
		}
		return ret;
	}

	String reservedString = null;

	SilentRemindEntry silentRemindEntry = null;
	/**
	 * The cache is filled only with a SilentRemindEntry. When the key is absent or holds another
	 * type, every call reads the store again.
	 */
	public SilentRemindEntry getSilentRemindEntry() {
		if (silentRemindEntry == null) {
			Externalizable o = store.get("key.prog.silent_remind_entry", (Externalizable) null);
			if (o != null && o instanceof SilentRemindEntry) {
				silentRemindEntry = (SilentRemindEntry) o;
			}
		}
		return silentRemindEntry;
	}

	/**
	 * A null entry is passed on to put, not removed.
	 */
	public boolean setSilentRemindEntry(final SilentRemindEntry _entry) {
		silentRemindEntry = _entry;
		return store.put("key.prog.silent_remind_entry", silentRemindEntry);
	}

	Boolean forcePingpong = null;
	public boolean isForceEnablePingpong() {
		if (forcePingpong == null) {
			forcePingpong = store.get("key.prog.force_enable_pingpong", false);
		}
		return forcePingpong;
	}
	public boolean setForceEnablePingpong(boolean enabled) {
		forcePingpong = enabled;
		return store.put("key.prog.force_enable_pingpong", enabled);
	}

	/**
	 * One key per permission name. isPermissionFirstTimeRequest defaults to true, so a permission
	 * never recorded counts as a first request.
	 */
	public void setPermissionFirstTimeRequested(String name, boolean firstTime) {
		store.put("key.permission.first-time-request-pre-" + name, firstTime);
	}

	public boolean isPermissionFirstTimeRequest(String name) {
		return store.get("key.permission.first-time-request-pre-" + name, true);
	}

	private Long batteryOptimizationDialogTime = null;
	/**
	 * -1 is returned until the dialog time has been stored.
	 */
	public void setBatteryOptimizationDialogTime(long time) {
		batteryOptimizationDialogTime = time;
		store.put("key.last.show.BATTERY-OPTIMIZATION-dialog", batteryOptimizationDialogTime.longValue());
	}
	public long getBatteryOptimizationDialogTime() {
		if (batteryOptimizationDialogTime == null) {
			batteryOptimizationDialogTime = store.get("key.last.show.BATTERY-OPTIMIZATION-dialog", -1L);
		}
		return batteryOptimizationDialogTime;
	}

	public AppUsedReportEntry getAppUsedReportEntry() {
		// Not cached, so each call reads the store. A new AppUsedReportEntry is returned both as
		// the default and when the stored object has another type, so this never returns null.
		Externalizable o = store.get("key.app_used_report_entry", new AppUsedReportEntry());
		if (o != null && o instanceof AppUsedReportEntry) {
			return (AppUsedReportEntry) o;
		}
		return new AppUsedReportEntry();
	}
	public boolean setAppUsedReportEntry(AppUsedReportEntry entry) {
		return store.put("key.app_used_report_entry", entry);
	}

	public boolean hasCertificateSyncTask() {
		return store.get("key.boolean.has_certificate_sync_task", false);
	}
	public boolean setCertificateSyncTask(boolean bool) {
		return store.put("key.boolean.has_certificate_sync_task", bool);
	}

	public IndexEntry getReceiveFileCacheHistory() {
		// Not cached. A new IndexEntry is the default, and a stored object of another type makes
		// the cast throw.
		return (IndexEntry) store.get("key.obj.receive_file_cache_history", new IndexEntry());
	}
	public boolean setReceiveFileCacheHistory(IndexEntry index) {
		return store.put("key.obj.receive_file_cache_history", index);
	}

	private String duobaoUserId;
	public String getDuobaoUserId() {
		if (duobaoUserId == null) {
			duobaoUserId = store.get("key.last.duobao.userid", "");
		}
		return duobaoUserId;
	}
	public boolean setDuobaoUserId(String userId) {
		duobaoUserId = userId;
		return store.put("key.last.duobao.userid", duobaoUserId);
	}

	private Long reservedLong = null;

	/**
	 * Not cached. 1 is returned when no status has been stored.
	 */
	public int getUserIntroStatus() {
		return store.get("key.int_user_intro_status", 1);
	}
	public boolean setUserIntroStatus(int status) {
		return store.put("key.int_user_intro_status", status);
	}

	public IndexEntry getTcpTestServers(String name) {
		// One entry per name, and null when none is stored.
		return (IndexEntry) store.get("key.obj_test_tcp_servers_prefix-" + name, (Externalizable) null);
	}
	public boolean setTcpTestServers(String name, IndexEntry index) {
		return store.put("key.obj_test_tcp_servers_prefix-" + name, index);
	}

	private String dynamicLink;
	public String getDynamicLink() {
		if (dynamicLink == null) {
			dynamicLink = store.get("key.dynamic.link", "");
		}
		return dynamicLink;
	}
	public boolean setDynamicLink(String link) {
		dynamicLink = link;
		return store.put("key.dynamic.link", dynamicLink);
	}

	private String deepLink;
	public String getDeepLink() {
		if (deepLink == null) {
			deepLink = store.get("key.deep_link", "");
		}
		return deepLink;
	}
	public boolean setDeepLink(String link) {
		deepLink = link;
		return store.put("key.deep_link", deepLink);
	}

	private Long contactLastUploadTime;
	/**
	 * 0 means no upload time has been stored.
	 */
	public long getContactLastUploadTime() {
		if (contactLastUploadTime == null) {
			contactLastUploadTime = store.get("key.contact.last_upload_time", 0L);
		}
		return contactLastUploadTime;
	}
	public boolean setContactLastUploadTime(long time) {
		contactLastUploadTime = time;
		return store.put("key.contact.last_upload_time", time);
	}

	private Long accountLastUploadTime;
	public long getAccountLastUploadTime() {
		if (accountLastUploadTime == null) {
			accountLastUploadTime = store.get("key.account.last_upload_time", 0L);
		}
		return accountLastUploadTime;
	}
	public boolean setAccountLastUploadTime(long time) {
		accountLastUploadTime = time;
		return store.put("key.account.last_upload_time", time);
	}

	private Long profileLastUploadTime;
	public long getProfileLastUploadTime() {
		if (profileLastUploadTime == null) {
			profileLastUploadTime = store.get("key.user.profile.last_upload_time", 0L);
		}
		return profileLastUploadTime;
	}
	public boolean setProfileLastUploadTime(long time) {
		profileLastUploadTime = time;
		return store.put("key.user.profile.last_upload_time", time);
	}

	private Long dataLastReportTime;
	public long getUserDataLastReportTime() {
		if (dataLastReportTime == null) {
			dataLastReportTime = store.get("key.user.data.last_report_time", 0L);
		}
		return dataLastReportTime;
	}
	public boolean setUserDataLastReportTime(long time) {
		dataLastReportTime = time;
		return store.put("key.user.data.last_report_time", time);
	}

	public IndexEntry getCallLogsIndex() {
		// Not cached. Returns a new IndexEntry when nothing is stored.
		return (IndexEntry) store.get("key.sd.obj.Index_call_logs", new IndexEntry());
	}
	public boolean setCallLogsIndex(IndexEntry index) {
		return store.put("key.sd.obj.Index_call_logs", index);
	}

	/**
	 * Each log id has its own key, separate from the index object above. Removing a log here does
	 * not change that index.
	 */
	public String getCallLog(String logId) {
		return store.get("key.sd.str.Call_log_prefix-" + logId, "");
	}
	public boolean setCallLog(String logId, String encrypted) {
		return store.put("key.sd.str.Call_log_prefix-" + logId, encrypted);
	}
	public boolean removeCallLog(String logId) {
		return store.remove("key.sd.str.Call_log_prefix-" + logId);
	}

	/**
	 * Unchecked cast of the stored object. Returns null when the key is absent.
	 */
	public HashSetEntry<String> getMissedNotificationTags() {
		return (HashSetEntry<String>) store.get("key.sd.obj.Calllog_missed_notification_tags", (Externalizable) null);
	}
	public boolean setMissedNotificationTags(HashSetEntry<String> tags) {
		// A null set removes the key instead of storing null.
		if (tags == null) {
			return store.remove("key.sd.obj.Calllog_missed_notification_tags");
		}
		return store.put("key.sd.obj.Calllog_missed_notification_tags", tags);
	}

	public boolean isWebTbsInitFinished() {
		return store.get("key.bool.web_tbs_init_finished", false);
	}
	public boolean setWebTbsInitFinished(boolean finished) {
		return store.put("key.bool.web_tbs_init_finished", finished);
	}

	/**
	 * Returns null when no call rule config is stored. A non-matching stored type makes the cast
	 * throw.
	 */
	public RemoteConfigCallRuleEntry getCallRuleRemoteConfig() {
		return (RemoteConfigCallRuleEntry) store.get("key.obj.entry_call_rule_remote_cfg", (Externalizable) null);
	}
	public boolean setCallRuleRemoteConfig(RemoteConfigCallRuleEntry config) {
		// A null config removes the key.
		if (config == null) {
			return store.remove("key.obj.entry_call_rule_remote_cfg");
		}
		return store.put("key.obj.entry_call_rule_remote_cfg", config);
	}

	public HashSetEntry<String> getSendMsgFailNotificationTags() {
		return (HashSetEntry<String>) store.get("key.sd.obj.send_msg_fail_notification_tags", (Externalizable) null);
	}
	public boolean setSendMsgFailNotificationTags(HashSetEntry<String> tags) {
		// A null set removes the key, the same as the missed-call tags.
		if (tags == null) {
			return store.remove("key.sd.obj.send_msg_fail_notification_tags");
		}
		return store.put("key.sd.obj.send_msg_fail_notification_tags", tags);
	}

	// names other screens call for the same records
	public boolean shouldReportVideoUsage() {
		// Shares the per-version-name counter and its limit of five with canUploadNetworkUsage.
		return canUploadNetworkUsage();
	}

	public void markVideoUsageReported() {
		recordNetworkUsage();
	}

	/**
	 * Same lookup as getServerConfigRule: "" when the rule is absent.
	 */
	public String getValue(String name) {
		return getServerConfigRule(name);
	}

	public boolean saveRuleConfig(String name, String value) {
		// Goes through setServerConfigRule, so it sends the change broadcast under the same
		// conditions.
		return setServerConfigRule(name, value);
	}

	public boolean removeRuleConfig(String name) {
		// Goes through removeServerConfigRule, so the removal broadcast is sent only when the rule
		// existed.
		return removeServerConfigRule(name);
	}

	/** The X5 web core is not part of this build, so it is never initialised. */
	public boolean isWebTbsInit() {
		return false;
	}
}
