/*
 * Builds a settings screen from rows in an inflated layout. Each row gets a title and sends taps
 * to the shared onClick, which either opens another fragment or starts an action. Some row state
 * is loaded through ThreadDispatcher.execute and posted back with postToMain behind an
 * isActivityGone check: chat-room visibility, cache size and an optional debug row. Logout runs as
 * a chain: checkPasswordAndProceed, then an optional set-password prompt whose result 1001 returns
 * through onActivityResult, then showExitDialog, then doLogout. A broadcast listener registered in
 * initViews and unregistered in onDestroy keeps the update hint icon in sync.
 */
package ai.evroza.videochat;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.ui.pager.CommonPagerActivity;

import java.util.List;

/**
 * Settings
 */
public class SettingsFragment2 extends BaseContainerFragment implements OnClickListener {


    private View profileItem;

    private View chatItem;

    private View privacyItem;

    private View friendItem;

    private View sessionItem;

    private TextView languageNameText;

    private View cacheCleanItem;

    private View securityItem;

    private View feedbackItem;

    private View updateItem;

    private View logoutItem;

    private View languageItem;

    private View debugItem;

    /**
     * The one progress dialog shared by showProgress, checkPasswordAndProceed and doLogout. It is
     * created lazily, reused, and dismissed and nulled in onDestroy.
     */
    private ProgressDialog progressDialog;

    /**
     * Replaced on every showExitDialog call after the previous instance is dismissed, so at most
     * one exit dialog is held.
     */
    private AppDialog exitDialog;

    private AppDialog logoutConfirmDialog;

    private ScrollView settingsScrollView;

    private View themeItem;

    private ImageView updateHintIcon;

    /**
     * Fixed when the class loads, from the value of DalvenoApplication.debugEnabled at that
     * moment.
     */
    private static final boolean isRelease = !DalvenoApplication.debugEnabled;

    /**
     * Defaults to "mFrom" and is overwritten from the fragment arguments in initViews. A missing
     * key there yields "". Read by initViews for scrolling and by hideLoading.
     */
    private String fromTag = "mFrom";


    /**
     * Besides the label, this view carries a tag under R.id.axv holding the measured cache size in
     * bytes as a Long, which the cache-clean flow reads for analytics.
     */
    private TextView cacheSizeText;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the container attaches the returned view itself.
        View rootView = inflater.inflate(
                R.layout.ov, container, false);
        initViews(rootView);

        return rootView;
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity containerActivity,
            AppBarLayout appBarLayout, YCTitleBar titleBar) {
        titleBar.setTitle(R.string.oh);
        titleBar.setNavigationIcon(R.drawable.ah1);
        // Back navigation goes through hideLoading, so the "from-language" routing there also
        // applies to the title bar's navigation icon.
        titleBar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLoading();
            }
        });
    }

    private void initViews(View rootView) {
        // Every row layout shares child ids. R.id.amr receives the title, while R.id.ak_, R.id.aku
        // and R.id.a1z are filled or hidden per row below.
        profileItem = rootView.findViewById(R.id.b39);
        ((TextView)profileItem.findViewById(R.id.amr)).setText(R.string.a_c);
        profileItem.setOnClickListener(this);

        privacyItem = rootView.findViewById(R.id.b2t);
        ((TextView)privacyItem.findViewById(R.id.amr)).setText(R.string.a_b);
        privacyItem.setOnClickListener(this);

        chatItem = rootView.findViewById(R.id.b2j);
        ((TextView)chatItem.findViewById(R.id.amr)).setText(R.string.s4);
        chatItem.setOnClickListener(this);

        friendItem = rootView.findViewById(R.id.b2x);
        ((TextView)friendItem.findViewById(R.id.amr))
                .setText(R.string.a16);
        friendItem.setOnClickListener(this);
        // Whether the chat-room row is shown is decided off the calling thread. Until the posted
        // result runs, the row keeps its layout's default visibility. A null manager hides it.
        ThreadDispatcher.execute(new Runnable() {

            @Override
            public void run() {
                ChatRoomManager keiChattingRoomManager = UserDataManager
                        .getChattingRoomManager();
                final boolean isShow = keiChattingRoomManager != null
                        && keiChattingRoomManager.isChatRoomEnabled();
                ThreadDispatcher.postToMain(new Runnable() {

                    @Override
                    public void run() {
                        // The fragment may have gone away while the background check ran, and
                        // touching its views then is skipped.
                        if (isActivityGone()) {
                            return;
                        }

                        int visible = isShow ? View.VISIBLE : View.GONE;
                        friendItem.setVisibility(visible);
                    }
                });
            }
        });

        themeItem = rootView.findViewById(R.id.b3c);
        ((TextView) themeItem.findViewById(R.id.amr)).setText(R.string.ajr);
        themeItem.setOnClickListener(this);

        sessionItem = rootView.findViewById(R.id.b32);
        ((TextView)sessionItem.findViewById(R.id.amr)).setText(R.string.ayw);

        // Filled in onResume by refreshLanguageName rather than here, so the label also updates
        // after returning from LanguageSelectionFragment.
        languageNameText = (TextView)sessionItem.findViewById(R.id.ak_);

        sessionItem.findViewById(R.id.aku).setVisibility(View.GONE);
        sessionItem.setOnClickListener(this);

        // clean settings
        cacheCleanItem = rootView.findViewById(R.id.b30);
        ((TextView)cacheCleanItem.findViewById(R.id.amr)).setText(R.string.nv);
        cacheSizeText = (TextView)cacheCleanItem.findViewById(R.id.ak_);
        cacheCleanItem.findViewById(R.id.aku).setVisibility(View.GONE);
        cacheCleanItem.setOnClickListener(this);
        // Starts the asynchronous size lookup. The label stays empty until it finishes.
        refreshCacheSize();

        securityItem = rootView.findViewById(R.id.b2z);
        ((TextView)securityItem.findViewById(R.id.amr)).setText(R.string.b9d);
        securityItem.findViewById(R.id.a1z).setVisibility(View.GONE);
        securityItem.setOnClickListener(this);

        feedbackItem = rootView.findViewById(R.id.b2l);
        ((TextView)feedbackItem.findViewById(R.id.amr)).setText(R.string.oe);
        ((TextView)feedbackItem.findViewById(R.id.ak_))
                .setText(R.string.od);
        feedbackItem.findViewById(R.id.aku).setVisibility(View.GONE);
        feedbackItem.setOnClickListener(this);

        updateItem = rootView.findViewById(R.id.b2n);
        ((TextView)updateItem.findViewById(R.id.amr)).setText(R.string.o2);
        ((TextView)updateItem.findViewById(R.id.ak_)).setText(R.string.o1);
        updateItem.findViewById(R.id.aku).setVisibility(View.GONE);
        // Its visibility is owned by updateUpdateHint and syncAccount, not set here.
        updateHintIcon = (ImageView) updateItem.findViewById(R.id.amn);
        updateHintIcon.setImageResource(R.drawable.am6);
        updateItem.setOnClickListener(this);

        logoutItem = rootView.findViewById(R.id.b2o);
        ((TextView)logoutItem.findViewById(R.id.amr)).setText(R.string.ol);
        ((TextView)logoutItem.findViewById(R.id.ak_))
                .setText(R.string.oi);
        logoutItem.findViewById(R.id.aku).setVisibility(View.GONE);
        logoutItem.setOnClickListener(this);

        languageItem = rootView.findViewById(R.id.b0z);
        ((TextView) languageItem.findViewById(R.id.amr))
                .setText(R.string.o_);
        languageItem.findViewById(R.id.a1z).setVisibility(View.GONE);
        languageItem.setOnClickListener(this);

        debugItem = rootView.findViewById(R.id.b2k);
        TextView titleView = (TextView)debugItem.findViewById(R.id.amr);
        titleView.setText(R.string.o7);
        titleView.setTextColor(activity.getResources().getColor(R.color.gh));
        debugItem.findViewById(R.id.a1z).setVisibility(View.GONE);
        debugItem.setOnClickListener(this);
        // Everything in this block runs only when DalvenoApplication.debugEnabled is true. It
        // decides whether to inflate an extra row from the ViewStub.
        if (DalvenoApplication.debugEnabled && !isRelease) {
            final ViewStub stub = (ViewStub)rootView.findViewById(R.id.b2m);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    boolean show = false;
                    AccountManager2 keiAccountManager = UserDataManager.getAccountManager();
                    // With no account manager or a login entry that is not ready, the extra row is
                    // never inflated.
                    if (keiAccountManager == null) {
                        return;
                    }
                    LoginEntry keiLoginEntry = keiAccountManager.getLoginEntry();
                    if (keiLoginEntry == null || !keiLoginEntry.isReady()) {
                        return;
                    }
                    // A null debugFlag means the server has not been asked yet. True from the
                    // server, or an earlier successful password entry, shows the row straight
                    // away.
                    show = DebugGate.wifiEmojiTestEnabled || (DebugGate.debugFlag != null && DebugGate.debugFlag);
                    // ask the server once whether the debug menu may be shown
                    if (!show && DebugGate.debugFlag == null) {
                        // Asked at most once per process. On failure the flag is stored as false,
                        // so later visits neither retry nor show the row. Example: on the first
                        // visit the flag is null and the fetch returns true, which is stored. On
                        // the next visit the flag is true and no request is made.
                        try {
                            DebugGate.debugFlag = LoginApi.fetchDebugMenu(keiLoginEntry);
                        } catch (ApiException e) {
                            DebugGate.debugFlag = false;
                        }
                        show = DebugGate.debugFlag;
                    }
                    if (show) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // The post can run after the fragment is gone or its view
                                // detached, and the stub belongs to that view.
                                if (isActivityGone() || isViewDetached() || stub == null) {
                                    return;
                                }
                                View inflatedView = stub.inflate();
                                if (inflatedView == null) {
                                    return;
                                }
                                ((TextView)inflatedView.findViewById(R.id.amr)).setText(R.string.oc);
                                inflatedView.findViewById(R.id.a1z).setVisibility(View.GONE);
                                inflatedView.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showPasswordDialog();
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
        updateUpdateHint();
        // Arguments override the default tag. A bundle without the key gives "", which matches
        // neither scroll tag below nor "from-language".
        Bundle args = getArguments();
        if (args != null) {
            fromTag = args.getString("extra_from_toSettingFragment", "");
        }
        // For these two entry points the list opens scrolled to its end. The scroll is posted so
        // it runs after the ScrollView has been laid out and knows its content height.
        if ("from.chatroom.toSettingFragment".equals(fromTag) || "from.nearby.toSettingFragment"
                .equals(fromTag)) {
            settingsScrollView = (ScrollView)rootView.findViewById(R.id.aa0);
            settingsScrollView.post(new Runnable() {
                @Override
                public void run() {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    settingsScrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
        // Paired with the unregister call in onDestroy. Without it the listener would keep a
        // reference to this fragment after it is destroyed.
        BroadcastHelper.register(appUpdateReceiver, "dalveno.appUpdate.hint_state_changed");
    }

    /**
     * Opens the debug screen behind a password. Once the flag is set by a correct entry, later
     * taps skip the dialog.
     */
    private void showPasswordDialog() {
        if (isActivityGone() || isViewDetached() || !DalvenoApplication.debugEnabled) {
            return;
        }
        if (DebugGate.wifiEmojiTestEnabled) {
            DalvenoContainerActivity.launch(activity, DebugGate.class, null);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.oa, null);
        final EditText passwordInput = (EditText)layout.findViewById(R.id.qp);
        passwordInput.setHint("Input password");
        final AppDialog dialog = new AppDialog(activity, layout);
        dialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String passwordValue = passwordInput.getText() == null ? "" : passwordInput.getText().toString();
                // The typed text's bytes are Base64-encoded with flag 0, trimmed, and compared
                // with a fixed string. Empty or null input is rejected before encoding, and a
                // mismatch keeps the dialog flow at a toast.
                if (TextUtils.isEmpty(passwordValue) || !"ZzQyaW0=".equals(Base64Utils.encode(passwordValue.getBytes(), 0).trim())) {
                    StyledToastUtils.showToast("Password error!", Toast.LENGTH_LONG);
                    return;
                }
                DalvenoContainerActivity.launch(activity, DebugGate.class, null);
                // Setting the flag after a correct entry lets showPasswordDialog skip the prompt
                // next time. It also makes initViews show the debug row on later visits.
                DebugGate.wifiEmojiTestEnabled = true;
            }
        });
        dialog.setNegativeButton(R.string.bb, null);
        dialog.show();
    }

    /**
     * Measures the cache off the calling thread and formats it with ByteFormatter into the
     * R.string.nx template. Only the label update is posted back, and it is skipped if the
     * activity is gone.
     */
    private void refreshCacheSize() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final long cacheSize = UserDataManager.getCacheSize();
                final String text = AppContextHolder.getContext().
                        getString(R.string.nx,
                                ByteFormatter.formatSize(cacheSize));
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone()) {
                            return;
                        }
                        cacheSizeText.setText(text);
                        // Remembered so the clean flow can report how many bytes were removed. If
                        // this lookup never finished, no size event is logged.
                        cacheSizeText.setTag(R.id.axv, cacheSize);
                    }
                });
            }
        });
    }

    private void refreshLanguageName() {
        languageNameText.setText(currentLanguageName());
    }

    /**
     * Finds the position of the system language in LocaleHelper.SUPPORTED_LANGUAGES and uses the
     * same position in the R.array.f names, so both lists must share one order. With no match the
     * index ends up equal to the list length. Example: with 5 languages and no match the index is
     * 5, and a 5-entry name array returns "".
     */
    private String currentLanguageName() {
        String systemLanguage = LocaleHelper.getSystemLanguage();
        int index = 0;
        for (String language : LocaleHelper.SUPPORTED_LANGUAGES) {
            if (language.equals(systemLanguage)) {
                break;
            }
            index ++;
        }

        String[] languageNames = getResources().getStringArray(R.array.f);
        if (languageNames == null || index >= languageNames.length) {
            return "";
        }
        return languageNames[index];
    }

    private void updateUpdateHint() {
        // Hint type 1 is the one syncAccount clears with handleHintAction(1). The icon is left
        // untouched when the activity is gone or the icon was never bound.
        boolean pendingHint = AppUpdateManager.getInstance().hasPendingHint(activity,
                1);
        if (!isActivityGone() && updateHintIcon != null) {
            updateHintIcon.setVisibility(pendingHint ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume so a language picked in LanguageSelectionFragment shows when
        // the user comes back.
        refreshLanguageName();
    }

    @Override
    public String getPageName() {
        return "settings";
    }

    @Override
    public void onClick(View v) {
        // Rows are told apart by identity against the views stored in initViews, so a view not
        // bound there falls through every branch and does nothing.
        if (v == profileItem) {
            DalvenoContainerActivity.launchWithAnimation(getHostActivity(),
                    NotificationSettingsFragment.class,
                    null, 1);
        }  else if (v == privacyItem) {
            DalvenoContainerActivity.launchWithAnimation(getHostActivity(),
                    ChatSettingsFragment.class,
                    null, 1);
        } else if (v == chatItem) {
            DalvenoContainerActivity.launchWithAnimation(getHostActivity(),
                    AccountSettingsFragment.class,
                    null, 1);
        }  else if (v == friendItem) {
            DalvenoContainerActivity.launchWithAnimation(getHostActivity(),
                    ChatRoomSettingsFragment.class,
                    null, 1);
        } else if (v == sessionItem) {
            // language selection
            DalvenoContainerActivity.launchWithAnimation(activity,
                    LanguageSelectionFragment.class,
                    null, 1);
        } else if (v == cacheCleanItem) {
            // clean cache
            final String dialogContent = getResources().getString(R.string.nw);
            // Clearing happens only after confirmation. The negative button's listener does
            // nothing beyond the dialog's default close.
            AppDialog confirmDialog = new AppDialog(getHostActivity(),
                    dialogContent);
            confirmDialog.setNegativeButtonWithStyle(R.string.bb,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }
                    }, 3);
            confirmDialog.setPositiveButtonWithStyle(R.string.kt,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            final String message = getString(R.string.nz);
                            // This progress dialog is local to the click, not the shared
                            // progressDialog field, so it does not interfere with the logout flow.
                            final ProgressDialog progress = DialogHelper.createProgressDialog(activity, message);
                            progress.show();
                            // Clearing runs on the IO executor. Success posts the UI update, and
                            // the finally block dismisses the dialog on every path, including a
                            // thrown error.
                            ThreadDispatcher.executeIo(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        final String completeToastMessage = getResources().getString(R.string.ny);
                                        UserDataManager.clearCache2();
                                        ThreadDispatcher.postToMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Dismissed before the activity check so the dialog
                                                // is closed even when the screen is gone.
                                                DialogUtils.dismissDialog(progress);
                                                if (isActivityGone()) {
                                                    return;
                                                }
                                                String text = AppContextHolder.getContext().
                                                        getString(R.string.nx,
                                                                ByteFormatter.formatSize(0L));
                                                cacheSizeText.setText(text);
                                                // The row stays disabled for the life of this view,
                                                // so a second clean cannot start from the same
                                                // screen.
                                                cacheCleanItem.setEnabled(false);
                                                SnackbarUtils.showSnackbar(contentView, R.string.ny, -1);
                                                // The tag is set by refreshCacheSize. If that lookup
                                                // had not completed before cleaning, the tag is
                                                // absent and no size event is sent.
                                                Object tag = cacheSizeText.getTag(R.id.axv);
                                                if (tag != null && tag instanceof Long) {
                                                    long cacheSize = ((Long)tag).longValue();
                                                    Analytics.logEventWithDuration(AppContextHolder.getContext(), "clean_cache_size", cacheSize);
                                                }
                                            }
                                        });
                                        Analytics.logEventWithParam(AppContextHolder.getContext(), "clean_cache", "clean_success", "y");
                                    } catch (Throwable t) {
                                        Logger.infoWithThrowable(
                                                "failed to trim cache", t);
                                    } finally {
                                        DialogUtils.dismissDialog(progress);
                                    }
                                }
                            });
                        }
                    },
                    3);
            confirmDialog.show();
            // Logged when the confirmation dialog opens, whichever button is pressed later.
            Analytics.logEventWithParam(AppContextHolder.getContext(), "clean_cache", "click_clean", "y");
        }  else if (v == securityItem) {
            DalvenoContainerActivity.launchWithAnimation(activity,
                    AboutFragment.class, null,
                    1);
        } else if (v == feedbackItem) {
            DalvenoContainerActivity.launchWithAnimation(activity,
                    PermissionCheckFragment.class, null,
                    1);
        }
        else if (v == updateItem) {
            // The update check needs a live connection. Without one only a snackbar is shown.
            if (!NetworkMonitor.isConnected()) {
                SnackbarUtils.showSnackbar(contentView, R.string.o3, -1);
            } else {
                syncAccount();
            }
        }
        else if (v == logoutItem) {
            sendSettingsEvent();
        } else if (v == languageItem) {
            Bundle extraBundle = new Bundle();
            extraBundle.putInt("scenerio",
                    0);
            DalvenoContainerActivity.launchWithAnimation(activity,
                    NetworkConnFragment.class, extraBundle,
                    2);
        } else if (v == debugItem) {
                 // The password check makes remote and network calls, so it runs on its own
                 // PriorityThread. That method posts its UI work back itself.
                 new PriorityThread(new Runnable() {

                    @Override
                    public void run() {
                        checkPasswordAndProceed();
                    }
                }).start();
        } else if (v == themeItem) {
            DalvenoContainerActivity.launchWithAnimation(activity,
                    SettingsFragment.class, null,
                    1);
        }
    }

    /**
     * Hides the hint at once and marks hint 1 as handled. It then re-applies server configuration
     * with the current login entry, global config and user settings. Afterwards a pending hint of
     * type -1 opens the update info, and otherwise a snackbar reports nothing new.
     */
    private void syncAccount() {
        if (updateHintIcon != null) {
            updateHintIcon.setVisibility(View.GONE);
        }
        String message = getString(R.string.o0);
        final ProgressDialog progress = DialogHelper.createProgressDialog(activity, message);
        progress.show();
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AppUpdateManager.getInstance() != null) {
                        AppUpdateManager.getInstance().handleHintAction(1);
                    }
                    AccountManager2 keiAccountManager = UserDataManager.getAccountManager();
                    LoginEntry keiLoginEntry = keiAccountManager.getLoginEntry();
                    AppPreferences keiGlobalConfig = UserDataManager.getGlobalConfig();
                    if (keiGlobalConfig != null) {
                        AppSettings keiUserSettings = UserDataManager.getUserSettings();
                        if (keiUserSettings != null) {
                            // Reached only when both global config and user settings exist.
                            // Otherwise no result is reported and the user sees only the progress
                            // dialog closing.
                            ServerConfigApplier.applyConfig(keiLoginEntry, keiGlobalConfig, keiUserSettings, true);
                            final boolean hasPendingHint = AppUpdateManager.getInstance().hasPendingHint(activity, -1);
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.dismissDialog(progress);
                                    if (!hasPendingHint) {
                                        SnackbarUtils.showSnackbar(contentView, R.string.o4, -1);
                                    } else if (AppUpdateManager.getInstance() != null) {
                                        AppUpdateManager.getInstance().showUpdateInfo(activity, null);
                                    }
                                }
                            });
                        }
                    }
                } finally {
                    // Posted from finally so the progress dialog closes even when configuration is
                    // missing or an exception escapes. On success it is dismissed a second time.
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.dismissDialog(progress);
                        }
                    });
                }
            }
        });

    }

    /**
     * Handler for the logout row. It is gated on the cached connection state and uploads event
     * data and an urgent log, both tagged "settings", through the "dalveno.events" service binder.
     * A null reporter ends the attempt with no further message. Otherwise the completion snackbar
     * follows the attempt even when it throws.
     */
    private void sendSettingsEvent() {
        if (!NetworkMonitor.isCachedConnected()) {
            SnackbarUtils.showSnackbar(contentView, R.string.a83, -1);
            return;
        }
        SnackbarUtils.showSnackbar(contentView, R.string.om, -1);
        new PriorityThread(new Runnable() {

            @Override
            public void run() {
                IBinder serviceBinder = ServiceInteractor.getBinder("dalveno.events");
                CallReporter keiEventUploader = DebugLogPortal.getReporter(serviceBinder);
                if (keiEventUploader != null) {
                    try {
                        keiEventUploader.uploadEvents("settings");
                        DebugLogSender.sendUrgentLog(getHostActivity(), "settings");
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    SnackbarUtils.showSnackbar(contentView, R.string.oj, -1);
                }
            }
        }).start();
    }

    /**
     * Runs on the PriorityThread started from onClick. A non-empty session id from the remote
     * service stops the flow with a snackbar. A RemoteException is only logged and the flow
     * continues. Then it checks with the server whether a password has been set and continues on
     * the main thread.
     */
    private void checkPasswordAndProceed() {
        try {
            VoipService remoteService = PushDispatcher.getRemoteService();
            if (remoteService != null) {
                String sessionId = remoteService.getSessionId();
                if (!TextUtils.isEmpty(sessionId)) {
                    SnackbarUtils.showSnackbar(contentView, R.string.b8i, -1);
                    return;
                }
            }
        } catch (RemoteException e1) {
            Logger.infoWithThrowable("try to get current sessionid fail!", e1);
        }
        // showProgress insists on the UI thread, so it is posted rather than called here.
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                showProgress(R.string.b8e);
            }
        });
        // Defaults to true, so an ApiException from the check sends the user straight to the exit
        // dialog rather than the set-password prompt.
        boolean hasPassword = true;
        try {

            LoginEntry keiLoginEntry = UserDataManager.getAccountManager().
                    getLoginEntry();
            hasPassword = AccountApi.checkPassPassed(keiLoginEntry);
        } catch (ApiException e) {
            Logger.info("[ORIN] check pwd failed. statusNo:"
                    + e.statusNo);
        }
        final boolean finalHasPassword = hasPassword;
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                // Dismisses the shared dialog that showProgress created or reused.
                DialogUtils.dismissDialog(progressDialog);
                if (!finalHasPassword) {
                    showLogoutConfirm();
                } else {
                    showExitDialog();
                }
            }
        });
    }

    /**
     * Shown when the account has no password. Declining goes straight to the exit dialog.
     * Accepting opens SetPasswordPager in CommonPagerActivity with request code 1001, and
     * onActivityResult then shows the exit dialog whatever the result code is.
     */
    private void showLogoutConfirm() {
        DialogUtils.dismissDialog(exitDialog);
        final String dialogContent = getResources().getString(R.string.nn);
        logoutConfirmDialog = new AppDialog(
                activity, dialogContent);
        logoutConfirmDialog.setNegativeButton(R.string.nm,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showExitDialog();
                    }
                });
        logoutConfirmDialog.setPositiveButtonWithStyle(R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, CommonPagerActivity.class);
                        intent.putExtra("extra_str_main_pager", SetPasswordPager.getTagName());
                        intent.putExtra("extra_str_from", "from_log_out");
                        startActivityForResult(intent, 1001);

                    }
                }, 3);
        logoutConfirmDialog.show();
    }

    /**
     * Dismisses any earlier exit dialog first so two never stack. Only the danger button starts
     * doLogout, and the negative button just closes the dialog.
     */
    public void showExitDialog() {
        DialogUtils.dismissDialog(exitDialog);
        final String dialogContent = getResources().getString(R.string.o5);
        exitDialog = new AppDialog(activity, dialogContent);
        exitDialog.setNegativeButton(R.string.bb, null);
        exitDialog.setDangerButton(R.string.o7, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doLogout();
            }
        });
        exitDialog.show();
    }

    /**
     * Shows the shared progress dialog, then works through ThreadDispatcher.execute. A return
     * inside the try still runs the finally block but skips everything after it, so a failed
     * logout keeps the user on this screen.
     */
    private void doLogout() {
        showProgress(R.string.o6);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AccountManager2 keiAccountManager = UserDataManager.getAccountManager();
                    LoginEntry keiLoginEntry = keiAccountManager.getLoginEntry();
                    if (keiLoginEntry != null) {
                        int repeat = 3;
                        IBinder binder = null;
                        // the service binder may not be ready yet, so try a few times
                        while (binder == null && repeat > 0) {
                            binder = ServiceInteractor.getBinder("dalveno.connection");
                            repeat--;
                        }
                        if (binder != null) {
                            DalvenoServiceConnection dalvenoServiceConnection = DalvenoServiceConnection.DalvenoServiceConnectionStub.asInterface(binder);
                            if (dalvenoServiceConnection != null) {
                                boolean isPeerOnline = false;
                                int remoteInvokeRepeatTime = 3;
                                // Up to 3 remote calls. A RemoteException counts as one attempt
                                // and leaves isPeerOnline false.
                                while (!isPeerOnline && remoteInvokeRepeatTime > 0) {
                                    try {
                                        isPeerOnline = dalvenoServiceConnection.isPeerOnline(keiLoginEntry.rid);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                    remoteInvokeRepeatTime--;
                                }
                                // Local web cookie user, friend-list refresh time and coin summary
                                // are reset only when the peer reports online. In every other case
                                // they are left unchanged.
                                if (isPeerOnline) {
                                    AppSettings appSettings = UserDataManager.getUserSettings();
                                    if (appSettings != null) {
                                        appSettings.setWebCookieUser("");
                                    }
                                    UserDataManager.getUserSettings().setRefreshFriendListTime(-1L);
                                    YeeWalletManager yeeSwotchWalletManager = UserDataManager.getWalletManager();
                                    if (yeeSwotchWalletManager != null) {
                                        yeeSwotchWalletManager.setCoinSummary(null);
                                    }
                                }
                            }
                        }
                        try {
                            // A false result or an ApiException returns early, leaving user data
                            // loaded and the user logged in locally. An ApiException shows a
                            // snackbar only when statusNo is -1.
                            boolean logout = LoginApi.logout(keiLoginEntry);
                            if (!logout) {
                                return;
                            }
                            // The friend count is read while the account's contacts are still loaded.
                            int friendsCount = UserDataManager.getContactManager().getFriendCount();
                            UserDataManager.getAccountManager().logout();
                            // Handlers are stopped and the client bind is cleared only after the
                            // server confirms logout.
                            PushDispatcher.stopAllHandlers();
                            CallManager keiRuntimeManager = UserDataManager.getCallRuntimeManager();
                            if (keiRuntimeManager != null) {
                                keiRuntimeManager.clearClientBind();
                            }
                            // The logged-out entry and friend count are saved to global config.
                            UserDataManager.getGlobalConfig().setLogoutUserEntry(keiLoginEntry);
                            Logger.info("friendsCount:" + friendsCount);
                            UserDataManager.getGlobalConfig().setLogoutFriendsNum(friendsCount);
                        } catch (ApiException e) {
                            if (e.statusNo == -1) {
                                SnackbarUtils.showSnackbar(contentView, R.string.ft, -1);
                            }
                            e.printStackTrace();
                            return;
                        }
                    }
                    // Also reached when there was no login entry, in which case no server logout
                    // is attempted and local data is still unloaded.
                    cancelNotifications();
                    UserDataManager.unloadUserData();
                } finally {
                    // Runs on every path, including the early returns above, so the progress
                    // dialog never stays up and search tasks are always cancelled.
                    DialogUtils.dismissDialog(progressDialog);
                    FtsTaskQueue.cancelAll();
                    SearchIndexManager.closeStore();
                }
                // Reached only after a successful logout or a missing login entry. Pending call
                // listeners are notified, then file transfers and registration state in global
                // config are reset.
                flushPendingMessages();

                FileTransferManager fileTransferManager = FileTransferManager.INSTANCE;
                fileTransferManager.taskQueue.cancelAll();
                fileTransferManager.progressTracker.reset();
                UserDataManager.getGlobalConfig().setRegisterPager(null);
                UserDataManager.getGlobalConfig().setRegisterLoginEntry(null);
                UserDataManager.getGlobalConfig().setRegisterVerfSeq(-1);
                UserDataManager.getGlobalConfig().setRegisterLoginAction(null);
                Context context = AppContextHolder.getContext();
                Intent intent = new Intent(context, CommonPagerActivity.class);
                // NEW_TASK is needed because the activity is started from the application context,
                // not from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                presentDefault();
            }
        });
    }

    /**
     * Must be called on the UI thread, which ensureUiThread enforces. It does nothing when the
     * activity is no longer alive. The dialog is created once and reused, so only its message
     * changes between calls.
     */
    protected void showProgress(int stringId) {
        ThreadUtils.ensureUiThread();
        if (!isActivityAlive()) {
            return;
        }
        if (progressDialog == null) {
            // Created once and then reused. Later calls update the message to their stringId.
            progressDialog = DialogHelper.createProgressDialog(activity, getString(stringId));
        } else {
            progressDialog.setMessage(getString(stringId));
        }
        DialogUtils.showDialog(progressDialog);
    }


    /**
     * Clears every notification the app has posted, using the application context so it still
     * works if this fragment's activity is finishing.
     */
    private void cancelNotifications() {
        Context context = AppContextHolder.getContext();
        DalvenoContainerActivity activity = this.activity;
        NotificationManager nm = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    /**
     * Takes the registered call listeners, clears the registry, then calls onCallHangup on each in
     * reverse order. Example: with 3 listeners the calls go to indices 2, 1, then 0.
     */
    private void flushPendingMessages() {
        final List<CallStateListener> messages = WeakListManager
                .getInstance().getAllListeners();
        WeakListManager.getInstance().clearListeners();
        if (messages != null && !messages.isEmpty()) {
            int size = messages.size();
            for (int i = size - 1; i >= 0; i--) {
                CallStateListener message = messages.get(i);
                message.onCallHangup();
            }
        }
    }

    /**
     * Refreshes the update hint icon when the matching broadcast arrives. Null intents and other
     * actions are ignored, and the refresh is posted to the main thread behind an activity check.
     */
    BroadcastHelper.BroadcastListener appUpdateReceiver = new BroadcastHelper.BroadcastListener() {

        @Override
        public void onReceive(Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if ("dalveno.appUpdate.hint_state_changed"
                    .equals(action)) {
                ThreadDispatcher.postToMain(new Runnable() {

                    @Override
                    public void run() {
                        if (isActivityGone()) {
                            return;
                        }
                        updateUpdateHint();
                    }
                });
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1001 comes only from the set-password prompt in showLogoutConfirm. The exit dialog
        // is shown whatever the result code is.
        switch (requestCode) {
            case 1001:
                showExitDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Dismisses and drops all three dialogs so they do not outlive the fragment. It also
     * unregisters the broadcast listener added in initViews and closes any update dialog the
     * manager showed for this activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DialogUtils.dismissDialog(exitDialog);
        exitDialog = null;
        DialogUtils.dismissDialog(progressDialog);
        progressDialog = null;
        DialogUtils.dismissDialog(logoutConfirmDialog);
        logoutConfirmDialog = null;
        BroadcastHelper.unregister(appUpdateReceiver);
        if (AppUpdateManager.getInstance() != null) {
            AppUpdateManager.getInstance().dismissDialog(activity);
        }
    }

    @Override
    public void hideLoading() {
        // Pages opened with this tag go back to the main activity instead of closing normally. The
        // reorder-to-front flag is added only while openCallActivity returns non-null.
        if ("from-language".equals(fromTag)) {
            Intent intent = new Intent(activity, DalvenoMainActivity.class);
            if (DalvenoMainActivity.openCallActivity() != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            // The main activity receives this marker as the "from" extra when it is brought back.
            intent.putExtra("from", "from_conversation");
            startActivity(intent);
            presentDefault();
        } else {
            super.hideLoading();
        }
    }
}
