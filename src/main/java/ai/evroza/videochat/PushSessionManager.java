package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.dalveno.library.configurations.DeviceConfig;
import com.dalveno.library.configurations.ServerConfig;
import com.dalveno.library.configurations.ShadowConfig;
import com.dalveno.library.entry.AppStatDetailEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MapEntry;
import com.dalveno.svc.DalvenoJobService;
import com.dalveno.svc.DalvenoService;
import com.dalveno.svc.DalvenoUiJobIntentService;
import com.dalveno.svc.DalvenoUiService;

import java.io.Externalizable;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushSessionManager extends DalvenoServiceConnection.DalvenoServiceConnectionStub implements SessionListener {

	static volatile boolean firstOnlineReported;

	PendingIntent alarmIntent = null;
	private boolean sessionActive = false;
	private boolean pendingNetworkCheck = false;

	PushService externalPush = null;
	long scexConfigTime = -1;

	boolean forceRelogin = false;
	long badRid = -1;

	private IdcConfig idcConfig;
	NetworkChangeListener networkListener = new NetworkChangeListener();
	NetworkMonitor.NetworkListener networkCallback = new NetworkMonitor.NetworkListener() {

		@Override
		public void onNetworkChanged(NetworkInfo info) {
			if (!configLoaded)
				return; // wait for config load

			if (NetworkMonitor.isCachedConnected()) {
				final LoginEntry login = loginEntry;

				long now = System.currentTimeMillis();
				if (login != null) {
					sendMessage(now, 3, null, login.countryCode, login.hid);
				} else {
					sendMessage(now, 3, null, -1, "");
				}

				if (storage != null) {
					ShadowConfig pendingConfig = (ShadowConfig) storage.get("key_shadow_config", (Externalizable) null);
					if (pendingConfig != null) {
						applyShadowConfig(pendingConfig, false);
					}
				}
			}
		}
	};

	BroadcastListener screenReceiver = new BroadcastListener() {
		Boolean savedPermanent = null;

		@Override
		public void onReceive(Intent intent) {
			final String action = intent.getAction();

			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				NotificationPortal portal = (NotificationPortal) KeyValueStore.getInstance().get("dalveno.notification");
				if (portal != null) {
					savedPermanent = portal.isPermanentShown();
					try {
						portal.setPermanentShown(true);
					} catch (Throwable t) {
						FileLogger.infoWithThrowable("error restore notification settings", t);
					}
				} else {
					FileLogger.error("error notification not found");
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				try {
					if (savedPermanent != null) {
						final boolean previous = savedPermanent.booleanValue();
						savedPermanent = null;
						NotificationPortal portal = (NotificationPortal) KeyValueStore.getInstance()
								.get("dalveno.notification");
						if (portal != null) {
							portal.setPermanentShown(previous);
						}

					}
				} catch (Throwable t) {
					FileLogger.infoWithThrowable("error restore notification settings", t);
				}
			} else if ("dalveno.actions.ACTION_KEEP_ALIVE".equals(action)) {
				if (savedPermanent != null)
					return; // it is displayed already

				NotificationPortal portal = (NotificationPortal) KeyValueStore.getInstance().get("dalveno.notification");
				if (portal != null && !DeviceInfo.isRestricted()) {
					savedPermanent = portal.isPermanentShown();
					portal.setPermanentShown(true);

					// delay to be removed
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						// ignore
					}

					final Boolean value = savedPermanent;
					if (value != null) {
						savedPermanent = null;
						portal.setPermanentShown(value.booleanValue());
					}
				}
			} else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
				FileLogger.info("power connected...");
			}
		}
	};

	/** re-checks the stored shadow config on every keep-alive broadcast */
	BroadcastListener keepAliveReceiver = new BroadcastListener() {

		@Override
		public void onReceive(Intent intent) {
			final String action = ((intent == null) ? "" : intent.getAction());
			if ("dalveno.actions.ACTION_KEEP_ALIVE".equals(action)) {
				reapplyShadowConfig();
			}
		}
	};

	BroadcastListener localeReceiver = new BroadcastListener() {

		@Override
		public void onReceive(Intent intent) {
			final LoginEntry login = loginEntry;
			CachingPreferences kvs = storage;
			if (kvs == null || login == null || !login.isLoggedIn()) {
				return;
			}

			final String currentLocale = LocaleHelper.getPreferredLanguage();
			final String oldLocale = kvs.get("key.svc.connection.CURRENT_LOCALE", "");
			boolean shouldUpdate = true;
			if (!TextUtils.isEmpty(oldLocale) && oldLocale.equals(currentLocale)) {
				shouldUpdate = false;
			}

			if (shouldUpdate) {
				FileLogger.info("check locale: [" + oldLocale + "] --> [" + currentLocale + "] updated");
				try {
					endCall(login.rid);
				} catch (Throwable t) {
					FileLogger.infoWithThrowable("failed to relogin when language change", t);
				}

				try {
					ConfigApi.updateLocale(login);
					kvs.put("key.svc.connection.CURRENT_LOCALE", currentLocale);
				} catch (Throwable t) {
					FileLogger.infoWithThrowable("failed to update language change", t);
					kvs.remove("key.svc.connection.CURRENT_LOCALE");
				}
			}
		}
	};

	BroadcastListener scexRefreshReceiver = applyScexRefresh();

	void refreshIfExpired() {
		long now = SystemClock.elapsedRealtime();
        if (now - scexConfigTime >= 14400000L) {
            LoginEntry loginEntry = this.loginEntry;
            if (loginEntry != null && loginEntry.isLoggedIn()) {
            	// refresh scex directly
            	final Runnable surpriseTask = createScexRefreshTask(now);
            	surpriseTask.run();
            } else {
            	FileLogger.info("no need for garbage scex refresh when not login");
            }
        }
	}

	ShutdownListener shutdownCallback = new ShutdownListener() {

		@Override
		public void onShutdown() {
			// drop the saved credential so that the next startup performs a full login
			FileLogger.info("the system is about to shut down, drop login crendtial now");
			final CachingPreferences store = storage;
			store.remove("key_last_login_timestamp");
			store.remove("key_last_login_credentials_packed");
			store.commit();
		}
	};

	DalvenoService service = null;
	NotificationService notificationService = null;

	private volatile boolean configLoaded = false;

	CachingPreferences storage = null;
	DalvenoServiceCallback uiCallback = null;
	final DalvenoServiceCallback uiCallbackProxy = new DalvenoServiceCallback.DalvenoServiceCallbackStub() {

		@Override
		public void notifyEvent(int eventCode, String jsonData) throws RemoteException {
			if (eventCode == StatusCodes.CODE_LOGIN_OK) {
				synchronized (stateLock) {
					pushState = 2;
					stateLock.notifyAll();
				}
				FileLogger.error("now online: " + pushState);

				try {
					notificationService.setNotificationActive(pushStarted, true);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}

				// report the first connection time once per process
				if (!firstOnlineReported) {
					firstOnlineReported = true;
					Bundle map = new Bundle();
					map.putLong("push_connected_time", SystemClock.elapsedRealtime());
					map.putLong("pro_s_time", SpeedTracker.getInstance().getProcessStartTime());
					SpeedTracker.sendReportService(map);
				}
			} else if (eventCode == StatusCodes.CODE_OFFLINE) {
				synchronized (stateLock) {
					pushState = 0;
					stateLock.notifyAll();
				}
				FileLogger.error("now offline: " + pushState);

				pushStarted = (loginEntry != null) ? loginEntry.isReady() : false;
				if (pushStarted) {
					try {
						notificationService.setNotificationActive(pushStarted, false);
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}
				} else {
					stopPushChannel();
				}
			}

			final DalvenoServiceCallback callback = uiCallback;
			if (callback == null) {
				throw new RuntimeException("Error: could not send status to ui " + eventCode);
			} else {
				callback.notifyEvent(eventCode, jsonData);
			}
		}

		@Override
		public void notifyMessage(String obj2fire) throws RemoteException {
			final DalvenoServiceCallback callback = uiCallback;
			if (callback != null && callback.asBinder().pingBinder()) {
				callback.notifyMessage(obj2fire);
			} else {
				FileLogger.error("Error: could not send status to ui: " + obj2fire + ", clear callback");
				if (callback == uiCallback) {
					// clear the dirty data only
					uiCallback = null;
				}
			}
		}
	};

	LoginEntry loginEntry = null;
	long lastLoginTime = -1;

	int pushState = 0; // 0 none, 1 registering, 2 registered, 3 logged out
	final Object stateLock = new Object();

	private final Object loginLock = new Object();

	final Object probeLock = new Object();
	ServiceProbeCallback probeListener = null;
	private StagedProbe activeProbe = null;  // record active
	private int probeType;
	private long probeSessionId;

	private boolean proxyEnabled;
	private String proxyServer = null;

	// a lock for ShadowConfig.certs sync
	final Object certLock = new Object();
	volatile boolean certSyncRunning = false;
	long lastCertCheckTime = 0;

	private ShadowConfig shadowConfig;
	private boolean pushStarted;


	public PushSessionManager(DalvenoService svc) {
		service = svc;
		notificationService = NotificationServiceFactory.asInterface(service.getPortal().getService("dalveno.notification"));
		NetworkMonitor.addListener(networkCallback);

		ThreadDispatcher.executeIo(new Runnable() {

			@Override
			public void run() {
				try {
					loadSavedState();
				} catch (Throwable t) {
					FileLogger.error("error during loading login credential");
				} finally {
					synchronized (loginLock) {
						configLoaded = true;
						loginLock.notifyAll();
					}

					synchronized (PushSessionManager.this) {
						PushSessionManager.this.notifyAll(); // service start
					}
				}

				if (loginEntry != null) {
					scheduleKeepAlive();

					new PriorityThread() {

						@Override
						public void runBody() {
							startLogin();
						}

					}.start();
				}
			}

		});
	}

	private void loadSavedState() {
		final CachingPreferences store = (storage = StorageFactory.getLoginStorage());

		BroadcastHelper.register(screenReceiver, Intent.ACTION_SCREEN_OFF);
		BroadcastHelper.register(screenReceiver, Intent.ACTION_SCREEN_ON);
		BroadcastHelper.register(localeReceiver, "dalveno.actions.ACTION_LANGUAGE_CHANGED");
		BroadcastHelper.register(screenReceiver, Intent.ACTION_POWER_CONNECTED);
		BroadcastHelper.register(scexRefreshReceiver, "dalveno.action.svc.scex.refresh");
		BroadcastHelper.register(keepAliveReceiver, "dalveno.actions.ACTION_KEEP_ALIVE");

		ShutdownMonitor.addListener(shutdownCallback);

		try {
			loginEntry = (LoginEntry) storage.get("key_last_login", (Externalizable) null);
			lastLoginTime = store.get("key_last_login_timestamp", -1l);
			final String extras = store.get("key.svc.connection.TEST_SERVERS", (String) null);
			if (DebugFlags.enabled && !TextUtils.isEmpty(extras)) {
				hasContact(extras);
			}

			final String rightCredentials = store.get("key_last_login_credentials_packed", "");
			// without packed credentials the last login time is not valid
			if (loginEntry == null || TextUtils.isEmpty(rightCredentials)) {
				lastLoginTime = -1l;
			} else {
				loginEntry.restoreFromString(rightCredentials);
				FileLogger.info("previous login credential loaded");
			}
		} catch (Throwable t) {
			loginEntry = null;
			lastLoginTime = -1l;
		}

		// check login entry, if server time change, login data is invalid, logout now.
		if (loginEntry != null && loginEntry.isLoggedIn()) {
			// use the last login time to prevent cheat
			long latest = loginEntry.getServerTime();
			long now = System.currentTimeMillis();

			if (Math.abs(latest - now) > (3600 * 1000) // 1 hours diff
					|| latest < lastLoginTime || (latest - lastLoginTime) > (4 * 3600 * 1000) // 4 hours
					|| lastLoginTime < 0) {
				FileLogger.info("clear existing login info due to time check failed - serverTime: " + latest
						+ ", currentTime: " + now + ", lastLogin: " + lastLoginTime);
				loginEntry.clearLoginInfo();
			}
		}

		// restore previous host
		final String customPreviousHost = store.get("key.svc.connection.IDC_PREVIOUS_SUCCESS_HOST", "");
		if (!TextUtils.isEmpty(customPreviousHost)) {
			HostConfig.customHost = customPreviousHost;
		}

		try {
			final String configExtras = (String) store.get("key_idc_config", (Serializable) null);
			if (!TextUtils.isEmpty(configExtras)) {
				IdcConfig config = IdcConfig.parse(configExtras);
				FileLogger.info("load previous idc config: " + configExtras);

				idcConfig = config;
				idcConfig.applyToConfig();
				IdcConfig.setInstance(config);
			} else {
				FileLogger.info("no idc config found");
			}
		} catch (Throwable t) {
			FileLogger.infoWithThrowable("failed load previous idc config", t);
		}
		try {
			final ShadowConfig config = (ShadowConfig) store.get("key_shadow_config", (Externalizable) null);

			if (config != null) {
				FileLogger.info("shadow config applied");

				shadowConfig = config;
				shadowConfig.apply(true);
				applyShadowConfig(config, true);
			} else if (idcConfig == null) {
				FileLogger.info("no shadow config found while idc config not found. this is an error if not first startup");
			} else {
				FileLogger.info("no shadow config needed since idc config loaded");
			}
		} catch (Throwable t) {
			FileLogger.infoWithThrowable("failed load previous shadow config", t);
		}

		scexConfigTime = store.get("key.svc.connection.SCEX_CONFIG_TIME_STAMP", -1l);
		ServerConfig scex = (ServerConfig) store.get("key.svc.connection.SCEX_CONFIG_OBJ", (Externalizable) null);

		if (scex != null && !TextUtils.isEmpty(scex.getPushAddr())) {
			ServerConfig.apply(scex);
		} else {
			scexConfigTime = -1;
			store.remove("key.svc.connection.SCEX_CONFIG_TIME_STAMP");
			store.remove("key.svc.connection.SCEX_CONFIG_OBJ");
		}

		// restore saved config flags
		int stateCode = store.get("key.svc.connection.Cflag_prefix1", -1);
		if (stateCode != -1)
			handleConfigFlag(1, stateCode, null);

		String tcpState = store.get("key.svc.connection.Cflag_prefix2", (String) null);
		if (!TextUtils.isEmpty(tcpState)) {
			handleConfigFlag(2, -1, tcpState);
		}

		String udpRuleState = store.get("key.svc.connection.Cflag_prefix3", (String) null);
		handleConfigFlag(3, -1, udpRuleState);

		new PriorityThread(new Runnable() {

			@Override
			public void run() {
				final LoginEntry ref = loginEntry;
				long now = System.currentTimeMillis();
				try {
					if (ref != null) {
						sendMessage(now, 3, null, ref.countryCode, ref.hid);
					} else {
						sendMessage(now, 3, null, -1, "");
					}
				} catch (Throwable t) {
					FileLogger.infoWithThrowable("failed update idc config", t);
				}
			}
		}).start();
	}

	public void waitForConfigLoad() {
		if (configLoaded)
			return;

		do {
			synchronized (loginLock) {
				if (!configLoaded) {
					try {
						loginLock.wait(200);
					} catch (InterruptedException e) {
						// ignore
					}
				}
			}
		} while (!configLoaded);

	}

	@Override
	public void registerListener(DalvenoServiceCallback callback) {
		FileLogger.info("update service callback: " + callback);
		uiCallback = callback;
	}

	@Override
	public synchronized boolean sendData(long rid, byte[] credentials) {
		if (rid != -1 && rid == badRid) {
			FileLogger.error("rid: " + rid + " is verified bad, ignore login request");

			isPeerOnline(rid);
			sendStatus(StatusCodes.CODE_REGISTER_REQUIRED, "need re-register/manual login");
			return false;
		}

		if (uiCallback == null) {
			FileLogger.info("warning: could send back login status");
		}

		final LoginEntry le = LoginEntry.fromBytes(credentials);
		if (le == null || rid != le.rid) {
			FileLogger.error("error: bad login credential.");
			return false;
		} else if (le != null && !le.isReady()) {
			FileLogger.error("error: provided login credential is not complete.");
			return false;
		}

		waitForConfigLoad();
		scheduleKeepAlive();

		FileLogger.info("Start login: rid=" + rid);

		if (loginEntry == null || loginEntry.rid != le.rid) {
			// complete the login information, it can be used directly later
			loginEntry = le;

			storage.delete("key_last_login");
			storage.put("key_last_login", loginEntry);
			pushState = 0;
		}
		startLogin();

		SessionManager.getInstance().addListener(this);
		return true;
	}

	@Override
	public synchronized boolean isPeerOnline(long rid) {
		waitForConfigLoad();

		if (loginEntry == null && !storage.containsKey("key_last_login")) {
			FileLogger.info("not login, no more actions");
			return true;
		}

		FileLogger.info("Logout: rid=" + rid + ", le=" + loginEntry);
		scexConfigTime = -1;
		storage.remove("key.svc.connection.SCEX_CONFIG_TIME_STAMP");

		if (externalPush != null) {
			externalPush.unregister(loginEntry);
		}

		storage.remove("key_last_login_timestamp");
		storage.remove("key_last_login_credentials_packed");
		storage.remove("key_last_login");
		loginEntry = null;

		storage.remove("key_shadow_config");

		storage.remove("key_idc_config");
		storage.remove("key.svc.connection.IDC_PREVIOUS_SUCCESS_HOST");
		storage.remove("key.svc.connection.IDC_CONFIG_TIME_STAMP");

		storage.remove("key_shadow_config_url");
		storage.remove("key.svc.connection.SCEX_CONFIG_TIME_STAMP");
		storage.remove("key.svc.connection.SCEX_CONFIG_OBJ");

		NetworkMonitor.removeListener(networkListener);
		SessionManager.getInstance().removeListener(this);
		stopPushChannel();
		cancelKeepAlive();
		storage.commit();
		return true;
	}

	@Override
	public boolean endCall(long rid) {
		waitForConfigLoad();

		scexConfigTime = -1;
		storage.remove("key.svc.connection.SCEX_CONFIG_TIME_STAMP");

		forceRelogin = true;
		storage.remove("key.svc.connection.IDC_CONFIG_TIME_STAMP");

		final LoginEntry le = loginEntry;
		if (le != null && le.rid == rid) {
			// stop the push channel first
			stopPushChannel();

			if (le != null && le.isReady()) {
				startLogin();
			}

			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean placeCall(long oldRid, long newRid, String map) {
		FileLogger.info("Force re-register: RID - old=" + oldRid + ", new=" + newRid);
		final LoginEntry le = loginEntry;
		if (le == null) {
			// already logout, need not require re-relogin
			return true;
		} else {
			if (newRid == le.rid) {
				return false;
			} else {
				// client credential out of sync, empty it anyhow
				badRid = le.rid;

				scexConfigTime = -1;
				storage.remove("key.svc.connection.SCEX_CONFIG_TIME_STAMP");

				isPeerOnline(le.rid);
				sendStatus(StatusCodes.CODE_REGISTER_REQUIRED, map);
				return true;
			}
		}
	}

	// serialize login request
	synchronized void startLogin() {
		if (isConnected()) {
			// already login, for nothing more
			synchronized (stateLock) {
				if (pushState == 2) {
					FileLogger.info("login success. do not preform duplicated action: state: " + pushState);
					return;
				}

				if (pushState == 1) {
					FileLogger.info("login in progress. do not preform duplicated action: state: " + pushState);
					return;
				}

				pushState = 1;
			}
		} else {
			synchronized (stateLock) {
				pushState = 1;
			}
		}

		NetworkMonitor.addListener(networkListener);

		if (NetworkMonitor.isConnected()) {
			try {
				doLogin();
			} catch (Throwable t) {
				FileLogger.infoWithThrowable("failed to login", t);
			} finally {
				synchronized (stateLock) {
					if (pushState == 1) {
						pushState = 0;
						stateLock.notifyAll();
					}
				}
			}
		} else {
			// network out of service, no login process, inform ui
			synchronized (stateLock) {
				pushState = 0;
				stateLock.notifyAll();
			}
			sendStatus(StatusCodes.CODE_LOGIN_FAILED_OTHER, "");
		}
	}

	synchronized void doLogin() {
		final LoginEntry le = loginEntry;
		if (le == null) {
			return; // already logout
		}
		try {
			notificationService.setNotificationActive(true, false);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}

		if (le.isLoggedIn()) {
			long delta = le.getServerTime() - lastLoginTime;

			if (!forceRelogin && delta > 0 && delta < 14400000L) {
				FileLogger.info("re-login is not required, start push directly");
				startPushChannel();

				if (delta < 7200000L) {
					// it is not 50% time, use existing credential, needs not re-login
					FileLogger.info("login not reach 50%, relogin is not required");
					return;
				} else {
					FileLogger.info("login expires in 50%, relogin in background");
				}
			}
		}

		forceRelogin = false;
		badRid = -1;

		// during every login, check whether idc has expired
		final IdcConfig currentIdc = IdcConfig.getInstance();
		if (currentIdc == null || currentIdc.cc != le.countryCode) {
			FileLogger.info("error: idc config not found or country code miss match" + le.countryCode
					+ ", perform full probe now: " + currentIdc);
			sendMessage(System.currentTimeMillis(), 2, null, le.countryCode, le.hid);
		} else {
			sendMessage(System.currentTimeMillis(), 3, null, le.countryCode, le.hid);
		}

		if (LoginApi.isLoginValid(le) && le.isLoggedIn()) {
			lastLoginTime = le.getServerTime();
			FileLogger.info("login successful @ " + lastLoginTime);
			storage.put("key_last_login_credentials_packed", le.toStatusString());
			storage.put("key_last_login_timestamp", lastLoginTime);
			startPushChannel();
		} else {
			if (NetworkMonitor.isConnected()) {
				FileLogger.error("login failed for: " + le.hid + ", rid=" + le.rid + ", status=" + le.status);
				storage.remove("key_last_login_credentials_packed");
				storage.remove("key_last_login_timestamp");

				stopPushChannel();
				if (le.needsReauth()) {
					FileLogger.info("error: server request re-register, clear login information");
					badRid = le.rid;
					scexConfigTime = -1;

					storage.remove("key.svc.connection.SCEX_CONFIG_TIME_STAMP");
					isPeerOnline(le.rid);

					// check the inputed status string
					if (!TextUtils.isEmpty(le.reserved2) && le.reserved2.contains("response")) {
						try {
							JSONObject obj = new JSONObject(le.reserved2);
							JSONObject res = obj.optJSONObject("response");
							if (null != res) {
								JSONObject jo = new JSONObject();
								jo.put("c", "ForceClose");
								jo.put("m", res);
								le.reserved2 = jo.toString();
								FileLogger.info("zed:status:"+ le.reserved2);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					sendStatus(StatusCodes.CODE_REGISTER_REQUIRED, le.reserved2);
				} else {
					// not required
					sendStatus(StatusCodes.CODE_LOGIN_FAILED_OTHER, "");
				}

				synchronized (stateLock) {
					pushState = 3;
					stateLock.notifyAll();
				}
			}
		}
	}

	// start or refresh scex, and start push channel
	synchronized void startPushChannel() {
		long now = SystemClock.elapsedRealtime();
		FileLogger.info("startPushChannel " + Thread.currentThread() + " last update server config: " + scexConfigTime
				+ ", refresh: " + (14400000L - (now - scexConfigTime)) + " ms later");

		ServerConfig scex = ServerConfig.getInstance();
		if (scexConfigTime < 0 || ((now - scexConfigTime) > 14400000L) || scexConfigTime >= now || scex == null) {
			final Runnable scexRefreshTask = createScexRefreshTask(now);
			// refresh in place when no usable scex exists, otherwise in background
			if (scex == null || "default".equals(scex.name) || scexConfigTime < 0) {
				scexRefreshTask.run();
			} else {
				new PriorityThread(scexRefreshTask).start();
			}
		}

		startPushService();
		startDaemons();
	}

	public Runnable createScexRefreshTask(final long time) {
		return new Runnable() {

			@Override
			public void run() {
				final LoginEntry le = loginEntry;
				if (le == null || !le.isLoggedIn()) {
					FileLogger.info("not login, do not refresh scex");
					return;
				}
				FileLogger.info("now update push server config: " + le.isLoggedIn() + ", " + le.getServerTime() + ", "
						+ System.currentTimeMillis());

				ServerConfig scex = null;
				try {
					String bad = getBadPushServers();
					scex = ConfigApi.fetchServerConfig(le, scexConfigTime < 0, bad, null);
					if (scex != null) {
						scex.name = "" + time;
					}
				} catch (Throwable t) {
					FileLogger.infoWithThrowable("failed to update server config", t);
				} finally {
					if (scex != null) {
						scex.updateTime = time;

						scexConfigTime = time;
						storage.put("key.svc.connection.SCEX_CONFIG_TIME_STAMP", time);
						storage.put("key.svc.connection.SCEX_CONFIG_OBJ", scex);

						ServerConfig.apply(scex);
					}
				}
			}
		};
	}

	void startDaemons() {
		DeviceConfig.updateFromServer(loginEntry);

		// start daemon to run background actions
		new PriorityThread(new Runnable() {
			@Override
			public void run() {
				FileLogger.info("starting daemon ...");
				try {
					DaemonManager.start();
				} catch (Throwable t) {
					FileLogger.infoWithThrowable("error start daemon", t);
				}
			}
		}).start();

		// register external push after login
		new PriorityThread(new Runnable() {

			@Override
			public void run() {
				try {
					registerExternalPush();
				} catch (Exception e) {
					FileLogger.info("failed register external push");
				}
			}
		}).start();

		// update locale
		new PriorityThread(new Runnable() {
			@Override
			public void run() {
				final LoginEntry login = loginEntry;
				CachingPreferences kvs = storage;
				if (kvs == null || login == null || !login.isLoggedIn()) {
					return;
				}

				final String currentLocale = LocaleHelper.getPreferredLanguage();
				final String oldLocale = kvs.get("key.svc.connection.CURRENT_LOCALE", "");
				boolean shouldUpdate = true;
				if (!TextUtils.isEmpty(oldLocale) && oldLocale.equals(currentLocale)) {
					shouldUpdate = false;
				}

				if (shouldUpdate) {
					FileLogger.info("check locale2: [" + oldLocale + "] --> [" + currentLocale + "] updated");
					try {
						ConfigApi.updateLocale(login);
						kvs.put("key.svc.connection.CURRENT_LOCALE", currentLocale);
					} catch (Throwable t) {
						FileLogger.infoWithThrowable("failed to update language change", t);
						kvs.remove("key.svc.connection.CURRENT_LOCALE");
					}
				}
			}
		}).start();

		new PriorityThread(new Runnable() {
			@Override
			public void run() {
				try {
					boolean supported = (VideoSupportUtils.getUnsupportedReason() == 0);

					final LoginEntry login = loginEntry;
					int code = (supported ? 4 : 0);
					if (storage.get("key.svc.connection.CLIENT_ABILITY", 0) != code) {
						if (login != null && login.isLoggedIn()) {
							ProfileApi.updateAbility(login, code);
							storage.put("key.svc.connection.CLIENT_ABILITY", code);
						}
					}
				} catch (Throwable t) {
					storage.remove("key.svc.connection.CLIENT_ABILITY");
					FileLogger.errorWithThrowable("Statement ability error.", t);
				}
			}
		}).start();
	}

	private void registerExternalPush() {
		PushService push = externalPush;
		if (externalPush == null) {
			push = PushServiceFactory.create(service, storage);
		}

		if (push != null) {
			try {
				push.register(loginEntry);
				externalPush = push;
			} catch (Exception e) {
				FileLogger.info("failed to register external push: " + push.getName());
				push.unregister(loginEntry);
				externalPush = null;
			}
		}
	}

	// assume already login, already refresh scex. simple, create config (TCP/UDP) and start push service now
	synchronized void startPushService() {
		pushStarted = true;

		final LoginEntry login = loginEntry;
		if (login != null && login.isLoggedIn()) {
			// create TCP connection
			if (ServerConfig.getInstance() == null) {
				FileLogger.error("error: scex not found");
			}

			SessionManager.getInstance().setLoginEntry(loginEntry);
			PushManager pm = PushManager.getInstance();
			pm.setLogin(login, uiCallbackProxy);
			pm.startPush();

			// create UDP connection
			NetworkEngine enginer = NetworkEngine.getInstance();
			enginer.login(login);
			enginer.start2();

			synchronized (stateLock) {
				pushState = 2;
				stateLock.notifyAll();
			}
		} else {
			PushManager pm = PushManager.getInstance();
			pm.stopPush();

			NetworkEngine e = NetworkEngine.getInstance();
			e.stop();
			synchronized (stateLock) {
				pushState = 3;
				stateLock.notifyAll();
			}
			FileLogger.error("not login, shutdown push channel");
		}
	}

	void stopPushChannel() {
		try {
			notificationService.setNotificationActive(false, false);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}

		synchronized (stateLock) {
			pushState = 0;
			stateLock.notifyAll();
		}
		service.stopForeground(true);

		PushManager pm = PushManager.getInstance();
		pm.stopPush();

		NetworkEngine e = NetworkEngine.getInstance();
		e.stop();

		pushStarted = false;
	}

	/*
	 * -----------EXPOSE APIS-----------
	 */

	void sendStatus(int code, String payload) {
		FileLogger.error("send status message: code=" + code + ", msg=" + payload);

		try {
			uiCallbackProxy.notifyEvent(code, payload);
		} catch (Throwable t) {
			// ignore
		}
	}

	@Override
	public String getSessionId() {
		return resolveCredential(true);
	}

	@Override
	public String getUserId() {
		return resolveCredential(false);
	}

	private String resolveCredential(boolean flag) {
		waitForConfigLoad();

		final LoginEntry le = loginEntry;
		if (le == null) {
			FileLogger.error("no login credential found, could not login");
			return "";
		} else if (!le.isReady()) {
			// could not login without RID
			FileLogger.error("not registered");
			return "";
		} else if (le.isLoggedIn()) {
			return le.toStatusString();
		} else if (!NetworkMonitor.isConnected()) {
			FileLogger.error("network is not connected, could not login. le=" + le);
			return "";
		}

		PushManager pm = PushManager.getInstance();
		if (le.isLoggedIn() && pushState == 2 && pm.isRunning()) {
			return packedCredentials(le);
		} else if (pushState == 2 && !pm.isConnected()) {
			FileLogger.error("bad push state detected, restart channel");
			synchronized (stateLock) {
				// reset the push state so that the channel is restarted
				pushState = 0;
			}
		}

		// trigger reconnect immediately
		if (pushState == 0 || pushState == 3) {
			// retry immediately..
			if (NetworkMonitor.isConnected()) {
				FileLogger.info("network available while push state is not success, retry now ... " + pushState);
				startLogin();
			} else {
				FileLogger.info("network not available, push is not established");
			}
		} else {
			FileLogger.info("login in progress, just wait " + pushState);
		}

		int retry = 20;
		if (flag) {
			while (true) {
				synchronized (stateLock) {
					// no network stop retry
					if (!NetworkMonitor.isConnected()) {
						pushState = 0;
						FileLogger.info("no network during wait...");
						break;
					}

					try {
						stateLock.wait(500L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (pushState == 2 || pushState == 3 || retry < 0)
						break;
					retry--;
				}
			}
		}

		if (le.isLoggedIn() && pushState == 2) {
			FileLogger.info("wait completed: login success: " + pushState);
			return packedCredentials(le);
		} else {
			FileLogger.info("wait completed: login failed: " + pushState);
			return "";
		}
	}

	private String packedCredentials(LoginEntry le) {
		return le.toStatusString();
	}

	@Override
	public long getServerTime() {
		final LoginEntry login = loginEntry;
		return ((login == null) ? -1 : login.rid);
	}

	@Override
	public boolean login(boolean flag, String config, String url) {
		waitForConfigLoad();

		// 1. save config URL
		if (TextUtils.isEmpty(url)) {
			storage.remove("key_shadow_config_url");
		} else {
			storage.put("key_shadow_config_url", url);
		}

		// 2. check config
		ShadowConfig sc = null;
		if (flag) {
			final LoginEntry login = loginEntry;
			if (!TextUtils.isEmpty(config)) {
				sc = ShadowConfig.fromJson(config);
			}

			// trigger reconnect
			storage.remove("key.svc.connection.IDC_CONFIG_TIME_STAMP");
			if (sc != null) {
				// apply the config if not null
				shadowConfig = sc;
				sc.apply(true);
				storage.put("key_shadow_config", sc);
				applyShadowConfig(sc, true);
				FileLogger.info("new config successfuly applied");
			} else {
				FileLogger.info("new config could not applied, load from network");
				long now = System.currentTimeMillis();
				if (login != null) {
					sendMessage(now, 3, null, login.countryCode, login.hid);
				} else {
					sendMessage(now, 3, null, -1, "");
				}
			}

			// trigger re-login
			if (login != null) {
				try {
					endCall(login.rid);
				} catch (Throwable t) {
					FileLogger.infoWithThrowable("failed to relogin on shadow config applied", t);
				}
			}

			return true;
		} else {
			shadowConfig = null;
			storage.remove("key_shadow_config");

			// remove previous host setting
			storage.remove("key.svc.connection.IDC_PREVIOUS_SUCCESS_HOST");
			HostConfig.customHost = null;
			FileLogger.info("shadow config successfuly disabled - no need reconnect now");
			return false;
		}
	}

	@Override
	public String getNickname() {

		String values = "";
		try {
			values = currentIdcConfig(true);
		} catch (Throwable t) {
			FileLogger.infoWithThrowable("failed to get idc config", t);
		}

		if (TextUtils.isEmpty(values)) {
			return "";
		} else {
			return values;
		}
	}

	@Override
	public String getDeviceId() {
		waitForConfigLoad();

		ShadowConfig sc = ShadowConfig.getInstance();
		if (sc == null && storage != null) {
			sc = (ShadowConfig) storage.get("key_shadow_config", (Externalizable) null);
		}

		if (sc != null) {
			return sc.toJson().toString();
		} else {
			return "";
		}
	}

	public String currentIdcConfig(boolean flag) {
		waitForConfigLoad();

		IdcConfig config = IdcConfig.getInstance();
		if (config == null) {
			if (flag && storage != null) {
				return (String) storage.get("key_idc_config", (Serializable) "");
			}
			return "";
		} else {
			return config.toString();
		}
	}

	@Override
	public void onSessionEnd(String sessionId) {
		sessionActive = true;
		FileLogger.info("session: " + sessionId + " started");
	}

	@Override
	public void onSessionFail(String sessionId) {
		sessionActive = false;
		FileLogger.info("session: " + sessionId + " stopped");

		if (pendingNetworkCheck) {
			pendingNetworkCheck = false;
			networkListener.run();
		}
	}

	/** The push channel is registered and running (isConnected, under the name the service uses). */
	public boolean isPushOnline() {
		return isConnected();
	}

	public LoginEntry getLoginEntry() {
		return loginEntry;
	}

	@SuppressLint("InlinedApi")
	private void scheduleKeepAlive() {
		if (alarmIntent != null) {
			// already scheduled
			return;
		}

		final Context ctx = AppContext.getContext();
		final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		final Intent intent = new Intent();
		intent.setAction("dalveno.actions.ACTION_KEEP_ALIVE");
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent.setPackage(ctx.getPackageName());
		intent.putExtra("from", "alarm-wakeup");

		PendingIntent pi = PendingIntent.getBroadcast(ctx, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (pi != null) {
			try {
				am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, (15 * 60 * 1000L),
						pi); // every 15 mins, keep alive
				alarmIntent = pi;
			} catch (Throwable t) {
				FileLogger.infoWithThrowable("failed to set alarm", t);
				alarmIntent = null;
			}
		}

		// 2. prepare job if needed
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final Context jobCtx = AppContext.getContext();
			final JobScheduler jobSched = (JobScheduler) AppContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			if (jobSched != null) {
				try {
					jobSched.cancelAll();
				} catch (Throwable t) {
					FileLogger.infoWithThrowable("failed to cancel previous keep alive job", t);
				}

				try {
					final JobInfo jobInfo = new JobInfo.Builder(R.id.ayr, new ComponentName(jobCtx, DalvenoJobService.class))
							.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setRequiresCharging(false)
							.setRequiresDeviceIdle(false)
							.setPersisted(true)
							.setPeriodic(AlarmManager.INTERVAL_FIFTEEN_MINUTES)
							.build();
					jobSched.schedule(jobInfo);
					FileLogger.info("add job: " + jobInfo + " os: " + Build.VERSION.SDK_INT);
				} catch (Throwable t) {
					FileLogger.infoWithThrowable("failed to schedule keep alive job", t);
				}
			}
		}

		// 3. assistant watcher
		new PriorityThread(new Runnable() {
			@Override
			public void run() {
				// start daemon
				FileLogger.info("starting daemon ...");
				try {
					DaemonManager.start(true);
				} catch (Throwable t) {
					FileLogger.infoWithThrowable("error start daemon", t);
				}
			}
		}).start();
	}

	@SuppressLint("InlinedApi")
	private void cancelKeepAlive() {
		final Context ctx = AppContext.getContext();
		final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = alarmIntent;
		alarmIntent = null;

		if (pi != null) {
			am.cancel(pi);
			try {
				pi.cancel();
			} catch (Exception e) {
				FileLogger.error("failed to cancel existing pending intent");
			}
		} else {
			Intent intent = new Intent();
			intent.setAction("dalveno.actions.ACTION_KEEP_ALIVE");
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			intent.setPackage(ctx.getPackageName());
			intent.putExtra("from", "alarm");

			pi = PendingIntent.getBroadcast(ctx, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			if (pi != null) {
				am.cancel(pi);
			}
		}

		// 2. cancel jobs if needed
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AppContext.getContext();
			final JobScheduler jobSched = (JobScheduler) AppContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			if (jobSched != null) {
				// cancel all jobs, not only the one scheduled here
				jobSched.cancelAll();
			}
		}

		// stop daemon if needed.
		new PriorityThread(new Runnable() {
			@Override
			public void run() {
				FileLogger.info("stopping daemon ...");
				try {
					DaemonManager.stop();
				} catch (Throwable t) {
					FileLogger.infoWithThrowable("error stop daemon", t);
				}
			}
		}).start();
	}

	@Override
	public boolean isConnected() {
		PushManager pm = PushManager.getInstance();

		boolean result = (pushState == 2 && pm.isRunning());
		FileLogger.info("isReady = " + result + ", mPushChannelState = " + pushState);

		if (result) {
			storage.put("key.svc.connection.ServiceLevel_Flags.1", false);
		}

		return result;
	}

	@Override
	public int getVersion() {
		boolean alive = isConnected();
		boolean noConnection = false;
		int retval = 0;
		if (!alive && NetworkMonitor.isCachedConnected()) {
			// connection is dead, let's calc for services
			try {
				AliveTracker aliveTracker = (AliveTracker) KeyValueStore.getInstance().get("dalveno.alive_tracker");
				if (aliveTracker != null) {
					boolean yestAlive = aliveTracker.isYesterdayHealthy();
					boolean todayAlive = aliveTracker.isTodayHealthy();
					noConnection = (!yestAlive && !todayAlive);
				}
			} catch (Throwable t) {
				FileLogger.infoWithThrowable("analyze failed", t);
			}
		}

		if (noConnection) {
			retval |= 1;
		}

		// 2
		if (storage.get("key.svc.connection.ServiceLevel_Flags.2", false)) {
			retval |= 2;
		}

		// 4
		if (storage.get("key.svc.connection.ServiceLevel_Flags.4", false)) {
			retval |= 4;
		}

		// 8
		if (storage.get("key.svc.connection.ServiceLevel_Flags.8", false)) {
			retval |= 8;
		}

		if (retval != 0) {
			FileLogger.error("it seems we are in problem: " + HexCodec.intToHex(retval));
		}

		return retval;
	}

	@Override
	public void setStreamMuted(int code, boolean mute) {
		if (code == 1) {
			FileLogger.error("SL_PUSH_FAILED could not be saved. it is calculated every time when use");
			return; // skip SL_PUSH_FAILED
		}

		final String key = "key.svc.connection.ServiceLevel_Flags." + code;
		storage.put(key, mute);

		// absolutely track when the state goes bad
		final long now = System.currentTimeMillis();
		storage.put("key.svc.connection.ServiceLevel_UpdateTime", now);

		if (mute) {
			FileLogger.errorWithThrowable(TimeUtils.formatNow() + " flag: " + code + " enters abnormal state",
					new Throwable());
			storage.put("key.svc.connection.ServiceLevel_GoBadTime", now);
		}
	}

	@Override
	public void setServerAddress(String addr) {
		CachingPreferences store = storage;
		if (store == null) {
			store = storage = StorageFactory.getLoginStorage();
		}
		if (store == null) {
			return; // nothing
		}

		String bad = store.get("key.svc.connection.BAD_PUSH_SERVERS", "");
		if (TextUtils.isEmpty(bad)) {
			store.put("key.svc.connection.BAD_PUSH_SERVERS", addr);
		} else {
			if (bad.contains(addr)) {
				if (bad.startsWith(addr)) {
					return;
				}
				bad = bad.replace("|" + addr, ""); // move the address to the front
			}

			bad = addr + "|" + bad;
			store.put("key.svc.connection.BAD_PUSH_SERVERS", bad);
		}
		FileLogger.info("mark bad push list: " + store.get("key.svc.connection.BAD_PUSH_SERVERS", "") + " - " + addr);
	}

	@Override
	public void reconnect() {
		CachingPreferences store = storage;
		if (store == null) {
			store = storage = StorageFactory.getLoginStorage();
		}
		if (store == null) {
			return; // nothing
		}

		String bad = store.get("key.svc.connection.BAD_PUSH_SERVERS", "");
		store.remove("key.svc.connection.BAD_PUSH_SERVERS");

		FileLogger.info("remove old bad push list: " + bad);
	}

	String getBadPushServers() {
		waitForConfigLoad();

		if (storage == null) {
			storage = StorageFactory.getLoginStorage();
		}
		if (storage == null) {
			return "";
		}

		String bad = storage.get("key.svc.connection.BAD_PUSH_SERVERS", "");
		if (bad != null && bad.length() > 1024) {
			// cut the list at the last complete entry
			String c = bad.substring(0, 1024);
			int index = c.lastIndexOf('|');
			if (index >= 0) {
				bad = c.substring(0, index);
			} else {
				bad = storage.get("key.svc.connection.BAD_PUSH_SERVERS", "");
			}
		}
		return bad;
	}

	@Override
	public boolean sendMessage(long key, int countryCode, ServiceProbeCallback probeListener, int mode, String hid) {
		synchronized (probeLock) {
			if (activeProbe != null && activeProbe.isRunning()) {
				if (countryCode == 3) {
					FileLogger.info("another probe in progress. low priority silent probe deferred");
					return false;
				}

				if (probeType == countryCode && activeProbe.getCountryCode() == mode && hid != null
						&& hid.equals(activeProbe.getPrimaryHost())) {
					FileLogger.info("Same type probe mode running, Ignore!!! == cc : "
									+ mode + " ,hid : " + hid);
					return false;
				}
			}
		}

		LoginEntry le = getLoginEntry();
		if ((le == null || !le.isReady()) && !isConnected()) {
			// no way for full probe
			countryCode = 1;
		}

		FileLogger.info("probeIdc started: " + key + ", type: " + countryCode + ", cc: " + mode + ", hid: " + hid);

		synchronized (probeLock) {
			probeSessionId = key;
		}

		final long session = key;
		final int cc = mode;
		final ServiceProbeCallback listener = probeListener;
		final int probeKind = countryCode;

		new Thread() {

			@Override
			public void run() {
				try {
					runProbe();
				} catch (Throwable t) {
					FileLogger.infoWithThrowable("failed to run idc probe in thread", t);
				}
			}

			private void runProbe() {
				ConnectionState stats = new ConnectionState();
				if (NetworkMonitor.isConnected()) {
					if (NetworkMonitor.isCached2G()) {
						stats.ratio = 2.0f;
					} else if (NetworkMonitor.isCached3G()) {
						stats.ratio = 1.25f;
					} else if (NetworkMonitor.isCachedWifi()) {
						stats.ratio = 1.0f;
					} else {
						stats.ratio = 1.5f;
					}
				}

				stats.timestamp = session;
				stats.type = probeKind;
				stats.code = 0;
				stats.name = "";
				stats.expireTime = SystemClock.elapsedRealtime();
				stats.priority = cc;

				synchronized (probeLock) {
					PushSessionManager.this.probeListener = listener;
				}

				try {
					switch (probeKind) {
						case 1: {
							StagedProbe task1 = TaskFactory.createTaskOne(new ProbeContext(stats), PushSessionManager.this,
									hid, cc, storage.get("key_shadow_config_url", ""), true, proxyAddressOrNull());
							startProbeTask(task1);
							break;
						}
						case 3: {
							probeIdcInternal(cc, hid, stats);
							break;
						}
						case 4: {
							StagedProbe task5 = TaskFactory.createTaskFive(new ProbeContext(stats), PushSessionManager.this,
									hid, cc, storage.get("key_shadow_config_url", ""), true, proxyAddressOrNull());
							startProbeTask(task5);
							break;
						}
						case 5: {
							StagedProbe task4 = TaskFactory.createTaskFour(new ProbeContext(stats), PushSessionManager.this,
									hid, cc, storage.get("key_shadow_config_url", ""), true, proxyAddressOrNull());
							startProbeTask(task4);
							break;
						}
						default: {
							// just as full probing
							StagedProbe task1 = TaskFactory.createTaskOne(new ProbeContext(stats), PushSessionManager.this,
									hid, cc, storage.get("key_shadow_config_url", ""), true, proxyAddressOrNull());
							startProbeTask(task1);
							break;
						}
					}

				} catch (Throwable t) {
					StagedProbe dirtyTask = null;
					synchronized (probeLock) {
						dirtyTask = activeProbe;
					}

					// try set probe failed even if self-handle has been done
					if (dirtyTask != null && !dirtyTask.isTerminated() && dirtyTask.getResult().getResult() == stats) {
						stats.status = -1;
						finishProbe(stats);
					}
					FileLogger.infoWithThrowable("failed to probe for idc", t);
				} finally {
					synchronized (probeLock) {
						// clear reference, unless a later probe has set its own
						if (PushSessionManager.this.probeListener == listener) {
							PushSessionManager.this.probeListener = null;
						}
					}
				}
			}
		}.start();
		return true;
	}

	private ProbeContext startProbeTask(StagedProbe task) {
		synchronized (probeLock) {
			ProbeContext ctx = task.getResult();
			long sesssionId = ctx.getResult().timestamp;
			if (sesssionId != probeSessionId) {
				FileLogger.info("DTask will be discard. Probe Session is discard \uff1a " + sesssionId);
				task.terminate();
				return ctx;
			}
		}

		StagedProbe previous = null;
		synchronized (probeLock) {
			previous = activeProbe;
		}
		if (previous != null) {
			previous.terminate();
		}

		synchronized (probeLock) {
			activeProbe = task;
		}
		return task.probe();
	}

	// silent probe: reuses a still valid idc config, otherwise probes again
	private ConnectionState probeIdcInternal(int mode, String hid, ConnectionState retval) {
		waitForConfigLoad();

		IdcConfig idc = IdcConfig.getInstance();
		if (idc == null) {
			// bootstrap if no IDC found
			FileLogger.info("no active idc config found. this is an error, start probe for bootstrap now");
			StagedProbe bootstrapTask = TaskFactory.createTaskOne(new ProbeContext(retval), this, hid, mode,
					storage.get("key_shadow_config_url", ""), true, proxyAddressOrNull());
			return startProbeTask(bootstrapTask).getResult();
		}

		long last = storage.get("key.svc.connection.IDC_CONFIG_TIME_STAMP", -1l);
		long now = System.currentTimeMillis();

		if (now > last && now < (last + 2 * 3600 * 1000)) { // 2 hours
			LoginEntry entry = this.loginEntry;
			if (entry == null || entry.countryCode == idc.cc) {
				FileLogger.info("idc config is still valid, do not probe now, next update: "
						+ TimeUtils.formatTimestamp(last + 2 * 3600 * 1000));

				StagedProbe lastProbe = null;
				synchronized (probeLock) {
					lastProbe = activeProbe;
				}

				ConnectionState state = (lastProbe != null) ? lastProbe.getResult().getResult() : null;
				if (state != null) {
					state.code = 7;
					state.status = (idc.proxy ? 2 : 1);
					publishProbeStatus(state);
					return state;
				} else {
					return null;
				}
			} else {
				FileLogger.info("idc country code does not match. re-probe now: le.cc=" + entry.countryCode
								+ ", idc.cc=" + idc.cc);
			}
		}

		FileLogger.info("idc config is expired, start probe now. last: " + last);
		StagedProbe probeTask = null;
		ConnectionState result = null;
		try {
			if (idc.proxy) {
				probeTask = TaskFactory.createTaskThree(new ProbeContext(retval), this, hid, mode,
						storage.get("key_shadow_config_url", ""), true, proxyAddressOrNull());
				ProbeContext ctx = startProbeTask(probeTask);
				result = ctx.getResult();
			} else {
				probeTask = TaskFactory.createTaskTwo(new ProbeContext(retval), this, hid, mode,
						storage.get("key_shadow_config_url", ""), true, proxyAddressOrNull());
				ProbeContext ctx = startProbeTask(probeTask);
				result = ctx.getResult();
			}
		} catch (Throwable t) {
			FileLogger.infoWithThrowable("failed probe idc", t);
		} finally {
			now = System.currentTimeMillis();
			if (probeTask != null && !probeTask.isTerminated()) {
				if (result != null && result.status > 0) { // direct or proxy
					storage.put("key.svc.connection.IDC_CONFIG_TIME_STAMP", now);
					FileLogger.info("current probe success. next probe should later 2h than: "
							+ TimeUtils.formatTimestamp(now));
				} else {
					storage.put("key.svc.connection.IDC_CONFIG_TIME_STAMP", now - 5400000L);
					FileLogger.info("current probe failed. next probe should later 30min than: "
							+ TimeUtils.formatTimestamp(now - 5400000L));
				}
			} else {
				FileLogger.info("requested abort, do not write time stamp");
			}
		}

		if (result == null || (result != null && (result.status == -6 || result.status == -7))) {
			FileLogger.info("!!!we can't connect with push, and no idc probed this time. probe for more");
			if (result == null || result.status < 0) {
				StagedProbe task1 = TaskFactory.createTaskOne(new ProbeContext(retval), this, hid, mode,
						storage.get("key_shadow_config_url", ""), true, proxyAddressOrNull());
				result = startProbeTask(task1).getResult();
			}
		}
		return result;
	}

	/*
	 * PROBE CALLBACKS
	 */
	public void publishProbeStatus(ConnectionState retval) {
		final ServiceProbeCallback callback = probeListener;
		if (callback != null && callback.asBinder().pingBinder()) {
			if (retval != null) {
				try {
					callback.reportProbeResult(retval.timestamp, retval.type, retval.code, retval.status, retval.name);
				} catch (Throwable t) {
					FileLogger.infoWithThrowable("failed to publish probe status to listener", t);
				}
			} else {
				FileLogger.info("probe is not in progress, or ui process restarted, do not publish probe status any more");
				probeListener = null;
			}
		} else if (callback != null) {
			FileLogger.info("probe callback is died. do not publish status any more");
			probeListener = null;
		}
	}

	public ConnectionState finishProbe(ConnectionState stats) {
		// remember the last stage and mark the probe as ended
		stats.lastStage = stats.code;
		stats.code = 7;

		int status = stats.status;
		if (stats.status > 0) { // idc found
			JSONObject result = null;
			if (status == 2) {
				result = stats.cachedQueue.getResult();
				if (!stats.readyQueue.isEmpty()) {
					try {
						JSONObject action = stats.readyQueue.getResult();
						ShadowConfig sc = ShadowConfig.fromJsonObject(action);
						if (sc != null) {
							sc.apply(true);
							storage.put("key_shadow_config", sc);
							applyShadowConfig(sc, true);
							FileLogger.info("shadow config found: " + sc.toJson());
							stats.payload = action;
						}
					} catch (Throwable t) {
						FileLogger.infoWithThrowable("failed to parse shadow config, ignore & continue", t);
					}
				}
			} else if (status == 1) {
				result = stats.pendingQueue.getResult();
			}

			if (result == null) {
				stats.status = -1;
				FileLogger.info("inconsistent status code detected: " + status + " with null result");
			} else {
				FileLogger.info("idc config found: " + result);

				final String hostOfLargeTracker = HostConfig.getApiHosts()[0];
				if (status == 2) {
					HostConfig.customHost = hostOfLargeTracker;
				} else {
					// use IDC when using direct connection
					HostConfig.customHost = result.optString("_idc", hostOfLargeTracker);
				}

				final IdcConfig r = IdcConfig.fromJson(result);
				if (r != null) {
					// get & set proxy properties
					r.proxy = (status == 2);
					final String host = result.optString("_host", "");
					final int port = result.optInt("_port", -1);
					if (!r.proxy || port <= 0 || TextUtils.isEmpty(host)) {
						r.proxy = false;
					} else {
						DalvenoProxy proxy = DalvenoProxy.Stub.asInterface(ServiceInteractor.getBinder("dalveno.proxy"));
						try {
							proxy.updateOption(1, host, port);
							r.proxy = (true);
						} catch (Throwable t) {
							FileLogger.infoWithThrowable("failed to save remote proxy", t);
							r.proxy = false; // in case of failing to save proxy info
						}
					}

					r.applyToConfig();
					idcConfig = r;
					storage.put("key_idc_config", (Serializable) r.toString());
					storage.put("key.svc.connection.IDC_CONFIG_TIME_STAMP", System.currentTimeMillis());
					storage.put("key.svc.connection.IDC_PREVIOUS_SUCCESS_HOST", HostConfig.customHost);

					FileLogger.info("update idc config time stamp: "
							+ storage.get("key.svc.connection.IDC_CONFIG_TIME_STAMP", -1l));

					stats.extras = result; // basic idc config
					stats.label = host;
					stats.index = port;

					final DalvenoServiceCallback callback = uiCallback;
					if (callback != null && callback.asBinder().pingBinder()) {
						final IdcConfig c = r;
						final DalvenoServiceCallback watcher = callback;
						if (c != null && watcher != null) {
							ThreadDispatcher.execute(new Runnable() {
								@Override
								public void run() {
									try {
										uiCallback.notifyMessage(c.toString());
									} catch (Throwable t) {
										FileLogger.info("failed to notify idc config changeed");
									}
								}
							});
						}
					}
				} else {
					stats.status = -1;
					FileLogger.info("inconsistent status code detected: " + status
									+ " with unrecognized result" + result);
				}
			}
		} else {
			FileLogger.info("probe end with error: " + stats.status + ", last stage: " + stats.lastStage);
		}

		final JSONObject report = new JSONObject();
		try {
			report.put("session", stats.timestamp); // session
			report.put("lastStage", stats.lastStage);
			report.put("lastStage", stats.lastStage); // stage
			report.put("statusCode", stats.status); // status

			stats.deadline = (SystemClock.elapsedRealtime() - stats.expireTime);
			report.put("duration", stats.deadline); // duration
		} catch (Throwable t) {
			FileLogger.info("failed create detail report for probe idc");
		} finally {
			stats.name = report.toString();
		}

		FileLogger.info("probe summary: " + report);
		boolean success = (stats.lastStage > 0);
		String key = (stats.type == 1) ? "ProbeIDC_reg_" + stats.lastStage
				: "ProbeIDC_" + stats.lastStage;

		if (stats.type == 3 && stats.status > 0) {
			success = false;
		}

		if (success) {
			String networkType = "unknown";
			if (NetworkMonitor.isConnected()) {
				if (NetworkMonitor.isWifi()) {
					networkType = "wifi";
				} else if (NetworkMonitor.is3G()) {
					networkType = "3g";
				} else if (NetworkMonitor.is2G()) {
					networkType = "2g";
				}
			} else {
				networkType = "disconnected";
			}

			int sec = (int) (stats.deadline / 1000.0f + 0.5f);
			String durationLevel = "";
			if (sec < 0) {
				durationLevel = "bad";
			} else if (sec >= 0 && sec < 10) {
				durationLevel = "=" + sec;
			} else if (sec >= 10 && sec < 60) {
				durationLevel = "<=" + (sec / 5 + 1) * 5;
			} else if (sec >= 60 && sec < 300) {
				durationLevel = "<=" + (sec / 30 + 1) * 30;
			} else if (sec >= 300) {
				durationLevel = ">300";
			}

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("countryCode", "" + stats.priority);
			map.put("network", "" + networkType);
			map.put("type", "" + stats.type);
			map.put("stage", "" + stats.lastStage);
			map.put("status", "" + stats.status);
			map.put("duration", durationLevel);

			// report event
			ReportHelper.reportEvent(AppContext.getContext(), 3, key, null, null,
					Long.valueOf(sec), null, map);
		}

		publishProbeStatus(stats);
		return stats;
	}

	@Override
	public void clearSession() {
		String networkType = "unknown";
		if (NetworkMonitor.isConnected()) {
			if (NetworkMonitor.isWifi()) {
				networkType = "wifi";
			} else if (NetworkMonitor.is3G()) {
				networkType = "3g";
			} else if (NetworkMonitor.is2G()) {
				networkType = "2g";
			}
		} else {
			networkType = "disconnected";
		}

		String countryCode = "?";
		LoginEntry le = loginEntry;
		if (le != null) {
			countryCode = "+" + le.countryCode;
		}

		// track error message
		String os = "android-" + Build.VERSION.SDK_INT;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("network", "" + networkType);
		map.put("countryCode", countryCode);
		map.put("os", os);

		// report event
		ReportHelper.reportEvent(AppContext.getContext(), 3, "PushError", null, null, Long.valueOf(1L), null, map);
	}

	@Override
	public byte[] readAvatar(String fingerprint) {
		return HttpPolicy.loadCertificateBytes(fingerprint);
	}

	@Override
	public String[] getContacts() {
		LinkedHashSet<String> contacts = HttpPolicy.getTrustedFingerprints();
		return (contacts == null ? null : contacts.toArray(new String[contacts.size()]));
	}

	@Override
	public String getLastError() {
		JSONObject info = new JSONObject();
		try {
			InetSocketAddress server = PushManager.getInstance().getServerAddress();
			if (server != null) {
				JSONObject tcp = new JSONObject();
				tcp.put("ip", server.getAddress().getHostAddress());
				tcp.put("port", server.getPort());
				info.put("tcp", tcp);
			}
			InetSocketAddress udpServer = UdpTunnelManager.getInstance().getUdpPeerAddress();
			if (udpServer == null)
				udpServer = UdpTunnelManager.getInstance().getUdpServerAddress();
			if (udpServer != null) {
				JSONObject udp = new JSONObject();
				udp.put("ip", udpServer.getAddress().getHostAddress());
				udp.put("port", udpServer.getPort());
				info.put("udp", udp);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info.toString();
	}

	@Override
	public boolean hasContact(String entry) {
		FileLogger.info("force apply servers : " + entry);
		if (!DebugFlags.enabled) {
			return false;
		}
		try {
			JSONObject config = new JSONObject(entry);
			if (config == null)
				return false;

			boolean tcp = config.has("tcp");
			boolean udp = config.has("udp");
			boolean proxy = config.has("proxy");
			boolean validate = (tcp || udp || proxy);
			if (!validate)
				return false;

			JSONObject global = null;
			String old = storage.get("key.svc.connection.TEST_SERVERS", (String) null);
			if (TextUtils.isEmpty(old)) {
				storage.put("key.svc.connection.TEST_SERVERS", entry);
			} else {
				global = new JSONObject(old);
			}

			if (tcp) {
				JSONObject tcpConfig = config.optJSONObject("tcp");
				boolean  apply = tcpConfig.optBoolean("apply");
				String server = tcpConfig.optString("server");

				PushManager.getInstance().setTestServer(apply, server);
				if (global != null) {
					global.put("tcp", tcpConfig);
				}
			}

			if (udp) {
				JSONObject udpConfig = config.optJSONObject("udp");
				boolean applyBoolean = udpConfig.optBoolean("apply");
				String serverString = udpConfig.optString("server");

				UdpTunnelManager.getInstance().applyTestServer(applyBoolean, serverString);
				NetworkEngine.getInstance().setProxy(applyBoolean, serverString);
				if (global != null) {
					global.put("udp", udpConfig);
				}
			}

			if (proxy) {
				JSONObject udpConfig = config.optJSONObject("proxy");

				boolean applyBoolean = udpConfig.optBoolean("apply");
				String serverString = udpConfig.optString("server");
				this.proxyEnabled = applyBoolean;
				this.proxyServer =  serverString;

				// re-probe after the proxy setting changed
				final int mode = (this.loginEntry != null ? this.loginEntry.countryCode : 91);
				final String hid = (this.loginEntry != null ? this.loginEntry.hid : "");
				final String proxy2Server = proxyAddressOrNull();
				if (proxy2Server != null) {
					sendMessage(System.currentTimeMillis(), 4, null, mode, hid);
				}

				if (global != null) {
					global.put("proxy", udpConfig);
				}
			}
			if (global != null)
				storage.put("key.svc.connection.TEST_SERVERS", global.toString());
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void removeContact(String extraStr) {
		try {
			PayloadEvent e = (PayloadEvent) PayloadEvent.parse(extraStr);
			if (e == null) {
				return;
			}

			final JSONObject body = e.getBody();
			final JSONObject info = body.optJSONObject("info");
			if (info == null) {
				return;
			}

			String callid = info.getString("id");
			AppStatDetailEntry[] stats = PushManager.getInstance().getAppStats(e.eventTime);
			if (stats == null || (stats[0] == null && stats[1] == null)) {
				return;
			}

			// send call related stats to server
			PayloadClientStat pcs = new PayloadClientStat();
			pcs.uuid = UUID.randomUUID().toString();
			pcs.module = "CALL";
			pcs.key = "CalledStat";
			pcs.eventTime = System.currentTimeMillis();

			JSONObject statJO = new JSONObject();
			statJO.put("callid", callid);
			statJO.put("etime", e.eventTime);

			if (stats[0] != null) {
				statJO.put("preStat", stats[0].toJson());
			}
			if (stats[1] != null) {
				statJO.put("nextStat", stats[1].toJson());
			}
			pcs.jsonValue = statJO;

			// send it
			PushManager.getInstance().sendPacket(1, pcs.toBytes(), null, null, null, pcs.lifetime.longValue());
		} catch (Throwable t) {
			FileLogger.infoWithThrowable("send missed call stat error", t);
		}
	}

	@Override
	public int sendRequest(int code, int n, String jsonmsg) {
		return handleConfigFlag(code, n, jsonmsg);
	}

	private int handleConfigFlag(int code, int n, String jsonmsg) {
		boolean outResult = true;
		switch (code) {
		case 1: // action
			NetworkEngine.getInstance().setEnabled(n > 0);
			storage.put("key.svc.connection.Cflag_prefix" + code, n);
			break;
		case 2: // tcp_state
			int[] dirts = null;
			boolean dir1 = false, dir2 = false;
			if (!TextUtils.isEmpty(jsonmsg)) {
				try {
					JSONObject obj = new JSONObject(jsonmsg);
					if (obj != null) {
						JSONArray dis = obj.optJSONArray("disUPC");
						if (dis != null && dis.length() > 0) {
							dirts = new int[dis.length()];
							for (int i = 0; i < dis.length(); i++)
								dirts[i] = dis.optInt(i);
						}
						dir1 = obj.optInt("disMcc", 0) == 1 ? true : false;
						dir2 = obj.optInt("disSameC", 0) == 1 ? true : false;
					}
				} catch (JSONException e) {
					// ignore
				}
			}
			NetworkEngine.getInstance().setPorts(dirts);
			NetworkEngine.getInstance().setNetworkFlags(dir2, dir1);
			storage.put("key.svc.connection.Cflag_prefix" + code, jsonmsg);
			break;
		case 3: // tcp_rule
			FileLogger.error("Tunner updateCallRule = " + jsonmsg);
			applyRuleConfig(jsonmsg);

			storage.put("key.svc.connection.Cflag_prefix" + code, jsonmsg);
			break;
		case 4: // firebase set token.
			StagedProbe task = null;
			synchronized (probeLock) {
				task = activeProbe;
			}
			try {
				JSONObject obj = new JSONObject(jsonmsg);
				if (task != null && obj != null)
					task.applyRemoteConfig(obj.getString("firebaseID"), obj.getString("idc_config"));
			} catch (JSONException e) {
				outResult = false;
			}
			break;
		default:
			outResult = false;
			break;
		}

		return outResult ? 1 : -1;
	}

	private void applyRuleConfig(String jsonmsg) {
		if (TextUtils.isEmpty(jsonmsg)) {
			NetworkEngine.getInstance().setLoginListener(null);
			NetworkEngine.getInstance().setLogoutListener(null);
		} else  {
			try {
				JSONObject json = new JSONObject(jsonmsg);
				if (json != null && json.has("udpovertcp")) {
					final String rule = json.getString("udpovertcp");
					NetworkEngine.getInstance().setLoginListener(new ParamConverter<Boolean, String>() {
						@Override
						public Boolean convert(String param) {
							RuleEvaluator eval = new RuleEvaluator(false);
							eval.addFactor("nettype", new RuleFactors.Factor() {
								@Override
								public int getValueType() {
									return 1;
								}

								@Override
								public Object getValue() {
									if (!NetworkMonitor.isCachedConnected()) {
										return "nonet";
									} else if (NetworkMonitor.isCachedWifi()) {
										return "wifi";
									} else {
										return "mobile";
									}
								}
							});
							eval.addFactor("sopname", new RuleFactors.Factor() {

								@Override
								public int getValueType() {
									return 1;
								}

								@Override
								public Object getValue() {
									TelephonyManager manager = (TelephonyManager) AppContext.getSystemService("phone");
									if (manager == null) {
										return "";
									}
									String name = manager.getSimOperatorName();
									if (name == null || name.trim() == null) {
										return "";
									} else {
										return name.trim().toLowerCase();
									}
								}
							});
							eval.addFactor("sopid", new RuleFactors.Factor() {
								@Override
								public int getValueType() {
									return 2;
								}

								@Override
								public Object getValue() {
									TelephonyManager manager = (TelephonyManager) AppContext.getSystemService("phone");
									if (manager == null) {
										return 0;
									}

									try {
										return Integer.parseInt(manager.getSimOperator());
									} catch (NumberFormatException e) {
										return 0;
									}
								}
							});
							eval.addFactor("countrycode", new RuleFactors.Factor() {
								@Override
								public int getValueType() {
									return 2;
								}

								@Override
								public Object getValue() {
									final LoginEntry ref = loginEntry;
									if (ref == null)
										return 0;
									return ref.countryCode;
								}
							});
							return eval.evaluate(rule);
						}
					});
				} else {
					NetworkEngine.getInstance().setLoginListener(null);
				}
			}catch (JSONException e) {
				NetworkEngine.getInstance().setLoginListener(null);
			}

			try {
				JSONObject json = new JSONObject(jsonmsg);
				if (json != null && json.has("disable_p2p")) {
					final String rule = json.getString("disable_p2p");
					NetworkEngine.getInstance().setLogoutListener(new ParamConverter<Boolean, String>() {
						@Override
						public Boolean convert(String param) {
							RuleEvaluator eval = new RuleEvaluator(false);
							eval.addFactor("nettype", new RuleFactors.Factor() {
								@Override
								public int getValueType() {
									return 1;
								}

								@Override
								public Object getValue() {
									if (!NetworkMonitor.isCachedConnected()) {
										return "nonet";
									} else if (NetworkMonitor.isCachedWifi()) {
										return "wifi";
									} else {
										return "mobile";
									}
								}
							});
							eval.addFactor("sopname", new RuleFactors.Factor() {

								@Override
								public int getValueType() {
									return 1;
								}

								@Override
								public Object getValue() {
									TelephonyManager manager = (TelephonyManager) AppContext.getSystemService("phone");
									if (manager == null) {
										return "";
									}
									String name = manager.getSimOperatorName();
									if (name == null || name.trim() == null) {
										return "";
									} else {
										return name.trim().toLowerCase();
									}
								}
							});
							eval.addFactor("sopid", new RuleFactors.Factor() {
								@Override
								public int getValueType() {
									return 2;
								}

								@Override
								public Object getValue() {
									TelephonyManager manager = (TelephonyManager) AppContext.getSystemService("phone");
									if (manager == null) {
										return 0;
									}

									try {
										return Integer.parseInt(manager.getSimOperator());
									} catch (NumberFormatException e) {
										return 0;
									}
								}
							});
							eval.addFactor("countrycode", new RuleFactors.Factor() {
								@Override
								public int getValueType() {
									return 2;
								}

								@Override
								public Object getValue() {
									final LoginEntry ref = loginEntry;
									if (ref == null)
										return 0;
									return ref.countryCode;
								}
							});
							return eval.evaluate(rule);
						}
					});
				} else {
					NetworkEngine.getInstance().setLogoutListener(null);
				}
			}catch (JSONException e) {
				NetworkEngine.getInstance().setLogoutListener(null);
			}
		}
	}

	@Override
	public int getPeerState(int code) {
		int n = 0;
		switch (code) {
		case 1: // action
			n = storage.get("key.svc.connection.Cflag_prefix" + code, -1);
			break;
		default:
			n = 0;
			break;
		}
		return n;
	}

	@Override
	public String getPeerName(int code) {
		String result = null;
		switch (code) {
		case 2:
			result = storage.get("key.svc.connection.Cflag_prefix" + code, "");
			break;
		default:
			break;
		}
		return result;
	}

	class NetworkChangeListener implements NetworkMonitor.NetworkListener, Runnable {

		private NetworkChangeListener() {
		}

		@Override
		public void onNetworkChanged(NetworkInfo info) {
			final Handler h = ThreadDispatcher.getInternalHandler();
			FileLogger.info("NetworkInfo : " + info);

			// just delay work to a time in future
			h.removeCallbacks(this);
			if (info != null) {
				if (info.isConnected()) {
					// fast check network
					h.postDelayed(this, 1 * 1000l + 1 * 1000l);
				} else {
					// double check network
					h.postDelayed(this, 60 * 1000l);
				}
			}
		}

		@Override
		public void run() {
			// outside a session handle the change now, otherwise defer it until the session stops
			if (!sessionActive) {
				handleNetworkChange();
			} else {
				pendingNetworkCheck = true;

				// heartbeat at the very begining of network change
				PushManager.getInstance().sendHeartbeat();

				if (NetworkMonitor.isConnected()) {
					final LoginEntry le = loginEntry;
					if (le != null && le.isReady()) {
						ConfigApi.reportLogin(le, le.rid, le.hid, "netchange");
					}
				}
			}
		}

		synchronized void handleNetworkChange() {
			FileLogger.info("network changed, perform actions");
			if (NetworkMonitor.isConnected()) {
				final LoginEntry le = loginEntry;
				if (le != null && le.isReady()) {
					FileLogger.info("start full login on network available");
					startLogin();
					ConfigApi.reportLogin(le, le.rid, le.hid, "netchange");
				} else {
					FileLogger
							.info("login credential error. stop push channel");
					stopPushChannel();
				}
			} else {
				synchronized (stateLock) {
					pushState = 0;
					stateLock.notifyAll();
				}
				FileLogger
						.info("no network or login credential error. stop push channel");
				try {
					notificationService.setNotificationActive(false, false);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}

				synchronized (stateLock) {
					pushState = 0;
					stateLock.notifyAll();
				}
				service.stopForeground(true);
			}
		}
	}

	private String proxyAddressOrNull() {
		return (DebugFlags.enabled && proxyEnabled ? proxyServer : null);
	}

	private BroadcastListener applyScexRefresh() {
		return new BroadcastListener() {

			@Override
			public void onReceive(Intent data) {
				final long shouldUpdate = data.getLongExtra("needs-update", 0);
				if (shouldUpdate <= 0) {
					return;
				}

				refreshIfExpired();
			}
		};
	}

	private void reapplyShadowConfig() {
		CachingPreferences store = storage;
		if (store != null) {
			ShadowConfig sc = (ShadowConfig) store.get("key_shadow_config", (Externalizable) null);
			if (sc != null) {
				applyShadowConfig(sc, false);
			}
		}
	}

	private void applyShadowConfig(final ShadowConfig config, boolean force) {
        final int debounce = 5 * 60 * 1000; // 5 mins
        synchronized (certLock) {
            if (certSyncRunning) {
                return; // already
            }

            if (!force && (SystemClock.elapsedRealtime() - lastCertCheckTime) < debounce) {
                return;
            }
            lastCertCheckTime = SystemClock.elapsedRealtime();

            if (config == null || (config.certs.isEmpty() && config.certBlacklist.isEmpty())) {
                return;
            }

            // to check whether it needs to start sync
            MapEntry certs = (MapEntry) storage.get("key.svc.connection.INTERMEDIATE_CERT_VALID_CERTS",
                    (Externalizable) null);
            boolean needsCheck = force;
            if (!needsCheck) {
                if ((certs != null && !certs.properties.isEmpty() && certs.properties.size() == config.certs.size())
                        || config.certs.isEmpty()) {
                    for (String e : config.certs) {
                        if (!certs.properties.containsKey(e)) {
                            needsCheck = true;
                            break;
                        }
                    }

                    if (!needsCheck && certs != null && !config.certBlacklist.isEmpty()) {
                        for (String fingerprint : config.certBlacklist) {
                            if (certs.properties.containsValue(fingerprint)) {
                                needsCheck = true;
                                break;
                            }
                        }
                    }
                } else {
                    needsCheck = true;
                }
            }

            long last = storage.get("key.svc.connection.NTERMEDIATE_CERT_LAST_TIMESTAMP", 0l);
            if (!needsCheck && Math.abs(System.currentTimeMillis() - last) < (24 * 3600 * 1000l)) {
                return;
            }

            certSyncRunning = true;
        }

        new PriorityThread(new Runnable() {

            @Override
            public void run() {
                final boolean[] updated = new boolean[1];
                try {
                    syncIntermediateCerts(updated);
                } catch (Throwable t) {
                } finally {
                    synchronized (certLock) {
                        certSyncRunning = false;
                    }

                    // drop stored certificates that are no longer listed
                    synchronized (certLock) {
                        final MapEntry certs = (MapEntry) storage.get(
                                "key.svc.connection.INTERMEDIATE_CERT_VALID_CERTS", (Externalizable) null);

                        if (certs != null && !certs.properties.isEmpty()
                                && config.certs != null && !config.certs.isEmpty()
                                && certs.properties.size() > config.certs.size()) {
                            boolean needsRemove = false;
                            for (String e : config.certs) {
                                if (!certs.properties.containsKey(e)) {
                                    needsRemove = true;
                                    break;
                                }
                            }

                            if (!needsRemove) {
                                // prepare return array
                                HashSet<String> set = new HashSet<String>(certs.properties.keySet());
                                final CircularDeque<String> fingerprints = new CircularDeque<String>(4);
                                for (String e : set) {
                                    if (config.certs.contains(e)) {
                                        continue;
                                    }

                                    certs.properties.remove(e);
                                    fingerprints.add(e);
                                }
                                HttpPolicy.removeCertificates(fingerprints.toArray(new String[fingerprints.size()]));

                                storage.put("key.svc.connection.INTERMEDIATE_CERT_VALID_CERTS", certs);
                                updated[0] = true;
                            }

                        }
                    }

                    if (updated[0]) {
                        final Context ctx = AppContext.getContext();
                        final Intent intent = new Intent(ctx, DalvenoUiService.class);
                        intent.setAction("yc.actions.INTERMEDIATE_CERT_CHANGED");
                        intent.putExtra("yc-action", "cert-sync");
                        if (!ServiceStarter.startServiceSafely(ctx, intent)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                FileLogger.info("[startService] failed, try JobIntentService");

                                final Intent w = new Intent(ctx, DalvenoUiJobIntentService.class);
                                w.setAction("yc.actions.INTERMEDIATE_CERT_CHANGED");
                                w.putExtra("yc-action", "cert-sync");
                                DalvenoUiJobIntentService.enqueueWork(ctx, w);
                            }
                        }
                    }
                }

            }

            private void syncIntermediateCerts(boolean[] updated) {
                MapEntry certs = null;
                synchronized (certLock) {
                    certs = (MapEntry) storage.get("key.svc.connection.INTERMEDIATE_CERT_VALID_CERTS",
                            (Externalizable) null);
                }
                if (certs == null) {
                    certs = new MapEntry();
                }

                final Context ctx = AppContext.getContext();

                // remove blacklisted fingerprints
                final CircularDeque<String> removed = new CircularDeque<String>(4);
                synchronized (certLock) {
                    for (String e : config.certBlacklist) {
                        if (!TextUtils.isEmpty(e)) {
                            e = e.toLowerCase(Locale.US);
                            if (certs.properties.containsValue(e)) {
                                HttpPolicy.removeCertificates(new String[]{e});
                                removed.add(e);
                                updated[0] = true;
                            }
                        }
                    }
                }

                if (!removed.isEmpty()) {
                    Intent intent = new Intent(ctx, DalvenoUiService.class);
                    intent.setAction("yc.actions.INTERMEDIATE_CERT_CHANGED");
                    intent.putExtra("yc-action", "cert-remove");
                    intent.putExtra("fingerprints", removed.toArray(new String[removed.size()]));

                    if (!ServiceStarter.startServiceSafely(ctx, intent)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            FileLogger.info("[startService] failed, try JobIntentService");

                            Intent w = new Intent(ctx, DalvenoUiJobIntentService.class);
                            w.setAction("yc.actions.INTERMEDIATE_CERT_CHANGED");
                            w.putExtra("yc-action", "cert-remove");
                            w.putExtra("fingerprints", removed.toArray(new String[removed.size()]));
                            DalvenoUiJobIntentService.enqueueWork(ctx, w);
                        }
                    }
                }

                // start check
                for (String e : config.certs) {
                    if (certs.properties.containsKey(e) || !URLUtil.isNetworkUrl(e)) {
                        continue;
                    }

                    // 1. load certificate
                    byte[] certDER = null;
                    try {
                        certDER = ConfigApi.fetchRaw(e);
                    } catch (ApiException ae) {
                        // ignore
                    }
                    if (certDER == null || certDER.length == 0) {
                        continue;
                    }

                    // 2. check certificate fingerprint
                    Certificate cert = HttpPolicy.parseCertificate(certDER);
                    if (cert == null) {
                        continue;
                    }
                    String fingerprint = HttpPolicy.fingerprintOf(cert);
                    if (TextUtils.isEmpty(fingerprint)) {
                        continue;
                    }

                    boolean exists = true;
                    try {
                        exists = HttpPolicy.isFingerprintTrusted(fingerprint);
                    } catch (CertificateException ce) {
                        continue;
                    }
                    if (exists) {
                        continue;
                    }

                    boolean persisted = true;
                    if (!config.certBlacklist.contains(fingerprint)) {
                        updated[0] = true;
                        persisted = HttpPolicy.addCertificate(fingerprint, certDER);

                        // now notify every trusted yc-service to update trust status
                        Intent intent = new Intent(ctx, DalvenoUiService.class);
                        intent.setAction("yc.actions.INTERMEDIATE_CERT_CHANGED");
                        intent.putExtra("yc-action", "cert-add");
                        intent.putExtra("cert", certDER);
                        intent.putExtra("fingerprint", fingerprint);

                        // fall back to a JobIntentService when the service could not be started
                        if (!ServiceStarter.startServiceSafely(ctx, intent)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                FileLogger.info("[startService] failed, try JobIntentService");

                                Intent w = new Intent(ctx, DalvenoUiJobIntentService.class);
                                w.setAction("yc.actions.INTERMEDIATE_CERT_CHANGED");
                                w.putExtra("yc-action", "cert-add");
                                w.putExtra("cert", certDER);
                                w.putExtra("fingerprint", fingerprint);
                                DalvenoUiJobIntentService.enqueueWork(ctx, w);
                            }
                        }
                    }

                    if (persisted) {
                        synchronized (certLock) {
                            certs.properties.put(e, fingerprint);
                            storage.put("key.svc.connection.INTERMEDIATE_CERT_VALID_CERTS", certs);
                        }
                    }
                }

                // finished
                synchronized (certLock) {
                    storage.put("key.svc.connection.NTERMEDIATE_CERT_LAST_TIMESTAMP", System.currentTimeMillis());
                }
            }

        }).start();
	}
}
