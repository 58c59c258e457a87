/*
 * Converts between dp and pixels and reports display and foreground state. Density and density dpi
 * are read from the default display once and cached, with 0 meaning not yet read.
 * onConfigurationChanged zeroes them, so the next conversion rereads them. Screen width and height
 * are read fresh on each call, and the status bar height comes from the platform dimen resource.
 * Both foreground checks use the top task below Lollipop and the running-process list from
 * Lollipop on.
 */
package ai.evroza.videochat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

/**
 * 
 * 与屏幕相关的工具类
 * 
 */
public class ScreenUtils {


	static int cachedHeight = -1;
	static int cachedWidth = -1;

	private static float density = 0;
	private static int densityDpi = 0;

	private static Rect sharedRect = new Rect();
	/**
	 * 0 means not loaded. If the resource is missing, the field stays 0 and every call looks it up
	 * again.
	 */
	private static int statusBarHeight;


	/**
	 * 将Dp对应到实际的Px上
	 */
	public static float dpToPx(float dp) {
		// No rounding: 10 dp at density 2.75 gives 27.5.
		return dp * getDensity();
	}

	
	/**
	 * 将指定的数据按照密度进行展示
	 */
	public static int dpToPx(int dp) {
		// Adds 0.5 before truncating, so 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
		return (int) (((float) dp) * getDensity() + 0.5f);
	}

	
	public static float dpToPxFloat(int dp) {
		// Same 0.5 offset without truncation: 10 dp at density 2.75 gives 28.0, and 10 dp at
		// density 2.0 gives 20.5.
		return (((float) dp) * getDensity() + 0.5f);
	}

	
	/**
	 * 获取密度
	 */
	public static float getDensity() {
		// A density of 0 marks the cache as empty; it is then refilled from the default display's
		// metrics.
		if (density == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getMetrics(dm);
			density = dm.density;
		}

		return density;
	}

	
	public static int getDensityDpi() {
		if (densityDpi == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) AppContext.getContext()
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getMetrics(dm);
			densityDpi =  dm.densityDpi;
		}

		return densityDpi;
	}
	
	/**
	 * 获取屏幕宽度
	 */
	public static int getScreenWidth() {
		// Not cached, so each call reads the current metrics.
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		return dm.widthPixels;
	}

	public static int getScreenHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		return dm.heightPixels;
	}

	public static int getStatusBarHeight() {
		if (statusBarHeight == 0) {
			int resourceId = AppContext.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");

			if (resourceId > 0) {
				statusBarHeight = AppContext.getContext().getResources().getDimensionPixelSize(resourceId);
			}
		}

		return statusBarHeight;
	}

	
	/**
	 * 屏幕像素转成dp
	 * @param pxs 像素值
	 */
	public static int pxToDp(int pxs) {
		// Rounds to the nearest value: 100 px at density 2.75 is 36.36, plus 0.5, truncated to 36.
		return (int) (pxs / ScreenUtils.getDensity() + 0.5f);
	}
	
	public static int dpToPxInt(float dp) {
		// Same rounding for fractional dp: 1.5 dp at density 2.0 gives 3.0 + 0.5, truncated to 3.
		return (int) (dp * getDensity() + 0.5f);
	}

	/**
	 * Only the two density caches are cleared; statusBarHeight keeps its first value.
	 */
	public static void onConfigurationChanged(Configuration newConfig) {
		density = 0;
		densityDpi = 0;
	}

	/**
	 * Below Lollipop, compares this package with the top task's top activity. From Lollipop on,
	 * finds this process by pid and uid and reports whether its importance is foreground. No
	 * matching process gives false.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static boolean isAppForeground() {
		final ActivityManager activityManager = (ActivityManager) AppContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			String pkgName = AppInfo.getPackageName2();
			List<RunningTaskInfo> runningTaskInfos = activityManager
					.getRunningTasks(1);
			if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
				RunningTaskInfo task = runningTaskInfos.get(0);
				if (task != null) {
					return pkgName.equals(task.topActivity.getPackageName());
				}
			}
		} else {
			List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
					.getRunningAppProcesses();
			int pid = Process.myPid();
			int uid = Process.myUid();
			for (ActivityManager.RunningAppProcessInfo info : procInfos) {
				if (pid == info.pid && uid == info.uid) {
					return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	/**
	 * Works like isAppForeground, but from Lollipop on it also returns true when another process
	 * whose only package is this app has foreground importance.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static boolean isProcessForeground() {
		final ActivityManager activityManager = (ActivityManager) AppContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		String pkgName = AppInfo.getPackageName2();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			List<RunningTaskInfo> runningTaskInfos = activityManager
					.getRunningTasks(1);
			if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
				RunningTaskInfo task = runningTaskInfos.get(0);
				if (task != null) {
					return pkgName.equals(task.topActivity.getPackageName());
				}
			}
		} else {
			List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
					.getRunningAppProcesses();
			int pid = Process.myPid();
			int uid = Process.myUid();
			for (ActivityManager.RunningAppProcessInfo info : procInfos) {
				if (pid == info.pid && uid == info.uid) {
					if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						return true;
					}
				} else {
					if (info.pkgList != null && info.pkgList.length == 1
							&& pkgName.equals(info.pkgList[0])) {
						if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public static float getFontScale(final Activity activity) {
		Configuration configuration = activity.getResources()
				.getConfiguration();
		float fontScale = configuration.fontScale;
		return fontScale;
	}

	public static void checkView(View view) {
		if (view == null) {
			return;
		}
	}
}
