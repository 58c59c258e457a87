/*
 * Shows the "me" page: masked name, formatted account, avatar, a badge on the phone-number row,
 * and a list of menu rows that open other screens. createContentView calls loadProfile once.
 * loadProfile gathers data through runAsync, binds it in a UI post, removes the spinner and
 * registers a receiver for profile updates. That receiver triggers refreshProfile, which rebinds
 * only the name, account and avatar. tryFirstLoad recomputes only the badge, and onClick routes
 * each row by view id. onCreate adds this fragment as a progress listener, and onDestroy undoes
 * that and the receiver registration.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.ui.DalvenoShowIconActivity;
import com.dalveno.ui.conversation.ConversationActivity;

/**
 * Fragment registered under the name "page_me"; it listens for progress callbacks from the chat
 * manager and handles clicks on every menu row.
 */
public class MeFragment extends BaseMainFragment implements
        AccountListener.ProgressListener, View.OnClickListener {
    private ViewGroup rootView6;
    private ViewGroup loadingContainer;
    private ProgressBar loadingBar;

    private ViewGroup profileContainer;
    private ImageView avatarView;

    private AccountListener accountObserver;
    /**
     * Created lazily and reused, so removeCallbacks can cancel the earlier posting of the same
     * instance.
     */
    private Runnable timeoutTask;
    /**
     * Set before the async load starts. It stops loadProfile from running twice and gates
     * refreshProfile, tryFirstLoad and the profile receiver.
     */
    private boolean profileLoaded = false;

    private TaskRunner uiHandler = new TaskRunner(MeFragment.this);

    /**
     * Acts only on the profile-updated action. It is registered from inside loadProfile's
     * background callback and unregistered in onDestroy.
     */
    private BroadcastHelper.IntentListener profileReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            String action = intent.getAction();
            if ("dalveno.actions.ACTION_PROFILE_UPDATED".equals(action)) {
                //reload the nick profile when account basic profile is changed.
                if (profileLoaded && !isActivityGone()) {
                    refreshProfile();
                }
            }
        }
    };

    public MeFragment() {
        super("page_me");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listener registration happens in onCreate, before any view exists, and is paired with
        // removal in onDestroy.
        registerObserver();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        rootView6 = (ViewGroup) inflater.inflate(R.layout.qr, container, false);
        loadingContainer = (ViewGroup) rootView6.findViewById(R.id.azl);
        loadingBar = (ProgressBar) loadingContainer.findViewById(R.id.b25);
        loadingBar.setVisibility(View.VISIBLE);

        profileContainer = (ViewGroup) rootView6.findViewById(R.id.b08);
        avatarView = (ImageView) profileContainer.findViewById(R.id.b0y);
        // This avatar, b0y, launches the QR scanner in onClick; the one bound later, azj, opens
        // the show-icon screen.
        avatarView.setOnClickListener(this);

        loadProfile();

        return rootView6;
    }

    private void registerObserver() {
        accountObserver = UserDataManager.getChatManager();
        if (accountObserver != null) {
            // Passes this fragment as the listener; it receives onProgressChanged calls.
            accountObserver.addUnreadListener(this);
        }
    }

    private void loadProfile() {
        // The flag is set synchronously, so a second call returns at once even while the first
        // load is still running.
        if (profileLoaded) return;

        profileLoaded = true;

        uiHandler.runAsync(new TaskCallback() {
            @Override
            public void doInBackground() {
                UserProfileManager accountManager = UserDataManager.getAccountManager();
                final ContactEntry entry =
                        accountManager == null ? null : accountManager.getProfile();
                final Bitmap avatar =
                        accountManager == null ? null : accountManager.getUserFaceThumb();
                // "***" stands in for both name and account when no profile is available.
                final String displayName = entry == null ? "***" : entry.getMaskedDisplayName();
                final String account2 = entry == null ? "***" :
                        PhoneNumberHelper.hidToInternationalNumber(entry.account);

                AppSettings settings = UserDataManager.getUserSettings();
                boolean unreadSticker = settings == null ? false : settings.isHasNewStickerPkg();

                // init is called before each hasPendingHint query, here and in tryFirstLoad.
                AppUpdateManager.getInstance().init();
                final boolean unreadPhoneBadge =
                        AppUpdateManager.getInstance().hasPendingHint(getActivity(), 0);
                // Copied to a final local so the anonymous Runnable can capture it.
                final boolean finalUnreadSticker = unreadSticker;
                uiHandler.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        // The spinner is still torn down when the activity is gone, so its views
                        // are released.
                        if (isActivityGone()) {
                            hideLoading();
                            return;
                        }

                        // The field is read into a local once, so the null check and every later
                        // use see the same container.
                        ViewGroup profileContainer = MeFragment.this.profileContainer;
                        if (profileContainer == null) return;

                        // The azm row opens the profile editor in onClick.
                        profileContainer.findViewById(R.id.azm).setOnClickListener(MeFragment.this);

                        TextView nickText = (TextView) profileContainer.findViewById(R.id.azo);
                        nickText.setText(displayName);
                        TextView countryText = (TextView) profileContainer.findViewById(R.id.azq);
                        countryText.setText(account2);

                        ImageView avatarView = (ImageView)
                                profileContainer.findViewById(R.id.azj);
                        // Falls back to a bundled drawable when no avatar thumbnail exists.
                        if (avatar == null) {
                            avatarView.setImageResource(R.drawable.av2);
                        } else {
                            avatarView.setImageBitmap(avatar);
                        }
                        avatarView.setOnClickListener(MeFragment.this);

                        // 更新手机号码角标
                        updatePhoneBadge(finalUnreadSticker, unreadPhoneBadge);

                        // 填充个人资料图标
                        bindMenuItems(profileContainer);

                        // 关闭加载条
                        hideLoading();
                    }
                });

                // The receiver is registered only here, after the UI post is queued and only while
                // the activity is present, so updates sent before this point are not heard.
                if (!isActivityGone()) {
                    BroadcastHelper.register(profileReceiver, "dalveno.actions.ACTION_PROFILE_UPDATED");
                }
            }
        });
    }

    /**
     * Rebinds only the name, account and avatar; the badge and menu rows stay as they are.
     */
    private void refreshProfile() {
        if (!profileLoaded) return;

        //update nick and head icon profile.
        uiHandler.runAsync(new TaskCallback() {
            @Override
            public void doInBackground() {
                final UserProfileManager accountManager = UserDataManager.getAccountManager();
                final ContactEntry entry =
                        accountManager == null ? null : accountManager.getProfile();
                final Bitmap avatar =
                        accountManager == null ? null : accountManager.getUserFaceThumb();
                final String displayName = entry == null ? "***" : entry.getMaskedDisplayName();
                final String account2 = entry == null ? "***" :
                        PhoneNumberHelper.hidToInternationalNumber(entry.account);

                uiHandler.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone()) {
                            hideLoading();
                            return;
                        }

                        ViewGroup profileContainer = MeFragment.this.profileContainer;
                        if (profileContainer == null) return;

                        TextView tv = (TextView) profileContainer.findViewById(R.id.azo);
                        tv.setText(displayName);
                        TextView tv2 = (TextView) profileContainer.findViewById(R.id.azq);
                        tv2.setText(account2);

                        ImageView imageView = (ImageView)
                                profileContainer.findViewById(R.id.azj);
                        if (avatar == null) {
                            imageView.setImageResource(R.drawable.av2);
                        } else {
                            imageView.setImageBitmap(avatar);
                        }
                    }
                });
            }
        });

    }

    /**
     * Returns false until loadProfile has run. Otherwise it schedules a badge recompute and
     * returns true at once, before the badge changes.
     */
    public boolean tryFirstLoad() {
        if (!profileLoaded) return false;

        uiHandler.runAsync(new TaskCallback() {
            @Override
            public void doInBackground() {
                AppSettings settings = UserDataManager.getUserSettings();
                boolean unreadSticker = settings == null ? false : settings.isHasNewStickerPkg();

                AppUpdateManager.getInstance().init();
                final boolean unreadPhoneBadge =
                        AppUpdateManager.getInstance().hasPendingHint(getActivity(), 0);
                final boolean finalUnreadSticker = unreadSticker;
                uiHandler.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone()) {
                            hideLoading();
                            return;
                        }

                        // 更新手机号码角标
                        updatePhoneBadge(finalUnreadSticker, unreadPhoneBadge);
                    }
                });
            }
        });

        return true;
    }

    /**
     * Shows the am6 icon in the phone row when unreadPhoneBadge is true and hides it otherwise,
     * then mirrors the same flag on the "me" tab dot. getActivity() is dereferenced here, so
     * callers check isActivityGone first.
     */
    private void updatePhoneBadge(boolean unreadSticker, boolean unreadPhoneBadge) {
        ViewGroup profileContainer = MeFragment.this.profileContainer;
        if (profileContainer == null) return;

        ImageView unreadIcon = (ImageView) profileContainer
                .findViewById(R.id.b05).findViewById(R.id.al3);
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            preferences.getBoolean("setting_change_phone_prompt1", true);
        }
        if (unreadPhoneBadge) {
            unreadIcon.setImageResource(R.drawable.am6);
            unreadIcon.setVisibility(View.VISIBLE);
        } else {
            unreadIcon.setImageBitmap(null);
            unreadIcon.setVisibility(View.GONE);
        }

        // 更新主界面角标
        MainTabController tabController = getTabController();
        if (tabController != null) tabController.setTabDot("me", unreadPhoneBadge);
    }

    /**
     * Each row gets an icon, a title and this click listener; the Google Play rate row is the only
     * one shown or hidden by a condition.
     */
    private void bindMenuItems(View container) {
        // 喜欢的贴纸
        bindMenuItem(container.findViewById(R.id.b07),
                R.drawable.aom, R.string.ps);

        // 给个好评（Google Play）
        View rateItem = container.findViewById(R.id.b04);
        // All three checks must pass, or the Google Play rate row is hidden.
        if (FeedbackRateHelper.enabled &&
                FeedbackRateHelper.isGooglePlayAllowed() &&
                FeedbackRateHelper.canOpenPlayStore()) {
            bindMenuItem(rateItem, R.drawable.aoj, R.string.a8o);
            rateItem.setVisibility(View.VISIBLE);
        } else {
            rateItem.setVisibility(View.GONE);
        }

        // 给个好评（Facebook）
        bindMenuItem(container.findViewById(R.id.azn),
                R.drawable.aoi, R.string.ayb);

        // 意见反馈
        bindMenuItem(container.findViewById(R.id.azk),
                R.drawable.aoh, R.string.b9e);

        // 手机号码
        bindMenuItem(container.findViewById(R.id.b05),
                R.drawable.aok, R.string.b9f);

        // 账号
        bindMenuItem(container.findViewById(R.id.azh),
                R.drawable.afv, R.string.s4);

        bindMenuItem(container.findViewById(R.id.azx),
                R.drawable.afz, R.string.b84);

        bindMenuItem(container.findViewById(R.id.azp),
                R.drawable.afy, R.string.a_c);

        // 聊天设置
        bindMenuItem(container.findViewById(R.id.azi),
                R.drawable.afx, R.string.a_b);

        // 系统设置
        bindMenuItem(container.findViewById(R.id.azr),
                R.drawable.afw, R.string.ajr);

        // 邀请好友
        bindMenuItem(container.findViewById(R.id.b06),
                R.drawable.ag0, R.string.b9h);

        // 关于
        bindMenuItem(container.findViewById(R.id.azg),
                R.drawable.afu, R.string.b9d);
    }

    /**
     * Each row must contain an al2 ImageView and an al5 TextView; clicks reach onClick, which
     * dispatches on the row's own id.
     */
    private void bindMenuItem(View itemView, int iconResId, int titleResId) {
        ((ImageView) itemView.findViewById(R.id.al2)).setImageResource(iconResId);
        ((TextView) itemView.findViewById(R.id.al5)).setText(titleResId);
        itemView.setOnClickListener(this);
    }

    /**
     * Same one-shot teardown as in DiscoveryFragment: the finally block nulls the fields, so
     * repeat calls do nothing.
     */
    private void hideLoading() {
        if (loadingContainer != null) {
            try {
                loadingContainer.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
                loadingBar.setIndeterminate(false);
                loadingBar.setIndeterminateDrawable(null);
                loadingBar.setAnimation(null);
                rootView6.removeView(loadingContainer);
            } catch (Throwable t) {
                // ignore t
            } finally {
                loadingContainer = null;
                loadingBar = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistered here to pair with the registration made in loadProfile.
        BroadcastHelper.unregister(profileReceiver);

        hideLoading();
        if (uiHandler != null) {
            uiHandler.destroy();
        }

        if (accountObserver != null) {
            // The listener is removed and the reference dropped, so a second destroy call skips
            // this block.
            accountObserver.removeUnreadListener(this);
            accountObserver = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; most rows open a fragment through startFragment
        // with the same last argument, 1.
        int id = v.getId();
        if (id == R.id.azm) {
            // 个人资料
            DalvenoContainerActivity.startFragment(getActivity(),
                    MeEditorFragment.class, null, 1);
        } else if (id == R.id.azn) {
            // Facebook喜欢
            FeedbackRateHelper.saveFacebookLiked(getActivity(), true);

            // 记录一下用户开启了Facebook喜欢
            Analytics.logEventWithParam(AppContext.getContext(), "socialShare",
                    "userSettings", "userSettingsFacebookLike");
        } else if (id == R.id.azk) {
            // 意见反馈
            SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
            // The feedback row clears the stored flag and the host's prompt, opens feedback, then
            // recomputes the badge. The cast below requires the host to be a DalvenoMainActivity.
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("unread_feedback_prompt", false);
                editor.commit();
            }

            ((DalvenoMainActivity) getActivity()).clearFeedbackPrompt();

            openFeedback();

            // 检查按钮当中是否需要更新提醒
            tryFirstLoad();
        } else if (id == R.id.azh) {
            // 账号设置
            DalvenoContainerActivity.startFragment(getActivity(),
                    AccountSettingsFragment.class, null, 1);
        } else if (id == R.id.azi) {
            // 聊天设置
            DalvenoContainerActivity.startFragment(getActivity(),
                    ChatSettingsFragment.class, null, 1);
        } else if (id == R.id.azj) {
            openShowIcon();
        } else if (id == R.id.azp) {
            DalvenoContainerActivity.startFragment(getActivity(),
                    NotificationSettingsFragment.class, null, 1);
        } else if (id == R.id.azr) {
            DalvenoContainerActivity.startFragment(getActivity(),
                    SettingsFragment.class, null, 1);
        } else if (id == R.id.azx) {
            DalvenoContainerActivity.startFragment(getActivity(),
                    PermissionCheckFragment.class, null, 1);
        } else if (id == R.id.azg) {
            // 关于页面
            DalvenoContainerActivity.startFragment(getActivity(),
                    AboutFragment.class, null, 1);
        } else if (id == R.id.b06) {
            // 邀请好友
            InviteShareHelper.shareInvite(getActivity(),
                    "position_me", v, "SYSTEM", null);
        } else if (id == R.id.b05) {
            // 手机号码
            SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
            // The phone row clears the stored flag and the host's prompt, opens the change screen
            // and marks hint 0 as handled. Only then does tryFirstLoad re-query, so the badge can
            // go away.
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("setting_change_phone_prompt1", false);
                editor.commit();
            }

            ((DalvenoMainActivity) getActivity()).clearChangePhonePrompt();

            // 打开变更手机页面
            DalvenoContainerActivity.startFragment(getActivity(),
                    SettingsFragment2.class, null, 1);

            // 通知指定的提醒事件已经被用户浏览
            AppUpdateManager.getInstance().handleHintAction(0);

            // 检查按钮当中是否需要更新提醒
            tryFirstLoad();
        } else if (id == R.id.b07) {
            // 喜欢的贴纸
            openFavoriteStickers();
        } else if (id == R.id.b04) {
            // 给个好评（Google Play）
            rateOnGooglePlay();
        } else if (id == R.id.b0y) {
            // The scan result is handled in onActivityResult under request code 110.
            QrScannerLauncher.launch(getActivity());
        }
    }

    /**
     * Opens the feedback conversation with extra_from set to 2, then plays the page animation and
     * logs the event.
     */
    private void openFeedback() {
        Bundle bundle = new Bundle();
        bundle.putInt("extra_from", 2);
        ConversationActivity.start(getActivity(),
                AccountManager2.getFeedbackAccount(), bundle, -1);
        PageAnimation.pageStart(getActivity());

        // 记录一下用户打开了意见反馈
        Analytics.logEventWithParam(AppContext.getContext(), "socialShare",
                "userSettings", "userSettingsFeedback");
    }

    /**
     * The rated flag is saved straight away; only the analytics call goes through runAsync.
     */
    private void rateOnGooglePlay() {
        FeedbackRateHelper.saveGoogleRated(getActivity(), true);

        // 记录一下用户发起了Google打分
        uiHandler.runAsync(new TaskCallback() {
            @Override
            public void doInBackground() {
                Analytics.logEventWithParam(AppContext.getContext(), "socialShare",
                        "userSettings", "userSettingsGooglePlayRate");
            }
        });
    }

    private void openFavoriteStickers() {
        Bundle bundle = new Bundle();
        bundle.putInt("key.from", 2);
        DalvenoContainerActivity.startFragment(getActivity(),
                StickerStoreFragment.class, bundle, 1);

        // 记录一下用户打开了表情中心
        uiHandler.runAsync(new TaskCallback() {
            @Override
            public void doInBackground() {
                Analytics.logEventWithParam(AppContext.getContext(), "sticker",
                        "sticker_favorite", "me");
                Analytics.logEventWithParam(AppContext.getContext(), "sticker",
                        "open_store", "my_sticker");
            }
        });
    }

    /**
     * Loads the login entry through runAsync, then opens the show-icon screen with the entry's
     * hid. It only logs when the activity is finishing or no login entry exists.
     */
    private void openShowIcon() {
        uiHandler.runAsync(new TaskCallback() {
            @Override
            public void doInBackground() {
                final UserProfileManager accountManager = UserDataManager.getAccountManager();
                final LoginEntry loginEntry =
                        accountManager == null ? null : accountManager.getLoginEntry();
                uiHandler.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing() && loginEntry != null) {
                            Intent showProofIcon = new Intent(activity, DalvenoShowIconActivity.class);
                            showProofIcon.putExtra("extra_string_account", loginEntry.hid);
                            activity.startActivity(showProofIcon);
                            PageAnimation.pageFinishFade(activity);
                        } else {
                            FileLogger.info("page seems finish, not allow open showIcon, or loginEntry is a null object.");
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onProgressChanged(int progress) {
        // Each progress update pushes the check back: updates at 0, 100 and 200 ms leave a single
        // run at 500 ms.
        scheduleTimeout();
    }

    private void scheduleTimeout() {
        if (timeoutTask == null) {
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    // 首先检查activity状态
                    if (isActivityGone()) {
                        hideLoading();
                        return;
                    }

                    // do nothing
                }
            };
        }

        if (uiHandler != null) {
            // Cancels any pending run first, so at most one timeout is queued at a time.
            uiHandler.removeCallbacks(timeoutTask);
            uiHandler.postToUiDelayed(timeoutTask, 300L);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 110 is handled; the scan result is forwarded only when data is
        // non-null.
        if (requestCode == 110) {
            String result = null;
            boolean isBack = false;
            if (data != null) {
                result = data.getStringExtra("result");
                isBack = data.getBooleanExtra("capture.activity.extra.rect.qrcode.back", false);
                QrScannerLauncher.handleScanResult(getActivity(), result, isBack);
            }

            // Logs a NonQRcode event tagged with the device model when there is no result and the
            // user did not go back, including when data is null.
            if (result == null && !isBack) {
                Analytics.logAlternateEventWithParam(getActivity(), "QRcode",
                        "scanQRcode", "NonQRcode:" + Build.MODEL);

            }
        }
    }

    @Override
    public String getPageTag() {
        // Page tag reported for this screen.
        return "mainMe";
    }
}
