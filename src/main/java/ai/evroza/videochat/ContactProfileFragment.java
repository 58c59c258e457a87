/*
 * Shows a contact's profile page in one of two modes set by the inherited showTitleBar flag. With
 * the flag set, the page shows the info rows and the no-disturb switch, the button opens a
 * conversation, and the title bar offers removing the contact. Without it, those rows are hidden
 * and the button adds the contact, after which the page switches to the first mode. Remove, add
 * and no-disturb calls run off the main thread and post their outcome back, checking
 * isActivityInvalid before touching views. showContact stores the entry and redraws, and the
 * dialog fields are dismissed and cleared in onDestroy.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import java.net.URLEncoder;

public class ContactProfileFragment extends BaseProfileFragment implements View.OnClickListener {

    private View rootView;
    private Button actionButton;
    private TextView titleView;
    private TextView signatureView;
    private View infoGroup;
    private View remarkRow;
    private View noDisturbRow;
    private SwitchCompat noDisturbSwitch;
    private ContactEntry contact;
    private Dialog confirmDialog;
    private ConfirmDialog errorDialog;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ph, container, false);

        titleView = (TextView) rootView.findViewById(R.id.b1r);
        signatureView = (TextView) rootView.findViewById(R.id.b1p);
        infoGroup = rootView.findViewById(R.id.b1q);
        remarkRow = rootView.findViewById(R.id.b1u);
        noDisturbRow = rootView.findViewById(R.id.b1s);
        noDisturbSwitch = (SwitchCompat) rootView.findViewById(R.id.b1t);
        actionButton = (Button) rootView.findViewById(R.id.b1o);

        // This first pass sets visibility before any contact is known; refreshViews sets it again
        // once showContact has supplied one.
        if (showTitleBar) {
            actionButton.setText(R.string.az2);
        } else {
            actionButton.setText(R.string.az3);
            infoGroup.setVisibility(View.GONE);
            remarkRow.setVisibility(View.GONE);
            noDisturbRow.setVisibility(View.GONE);
        }
        remarkRow.setOnClickListener(this);
        noDisturbRow.setOnClickListener(this);
        actionButton.setOnClickListener(this);

        // Keep the page at least as tall as the space left below the top offset
        int height = DisplayUtils.getScreenHeight() - callback.getTopOffset();
        // Example: a 2000 px screen with a 300 px top offset gives 1700 px, and on a notched
        // device at density 3 another 78 px come off, leaving 1622.
        if (DeviceInfo.hasNotch()) {
            height -= DisplayUtils.dpToPx(26);
        }
        rootView.setMinimumHeight(height);

        return rootView;
    }

    @Override
    protected void setupTitleBar(YCTitleBar titleBar) {
        if (showTitleBar) {
            // Existing items are cleared before inflating because addFriend calls this again after
            // a successful follow, and inflating twice would add the items twice.
            Menu menu = titleBar.getMenu();
            if (menu != null && menu.size() > 0) {
                menu.clear();
            }
            titleBar.inflateMenu(R.menu.m);
            titleBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Other item ids return false so the click is not consumed, while a null item
                    // is reported as handled.
                    if (menuItem != null) {
                        if (menuItem.getItemId() == R.id.ati) {
                            showDeleteFriendDialog(containerActivity, contact);
                        } else {
                            return false;
                        }
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void showContact(ContactEntry entry, Bitmap displayPicture) {
        this.contact = entry;
        refreshViews();
    }

    private void refreshViews() {
        ThreadUtils.ensureUiThread();
        // Nothing is drawn until the views exist and a contact has been supplied.
        if (rootView == null || contact == null) {
            return;
        }
        if (showTitleBar) {
            actionButton.setText(R.string.az2);
            infoGroup.setVisibility(View.VISIBLE);
            remarkRow.setVisibility(View.VISIBLE);
            noDisturbRow.setVisibility(View.VISIBLE);
            // The switch mirrors the contact's pinned field, which setNoDisturb updates after a
            // successful server call.
            noDisturbSwitch.setChecked(contact.pinned);
        } else {
            actionButton.setText(R.string.az3);
            infoGroup.setVisibility(View.GONE);
            remarkRow.setVisibility(View.GONE);
            noDisturbRow.setVisibility(View.GONE);
        }

        // This runs after the mode block, so an empty description hides infoGroup even in
        // title-bar mode.
        if (TextUtils.isEmpty(contact.description)) {
            infoGroup.setVisibility(View.GONE);
            signatureView.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            signatureView.setVisibility(View.VISIBLE);
            signatureView.setText(contact.description);
        }
    }

    private void showDeleteFriendDialog(Context activity, final ContactEntry contact) {
        // With no contact there is nothing to confirm, so only an open confirmDialog is closed.
        if (contact == null) {
            DialogUtils.dismissDialog(confirmDialog);
            return;
        }
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        String notice = getString(R.string.az9, contact.getMaskedDisplayName());
        dialog.setMessage(notice);
        dialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // confirmDialog now holds a progress dialog, which the main-thread step of
                // removeFriend dismisses whatever the result.
                confirmDialog = DialogHelper.createProgressDialog(getActivity(),
                        getString(R.string.g_));
                confirmDialog.show();
                removeFriend(subtitle);
            }
        });
        dialog.setNegativeButton(R.string.bb, null);
        dialog.show();
    }

    private void removeFriend(final String peerHid) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final LoginEntry login = SubscriptionHelper.currentLogin();
                // A one-element array lets the background task record the result and the later
                // main-thread task read it; an ApiException leaves it false.
                final boolean[] success = new boolean[1];
                success[0] = false;
                try {
                    success[0] = ContactService.removeSubscription(login, peerHid);
                } catch (ApiException e) {
                    e.printStackTrace();
                }
                // The local unfollow and the broadcast happen only after the server reports
                // success.
                if (success[0]) {
                    SubscriptionHelper.unfollowSubscription(peerHid);
                    BroadcastHelper.sendAction(
                            "dalveno.actions.ACTION_MESSAGE_ACTIVITY_FRIEND_RELATION_CHANGED");
                }
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is closed before the isActivityInvalid check, so it is
                        // dismissed even when the page is going away.
                        DialogUtils.dismissDialog(confirmDialog);
                        if (isActivityInvalid()) {
                            return;
                        }
                        if (success[0]) {
                            SnackbarUtils.showSnackbar(remarkRow, R.string.az8, -1);
                            closeSelf();
                        } else {
                            SnackbarUtils.showSnackbar(remarkRow, R.string.az7, -1);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == noDisturbRow) {
            // The switch itself is not toggled here: the request asks for the opposite of its
            // current state, and the switch changes only once the server agrees.
            final boolean enable = !noDisturbSwitch.isChecked();
            setNoDisturb(subtitle, enable);
        } else if (v == remarkRow) {
            Bundle bundle = new Bundle();
            // Request code 257 is the one onActivityResult handles by opening a conversation with
            // the peer chosen on that screen.
            bundle.putInt("dalveno.extra_from", 1);
            bundle.putString("dalveno.extra_peer_hid", subtitle);
            DalvenoContainerActivity.presentFragmentFromFragmentWithAnim(this,
                    ConversationShareFragment.class, bundle,
                    257, 1);
        } else if (v == actionButton) {
            if (showTitleBar) {
                ConversationActivity.openConversation(containerActivity, subtitle);
            } else {
                addFriend(contact);
            }
        }
    }

    private void addFriend(ContactEntry contact) {
        // When offline, an error dialog built from result code -1 is shown and nothing else
        // happens.
        if (!NetworkChecker.isConnected()) {
            showErrorDialog(getActivity(), DialogHelper.getResultMessage(getActivity(),
                    -1));
            return;
        }
        if (contact == null) {
            SnackbarUtils.showSnackbar(rootView, R.string.az4, -1);
            return;
        }
        final ContactEntry entry = contact;
        // An existing confirmDialog is reused, so it may be the progress dialog left from the
        // remove flow.
        if (confirmDialog == null) {
            confirmDialog = DialogHelper.createProgressDialog(getActivity(),
                    getActivity().getString(R.string.g_));
        }
        confirmDialog.show();
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // The follow uses the entry captured at call time, so a later showContact does not
                // change which account is followed.
                final boolean success = SubscriptionHelper.followSubscription(entry.account);
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityInvalid()) {
                            return;
                        }
                        if (confirmDialog != null && confirmDialog.isShowing()) {
                            confirmDialog.dismiss();
                        }
                        if (success) {
                            ConversationActivity.openConversation(getActivity(), entry.account);
                            // After a successful follow the page moves to title-bar mode: the
                            // flag, the button text, the rows and the title-bar menu are all
                            // updated to match.
                            showTitleBar = true;
                            actionButton.setText(R.string.az2);
                            if (ContactProfileFragment.this.contact != null) {
                                refreshViews();
                            }
                            setupTitleBar(titleBar);
                        } else {
                            SnackbarUtils.showSnackbar(rootView, R.string.az4, -1);
                        }
                    }
                });
            }
        });
    }

    private void showErrorDialog(final Context context, final String msg) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isActivityInvalid()) {
                    return;
                }
                // Rebuilt on each call, so its message and context come from the latest call.
                DialogUtils.dismissDialog(errorDialog);
                errorDialog = null;
                if (errorDialog == null) {
                    errorDialog = DialogHelper.createMessageDialog(context, msg,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
                errorDialog.show();
            }
        });
    }

    private Dialog showProgressDialog() {
        // Any earlier progress dialog is dismissed before a new, non-cancelable one replaces it in
        // the field.
        DialogUtils.dismissDialog(progressDialog);
        progressDialog = null;
        progressDialog = new LoadingDialog(getActivity());
        progressDialog.setMessage(getString(R.string.b4_));
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    private void setNoDisturb(final String peerHid, final boolean isEnable) {
        if (!NetworkChecker.isConnected()) {
            SnackbarUtils.showSnackbar(rootView, R.string.b49, -1);
            return;
        }
        showProgressDialog();
        // The finally block dismisses the progress dialog on the main thread even if sendNoDisturb
        // throws.
        PriorityThread thread = new PriorityThread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendNoDisturb();
                } finally {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.dismissDialog(progressDialog);
                            progressDialog = null;
                        }
                    });
                }
            }
            private void sendNoDisturb() {
                final LoginEntry login = SubscriptionHelper.currentLogin();
                // Example: enabling gives the config string noDisturb=1 and disabling gives
                // noDisturb=0; encoding leaves both digits unchanged.
                String config = "noDisturb=" + URLEncoder.encode(isEnable ? "1" : "0");
                final boolean[] result = new boolean[1];
                result[0] = false;
                try {
                    result[0] = ContactService.setSubscriptionConfig(login, peerHid, config);
                } catch (ApiException e) {
                    e.printStackTrace();
                }
                // The local contact's pinned field is updated and saved only after the server
                // accepts the change, so local state follows the server.
                if (result[0]) {
                    ContactManager contactMgr = UserDataManager.getContactManager();
                    if (contactMgr != null) {
                        ContactEntry contact = contactMgr.getContact(peerHid);
                        if (contact != null) {
                            contact.pinned = isEnable;
                            contactMgr.saveContact(contact);
                        }
                    }
                }
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityInvalid()) {
                            return;
                        }
                        if (result[0]) {
                            noDisturbSwitch.setChecked(isEnable);
                        } else {
                            // On failure the switch keeps its previous state and only a snackbar
                            // reports the error.
                            SnackbarUtils.showSnackbar(rootView, R.string.b49, -1);
                        }
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 257 is handled. The chosen peer's hid comes
        // from the result intent, and this page's subtitle is passed along as the target
        // conversation id.
        if (requestCode == 257 && resultCode == Activity.RESULT_OK) {
            String peerId = data.getStringExtra("extra.select.hid");

            Bundle bundle = new Bundle();
            bundle.putInt("extra_from", 3);
            bundle.putString("extra_to_conversation_id", subtitle);
            ConversationActivity.openConversationWithBundle(getActivity(), peerId, bundle);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // All three dialogs are dismissed and cleared so none outlives the fragment; results that
        // arrive later check isActivityInvalid before touching views.
        DialogUtils.dismissDialog(confirmDialog);
        confirmDialog = null;
        DialogUtils.dismissDialog(progressDialog);
        progressDialog = null;
        DialogUtils.dismissDialog(errorDialog);
        errorDialog = null;
    }
}
