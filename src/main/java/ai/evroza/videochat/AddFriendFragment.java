/*
 * Shows the add-friend screen: a RecyclerView fed by AddFriendAdapter, a progress spinner, and a
 * Facebook tip banner with a close button. onCreate reads the launch source from the arguments and
 * logs an entry event. onCreateView binds the views, registers an adapter observer that hides the
 * spinner and recolors the background, then schedules the tip refresh. Settings reads and writes
 * run on a background thread, and view changes are posted back to the main thread. Tapping the tip
 * opens a reused InviteDialog; its callback stores the returned account and, once an invite is
 * sent, opens FacebookFriendFragment and uploads that account.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.CircularProgressView;
import com.dalveno.ui.DalvenoContainerActivity;

public class AddFriendFragment extends BaseContainerFragment implements View.OnClickListener {

    /**
     * Also the anchor view for every snackbar the invite dialog callback shows.
     */
    public RecyclerView recyclerView;



    //userName for Account kit
    private String userName;
    //userId for Account kit
    private String userId;

    //the source from which this fragment is created
    private String extraFrom;

    /**
     * Hidden on the adapter's first whole-set change and never shown again by this class.
     */
    private CircularProgressView progressView;

    /**
     * Assigned only after bindViews returns, which is why the adapter observer null-checks it; its
     * background switches between two colors depending on whether the list is empty.
     */
    private View rootView;

    /**
     * Tip banner; tapping it opens the invite dialog. Every hide also sets the list's bottom
     * margin to zero.
     */
    private View fbTipView;
    /**
     * Tapping it hides the tip and stores the close time that refreshFbTipVisibility reads later.
     */
    private View fbTipCloseView;

    /**
     * Created in bindViews with this fragment passed in, and released in onDestroy.
     */
    private AddFriendAdapter adapter;

    /**
     * Built on first showInviteDialog and reused after that; onDestroy drops it, so the next show builds
     * a new one.
     */
    private InviteDialog inviteDialog = null;

    @Override
    public String getPageName() {
        return "addFriend";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments may be absent; extraFrom then stays null and no entry event is logged.
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            this.extraFrom = bundle.getString("evbenex_extra_from");
            Logger.info("mExtraFrom:" + this.extraFrom);
            // Only these four source values log an event; any other value is just written to the
            // log. Putting the constant first keeps a missing key (null) from throwing.
            if("evbenex_extra_from-3-days-untreated-recommend-notification".equals(this.extraFrom)){
                Analytics.logEventWithParam(AppContext.get(), "ycNotification", "ycNotifyAddFriend",
                        "ycClick3DaysUntreRecomNotify");
            }else if("evbenex_extra_from-contact".equals(this.extraFrom)) {
                Analytics.logAlternateEventWithParam(AppContext.get(),"newcontactadd",
                        "newcontactadd_entry", "contact");
            }else if("evbenex_extra_from-newconversation".equals(this.extraFrom)) {
                Analytics.logAlternateEventWithParam(AppContext.get(),"newcontactadd",
                        "newcontactadd_entry", "newconversation");
            }else if("evbenex_extra_from-yeecallteam".equals(this.extraFrom)) {
                Analytics.logAlternateEventWithParam(AppContext.get(),"newcontactadd",
                        "newcontactadd_entry", "yeecallteam");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews runs before rootView is assigned, so an observer callback in between sees a
        // null rootView and skips the background change.
        View v = inflater.inflate(R.layout.of, container, false);
        this.bindViews(v);
        this.rootView = v;
        return v;
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBar, YCTitleBar toolBar) {
        toolBar.setTitle(R.string.a8h);
        toolBar.setNavigationIcon(R.drawable.ah1);
        // Back navigation goes through presentDefault, so the page-finish transition also runs.
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
    }

    /**
     * Looks up the views and sets the click handlers, then builds the adapter and layout manager,
     * registers the emptiness observer and starts the tip refresh. The tip views are dereferenced
     * without a null check, so the layout must contain them.
     */
    private void bindViews(View rootView) {
        this.progressView = (CircularProgressView) rootView.findViewById(R.id.ae8);
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.b0b);
        this.fbTipView = rootView.findViewById(R.id.b0_);
        this.fbTipCloseView = rootView.findViewById(R.id.b0a);
        this.fbTipView.setOnClickListener(this);
        this.fbTipCloseView.setOnClickListener(this);



        // bind to adapter
        this.adapter = new AddFriendAdapter(activity, this);
        this.recyclerView.setAdapter(this.adapter);

        // eat any IndexOutOfBoundsException raised while laying out children
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                // The exception is logged at debug level and that layout pass is abandoned; any
                // other exception type still propagates.
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    Logger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                }
            }
        });



        // observe the adapter for data changes
        this.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // Only the whole-data-set notification is overridden. Item-range notifications such as
            // notifyItemInserted hit the default no-op and leave the spinner and background
            // unchanged.
            @Override
            public void onChanged() {
                Logger.info("---onChanged---");
                // hide progress
                progressView.setVisibility(View.GONE);

                // set background depending on whether the current list is empty or not
                AddFriendAdapter adapter = AddFriendFragment.this.adapter;
                View rootView = AddFriendFragment.this.rootView;
                // Example: 0 items gives R.color.iv, 3 items gives R.color.hs.
                if(adapter != null && rootView != null)
                    rootView.setBackgroundResource(adapter.getItemCount() == 0 ? R.color.iv : R.color.hs);
            }
        });

        // refresh fb tip visibility
        this.refreshFbTipVisibility();
    }

    /**
     * Decides the tip's state from stored settings. If the settings object is null, nothing is
     * posted and the tip keeps the visibility it has in the layout.
     */
    private void refreshFbTipVisibility() {
        // Settings are read off the main thread and view changes are posted back. Each posted task
        // does nothing when isActivityGone() returns true.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final UserPreferences settings = ServiceLocator.getUserSettings();
                if(settings == null) return;
                // if ever paired, just hide the fb tip
                if(settings.isBindedFacebook()) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityGone())
                                return;
                            fbTipView.setVisibility(View.GONE);
                            setRecyclerBottomMargin(false);
                        }
                    });
                    return ;
                }

                // Time stored by hideFbTip when the tip was last closed or used to invite;
                // declared final so the main-thread task can read it.
                final long fbTipCloseTime = settings.getLastShowBindFacebookTipsTime();
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone())
                            return;
                        // Compares the milliseconds elapsed since that stored time against
                        // 10080000. Both outcomes hide the tip and zero the margin.
                        if (System.currentTimeMillis() - fbTipCloseTime < 10080000L) {
                            fbTipView.setVisibility(View.GONE);
                            setRecyclerBottomMargin(false);
                        } else {
                            fbTipView.setVisibility(View.GONE);
                            setRecyclerBottomMargin(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Casts the list's layout params to FrameLayout.LayoutParams, so the RecyclerView's parent
     * must be a FrameLayout or a ClassCastException follows. true sets the bottom margin to the
     * R.dimen.mq pixel offset and false sets it to 0; setLayoutParams re-applies the params so the
     * new margin takes effect in layout.
     */
    void setRecyclerBottomMargin(boolean withFbTip) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.recyclerView.getLayoutParams();
        if (withFbTip)
            lp.bottomMargin = this.getResources().getDimensionPixelOffset(R.dimen.mq);
        else
            lp.bottomMargin = 0;
        this.recyclerView.setLayoutParams(lp);
    }

    /**
     * Launch source read in onCreate; null when there were no arguments or no such key.
     */
    public String getExtraFrom(){
        return this.extraFrom;
    }

    @Override
    public void onClick(View view) {
        // Compared by identity with the two views registered in bindViews; any other view does
        // nothing.
        if (view == this.fbTipView) {
            this.showInviteDialog();
            Analytics.logEventWithParam(AppContext.get(), "socialShare", "addFriendsPage",
                    "addFriendsFBTip");
        } else if (view == this.fbTipCloseView) {
            // false marks a manual close; hideFbTip also stores the close time.
            this.hideFbTip(false);
            Analytics.logEventWithParam(AppContext.get(), "socialShare", "addFriendsPage",
                    "addFriendsCloseFBTip");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The visit time is stored here and again in onPause().
        this.saveLastVisitTime();

        // when the list is empty, log an invite-show event
        if (adapter!=null && adapter.getItemCount() == 0) {
            Analytics.logNetworkEventWithParam("User_invite", "Invite_show", "Empty_add_friend");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Written again on pause, so the stored time reflects leaving the page as well as
        // arriving.
        this.saveLastVisitTime();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter.release();
        this.inviteDialog = null;
    }

    /**
     * Stores the current wall-clock time as the last request/recommend check. The write runs off
     * the main thread and is skipped when settings are null.
     */
    private void saveLastVisitTime() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final UserPreferences settings = ServiceLocator.getUserSettings();
                if(settings != null)
                    settings.setLastCheckRequestAndRecommendTime(System.currentTimeMillis());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 110 returns a QR scan: the "result" extra holds the decoded text, and the
        // back-pressed extra tells whether the scanner was left with back.
        if (requestCode == 110) {
            String result = null;
            boolean isBackPressed = false;
            // Example: a null intent leaves result null and isBackPressed false, so the handler is
            // skipped and the non-QR event is logged with the device model; a back press with no
            // text logs nothing.
            if (data != null) {
                result = data.getStringExtra("result");
                isBackPressed = data.getBooleanExtra("capture.activity.extra.rect.qrcode.back", false);
                QrScannerLauncher.handleScanResult(this.getActivity(), result, isBackPressed);
            }

            // empty result means this is not a qrcode picture
            if (result == null && !isBackPressed)
                Analytics.logAlternateEventWithParam(this.getActivity(), "QRcode",
                        "scanQRcode", "NonQRcode:" + Build.MODEL);
        }

        super.onActivityResult(requestCode, resultCode, data);

        // Every result, including code 110, is then forwarded to the dialog whenever one has been
        // built.
        if(this.inviteDialog != null) {
            this.inviteDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each call sets the message and callback again before showing, so the dialog uses the
     * callback from the latest call.
     */
    public void showInviteDialog() {
        if(this.inviteDialog == null){
            this.inviteDialog = new InviteDialog(this);
        }
        this.inviteDialog.setInviteMessage(this.getString(R.string.iv));
        this.inviteDialog.setCallback(new InviteDialog.Callback(){

            @Override
            public void onAccountResult(AccountKitResult result) {
                // A null result, or one without an account, leaves the previous userId and
                // userName in place.
                if (result != null && result.getAccount() != null) {
                    userId = result.getAccount().getId();
                    userName = result.getAccount().getName();
                }
            }

            @Override
            public void onError(AccountError accountKitError) {
                ToastUtil.showSnackbar(recyclerView, R.string.it, -1);
            }

            @Override
            public void onCancelled() {
                ToastUtil.showSnackbar(recyclerView, R.string.is , -1);
            }

            @Override
            public void onInviteSent() {
                // Opens the Facebook friend list, hides the tip with invited=true, logs the
                // success events, syncs the profile picture, then uploads the account in the
                // background.
                DalvenoContainerActivity.presentFragmentWithAnim(activity, FacebookFriendFragment.class, null, 1);
                hideFbTip(true);
                Analytics.logAlternateEventWithParam(AppContext.get(), "newcontactadd",
                        "newcontactadd_invite_success", "newcontactadd_invite_facebook");
                ActionTracker.getInstance().setUserProperty("inviteActions", "invite_actions", "friend");
                Analytics.logAlternateEventWithParam(AppContext.get(), "invited_friends",
                        "invited_friends", "friend");
                FacebookHelper.syncProfilePicture();
                ThreadHelper.execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Sends whatever onAccountResult last stored; if it never received an
                            // account, both values are null. An ApiException is printed and not
                            // retried.
                            AccountApi.uploadFacebookAccount(userId, userName);
                        } catch (ApiException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }


            @Override
            public void onFailed() {
                ToastUtil.showSnackbar(recyclerView, R.string.iu , -1);
            }

            @Override
            public boolean isAvailable() {
                // Always reports the callback as usable.
                return true;
            }

        });

        this.inviteDialog.show();
    }

    /**
     * Both branches hide the tip and zero the margin. Either way, the current time is then stored
     * off the main thread, and refreshFbTipVisibility compares against it on the next bind.
     */
    private void hideFbTip(boolean isInvited) {
        if(isInvited){
            this.fbTipView.setVisibility(View.GONE);
            this.setRecyclerBottomMargin(false);
        }else{
            this.fbTipView.setVisibility(View.GONE);
            this.setRecyclerBottomMargin(false);
        }
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final UserPreferences settings = ServiceLocator.getUserSettings();
                if (settings == null) return;
                settings.setLastShowBindFacebookTipsTime(System.currentTimeMillis());
            }
        });
    }

    @Override
    public void presentDefault() {
        // super runs first; the finish transition plays only while the fragment is still attached
        // to an activity.
        super.presentDefault();
        Activity activity = this.getActivity();
        if(activity != null) ActivityTransition.pageFinish(activity);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For codes 2 and 16, when the first requested permission is granted, the same code is
        // passed to adapter.updateHolderAt. Denials and empty results, as from a cancelled
        // request, do nothing.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && this.adapter!=null) {
                    adapter.updateHolderAt(2);
                }
                break;
            case 16:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && this.adapter!=null) {
                    adapter.updateHolderAt(16);
                }
            default:
        }
    }
}
