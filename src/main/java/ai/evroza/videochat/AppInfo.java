/*
 * Answers questions about this app and the device state around it through the system package,
 * activity, keyguard and power services, reached via AppContext. Package version and install times
 * are loaded together on first use by loadPackageInfo and kept in static fields. The build-time
 * text and the signing certificate are likewise cached after they are first computed. Foreground
 * detection works through layered fallbacks: running tasks first, then the reflectively read
 * current activity, then running process records.
 */
package ai.evroza.videochat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.ArrayMap;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * 
 * App的基本信息，如包名、版本号之类的
 * 
 */
public class AppInfo {

	/**
	 * Fetched lazily by ensurePackageManager; the methods that read this field call that first.
	 */
	static PackageManager packageManager;

	/**
	 * Receives PackageInfo.versionCode and is returned by getVersionCode; -1 means not yet loaded.
	 */
	static int installTime = -1;
	static String versionName;
	/**
	 * Receives the first-install time and is returned by getInstallTime; -1 until loaded.
	 */
	static long updateTime = -1;
	/**
	 * Receives the last-update time and is returned by getUpdateTime; -1 until loaded.
	 */
	static long lastUpdateTime = -1;
	/**
	 * Formatted time of the dex entry, cached by getBuildTime.
	 */
	static String buildTimeText;
	/**
	 * First signing certificate, set only after a successful parse.
	 */
	static Certificate signingCertificate;

	private static void ensurePackageManager() {
		if (packageManager == null) {
			packageManager = AppContext.getContext().getPackageManager();
		}
	}

	/**
	 * Fills all four package fields in one lookup. The cache counts as loaded only when every
	 * field is set. If getPackageInfo throws (the exception is swallowed) or versionName is null,
	 * the fields stay at -1 or null and each later getter call repeats the lookup.
	 */
	private static void loadPackageInfo() {
		if (installTime >= 0 && versionName != null && updateTime >= 0
				&& lastUpdateTime >= 0) {
			return;
		}

		ensurePackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					getPackageName2(), 0);
			versionName = packageInfo.versionName;
			installTime = packageInfo.versionCode;
			updateTime = PackageTimes.getFirstInstallTime(packageInfo);
			lastUpdateTime = PackageTimes.getLastUpdateTime(packageInfo);
		} catch (Exception e) {
		}
	}

	public static String getPackageName2() {
		return AppContext.getContext().getPackageName();
	}

	public static int getVersionCode() {
		loadPackageInfo();
		return installTime;
	}

	public static String getVersionName() {
		loadPackageInfo();
		return versionName;
	}

	public static long getInstallTime() {
		loadPackageInfo();
		return updateTime;
	}

	public static long getUpdateTime() {
		loadPackageInfo();
		return lastUpdateTime;
	}

	/**
	 * If getDexTime fails it yields -1, and the text formatted from that value is still cached, so
	 * later calls do not retry.
	 */
	public static String getBuildTime() {
		if (buildTimeText == null) {
			buildTimeText = TimeUtils.formatTimestamp(getDexTime(getPackageName2()));
		}

		return buildTimeText;
	}

	/**
	 * Returns the modification time stored for the classes.dex entry inside the installed APK at
	 * sourceDir, or -1 when any step throws. A missing entry also gives -1, because getTime on the
	 * null getEntry result throws.
	 */
	public static long getDexTime(String packageName) {
		long res = -1;

		ensurePackageManager();

		try {
			ApplicationInfo ai = packageManager.getApplicationInfo(packageName,
					0);
			ZipFile zf = new ZipFile(ai.sourceDir);
			res = zf.getEntry("classes.dex").getTime();
			zf.close();
		} catch (Exception e) {
		}

		return res;
	}

	/**
	 * Null or empty names return false without a lookup. Any Throwable from the lookup, such as
	 * the not-found exception for an absent package, also yields false.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(packageName, 0);
			if (info == null) {
				return false;
			}
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * True only when at least one activity matches the intent; a null or empty list or an
	 * exception gives false.
	 */
	public static boolean canResolveIntent(Context context, Intent intent) {
		try {
			List<ResolveInfo> list = context.getPackageManager()
					.queryIntentActivities(intent, 0);
			if (list != null && list.size() > 0) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * Compares pkgName with the package of the top activity in the most recent task, asking for a
	 * single task. An empty list, a null task or a null top activity gives false.
	 */
	public static boolean isTopApp(Context context, String pkgName) {
		if (TextUtils.isEmpty(pkgName) || context == null) {
			return false;
		}
		final ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> runningTaskInfos = activityManager
				.getRunningTasks(1);
		if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
			RunningTaskInfo task = runningTaskInfos.get(0);
			if (task == null) {
				return false;
			}
			if (task.topActivity == null) {
				return false;
			}
			return pkgName.equals(task.topActivity.getPackageName());
		}
		return false;
	}

	/**
	 * Matches only when both the package and the short class name of the top activity equal those
	 * of comp.
	 */
	public static boolean isTopActivity(Context context, ComponentName comp) {
		if (comp == null) {
			return false;
		}
		final ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> runningTaskInfos = activityManager
				.getRunningTasks(1);
		if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
			RunningTaskInfo task = runningTaskInfos.get(0);
			if (task == null) {
				return false;
			}
			if (task.topActivity == null) {
				return false;
			}
			if (!task.topActivity.getPackageName().equals(comp.getPackageName())) {
				return false;
			}

			return task.topActivity.getShortClassName().equals(
					comp.getShortClassName());
		}
		return false;
	}

	/**
	 * Reports locked when the keyguard restricts input, and otherwise when the screen is not on.
	 * For example, keyguard off with the screen on gives false, while keyguard off with the screen
	 * off gives true. A missing PowerManager also yields true.
	 */
	public static boolean isScreenLocked() {
		boolean isLocked = false;
		Context context = AppContext.getContext();
		KeyguardManager keyguardManager = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode()) {
			isLocked = true;
		}

		if (!isLocked) {
			PowerManager powerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			boolean screenOn;
			if (powerManager != null) {
				// isInteractive takes over from isScreenOn from KITKAT_WATCH onwards; older
				// releases only have isScreenOn.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
					screenOn = powerManager.isScreenOn();
				} else {
					screenOn = powerManager.isInteractive();
				}
				if (screenOn) {
					return false;
				}
			}
			return true;
		}
		return isLocked;
	}

	/**
	 * Parses the first signature of this package as an X.509 certificate. Only a successful parse
	 * is cached. A failed lookup, a parse exception or a null result returns null, and the next
	 * call tries again.
	 */
	public static Certificate getSigningCertificate() {
		if (signingCertificate != null) {
			return signingCertificate;
		}
		Context context = AppContext.getContext();
		PackageManager packageManager = context.getPackageManager();
		Signature sig;
		try {
			sig = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
		} catch (Exception e) {
			return null;
		}

		if (null == sig) {
			return null;
		}

		Certificate cert = null;
		CertificateFactory certFactory;
		try {
			certFactory = CertificateFactory.getInstance("x509");
			cert = certFactory.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
		} catch (CertificateException e) {
			FileLogger.errorWithThrowable("error load apk certificate", e);
		}
		if (cert == null) {
			FileLogger.info("unable to load certificate");
			return null;
		}

		signingCertificate = cert;
		return cert;
	}

	public static boolean isCurrentAppOnTop() {
		Context context = AppContext.getContext();
		return isTopApp(context, context.getPackageName());
	}

	/**
	 * Tries each source in turn and returns the first non-empty package name. It returns an empty
	 * string when every source fails or the ActivityManager is missing.
	 */
	public static String getTopPackageName() {
		ActivityManager activityManager = (ActivityManager) AppContext
	            .getContext().getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null)
			return "";
		String topPackageName = "";
		// Stage one: the top activity of the most recent task. It is skipped when DeviceInfo
		// reports task listing as restricted.
		if (!DeviceInfo.isRunningTasksRestricted()) {
			List<ActivityManager.RunningTaskInfo> runningTaskInfos1 = activityManager
					.getRunningTasks(1);
			if (runningTaskInfos1 != null && !runningTaskInfos1.isEmpty()) {
				ActivityManager.RunningTaskInfo task = runningTaskInfos1
						.get(0);
				if (task != null && task.topActivity != null) {
					topPackageName = task.topActivity.getPackageName();
				}
			}
		}

		if (!TextUtils.isEmpty(topPackageName)) {
			return topPackageName;
		}

		// Stage two: the activity this process holds as not paused, read by reflection. This stage
		// can only name this app's own package.
		if (DeviceInfo.canReadActivityThread()) {
			Activity topActivity = getCurrentActivity();
			if (topActivity != null) {
				topPackageName = topActivity.getPackageName();
			}
		}

		if (!TextUtils.isEmpty(topPackageName)) {
			return topPackageName;
		}

		// Stage three needs the process list; a null or empty list ends the search with the empty
		// name.
		List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = activityManager
				.getRunningAppProcesses();
		if (runningAppProcessInfos == null || runningAppProcessInfos.isEmpty()) {
			return topPackageName;
		}

		// processState is read by reflection. If the field lookup fails, the field is null, getInt
		// then throws inside the loop, and this stage finds nothing.
		Field processStateField;
		try {
			processStateField = ActivityManager.RunningAppProcessInfo.class
					.getDeclaredField("processState");
		} catch (Exception e1) {
			processStateField = null;
		}

		ActivityManager.RunningAppProcessInfo info = null;
		// Among processes with foreground importance, the first whose processState equals 2 is
		// taken. Its process name, not a package from pkgList, becomes the result.
		for (ActivityManager.RunningAppProcessInfo rp : runningAppProcessInfos) {
			if (rp == null || rp.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				continue;
			}
			Integer processState = null;
			try {
				processState = processStateField.getInt(rp);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (processState != null
					&& processState.intValue() == 2 /*PROCESS_STATE_TOP*/) {
				info = rp;
				break;
			}
		}

		if (info != null) {
			topPackageName = info.processName;
		}

		if (!TextUtils.isEmpty(topPackageName)) {
			return topPackageName;
		}

		// Stage four: the first process that has an importance reason component and exactly one
		// package supplies that package.
		for (ActivityManager.RunningAppProcessInfo rp : runningAppProcessInfos) {
			if (rp == null || rp.importanceReasonComponent == null)
				continue;
			if (rp.pkgList == null || rp.pkgList.length != 1)
				continue;
			topPackageName = rp.pkgList[0];
			break;
		}

		return topPackageName;
	}

	/**
	 * Reads ActivityThread.mActivities by reflection and returns the activity of the first record,
	 * in map iteration order, whose paused flag is false. Any failure, including a field missing
	 * on the running platform, gives null.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT) 
	private static Activity getCurrentActivity() {
		try {
			Class activityThreadClass = Class.forName("android.app.ActivityThread");
			Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
			Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
			activitiesField.setAccessible(true);
			ArrayMap activities = (ArrayMap) activitiesField.get(activityThread);
			for (Object activityRecord : activities.values()) {
				Class activityRecordClass = activityRecord.getClass();
				Field pausedField = activityRecordClass.getDeclaredField("paused");
				pausedField.setAccessible(true);
				if (!pausedField.getBoolean(activityRecord)) {
					Field activityField = activityRecordClass.getDeclaredField("activity");
					activityField.setAccessible(true);
					return (Activity) activityField.get(activityRecord);
				}
			}
		} catch (Exception e) {}
		return null;
	}

}
