/*
 * A long-running Android service that owns a ServicePortal, hands it to binding clients, and on
 * each start command checks the push login and the user-activity time. onCreate stores the
 * instance statically, resolves the foreground-control methods by reflection and builds the portal
 * on a new thread. ensurePortal is synchronized, so that thread, onBind, onStartCommand and the
 * login worker all share one portal. At most one login-check thread is tracked in loginThread at a
 * time. onDestroy queues a new start of this service before leaving the foreground.
 */
package com.dalveno.svc;

import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.CachingPreferences;
import ai.evroza.videochat.NetworkMonitor;
import ai.evroza.videochat.NotificationManagers;
import ai.evroza.videochat.PackageHelper;
import ai.evroza.videochat.PreferenceService;
import ai.evroza.videochat.PushSessionManager;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ServiceLocator;
import ai.evroza.videochat.ServicePortal;
import ai.evroza.videochat.ServiceStarter;
import ai.evroza.videochat.StorageFactory;
import ai.evroza.videochat.ThreadDispatcher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.library.entry.LoginEntry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DalvenoService extends Service {

	/**
	 * Public and static, this field is set in onCreate and again on every ensurePortal call.
	 */
	public static DalvenoService instance = null;

	/**
	 * These are the parameter lists used to find startForeground, stopForeground and setForeground
	 * by reflection.
	 */
	private static final Class<?>[] setForegroundSignature = new Class[]{boolean.class};
	private static final Class<?>[] startForegroundSignature = new Class[]{int.class, Notification.class};
	private static final Class<?>[] stopForegroundSignature = new Class[]{boolean.class};
	private NotificationManager notificationManager;
	private Method setForegroundMethod;
	private Method startForegroundMethod;
	private Method stopForegroundMethod;
	/**
	 * The field is non-null while a login check runs; the worker clears it in its finally block,
	 * and onStartCommand reads it to avoid starting a second worker.
	 */
	Thread loginThread = null;


	ServicePortal portal = null;

	@Override
	public IBinder onBind(Intent intent) {
		FileLogger.debug("SVC bind: " + intent);
		return ensurePortal();
	}


	/**
	 * These argument arrays are reused across calls, and each compat method fills their slots just
	 * before invoking.
	 */
	private Object[] setForegroundArgs = new Object[1];
	private Object[] startForegroundArgs = new Object[2];
	private Object[] stopForegroundArgs = new Object[1];

	/**
	 * Errors thrown by the target and access failures are logged and dropped, so callers carry on
	 * as if the call succeeded.
	 */
	private void invokeSafely(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
			Log.w("ApiDemos", "Unable to invoke method", e);
		} catch (IllegalAccessException e) {
			Log.w("ApiDemos", "Unable to invoke method", e);
		}
	}

	public void startForegroundCompat(int id, Notification notification) {
		// When startForeground was found, it gets the id and notification; otherwise the code
		// falls back to setForeground(true) and posts the notification itself.
		if (this.startForegroundMethod != null) {
			this.startForegroundArgs[0] = Integer.valueOf(id);
			this.startForegroundArgs[1] = notification;
			invokeSafely(this.startForegroundMethod, this.startForegroundArgs);
		} else {
			this.setForegroundArgs[0] = Boolean.valueOf(true);
			invokeSafely(this.setForegroundMethod, this.setForegroundArgs);

			this.notificationManager.notify(id, notification);
		}
	}

	/**
	 * Both branches also clear notification 0 through NotificationManagers, in addition to the id passed in.
	 */
	public void stopForegroundCompat(int id) {
		if (this.stopForegroundMethod != null) {
			this.stopForegroundArgs[0] = Boolean.valueOf(true);
			invokeSafely(this.stopForegroundMethod, this.stopForegroundArgs);
			NotificationManagers.cancelNotificationById(0);
		} else {
			this.notificationManager.cancel(id);
			this.setForegroundArgs[0] = Boolean.valueOf(false);
			invokeSafely(this.setForegroundMethod, this.setForegroundArgs);
			NotificationManagers.cancelNotificationById(0);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		FileLogger.info("SVC create: " + this);
		DalvenoService.instance = this;

		// This must run before any foreground compat call, since those calls read the Method
		// fields it sets.
		initForegroundMethods();

		// Preferences are initialized before this thread builds the portal, but onBind or
		// onStartCommand may reach ensurePortal first and build it.
		new Thread() {
			@Override
			public void run() {
				StorageFactory.initPreferences(DalvenoService.this);
				DalvenoService.this.ensurePortal();
			}
		}.start();
	}

	void initForegroundMethods() {
		this.notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
		try {
			// If startForeground or stopForeground is missing, both are cleared and setForeground
			// is looked up instead; if that is missing too, IllegalStateException propagates out
			// of onCreate.
			this.startForegroundMethod = getClass().getMethod(
					"startForeground", startForegroundSignature);
			this.stopForegroundMethod = getClass().getMethod(
					"stopForeground", stopForegroundSignature);
		} catch (NoSuchMethodException e) {
			this.stopForegroundMethod = null;
			this.startForegroundMethod = null;
			try {
				this.setForegroundMethod = getClass().getMethod(
						"setForeground", setForegroundSignature);
			} catch (NoSuchMethodException e2) {
				throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		/* check prerequisites */
		if (intent != null && DalvenoApplication.debugEnabled) {
			FileLogger.info("SVC start: " + startId + " " + intent.toUri(0) + " - " + loginThread);
		}

		/* init process */
		ensurePortal();

		// The login check is attempted only while NetworkMonitor reports a connection.
		if(NetworkMonitor.isConnected()){
			// When a previous check is still running, it is sent an interrupt and no new thread
			// starts on this call.
			if(loginThread == null){
				try{
					loginThread = new Thread(){
						public void run(){
							try {
								checkLogin();
							}catch (Throwable e){
								FileLogger.errorWithThrowable("unable to ensure service login", e);
							}finally {
								// The field is cleared whether the check returns normally, returns
								// early or throws, so a later start command can launch another
								// check.
								loginThread = null;
							}
						}

						public void checkLogin() {
							ServicePortal portal = ensurePortal();
							if (portal == null) {
								return;
							}

							PushSessionManager pushSvc = (PushSessionManager) ServiceLocator.getConnection();
							if (pushSvc == null) {
								return;
							}

							LoginEntry loginEntry = pushSvc.getLoginEntry();
							// A ready login whose push link is offline while the network is up is
							// logged as broken, and endCall is invoked with its rid.
							if(loginEntry != null && loginEntry.isReady() &&
									NetworkMonitor.isConnected() && pushSvc.isPushOnline() == false)
							{
								FileLogger.info("found broken push link. retry now");
								pushSvc.endCall(loginEntry.rid);
							}

							// The not-registered report runs only when there is no login or it
							// needs reauthorization, once the install is more than a day old, and
							// at most once a day.
							if(loginEntry == null || loginEntry.needsReauth()){
								CachingPreferences prefs = ServiceLocator.getGlobalPreferences();
								if(prefs != null){
									long install = PackageHelper.getInstallTime();
									long now = System.currentTimeMillis();
									// 24 * 3600 * 1000l is one day in milliseconds, 86,400,000.
									if (install + 24 * 3600 * 1000l < now) {
										long lastReport = prefs.getLong("dalveno.kvs.service.internal.REGISTER_REMINDER", 0l);
										// A stored time that is negative or later than now counts
										// as stale, so a clock change cannot block the report; for
										// example, a report 25 hours ago passes the check and one
										// 1 hour ago does not.
										if (lastReport < 0l ||
												lastReport > now ||
												lastReport + 24 * 3600 * 1000l < now){
											try{
												Intent it = new Intent(DalvenoService.this, DalvenoUiService.class);
												it.setAction("dalveno.actions.REPORT_NOT_REGISTERED");
												it.setPackage(PackageHelper.getPackageName2());
												boolean res = ServiceStarter.startServiceSafely(DalvenoService.this, it);
												// On Android O and later a plain start can fail for
												// a background app, so the same action is enqueued
												// through the job-intent service instead.
												if(!res && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
													FileLogger.info("[startService] failed, try JobIntentService");
													Intent it2 = new Intent(DalvenoService.this, DalvenoUiJobIntentService.class);
													it2.setAction("dalveno.actions.REPORT_NOT_REGISTERED");
													it2.setPackage(PackageHelper.getPackageName2());
													DalvenoUiJobIntentService.enqueueWork(DalvenoService.this, it2);
												}
											}catch (Throwable t){
												FileLogger.infoWithThrowable("failed to report not reg", t);
											}finally {
												// The reminder time is saved even when the report
												// failed to start, so the next attempt waits another
												// day.
												prefs.putLong("dalveno.kvs.service.internal.REGISTER_REMINDER", now);
											}
										}
									}
								}
							}
						}
					};
					loginThread.start();
				}catch (Throwable t){
					FileLogger.infoWithThrowable("could not create thread to wait login. ignore error", t);
				}
			}else{
				FileLogger.info("previous check login not completed");
				try {
					if (loginThread != null) {
						loginThread.interrupt();
					}
				}catch (Throwable t){
					FileLogger.infoWithThrowable("interrupt check login thread error", t);
				}
			}
		}

		// The activity-time update runs on every start command, off the calling thread, and reads
		// the portal field when it executes.
		ThreadDispatcher.execute(new Runnable() {
		    @Override
		    public void run() {
			    /* update last user active time */
			    updateUserActiveTime(portal);
		    }
		});
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		FileLogger.info("SVC destroy: " + this);

		/* restart myself */
		ThreadDispatcher.executeIo(new Runnable() {
			@Override
			public void run() {
				// Queued on the IO dispatcher, this intent tagged "self-restart" asks for a new
				// start of this service after destruction.
				Intent it = new Intent(DalvenoService.this, DalvenoService.class);
				it.putExtra("from", "self-restart");
				ServiceStarter.startServiceSafely(DalvenoService.this, it);
			}
		});

		/* stop if under foreground */
		stopForegroundCompat(R.id.b5k);
	}

	/**
	 * Being synchronized makes every concurrent caller get the same portal, and registerServices
	 * runs once, on whichever thread creates it.
	 */
	synchronized ServicePortal ensurePortal() {
		DalvenoService.instance = this;

		if (portal == null) {
			portal = new ServicePortal(this);
			portal.registerServices();
		}
		return portal;
	}

	public ServicePortal getPortal() {
		return ensurePortal();
	}

	/**
	 * Stores the current time when none is recorded; once more than 72 hours have passed, it wakes
	 * the UI notification action and stores the current time again. Example: stored at hour 0, a
	 * check at hour 73 fires and stores hour 73, while a check at hour 50 changes nothing.
	 */
	void updateUserActiveTime(ServicePortal svcPortal) {
		if (svcPortal == null) {
			FileLogger.info(" svcPortal is null!");
			return;
		}
		// The global preference service is obtained from the portal's binder and wrapped with its
		// Stub.asInterface.
		PreferenceService prefSvc = PreferenceService.Stub.asInterface(svcPortal.getService("dalveno.preference.global"));
		if (prefSvc != null) {
			try {
				boolean bHit24 = false;
				long lastActive = prefSvc.getLong("pref_dalveno_user_active_last_time", -1);
				if (lastActive == -1) {
					bHit24 = true;
					lastActive = System.currentTimeMillis();
				} else {
					if (System.currentTimeMillis() > lastActive + 72 * 3600 * 1000l) {
						bHit24 = true;
						startUiService("action.wake.ui.notification");
						lastActive = System.currentTimeMillis();
					}
				}
				if (bHit24) {
					prefSvc.putLong("pref_dalveno_user_active_last_time", lastActive);
				}
			} catch (Throwable t) {
				FileLogger.infoWithThrowable("get last time from SvcPreference fail!", t);
			}
		}
	}

	/**
	 * Tries a direct start first and, on Android O and later, enqueues the same action on the
	 * job-intent service if that start fails.
	 */
	private static void startUiService(String action) {
		Context context = AppContext.getContext();
		Intent it = new Intent(context, DalvenoUiService.class);
		it.setAction(action);
		it.setPackage(context.getPackageName());
		boolean res = ServiceStarter.startServiceSafely(context, it);
		if(!res && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			FileLogger.info("[startService] failed, try JobIntentService");
			Intent it2 = new Intent(context, DalvenoUiJobIntentService.class);
			it2.setAction(action);
			it2.setPackage(context.getPackageName());
			DalvenoUiJobIntentService.enqueueWork(context, it2);
		}
	}
}
