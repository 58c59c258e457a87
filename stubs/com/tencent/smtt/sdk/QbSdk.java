// Stand-in for Tencent's TBS/X5 web core SDK (a downloadable web engine, not rebuilt): initialising reports the core ready at once, without X5, so the system WebView is used.
package com.tencent.smtt.sdk;

import android.content.Context;

public final class QbSdk {

    /** Callbacks of initX5Environment. */
    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    private static volatile boolean sCoreInited;
    private static volatile boolean sDownloadWithoutWifi;
    private static volatile Object sTbsListener;

    private QbSdk() {
    }

    public static boolean isTbsCoreInited() {
        return sCoreInited;
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        sCoreInited = true;
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }

    public static void setDownloadWithoutWifi(boolean enabled) {
        sDownloadWithoutWifi = enabled;
    }

    /** The app's download/install listener; no X5 core is ever downloaded, so it is not called. */
    public static void setTbsListener(Object listener) {
        sTbsListener = listener;
    }
}
