/*
 * Lets the user pick the app language from the list built by SelectionListFragment, starting from
 * the system language. onSaveClicked does its checks on a worker thread and posts all UI work to
 * the main thread. When AudioFocusState reports 4, it only shows a snackbar. An unchanged choice
 * reopens settings and closes the page. A new choice is stored and a notice is shown; 500 ms later
 * the page closes, the processes with the two listed names are killed, and on Android N or later
 * an alarm reopens settings 100 ms on. The app's own process is then killed.
 */
package ai.evroza.videochat;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dalveno.ui.DalvenoContainerActivity;

import java.util.List;

public class LanguageSelectionFragment extends SelectionListFragment {
    @Override
    protected String getInitialValue() {
        return LocaleUtils.getSystemLanguage();
    }

    @Override
    protected void onSaveClicked() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // A state of 4 blocks the change entirely; a snackbar is shown and nothing is
                // saved.
                if (4 == AudioFocusState.getState()) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showSnackbar(activity, R.string.aoo, Toast.LENGTH_SHORT);
                        }
                    });
                    return;
                }
                // Unchanged choice: settings is reopened with FLAG_ACTIVITY_NO_HISTORY and this
                // page closes. Each step has its own try, so a failure to start settings still
                // lets the page close.
                if (currentValue.equals(adapter.getSelectedValue())) {
                    ThreadHelper.postToMain(new Runnable() {
                        public void run() {
                            try {
                                Intent clearTopIntent = DalvenoContainerActivity.buildFragmentIntent((Context) activity, SettingsFragment2.class, (Bundle) null, 1);
                                clearTopIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                startActivity(clearTopIntent);
                            } catch (Throwable t) {
                                Logger.infoWithThrowable("failed to start settings.", t);
                            }
                            try {
                                presentDefault();
                            } catch (Throwable t) {
                                Logger.infoWithThrowable("failed to finish self.", t);
                            }
                        }
                    });
                } else {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showSnackbar(listView, R.string.ayy, View.NO_ID);
                            // The choice is stored and applied to the application context before
                            // the restart, so the next launch picks it up.
                            LocaleUtils.setLanguage(adapter.getSelectedValue());
                            LocaleUtils.wrapContext(AppContext.getContext());

                            // All restart steps run 500 ms after the notice is shown.
                            ThreadHelper.postToMainDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    presentDefault();
                                    try {
                                        ActivityManager am = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
                                        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
                                        if (procList != null) {
                                            // Any process with either name is killed; a failure is
                                            // logged and the restart goes on.
                                            for (ActivityManager.RunningAppProcessInfo pi : procList) {
                                                if ("ai.evroza.videochat.web".equals(pi.processName) || "ai.evroza.videochat.voice".equals(pi.processName)) {
                                                    android.os.Process.killProcess(pi.pid);
                                                }
                                            }
                                        }
                                    } catch (Throwable tr2) {
                                        Logger.infoWithThrowable("kill web process or server process failed", tr2);
                                    }

                                    // Only here is a relaunch scheduled, as an alarm 100 ms ahead
                                    // that reopens settings with the extra marking the language
                                    // change. Older versions just end the process with no relaunch
                                    // set.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        // The whole application needs to be restarted now.
                                        Bundle bundle = new Bundle();
                                        bundle.putString("extra_from_toSettingFragment", "from-language");
                                        Intent intent = DalvenoContainerActivity.buildFragmentIntent((Context) activity, SettingsFragment2.class, bundle, 1);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        PendingIntent mPendingIntent = PendingIntent.getActivity(AppContext.getContext(), 10000, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                                        AlarmManager mgr = (AlarmManager) AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
                                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                    }
                                    // Killing this process ends all code after this point,
                                    // including the page that posted it.
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            }, 500);
                        }
                    });

                }
            }
        });
    }

    @Override
    public String getPageName() {
        return "languages";
    }
}
