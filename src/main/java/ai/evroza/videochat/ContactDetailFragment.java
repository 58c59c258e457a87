/*
 * Shows one peer's profile inside a scroll view and runs the actions offered there: voice and
 * video calls, opening a chat, starting a group, a home-screen shortcut, alias editing,
 * blacklisting, deleting the friendship and a group ban reminder. Work that reads managers or
 * calls the network goes to ThreadDispatcher.execute or the TaskRunner, and results come back
 * through postToMain or handler.post, where isActivityInvalid guards the views. The peer id is
 * subtitle, the group id (when set) is contactId, and contact arrives through showContact.
 * bindViews must run first, since it creates the views, listeners and handler that later calls
 * use; onDestroy undoes its registrations.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.YCScrollView;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.data.CallSessionEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoSplashActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the MessageStore contact callback (showContact, onCallEvent), as the click listener
 * for the rows wired in bindViews, and as the scroll listener of its root view. Fields such as
 * isBlacklisted, remindTime and errorCode are written from worker threads as well as the main
 * thread.
 */
public class ContactDetailFragment extends BaseProfileFragment implements MessageStore.ContactCallback, View.OnClickListener, YCScrollView.OnScrollChangeListener {

    private YCScrollView scrollView;
    private View createGroupView;
    private ImageView avatarView;
    private View createGroupDivider;
    private View voiceCallView;
    private View videoCallView;
    private View messageView;
    private View phoneView;
    private TextView phoneText;
    private View signatureView;
    private TextView signatureText;
    private View attentionView;
    private TextView attentionText;
    private View sourceView;
    private TextView sourceText;
    private View nameView;
    private View moreView;
    private View reminderView;
    private TextView reminderText;
    private TextView reminderTitle;
    /**
     * Created in bindViews and released in onDestroy. submit carries the blocking lookups and
     * network calls below, and post carries the UI step that follows them. postDelayed and cancel
     * drive the reminder timeout. loadAvatar in onResume depends on onCreateView having created it
     * first.
     */
    private TaskRunner handler;
    /**
     * Whether subtitle is in the secondary list read by ContactHelper. It is set on a worker in
     * setupTitleBar and again after a successful updateBlacklist. The title bar menu reads it to
     * pick the a4k title and to choose between unblocking at once and asking before a block.
     */
    private boolean isBlacklisted;
    private ContactEntry contact;
    private ListDialog optionsDialog;
    /**
     * Time of the last accepted reminder-row tap, in System.currentTimeMillis units. Taps that
     * come less than 500 ms later are dropped.
     */
    private long lastClickTime = 0l;
    /**
     * End of the peer's ban reminder on the server clock, set by scheduleReminder. It is compared
     * with loginEntry.getServerTime() and formatted through new Date, so it is in epoch
     * milliseconds. A value at or below the server time, such as the initial 0, counts as no
     * active ban in the reminder tap handler.
     */
    private long remindTime = 0l;
    private TextView blacklistTag;
    /**
     * Each dialog is kept so that showing it again first dismisses the earlier instance, and so
     * that onDestroy can dismiss it. blacklistDialog holds the message dialog shown when
     * updateAlias fails.
     */
    private ConfirmDialog blacklistDialog, deleteDialog, removeDialog, blockDialog;
    /**
     * Shared by block, unblock and delete: each request replaces it, and updateBlacklist and
     * deleteFriend dismiss it once their network call ends.
     */
    private ProgressDialog progressDialog;
    /**
     * Reacts to the create-shortcut success broadcast with the same b_3 snackbar that
     * createShortcut shows. It is registered in bindViews and unregistered in onDestroy.
     */
    private BroadcastHelper.IntentListener shortcutReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            if ("action.evbenex.create-shortcut.success".equals(intent.getAction())) {
                SnackbarUtils.showSnackbar(scrollView, R.string.b_3, -1);
            }
        }
    };
    /**
     * Outcome of the latest blacklist request: 200 when it succeeded, -1 when the API returned
     * false, and otherwise the responseCode of the ApiException. Only the 200 checks in
     * updateBlacklist read it.
     */
    private int errorCode = 200;

    /**
     * The inflated scroll view is the root for every lookup in bindViews, so bindViews can only
     * run after the inflate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scrollView = (YCScrollView) inflater.inflate(R.layout.pf, container, false);
        bindViews();
        scrollView.setYCOnScrollChangeListener(this);
        return scrollView;
    }

    /**
     * Required by YCScrollView.OnScrollChangeListener. Scroll changes trigger no work on this
     * screen.
     */
    @Override
    public void onScrollChanged2(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
    }

    /**
     * Looks up each row once, fills the static labels, wires clicks to onClick and starts the
     * first data loads. The phone, signature, source and attention rows share one row layout: amr
     * is the label, ak_ is the value, and aku is hidden in each. If contact is still null here,
     * the name label shows b_5 and refreshContactInfo returns early; showContact repeats both once
     * the contact arrives.
     */
    private void bindViews() {
        voiceCallView = scrollView.findViewById(R.id.b1g);
        videoCallView = scrollView.findViewById(R.id.b1m);
        messageView = scrollView.findViewById(R.id.b1h);
        createGroupView = scrollView.findViewById(R.id.b1b);
        // The avatar image sits inside the create-group row, so it is found under createGroupView
        // rather than under scrollView.
        avatarView = (ImageView) createGroupView.findViewById(R.id.xl);
        createGroupDivider = scrollView.findViewById(R.id.b1c);
        phoneView = scrollView.findViewById(R.id.b1i);
        ((TextView) phoneView.findViewById(R.id.amr)).setText(R.string.b9j);
        phoneText = (TextView) phoneView.findViewById(R.id.ak_);
        phoneView.findViewById(R.id.aku).setVisibility(View.GONE);
        signatureView = scrollView.findViewById(R.id.b1n);
        ((TextView) signatureView.findViewById(R.id.amr)).setText(R.string.b_8);
        signatureText = (TextView) signatureView.findViewById(R.id.ak_);
        signatureView.findViewById(R.id.aku).setVisibility(View.GONE);
        sourceView = scrollView.findViewById(R.id.b1l);
        ((TextView) sourceView.findViewById(R.id.amr)).setText(R.string.b_7);
        sourceText = (TextView) sourceView.findViewById(R.id.ak_);
        sourceView.findViewById(R.id.aku).setVisibility(View.GONE);
        attentionView = scrollView.findViewById(R.id.b1d);
        ((TextView) attentionView.findViewById(R.id.amr)).setText(R.string.ajs);
        attentionText = (TextView) attentionView.findViewById(R.id.ak_);
        attentionView.findViewById(R.id.aku).setVisibility(View.GONE);
        nameView = scrollView.findViewById(R.id.b1j);
        TextView tv =  (TextView) nameView.findViewById(R.id.amr);
        if (contact != null) {
            tv.setText(getString(R.string.b_6, contact.getMaskedDisplayName()));
        } else {
            tv.setText(getString(R.string.b_5));
        }
        ImageView iv = (ImageView) nameView.findViewById(R.id.a1z);
        iv.setImageResource(R.drawable.amd);
        iv.setVisibility(View.VISIBLE);
        moreView = scrollView.findViewById(R.id.b1k);
        reminderView = scrollView.findViewById(R.id.b1e);
        ((TextView) reminderView.findViewById(R.id.amr)).setText(R.string.a9m);
        reminderTitle = (TextView) reminderView.findViewById(R.id.ak_);
        // The reminder row's value slot holds the fixed title a9q, and the end time goes into d2.
        reminderTitle.setText(R.string.a9q);
        reminderText =(TextView) reminderView.findViewById(R.id.d2);
        blacklistTag = (TextView) scrollView.findViewById(R.id.b1f);

        createGroupView.setOnClickListener(this);
        voiceCallView.setOnClickListener(this);
        videoCallView.setOnClickListener(this);
        messageView.setOnClickListener(this);
        phoneView.setOnClickListener(this);
        attentionView.setOnClickListener(this);
        nameView.setOnClickListener(this);
        reminderView.setOnClickListener(this);
        // Any non-zero reason from VideoSupportUtils hides the video row for the life of this
        // view.
        if (VideoSupportUtils.getUnsupportedReason() != 0) {
            videoCallView.setVisibility(View.GONE);
        }
        refreshContactInfo();
        BroadcastHelper.register(shortcutReceiver, "action.evbenex.create-shortcut.success");
        MessageStore messageStore = UserDataManager.getChatManager();
        if (messageStore != null) {
            // Subscribes this fragment to showContact and onCallEvent; onDestroy removes the
            // subscription.
            messageStore.addLoginListener(ContactDetailFragment.this);
        }

        // Created after refreshContactInfo but before onResume, where loadAvatar first uses it.
        handler = new TaskRunner(this);

        // Profile labels serve as the local record of blocked ids: updateBlacklist adds or removes
        // subtitle there, and this check shows blacklistTag when the peer is in the list. The
        // login check and the profile read run off the main thread, and only the tag change is
        // posted back.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                if (isActivityInvalid()) return;
                final LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                if (loginEntry != null && loginEntry.isValid()) {
                    final ContactEntry profile = UserDataManager.getAccountManager().getProfile();
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again after the thread hop, because the fragment may have
                            // gone away in between.
                            if (isActivityInvalid()) return;
                            if (profile != null && profile.labels.contains(subtitle)) {
                                blacklistTag.setVisibility(View.VISIBLE);
                            } else {
                                blacklistTag.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on every return to the screen, so the ban reminder and the avatar pick up changes made
     * elsewhere, for example in BannedTimeFragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshGroupState();
        loadAvatar();
    }

    /**
     * setupTitleBar skips the menu when this is true. refreshContactInfo hides the name row and
     * disables the call rows, and onClick ignores call taps.
     */
    private boolean isBlocked() {
        // The peer is the current user or a special account.
        return AccountUtils.isCurrentUser(subtitle) || AccountManager2.isSpecialAccount(subtitle);
    }

    /**
     * The secondary-list membership is read on a worker and the menu is built on the main thread.
     * The a4k item reads ajh when the peer is already listed and ajb otherwise, which matches what
     * updateBlacklist sets after a change.
     */
    @Override
    protected void setupTitleBar(final YCTitleBar titleBar) {
        // hide menu item when current user or special account
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // Read off the main thread; the result reaches the menu only through the posted
                // runnable.
                isBlacklisted = ContactHelper.isInSecondaryList(subtitle);
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (!isBlocked()) {
                            Menu menu = titleBar.getMenu();
                            if (menu != null && menu.size() > 0) {
                                // Cleared first so that a repeated call does not add the menu
                                // items a second time.
                                menu.clear();
                            }
                            titleBar.loadMenu(R.menu.l);

                            if (isBlacklisted) {
                                titleBar.getMenu().findItem(R.id.a4k).setTitle(R.string.ajh);
                            } else {
                                titleBar.getMenu().findItem(R.id.a4k).setTitle(R.string.ajb);
                            }
                            titleBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (item != null) {
                                        switch (item.getItemId()) {
                                            case R.id.ai5:
                                                createShortcut();
                                                break;
                                            case R.id.ai_:
                                                openAliasEditor();
                                                break;
                                            case R.id.afu:
                                                if (contact != null) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("key_source", "0");
                                                    DialogHelper.showInviteDialog(containerActivity, contact.account, bundle);
                                                }
                                                break;
                                            case R.id.ud:
                                                checkDeleteFriend();
                                                break;
                                            case R.id.a4k:
                                                // A listed peer is removed at once behind a progress
                                                // dialog, with no confirmation. An unlisted peer
                                                // goes through blockContact, which checks for an
                                                // active call and asks first.
                                                if (isBlacklisted) {
                                                    // Any earlier progress dialog is dismissed before a
                                                    // new one replaces it.
                                                    DialogUtils.dismissDialog(progressDialog);
                                                    progressDialog = null;
                                                    progressDialog = DialogHelper.createProgressDialog(getActivity(), getString(R.string.g_));
                                                    progressDialog.show();
                                                    updateBlacklist(false);
                                                } else {
                                                    blockContact();
                                                }
                                                break;
                                            default:
                                                // Unknown ids report the click as unhandled, while a
                                                // null item is reported as handled.
                                                return false;
                                        }
                                    }
                                    return true;
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Refuses to block the peer of the ongoing call: when the current call session's thread equals
     * subtitle it shows aj9 and stops, and otherwise it opens the confirmation on the main thread.
     * A session with no thread, or no session at all, lets the block go ahead.
     */
    private void blockContact() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                CallSessionEntry csentry = UserDataManager.getCallRuntimeManager().getCurrentSession();
                if (csentry != null && csentry.thread != null && csentry.thread.equals(subtitle)) {
                    SnackbarUtils.showSnackbar(scrollView, R.string.aj9, 0);
                    return;
                }
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityInvalid()) return;
                        showBlockConfirm();
                    }
                });
            }
        });
        // Logged on the calling thread right after the check is queued, so the click is counted
        // whether or not the confirmation appears.
        HashMap<String, String> map = new HashMap<>();
        map.put("block", "click");
        map.put("position", "contact");
        Analytics.logAlternateEventWithMap(AppContext.get(), "personal_block", map);
    }

    /**
     * The positive button shows a progress dialog and calls updateBlacklist(true). The negative
     * button logs a cancel event and closes the dialog. The dialog is stored in blockDialog so
     * that the next call and onDestroy can dismiss it.
     */
    private void showBlockConfirm() {
        DialogUtils.dismissDialog(blockDialog);
        ConfirmDialog dialog = new ConfirmDialog(getActivity(), getString(R.string.ajc));
        dialog.setPositiveButton(R.string.aje, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.dismissDialog(progressDialog);
                progressDialog = null;
                progressDialog = DialogHelper.createProgressDialog(getActivity(), getString(R.string.g_));
                progressDialog.show();
                updateBlacklist(true);
            }
        });
        dialog.setNegativeButton(R.string.aja, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HashMap<String, String> map = new HashMap<>();
                map.put("block", "cancel");
                map.put("position", "contact");
                Analytics.logAlternateEventWithMap(AppContext.get(), "personal_block", map);
                dialog.dismiss();
            }
        }, false);
        dialog.show();
        blockDialog = dialog;
    }

    /**
     * Adds subtitle to the server blacklist when insert is true (operation 1) or removes it
     * (operation 2), then mirrors the result locally. Without a valid login the worker stops
     * there. On 200 the profile labels, the account manager and the contact store are updated, a
     * broadcast carries the peer id, isBlacklisted flips, and the tag and menu title change on the
     * main thread. The analytics event at the end of this method is logged before the request has
     * run.
     */
    private void updateBlacklist(final boolean insert) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                if (loginEntry == null || !loginEntry.isValid()) return;

                // result of this request only
                errorCode = 200;
                if (insert) {
                    try {
                        boolean result = ai.evroza.videochat.ContactApi.updateBlacklist(loginEntry, 1, true, new String[]{subtitle});
                        FileLogger.info("[wq]join blacklist result: " + result);
                        if (!result) {
                            errorCode = -1;
                        }
                    } catch (ApiException e) {
                        errorCode = e.responseCode;
                        FileLogger.error("[wq]join blacklist failed, errorCode:" + errorCode + ",extraMsg:" + e.getDetailMessage());
                    } finally {
                        // Runs after success, after a false result and after an exception alike,
                        // so the progress dialog does not outlive the request.
                        DialogUtils.dismissDialog(progressDialog);
                    }
                    if (errorCode == 200) {
                        ContactEntry profile = UserDataManager.getAccountManager().getProfile();
                        // The contains check keeps the label list free of duplicates if the peer
                        // was already recorded.
                        if (profile != null && !profile.labels.contains(subtitle)) {
                            profile.labels.add(subtitle);
                            UserDataManager.getAccountManager().updateProfile(profile);
                            UserDataManager.getContactManager().saveContact(profile);
                        }
                        Intent intent = new Intent("fst.actions.ACTION_ADD_BLACKLIST");
                        intent.putExtra("KEY_CONTACT_ID", subtitle);
                        BroadcastHelper.send(intent);
                        isBlacklisted = true;

                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (isActivityInvalid()) return;
                                blacklistTag.setVisibility(View.VISIBLE);
                                if (titleBar != null) {
                                    Menu menu = titleBar.getMenu();
                                    if (menu != null) {
                                        menu.findItem(R.id.a4k).setTitle(R.string.ajh);
                                    }
                                }
                            }
                        });
                    }
                } else {
                    try {
                        boolean result = ai.evroza.videochat.ContactApi.updateBlacklist(loginEntry, 2, true, new String[]{subtitle});
                        FileLogger.info("[wq]remove blacklist result: " + result);
                        if (!result) {
                            errorCode = -1;
                        }
                    } catch (ApiException e) {
                        errorCode = e.responseCode;
                        FileLogger.error("[wq]remove blacklist failed, errorCode:" + errorCode + ",extraMsg:" + e.getDetailMessage());
                    } finally {
                        DialogUtils.dismissDialog(progressDialog);
                    }
                    if (errorCode == 200) {
                        ContactEntry profile = UserDataManager.getAccountManager().getProfile();
                        // Removes the label only if it is present. A peer missing from the labels
                        // still gets the broadcast and the UI update.
                        if (profile != null && profile.labels.contains(subtitle)) {
                            profile.labels.remove(subtitle);
                            UserDataManager.getAccountManager().updateProfile(profile);
                            UserDataManager.getContactManager().saveContact(profile);
                        }
                        isBlacklisted = false;

                        Intent intent = new Intent("fst.actions.ACTION_REMOVE_FROM_BLACKLIST");
                        intent.putExtra("KEY_CONTACT_ID", subtitle);
                        BroadcastHelper.send(intent);

                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (isActivityInvalid()) return;
                                blacklistTag.setVisibility(View.GONE);
                                if (titleBar != null) {
                                    Menu menu = titleBar.getMenu();
                                    if (menu != null) {
                                        menu.findItem(R.id.a4k).setTitle(R.string.ajb);
                                    }
                                }
                                // Only the unblock path confirms with a snackbar.
                                SnackbarUtils.showSnackbar(scrollView, R.string.aji, 0);
                            }
                        });
                    }
                }
            }
        });
        // insert false logs an unblock click, and insert true logs a block confirm.
        if (!insert) {
            HashMap<String, String> map = new HashMap<>();
            map.put("unblock", "click");
            map.put("position", "contact");
            Analytics.logAlternateEventWithMap(AppContext.get(), "personal_block", map);
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put("block", "confirm");
            map.put("position", "contact");
            Analytics.logAlternateEventWithMap(AppContext.get(), "personal_block", map);
        }
    }

    /**
     * Called with the loaded contact. The name label update is posted to the main thread, but
     * refreshContactInfo runs on the caller's thread and begins with ThreadUtils.ensureUiThread.
     * The avatar argument is not used; loadAvatar fetches its own.
     */
    @Override
    public void showContact(ContactEntry contact, Bitmap avatar) {
        this.contact = contact;
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                TextView name = (TextView) nameView.findViewById(R.id.amr);
                if (name != null) {
                    if (ContactDetailFragment.this.contact != null) {
                        name.setText(getString(R.string.b_6, ContactDetailFragment.this.contact.getMaskedDisplayName()));
                    } else {
                        name.setText(getString(R.string.b_5));
                    }
                }
            }
        });
        refreshContactInfo();
    }

    /**
     * Fetches the peer's cached rounded thumbnail through the handler and posts it to showAvatar.
     * A missing contact manager ends the task without touching the view.
     */
    public void loadAvatar() {
        handler.submit(new TaskCallback() {
            private Bitmap face;

            @Override
            public void run() {
                ContactManager contactManager = UserDataManager.getContactManager();
                if (contactManager == null) return;
                face = contactManager.getCachedRadiusThumb(subtitle);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAvatar(face);
                    }
                });
            }
        });
    }

    /**
     * A null bitmap leaves whatever the avatar view already shows.
     */
    public void showAvatar(Bitmap face) {
        if (face != null) {
            avatarView.setImageBitmap(face);
        }
    }

    /**
     * Opens NameEditFragment with request code 3 and the current alias. onActivityResult reads
     * extra_string_name back and calls updateAlias when the name changed.
     */
    private void openAliasEditor() {
        Bundle bundle = new Bundle();
        bundle.putString("extra_from", ContactDetailFragment.class.getName());
        if (contact != null) {
            bundle.putString("extra_string_name", contact.customName);
        }
        DalvenoContainerActivity.presentFragmentFromFragmentWithAnim(this, NameEditFragment.class, bundle, 3, 1);
    }

    /**
     * Copies contact into target so that the worker uses the contact as it was at tap time. A null
     * contact or an empty account shows b_2. The icon is the contact manager's rounded thumbnail,
     * or drawable av2 when there is none, passed through ImageUtils.toCircle with 24 dp converted
     * to pixels. The bundle tells DalvenoSplashActivity that the launch came from a contact
     * shortcut and which account to open.
     */
    private void createShortcut() {
        final ContactEntry target = contact;
        if (target == null) {
            SnackbarUtils.showSnackbar(scrollView, R.string.b_2, -1);
            return;
        }
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                String zid = target.account;
                if (TextUtils.isEmpty(zid)) {
                    SnackbarUtils.showSnackbar(scrollView, R.string.b_2, -1);
                    return;
                }
                ContactManager cm = UserDataManager.getContactManager();
                Bitmap avatar = null;
                if (cm != null) {
                    avatar = cm.getRadiusThumb(zid);
                }
                if (avatar == null) {
                    avatar = BitmapFactory.decodeResource(AppContext.get().getResources(), R.drawable.av2);
                }
                avatar = ImageUtils.toCircle(avatar, ScreenUtils.dpToPxFloat(24));
                Bundle data = new Bundle();
                data.putString("dalveno.extra.from", "dalveno.from.contact_shortcut");
                data.putString("dalveno.extra.data.contact_shortcut_account", zid);
                // The snackbar appears only when ShortcutUtils reports success. The event below is
                // logged either way, once the account is non-empty.
                if (ShortcutUtils.createShortcut(DalvenoSplashActivity.class, target.getMaskedDisplayName(), avatar, data)) {
                    SnackbarUtils.showSnackbar(scrollView, R.string.b_3, -1);
                }
                Analytics.logEvent(AppContext.get(), "sendContactShortcut");
            }
        });
    }

    /**
     * The group row and its divider change together.
     */
    private void setGroupVisibility(int visibility) {
        createGroupView.setVisibility(visibility);
        createGroupDivider.setVisibility(visibility);
    }

    /**
     * Fills the info rows from contact on the main thread, and returns early when the view or the
     * contact is missing. The phone and attention rows finish later on workers and call
     * refreshBottomBar again once they become visible. The group-sourced source text also finishes
     * later on a worker.
     */
    private void refreshContactInfo() {
        ThreadUtils.ensureUiThread();
        if (scrollView == null || contact == null) {
            return;
        }

        // The create-group row appears only when the screen was opened from the message source and
        // no group id is set. The System source below hides it again.
        if ("from.message".equals(callback.getSource()) && TextUtils.isEmpty(this.contactId)) {
            setGroupVisibility(View.VISIBLE);
        } else {
            setGroupVisibility(View.GONE);
        }

        // The signature row shows contact.ycid and is hidden when that value is empty.
        if (!TextUtils.isEmpty(contact.ycid)) {
            signatureView.setVisibility(View.VISIBLE);
            signatureText.setText(contact.ycid);
        } else {
            signatureView.setVisibility(View.GONE);
        }

        // Hidden first; it becomes visible only after the background check below passes.
        phoneView.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(contact.phoneNumber)) {
            ThreadDispatcher.execute(new Runnable() {
                public void run() {

                    ContactManager contactManager = UserDataManager.getContactManager();
                    ContactEntry ce = contactManager == null ? null : contactManager.getContact(contact.account);

                    // The number is shown only when all of these hold: the contact manager knows
                    // the account, it is a main contact, IdUtils.isNumber809 is false for it, and
                    // either a remote comment exists or the source is Auto, Contact or
                    // PeerContact. Example: a main contact with source NearBy and no remote
                    // comment keeps the phone row hidden.
                    if (contactManager != null && ce != null && contactManager.isMainContact(contact.account)) {
                        if (!IdUtils.isNumber809(contact.account)) {
                            if (contactManager.hasRemoteComment(contact.account) ||
                                    TextUtils.equals(contact.source, "Auto") ||
                                    TextUtils.equals(contact.source, "Contact") ||
                                    TextUtils.equals(contact.source, "PeerContact")) {
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isActivityInvalid()) return;
                                        phoneView.setVisibility(View.VISIBLE);
                                        phoneText.setText(contact.phoneNumber);
                                        phoneView.setVisibility(View.VISIBLE);
                                        // The row changed after the first refreshBottomBar call,
                                        // so the bar is recomputed.
                                        refreshBottomBar();
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
        // The source row stays visible for each known source and is hidden for any other value,
        // including null. Auto, and Contact with sourceId 1, add fallbackName in parentheses:
        // label gj with fallbackName Work gives "<gj text> (Work)".
        sourceView.setVisibility(View.VISIBLE);
        if (TextUtils.equals(contact.source, "Auto")) {
            String label = getString(R.string.gj);
            if (TextUtils.isEmpty(contact.fallbackName)) {
                sourceText.setText(label);
            } else {
                sourceText.setText(label + " (" + contact.fallbackName + ")");
            }
        } else if (TextUtils.equals(contact.source, "Contact")) {
            // Contact and PeerContact map sourceId the opposite way: Contact with 1 shows gr,
            // while PeerContact with 1 shows gk.
            if (contact.sourceId == 1) {
                String label = getString(R.string.gr);
                if (TextUtils.isEmpty(contact.fallbackName)) {
                    sourceText.setText(label);
                } else {
                    sourceText.setText(label + " (" + contact.fallbackName + ")");
                }
            } else {
                sourceText.setText(R.string.gk);
            }
        } else if (TextUtils.equals(contact.source, "ChatFun")) {
            String label = getString(R.string.gm);
            sourceText.setText(label);
        } else if (TextUtils.equals(contact.source, "NumberSearch")) {
            String label = getString(R.string.gp);
            sourceText.setText(label);
        } else if (TextUtils.equals(contact.source, "YCIDSearch")) {
            String label = getString(R.string.gp);
            sourceText.setText(label);
        } else if (TextUtils.equals(contact.source, "PeerContact")) {
            if (contact.sourceId == 1) {
                sourceText.setText(R.string.gk);
            } else {
                sourceText.setText(R.string.gr);
            }
        } else if (TextUtils.equals(contact.source, "Group")) {
            // The group's name is looked up off the main thread. The text is then set without a
            // space, as "label(name)", or as the label alone when no name is found. Until then the
            // row keeps its previous text.
            final String label = getString(R.string.go);
            if (!TextUtils.isEmpty(contact.sourceDetail)) {
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        ContactEntry group = UserDataManager.getContactManager().getContact(contact.sourceDetail);
                        String groupName = group != null ? group.getName() : null;
                        // An empty stored name falls back to the display names that ContactHelper
                        // builds for the group id.
                        if (TextUtils.isEmpty(groupName)) {
                            groupName = ContactHelper.getContactDisplayNames(contact.sourceDetail);
                        }
                        final String finalGroupName = groupName;
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (isActivityInvalid()) return;
                                if (!TextUtils.isEmpty(finalGroupName)) {
                                    sourceText.setText(label + "(" + finalGroupName + ")");
                                } else {
                                    sourceText.setText(label);
                                }
                            }
                        });
                    }
                });
            } else {
                sourceText.setText(label);
            }
        } else if (TextUtils.equals(contact.source, "System")) {
            sourceText.setText(R.string.ba2);
            setGroupVisibility(View.GONE);
        } else if (TextUtils.equals(contact.source, "FaceBook")) {
            sourceText.setText(R.string.b1p);
        } else if (TextUtils.equals(contact.source, "VCard")) {
            sourceText.setText(R.string.gq);
        } else if (TextUtils.equals(contact.source, "PingPong")) {
            sourceText.setText(R.string.ajl);
        } else if (TextUtils.equals(contact.source, "FriendOfFriend")) {
            sourceText.setText(R.string.gn);
        } else if (TextUtils.equals(contact.source, "FriendRecommend")) {
            sourceText.setText(R.string.gx);
        } else if (TextUtils.equals(contact.source, "NearBy")) {
            sourceText.setText(R.string.aaa);
        } else if (TextUtils.equals(contact.source, "FriendInvite")) {
            sourceText.setText(R.string.s6);
        } else if (TextUtils.equals(contact.source, "QRCode")) {
            sourceText.setText(R.string.s7);
        } else {
            sourceView.setVisibility(View.GONE);
        }
        refreshMoreView();
        // Blocked peers lose the name row, and both call rows are disabled. The exception is ids
        // for which IdUtils.isNumber809 holds: their call rows stay enabled, and onClick then
        // shows k2 instead of calling.
        if (isBlocked()) {
            nameView.setVisibility(View.GONE);
            // exception: 809
            if (IdUtils.isNumber809(subtitle)) {
                setEnabledRecursive(voiceCallView, true);
                setEnabledRecursive(videoCallView, true);
            } else {
                setEnabledRecursive(voiceCallView, false);
                setEnabledRecursive(videoCallView, false);
            }
        } else {
            nameView.setVisibility(View.VISIBLE);
            setEnabledRecursive(voiceCallView, true);
            setEnabledRecursive(videoCallView, true);
        }
        // Recomputed after the synchronous row changes; the asynchronous rows recompute it again
        // when they finish.
        refreshBottomBar();
    }

    /**
     * Shows the reminder row when the logged-in user belongs to the group in contactId and the
     * peer is neither in its aliases nor its owner. Nothing happens without a group id, a contact
     * manager, a group entry, a non-empty subtitle or a valid login.
     */
    public void refreshGroupState() {
        if (TextUtils.isEmpty(this.contactId)) {
            return;
        }
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ContactManager cm = UserDataManager.getContactManager();
                if (cm == null) return;
                ContactEntry groupEntry = cm.getContact(contactId);
                if (groupEntry == null) return;

                if (TextUtils.isEmpty(subtitle) || groupEntry.aliases.contains(subtitle) || groupEntry.owner.equals(subtitle)) {
                    return;
                }
                UserProfileManager am = UserDataManager.getAccountManager();
                if (am == null) return;
                final LoginEntry loginEntry = am.getLoginEntry();
                if (loginEntry != null && loginEntry.isValid()) {
                    if (ContactHelper.isEntryContainedIn(groupEntry, loginEntry.hid) || ContactHelper.isContactOfEntry(groupEntry, loginEntry.hid)) {
                        try {
                            // The call's result is not read. The finally block runs whether it
                            // succeeds or throws, so in both cases the reminder uses the timestamp
                            // ContactHelper holds for the peer in the group entry.
                            GroupApi.getGroupBannedStatus(loginEntry, groupEntry);
                        } catch (ApiException e) {
                            e.printStackTrace();
                        } finally {
                            scheduleReminder(ContactHelper.getTimestamp(groupEntry, subtitle));
                            setReminderVisibility(View.VISIBLE);
                            updateReminderText(remindTime, loginEntry.getServerTime());
                        }
                    }
                }
            }
        });
    }

    /**
     * Stores time at once, then on a worker computes how long until it passes on the server clock,
     * and replaces any pending reminderRunnable with one posted after that delay. Example: time
     * 90000 with server time 30000 gives a 60000 ms delay. A time at or before the server time,
     * such as 0, gives delay 0 and hides the reminder text right away. remindTime is set before
     * the worker starts, so the updateReminderText call that follows in refreshGroupState and
     * onCallEvent sees the new value.
     */
    public void scheduleReminder(final long time) {
        remindTime = time;
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                UserProfileManager am = UserDataManager.getAccountManager();
                if (am == null) return;
                final LoginEntry loginEntry = am.getLoginEntry();
                if (loginEntry != null && loginEntry.isValid()) {
                    long delay = 0;
                    if (time - loginEntry.getServerTime() > 0) {
                        delay = time - loginEntry.getServerTime();
                    }
                    if (delay < Long.MAX_VALUE) {
                        // Cancelling first keeps only one timeout pending.
                        handler.cancel(reminderRunnable);
                        handler.postDelayed(reminderRunnable, delay);
                    }
                }
            }
        });
    }

    /**
     * Fires when the ban time passes and hides the reminder title and text; the row itself stays
     * visible.
     */
    private Runnable reminderRunnable = new Runnable() {
        @Override
        public void run() {
            if (isActivityInvalid()) return;
            showReminder(View.GONE, null);
        }
    };

    /**
     * Toggles the whole reminder row. Posting to the main thread lets worker code call it.
     */
    public void setReminderVisibility(final int visibility) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isActivityInvalid()) return;
                reminderView.setVisibility(visibility);
            }
        });
    }

    /**
     * The title and the text share one visibility. The text is replaced even when hidden, with
     * null on hide.
     */
    public void showReminder(final int visibility, final String remindString) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isActivityInvalid()) return;
                reminderTitle.setVisibility(visibility);
                reminderText.setVisibility(visibility);
                reminderText.setText(remindString);
            }
        });
    }

    /**
     * Shows the formatted end time only while current is later than server, and otherwise hides
     * it. The text comes from the remindTime field, and each caller passes remindTime as current.
     * SimpleDateFormat uses the device's default time zone and locale here.
     */
    public void updateReminderText(long current, long server) {
        if (current > server) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date date = new Date(remindTime);
            showReminder(View.VISIBLE, AppContext.get().getString(R.string.a9y, sdf.format(date)));
        } else {
            showReminder(View.GONE, null);
        }
    }

    /**
     * The attention row starts hidden and is shown only for ids that none of the four IdUtils
     * checks match. The attention state is read on a worker. A null contact passes a null id to
     * hasAttention, and a missing AttentionManager counts as no attention. The label is ajz when
     * attention exists and ajy otherwise.
     */
    private void refreshMoreView() {
        boolean moreActionAvailable = !IdUtils.isNumber809(subtitle) && !IdUtils.isNumber802Or803(subtitle) && !IdUtils.isNumber809Strict(subtitle) && !IdUtils.isNumber801(subtitle);
        setVisibilitySafe(attentionView, View.GONE);

        if (moreActionAvailable) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    String cId = contact == null ? null : contact.account;
                    AttentionManager am = UserDataManager.getAttentionManager();
                    final boolean attention = am != null && am.hasAttention(cId);
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityInvalid()) return;
                            setVisibilitySafe(attentionView, View.VISIBLE);
                            attentionText.setText(attention ? R.string.ajz : R.string.ajy);
                            refreshBottomBar();
                        }
                    });
                }
            });
        }
    }

    /**
     * Walks the tree only when the view's own state differs from enabled. If the view already
     * matches, its children are left as they are. A null view is ignored.
     */
    private void setEnabledRecursive(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        if (view.isEnabled() != enabled) {
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                int childCount = viewGroup.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    setEnabledRecursive(viewGroup.getChildAt(i), enabled);
                }
            }
        }
    }

    /**
     * refresh the bottom tips bar.
     */
    private void refreshBottomBar() {
        // moreView appears only when at least one info row (signature, source, phone) and at least
        // one action row (name, attention) are visible. Example: a peer whose name and attention
        // rows are both hidden gets no bar, even with a visible source row.
        boolean messageViewShowing = isVisible(signatureView) || isVisible(sourceView) || isVisible(phoneView);
        boolean moreMenuShowing = (isVisible(nameView) || isVisible(attentionView));
        boolean bottomBarShowing = (messageViewShowing && moreMenuShowing);
        setVisibilitySafe(moreView, bottomBarShowing ? View.VISIBLE : View.GONE);
    }

    /**
     * A null view counts as not visible.
     */
    private boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Skips null views, and writes the visibility only when it changes.
     */
    private void setVisibilitySafe(View view, int visibility) {
        if (view != null) {
            if (view.getVisibility() != visibility) {
                view.setVisibility(visibility);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == messageView) {
            // When opened from the message screen without a group, the screen closes instead of
            // opening the conversation again. Otherwise the conversation opens with the keyboard
            // requested.
            if (TextUtils.isEmpty(this.contactId) && "from.message".equals(callback.getSource())) {
                closeSelf();
            } else {
                Bundle conversationBundle = new Bundle();
                conversationBundle.putBoolean("extra_action_show_keyboard", true);
                ConversationActivity.openConversationWithBundle(getActivity(), subtitle, conversationBundle);
            }
        } else if (v == voiceCallView) {
            // Blocked peers cannot be called from here. Only IdUtils.isNumber809 ids get the k2
            // snackbar; other taps are ignored silently.
            if (isBlocked()) {
                if (IdUtils.isNumber809(subtitle)) {
                    SnackbarUtils.showSnackbar(scrollView, R.string.k2, -1);
                }
                return;
            }
            // A true return means permission is being requested. The call then resumes in
            // onRequestPermissionsResult under code 1.
            if (PermissionChecker3.requestRecordAudio(this, 1)) {
                return;
            }
            startVoiceCall();
        } else if (v == videoCallView) {
            // The video tap is logged before the blocked and permission checks run.
            Analytics.logEventWithParam(AppContext.get(), "DirectCall", "DirectVideoCall", "ContactCallVideo");
            if (isBlocked()) {
                if (IdUtils.isNumber809(subtitle)) {
                    SnackbarUtils.showSnackbar(scrollView, R.string.k2, -1);
                }
                return;
            }
            // The camera (code 16) is asked first and record audio (code 2048) second.
            // onRequestPermissionsResult chains from 16 to 2048 in the same way.
            if (PermissionChecker3.requestCameraFragment(this, 16)) {
                return;
            }
            if (PermissionChecker3.requestRecordAudioFragmentAlt(this, 2048)) {
                return;
            }
            startVideoCall();
        } else if (v == phoneView) {
            // Hands a tel: URI to the system. Any exception, such as having no app able to handle
            // it, is dropped.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + contact.phoneNumber)));
            } catch (Exception ex) {
            }
        } else if (v == nameView) {
            Bundle bundle = new Bundle();
            bundle.putInt("dalveno.extra_from", 1);
            bundle.putString("dalveno.extra_peer_hid", subtitle);
            // Request 257: onActivityResult opens the conversation chosen there and closes this
            // screen.
            DalvenoContainerActivity.presentFragmentFromFragmentWithAnim(this, ConversationShareFragment.class, bundle, 257, 1);
        } else if (v == attentionView) {
            Bundle bundle = new Bundle();
            bundle.putString("extra.hid", subtitle);
            bundle.putInt("extra.from", 1);
            // Request 4 is started through the container activity. onActivityResult refreshes the
            // attention row when the returned hid is this peer.
            DalvenoContainerActivity.presentFragmentForResultWithAnim(containerActivity, AttentionDetailFragment.class, bundle, 4, 1);
            Analytics.logEventWithParam(AppContext.get(), "ycNotification", "ycNotifyPullActive", "npcClickAttentionProfile");
        } else if (v == reminderView) {
            // Taps within 500 ms of the last accepted one are ignored.
            if (System.currentTimeMillis() - lastClickTime < 500) return;
            lastClickTime = System.currentTimeMillis();
            handler.submit(new TaskCallback() {
                @Override
                public void run() {
                    UserProfileManager am = UserDataManager.getAccountManager();
                    if (am != null) {
                        final LoginEntry loginEntry = am.getLoginEntry();
                        // While the ban end is still ahead of the server clock, a tap offers
                        // BANNEDCANCEL and CANCEL. Otherwise BannedTimeFragment opens with request
                        // 5 to choose a time.
                        if (loginEntry != null && loginEntry.isValid() && remindTime > loginEntry.getServerTime()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    createOptionsDialog(getContext(), DetailAction.BANNEDCANCEL, DetailAction.CANCEL);
                                }
                            });
                            return;
                        }
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("extra.hid", subtitle);
                    bundle.putString("extra.groupid", contactId);
                    DalvenoContainerActivity.presentFragmentFromFragmentWithAnim(ContactDetailFragment.this, BannedTimeFragment.class, bundle, 5, 1);
                }
            });
        } else if (v == createGroupView) {
            startGroupChat(getActivity());
        }
    }

    /**
     * Sets ConversationAdapter's call flag for the contact from the current hour in the contact's
     * time zone. Fetched data (isGMT true) takes the value under the last key its iterator
     * returns. Cached data (isGMT false), or a fetched object with no keys, reads the tz field
     * instead. The value is appended to GMT, so +8 gives GMT+8. Hours 0 to 4 set the flag true,
     * and every other hour sets it false. Invalid JSON is caught and leaves the flag unchanged,
     * and so does an empty zone value.
     */
    private void parseTimeZone(String time, boolean isGMT) {
        String cId = contact.account;
        try {
            JSONObject objs = new JSONObject(time);
            int size = objs.length();
            String timeZone = null;
            if (isGMT && size > 0) {
                Iterator<String> it = objs.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    timeZone = objs.getString(key);
                }
            } else {
                timeZone = objs.optString("tz", null);
            }
            if (TextUtils.isEmpty(timeZone)) return;

            // TimeZone.getTimeZone falls back to GMT when the id cannot be parsed, so a malformed
            // value is read as GMT.
            TimeZone tz = TimeZone.getTimeZone("GMT" + timeZone);
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(tz);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            if (hour >= 7 && hour < 19) {
                ConversationAdapter.setCallFlag(cId, false);
            } else if (hour >= 0 && hour < 5 || hour == 24) {
                ConversationAdapter.setCallFlag(cId, true);
            } else {
                ConversationAdapter.setCallFlag(cId, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a valid login and a loaded contact, then looks up the contact's time zone. A cached
     * value is parsed as is; an empty one is first fetched from ConfigApi. parseTimeZone runs
     * before the posted step that consults ConversationAdapter. If lookupKeyword and
     * needsMidnightCall both hold, a dialog asks before calling; otherwise the call starts
     * directly.
     */
    private void startVoiceCall() {
        handler.submit(new TaskCallback() {
            @Override
            public void run() {
                UserProfileManager am = UserDataManager.getAccountManager();
                if (am == null) return;
                final LoginEntry loginEntry = am.getLoginEntry();
                if (loginEntry == null || !loginEntry.isValid()) return;
                if (contact == null) return;
                final String cId = contact.account;
                ContactManager localService = UserDataManager.getContactManager();
                String timeZone = localService.getContactTimeZone(cId);
                boolean isGMT = true;
                if (TextUtils.isEmpty(timeZone)) {
                    try {
                        timeZone = ai.evroza.videochat.ConfigApi.fetchTimeZone(loginEntry, cId);
                        parseTimeZone(timeZone, isGMT);
                    } catch (ApiException e) {
                        e.printStackTrace();
                        // A failed fetch passes an empty string, which parseTimeZone rejects as
                        // JSON, so the flag is left as it was.
                        parseTimeZone("", isGMT);
                    }
                } else {
                    parseTimeZone(timeZone, !isGMT);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = getActivity();
                        if (activity == null) return;
                        if (ConversationAdapter.lookupKeyword(cId) && ConversationAdapter.needsMidnightCall(activity, loginEntry.hid, cId)) {
                            ConfirmDialog midnightDialog = new ConfirmDialog(activity);
                            midnightDialog.setTitle(activity.getResources().getString(R.string.sn));
                            midnightDialog.setMessage(activity.getResources().getString(R.string.sm));
                            midnightDialog.setButtonStyle(1, 2);
                            // Both buttons record the choice with saveMidnightCall; only the right
                            // button goes on to place the call.
                            midnightDialog.setLeftButton(activity.getResources().getString(R.string.sk), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ConversationAdapter.saveMidnightCall(activity, loginEntry.hid, cId, true);
                                }
                            });
                            midnightDialog.setRightButton(activity.getResources().getString(R.string.sl), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ConversationAdapter.saveMidnightCall(activity, loginEntry.hid, cId, true);
                                    startVoiceCallAction();
                                    logVoiceCall();
                                }
                            });
                            midnightDialog.show();
                        } else {
                            startVoiceCallAction();
                            logVoiceCall();
                        }
                    }
                });
            }
        });
    }

    /**
     * Logs a voice call started from the contact detail screen, and sets the call type and
     * used-function user properties to voice in both trackers.
     */
    private void logVoiceCall() {
        Analytics.logNetworkEventWithParam("CallAction_1v1", "Callinvite", "Voice_ContactsDetail");
        ActionTracker.getInstance().setUserProperty("callType", "call_type", "voice");
        ActionTracker.getInstance().setUserProperty("usedFunctions", "used_functions", "voice");
        Analytics.logAlternateEventWithParam(AppContext.get(), "call_type", "call_type", "voice");
        Analytics.logAlternateEventWithParam(AppContext.get(), "used_functions", "used_functions", "voice");
    }

    /**
     * Runs the same time-zone check and midnight dialog as startVoiceCall, ending in
     * startVideoCallAction and the video analytics.
     */
    private void startVideoCall() {
        handler.submit(new TaskCallback() {
            @Override
            public void run() {
                UserProfileManager am = UserDataManager.getAccountManager();
                if (am == null) return;
                final LoginEntry loginEntry = am.getLoginEntry();
                if (loginEntry == null || !loginEntry.isValid()) return;
                if (contact == null) return;
                final String cId = contact.account;
                ContactManager localService = UserDataManager.getContactManager();
                String timeZone = localService.getContactTimeZone(cId);
                boolean isGMT = true;
                if (TextUtils.isEmpty(timeZone)) {
                    try {
                        timeZone = ai.evroza.videochat.ConfigApi.fetchTimeZone(loginEntry, cId);
                        parseTimeZone(timeZone, isGMT);
                    } catch (ApiException e) {
                        e.printStackTrace();
                        parseTimeZone("", isGMT);
                    }
                } else {
                    parseTimeZone(timeZone, !isGMT);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = getActivity();
                        if (activity == null) return;
                        if (ConversationAdapter.lookupKeyword(cId) && ConversationAdapter.needsMidnightCall(activity, loginEntry.hid, cId)) {
                            ConfirmDialog midnightDialog = new ConfirmDialog(activity);
                            midnightDialog.setTitle(activity.getResources().getString(R.string.sn));
                            midnightDialog.setMessage(activity.getResources().getString(R.string.sm));
                            midnightDialog.setButtonStyle(1, 2);
                            midnightDialog.setLeftButton(activity.getResources().getString(R.string.sk), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ConversationAdapter.saveMidnightCall(activity, loginEntry.hid, cId, true);
                                }
                            });
                            midnightDialog.setRightButton(activity.getResources().getString(R.string.sl), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ConversationAdapter.saveMidnightCall(activity, loginEntry.hid, cId, true);
                                    startVideoCallAction();
                                    logVideoCall();
                                }
                            });
                            midnightDialog.show();
                        } else {
                            startVideoCallAction();
                            logVideoCall();
                        }
                    }
                });
            }
        });
    }

    /**
     * Video counterpart of logVoiceCall, with the same events and properties set to video.
     */
    private void logVideoCall() {
        Analytics.logNetworkEventWithParam("CallAction_1v1", "Callinvite", "Video_ContactsDetail");
        ActionTracker.getInstance().setUserProperty("callType", "call_type", "video");
        ActionTracker.getInstance().setUserProperty("usedFunctions", "used_functions", "video");
        Analytics.logAlternateEventWithParam(AppContext.get(), "call_type", "call_type", "video");
        Analytics.logAlternateEventWithParam(AppContext.get(), "used_functions", "used_functions", "video");
    }

    /**
     * Opens ContactSelectFragment with this peer and the create-group flag, and logs the group
     * chat click.
     */
    public void startGroupChat(Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putInt("evbenex.extra_from", 264);
        bundle.putString("evbenex.extra_hid", subtitle);
        bundle.putBoolean("evbenex.extra_aim_create_group", true);
        bundle.putInt("present_flags", 2);
        DalvenoContainerActivity.presentFragmentWithAnim(activity, ContactSelectFragment.class, bundle, 1);
        Analytics.logNetworkEventWithParam("group_chat_1v1", "start_group_chat_click", " start_group_chat_click/1");
    }

    /**
     * Shows one reused ListDialog with the labels of items, in order. When it is already showing,
     * it is returned unchanged with its earlier items and listener. Clicks run on a worker: action
     * type 1 calls addFriend, type 2 dismisses the dialog, and other types do nothing. Example:
     * the reminder tap passes BANNEDCANCEL then CANCEL, so position 0 runs addFriend.
     */
    protected Dialog createOptionsDialog(Context context, DetailAction... items) {
        final List<DetailAction> options = new ArrayList<>();
        for (DetailAction i : items) {
            options.add(i);
        }
        if (optionsDialog == null) {
            optionsDialog = new ListDialog(context);
        }
        if (optionsDialog.isShowing()) {
            return optionsDialog;
        }
        List<String> itemContents = new ArrayList<String>();
        for (DetailAction detailAction : options) {
            itemContents.add(AppContext.get().getString(detailAction.getLabelRes()));
        }
        optionsDialog.setItems(itemContents);
        optionsDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        switch (options.get(position).getActionType()) {
                            case 1:
                                addFriend();
                                break;
                            case 2:
                                optionsDialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                });

            }
        });
        optionsDialog.show();
        return optionsDialog;
    }

    /**
     * Returns true at once, and the work runs on a worker. With a valid login and the group from
     * contactId, it calls GroupApi.banGroupMember for subtitle with 0L. The result is kept in a
     * one-element array that the inner runnables can write. The finally block also runs on the
     * early returns, so the options dialog is dismissed and onFriendAddResult gets the result.
     * That result is false unless the call returned true.
     */
    public boolean addFriend() {

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final boolean[] isAllow = new boolean[1];
                try {
                    UserProfileManager am = UserDataManager.getAccountManager();
                    if (am == null) return;
                    final LoginEntry loginEntry = am.getLoginEntry();
                    if (loginEntry != null && loginEntry.isValid()) {
                        ContactManager localService = UserDataManager.getContactManager();
                        if (localService == null) {
                            return;
                        }
                        ContactEntry contactEntry = localService.getContact(contactId);
                        if (contactEntry != null) {
                            try {
                                isAllow[0] = GroupApi.banGroupMember(loginEntry, contactEntry, subtitle, 0L);
                            } catch (ApiException e) {
                                // API errors are shown as a toast from statusNo, and isAllow stays
                                // false.
                                ErrorToaster.showToastOnView(getView(), e.statusNo);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.dismissDialog(optionsDialog);
                            onFriendAddResult(isAllow[0]);
                        }
                    });
                }
            }
        });
        return true;
    }

    /**
     * On true, scheduleReminder(0) gives a zero delay, so reminderRunnable hides the reminder text
     * at once, and a9p is shown. False changes nothing.
     */
    public void onFriendAddResult(boolean allow) {
        if (allow) {
            scheduleReminder(0);
            if (containerActivity != null) {
                SnackbarUtils.showSnackbar(containerActivity, R.string.a9p, -1);
            }
        }
    }

    /**
     * Removes the click listener while the checks and the call start run, so repeated taps do
     * nothing in the meantime. The finally block restores the listener on the main thread whether
     * the checks pass, fail or throw.
     */
    private void startVoiceCallAction() {
        voiceCallView.setOnClickListener(null);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!ContactHelper.checkContactAllowed(scrollView, subtitle)) {
                        return;
                    }
                    if (!CallReadiness.checkCallReady(containerActivity)) {
                        return;
                    }
                    CallHelper.startCall(getActivity(), subtitle);
                } finally {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityInvalid()) return;
                            voiceCallView.setOnClickListener(ContactDetailFragment.this);
                        }
                    });
                }
            }
        });
    }

    /**
     * Applies the same guard to the video row: its listener is detached during the checks and the
     * call start, then restored.
     */
    private void startVideoCallAction() {
        videoCallView.setOnClickListener(null);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!ContactHelper.checkContactAllowed(scrollView, subtitle)) {
                        return;
                    }
                    if (!CallReadiness.checkCallReady(containerActivity)) {
                        return;
                    }
                    CallHelper.startVoiceCall(getActivity(), subtitle);
                } finally {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityInvalid()) return;
                            videoCallView.setOnClickListener(ContactDetailFragment.this);
                        }
                    });
                }
            }
        });
    }

    /**
     * Handles results only when the result is RESULT_OK and carries data. The request codes are 3
     * for the alias edit, 4 for attention detail, 257 for conversation share and 5 for ban time.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 3) {
                String name = data.getStringExtra("extra_string_name");
                // Null and empty names both become "". Clearing an alias therefore counts as a
                // change against any non-empty customName and triggers updateAlias.
                if (TextUtils.isEmpty(name)) {
                    name = "";
                }
                if (contact != null && !name.equals(contact.customName)) {
                    updateAlias(name);
                }
            } else if (requestCode == 4) {
                String id = data.getStringExtra("extra.hid");
                if (id != null && id.equals(subtitle)) {
                    refreshMoreView();
                }
            } else if (requestCode == 257) {
                // The selected conversation opens with this peer passed as
                // extra_to_conversation_id, and then this screen closes.
                String id = data.getStringExtra("extra.select.hid");
                Bundle bundle = new Bundle();
                bundle.putInt("extra_from", 3);
                bundle.putString("extra_to_conversation_id", subtitle);
                ConversationActivity.openConversationWithBundle(getActivity(), id, bundle);
                closeSelf();
            } else if (requestCode == 5) {
                long time = data.getLongExtra("extra.time", 0);
                // A positive time schedules the reminder and shows it with a snackbar. A negative
                // time carries an error code, which is shown before the group state is read again.
                // A time of 0 does nothing.
                if (time > 0) {
                    scheduleReminder(time);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Date date = new Date(remindTime);
                    showReminder(View.VISIBLE, AppContext.get().getString(R.string.a9y, sdf.format(date)));
                    SnackbarUtils.showSnackbar(this.scrollView, R.string.a9r, -1);
                } else if (time < 0) {
                    int code = data.getIntExtra("extra.errorcode", 0);
                    ErrorToaster.showToastOnView(this.scrollView, code);
                    refreshGroupState();
                }
            }
        }
    }

    /**
     * Sends the new alias for subtitle through ContactApi.getContactFlag, with source info built
     * from contact. It first calls loginWithoutRelogin and, if the login is still invalid, tries
     * loginSilently once; a second failure logs and stops with no dialog. On success the local
     * contact, the main contact group and the listeners are updated, and callback.refresh runs. On
     * a false result or an exception, a reused message dialog shows fs.
     */
    private void updateAlias(final String name) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                LoginManager.peekInstance().loginWithoutRelogin();
                UserProfileManager am = UserDataManager.getAccountManager();
                LoginEntry loginEntry = am.getLoginEntry();
                if (loginEntry == null || !loginEntry.isValid()) {
                    LoginManager.peekInstance().loginSilently();
                    am = UserDataManager.getAccountManager();
                    loginEntry = am.getLoginEntry();
                    if (loginEntry == null || !loginEntry.isValid()) {
                        FileLogger.info("relogin failed");
                        return;
                    }
                }
                String source = ContactCodes.InviteInfo.buildFromContact(contact);
                boolean success = false;
                try {
                    // Only a true result counts; an ApiException is printed and treated like
                    // false.
                    success = ai.evroza.videochat.ContactApi.getContactFlag(loginEntry, subtitle, name, source);
                } catch (ApiException e) {
                    e.printStackTrace();
                }
                if (success) {
                    // contact is changed in place and then saved, so this screen's copy and the
                    // store agree.
                    contact.customName = name;
                    ContactManager contactManager = UserDataManager.getContactManager();
                    if (contactManager != null) {
                        contactManager.saveContact(contact);
                        contactManager.addMembersToGroup("contact.group.name.main_contact", new String[]{contact.account});
                    }
                    Intent intent = new Intent("fst.actions.ACTION_UPDATE_FRIEND_ALIAS");
                    intent.putExtra("KEY_CONTACT_ID", subtitle);
                    intent.putExtra("KEY_CONTACT_ALIAS", name);
                    BroadcastHelper.send(intent);
                    // the alias renames the conversation too: the index names it again
                    BroadcastHelper.sendAction("fst.actions.ACTION_RESET_CONV_NAME");
                }
                final boolean finalSuccess = success;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityInvalid()) return;
                        if (!finalSuccess) {
                            if (blacklistDialog == null) {
                                blacklistDialog = DialogHelper.createMessageDialog(containerActivity, getString(R.string.fs),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                            }
                            blacklistDialog.show();
                        } else {
                            if (callback != null) {
                                callback.refresh();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Applies the same active-call guard as blockContact, with b9l, before the delete
     * confirmation.
     */
    private void checkDeleteFriend() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                CallSessionEntry csentry = UserDataManager.getCallRuntimeManager().getCurrentSession();
                if (csentry != null && csentry.thread != null && csentry.thread.equals(subtitle)) {
                    SnackbarUtils.showSnackbar(scrollView, R.string.b9l, 0);
                    return;
                }
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityInvalid()) return;
                        showDeleteConfirm();
                    }
                });
            }
        });
    }

    /**
     * The positive button replaces the shared progress dialog and starts deleteFriendAsync; the
     * negative button only closes.
     */
    private void showDeleteConfirm() {
        DialogUtils.dismissDialog(deleteDialog);
        ConfirmDialog dialog = new ConfirmDialog(getActivity(), getString(R.string.fi));
        dialog.setPositiveButton(R.string.fh, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.dismissDialog(progressDialog);
                progressDialog = null;
                progressDialog = DialogHelper.createProgressDialog(getActivity(), getString(R.string.g_));
                progressDialog.show();
                deleteFriendAsync();
            }
        });
        dialog.setNegativeButton(R.string.fm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, false);
        dialog.show();
        deleteDialog = dialog;
    }

    /**
     * deleteFriend makes a blocking network call and posts its own result, and it is started only
     * from here on a worker.
     */
    private void deleteFriendAsync() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                deleteFriend();
            }
        });
    }

    /**
     * Deletes the friendship on the server, then on success clears local state and notifies
     * listeners. The local contact here shadows the field of the same name. The main-thread step
     * dismisses the progress dialog, then shows g9 and closes the screen on success, or shows g8.
     */
    private void deleteFriend() {
        LoginManager.peekInstance().loginWithoutRelogin();
        UserProfileManager am = UserDataManager.getAccountManager();
        LoginEntry loginEntry = am.getLoginEntry();
        boolean success = false;

        if (loginEntry != null && loginEntry.isValid()) {
            try {
                // An invalid login or an ApiException leaves success false, which skips all
                // cleanup.
                success = ai.evroza.videochat.ContactApi.deleteContact(loginEntry, subtitle);
            } catch (ApiException e) {
                e.printStackTrace();
            }
        }
        if (success) {
            ContactManager contactManager = UserDataManager.getContactManager();
            ContactEntry contact = contactManager.getContact(subtitle);
            if (contact != null) {
                contact.resetPending();
                contactManager.saveContact(contact);
            }
            contactManager.removeNewFriends(true, new String[]{subtitle});
            contactManager.removeMembersFromGroup("contact.group.name.main_contact", new String[]{subtitle});
            // A peer with a remote comment moves to the active contacts group after leaving the
            // main contact group.
            if (contactManager.hasRemoteComment(subtitle)) {
                contactManager.addMembersToGroup("contact.group.name.active_contacts", new String[]{subtitle});
            }
            contactManager.removeRecommendation(subtitle);
            BroadcastHelper.sendAction("dalveno.actions.ACTION_MESSAGE_ACTIVITY_FRIEND_RELATION_CHANGED");
            // The stored midnight-call choice for this peer is cleared together with the
            // friendship.
            ConversationAdapter.clearMidnightCall(getActivity(), subtitle);
            Intent intent = new Intent("fst.actions.ACTION_DEL_FRIEND");
            intent.putExtra("KEY_CONTACT_ID", subtitle);
            BroadcastHelper.send(intent);
        }
        final boolean finalSuccess = success;
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isActivityInvalid()) return;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (finalSuccess) {
                    SnackbarUtils.showSnackbar(scrollView, R.string.g9, 0);
                    closeSelf();
                } else {
                    SnackbarUtils.showSnackbar(scrollView, R.string.g8, 0);
                }
            }
        });
    }

    /**
     * Dismisses and clears the confirm and progress dialogs, and unregisters the shortcut
     * receiver. It cancels the pending reminder before releasing the handler, and removes the
     * login listener added in bindViews.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DialogUtils.dismissDialog(blacklistDialog);
        blacklistDialog = null;
        DialogUtils.dismissDialog(deleteDialog);
        deleteDialog = null;
        DialogUtils.dismissDialog(progressDialog);
        progressDialog = null;
        DialogUtils.dismissDialog(removeDialog);
        removeDialog = null;
        DialogUtils.dismissDialog(blockDialog);
        blockDialog = null;
        BroadcastHelper.unregister(shortcutReceiver);
        if (handler != null) {
            if (reminderRunnable != null) {
                handler.cancel(reminderRunnable);
            }
            handler.release();
        }
        MessageStore messageStore = UserDataManager.getChatManager();
        if (messageStore != null) {
            messageStore.removeLoginListener(ContactDetailFragment.this);
        }
    }

    /**
     * Resumes a call flow after the system permission prompt. Empty results, from a cancelled
     * request, start nothing. Code 1 starts the voice call. Code 16 asks for audio next and starts
     * the video call only if no further request is needed. Code 2048 starts the video call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startVoiceCall();
                }
                break;
            }
            case 16: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // request for audio next
                    if (PermissionChecker3.requestRecordAudioFragmentAlt(this, 2048)) {
                        break;
                    }
                    startVideoCall();
                }
                break;
            }
            case 2048: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startVideoCall();
                }
                break;
            }
            default: {
            }
        }
    }

    /**
     * Updates the reminder row when group managers or the owner change; a null group entry is
     * ignored. For GroupRemoveManager with the peer in the list, the row hides if the login user
     * is listed too. Otherwise it shows with the peer's timestamp when the login user still
     * belongs to the group. If only the login user is listed, the row hides.
     */
    @Override
    public void onCallEvent(String event, ContactEntry contactEntry, LoginEntry loginEntry, List<String> list) {
        if (contactEntry == null) return;
        if (event.equals("GroupRemoveManager")) {
            if (list.contains(subtitle)) {
                if (list.contains(loginEntry.hid)) {
                    setReminderVisibility(View.GONE);
                } else {
                    // The login user is manager or owner
                    if (ContactHelper.isEntryContainedIn(contactEntry, loginEntry.hid) || ContactHelper.isContactOfEntry(contactEntry, loginEntry.hid)) {
                        setReminderVisibility(View.VISIBLE);
                        scheduleReminder(ContactHelper.getTimestamp(contactEntry, subtitle));
                        updateReminderText(remindTime, loginEntry.getServerTime());
                    }
                }
            } else {
                if (list.contains(loginEntry.hid)) {         //for self remove
                    setReminderVisibility(View.GONE);
                }
            }
        } else if (event.equals("GroupAddManager") || event.equals("GroupOwnerChange")) {
            // For GroupAddManager and GroupOwnerChange, a listed peer hides the row. If the login
            // user is listed instead, the row hides when the peer belongs to the group, and
            // otherwise shows with the peer's timestamp.
            if (list.contains(subtitle)) {
                setReminderVisibility(View.GONE);
            } else {
                if (list.contains(loginEntry.hid)) {
                    if (ContactHelper.isEntryContainedIn(contactEntry, subtitle) || ContactHelper.isContactOfEntry(contactEntry, subtitle)) {
                        setReminderVisibility(View.GONE);
                    } else {
                        setReminderVisibility(View.VISIBLE);
                        scheduleReminder(ContactHelper.getTimestamp(contactEntry, subtitle));
                        updateReminderText(remindTime, loginEntry.getServerTime());
                    }
                }
            }
        }
    }

    /**
     * Entries for the reminder options dialog. The type is what createOptionsDialog switches on: 1
     * runs addFriend and 2 dismisses. toString returns the label text.
     */
    public enum DetailAction {
        BANNEDCANCEL(R.string.a9n, 1),
        CANCEL(R.string.bb, 2);

        private int labelRes;
        private int type;

        DetailAction(int labelRes, int extra) {
            this.labelRes = labelRes;
            this.type = extra;
        }

        public int getLabelRes() {
            return labelRes;
        }

        public int getActionType() {
            return type;
        }

        @Override
        public String toString() {
            return AppContext.get().getString(labelRes);
        }
    }

}
