/*
 * Looks up platform constants and methods by reflection once, in the static initializer, and
 * publishes them as static fields so the app can reach APIs that are internal or missing on older
 * platforms. Every lookup sits in a try block with a fallback: string and int constants fall back
 * to a hard-coded default or stay at 0 or null, and each Method field stays null when the running
 * platform does not declare it. Nothing resolves until the class is initialized, which calling
 * initMissedApi forces. setCanvasBitmap uses a plain SDK version check instead of reflection.
 */
package ai.evroza.videochat;

import android.appwidget.AppWidgetHost;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import java.lang.reflect.Method;

/**
 * resolve reflectively class/methods from old android API to support older platforms
 * <p>
 * 通过使用 java reflection 来实现旧 Android API 的兼容，以便支持更老的手机
 */
@SuppressWarnings("all")
public class CompatReflect {

    //
    // com.android.internal.R$styleable => AppWidgetProviderInfo
    //
    public static int[] appWidgetProviderInfoStyleable;
    /**
     * These five are positions into appWidgetProviderInfoStyleable, following the R$styleable
     * layout of one int[] plus one int per attribute; each stays 0 when its lookup fails.
     */
    public static int appWidgetProviderConfigure;
    public static int appWidgetProviderInitialLayout;
    public static int appWidgetProviderMinHeight;
    public static int appWidgetProviderMinWidth;
    public static int appWidgetProviderUpdatePeriodMillis;

    //
    // ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS
    //
    public static String manageAllApplicationsAction;

    //
    // Settings => MOBILE_DATA
    //
    public static String mobileDataSetting;

    //
    // Power => BRIGHTNESS_ON
    //
    public static int brightnessOn;

    //
    // WifiManager => WIFI_AP_STATE_ENABLING
    //
    public static int wifiApStateEnabling;

    //
    // WifiManager => WIFI_AP_STATE_ENABLING, defaults to 13
    //
    public static int wifiApStateEnablingFallback;

    //
    // default value of WIFI_AP_STATE_ENABLING
    //
    public static final int defaultState = 12;

    //
    // Intent => {EXTRA_CHANGED_PACKAGE_LIST,ACTION_EXTERNAL_APPLICATIONS_AVAILABLE,ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE}
    //
    public static String extraChangedPackageList;
    public static String actionExternalApplicationsAvailable;
    public static String actionExternalApplicationsUnavailable;
    //
    // MotionEvent => {ACTION_POINTER_INDEX_SHIFT,ACTION_POINTER_INDEX_MASK}
    //
    public static int actionPointerIndexShift;
    /**
     * With the defaults of 8 and 0xFF00, an action value of 0x0105 yields pointer index (0x0105 &
     * 0xFF00) >> 8 = 1.
     */
    public static int actionPointerIndexMask;
    //
    // Bitmap.sameAs
    //
    static Method bitmapSameAsMethod;
    //
    // VelocityTracker.getXVelocity
    //
    static Method getXVelocityIndexedMethod;
    static Method getXVelocityMethod;
    //
    // PackageManager methods
    //
    static Method currentToCanonicalPackageNamesMethod;
    /**
     * Like every Method field here, these stay null when the platform lacks the method, so a null
     * check must come before invoke.
     */
    static Method getGlobalSearchActivityMethod;
    //
    // ConnectivityManager methods
    //
    static Method getMobileDataEnabledMethod;
    static Method setMobileDataEnabledMethod;
    // WifiManager method
    static Method getWifiApStateMethod;
    static Method setWifiApEnabledMethod;
    // AppWidgetHost method
    static Method clearViewsMethod;

    static {
        // The system class loader delegates to the boot class loader, which is how framework
        // classes such as the internal R$styleable are reached from here.
        ClassLoader cl = ClassLoader.getSystemClassLoader();

        // AppWidgetProviderInfo styleable
        try {
            // All six reads share one try block: the first missing field stops the rest, leaving
            // it and every later field at 0 or null while earlier ones keep the values already
            // read.
            Class<?> R$styleable = cl.loadClass("com.android.internal.R$styleable");
            appWidgetProviderInfoStyleable = (int[]) R$styleable.getDeclaredField("AppWidgetProviderInfo").get(null);
            appWidgetProviderConfigure = ((Integer) R$styleable.getDeclaredField("AppWidgetProviderInfo_configure").get(null)).intValue();
            appWidgetProviderInitialLayout = ((Integer) R$styleable.getDeclaredField("AppWidgetProviderInfo_initialLayout").get(null)).intValue();
            appWidgetProviderMinHeight = ((Integer) R$styleable.getDeclaredField("AppWidgetProviderInfo_minHeight").get(null)).intValue();
            appWidgetProviderMinWidth = ((Integer) R$styleable.getDeclaredField("AppWidgetProviderInfo_minWidth").get(null)).intValue();
            appWidgetProviderUpdatePeriodMillis = ((Integer) R$styleable.getDeclaredField("AppWidgetProviderInfo_updatePeriodMillis").get(null)).intValue();
        } catch (Throwable ignored) {
        }

        // Settings => ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS
        String manageAllApplicationsAction = "android.settings.MANAGE_ALL_APPLICATIONS_SETTINGS";
        try {
            // The platform constant wins when present; otherwise the literal above is kept.
            manageAllApplicationsAction = (String) Settings.class.getDeclaredField("ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS").get(null);
        } catch (Throwable ignored) {
        }
        CompatReflect.manageAllApplicationsAction = manageAllApplicationsAction;

        // Settings => MOBILE_DATA
        String mobileDataSetting = null;
        try {
            // Order is Settings.Secure, then Settings.Global, then the literal "mobile_data";
            // Global is only tried when the Secure lookup throws.
            Class<?> cls = cl.loadClass("android.provider.Settings$Secure");
            mobileDataSetting = (String) cls.getDeclaredField("MOBILE_DATA").get(null);
        } catch (Throwable ignored) {
            try {
                // fall back to Settings.Global
                Class<?> cls = cl.loadClass("android.provider.Settings$Global");
                mobileDataSetting = (String) cls.getDeclaredField("MOBILE_DATA").get(null);
            } catch (Exception ignored2) {
                mobileDataSetting = "mobile_data";
            }
        }
        CompatReflect.mobileDataSetting = mobileDataSetting;

        // Power => BRIGHTNESS_ON
        int brightnessOn = 255;
        try {
            // Only a missing android.os.Power class leads on to PowerManager; if Power exists but
            // its field lookup fails, the outer Throwable catch keeps 255 without trying
            // PowerManager.
            Class<?> pw = Class.forName("android.os.Power");
            brightnessOn = pw.getDeclaredField("BRIGHTNESS_ON").getInt(null);
        } catch (ClassNotFoundException e) {
            // fall back to PowerManager
            try {
                Class<?> pw = Class.forName("android.os.PowerManager");
                brightnessOn = pw.getDeclaredField("BRIGHTNESS_ON").getInt(null);
            } catch (ClassNotFoundException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException ignored) {
            }
        } catch (Throwable ignored) {
        }
        CompatReflect.brightnessOn = brightnessOn;

        // WifiManager => WIFI_AP_STATE_ENABLING
        int wifiApStateEnabling = defaultState;
        try {
            // Starts from defaultState, 12, and keeps it when the field cannot be read.
            wifiApStateEnabling = WifiManager.class.getDeclaredField("WIFI_AP_STATE_ENABLING").getInt(null);
        } catch (Throwable ignored) {
        }
        CompatReflect.wifiApStateEnabling = wifiApStateEnabling;

        // WifiManager => WIFI_AP_STATE_ENABLING for fallback
        int wifiApStateEnablingFallback = defaultState + 1;
        try {
            // Reads the same field as wifiApStateEnabling, so the two values match when it exists
            // and only differ when the lookup fails, 12 against 13.
            wifiApStateEnablingFallback = WifiManager.class.getDeclaredField("WIFI_AP_STATE_ENABLING").getInt(null);
        } catch (Throwable ignored) {
        }
        CompatReflect.wifiApStateEnablingFallback = wifiApStateEnablingFallback;

        // WifiManager => WIFI_AP_STATE_FAILED
        try {
            WifiManager.class.getDeclaredField("WIFI_AP_STATE_FAILED").getInt(null);
        } catch (Throwable ignored) {
        }

        // Intent => {EXTRA_CHANGED_PACKAGE_LIST,ACTION_EXTERNAL_APPLICATIONS_AVAILABLE,ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE}
        String extraChangedPackageList = null;
        try {
            // Same pattern for all three Intent values: the platform constant when it exists, else
            // the literal string.
            extraChangedPackageList = (String) Intent.class.getDeclaredField("EXTRA_CHANGED_PACKAGE_LIST").get(null);
        } catch (Throwable ignored) {
            extraChangedPackageList = "android.intent.extra.changed_package_list";
        }
        CompatReflect.extraChangedPackageList = extraChangedPackageList;

        String actionExternalApplicationsAvailable = null;
        try {
            actionExternalApplicationsAvailable = (String) Intent.class.getDeclaredField("ACTION_EXTERNAL_APPLICATIONS_AVAILABLE").get(null);
        } catch (Throwable ignored) {
            actionExternalApplicationsAvailable = "android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE";
        }
        CompatReflect.actionExternalApplicationsAvailable = actionExternalApplicationsAvailable;

        String actionExternalApplicationsUnavailable = null;
        try {
            actionExternalApplicationsUnavailable = (String) Intent.class.getDeclaredField("ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE").get(null);
        } catch (Throwable ignored) {
            actionExternalApplicationsUnavailable = "android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE";
        }
        CompatReflect.actionExternalApplicationsUnavailable = actionExternalApplicationsUnavailable;

        // MotionEvent => {ACTION_POINTER_INDEX_SHIFT,ACTION_POINTER_INDEX_MASK}
        int actionPointerIndexShift = 8;
        try {
            // Read with get and unboxed from Integer, so a missing field or a field of another
            // type both land in the catch and keep the default.
            actionPointerIndexShift = ((Integer) MotionEvent.class.getDeclaredField("ACTION_POINTER_INDEX_SHIFT").get(null)).intValue();
        } catch (Throwable ignored) {
        }
        CompatReflect.actionPointerIndexShift = actionPointerIndexShift;

        int actionPointerIndexMask = 0xFF00;
        try {
            actionPointerIndexMask = ((Integer) MotionEvent.class.getDeclaredField("ACTION_POINTER_INDEX_MASK").get(null)).intValue();
        } catch (Throwable ignored) {
        }
        CompatReflect.actionPointerIndexMask = actionPointerIndexMask;

        // Bitmap.sameAs
        Method bitmapSameAsMethod = null;
        try {
            // getDeclaredMethod sees only methods declared by Bitmap itself, not inherited ones;
            // on failure the field stays null.
            bitmapSameAsMethod = Bitmap.class.getDeclaredMethod("sameAs", Bitmap.class);
        } catch (Throwable ignored) {
        }
        CompatReflect.bitmapSameAsMethod = bitmapSameAsMethod;

        // VelocityTracker.getXVelocity
        Method getXVelocityIndexedMethod = null;
        Method getXVelocityMethod = null;
        // Each lookup has its own try. If the indexed overload is missing, the no-argument one is
        // still looked up.
        try {
            getXVelocityIndexedMethod = VelocityTracker.class.getDeclaredMethod("getXVelocity", int.class);
        } catch (Throwable ignored) {
        }
        try {
            getXVelocityMethod = VelocityTracker.class.getDeclaredMethod("getXVelocity");
        } catch (Throwable ignored) {
        }
        // Published together after both lookups; a platform with only one of the overloads leaves
        // just the other field null.
        CompatReflect.getXVelocityIndexedMethod = getXVelocityIndexedMethod;
        CompatReflect.getXVelocityMethod = getXVelocityMethod;

        // PackageManager
        Method currentToCanonicalPackageNamesMethod = null;
        try {
            // The single parameter type is String[], matching
            // currentToCanonicalPackageNames(String[]).
            Class<?> partype[] = {String[].class};
            currentToCanonicalPackageNamesMethod = PackageManager.class.getDeclaredMethod("currentToCanonicalPackageNames", partype);
        } catch (Throwable ignored) {
        }
        CompatReflect.currentToCanonicalPackageNamesMethod = currentToCanonicalPackageNamesMethod;

        Method getGlobalSearchActivityMethod = null;
        try {
            getGlobalSearchActivityMethod = PackageManager.class.getDeclaredMethod("getGlobalSearchActivity");
        } catch (Throwable ignored) {
        }
        CompatReflect.getGlobalSearchActivityMethod = getGlobalSearchActivityMethod;

        // ConnectivityManager
        Method getMobileDataEnabledMethod = null;
        try {
            getMobileDataEnabledMethod = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
        } catch (Throwable ignored) {
        }
        CompatReflect.getMobileDataEnabledMethod = getMobileDataEnabledMethod;

        Method setMobileDataEnabledMethod = null;
        try {
            // Boolean.TYPE is the primitive boolean, so this matches setMobileDataEnabled(boolean)
            // and not an overload taking a boxed Boolean.
            setMobileDataEnabledMethod = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
        } catch (Throwable ignored) {
        }
        CompatReflect.setMobileDataEnabledMethod = setMobileDataEnabledMethod;

        // WifiManager
        Method getWifiApStateMethod = null;
        try {
            getWifiApStateMethod = WifiManager.class.getDeclaredMethod("getWifiApState");
        } catch (Throwable ignored) {
        }
        CompatReflect.getWifiApStateMethod = getWifiApStateMethod;

        Method setWifiApEnabledMethod = null;
        try {
            // Matches setWifiApEnabled(WifiConfiguration, boolean); a platform that declares it
            // with any other parameter list leaves the field null.
            Class<?> partype[] = {WifiConfiguration.class, Boolean.TYPE};
            setWifiApEnabledMethod = WifiManager.class.getDeclaredMethod("setWifiApEnabled", partype);
        } catch (Throwable ignored) {
        }
        CompatReflect.setWifiApEnabledMethod = setWifiApEnabledMethod;

        // AppWidgetHost.clearViews
        Method clearViewsMethod = null;
        try {
            clearViewsMethod = AppWidgetHost.class.getDeclaredMethod("clearViews");
            // setAccessible lets a later invoke reach clearViews even if it is not public.
            clearViewsMethod.setAccessible(true);
        } catch (Throwable ignored) {
        }
        CompatReflect.clearViewsMethod = clearViewsMethod;
    }

    /**
     * just ensure that the static initializer block called
     */
    public static void initMissedApi() {
        // The call only logs; referring to the class is what runs the static initializer, and that
        // runs once per class loader, so repeated calls just log again.
        FileLogger.info("Init MissedAPI");
    }

    /**
     * Canvas.setBitmap 在较老的 Android 版本上传入 null 会抛 NPE。
     * 此方法先判断传入bitmap是否为null，只在 SDK >= 14 时才将 null 赋值进去。
     *
     * @param canvas canvas 不能为 null ，根据需要 NPE 交给上层来处理（一般是不希望 null 情况出现而被尽早发现）
     * @param bitmap 传入的 bitmap ，可为 null
     */
    public static void setCanvasBitmap(Canvas canvas, Bitmap bitmap) {
        // A non-null bitmap is always set; a null bitmap before API 14 is skipped, so the canvas
        // keeps whatever bitmap it had.
        if (bitmap != null) {
            canvas.setBitmap(bitmap);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            //如果 canvas 为 null 一定要抛出 NPE ，因此一定是显式调用 canvas 的 setBitmap 方法，不能够用反射
            canvas.setBitmap(null);
        }
    }

}
