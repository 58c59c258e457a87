/*
 * Shows a page asking for contacts permission, with a grant button and a skip button, and logs
 * analytics for when it is shown, for each button and for how long it stays. Granting runs a
 * background chain: request contacts, then fine location, and only when neither needs a request,
 * read the call log, leave the page, clear the permission-check flag and start a contacts sync.
 * onRequestPermissionsResult continues the same chain after each system dialog. The page leaves
 * only through presentDefault; allowsBack returns false.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.svc.DalvenoUiJobIntentService;
import com.dalveno.svc.DalvenoUiService;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.call.map.LocationEntry;

import java.util.HashMap;

public class ContactPermissionFragment extends BaseContainerFragment {

    /**
     * Stays at -1 until the first onResume, so onDestroyView logs a stay time only for a page that
     * was resumed.
     */
    private long startTime = -1L;

    @Override
    protected void attachPage(DalvenoContainerActivity activity, AppBarLayout appBarLayout,
                              YCTitleBar titleBar) {
        // The only attach step is setting the title bar color.
        setTitleBarColor(R.color.gx);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the keyboard. Each step has its own try, so if the first fails (for example, when
        // no view has focus), the soft-input mode is still set.
        try {
            InputMethodManager manager = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getHostActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Throwable t) {
        }

        try {
            getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Throwable t) {
        }

        //埋点
        Analytics.logEventWithParam(AppContext.get(), "registerStepKeys", "showedAuthorView",
                NetworkMonitor.getNetworkType());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.om, container, false);
        // Starts the permission chain and logs the click.
        View grantBtn = rootView.findViewById(R.id.axy);
        grantBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //请求权限
                requestContactPermission();

                //埋点
                Analytics.logEventWithParam(AppContext.get(), "stayTimeKeys", "showedAuthorView",
                        "clickGrant");
            }
        });

        View skipBtn = rootView.findViewById(R.id.ais);
        // Skip logs the click and leaves without asking for any permission.
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //埋点
                Analytics.logEventWithParam(AppContext.get(), "stayTimeKeys", "showedAuthorView",
                        "clickSkip");

                presentDefault();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset on every resume, so the stay time covers only the last resume up to view
        // destruction.
        startTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (startTime > 0) {
            // Measured in milliseconds since boot. For example, a resume at 10,000 and a destroy
            // at 13,500 logs an "author" value of 3500 along with the network type.
            final long elapsed = SystemClock.elapsedRealtime() - startTime;
            ThreadDispatcher.execute(new Runnable() {

                @Override
                public void run() {
                    HashMap<String, Object> stayTimeMap = new HashMap<String, Object>(2);
                    stayTimeMap.put("author", elapsed);
                    stayTimeMap.put("network", NetworkMonitor.getNetworkType());
                    Analytics.logEventWithMap(AppContext.get(), "stayTimeKeys",
                            stayTimeMap);
                }
            });
        }
    }

    private void requestContactPermission() {
        // Runs through ThreadDispatcher and exits at once if the activity is no longer alive.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) {
                    return;
                }

                // Each request call that returns true ends this run; onRequestPermissionsResult
                // continues with code 2 for contacts or 32769 for location.
                if (PermissionHelper.requestReadContacts(ContactPermissionFragment.this,
                        2)) {
                    return;
                }
                if (PermissionHelper.requestFineLocationFragment(ContactPermissionFragment.this,
                        32769)) {
                    return;
                }

                // Read before the flag is cleared below, so the sync decision uses the permission
                // state at this moment.
                boolean hasPhoneContacts = PermissionHelper.hasPhoneContacts(getHostActivity(). getApplicationContext());

                CallStateMonitor monitor = ServiceLocator.getSystemCallLogManager();
                if (monitor != null) {
                    monitor.getLatestCallLog();
                }

                // Leaving the page is posted to the main thread and skipped if the fragment is no
                // longer alive.
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (ActivityState.isFragmentAlive(ContactPermissionFragment.this)) {
                            presentDefault();
                        }
                    }
                });

                // Clears the permission-check flag so this check is not flagged to show again.
                ServerIndex config = ServiceLocator.getGlobalConfig();
                if (config != null) {
                    config.setNeedShowPermissionCheck(false);
                }

                //如果有联系人权限，拉取通讯录
                if (hasPhoneContacts) {
                    Context context = AppContext.get();
                    Intent syncIntent = new Intent(context, DalvenoUiService.class);
                    syncIntent.setPackage(AppInfo.getPackageName2());
                    syncIntent.setAction("dalveno.actions.ACTION_SYSTEM_CONTACTS_CHANGED");
                    // If starting the service fails, Android O and later retry through the
                    // JobIntentService with the same action. On older versions nothing else is
                    // tried.
                    if (!ServiceUtils.startServiceSafely(context, syncIntent)) {
                        // 如果启动Service失败，通过JobIntentService启动
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            FileLogger.info("[startService] failed, try JobIntentService");

                            Intent intent = new Intent(context, DalvenoUiJobIntentService.class);
                            intent.setPackage(AppInfo.getPackageName2());
                            intent.setAction("dalveno.actions.ACTION_SYSTEM_CONTACTS_CHANGED");
                            DalvenoUiJobIntentService.enqueueWork(context, intent);
                        }
                    }
                } else {
                    Analytics.logEventWithParam(AppContext.get(), "yc_permission",
                            "contact",
                            "main_contact_per_error");
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A null or empty permissions array ends handling without leaving the page.
        if (permissions == null || permissions.length == 0) {
            return;
        }
        switch (requestCode) {
            case 2:
                // Clears the permission-check flag and syncs system contacts in the background.
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        ServerIndex config = ServiceLocator.getGlobalConfig();
                        if (config != null) {
                            config.setNeedShowPermissionCheck(false);
                        }
                        ServiceLocator.getSystemContactManager().sync();
                    }
                });

                // Then asks for location. If no request is made, the page leaves at once;
                // otherwise the 32769 result leaves it.
                if (!PermissionHelper.requestFineLocationFragment(this, 32769)) {
                    presentDefault();
                }

                break;

            case 32769:
                // Starts a location request in the background; the result is logged only when
                // debug flags are on.
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        LocationHelper.requestLocation(new LocationHelper.LocationCallback() {
                            @Override
                            public void onLocation(LocationEntry currentLocation) {
                                if (DebugFlags.enabled) {
                                    FileLogger.info("[Dana] preload locaction info:" + currentLocation);
                                }
                            }
                        });
                    }
                });
                // Leaves the page without waiting for the location callback.
                presentDefault();

                break;
            default:
                break;
        }
    }

    @Override
    protected int getPresentType() {
        return 3;
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public String getPageName() {
        return "contactPermission";
    }

    @Override
    public boolean allowsBack() {
        // Back is not allowed here; the page leaves through presentDefault from the skip button or
        // the permission chain.
        return false;
    }
}
