/*
 * Shows a login start screen: an endlessly looping pager of three image, title and subtitle
 * slides, a banner image that follows the current slide, a login button and a Facebook login
 * button. A self-reposting runnable advances the pager every 3500 ms, and lifecycle callbacks,
 * touch events and scroll-state changes cancel and repost it, while the paused flag decides
 * whether it reschedules itself. The login button either finishes the pager or starts phone login
 * through an account-kit manager or a phone-number page. The Facebook button runs the SDK login,
 * then on a worker thread waits for an idc update, exchanges the token for a login entry and posts
 * the outcome to the main thread. The hide_buttons and contract_first arguments switch to a finite
 * slide show that closes itself, or change the button text, layouts and visible buttons.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.cmp.YcViewPager;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.pager.CommonPagerActivity;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import com.facebook.FacebookCallback;

public class LrStartFragment extends AuthBaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener
{
    /**
     * Parallel arrays filled in onCreate and read at position % imageIds.length, so all three must
     * keep the same length or the adapter indexes past the end of a shorter one.
     */
    int[] imageIds;
    int[] titleIds;
    int[] subtitleIds;

    private ViewGroup rootView2;
    private YcViewPager pager;
    private ImageView bannerImage;
    private Button loginButton;
    private TextView facebookButton;
    /**
     * True between ACTION_DOWN and ACTION_UP; while set, onPageScrollStateChanged does not restart
     * the auto-scroll timer.
     */
    private boolean userTouching = false;

    /**
     * Milliseconds between automatic page advances, used by every postDelayed of autoScrollTask.
     */
    final int autoScrollDelay = 3500;

    /**
     * Starts true, so the task posted from onCreateView advances once but does not repost itself
     * until onResume clears the flag; onPause sets it again.
     */
    private boolean paused = true;
    /**
     * Loading dialog shown during the Facebook token exchange; it is dismissed by the failure
     * runnable, by the worker's finally block and by onDestroy.
     */
    private Dialog progressDialog = null;
    /**
     * Set from the hide_buttons argument. When true, the pager has a finite count, auto-scroll and
     * the debug tap listeners are off, the button region is hidden and the screen closes itself
     * after the slides loop.
     */
    private boolean hideButtons = false;
    /**
     * Set from the contract_first argument. When true, the login button finishes the pager instead
     * of starting login, the Facebook button is hidden and slides use a different layout.
     */
    private boolean contractFirst = false;

    /**
     * Indexed with the same modulo as imageIds in onPageScrolled, so it needs at least
     * imageIds.length entries.
     */
    final int[] bannerImageIds = new int[] {
            R.drawable.aig,
            R.drawable.aih,
            R.drawable.aii
    };

    @Override
    protected String getPagerTag() {
        return pagerName();
    }

    @Override
    public String getPagerTitle() {
        return "lrStart";
    }

    @Override
    protected String getPageKey() {
        // A null key is returned in the hide_buttons mode, and the intro key is returned
        // otherwise.
        if (hideButtons) {
            return null;
        }
        return "intro";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Wrapped because getCurrentFocus() returns null when no view has focus, and the chained
        // getWindowToken() call would then throw; any failure just leaves the keyboard as it is.
        try {
            InputMethodManager imm2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm2.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Throwable ignored) {
        }
        resetPager();

        Bundle args = getArguments();
        if(args!=null) {
            hideButtons = args.getBoolean("hide_buttons",false);
            contractFirst = args.getBoolean("contract_first", false);
        }

        imageIds = new int[] {
                R.drawable.arh,
                R.drawable.ari,
                R.drawable.arj
        };

        titleIds = new int[] {
                R.string.qi,
                R.string.qk,
                R.string.qm
        };

        subtitleIds = new int[] {
                R.string.qj,
                R.string.ql,
                R.string.qn
        };
        // Reads and updates the intro status off the main thread and logs which kind of intro view
        // was shown, along with the network type.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                AppPreferences pref = UserDataManager.getGlobalConfig();
                // A missing config is treated as status 1, so the event reports firstOpen and the
                // status write below is skipped.
                int introStatus = null == pref ? 1
                        : pref.getUserIntroStatus();

                String firstTimeIntro = "firstOpen";
                // Status 1 maps to firstOpen, 2 to firstOpenNO and 3 to logOut; any other value
                // keeps the firstOpen default.
                switch (introStatus) {
                    case 1:
                        firstTimeIntro = "firstOpen";
                        break;
                    case 2:
                        firstTimeIntro = "firstOpenNO";
                        break;
                    case 3:
                        firstTimeIntro = "logOut";
                        break;
                }
                // Moving status 1 to 2 means only the first showing reports firstOpen, and later
                // showings report firstOpenNO unless the status is set to 3 elsewhere.
                if (null != pref && introStatus == 1) {
                    pref.setUserIntroStatus(2);
                }

                HashMap<String, String> params = new HashMap<String, String>(2);
                params.put("showedIntroView", firstTimeIntro);
                params.put("network", NetworkMonitor.getNetworkType());
                Analytics.logAlternateEventWithMap(AppContext.getContext(), "registerStepKeys", params);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView2 = (ViewGroup) inflater.inflate(R.layout.ng, container, false);
        pager = (YcViewPager) rootView2.findViewById(R.id.a8d);
        pager.setTrackHost(this);

        IntroPagerAdapter adapter = new IntroPagerAdapter(getActivity());

        pager.addOnPageChangeListener(this);
        // Keeps one page on each side inflated, and the slide animation for setCurrentItem takes
        // 350 ms.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(adapter);
        pager.setScrollDuration(350);
        //select a middle item
        if(!hideButtons) {
            // Starts near the middle of the Integer.MAX_VALUE item range so the user can swipe
            // either way for a very long time. It then steps back to a multiple of imageIds.length
            // so the first slide shows. Example: MAX_VALUE / 2 = 1073741823, and 1073741823 % 3 =
            // 0, so the loop selects that item on its first pass.
            int i = 1 * Integer.MAX_VALUE / 2;
            while (Integer.MAX_VALUE >= i) {
                int residue = i % imageIds.length;
                if (DebugFlags.enabled) {
                    FileLogger.info("LRStart pager modulo : " + residue);
                }
                if (residue == 0) {
                    pager.setCurrentItem(i, false);
                    break;
                }
                // Change the current item backward to get start number
                i -= residue;
            }
            // Removing before posting keeps only one pending auto-scroll chain; two chains would
            // advance the pager twice per interval.
            pager.removeCallbacks(autoScrollTask);
            pager.postDelayed(autoScrollTask, autoScrollDelay);
        }
        bannerImage = (ImageView) rootView2.findViewById(R.id.a8c);
        loginButton = (Button) rootView2.findViewById(R.id.a8_);
        facebookButton = (TextView) rootView2.findViewById(R.id.a8b);

        if (contractFirst) {
            // The contract_first mode gets different button text, because its click only finishes
            // the pager.
            loginButton.setText(getString(R.string.x3));
        }
        else {
            loginButton.setText(getString(R.string.a6i));
        }
        loginButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);

        pager.setOnTouchListener(this);

        if (contractFirst) {
            // Hide facebook login button
            rootView2.findViewById(R.id.a8b).setVisibility(View.GONE);
        }

        if (hideButtons) {
            // Hide button region
            rootView2.findViewById(R.id.a8a).setVisibility(View.GONE);
        }
        //Long time action, try run in sub thread
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                // The calling code is looked up on a separate thread and handed to updateIdc for
                // slot 1 with no callback, so nothing waits for the result here, unlike
                // bindFacebookToken.
                String idc = PhoneNumberHelper.getCallingCodeForRegion("");
                AuthBaseFragment.updateIdc(1, idc, null);
            }
        }).start();
        setupViews();
        return rootView2;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        ViewPager p = pager;
        // Restarts the auto-scroll timer for the full 3500 ms after returning, replacing any chain
        // still pending from onCreateView.
        if(!hideButtons && null != p) {
            p.removeCallbacks(autoScrollTask);
            p.postDelayed(autoScrollTask, autoScrollDelay);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewPager p = pager;
        if (null != p) {
            // Cancels the pending advance first; setting paused afterwards also stops a task that
            // is already running from reposting.
            p.removeCallbacks(autoScrollTask);
        }
        paused = true;
    }

    @Override
    public void finishPager() {
        super.finishPager();
        // In the hide_buttons mode, leaving uses its own activity transition animations.
        if(hideButtons) {
            activity.overridePendingTransition(R.anim.al, R.anim.ao);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewPager p = pager;
        if (null != p) {
            p.removeCallbacks(autoScrollTask);
        }

        // Any loading dialog still open from the Facebook flow is closed with the fragment.
        DialogUtils.dismissDialog(progressDialog);

        try {
            if (null != rootView2) {
                // Removing the child views is wrapped so a failure during teardown does not escape
                // onDestroy.
                rootView2.removeAllViews();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 99, the code startLogin passes to the account-kit manager,
        // are forwarded; any other result is ignored here.
        if (requestCode == 99) {
            PhoneAccountKitManager.getInstance().onActivityResult(getActivity(), requestCode
                    , resultCode, data);
        }
    }

    /**
     * Pauses auto scroll while the pager is being touched.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the pager still receive the event, so swiping works while the timer
        // is paused and restarted.
        ViewPager p = pager;
        if (!hideButtons && null != p) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    userTouching = true;
                    p.removeCallbacks(autoScrollTask);
                    break;
                case MotionEvent.ACTION_UP:
                    userTouching = false;
                    p.postDelayed(autoScrollTask, autoScrollDelay);
                    break;
            }
        }
        return false;
    }

    @Override
    public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
        // The banner is updated on every scroll callback, not only on selection, so it changes as
        // soon as the pager moves. Example: position 7 with three slides gives index 1 and the
        // second banner.
        final int index = pos % imageIds.length;
        bannerImage.setImageResource(bannerImageIds[index]);
        if (hideButtons) {
            // In the hide_buttons mode, each scroll callback that reports the last slide raises
            // loopCount, and once it reaches 2 the pager closes with its own exit animation.
            if (imageIds.length - 1 == index) {
                loopCount++;
            }
            if (loopCount >= 2) {
                finishPager();
                activity.overridePendingTransition(R.anim.an, R.anim.am);
            }
        }
    }

    /**
     * Counts scroll callbacks on the last slide; onPageSelected resets it whenever a new page is
     * selected.
     */
    private int loopCount = 0;

    @Override
    public void onPageSelected(int position) {
        // Selecting any page starts the count again, so only scroll callbacks made after the last
        // selection count toward closing.
        loopCount = 0;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        ViewPager p = pager;
        if (!hideButtons&&null != p) {
            // Each time scrolling settles and no finger is down, the timer restarts from zero, so
            // a manual swipe gets the full 3500 ms before the next automatic advance.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (!userTouching) {
                    p.removeCallbacks(autoScrollTask);
                    p.postDelayed(autoScrollTask, autoScrollDelay);
                }
            }
        }
    }
    
    /**
     * Advances the pager by one item and reposts itself, forming a chain that the lifecycle, touch
     * and scroll-state callbacks cancel and restart.
     */
    Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            Activity a = getActivity();
            // Returns without reposting when the host activity is gone or finishing, or when isDetached()
            // is true.
            if (a == null || a.isFinishing() || isDetached()) {
                return;
            }
            // The hide_buttons mode has no auto-scroll, so the chain ends here without advancing.
            if (hideButtons) {
                return;
            }
            ViewPager p = pager;
            if (null != p) {
                // Moving to the next item with animation works indefinitely because the adapter
                // count is Integer.MAX_VALUE outside the hide_buttons mode.
                p.setCurrentItem(p.getCurrentItem() + 1, true);
                if (!paused) {
                    p.postDelayed(this, autoScrollDelay);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // In the contract_first mode the login button only closes the pager. Otherwise it clears
        // any pending OAuth state, starts phone login and logs a directEnter event.
        if (v == loginButton) {
            if (contractFirst) {
                finishPager();
            } else {
                setLoading(false);
                startLogin(getPagerTag());
                HashMap<String, String> params = new HashMap<String, String>(3);
                params.put("enterEvbenex", "directEnter");
                params.put("network", NetworkMonitor.getNetworkType());
                Analytics.logEventWithMap(AppContext.getContext(), "registerStepKeys", params);
            }
        } else if (v == facebookButton) {
            // When offline, a snackbar offers an action that opens the system settings, and the
            // Facebook login is not started.
            if (!NetworkMonitor.isConnected()) {
                SnackbarUtils.showSnackbar(activity, getString(R.string.k4), getString(R.string.a8y),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openSystemSettings();
                            }
                        }, -1);
            } else {
                // Marks OAuth as pending and sets tracker source 3 before starting the Facebook
                // login flow in registerSmsRetriever.
                setLoading(true);
                getPagerTracker().source = 3;
                registerSmsRetriever();
                HashMap<String, String> params = new HashMap<String, String>(3);
                params.put("enterEvbenex", "facebookLogin");
                params.put("network", NetworkMonitor.getNetworkType());
                Analytics.logEventWithMap(AppContext.getContext(), "registerStepKeys", params);
            }
        }
    }

    /**
     * Passes the pending flag to the host activity; when it is false, the stored OAuth token is
     * also cleared. Nothing happens if the activity is gone or finishing.
     */
    private void setLoading(boolean showDialog) {
        CommonPagerActivity a = activity;
        if (a == null || a.isFinishing()) {
            return;
        }
        a.setOauthPending(showDialog);
        if (!showDialog) {
            a.setOauthToken("");
        }
    }

    private void registerSmsRetriever() {
        // Starts the Facebook SDK login only when checkNetwork() passes and the activity is still
        // usable. Its callback passes a received token to bindFacebookToken and logs success,
        // failure or cancellation.
        if (!checkNetwork()) {
            return;
        }
        final CommonPagerActivity a = activity;
        if (a == null || a.isFinishing()) {
            return;
        }
        FacebookHelper.loginWithFacebook(a, a.openCallActivity(), new FacebookCallback<AccountKitResult>() {
            @Override
            public void onSuccess(AccountKitResult result) {
                if (DebugFlags.enabled && result != null && result.getAccessToken() != null) {
                    FileLogger.info("Facebook sdk login success : " + result.getAccessToken().getToken());
                }
                // A missing result or access token counts as a failure: a snackbar is shown if the
                // activity is still usable, and a failed event is logged.
                if (result == null || result.getAccessToken() == null) {
                    CommonPagerActivity current = activity;
                    if (null==current||current.isFinishing()) return;
                    SnackbarUtils.showSnackbar(current, R.string.it, -1);
                    trackEvent("registerStepKeys", "facebookLogin", "failed", null);
                } else {
                    bindFacebookToken(result.getAccessToken().getToken());
                    trackEvent("registerStepKeys", "facebookLogin", "success", null);
                }
            }

            @Override
            public void onCancel() {
                trackEvent("registerStepKeys", "facebookLogin", "canceled", null);
            }

            @Override
            public void onError(SdkLoginException error) {
                if (DebugFlags.enabled) {
                    FileLogger.info("Facebook sdk login error : " + error.getMessage());
                }
                // The failure is logged before the activity check, so it is recorded even when no
                // snackbar can be shown.
                trackEvent("registerStepKeys", "facebookLogin", "failed", null);
                CommonPagerActivity current = activity;
                if (current == null || current.isFinishing()) {
                    return;
                }
                SnackbarUtils.showSnackbar(current, R.string.it, -1);
            }
        });
    }

    /**
     * Stores the token on the activity and shows a loading dialog. A worker thread then waits for
     * the idc update, calls the Facebook login API and posts a UI outcome to the main thread.
     */
    private void bindFacebookToken(String token) {
        final CommonPagerActivity a = activity;
        if (a == null || a.isFinishing()) {
            return;
        }
        // Here login token is obtained, set login result.
        a.setOauthToken(token);
        progressDialog = updateNotificationSwitch();
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                // The latch is released only when the probe callback reports result 7. The wait
                // happens only if updateIdc returns true, and it is limited to 2 minutes.
                final CountDownLatch latch = new CountDownLatch(1);
                if (AuthBaseFragment.updateIdc(1
                        , "-1" , new ServiceProbeCallback.Stub() {
                            @Override
                            public void reportProbeResult(long tag, int networkType, int probeResult
                                    , int id, String id2) {
                                // wait for the idc mapping result
                                if (7 == probeResult) {
                                    latch.countDown();
                                }
                            }
                        })) {
                    boolean isLatchRemain;
                    try {
                        // await returns false on timeout; an interrupt is logged and treated the
                        // same way, and login continues in both cases.
                        isLatchRemain = latch.await(2, TimeUnit.MINUTES);
                    } catch (InterruptedException e) {
                        FileLogger.info("wait update idc interrupted");
                        isLatchRemain = false;
                    }
                    FileLogger.info("wait for idc result: " + isLatchRemain + ", "
                            + IdcConfig.getInstance());
                }

                // Start time for the connection timing passed to trackRegConnection on both
                // success and ApiException.
                long elapsedRealtime = SystemClock.elapsedRealtime();
                try {
                    LoginEntry entry = FacebookLogin.loginFacebook(token);
                    if (null == entry || !entry.isLoggedIn()) {
                        // Login did not succeed.
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // Dismissed here as well as in the finally block, and before the
                                // detached check, so the dialog closes even when the fragment can
                                // no longer start the fallback phone login.
                                DialogUtils.dismissDialog(progressDialog);
                                if (isDetached() || !isPagerActive()) {
                                    return;
                                }
                                startLogin("lr_fb_login");
                            }
                        });
                    } else {
                        // A logged-in entry is tracked and handed to onLoginSuccess on this worker
                        // thread, and only the profile picture sync is posted to the main thread.
                        AuthBaseFragment.trackLoginSuccess(getPagerTracker()
                                , "loginSuccess", false);
                        onLoginSuccess(entry, true, null);
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // Try to sync the facebook profile picture.
                                FacebookHelper.syncProfilePicture();
                            }
                        });
                        trackEvent("registerStepKeys", "facebookLogin", "directEnter", null);
                    }
                    // Recorded as a successful connection even when the entry was not logged in;
                    // only an ApiException is recorded as failed.
                    AuthBaseFragment.trackRegConnection("fbLogin", true
                            , SystemClock.elapsedRealtime() - elapsedRealtime, null);
                } catch (ApiException apiException) {
                    AuthBaseFragment.trackRegConnection("fbLogin", false
                            , SystemClock.elapsedRealtime() - elapsedRealtime, apiException);
                    // Status codes -1, -2 and -5 show a snackbar if the fragment and activity are
                    // still active; the login is not retried.
                    if (apiException.statusNo == -1 || apiException.statusNo == -2
                            || apiException.statusNo == -5) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (isDetached() || !isPagerActive()) {
                                    return;
                                }
                                CommonPagerActivity current = activity;
                                if (null == current || current.isFinishing()) {
                                    return;
                                }
                                SnackbarUtils.showSnackbar(current, R.string.iw,
                                        -1);
                            }
                        });
                    } else if (apiException.statusNo == -23
                            || apiException.statusNo == -38) {
                        // Codes -23 and -38 go to handleServerError with this pager's name, with
                        // the same handling as -36 below.
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                CommonPagerActivity current = activity;
                                if (null == current || current.isFinishing()) {
                                    return;
                                }
                                handleServerError(pagerName(), apiException);
                            }
                        });
                    } else if (apiException.statusNo == -36) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                CommonPagerActivity current = activity;
                                if (null == current || current.isFinishing()) {
                                    return;
                                }
                                handleServerError(pagerName(), apiException);
                            }
                        });
                    } else {
                        // Any other API error falls back to the phone login page, tagged
                        // lr_fb_login as a source.
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                CommonPagerActivity current = activity;
                                if (null == current || current.isFinishing()){
                                    return;
                                }
                                startLogin("lr_fb_login");
                            }
                        });
                    }
                } finally {
                    // Runs after every outcome, including exceptions other than ApiException, so
                    // the loading dialog never outlives the worker.
                    DialogUtils.dismissDialog(progressDialog);
                }
            }
        }).start();

    }

    private void setupViews() {}

    private void startLogin(String source) {
        final PhoneAccountKitManager manager = PhoneAccountKitManager.getInstance();
        // Request code 99 must match the check in onActivityResult, which forwards the result to
        // PhoneAccountKitManager.
        if (!isPageReady() && manager.isSupported()) {
            // Source 2 marks the account-kit path and source 1 the phone-number page; the Facebook
            // button sets source 3. The account-kit path is used only when isPageReady() is false
            // and the manager reports support.
            getPagerTracker().source = 2;
            manager.startLogin(this, 99);
        } else {
            getPagerTracker().source = 1;
            startPager(LoginPhoneFragment.getTipHeight(), source, 2);
        }
    }

    /**
     * Creates and shows a loading dialog that cannot be cancelled, or returns null if the activity
     * is gone or finishing; the caller stores the result in progressDialog.
     */
    private Dialog updateNotificationSwitch() {
        final CommonPagerActivity a = activity;
        if (null == a || a.isFinishing()) {
            return null;
        }
        final String pnRegisterTips = a.getString(R.string.ng);
        ProgressDialog dialog = new LoadingDialog(a);
        dialog.setMessage(pnRegisterTips);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Remaining debug taps before the simulation dialog opens; reset to 5 after the dialog opens
     * and by each delayed reset task.
     */
    private int tapCount = 5;


    /**
     * Only active when the application's debugEnabled flag is set. Each tap lowers the count, and
     * the sixth tap (5 to -1) opens the dialog. Each tap also schedules a reset 3000 ms later, so
     * all six taps must land within 3 seconds of the first.
     */
    private void reportStayTime() {
        if(DalvenoApplication.debugEnabled)
        {
            tapCount--;
            if (tapCount < 0) {
                showDebugPhoneDialog();
                tapCount = 5;
            } else {
                ThreadDispatcher.postToInternalDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tapCount = 5;
                        FileLogger.info("count cleared");
                    }
                }, 3000);
            }
        }
    }

    //test local register page
    private ConfirmDialog showDebugPhoneDialog() {
        final EditText input = new EditText(getActivity());
        input.setHint("输入手机号转入模拟注册模式，清除转入正常模式。号码仅用于自动注册。无需输入 +86, 号码前加 v/V 为快速注册");
        input.setHintTextColor(getResources().getColor(R.color.d2));
        // The field is pre-filled with the stored value only when it is positive.
        if (SimulationMode.lastSmsTime > 0) {
            input.setText(SimulationMode.lastSmsTime + "");
        }
        final ConfirmDialog dlg = new ConfirmDialog(getActivity(), input);
        dlg.setPositiveButton("切换模拟注册", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty input turns simulation and notifications off and sets the stored value to
                // -1.
                String phone = input.getText().toString();
                if(TextUtils.isEmpty(phone))
                {
                        SimulationMode.lastSmsTime = -1;
                        SimulationMode.simulateEnabled = false;
                        SimulationMode.notificationEnabled = false;
                        SnackbarUtils.showSnackbar(getActivity().getWindow().getDecorView(), "现在是真实注册模式", -1);

                }
                else {
                    // A leading v or V is removed and turns on fast mode. Then +86 is prepended,
                    // so V123 becomes +86123.
                    boolean fastMode = phone.toLowerCase().startsWith("v");
                    if (fastMode) {
                        phone = phone.substring(1);
                    }
                    phone = "+86" + phone;
                    // A positive parse result turns simulation on, with notificationEnabled
                    // following fast mode; any other result resets all three settings as if the
                    // input were empty.
                    SimulationMode.lastSmsTime = PhoneNumberHelper.parseInternationalNumber(phone);
                    if (SimulationMode.lastSmsTime > 0) {
                        SimulationMode.simulateEnabled = true;
                        if (fastMode) {
                            SimulationMode.notificationEnabled = true;
                        } else {
                            SimulationMode.notificationEnabled = false;
                        }
                        SnackbarUtils.showSnackbar(getActivity().getWindow().getDecorView(), "模拟注册模式：" + SimulationMode.lastSmsTime, -1);
                    } else {
                        SimulationMode.lastSmsTime = -1;
                        SimulationMode.simulateEnabled = false;
                        SimulationMode.notificationEnabled = false;
                        SnackbarUtils.showSnackbar(getActivity().getWindow().getDecorView(), "无法识别你的输入。现在是真实注册模式", -1);
                    }
                }
            }
        });
        dlg.setCancelable(false);
        dlg.show();
        return dlg;
    }

    /**
     * Supplies the slides, reusing one layout per position, with the slide index taken as position
     * modulo imageIds.length.
     */
    class IntroPagerAdapter extends BasePagerAdapter implements View.OnClickListener
    {
        final Context context;
        final LayoutInflater inflater;

        public IntroPagerAdapter(Context context)
        {
            this.context = context;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Integer.MAX_VALUE makes the slides loop for practical purposes; the hide_buttons
            // mode shows each slide exactly once.
            if(hideButtons) {
                return  imageIds.length;
            }
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // instantiateItem returns the inflated view itself as the page key, so identity
            // comparison is enough.
            return v == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            int index = position % imageIds.length;
            View itemView;
            // The contract_first mode uses a different item layout. Both layouts must contain the
            // title, description and icon ids looked up below.
            if (contractFirst) {
                itemView = inflater.inflate(R.layout.l1, container, false);
            } else {
                itemView = inflater.inflate(R.layout.nh, container, false);
            }
            TextView titleView = (TextView) itemView.findViewById(R.id.a8f);
            TextView descView = (TextView) itemView.findViewById(R.id.a8g);
            ImageView iconView = (ImageView) itemView.findViewById(R.id.a8e);
            iconView.setImageResource(imageIds[index]);
            titleView.setText(titleIds[index]);
            descView.setText(subtitleIds[index]);
            container.addView(itemView);
            // The title and description are tappable only in debug builds outside the hide_buttons
            // mode, and route taps to reportStayTime.
            if(!hideButtons){
                if(DalvenoApplication.debugEnabled) {
                    titleView.setOnClickListener(this);
                    descView.setOnClickListener(this);
                }
            }
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clears the debug click listeners before removing the view, so a removed page no
            // longer refers to the adapter.
            if (object instanceof View) {
                View view = ((View)object);
                TextView titleView = (TextView) view.findViewById(R.id.a8f);
                if (null!=titleView) {
                    titleView.setOnClickListener(null);
                }
                TextView descView = (TextView) view.findViewById(R.id.a8g);
                if (null!=descView) {
                    descView.setOnClickListener(null);
                }
                container.removeView(view);
            }
        }

        @Override
        public void onClick(View v) {
            reportStayTime();
        }
    }

    /**
     * Used as this pager's tag and as the pager name passed to handleServerError.
     */
    public static String pagerName() {
        return "lr_start";
    }
}
