/*
 * Sends one usage report to the server on a new PriorityThread, so the caller does not wait on the
 * network. The thread builds a JSON object of app name, version name, OS and its version, network
 * type, language, time and, when logged in, the user's hid. It merges in the ReportEntry's module,
 * event and data, then passes the object to ReportApi.sendReport; failures are only logged when
 * debug logging is on.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.dalveno.library.entry.LoginEntry;

import org.json.JSONException;
import org.json.JSONObject;

public class YcReporter {

    public static void sendReport(final ReportEntry report) {
        PriorityThread t = new PriorityThread(new Runnable () {
            @Override
            public void run() {
                Context ctx = AppContext.getContext();
                String app = ctx.getString(R.string.jr);
                // Stays empty if the package lookup fails, and the report is still sent.
                String appver = "";
                PackageManager pm = ctx.getPackageManager();
                try {
                    appver = pm.getPackageInfo(ctx.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                LoginEntry loginEntry = null;
                UserProfileManager accountManager = UserDataManager.getAccountManager();
                if (accountManager != null) {
                    loginEntry = accountManager.getLoginEntry();
                }

                JSONObject reportData = new JSONObject();
                try {
                    reportData.put("app", app);
                    reportData.put("appver", appver);
                    reportData.put("os", "android");
                    reportData.put("osver", Build.VERSION.RELEASE);
                    reportData.put("network", NetworkMonitor.getNetworkType());
                    reportData.put("language", LocaleHelper.getSystemLanguage());
                    // A null report still sends the common fields; an empty module or event is
                    // left out.
                    if (report != null) {
                        if (!TextUtils.isEmpty(report.module)) {
                            reportData.put("module", report.module);
                        }
                        if (!TextUtils.isEmpty(report.event)) {
                            reportData.put("event", report.event);
                        }
                        reportData.put("data", report.data);
                    }

                    reportData.put("time", System.currentTimeMillis());
                    // uid is added only when both an account manager and a login entry exist.
                    if (loginEntry != null) {
                        reportData.put("uid", loginEntry.hid);
                    }
                } catch (JSONException e) {
                    if (DebugFlags.debugEnabled) {
                        FileLogger.info("[ORLO] yc report build json failed");
                    }
                }

                // Runs even after a JSON error above, sending whatever fields were added before
                // it.
                try {
                    ReportApi.sendReport(reportData);
                } catch (ApiException e) {
                    if (DebugFlags.debugEnabled) {
                        FileLogger.info("[ORLO]yc report failed:" + e.statusNo);
                    }
                }
            }
        });
        t.start();
    }
}
