/*
 * Shows one group verification request, or, when opened from an invite, a form for asking to join
 * the invited group. onCreate reads the arguments and picks the mode. onCreateView binds the views
 * and then starts either loadVerificationDetail or requestInviteDetail. Lookups run as taskHandler
 * tasks, and their results come back through postToUi, each guarded by isActivityGone. Clicks run
 * their network calls in background tasks bracketed by the shared progressDialog. Store changes
 * for the loaded request arrive through onEntryChanged and redraw the screen from the shared
 * verificationEntry and currentLogin fields.
 */
package ai.evroza.videochat;


import android.support.v4.app.FragmentActivity;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.GroupVerificationEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

public class GroupVerificationDetailFragment extends BaseContainerFragment implements GroupVerificationStore.Listener, View.OnClickListener {

    private Button rejectButton;
    private Button acceptButton;
    private TextView sendMessageView;
    private TextView joinGroupView;
    private EditText messageInput;
    private Button submitButton;

    private TextView nameView;
    private TextView tipView;
    private TextView descriptionView;
    private TextView statusText;
    private View pendingHintLayout;
    private TextView timeView;

    private View actionBar;
    private ImageView avatarView;

    //service
    private GroupVerificationStore groupManager;
    //user info
    private LoginEntry currentLogin;
    /**
     * Null until loadVerificationDetail's UI callback or onEntryChanged sets it. While it is null,
     * accept and reject clicks return at once and store notifications are ignored. The click tasks
     * change its reply, pending, verifier and mtime fields in place.
     */
    private GroupVerificationEntry verificationEntry;
    /**
     * Taken from the arguments and used only in invite mode: for the name, portrait and submit
     * call.
     */
    private GroupInviteApi.InviteInfo inviteDetail;
    /**
     * Chooses the mode. A missing argument reads as false, so a bare bundle falls into
     * verification mode.
     */
    private boolean isFromApply = false;
    /**
     * A missing argument reads as empty. onCreate then calls presentDefault instead of loading
     * anything.
     */
    private String verificationId;
    /**
     * Created in onCreate and destroyed in onDestroy. Every background lookup and every UI post in
     * this class goes through it, except the avatar image post in loadAvatar.
     */
    private TaskRunner taskHandler;

    /**
     * Created on first use and shared by all four click actions. Each branch dismisses it on every
     * return path it takes.
     */
    private Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        taskHandler = new TaskRunner(this);

        if (extras != null) {
            // Both keys have defaults, so a bundle without them yields an empty id and
            // verification mode rather than a null.
            verificationId = extras.getString("extra_verification_id", "");
            isFromApply = extras.getBoolean("extra_is_from_apply", false);
            inviteDetail = (GroupInviteApi.InviteInfo) extras.getSerializable("extra_invite_detail_info");
        }

        // Each mode needs its own input: verification mode needs a non-empty id, and invite mode
        // needs the serialized invite info. Without it, presentDefault is called, but the fragment
        // still goes on to create its view.
        if (!isFromApply) {
            if (TextUtils.isEmpty(verificationId)) {
                presentDefault();
            }
        } else {
            if (inviteDetail == null) {
                presentDefault();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lk, null);

        //avatar & name
        avatarView = (ImageView) v.findViewById(R.id.a1g);
        nameView = (TextView) v.findViewById(R.id.a1h);
        tipView = (TextView) v.findViewById(R.id.a1b);
        descriptionView = (TextView) v.findViewById(R.id.a1c);
        timeView = (TextView) v.findViewById(R.id.a1f);

        rejectButton = (Button) v.findViewById(R.id.aft);
        acceptButton = (Button) v.findViewById(R.id.afs);
        sendMessageView = (TextView) v.findViewById(R.id.afw);
        joinGroupView = (TextView) v.findViewById(R.id.d1);
        statusText = (TextView) v.findViewById(R.id.a1e);
        pendingHintLayout = v.findViewById(R.id.a1d);

        actionBar = v.findViewById(R.id.a_c);
        messageInput = (EditText) v.findViewById(R.id.a_a);
        submitButton = (Button) v.findViewById(R.id.ca);

        // All five clickable views share one listener. onClick tells them apart by comparing the
        // view with the fields.
        rejectButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        sendMessageView.setOnClickListener(this);
        joinGroupView.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // The load starts only after every field above is bound, because its UI callbacks write
        // straight into these views.
        if (!isFromApply){
            loadVerificationDetail(verificationId);
        }else{
            requestInviteDetail(inviteDetail);
        }

        return v;
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity hostActivity, AppBarLayout appbarLayout, YCTitleBar widget) {
        widget.setTitle(R.string.a59);
        widget.setNavigationIcon(R.drawable.ah1);
        // The navigation icon ends the screen the same way as a missing argument or a finished
        // submit: through presentDefault.
        widget.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
    }

    @Override
    public String getPageName() {
        return "groupVerificationDetail";
    }

    /**
     * Fetches the store on first use and registers this fragment as its listener exactly once. A
     * null store is not cached, so the next call tries again. It is first called from the
     * background task in loadVerificationDetail, so invite mode never registers.
     */
    private GroupVerificationStore getGroupManager() {
        if (groupManager == null) {
            groupManager = UserDataManager.getGroupNotificationManager();
            if (groupManager != null) {
                groupManager.addListener(this);
            }
        }
        return groupManager;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops pending task-runner work before the store listener is removed. groupManager is
        // non-null here only if some earlier load fetched it.
        taskHandler.destroy();
        if (groupManager != null) {
            groupManager.removeListener(this);
        }
    }

    /**
     * Uses the background task only to check that a valid login exists. If it does not, the views
     * stay as inflated and no invite detail is shown.
     */
    private void requestInviteDetail(final GroupInviteApi.InviteInfo inviteDetail){
        if (taskHandler == null || inviteDetail == null){
            return;
        }
        taskHandler.runTask(new TaskCallback() {
            @Override
            public void execute() {
                //current login
                final LoginEntry currentLogin = UserDataManager.getAccountManager().getCurrentLogin();
                if (currentLogin == null || !currentLogin.isValid()) {
                    return;
                }

                taskHandler.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone()){
                            return;
                        }

                        showInviteDetail(inviteDetail, currentLogin);
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the entry from the store by id, then hands it to the UI thread. There
     * verificationEntry and currentLogin are assigned together, just before drawing, so onClick
     * and onEntryChanged see a matching pair. A missing store, entry or login leaves the screen
     * unfilled.
     */
    private void loadVerificationDetail(final String id) {
        if (taskHandler == null) {
            return;
        }
        this.taskHandler.runTask(new TaskCallback() {
            @Override
            public void execute() {
                GroupVerificationStore manager = getGroupManager();
                if (manager == null) {
                    return;
                }
                // The payload is cast without a check. A null payload is caught by the entry test
                // below.
                final GroupVerificationEntry entry = (GroupVerificationEntry) manager.buildEntry(id, "").payload;

                //current login
                final LoginEntry currentLogin = UserDataManager.getAccountManager().getCurrentLogin();
                if (entry == null || currentLogin == null) {
                    return;
                }
                GroupVerificationDetailFragment.this.taskHandler.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone()){
                            return;
                        }
                        verificationEntry = entry;
                        GroupVerificationDetailFragment.this.currentLogin = currentLogin;
                        showVerificationDetail(entry, currentLogin);
                    }
                });
            }
        });
    }

    /**
     * Downloads the image bytes in the background, decodes them, rounds them with a dp size
     * converted to pixels, and posts the result to the main thread. A failed download, an
     * undecodable image or a null decode leaves avatarView unchanged. Errors print only when
     * DebugFlags.DEBUG is set.
     */
    private void loadAvatar(final String url, final int size){
        taskHandler.runBackgroundTask(new TaskCallback() {
            @Override
            public void execute() {
                byte[] data = null;
                try {
                    data = GroupInviteApi.fetchFaceImage(url);
                } catch (ApiException e) {
                    if (DebugFlags.DEBUG) {
                        e.printStackTrace();
                    }
                }
                Bitmap avatar = null;
                if (data != null) {
                    try {
                        avatar = BitmapFactory.decodeByteArray(data, 0, data.length);
                    } catch (Exception e) {
                        if (DebugFlags.DEBUG) {
                            e.printStackTrace();
                        }
                    }
                }
                if (avatar != null) {
                    final Bitmap rounded = ImageUtils.toCircle(avatar,  ScreenUtils.dpToPxFloat(size));
                    // The decoded source is recycled once the rounded copy exists. Only the
                    // rounded bitmap reaches the view.
                    avatar.recycle();
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityGone()) {
                                avatarView.setImageBitmap(rounded);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Invite mode: the name comes from the invite, and the portrait is fetched over the network at
     * 40 dp. The message input is prefilled using the current login's hid. The description is
     * hidden, and the input bar and submit button are shown; verification mode hides both of
     * these.
     */
    private void showInviteDetail(GroupInviteApi.InviteInfo inviteDetail, LoginEntry currentLogin){
        nameView.setText(inviteDetail.name);
        loadAvatar(inviteDetail.portrait, 40);
        showNameInput(currentLogin.hid);
        descriptionView.setVisibility(View.GONE);

        actionBar.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.VISIBLE);
    }

    /**
     * Two layouts. When the current login matches entry.add, the group (entry.gid) is shown, with
     * tip, pending hint and status hidden. Otherwise the entry.add account is shown, with a tip
     * naming entry.gid and a reply-dependent action state. onEntryChanged calls this again, so
     * each branch sets the visibilities it depends on.
     */
    private void showVerificationDetail(GroupVerificationEntry entry, LoginEntry currentLogin) {
        //avatar and inviter name
        if (ContactHelper.isSameLogin(currentLogin, entry.add)) {
            showAvatar(entry.gid);
            showNameText(entry.gid);
            tipView.setVisibility(View.GONE);
            pendingHintLayout.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        } else {
            showAvatar(entry.add);
            showNameText(entry.add);
            showTipText(entry.gid);

            updateActionState(entry);
        }

        loadVerifyMessage(entry, currentLogin);

        actionBar.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);

        // The time shown is the entry's mtime. A successful accept or reject sets mtime to the
        // current time.
        timeView.setText(TimeFormatter.formatChatTime(getHostActivity(), entry.mtime));
    }

    /**
     * Builds the description text off the UI thread. The final flag is true when the current login
     * is not entry.add. If the contact manager or host activity is missing, the description is
     * still made visible, with empty text.
     */
    private void loadVerifyMessage(final GroupVerificationEntry entry, final LoginEntry currentLogin){
        if (entry == null || currentLogin == null){
            return;
        }

        taskHandler.runTask(new TaskCallback() {
            @Override
            public void execute() {
                ContactManager manager = UserDataManager.getContactManager();
                FragmentActivity hostActivity = getHostActivity();

                String message = "";
                if (manager != null && hostActivity != null){
                    message = GroupMessageTextHelper.verificationText(hostActivity, manager, entry, !ContactHelper.isSameLogin(currentLogin, entry.add));
                }

                final String messageText = message;
                taskHandler.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone()){
                            return;
                        }
                        descriptionView.setVisibility(View.VISIBLE);
                        descriptionView.setText(messageText);
                    }
                });
            }
        });
    }

    /**
     * Prefills the join message with the masked name of the cached contact, or of just the hid
     * when nothing is cached. If nothing is cached, the contact is fetched and the text is
     * replaced, which overwrites anything typed in the meantime.
     */
    private void showNameInput(final String contactHid) {
        if (TextUtils.isEmpty(contactHid)) {
            return;
        }
        final ContactManager contactManager = UserDataManager.getContactManager();
        if (contactManager == null) {
            return;
        }

        final ContactEntry c = contactManager.getContactDirect(contactHid);
        String contactName = ContactHelper.maskContactName(contactHid, c);

        messageInput.setText(getString(R.string.a57, contactName));
        // Installed after the first setText, so the 60-character cap applies to later edits and to
        // the refreshed prefill below.
        messageInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});

        if (c == null) {
            if (taskHandler == null) {
                return;
            }
            taskHandler.runTask(new TaskCallback() {
                @Override
                public void execute() {
                    // A null result keeps the prefill built from the hid alone.
                    final ContactEntry newContact = contactManager.getContact(contactHid);
                    if (taskHandler == null || newContact == null) {
                        return;
                    }
                    taskHandler.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityGone()) {
                                String contactNameNew = ContactHelper.maskContactName(contactHid, newContact);
                                messageInput.setText(getString(R.string.a57, contactNameNew));
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the cached rounded thumbnail at once, or the placeholder drawable if there is none.
     * Only in the placeholder case does it fetch the thumbnail in the background and swap it in,
     * and only when the fetch returns a bitmap.
     */
    private void showAvatar(final String contactHid) {
        if (TextUtils.isEmpty(contactHid)) {
            return;
        }
        final ContactManager contactManager = UserDataManager.getContactManager();
        if (contactManager == null) {
            return;
        }
        final Bitmap cachedRadiusThumb = contactManager.getCachedRadiusThumb(contactHid);

        if (cachedRadiusThumb == null) {
            avatarView.setImageResource(R.drawable.av2);
        } else {
            avatarView.setImageBitmap(cachedRadiusThumb);
        }

        if (cachedRadiusThumb == null) {
            if (taskHandler == null) {
                return;
            }
            taskHandler.runTask(new TaskCallback() {
                @Override
                public void execute() {
                    final Bitmap bitmap = contactManager.getRadiusThumb(contactHid);
                    if (taskHandler == null) {
                        return;
                    }
                    taskHandler.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null && !isActivityGone()) {
                                avatarView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Same cache-then-fetch pattern as showNameInput. The first text comes from maskContactName,
     * while the refreshed text comes from the fetched contact's getMaskedDisplayName.
     */
    private void showNameText(final String contactHid) {
        if (TextUtils.isEmpty(contactHid)) {
            return;
        }
        final ContactManager contactManager = UserDataManager.getContactManager();
        if (contactManager == null) {
            return;
        }

        final ContactEntry c = contactManager.getContactDirect(contactHid);
        String contactName = ContactHelper.maskContactName(contactHid, c);
        nameView.setText(contactName);

        if (c == null) {
            if (taskHandler == null) {
                return;
            }
            taskHandler.runTask(new TaskCallback() {
                @Override
                public void execute() {
                    final ContactEntry newContact = contactManager.getContact(contactHid);
                    if (taskHandler == null || newContact == null) {
                        return;
                    }
                    taskHandler.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityGone()) {
                                nameView.setText(newContact.getMaskedDisplayName());
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Unlike the other show helpers, there is no empty-hid check. The background refresh posts
     * even when the fetch returns null, re-rendering the tip from maskContactName with a null
     * contact.
     */
    private void showTipText(final String contactHid){
        final ContactManager contactManager = UserDataManager.getContactManager();
        if (contactManager == null) {
            return;
        }
        ContactEntry c = contactManager.getContactDirect(contactHid);
        final String contactName = ContactHelper.maskContactName(contactHid, c);
        tipView.setText(getString(R.string.a51, contactName));
        tipView.setVisibility(View.VISIBLE);

        if (c == null) {
            taskHandler.runTask(new TaskCallback() {
                @Override
                public void execute() {
                    final ContactEntry contactEntry = contactManager.getContact(contactHid);
                    final String contactName = ContactHelper.maskContactName(contactHid, contactEntry);

                    if (taskHandler == null) {
                        return;
                    }

                    taskHandler.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityGone()) {
                                tipView.setText(getString(R.string.a51, contactName));
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Decides the action area from entry.reply in the background. For -1, the pending hint is
     * shown only when entry.gid is the current user or one of the user's contacts, the status is
     * hidden, and both buttons are disabled while entry.pending is set. For 1 or 0, the hint is
     * hidden and a status text is shown. Any other value changes nothing.
     */
    private void updateActionState(final GroupVerificationEntry entry){
        if (entry == null){
            return;
        }

        taskHandler.runTask(new TaskCallback() {
            @Override
            public void execute() {
                // This is the same check onClick repeats before replying, so the hint and the
                // reply path agree on which groups qualify.
                boolean groupIdIslegal = ContactHelper.isCurrentUser(entry.gid) || ContactHelper.isCurrentUserContact(entry.gid);
                // -1: not replied yet, 1: accepted, 0: rejected
                if (entry.reply == -1){
                    if (taskHandler == null) {
                        return;
                    }
                    final boolean finalGroupIdIslegal = groupIdIslegal;
                    taskHandler.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityGone()) {
                                if (finalGroupIdIslegal) {
                                    pendingHintLayout.setVisibility(View.VISIBLE);
                                }else{
                                    pendingHintLayout.setVisibility(View.GONE);
                                }
                                statusText.setVisibility(View.GONE);
                                acceptButton.setEnabled(!entry.pending);
                                rejectButton.setEnabled(!entry.pending);
                            }
                        }
                    });
                }else  if (entry.reply == 1 || entry.reply == 0) {
                    final ContactManager contactManager = UserDataManager.getContactManager();
                    FragmentActivity hostActivity = getHostActivity();
                    if (contactManager == null || hostActivity == null || hostActivity.isFinishing()){
                        return;
                    }

                    // Built with the flag false, unlike loadVerifyMessage, which passes true in
                    // this branch.
                    final String text = GroupMessageTextHelper.verificationText(hostActivity, contactManager, entry, false);
                    if (taskHandler == null) {
                        return;
                    }
                    taskHandler.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityGone()) {
                                pendingHintLayout.setVisibility(View.GONE);
                                statusText.setVisibility(View.VISIBLE);
                                statusText.setText(text);
                            }
                        }
                    });
                }
            }
        });

    }

    private void showProgressDialog(){
        if (progressDialog == null){
            // Built against the fragment's activity field on first use and reused afterwards.
            progressDialog = DialogHelper.createProgressDialog(activity, "");
        }

        progressDialog.show();
    }

    @Override
    public void onClick(View v) {
        // One connectivity check covers every clickable view. The snackbar is anchored to
        // acceptButton whichever view was clicked.
        if (!NetworkMonitor.isConnected()) {
            SnackbarUtils.showSnackbar(acceptButton, R.string.k4, Snackbar.LENGTH_SHORT);
            return;
        }

        if (v == acceptButton || v == rejectButton){
            // Acts only on a loaded request that is still unanswered (reply -1). A successful
            // reply sets reply to 1 or 0 in the background task, which stops later clicks here.
            if (verificationEntry == null || verificationEntry.reply != -1){
                return;
            }
            showProgressDialog();

            // Captured before the task starts, because the task cannot see v. It decides both the
            // boolean and the text sent.
            final boolean accept = v == acceptButton;
            taskHandler.runBackgroundTask(new TaskCallback() {
                @Override
                public void execute() {
                    //current login
                    LoginEntry currentLogin = UserDataManager.getAccountManager().getCurrentLogin();
                    if (currentLogin == null || !currentLogin.isValid()) {
                        DialogUtils.dismissDialog(progressDialog);
                        return;
                    }

                    // Repeats the group test from updateActionState. A failing group gets the same
                    // message as status codes -13 and 801 below.
                    boolean isValidGroup = ContactHelper.isCurrentUser(verificationEntry.gid) || ContactHelper.isCurrentUserContact(verificationEntry.gid);
                    if (!isValidGroup){
                        DialogUtils.dismissDialog(progressDialog);
                        SnackbarUtils.showSnackbar(acceptButton, R.string.a40, Snackbar.LENGTH_SHORT);
                        return;
                    }

                    boolean success = false;
                    try {
                        success = GroupApi.replyVerification(currentLogin, verificationEntry.gid, accept, verificationEntry.id, accept ? "Accepted" : "Rejected");
                    } catch (ApiException e) {
                        // Failure status codes map to outcomes. -13 and 801 share one message, and
                        // -15 and 803 share another. 806 marks the entry pending and stores it.
                        // 804 shows the server's detail text, with null treated as empty. 811
                        // refetches the verification and stores it if found. Any other code shows
                        // a generic failure.
                        switch (e.statusNo){
                            case -13:
                            case 801:
                                SnackbarUtils.showSnackbar(acceptButton, R.string.a40, Snackbar.LENGTH_SHORT);
                                break;
                            case -15:
                                SnackbarUtils.showSnackbar(acceptButton, R.string.b52, Snackbar.LENGTH_SHORT);
                                break;
                            case 803:
                                SnackbarUtils.showSnackbar(acceptButton, R.string.b52, Snackbar.LENGTH_SHORT);
                                break;
                            case 806:
                                verificationEntry.pending = true;
                                GroupVerificationStore.addForCurrentUser(verificationEntry, "", verificationEntry.id, true);
                                break;
                            case 804:
                                String errorMessage = e.getDetailMessage();
                                if (errorMessage == null) {
                                    errorMessage = "";
                                }
                                SnackbarUtils.showSnackbar(acceptButton, AppContext.get().getString(R.string.b3h, errorMessage), Snackbar.LENGTH_SHORT);
                                break;
                            case 811:
                                GroupVerificationEntry oVerify = null;
                                try {
                                    oVerify = GroupApi.getVerification(currentLogin, verificationEntry.gid, verificationEntry.id);
                                } catch (ApiException ex) {
                                    // ignored, nothing to refresh
                                }
                                if (oVerify != null) {
                                    GroupVerificationStore.addForCurrentUser(oVerify, "", oVerify.id, true);
                                }
                                break;
                            default:
                                SnackbarUtils.showSnackbar(acceptButton, R.string.ap5, Snackbar.LENGTH_SHORT);
                                break;
                        }

                    }

                    // On success, the in-memory entry takes the new reply (1 for accept, 0 for
                    // reject), the replier's hid and the current time. It is then written back
                    // through the store for the current login.
                    if (success){
                        verificationEntry.reply = accept? 1 : 0;
                        verificationEntry.verifier = currentLogin.hid;
                        verificationEntry.mtime = System.currentTimeMillis();

                        //update the state
                        GroupVerificationStore manager = UserDataManager.getGroupNotificationManager();
                        if (manager != null) {
                            manager.addEntry(verificationEntry, "", verificationEntry.id, currentLogin.hid, true);
                        }
                    }

                    // Reached by every path that gets past the early returns, including all the
                    // exception cases, so the dialog never stays open after the call.
                    DialogUtils.dismissDialog(progressDialog);
                }
            });
        }else if (v == joinGroupView){
            showProgressDialog();
            taskHandler.runBackgroundTask(new TaskCallback() {
                @Override
                public void execute() {
                    ContactManager contactManager = UserDataManager.getContactManager();
                    if (contactManager == null || verificationEntry == null
                            || TextUtils.isEmpty(verificationEntry.gid) || TextUtils.isEmpty(verificationEntry.add)) {
                        DialogUtils.dismissDialog(progressDialog);
                        return;
                    }
                    boolean ok = false;
                    try {
                        ok = contactManager.addOrRemoveGroupBlacklist(verificationEntry.gid, true, new String[]{verificationEntry.add});
                    } catch (ApiException e) {
                        // Status 830 gets its own message anchored on the window's decor view. Any
                        // other exception leaves ok false and falls through to the generic failure
                        // snackbar.
                        if (e.statusNo == 830){
                            DialogUtils.dismissDialog(progressDialog);
                            SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(), R.string.v5, Snackbar.LENGTH_SHORT);
                            return;
                        }
                    }
                    DialogUtils.dismissDialog(progressDialog);

                    // On success the entry is marked pending and stored, so the accept and reject
                    // buttons come up disabled once the action state is redrawn.
                    if (ok) {
                        SnackbarUtils.showSnackbar(joinGroupView, R.string.ajk, Snackbar.LENGTH_SHORT);
                        verificationEntry.pending = true;
                        GroupVerificationStore.addForCurrentUser(verificationEntry, "", verificationEntry.id, true);
                    } else {
                        SnackbarUtils.showSnackbar(joinGroupView, R.string.a2a, Snackbar.LENGTH_SHORT);
                    }
                }
            });
        }else if (v == sendMessageView){
            showProgressDialog();
            taskHandler.runBackgroundTask(new TaskCallback() {
                @Override
                public void execute() {
                    LoginEntry currentLogin = UserDataManager.getAccountManager().getCurrentLogin();
                    if (currentLogin == null || !currentLogin.isValid()) {
                        DialogUtils.dismissDialog(progressDialog);
                        return;
                    }

                    if (verificationEntry == null || TextUtils.isEmpty(verificationEntry.add)){
                        DialogUtils.dismissDialog(progressDialog);
                        return;
                    }

                    boolean success = false;
                    try {
                        String description = AppContext.get().getResources().getString(R.string.anb);
                        success = UserReporter.reportUser(currentLogin, verificationEntry.add, description, "0", "");
                    } catch (ApiException e) {
                        // reported as failure below
                    }

                    DialogUtils.dismissDialog(progressDialog);
                    if (success){
                        SnackbarUtils.showSnackbar(sendMessageView, R.string.alm, Snackbar.LENGTH_SHORT);
                    }else{
                        SnackbarUtils.showSnackbar(sendMessageView, R.string.all, Snackbar.LENGTH_SHORT);
                    }
                }
            });
        }else if (v == submitButton){
            showProgressDialog();
            taskHandler.runBackgroundTask(new TaskCallback() {
                @Override
                public void execute() {
                    LoginEntry currentLogin = UserDataManager.getAccountManager().getCurrentLogin();
                    if (currentLogin == null || !currentLogin.isValid()) {
                        DialogUtils.dismissDialog(progressDialog);
                        return;
                    }

                    // Requires a non-empty groupId, although the call itself uses inviteDetail.id.
                    if (inviteDetail == null || TextUtils.isEmpty(inviteDetail.groupId)){
                        DialogUtils.dismissDialog(progressDialog);
                        return;
                    }

                    String reason = messageInput.getText().toString();
                    int error = 0;
                    GroupApi.VerificationInfo info = null;
                    try {
                        info = GroupInviteApi.intoGroup(currentLogin, inviteDetail.id, reason);
                    } catch (ApiException e) {
                        error = e.statusNo;
                    }

                    DialogUtils.dismissDialog(progressDialog);

                    // The result string picks the outcome. "passed" sets RESULT_OK and calls
                    // presentDefault at once. "wait" shows a notice, then sets RESULT_OK and calls
                    // presentDefault after 2000 ms. "rejected" shows a notice, then calls
                    // presentDefault after 2000 ms without a result. A non-zero status code keeps
                    // the screen with an error. Anything else, such as a null info or an
                    // unrecognized result, calls presentDefault.
                    final boolean ok = info != null && "passed".equals(info.result);
                    final boolean pending = info != null && "wait".equals(info.result);
                    final boolean rejected = info != null && "rejected".equals(info.result);
                    // An exception whose statusNo is 0 leaves error at 0 and ends in the final
                    // presentDefault branch, like a null result.
                    final int finalError = error;

                    taskHandler.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityGone()) {
                                return;
                            }
                            if (ok) {
                                activity.setResult(Activity.RESULT_OK);
                                presentDefault();
                            } else if (pending) {
                                SnackbarUtils.showSnackbar(submitButton, R.string.a49, Snackbar.LENGTH_SHORT);
                                taskHandler.postToUiDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The delayed runs check again, since the activity may
                                        // have gone during the 2000 ms wait.
                                        if (isActivityGone()) {
                                            return;
                                        }
                                        activity.setResult(Activity.RESULT_OK);
                                        presentDefault();
                                    }
                                }, 2000);

                            } else if (rejected){
                                SnackbarUtils.showSnackbar(submitButton, R.string.a48, Snackbar.LENGTH_SHORT);
                                 taskHandler.postToUiDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isActivityGone()) {
                                            return;
                                        }
                                        presentDefault();
                                    }
                                }, 2000);
                            }else if (finalError != 0){
                                SnackbarUtils.showSnackbar(submitButton, R.string.a2o, Snackbar.LENGTH_SHORT);
                            }else{
                                presentDefault();
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onEntryChanged(String id, int change, final ExternalizableHolder holder) {
        // Ignores notices until a request is loaded. In invite mode verificationEntry stays null,
        // so this path never runs there.
        if (holder == null || verificationEntry == null) return;
        // Matches on the holder's tag, not on the id argument. Both the tag and the loaded entry's
        // id must be non-empty and equal.
        if (!TextUtils.isEmpty(verificationEntry.id) && !TextUtils.isEmpty(holder.tag)
                && holder.tag.equals(verificationEntry.id)) {
            //verification entry changed
            taskHandler.postToUi(new Runnable() {
                @Override
                public void run() {
                    if (isActivityGone()) {
                        return;
                    }
                    // The stored payload replaces the in-memory entry, and the screen is redrawn
                    // with the currentLogin saved by loadVerificationDetail.
                    verificationEntry = ((GroupVerificationEntry) holder.payload);
                    showVerificationDetail(verificationEntry, currentLogin);
                }
            });
        }
    }
}
