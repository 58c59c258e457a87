/*
 * Wraps the Account Kit phone login screen in the app's own layout. setContentView places the
 * library's layout inside frame R.id.bo of layout a1, which also holds a help button and a
 * no-network banner. When the library's static content fragment attaches, bindInputFields finds
 * the country spinner and phone field and copies their values into countryCode and phoneNumber,
 * keeping them current through listeners. The help dialog passes these values to the app's phone
 * login page in CommonPagerActivity and finishes this activity 300 ms later; fallbackToPager does
 * the same hand-off when the library fails to start. A connectivity listener, registered in
 * setContentView and unregistered in onDestroy, shows or hides the banner, and analytics events
 * record the entry source, help clicks and time on screen.
 */
package com.dalveno.ui;

import ai.evroza.videochat.R;
import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.AppDialog;
import ai.evroza.videochat.AppInfo;
import ai.evroza.videochat.ActivityTransition;
import ai.evroza.videochat.Analytics;
import ai.evroza.videochat.BaseFragmentPage;
import ai.evroza.videochat.Broadcasts;
import ai.evroza.videochat.DialogUtil;
import ai.evroza.videochat.IdUtils;
import ai.evroza.videochat.LoginPhoneFragment;
import ai.evroza.videochat.Logger;
import ai.evroza.videochat.NetworkChecker;
import ai.evroza.videochat.PhoneNumberParser;
import ai.evroza.videochat.ThreadHelper;
import ai.evroza.videochat.ThreadUtils;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.CountryCodeSpinner;
import com.dalveno.ui.pager.CommonPagerActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *   CountryCodeSpinner: country code spinner
 *       xml id: R.id.pv
 *   	 PhoneNumberInput
 *       xml id: R.id.q4
 */
public class YcAccountKitProxyActivity extends AccountKitActivity implements View.OnClickListener{

    /**
     * Because inflate is called with attachToRoot true, this holds the frame R.id.bo rather than
     * the library layout's own root. bindInputFields searches inside it and returns early while it
     * is null, which is the case before setContentView runs or when it fails.
     */
    private View inflatedContent;
    /**
     * Set once either input field is found, so onAttachFragment binds only on the first attach.
     * The back-key path calls bindInputFields without checking it.
     */
    private boolean fieldsBound;

    private AppDialog helpDialog;

    /**
     * Holds the region code that getRegionFromCountryCode returns, not the dialing digits read
     * from the spinner. It is empty when the spinner is missing or the conversion fails.
     */
    private String countryCode;
    private String phoneNumber;

    private View noNetTipLayout;
    private TextView helpLink;
    private boolean noNetTipShown;

    /**
     * Stays at -1 until the first onResume, so onDestroy skips the stay-time event if the screen
     * was never resumed. Each resume overwrites it, so the stay time counts from the latest
     * resume.
     */
    private long resumeTime = -1L;

    /**
     * Every dialog from showHelpDialog is added here, and onDestroy dismisses them all.
     */
    private List<Dialog> dialogs = new ArrayList<Dialog>();

    /**
     * Computed once in onCreate and read later by the help dialog's positive button.
     */
    private String loginSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the library's own setup throws, control goes to the app's login page, and the return
        // skips the entry analytics.
        try{
            super.onCreate(savedInstanceState);
        }catch (Exception e){
            fallbackToPager();
            return;
        }

        CommonPagerActivity pager = CommonPagerActivity.getInstance();
        loginSource = "directEnter";
        if (pager != null){
            BaseFragmentPage.RegisterTracker tracker = (BaseFragmentPage.RegisterTracker)pager.getState("pagerTracker");
            // A tracker source of 3 marks entry from the Facebook login path; any other case,
            // including no pager instance, counts as a direct entry.
            if (tracker != null && tracker.source == 3){
                loginSource = "facebookLogin";
            }
        }

        HashMap extras = new HashMap(3);
        extras.put("showedAKView", loginSource);
        extras.put("network", NetworkChecker.getNetworkType());
        Analytics.logEventWithMap(AppContext.get(), "accountKitStepKeys", extras);

    }

    /**
     * The requested layout is not set as the activity's content. Layout a1 is set instead, and
     * resId is inflated into its frame. Any exception here hands off to the app's login page.
     */
    @Override
    public void setContentView(int resId) {
        try {
            super.setContentView(R.layout.a1);

            FrameLayout contentLayout = (FrameLayout) findViewById(R.id.bo);

            findViewById(R.id.bp).setOnClickListener(this);

            noNetTipLayout = findViewById(R.id.aar);
            if (noNetTipLayout != null){
                noNetTipLayout.setOnClickListener(this);
            }

            helpLink = (TextView)findViewById(R.id.kt);
            if (helpLink != null){
                helpLink.getPaint().setUnderlineText(true);
                helpLink.getPaint().setAntiAlias(true);
            }

            inflatedContent = LayoutInflater.from(this).inflate(resId, contentLayout, true);

            // When the device is already connected, the flag is only cleared and no animation
            // runs.
            if (NetworkChecker.isConnected()){
                noNetTipShown = false;
            }else{
                showNoNetTip();
            }

            // Registered only after noNetTipLayout is looked up, because the listener's show and
            // hide calls act on that view.
            Broadcasts.register(connectivityListener, ConnectivityManager.CONNECTIVITY_ACTION);
        }catch (Exception e){
            fallbackToPager();
        }


    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        String name = fragment.getClass().getName();
        // Binding waits until the library's static content fragment attaches, matched by its class
        // name, since the input views are read from the inflated content.
        if (!fieldsBound && "com.facebook.accountkit.ui.StaticContentFragmentFactory$StaticContentFragment".equals(name)){
            bindInputFields();
        }
    }

    /**
     * Reads the current spinner and phone values and installs listeners that keep countryCode and
     * phoneNumber up to date. Any Throwable is logged and swallowed, so a field that was not
     * reached keeps its previous value.
     */
    private void bindInputFields(){
        if (inflatedContent == null){
            return;
        }

        try {
            CountryCodeSpinner countryCodeSpinner = (CountryCodeSpinner)inflatedContent.findViewById(R.id.pv);
            if (countryCodeSpinner != null){
                Logger.info("JING START GET CODE");
                Object obj = countryCodeSpinner.getSelectedItem();
                String strCountryCode = getCountryCodeFromItem(obj);

                countryCode = getRegionFromCountryCode(strCountryCode);

                // setOnItemSelectedListener replaces any earlier listener, so binding again never
                // stacks listeners. Each selection converts the item's dialing digits to a region
                // again.
                countryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (parent == null){
                            return;
                        }
                        Object obj = parent.getAdapter().getItem(position);
                        String strCountryCode = getCountryCodeFromItem(obj);
                        countryCode = getRegionFromCountryCode(strCountryCode);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                fieldsBound = true;
            }else{
                // An empty value makes switchToNormalLogin leave countryCode out of the page
                // arguments.
                countryCode = "";
            }

            EditText phoneNumberInput = (EditText)inflatedContent.findViewById(R.id.q4);
            if (phoneNumberInput != null){
                Logger.info("JING START GET PHONENUM");
                // The current text is read once here because the watcher only sees edits made
                // after it is added.
                phoneNumber = phoneNumberInput.getText().toString();
                // One watcher for the screen, so binding again on back does not add another.
                phoneNumberInput.removeTextChangedListener(phoneNumberWatcher);
                phoneNumberInput.addTextChangedListener(phoneNumberWatcher);

                fieldsBound = true;
            }else{
                phoneNumber = "";
            }
        }catch (Throwable tr){
            Logger.info("JING " + tr.getMessage());
        }

    }

    /**
     * Kept as one final instance so that removeTextChangedListener in bindInputFields finds the
     * same object it added earlier.
     */
    private final TextWatcher phoneNumberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Copies the whole text after each edit, so phoneNumber always matches what the field
            // shows.
            phoneNumber = s.toString();
        }
    };

    // reads PhoneCountryCodeAdapter$ValueData.countryCode from the spinner item via reflection
    public String getCountryCodeFromItem(Object obj){
        // Finds the nested ValueData class among PhoneCountryCodeAdapter's declared classes by
        // name and reads its countryCode field from the item. It returns at the first name match.
        // Any reflection failure, including a null field value, is caught and logged, and the
        // result stays "".
        if (obj == null){
            return "";
        }
        String code = "";
        try{
            Class clazz = Class.forName("com.facebook.accountkit.ui.PhoneCountryCodeAdapter");
            if (clazz != null){
                Class arr[] = clazz.getDeclaredClasses();
                if (arr == null || arr.length <= 0){
                    return "";
                }
                for (Class claz : arr){
                    if ("com.facebook.accountkit.ui.PhoneCountryCodeAdapter$ValueData".equals(claz.getName())){
                        Field field = claz.getDeclaredField("countryCode");

                        if (field != null){
                            Object value = field.get(obj);
                            code = value.toString();
                        }

                        return code;
                    }
                }
            }
        }catch (Exception e){
            Logger.info("JING " + e.getMessage());
        }
        return code;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // elapsedRealtime keeps counting through deep sleep, so the stay time includes time the
        // device was asleep.
        resumeTime = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Broadcasts.unregister(connectivityListener);

        // stayTime is taken at destroy time before the post, so a delay in running the analytics
        // task does not change the value logged.
        if(resumeTime > 0){
            final long stayTime = SystemClock.elapsedRealtime() - resumeTime;
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    HashMap extras = new HashMap(2);
                    extras.put("AK", stayTime);
                    extras.put("network", NetworkChecker.getNetworkType());
                    Analytics.logEventWithMap(AppContext.get(), "stayTimeKeys", extras);
                }
            });
        }


        // Dismissing here keeps the help dialogs from outliving the activity window, and clearing
        // the list drops the references.
        if (dialogs != null && dialogs.size() > 0){
            for (Dialog dialog : dialogs){
                DialogUtil.dismissDialog(dialog);
            }
            dialogs.clear();
        }

    }

    @Override
    public void onClick(View v) {
        // Here the source is worked out again at click time into a local that hides the field, so
        // the help click event reflects the tracker's current state.
        if (v.getId() == R.id.bp){
            showHelpDialog();
            String loginSource = "directEnter";
            CommonPagerActivity pager = CommonPagerActivity.getInstance();
            if (pager != null){
                BaseFragmentPage.RegisterTracker tracker = (BaseFragmentPage.RegisterTracker)pager.getState("pagerTracker");
                if (tracker != null && tracker.source == 3){
                    loginSource = "facebookLogin";
                }
            }

            HashMap extras = new HashMap(2);
            extras.put("clickAKHelp", loginSource);
            extras.put("network", NetworkChecker.getNetworkType());
            Analytics.logEventWithMap(AppContext.get(), "eventAbnormalKeys", extras);

        }else if (v.getId() == R.id.aar){
            Context context = AppContext.get();
            // The settings app's launch intent is started from the context returned by
            // AppContext.get rather than from this activity, which is why FLAG_ACTIVITY_NEW_TASK
            // is added.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.android.settings");
            if (intent != null){
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }else{
                Logger.error("failed to find system settings");
            }
        }
    }

    /**
     * A new dialog is built on every help click and added to dialogs, so several can exist if the
     * button is pressed repeatedly.
     */
    void showHelpDialog(){
        helpDialog = new AppDialog(this);
        helpDialog.setTitle(R.string.a6a);
        helpDialog.setMessage(R.string.a6_);
        helpDialog.setPositiveButton(R.string.ak2, new DialogInterface.OnClickListener() {

            // 点击太快避免弹2个Activity
            long lastClickTime = 0;

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Taps less than 700 ms after the last accepted one are ignored. For example, taps
                // at 10000 ms and 10400 ms: the second returns here. The first tap always passes
                // because lastClickTime starts at 0.
                if (SystemClock.elapsedRealtime() - lastClickTime < 700) {
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();

                switchToNormalLogin(loginSource);

                HashMap extras = new HashMap(3);
                extras.put("clickAKHelpLeave", loginSource);
                extras.put("network", NetworkChecker.getNetworkType());
                Analytics.logEventWithMap(AppContext.get(), "eventAbnormalKeys", extras);

            }
        });
        // A null listener means the negative button only closes the dialog.
        helpDialog.setNegativeButton(R.string.bb, null);
        helpDialog.show();

        dialogs.add(helpDialog);

    }

    // 切换到需要手动输入手机号的界面
    private void switchToNormalLogin(String loginSource){
        // Each key is added only when its value is non-empty. For example, countryCode "" with
        // phoneNumber "5551234" sends only phoneNumber and no auto-click flag.
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(countryCode)){
            args.putString("countryCode", countryCode);
        }

        if (!TextUtils.isEmpty(phoneNumber)){
            args.putString("phoneNumber", phoneNumber);
        }

        if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(phoneNumber)){
            // The auto-click flag is set only when both values exist, so the next page gets a
            // complete number before it is asked to continue.
            args.putBoolean("ACTION_AUTO_CLICK_BUTTON", true);
        }

        // The page key is whatever LoginPhoneFragment.getTipHeight() returns; an empty key makes
        // openPager do nothing.
        openPager(LoginPhoneFragment.getTipHeight(), args);

        if (!TextUtils.isEmpty(loginSource)){
            HashMap extras = new HashMap(3);
            extras.put("AKswitchToNormal", loginSource);
            extras.put("network", NetworkChecker.getNetworkType());
            Analytics.logEventWithMap(AppContext.get(), "accountKitStepKeys", extras);
        }
    }

    /**
     * An empty key returns before anything opens, and this activity is then not finished either.
     * If a live CommonPagerActivity exists, it is told to ignore Account Kit, its tracker extra is
     * set to 3 and the page is shown there. Otherwise a new task is started with the same data in
     * intent extras.
     */
    private void openPager(String pagerKey, Bundle arguments){
        if (TextUtils.isEmpty(pagerKey)){
            return;
        }

        if (arguments == null){
            arguments = new Bundle();
        }

        boolean activityOpened = false;
        CommonPagerActivity activity = CommonPagerActivity.getInstance();
        if (activity != null && !activity.isFinishing()){
            activity.ignoreAk = true;

            CommonPagerActivity pagerActivity = CommonPagerActivity.getInstance();
            if(pagerActivity != null){
                BaseFragmentPage.RegisterTracker registerTracker = (BaseFragmentPage.RegisterTracker)pagerActivity.getState("pagerTracker");
                if(registerTracker != null){
                    registerTracker.extra = 3;
                }
            }

            activity.showPageOnMainThread(pagerKey, arguments, "lr_ak_help", -1);
            activityOpened = true;
        }
        if (!activityOpened){
            Intent intent = new Intent(this, CommonPagerActivity.class);
            // from_key is needed only in the intent path; in the path above, the same tag is
            // passed directly to showPageOnMainThread.
            arguments.putString("from_key", "lr_ak_help");
            intent.putExtra("extra_arguments", arguments);
            intent.putExtra("extra_str_main_pager", pagerKey);
            intent.putExtra("extra.ignore_ak", true);
            intent.setPackage(AppInfo.getPackageName2());
            // CLEAR_TASK together with NEW_TASK clears the existing task before the pager starts
            // as its new root.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        // The finish is delayed 300 ms so the pager page can open before this screen fades out.
        ThreadHelper.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityTransition.pageFinishFade(YcAccountKitProxyActivity.this);
                YcAccountKitProxyActivity.this.finish();
            }
        }, 300);
    }

    /**
     * Only digit strings are parsed. Android's isDigitsOnly returns true for "", so an empty code
     * reaches parseInt, throws NumberFormatException, and is logged, leaving region "". A value
     * such as "+1" fails the digit check and also gives "".
     */
    private String getRegionFromCountryCode(String countryCode){
        String region = "";

        if (TextUtils.isDigitsOnly(countryCode)){
            PhoneNumberParser phoneUtil = IdUtils.getPhoneNumberUtil();
            try{
                region = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode));

            }catch (Throwable tr){
                Logger.info("JING " + tr.getMessage());
            }

        }
        return region;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The library handles the back key first and may return to an earlier screen. Its result
        // is passed on unchanged.
        boolean result = super.onKeyDown(keyCode, event);

        if (keyCode == KeyEvent.KEYCODE_BACK){
            // After 200 ms the fields are bound again, so values come from the views shown after
            // the back navigation.
            ThreadHelper.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    bindInputFields();
                }
            }, 200);
        }

        return result;
    }

    /**
     * Follows the same hand-off as openPager but sends no arguments and calls showPage instead of
     * showPageOnMainThread. It runs when onCreate or setContentView throws.
     */
    private void fallbackToPager(){
        boolean activityOpened = false;
        CommonPagerActivity activity = CommonPagerActivity.getInstance();
        if (activity != null && !activity.isFinishing()){
            activity.ignoreAk = true;

            CommonPagerActivity pagerActivity = CommonPagerActivity.getInstance();
            if(pagerActivity != null){
                BaseFragmentPage.RegisterTracker registerTracker = (BaseFragmentPage.RegisterTracker)pagerActivity.getState("pagerTracker");
                if(registerTracker != null){
                    registerTracker.extra = 3;
                }
            }

            activity.showPage(LoginPhoneFragment.getTipHeight(), "lr_ak_help", -1);
            activityOpened = true;
        }
        if (!activityOpened){
            Intent intent = new Intent(this, CommonPagerActivity.class);
            Bundle arguments = new Bundle();
            arguments.putString("from_key", "lr_ak_help");
            intent.putExtra("extra_arguments", arguments);
            intent.putExtra("extra_str_main_pager", LoginPhoneFragment.getTipHeight());
            intent.putExtra("extra.ignore_ak", true);
            intent.setPackage(AppInfo.getPackageName2());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        ThreadHelper.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityTransition.pageFinishFade(YcAccountKitProxyActivity.this);
                YcAccountKitProxyActivity.this.finish();
            }
        }, 300);

    }

    protected void showNoNetTip(){
        // The banner must be changed on the UI thread. The call does nothing if the banner is
        // already marked shown or its view was not found.
        ThreadUtils.ensureUiThread();
        if (noNetTipShown) {
            return;
        }
        final View b = noNetTipLayout;
        Logger.info("noNetTipLayout:" + b);
        if (b == null) {
            return;
        }
        // Grows the height from 0 to the full dimension while alpha rises from 0.5 to 1. For
        // example, with a 120 px dimension, interpolatedTime 0.25 gives 30 px. The done flag stops
        // resizing once the end is reached.
        Animation a = new AlphaAnimation(0.5f, 1f) {
            boolean done = false;
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                if (!done) {
                    b.getLayoutParams().height = (int) (getNoNetTipHeight() * interpolatedTime);
                    b.requestLayout();
                }
                if (interpolatedTime == 1) {
                    done = true;
                }
            }
        };
        a.setDuration(500);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (b != null) {
                    b.clearAnimation();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        b.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = b.getLayoutParams();
        // The banner starts collapsed at 1 px so the animation grows it from almost nothing.
        params.height = 1;
        b.setLayoutParams(params);
        b.clearAnimation();
        b.startAnimation(a);
        // The flag is set when the animation starts, not when it ends, so a second call during the
        // animation returns early.
        noNetTipShown = true;
    }

    protected void hideNoNetTip() {
        ThreadUtils.ensureUiThread();
        Logger.info("mTipShowed:" + noNetTipShown);
        if (!noNetTipShown) {
            return;
        }
        final View b = noNetTipLayout;
        if (b == null) {
            return;
        }
        // Shrinks the height using 1 - interpolatedTime. With a 120 px dimension, 0.75 gives 30
        // px. At 1 the height reaches 0, and GONE is posted to the view rather than set inside the
        // transformation.
        Animation a = new AlphaAnimation(1f, 0.5f) {
            boolean done = false;
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                if (!done) {
                    b.getLayoutParams().height = (int) (getNoNetTipHeight() * (1f - interpolatedTime));
                    b.requestLayout();
                    if (interpolatedTime == 1) {
                        b.post(new Runnable() {
                            @Override
                            public void run() {
                                b.setVisibility(View.GONE);
                            }
                        });
                    }
                }
                if (interpolatedTime == 1) {
                    done = true;
                }
            }
        };
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (b != null) {
                    b.clearAnimation();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        a.setDuration(500);
        b.clearAnimation();
        b.startAnimation(a);
        // Cleared at once, so a showNoNetTip call during the fade-out is not blocked.
        noNetTipShown = false;
    }

    Broadcasts.BroadcastListener connectivityListener = new Broadcasts.BroadcastListener() {
        @Override
        public void onReceive(Intent broadcast) {
            final String action = broadcast.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Each connectivity broadcast posts its own check 2 seconds later and reads the
                // cached connection state. Repeated checks do nothing because show and hide return
                // early when the banner is already in that state. Checks are skipped once the
                // activity is finishing.
                ThreadHelper.postToMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        boolean hasNet = NetworkChecker.isCachedConnected();
                        Logger.info("hasNet:" + hasNet);
                        if (!hasNet) {
                            showNoNetTip();
                        } else {
                            hideNoNetTip();
                        }
                    }
                }, 2000);
            }
        }
    };

    private int getNoNetTipHeight() {
        // The dimension is read from resources on every animation frame, and the result is in
        // pixels.
        return AppContext.get().getResources().getDimensionPixelSize(R.dimen.ke);
    }

}
