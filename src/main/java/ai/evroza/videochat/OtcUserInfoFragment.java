/*
 * Shows a peer account's trading statistics together with that peer's contact name and avatar.
 * onCreate reads the peer account from the arguments. onCreateView sets up the toolbar, binds the
 * views and then starts loadUserInfo and loadContactInfo. Both run their work on the TaskRunner's
 * background path and post view updates back through runOnUi, mostly behind liveness checks.
 * Contact data comes from the local contact manager first. Only the missing name or avatar is
 * fetched over the network. onDestroyView dismisses the loading dialog and releases the runner.
 */
package ai.evroza.videochat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WalletOtcUserInfoEntry;

public class OtcUserInfoFragment extends BaseContainerFragment {

    private static final String TAG = "YCOtcUserInfoFragment";

    /** 接受account到参数 **/
    private static final String EXTRA_ACCOUNT = "extra_account";

    /** 对方的账户信息 */
    private String mPeerAccount = "";

    /**
     * Set INVISIBLE by loadUserInfo and made visible only by showUserInfo, so the statistics stay
     * hidden until a result arrives.
     */
    private LinearLayout mInfoLayout;
    /**
     * Despite its name, showUserInfo fills this with totalSealedCount; the peer's name goes to
     * mContactNameView.
     */
    private TextView nicknameView;
    /**
     * Built lazily on the main thread by showLoading. It is dismissed in loadUserInfo's finally
     * block and in onDestroyView, which also nulls it so a later showLoading builds a fresh one.
     */
    private LoadingDialog mLoadingDialog;

    private TextView mRatioView;
    private TextView mDurationView;
    private TextView mOrderCountView;
    private TextView mAmountView;
    private TextView mStatusView;

    /** 联系人信息 */
    private ImageView mAvatarView;
    private TextView mContactNameView;

    /** 工具变量 */
    private TaskRunner mUiHandler;
    /**
     * Assigned on the background path of loadContactInfo; loadNickname stores fetched contacts
     * here only once this is non-null.
     */
    private ContactManager mContactCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUiHandler = new TaskRunner(this);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing argument leaves the empty default, and loadUserInfo then logs and returns
            // without a request.
            mPeerAccount = bundle.getString(EXTRA_ACCOUNT, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.ep, container, false);

        // onDestroyView nulls the runner, but a fragment whose view is rebuilt does not pass
        // through onCreate again, so it has to be recreated here.
        if (mUiHandler == null) {
            mUiHandler = new TaskRunner(this);
        }

        setStatusBarColor(R.color.a3);

        toolbar.setTitle(getString(R.string.ge));
        toolbar.setTitleTextColor(getColor(R.color.gx));
        toolbar.setNavigationIcon(R.drawable.ao3);
        toolbar.setBackgroundColor(Color.WHITE);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
        // Must run before the loads, since loadUserInfo touches mInfoLayout at once and the posted
        // callbacks write into these views.
        bindViews(view);

        loadUserInfo();

        loadContactInfo();

        return view;
    }

    private void bindViews(View view) {
        mInfoLayout = (LinearLayout) view.findViewById(R.id.a75);
        nicknameView = (TextView)view.findViewById(R.id.at5);
        mRatioView = (TextView)view.findViewById(R.id.apw);
        mDurationView = (TextView)view.findViewById(R.id.apl);
        mOrderCountView = (TextView)view.findViewById(R.id.arf);
        mAmountView = (TextView)view.findViewById(R.id.ard);
        mStatusView = (TextView)view.findViewById(R.id.asu);


        mAvatarView = (ImageView)view.findViewById(R.id.a4f);
        mContactNameView = (TextView)view.findViewById(R.id.atc);

    }

    private void loadUserInfo() {
        showLoading();
        mInfoLayout.setVisibility(View.INVISIBLE);

        mUiHandler.execute(new TaskCallback() {
            @Override
            public void doInBackground() {
                // The try starts before the early returns, so the finally block still dismisses
                // the loading dialog when the account manager is missing, the user is logged out
                // or no peer account was given.
                try {
                final UserProfileManager accountManager = UserDataManager.getAccountManager();
                if (accountManager == null) {
                    return;
                }

                final LoginEntry le = accountManager.getLoginEntry();
                if (le == null || !le.isLoggedIn()) {
                    FileLogger.info("le:" + le + " not valid, return");
                    return;
                }

                if (TextUtils.isEmpty(mPeerAccount)) {
                    FileLogger.info("not mPeerAccount");
                    return;
                }

                    // Throws ApiException on failure; a null result simply leaves the stats
                    // hidden.
                    final WalletOtcUserInfoEntry info = OtcContractApi.getOtcUserInfo(le, mPeerAccount);
                    if (info == null) {
                        return;
                    }

                    // 更新到UI
                    mUiHandler.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            showUserInfo(info);
                        }
                    });

                } catch (final ApiException e) {
                    // The error codes are checked in order and each branch shows one message and
                    // stops; -1 in either responseCode or statusNo is tested first.
                    if (e.responseCode == -1 || e.statusNo == -1) {
                        SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
                        return;
                    }

                    if (e.responseCode == 900 || e.responseCode == 901) {
                        // For 900 and 901 the detail message is parsed into a record, and a
                        // snackbar appears only when its label is non-empty; otherwise nothing is
                        // shown.
                        YeeWalletApi.PendingRecord record = YeeWalletManager.parseErrorDetail(e.getDetailMessage());

                        if (!TextUtils.isEmpty(record.label)) {
                            SnackbarUtils.showSnackbar(activity, record.label, -1);
                        }
                        return;
                    }


                    if(e.responseCode == 606) {
                        SnackbarUtils.showSnackbar(activity, R.string.amn, -1);
                        return;
                    }

                    if (e.responseCode == 801) {
                        SnackbarUtils.showSnackbar(activity, R.string.apn, -1);
                        return;
                    }

                    // Any code not matched above gets the generic message.
                    SnackbarUtils.showSnackbar(activity, R.string.b9s, -1);

                } finally {
                    // The dismissal is posted to the UI thread and skipped once the activity is
                    // gone; onDestroyView covers that case by dismissing the dialog itself.
                    mUiHandler.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityAlive()) {
                                return;
                            }
                            DialogUtils.dismissDialog(mLoadingDialog);
                        }
                    });
                }
            }
        });
    }

    private void showLoading() {
        // Posting to the main thread lets this be called from any thread, and the fragment check
        // avoids building a dialog for a detached fragment.
        ThreadDispatcher.postToMain(new Runnable() {
            public void run() {
                if (!ActivityState.isFragmentAlive(OtcUserInfoFragment.this)) {
                    return;
                }

                if (mLoadingDialog == null) {
                    mLoadingDialog = ProgressDialogs.createProgressDialog(getContext(), "");
                }

                // Repeated calls reuse one dialog and do not show it twice.
                if (!mLoadingDialog.isShowing()) {
                    mLoadingDialog.show();
                }
            }
        });
    }

    private void loadContactInfo() {
        mUiHandler.execute(new TaskCallback() {
            @Override
            public void doInBackground() {
                // This formatted account is the key for every cache lookup and network fetch in
                // this chain, including loadNickname and loadAvatar.
                final String account = PhoneNumberHelper.formatHid(mPeerAccount);

                mContactCache = UserDataManager.getContactManager();
                if (mContactCache == null) {
                    return;
                }

                ContactEntry contactEntry = mContactCache.getContactDirect(account);
                if (contactEntry == null) {
                    contactEntry = mContactCache.getContact(account);
                }

                // Returning here also skips the network fallbacks below, so an unknown contact
                // gets neither a name nor an avatar.
                if (contactEntry == null) {
                    return;
                }


                // An empty masked name leaves the view as it is and triggers loadNickname further
                // down.
                final String name = ContactHelper.maskContactName(account, contactEntry);
                if (!TextUtils.isEmpty(name)) {
                    mUiHandler.runOnUi(new Runnable() {
                        public void run() {
                            if (!ActivityState.isActivityAlive(activity)) {
                                return;
                            }
                            mContactNameView.setText(name);
                        }
                    });
                }

                Bitmap bitmap = mContactCache.getCachedRadiusThumb(account);
                if (bitmap == null) {
                    bitmap = mContactCache.getRadiusThumb(account);
                }

                final Bitmap bitmap1 = bitmap;
                // Posted even when no thumbnail exists, so the default drawable shows while
                // loadAvatar tries the network.
                mUiHandler.runOnUi(new Runnable() {
                    public void run() {
                        if (!ActivityState.isActivityAlive(activity)) {
                            return;
                        }
                        if(bitmap1 != null){
                            mAvatarView.setImageBitmap(bitmap1);
                        }else{
                            mAvatarView.setImageResource(R.drawable.av2);
                        }

                    }
                });

                // Only the pieces the cache could not supply are fetched, and their results go
                // into the same views.
                if (TextUtils.isEmpty(name)) {
                    loadNickname(account, mContactNameView);
                }

                if (bitmap == null) {
                    loadAvatar(account, mAvatarView);
                }
            }


        });
    }

    /**
     * Fetches the contact over the network for a logged-in user, stores it in mContactCache when
     * that is set, and shows its masked name; a DeprecatedChatException is only logged, and only
     * in debug builds.
     */
    private void loadNickname(final String peerAccount, final TextView nicknameBT) {
        if (TextUtils.isEmpty(peerAccount) || nicknameBT == null) {
            return;
        }

        mUiHandler.execute(new TaskCallback() {
            @Override
            public void doInBackground() {
                final UserProfileManager accountManager = UserDataManager.getAccountManager();
                if (accountManager == null) {
                    return;
                }

                LoginEntry le = accountManager.getLoginEntry();
                if (le == null || !le.isLoggedIn()) {
                    FileLogger.info("le:" + le + " not valid, return");
                    return;
                }

                try {
                    final ContactEntry entry = ContactApi.fetchContact(le, peerAccount);
                    if (entry != null) {
                        if (mContactCache != null) {
                            mContactCache.saveContact(entry);
                        }

                        final String name = ContactHelper.maskContactName(peerAccount, entry);
                        mUiHandler.runOnUi(new Runnable() {
                            public void run() {
                                if (!isActivityAlive()) {
                                    return;
                                }
                                nicknameBT.setText(name);
                            }
                        });
                    }
                } catch (DeprecatedChatException e) {
                    if (DebugFlags.DEBUG) {
                        FileLogger.info("[YEE_WALLET] " + e.getMessage());
                    }
                }
            }


        });
    }
    /**
     * Downloads the avatar bytes, decodes them and crops them to a 45dp circle for display. It
     * stores the decoded bitmap through the contact manager. Null or empty data, or a null crop,
     * leaves the default avatar in place.
     */
    private void loadAvatar(final String peerAccount, final ImageView avatar) {
        if (TextUtils.isEmpty(peerAccount) || avatar == null) {
            return;
        }

        mUiHandler.execute(new TaskCallback() {
            @Override
            public void doInBackground() {
                final UserProfileManager accountManager = UserDataManager.getAccountManager();
                if (accountManager == null) {
                    return;
                }

                LoginEntry le = accountManager.getLoginEntry();
                if (le == null || !le.isLoggedIn()) {
                    FileLogger.info("le:" + le + " not valid, return");
                    return;
                }

                try {
                    byte[] data = ContactApi.fetchAvatar(le, peerAccount);
                    if (data != null && data.length > 0) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        final Bitmap finalBitmap = bitmap;
                        Bitmap circleBitmap = ImageUtils.toCircle(finalBitmap, ScreenUtils.dpToPxFloat(45));
                        final Bitmap finalCircleBitmap = circleBitmap;

                        if (circleBitmap != null) {
                            mUiHandler.runOnUi(new Runnable() {
                                public void run() {
                                    if (!isActivityAlive()) {
                                        return;
                                    }
                                    avatar.setImageBitmap(finalCircleBitmap);
                                }
                            });

                            ContactManager contactManager = UserDataManager.getContactManager();

                            if (contactManager != null) {
                                // Saves the decoded bitmap as downloaded, not the circular crop
                                // shown on screen.
                                contactManager.saveFaceBitmap(peerAccount, finalBitmap);
                            }
                        }
                    }
                } catch (DeprecatedChatException e) {
                    // the default avatar stays in place
                }
            }

        });
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    /**
     * Runs on the UI thread via runOnUi from loadUserInfo, after a non-null entry was received.
     */
    private void showUserInfo(final WalletOtcUserInfoEntry info) {
        mInfoLayout.setVisibility(View.VISIBLE);

        nicknameView.setText(info.totalSealedCount);
        // 保留0位小数点
        mRatioView.setText(String.format("%.0f", info.completionPercentage) + "%");

        // 显示合适的单位
        String str = formatDuration(info.avgAckTime);
        mDurationView.setText(str);

        mOrderCountView.setText(info.recentSealedCount);
        mAmountView.setText(info.totalArbitrationCount);
        mStatusView.setText(info.lostArbitrationCount);
    }

    /**
     * Treats duration as seconds and picks the largest fitting unit with one decimal. For example,
     * 90000 is at least 86400 and gives "1.0" with R.string.ah1, 5400 gives "1.5" with ah2, and 90
     * gives "1.5" with ah3. Anything under 60, including negative values, is shown in the last
     * unit; 30 gives "0.5".
     */
    private String formatDuration(long duration) {
        if (duration >= 24 * 60 * 60) {
            String value = String.format("%.1f", (duration * 1.0) / (24 * 60 * 60));
            return getString(R.string.ah1, value);
        }

        if (duration >= 60 * 60) {
            String value = String.format("%.1f", (duration * 1.0) / (60 * 60));
            return getString(R.string.ah2, value);
        }

        String value = String.format("%.1f", (duration * 1.0) / (60));
        return getString(R.string.ah3, value);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Nulling after dismissal means a later showLoading creates a dialog for the new view
        // instead of reusing the old one.
        DialogUtils.dismissDialog(mLoadingDialog);
        mLoadingDialog = null;

        if (mUiHandler != null) {
            // Released and cleared together with the view. onCreateView builds a new
            // TaskRunner when it runs again.
            mUiHandler.release();
            mUiHandler = null;
        }
    }
}
