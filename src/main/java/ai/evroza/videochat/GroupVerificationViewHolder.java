/*
 * Shows one group join verification in a list row and lets the user accept it from the row's
 * button. bind compares the entry's add user with the login: when they match, the group (gid)
 * supplies avatar and nickname and the applicant line is hidden. Otherwise the add user is shown
 * and the applicant line names the gid contact. Names and avatars are shown from caches first and
 * refined on the task runner, with view tags checked on the UI thread so that results for an
 * earlier bind are dropped. The button state comes from reply and pending, and an accept sends the
 * reply through GroupApi and records the outcome in GroupVerificationStore.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.GroupVerificationEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.List;

public class GroupVerificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        , View.OnLongClickListener {
    ImageView avatarView;
    TextView nameView;
    TextView applicantView;
    TextView reasonView;
    Button actionButton;
    Activity activity;
    TaskRunner taskExecutor;
    ContactManager contactManager;
    GroupVerificationEntry verificationEntry;
    GroupNotificationAdapter adapter;
    ListDialog menuDialog;
    /**
     * Created on the first accept attempt and reused afterwards. acceptVerification shows it, and
     * its background task dismisses it.
     */
    private Dialog progressDialog;

    public GroupVerificationViewHolder(View itemView) {
        super(itemView);
        avatarView = (ImageView) itemView.findViewById(R.id.atp);
        nameView = (TextView) itemView.findViewById(R.id.aag);
        applicantView = (TextView) itemView.findViewById(R.id.a19);
        reasonView = (TextView) itemView.findViewById(R.id.a_0);
        actionButton = (Button) itemView.findViewById(R.id.e1);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    public void bind(GroupVerificationEntry entry, Activity activity
            , ContactManager contactManager, TaskRunner taskExecutor, GroupNotificationAdapter adapter, LoginEntry loginEntry) {
        verificationEntry = entry;
        this.activity = activity;
        this.contactManager = contactManager;
        this.taskExecutor = taskExecutor;
        this.adapter = adapter;
        // Stays false when the entry is null or has no add user, so such rows take the applicant
        // branch below. Example: entry.add matches the login, so avatar and nickname load for gid
        // and applicantView is hidden.
        boolean isCurrentInvitee = false;
        if (verificationEntry != null && !TextUtils.isEmpty(verificationEntry.add)) {
            isCurrentInvitee = ContactHelper.isSameLogin(loginEntry, entry.add);
            if (isCurrentInvitee) {
                loadAvatar(verificationEntry.gid);
                loadNickname(verificationEntry.gid);
            } else {
                loadAvatar(verificationEntry.add);
                loadNickname(verificationEntry.add);
            }
        }
        if (!isCurrentInvitee) {
            applicantView.setVisibility(View.VISIBLE);
            loadApplicantInfo(entry);
        } else {
            applicantView.setVisibility(View.GONE);
        }
        loadReason(entry);
        bindActionButton(entry);
    }

    private void loadReason(GroupVerificationEntry entry) {
        if (entry == null) {
            reasonView.setVisibility(View.GONE);
            return;
        }
        final GroupVerificationEntry verification = entry;
        // The tag holds the entry object itself. The posted text is used only if verificationEntry
        // is still that same instance, compared by identity, so a rebind to any other object
        // discards it.
        reasonView.setTag(verification);
        taskExecutor.execute(new TaskCallback() {
            @Override
            public void runInBackground() {
                final String reason = GroupMessageTextHelper.verificationText(activity, contactManager, verification, false);
                if (taskExecutor == null) {
                    return;
                }
                taskExecutor.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (verificationEntry == null || verificationEntry != reasonView.getTag()) {
                            return;
                        }
                        showReason(reason);
                    }
                });
            }
        });
    }

    private void showReason(String reason) {
        if (!TextUtils.isEmpty(reason)) {
            reasonView.setText(reason);
            reasonView.setVisibility(View.VISIBLE);
        } else {
            reasonView.setVisibility(View.GONE);
        }
    }

    private void loadApplicantInfo(GroupVerificationEntry entry) {
        // Without an entry or a contact manager the applicant text is cleared and no lookup
        // starts.
        if (entry == null || contactManager == null) {
            applicantView.setText("");
            return;
        }
        final GroupVerificationEntry verification = entry;
        // getContactDirect gives an immediate masked name; the background getContact runs only
        // when it returned null.
        ContactEntry contactEntry = contactManager.getContactDirect(verification.gid);
        showApplicantName(ContactHelper.maskContactName(verification.gid, contactEntry));
        if (contactEntry == null) {
            applicantView.setTag(verification);
            taskExecutor.execute(new TaskCallback() {
                @Override
                public void runInBackground() {
                    ContactEntry e = contactManager.getContact(verification.gid);
                    final String name = ContactHelper.maskContactName(verification.gid, e);
                    if (taskExecutor == null) {
                        return;
                    }
                    taskExecutor.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (verificationEntry == null || verificationEntry != applicantView.getTag()) {
                                return;
                            }
                            showApplicantName(name);
                        }
                    });
                }
            });
        }
    }

    private void showApplicantName(String name) {
        // An empty name hides the line. Otherwise the name is formatted into a string resource
        // read through AppContext rather than the bound activity.
        if (TextUtils.isEmpty(name)) {
            applicantView.setVisibility(View.GONE);
        } else {
            Resources res = AppContext.getContext().getResources();
            applicantView.setText(res.getString(R.string.a51, name));
            applicantView.setVisibility(View.VISIBLE);
        }
    }

    private void bindActionButton(GroupVerificationEntry entry) {
        if (entry == null) {
            return;
        }
        // The button is enabled only when reply is -1. Reply 0 and 1 get their own labels, and
        // every other value, -1 included, gets the default label.
        actionButton.setEnabled(entry.reply == -1);
        switch (entry.reply) {
            case 0:
                actionButton.setText(R.string.a55);
                break;
            case 1:
                actionButton.setText(R.string.a53);
                break;
            default:
                actionButton.setText(R.string.a52);
                break;
        }
        // pending overrides the reply-based state and disables the button with its own label.
        // Example: reply -1 with pending true gives a disabled button, so the next step removes
        // the click listener.
        if (entry.pending) {
            actionButton.setEnabled(false);
            actionButton.setText(R.string.a54);
        }
        // The tag and listener are attached only to an enabled button; onClick compares the tag
        // with the bound entry before accepting.
        if (actionButton.isEnabled()) {
            actionButton.setTag(entry);
            actionButton.setOnClickListener(this);
        } else {
            actionButton.setOnClickListener(null);
        }
    }

    private void loadAvatar(final String uid) {
        if (contactManager == null || TextUtils.isEmpty(uid)) {
            return;
        }
        Bitmap thumb = contactManager.getCachedRadiusThumb(uid);
        if (thumb == null) {
            avatarView.setImageResource(R.drawable.av2);
        } else {
            avatarView.setImageBitmap(thumb);
        }
        avatarView.setTag(uid);
        if (thumb == null && taskExecutor != null) {
            taskExecutor.execute(new TaskCallback() {

                @Override
                public void runInBackground() {
                    final Bitmap bitmap = contactManager.getRadiusThumb(uid);
                    if (taskExecutor == null) {
                        return;
                    }
                    taskExecutor.postToUi(new Runnable() {

                        @Override
                        public void run() {
                            if (bitmap != null && uid.equals(avatarView.getTag())) {
                                avatarView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            });
        }
    }

    private void loadNickname(final String uid) {
        if (contactManager == null || TextUtils.isEmpty(uid)) {
            return;
        }
        // The masked name from getContactDirect is shown immediately. The background lookup runs
        // only when that returned null, and it updates the view only if it finds a contact and the
        // tag still matches uid.
        final ContactEntry entry = contactManager.getContactDirect(uid);
        nameView.setTag(uid);
        String displayName = ContactHelper.maskContactName(uid, entry);
        nameView.setText(displayName);
        if (entry == null && taskExecutor != null) {
            taskExecutor.execute(new TaskCallback() {
                @Override
                public void runInBackground() {
                    final ContactEntry e = contactManager.getContact(uid);
                    if (taskExecutor == null || e == null) {
                        return;
                    }
                    taskExecutor.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (uid.equals(nameView.getTag())) {
                                nameView.setText(e.getMaskedDisplayName());
                            }
                        }
                    });
                }
            });
        }

    }

    /**
     * Works on the given verification. It does nothing unless reply is still -1 and the
     * network is connected.
     */
    private void acceptVerification(final GroupVerificationEntry verification) {
        if (verificationEntry == null) {
            return;
        }
        if (verificationEntry.reply != -1) {
            return;
        }
        // When offline the user gets a snackbar and nothing is sent. Otherwise the progress dialog
        // stays up until the background task dismisses it.
        if (!NetworkMonitor.isConnected()) {
            SnackbarUtils.showSnackbar(actionButton, R.string.k4, -1);
            return;
        }
        if (progressDialog == null) {
            progressDialog = DialogHelper.createProgressDialog(activity, "");
        }
        progressDialog.show();
        taskExecutor.execute(new TaskCallback() {
            @Override
            public void runInBackground() {
                // The login is read again in the background; without a logged-in account the task
                // closes the dialog and sends nothing.
                LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginInfo();
                if (loginEntry == null || !loginEntry.isLoggedIn()) {
                    DialogUtils.dismissDialog(progressDialog);
                    return;
                }
                boolean changed = false;
                // A reply is sent only when gid is the current user or one of the current user's
                // contacts. Any other gid gets the same message as status codes -13 and 801.
                boolean isInvitee = ContactHelper.isCurrentUser(verification.gid)
                        || ContactHelper.isCurrentUserContact(verification.gid);
                if (isInvitee) {
                    try {
                        // replyVerification sends an acceptance (true, "Accepted") for this id.
                        // Its boolean result decides below whether the local entry is updated, and
                        // it stays false when an ApiException is caught.
                        changed = GroupApi.replyVerification(loginEntry
                                , verification.gid, true, verification.id, "Accepted");
                    } catch (ApiException e) {
                        // Each status code maps to a snackbar message, except 806 and 811, which
                        // update the store instead. 803 and -15 share one message, and 804 inserts
                        // the error's detail text, with null replaced by an empty string.
                        switch (e.statusNo) {
                            case 803:
                                SnackbarUtils.showSnackbar(actionButton, R.string.b52, -1);
                                break;
                            case -15:
                                SnackbarUtils.showSnackbar(actionButton, R.string.b52, -1);
                                break;
                            case 804:
                                String bedName = e.getDetailMessage();
                                if (bedName == null) {
                                    bedName = "";
                                }
                                String activeText = AppContext.getContext().getString(R.string.b3h, bedName);
                                SnackbarUtils.showSnackbar(actionButton, activeText, -1);
                                break;
                            case -13:
                            case 801:
                                SnackbarUtils.showSnackbar(actionButton, R.string.a40, -1);
                                break;
                            case 806:
                                // The same object is marked pending and stored, so a later bind of
                                // it shows the disabled pending button.
                                verification.pending = true;
                                GroupVerificationStore.addForCurrentUser(verification, "", verification.id, true);
                                break;
                            case 811:
                                GroupVerificationEntry entry = null;
                                try {
                                    // The verification is fetched again and the fresh copy is
                                    // stored. A failure of this fetch is ignored and leaves the
                                    // store unchanged.
                                    entry = GroupApi.getVerification(loginEntry, verification.gid, verification.id);
                                } catch (ApiException ae) {
                                }
                                if (entry != null) {
                                    GroupVerificationStore.addForCurrentUser(entry, "", entry.id, true);
                                }
                                break;
                            default:
                                SnackbarUtils.showSnackbar(actionButton, R.string.ap5, -1);
                                break;
                        }
                    }
                } else {
                    DialogUtils.dismissDialog(progressDialog);
                    SnackbarUtils.showSnackbar(actionButton, R.string.a40, -1);
                    return;
                }
                // On success the entry gets reply 1, the current user as verifier and the current
                // time. It is then saved through the group notification manager when one exists.
                // Because the bound object itself is modified, a later bind of it disables the
                // button.
                if (changed) {
                    verification.reply = 1;
                    verification.verifier = loginEntry.hid;
                    verification.mtime = System.currentTimeMillis();
                    GroupVerificationStore groupNotificationManager = UserDataManager.getGroupNotificationManager();
                    if (groupNotificationManager != null) {
                        groupNotificationManager.addEntry(verification, "", verification.id, loginEntry.hid, true);
                    }
                }
                // Every path that does not return early reaches this line, a caught ApiException
                // included, so the dialog closes whether or not the reply went through.
                DialogUtils.dismissDialog(progressDialog);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // A row tap needs a live activity and a non-empty id. Only the id is passed to
        // GroupVerificationDetailFragment, under extra_verification_id.
        if (v == itemView) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (verificationEntry == null) {
                return;
            }
            if (TextUtils.isEmpty(verificationEntry.id)) {
                return;
            }
            Bundle args = new Bundle();
            args.putSerializable("extra_verification_id", verificationEntry.id);
            DalvenoContainerActivity.presentFragmentWithAnim(activity, GroupVerificationDetailFragment.class, args, 1);
        } else if (v == actionButton) {
            // The button's tag and the reply are checked again, so an entry that was already
            // answered is not sent a second time.
            if (verificationEntry == null || verificationEntry != v.getTag()) {
                return;
            }
            if (verificationEntry.reply != -1) {
                return;
            }
            acceptVerification(verificationEntry);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == itemView) {
            showMenu(activity, verificationEntry);
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    private void showMenu(Context context, final GroupVerificationEntry entry) {
        // Any open menu is dismissed first, and the single ListDialog instance is reused.
        DialogUtils.dismissDialog(menuDialog);
        if (menuDialog == null) {
            menuDialog = new ListDialog(context);
        }
        List<String> menuItems = new ArrayList<>();
        final String label = context.getString(R.string.jw);
        menuItems.add(label);
        menuDialog.setItems(menuItems);
        menuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Activity currentActivity = activity;
                if (currentActivity == null || currentActivity.isFinishing()) {
                    return;
                }
                String selectedText = menuDialog.getItemText(position);
                if (label.equals(selectedText)) {
                    // The choice is matched by its text against the label. The entry is captured
                    // when the menu is shown, so a rebind before the choice still removes the
                    // entry the menu was opened for.
                    taskExecutor.execute(new TaskCallback() {
                        @Override
                        public void runInBackground() {
                            // The id is read from the entry the menu was shown for. The first
                            // argument is passed as an empty string.
                            String entryId = entry.id;
                            GroupVerificationStore.removeForCurrentUser("", entryId, true);
                        }
                    });
                }
            }
        });
        menuDialog.show();
    }

}
