/*
 * Builds an about screen: it inflates a layout, shows a version label, and routes taps on its rows
 * to a pager screen, to in-app web pages, or to a background report. onCreateView wires the views
 * and registers the fragment itself as the click listener, so onClick tells rows apart by
 * comparing the tapped view with the stored fields. setupTitleBar sets the title and a navigation
 * button that calls presentDefault. openSettings checks the cached network state before it starts
 * its background task.
 */
package ai.evroza.videochat;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.pager.CommonPagerActivity;
import com.dalveno.webview.WebViewActivity;

public class AboutFragment extends BaseContainerFragment implements View.OnClickListener{
    /**
     * Inflated root, kept so the layout listener can read its height on each pass.
     */
    private View rootView;

    private View titleSpacer;
    private TextView versionText;

    /**
     * onClick identifies a tapped row by reference equality against these fields, so each must
     * hold the view found in the current layout.
     */
    private View profileItem;
    private View privacyItem;
    private View termsItem;
    private View faqItem;
    private View policyItem;
    private View settingsItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.od, container, false);

        titleSpacer = rootView.findViewById(R.id.ax1);
        versionText = (TextView) rootView.findViewById(R.id.ax7);
        profileItem = rootView.findViewById(R.id.ax5);
        privacyItem = rootView.findViewById(R.id.ax6);
        termsItem = rootView.findViewById(R.id.ax4);
        faqItem = rootView.findViewById(R.id.ax3);
        policyItem = rootView.findViewById(R.id.ax2);
        settingsItem = rootView.findViewById(R.id.ax0);

        // The label is a localized prefix, one space, then the version name, e.g. prefix "P" and
        // version "2.1" give "P 2.1".
        String format = activity.getString(R.string.ab) + " " + AppInfo.getVersionName();
        versionText.setText(format);

        // Global layout fires on every layout pass; this listener keeps the spacer's minimum
        // height equal to the root's current height.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Last height applied. It starts at 0, so a root measured at 0 is never applied, and a
            // repeated height skips setMinimumHeight on later passes.
            private int lastTitleSpacerHeight = 0;
            @Override
            public void onGlobalLayout() {
                int rootHeight = rootView.getHeight();
                if(rootHeight != lastTitleSpacerHeight) {
                    titleSpacer.setMinimumHeight(rootHeight);
                    lastTitleSpacerHeight = rootHeight;
                }
            }
        });
        // These rows share this fragment as their listener, and onClick branches on which view was
        // passed in.
        profileItem.setOnClickListener(this);
        privacyItem.setOnClickListener(this);
        termsItem.setOnClickListener(this);
        faqItem.setOnClickListener(this);
        settingsItem.setOnClickListener(this);

        return rootView;
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        titleBar.setTitle(R.string.b9d);

        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if(v == profileItem){
            // Opens the shared pager activity, naming the page by LrStartFragment.pagerName() and
            // passing hide_buttons=true inside a nested arguments bundle; setPackage limits
            // resolution to the package AppInfo reports.
            Intent intent = new Intent(activity, CommonPagerActivity.class);
            intent.putExtra("extra_str_main_pager",
                    LrStartFragment.pagerName());
            Bundle args = new Bundle();
            args.putBoolean("hide_buttons", true);
            intent.putExtra("extra_arguments", args);
            intent.setPackage(AppInfo.getPackageName2());

            startActivity(intent);
            ActivityTransition.pageStart(getActivity());
        }else if(v == privacyItem){
            // The web branches differ only in the title string and the web_url value; each opens
            // AboutWebFragment inside WebViewActivity with that title and a bundle holding the
            // URL.
            String title = activity.getString(R.string.qt);
            Bundle args = new Bundle();
            args.putString("web_url", "https://chatapp.example/#privary");
            WebViewActivity.startFragmentActivity(activity, WebViewActivity.class, AboutWebFragment.class,
                    title, args);
        }else if(v == termsItem){
            String title = activity.getString(R.string.azk);
            Bundle args = new Bundle();
            args.putString("web_url", "https://chatapp.example");
            WebViewActivity.startFragmentActivity(activity, WebViewActivity.class, AboutWebFragment.class,
                    title, args);
        }else if(v == faqItem){
            String title = activity.getString(R.string.azi);
            Bundle args = new Bundle();
            args.putString("web_url", "http://m.voiceapp.example/mfaq");
            WebViewActivity.startFragmentActivity(activity, WebViewActivity.class, AboutWebFragment.class,
                    title, args);
        }else if(v == policyItem){
            String title = activity.getString(R.string.qt);
            Bundle args = new Bundle();
            args.putString("web_url", "https://chatapp.example/#privary");
            WebViewActivity.startFragmentActivity(activity, WebViewActivity.class, AboutWebFragment.class,
                    title, args);
        }else if(v == settingsItem){
            openSettings();
        }
    }

    private void openSettings(){
        // Without a cached connection only a snackbar is shown and no task is started.
        if (!NetworkChecker.isCachedConnected()) {
            SnackbarUtils.showSnackbar(contentView, R.string.a83, -1);
            return;
        }

        // One snackbar is shown before the task starts, and a second only after a reporter has
        // been found.
        SnackbarUtils.showSnackbar(contentView, R.string.om, -1);
        BackgroundTask task = new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                // The reporter comes from the binder registered as dalveno.events; when none is
                // found the task ends with no further snackbar.
                CallReporter reporter = DebugLogPortal.getReporter(BinderLookup.getBinder("dalveno.events"));
                if (reporter != null) {
                    try {
                        reporter.report("settings");
                        DebugLogSender.sendUrgentLog(getActivity(), "settings");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    SnackbarUtils.showSnackbar(contentView, R.string.oj, -1);
                }
            }
        });
        task.start();
    }

    @Override
    public String getPageName() {
        return "about";
    }
}
