/*
 * Lets the user create a group, rename an existing group, or set their own nickname inside a
 * group, depending on the fragment arguments. A non-empty group id selects edit mode; otherwise
 * the fragment runs in creation mode with the member ids passed in, and an action of 1 switches
 * the confirm button to the nickname update in either mode. The toolbar confirm button calls
 * submitInput, which starts one of the three network operations on a worker thread. Each operation
 * shares one progress dialog and posts its UI work back to the main thread. In creation mode the
 * user can also pick an avatar and a member limit. The avatar moves through a photo menu,
 * permission requests, camera or gallery activities and an optional crop step, ending in
 * avatarBitmap, which createGroup uploads. The member limit comes from a server list loaded when
 * the view is created.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.ContactFaceView;
import com.dalveno.cmp.material.YcTextInputLayout;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.conversation.ConversationActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment handles clicks on the avatar and on the member-count row, and touches on the avatar
 * for press feedback. The click listeners are only attached in creation mode.
 */
public class GroupProfileFragment extends BaseContainerFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * True when the arguments carried a non-empty group id. It chooses the layout, the toolbar
     * title and whether submitInput renames or creates.
     */
    private boolean hasGroupId;
    /**
     * When true, an empty or blank name is submitted as an empty string instead of raising the
     * warning dialog.
     */
    private boolean allowEmpty = false;
    /**
     * While true, presentDefault also finishes the hosting activity. After a successful creation
     * it is set to false, because the conversation screen has already been opened.
     */
    private boolean clearInputOnExit = true;
    private EditText nameInput;
    private ContactFaceView faceView;
    private View memberCountRow;
    private TextView memberCountView;
    private String groupId;
    /**
     * Only read from the arguments in creation mode, so it stays null in edit mode. createGroup
     * sends it to the server and then calls moveMemberToFirst for each id.
     */
    private String[] groupMembers;
    /**
     * Stays -1 unless the arguments supply a value. A value of 1 means the user is editing their
     * own nickname in the group, and it overrides both modes for the hint, the title and the
     * submit path.
     */
    private int action = -1;
    private String initialName = null;
    /**
     * Holds the last picture accepted from any of the image request codes. Only createGroup uses
     * it, to save and upload it as the new group's face.
     */
    private Bitmap avatarBitmap = null;
    /**
     * Shared by createGroup, updateNickname, updateGroupName and the camera processing path. It is
     * created lazily with the message of whichever path needs it first and then reused with that
     * message. The camera path sets it back to null when done, so the next user creates a fresh
     * one.
     */
    private Dialog progressDialog;
    /**
     * The limit sent to createGroup. It is 200 until loadMemberLimits or the picker replaces it.
     */
    private int memberCount = 200;
    /**
     * Starts with a single entry equal to the default count, so the picker can open before the
     * server list arrives. If the server list carries null limits, this becomes null and
     * showMemberCountPicker does nothing.
     */
    private int[] memberLimits = new int[] {
            memberCount
    };

    private ListDialog photoPickerDialog;

    /**
     * Created at the start of onCreateView. loadMemberLimits returns early while it is null, and
     * focusNameInput schedules its delayed focus on it.
     */
    private TaskRunner taskHandler = null;
    /**
     * The picker position that showMemberCountPicker preselects. It is changed only when a limit
     * is actually applied or when the server list is loaded.
     */
    private int selectedMemberIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must exist before loadInitialName and loadMemberLimits run at the end of this method,
        // since both schedule work on it.
        taskHandler = new TaskRunner(this);
        Bundle args = getArguments();
        if (args != null) {
            groupId = args.getString("evbenex.extra_groupid");
            hasGroupId = !TextUtils.isEmpty(groupId);
            // Member ids are only relevant when creating, so edit mode never reads them.
            if(!hasGroupId) {
                groupMembers = args.getStringArray("evbenex.extra_group_members");
            }
            action = args.getInt("extra_action", -1);
            initialName = args.getString("extra.name", null);
            allowEmpty = args.getBoolean("extra.allow_empty", false);
        }
        // The layout holds two name containers. The mode decides which one is shown and which
        // EditText nameInput points to for the rest of the fragment.
        View view = inflater.inflate(R.layout.lh, container, false);
        faceView = (ContactFaceView)view.findViewById(R.id.a0i);
        View divider = view.findViewById(R.id.ac2);
        memberCountRow = view.findViewById(R.id.nl);
        TextView title = (TextView) memberCountRow.findViewById(R.id.amr);
        memberCountView = (TextView) memberCountRow.findViewById(R.id.ak_);
        ImageView imageView = (ImageView) memberCountRow.findViewById(R.id.a1z);
        title.setText(R.string.b4o);
        imageView.setImageResource(R.drawable.af3);
        YcTextInputLayout nameContainer;
        // In edit mode the avatar and divider are hidden and no click listeners are attached, so
        // neither the avatar nor the limit can be changed.
        if(hasGroupId) {
            nameContainer = (YcTextInputLayout) view.findViewById(R.id.c3);
            nameInput = (EditText) nameContainer.findViewById(R.id.c4);
            nameContainer.setVisibility(View.VISIBLE);
            faceView.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        else {
            nameContainer = (YcTextInputLayout)view.findViewById(R.id.aal);
            nameInput = (EditText)nameContainer.findViewById(R.id.aam);
            nameContainer.setVisibility(View.VISIBLE);
            faceView.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            faceView.setDefaultFaceDrawableRes(R.drawable.af1);
            faceView.setOnClickListener(this);
            memberCountRow.setOnClickListener(this);
            // The label shows the default count with grouping, for example 2000 shown as "2,000"
            // in an English locale. It is rewritten by setMemberCount whenever the limit changes.
            memberCountView.setText(new DecimalFormat(",###").format(memberCount));
            faceView.setOnTouchListener(this);
        }
        // The nickname action replaces the hint in either mode, since the same input is used for
        // the nickname.
        if(action == 1) {
            nameContainer.setHint(activity.getString(R.string.a3b));
        }
        // Caps the name at 20 characters.
        nameInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
        nameInput.setVisibility(View.VISIBLE);

        // Runs after nameInput is chosen because all three calls need the views set up above.
        // loadMemberLimits starts a background fetch that later updates memberCount and its label.
        loadInitialName();
        setupToolbar();
        loadMemberLimits();
        return view;
    }

    private void setupToolbar() {
        // Without a live activity and a title bar, no confirm button is installed, so submitInput
        // can't be reached from this page.
        if (activity == null || activity.isFinishing() || titleBar == null) {
            return;
        }
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation goes through presentDefault, which hides the keyboard and may
                // finish the activity.
                presentDefault();
            }
        });
        // The nickname action takes precedence; otherwise the title depends on whether an existing
        // group is being renamed or a new one created.
        if (action == 1) {
            titleBar.setTitle(R.string.a3b);
        }
        else {
            titleBar.setTitle(hasGroupId ? R.string.b3s : R.string.b3n);
        }
        titleBar.setPositiveIcon(R.drawable.ah4);
        titleBar.setPositiveText(R.string.b9y);
        titleBar.setPositiveEnable(true);
        titleBar.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitInput();
            }
        });
    }

    /**
     * Validates the typed name and routes it to exactly one operation. The order of checks is the
     * nickname action first, then edit mode, then creation with the current memberCount.
     */
    private void submitInput() {
        Editable nameEditable = nameInput.getText();
        // Trimming means input like "   " becomes "" and is then treated as empty by the check
        // below.
        String name = TextUtils.isEmpty(nameEditable) ? null : nameEditable.toString().trim();
        boolean isEmpty = TextUtils.isEmpty(name);
        // An empty name that is not allowed shows a modal notice and sends no request. When the
        // activity is gone, nothing is shown at all.
        if(isEmpty) {
            if (!allowEmpty) {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                AppDialog dialog = new AppDialog(activity);
                dialog.setMessage(activity.getString(R.string.a3r));
                dialog.setPositiveButton(R.string.kt, null);
                DialogUtils.showDialog(dialog);
                return;
            }
            else {
                // An allowed empty name is sent as "" rather than null, so the operations never
                // receive null here.
                name = "";
            }
        }
        if(action == 1) {
            updateNickname(name);
        }
        else if(hasGroupId) {
            updateGroupName(name);
        } else {
            createGroup(name, memberCount);
        }
        // The keyboard is hidden even when the chosen operation returned early because the device
        // is offline.
        KeyboardUtils.hideKeyboard(nameInput);
    }

    /**
     * A name from the arguments wins. Only when none is given and a group id exists is the stored
     * contact name looked up.
     */
    private void loadInitialName() {
        if(!TextUtils.isEmpty(initialName)) {
            nameInput.setText(initialName);
            focusNameInput();
        } else if(hasGroupId) {
            // The contact lookup runs off the main thread. The result is applied on the main
            // thread only if the activity is still alive.
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    ContactManager contactMgr = UserDataManager.getContactManager();
                    ContactEntry cEntry = contactMgr.getContact(groupId);
                    final String name = (cEntry != null) ? cEntry.getName() : "";
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!ActivityState.isActivityAlive(getActivity())) {
                                return;
                            }
                            // A group with no stored name keeps an empty field and shows a hint
                            // instead, without requesting focus.
                            if (TextUtils.isEmpty(name)) {
                                nameInput.setHint(R.string.b3v);
                            } else {
                                nameInput.setText(name);
                                focusNameInput();
                            }
                        }
                    });
                }
            });
        }
    }

    private void focusNameInput() {
        // Places the caret after any existing text so typing appends to it.
        if (!TextUtils.isEmpty(nameInput.getText())) {
            nameInput.setSelection(nameInput.getText().length());
        }
        // Focus and keyboard are requested 100 ms later through taskHandler, and skipped if the
        // activity has started finishing by then.
        taskHandler.executeDelayed(new Runnable() {
            @Override
            public void run() {
                if(activity == null || activity.isFinishing()) {
                    return;
                }
                nameInput.requestFocus();
                KeyboardUtils.showKeyboard(nameInput);
            }
        }, 100);
    }

    @Override
    public void presentDefault() {
        // The keyboard is hidden before the base class handles the exit.
        KeyboardUtils.hideKeyboard(nameInput);
        super.presentDefault();
        // Stays true except after a successful createGroup, where the page is left without
        // finishing the activity that the conversation was opened from.
        if(clearInputOnExit) {
            ActivityTransition.pageFinish(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the progress dialog whenever the page pauses. A running operation still posts
        // its own dismissal later, which DialogUtils receives for the same dialog.
        dismissProgress();
    }

    private void dismissProgress() {
        DialogUtils.dismissDialog(progressDialog);
    }

    /**
     * Creates the group on the server with the given name, the member limit and groupMembers, then
     * stores it locally. Whatever the outcome, after one second the result is handled on the main
     * thread: it either opens the conversation or shows a failure dialog.
     */
    private void createGroup(final String name, final int limit) {
        // Offline creation stops before any dialog or thread is started.
        if (!NetworkMonitor.isConnected()) {
            SnackbarUtils.showSnackbar(nameInput, R.string.b3l, -1);
            return;
        }
        if(progressDialog == null) {
            progressDialog = DialogHelper.createProgressDialog(getActivity(), getString(R.string.b3r));
        }
        progressDialog.show();
        // Network and storage work runs on a new PriorityThread so the main thread stays
        // responsive while the progress dialog is shown.
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                // With no login the progress dialog is dismissed and a message shown, and the
                // method returns before the delayed result post, so no conversation is opened.
                final LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                if(loginEntry == null) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!ActivityState.isActivityAlive(getActivity())) {
                                return;
                            }
                            dismissProgress();
                            SnackbarUtils.showSnackbar(nameInput, R.string.b3l, -1);
                        }
                    });
                    return;
                }

                String conversationId = null;
                try {
                    // A null or empty returned id means the server did not create the group. That
                    // case falls to the snackbar below and leaves the id empty for the delayed
                    // handler.
                    conversationId = GroupApi.createGroup(loginEntry, name, limit, null, groupMembers);
                    if(!TextUtils.isEmpty(conversationId)) {
                        // The new group's profile is fetched so it can be stored locally right
                        // away.
                        ContactEntry newGroup = ProfileApi.getUserProfile(loginEntry, conversationId);
                        ContactManager contactManager = UserDataManager.getContactManager();
                        if(contactManager != null) {
                            if (newGroup != null) {
                                // A value of -3 keeps the existing group field; any other value is
                                // copied over. For example, portraitMtime 1200 sets
                                // groupPortraitMtime to 1200, while -3 leaves groupPortraitMtime
                                // unchanged.
                                newGroup.groupPortraitMtime = (newGroup.portraitMtime == -3) ?
                                        newGroup.groupPortraitMtime : newGroup.portraitMtime;
                                newGroup.groupMtime = (newGroup.mtime == -3) ?
                                        newGroup.groupMtime : newGroup.mtime;
                                contactManager.saveContact(newGroup);
                            }
                            // The new id is added to the "contact.group.name.groups" list even if
                            // the profile fetch returned null.
                            contactManager.addMembersToGroup("contact.group.name.groups", new String[] {conversationId});
                            if(loginEntry != null) {
                                // moveMemberToFirst is called first with the user's own hid and
                                // then with each selected member in the order given.
                                contactManager.moveMemberToFirst(conversationId, loginEntry.hid);
                            }
                            if(groupMembers != null && groupMembers.length > 0) {
                                for(String uid : groupMembers) {
                                    contactManager.moveMemberToFirst(conversationId, uid);
                                }
                            }
                            // The avatar is saved locally and then uploaded. An upload failure is
                            // only printed, and the creation still counts as successful.
                            if(avatarBitmap != null) {
                                contactManager.saveFaceBitmap(conversationId, avatarBitmap);
                                try {
                                    GroupApi.updateMyProfileFace(loginEntry, conversationId, avatarBitmap);
                                } catch (DeprecatedChatException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Other components learn of the new group through this broadcast
                            // carrying its conversation id.
                            Intent intent = new Intent("fst.actions.ACTION_NEW_GROUP");
                            intent.putExtra("KEY_CONV_ID", conversationId);
                            BroadcastHelper.send(intent);
                            Analytics.logNetworkEventWithParam("GroupAction", "CreateGroup", "Client");
                        }
                    } else {
                        SnackbarUtils.showSnackbar(nameInput, R.string.b3m, -1);
                    }
                } catch (ApiException e) {
                    if(DebugFlags.enabled) {
                        FileLogger.infoWithThrowable("Create group failed", e);
                    }
                    SnackbarUtils.showSnackbar(nameInput, R.string.b3m, -1);
                } catch (DeprecatedChatException e) {
                    if(DebugFlags.enabled) {
                        FileLogger.infoWithThrowable("Create group failed", e);
                    }
                    SnackbarUtils.showSnackbar(nameInput, R.string.b3m, -1);
                }
                // Holds the id only when the server call returned one. After an exception it is
                // null, so the delayed handler below shows the failure dialog in addition to the
                // snackbar.
                final String resultGroupId = conversationId;
                ThreadDispatcher.postToMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!ActivityState.isActivityAlive(getActivity())) {
                            return;
                        }
                        dismissProgress();
                        // On success this opens the conversation, sets result code 257 and clears
                        // clearInputOnExit so presentDefault leaves without finishing the
                        // activity.
                        if (!TextUtils.isEmpty(resultGroupId)) {
                            ConversationActivity.openConversation(getActivity(), resultGroupId);
                            setResultCode(257);
                            clearInputOnExit = false;
                            presentDefault();
                        } else {
                            showCreateFailed();
                        }
                    }
                }, 1000);
            }
        }).start();
    }

    /**
     * Shows a failure notice with a single neutral button. A failure to show the dialog is only
     * printed.
     */
    private void showCreateFailed() {
        if(!ActivityState.isActivityAlive(getActivity())) {
            return;
        }
        AppDialog dialog = new AppDialog(getActivity(), getString(R.string.b3l));
        dialog.setNeutralButton(R.string.kt, null);
        try {
            dialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the user's own nickname for this group. On success it records the nickname locally in
     * the group's remark map under the user's hid, broadcasts the change and leaves the page. A
     * request exception is treated as a plain failure.
     */
    private void updateNickname(final String name) {
        if (!NetworkMonitor.isConnected()) {
            SnackbarUtils.showSnackbar(nameInput, R.string.b4q, -1);
            return;
        }
        if(progressDialog == null) {
            progressDialog = DialogHelper.createProgressDialog(getActivity(), getString(R.string.b3t));
        }
        progressDialog.show();
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                // With no login the progress dialog is dismissed on the main thread, a failure
                // message is shown and nothing is sent.
                final LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                if(loginEntry == null) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!ActivityState.isActivityAlive(getActivity())) {
                                return;
                            }
                            dismissProgress();
                        }
                    });
                    SnackbarUtils.showSnackbar(nameInput, R.string.b4q, -1);
                    return;
                }
                boolean success = false;
                try {
                    // Stays false when the call throws, which leads to the generic failure
                    // message.
                    success = GroupApi.updateNickName(loginEntry, groupId, name);
                } catch (ApiException e) {
                    e.printStackTrace();
                }

                // The progress dialog is dismissed before the outcome is handled, on both success
                // and failure.
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (!ActivityState.isActivityAlive(getActivity())) {
                            return;
                        }
                        dismissProgress();
                    }
                });

                if (success) {
                    SnackbarUtils.showSnackbar(nameInput, R.string.b3q, -1);
                    ContactManager contactMgr = UserDataManager.getContactManager();
                    ContactEntry cEntry = contactMgr.getContact(groupId);
                    if(cEntry != null) {
                        // The remark map is created on first use so the put below always has a
                        // map.
                        if(cEntry.remarkMap == null) {
                            cEntry.remarkMap = new HashMap<String, String>();
                        }
                        cEntry.remarkMap.put(loginEntry.hid, name);
                        contactMgr.saveContact(cEntry);
                    }
                    // The broadcast carries the group id so listeners can refresh that group's
                    // nickname.
                    Intent intent = new Intent("fst.actions.ACTION_UPDATE_SLEF_GROUP_NICKANME");
                    intent.putExtra("KEY_GROUP_ID", groupId);
                    BroadcastHelper.send(intent);
                    presentDefault();
                }
                else {
                    SnackbarUtils.showSnackbar(nameInput, R.string.b4q, -1);
                }
            }
        }).start();
    }

    /**
     * Renames the group on the server. On success it saves the name locally and leaves the page;
     * on failure it picks a message from the exception's status number.
     */
    private void updateGroupName(final String name) {
        if (!NetworkMonitor.isConnected()) {
            SnackbarUtils.showSnackbar(nameInput, R.string.b4q, -1);
            return;
        }
        if(progressDialog == null) {
            progressDialog = DialogHelper.createProgressDialog(getActivity(), getString(R.string.b3t));
        }
        progressDialog.show();
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                final LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                if(loginEntry == null) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!ActivityState.isActivityAlive(getActivity())) {
                                return;
                            }
                            dismissProgress();
                        }
                    });
                    SnackbarUtils.showSnackbar(nameInput, R.string.b4q, -1);
                    return;
                }
                boolean success = false;
                // Remains 0 when the server returns false without throwing. In that case no
                // message is shown at all.
                int status = 0;
                try {
                    success = GroupApi.modifyGroupName(loginEntry, groupId, name);
                } catch (ApiException e) {
                    success = false;
                    status = e.statusNo;
                }

                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (!ActivityState.isActivityAlive(getActivity())) {
                            return;
                        }
                        dismissProgress();
                    }
                });

                if (success) {
                    SnackbarUtils.showSnackbar(nameInput, R.string.b3q, -1);
                    saveGroupName(name);
                    presentDefault();
                }
                else {
                    // Status 807 and -13 share one message, 830 has its own, and any other
                    // non-zero status gets the generic failure text.
                    switch (status) {
                        case 0://no status code, nothing to do
                            break;
                        case 807:
                        case -13:
                            SnackbarUtils.showSnackbar(nameInput, R.string.a40, -1);
                            break;
                        case 830:
                            SnackbarUtils.showSnackbar(nameInput, R.string.v5, -1);
                            break;
                        default:
                            SnackbarUtils.showSnackbar(nameInput, R.string.b4q, -1);
                            break;
                    }
                }
            }
        }).start();
    }

    /**
     * Writes the new name into the stored contact and re-adds the group to the
     * "contact.group.name.groups" list. It calls FtsEventManager.sendUpdateGroupName even when no
     * local contact exists.
     */
    private void saveGroupName(String name) {
        ContactManager contactMgr = UserDataManager.getContactManager();
        ContactEntry cEntry = contactMgr.getContact(groupId);
        if(cEntry != null) {
            cEntry.name = name;
            contactMgr.saveContact(cEntry);
            contactMgr.addMembersToGroup("contact.group.name.groups", new String[] {groupId});
        }
        FtsEventManager.sendUpdateGroupName(groupId, name);
    }

    /**
     * Fetches the allowed member limits in the background and applies them on the main thread. It
     * runs in every mode, so memberCount and its label are updated even in edit mode.
     */
    private void loadMemberLimits() {
        if (taskHandler == null) {
            return;
        }

        taskHandler.execute(new TaskCallback() {
            @Override
            public void doInBackground() {
                LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                // A missing or invalid login leaves the initial single-entry list and the default
                // count in place.
                if (loginEntry == null || !loginEntry.isValid()) {
                    return;
                }

                try {
                    GroupApi.LimitList limitList = GroupApi.getGroupLimitList(loginEntry);
                    if (limitList != null) {
                        // The list is applied through taskHandler.post and only while the activity
                        // is alive.
                        taskHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Activity activity = getActivity();
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }
                                memberLimits = limitList.limits;
                                int defaultLimit = limitList.defaultLimit;
                                // A negative default falls back to the first server entry. For
                                // example, limits {500, 1000, 2000} with default -1 give a count
                                // of 500.
                                if (defaultLimit < 0 &&
                                        memberLimits != null &&
                                        memberLimits.length > 0) {
                                    defaultLimit = memberLimits[0];
                                }
                                setMemberCount(defaultLimit);
                                // The picker reopens at the entry matching the current count, or
                                // at the first entry of the new list when none matches.
                                selectedMemberIndex = 0;
                                // Finds the entry equal to the applied default. For example, a
                                // default of 1000 in {500, 1000, 2000} preselects index 1.
                                if (memberLimits != null) {
                                    for (int i = 0; i < memberLimits.length; i++) {
                                        if (memberLimits[i] == defaultLimit) {
                                            selectedMemberIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        });
                    }
                } catch (ApiException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the take-photo / choose-photo menu. The dialog and its listener are built once and
     * reused; any showing instance is dismissed before being shown again.
     */
    private void showPhotoMenu() {
        if(!isActivityAlive()) {
            return;
        }

        DialogUtils.dismissDialog(photoPickerDialog);
        if(photoPickerDialog == null) {
            photoPickerDialog = new ListDialog(activity);

            String strTakePhoto = getString(R.string.ra);
            String strPickPhoto = getString(R.string.r_);
            List<String> items = new ArrayList<String>();
            items.add(strTakePhoto);
            items.add(strPickPhoto);
            photoPickerDialog.setItems(items);

            photoPickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 takes a photo: it needs the camera permission under request code
                    // 1, then storage under code 3. When a request call returns true, the flow
                    // stops here and resumes in onRequestPermissionsResult.
                    if(position == 0) {
                        if (isActivityAlive() && photoPickerDialog.isShowing()) {
                            DialogUtils.dismissDialog(photoPickerDialog);
                        }
                        if(PermissionChecker3.requestCameraFragment(GroupProfileFragment.this, 1)) {
                            return;
                        }
                        if(PermissionChecker3.requestWriteExternalStorageFragment(GroupProfileFragment.this, 3)) {
                            return;
                        }
                        takePhoto();
                    }
                    else if(position == 1) {
                        if (isActivityAlive() && photoPickerDialog.isShowing()) {
                            DialogUtils.dismissDialog(photoPickerDialog);
                        }
                        if(PermissionChecker3.requestWriteExternalStorageFragment(GroupProfileFragment.this, 2)) {
                            return;
                        }
                        pickPhoto();
                    }
                }
            });
        }
        photoPickerDialog.show();
    }

    /**
     * The capture result returns under request code 1003, where the photo is read from the temp
     * file path. A failure to launch the camera is only printed.
     */
    private void takePhoto() {
        Intent intent = PictureUtils.createCaptureIntent(nameInput);
        if(intent != null) {
            try {
                startActivityForResult(intent, 1003);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prefers the pick intent, whose result returns under 1001. If none exists, it falls back to a
     * second intent handled under 1000. If neither can be built, the user sees a message.
     */
    private void pickPhoto() {
        Intent intent = PictureUtils.getPickImageIntent();
        try {
            if(intent != null) {
                startActivityForResult(intent, 1001);
            } else {
                intent = PictureUtils.createPickImageIntent();
                if(intent != null) {
                    startActivityForResult(intent, 1000);
                } else {
                    SnackbarUtils.showSnackbar(nameInput, R.string.b8d, -1);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if(v == faceView) {
            showPhotoMenu();
        } else if(v == memberCountRow) {
            showMemberCountPicker();
        }
    }

    /**
     * Opens a picker over memberLimits, preselected at selectedMemberIndex. A lower limit is
     * applied at once, while a higher limit needs confirmation.
     */
    private void showMemberCountPicker() {
        // A null or empty list from the server leaves the row without any effect.
        if (memberLimits == null || memberLimits.length == 0) {
            return;
        }

        final NumberPickerDialog dialog = new NumberPickerDialog(getActivity(), memberLimits);
        dialog.setOnValueSelectedListener(new NumberPickerDialog.OnValueSelectedListener() {
            @Override
            @SuppressLint("StringFormatInvalid")
            public void onValueSelected(final int position, final int limit) {
                // Choosing the current value changes nothing, but the picker is still closed
                // below.
                if (limit == memberCount) {
                    return;
                }
                else if (limit > memberCount) {
                    final Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    // raising the limit needs an extra confirmation
                    AppDialog warningDialog = new AppDialog(activity);
                    // The limit is passed to the format string as text.
                    warningDialog.setMessage(activity.getString(R.string.a2m, limit + ""));
                    warningDialog.setNegativeButton(R.string.bb, null);
                    warningDialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedMemberIndex = position;
                            setMemberCount(limit);
                        }
                    });
                    DialogUtils.showDialog(warningDialog);
                }
                else {
                    selectedMemberIndex = position;
                    setMemberCount(limit);
                }
                // The picker closes right after a choice, before any confirmation dialog is
                // answered.
                DialogUtils.dismissDialog(dialog);
            }
        });
        dialog.selectPosition(selectedMemberIndex);
        DialogUtils.showDialog(dialog);
    }

    /**
     * The only place after creation where the count and its label change together, so the label
     * always matches the value createGroup will send.
     */
    private void setMemberCount(int limit) {
        memberCount = limit;
        memberCountView.setText(new DecimalFormat(",###").format(memberCount));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if(resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // The fallback picker result: the image is decoded at a reduced size straight from the
            // returned URI's path, with no crop step.
            case 1000: {
                String imagePath = PictureUtils.getPathFromUri(data.getData());
                Bitmap bitmap = PictureUtils.decodeScaledBitmap(imagePath);
                PictureUtils.deleteTempFile();
                if(bitmap != null) {
                    faceView.setFaceBitmap(bitmap);
                    avatarBitmap = bitmap;
                }
            }
            break;
            case 1001: {
                // Some pickers return no data. In that case the temp file path from the capture
                // helper is used as the image source.
                Uri imageUri = (data != null) ? data.getData() : null;
                if(imageUri == null) {
                    String tempPath = PictureUtils.getTempFilePath(false);
                    if(!TextUtils.isEmpty(tempPath)) {
                        imageUri = Uri.fromFile(new File(tempPath));
                    }
                }
                if(imageUri == null) {
                    break;
                }
                final String path = FilePathResolver.resolvePath(activity, imageUri);
                // Document and content URIs go through the crop activity (result 1002). If no crop
                // activity exists, the image is loaded at 500x500 in the background. In that
                // fallback, avatarBitmap is set whenever loading succeeds, but the face view is
                // updated only when online.
                if(DocumentsHelper.isDocumentUri(activity, imageUri) ||
                        imageUri.getScheme().equals("content")) {
                    try {
                        Intent intent = PictureUtils.createCropIntent(path);
                        startActivityForResult(intent, 1002);
                    } catch (ActivityNotFoundException anfe) {
                        ThreadDispatcher.execute(new Runnable() {
                            @Override
                            public void run() {
                                final Bitmap bitmap = ImageUtils.loadBitmap(path, 500, 500);
                                if (bitmap != null) {
                                    ThreadDispatcher.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(!NetworkMonitor.isConnected()) {
                                                SnackbarUtils.showSnackbar(faceView,
                                                        R.string.b4q, -1);
                                                return;
                                            }
                                            faceView.setFaceBitmap(bitmap);
                                        }
                                    });
                                    avatarBitmap = bitmap;
                                }
                                PictureUtils.deleteTempFile();
                            }
                        });
                    }
                } else {
                    // Other URIs, such as file URIs, are decoded directly, but only while online.
                    if(!NetworkMonitor.isConnected()) {
                        SnackbarUtils.showSnackbar(faceView, R.string.b4q, -1);
                        return;
                    }
                    Bitmap bitmap = PictureUtils.decodeScaledBitmap(path);
                    PictureUtils.deleteTempFile();
                    if(bitmap != null) {
                        faceView.setFaceBitmap(bitmap);
                        avatarBitmap = bitmap;
                    }
                }
            }
            break;
            // The camera result is read from the temp file, downscaled, rotated upright and
            // written back before cropping. That work runs in the background behind the progress
            // dialog.
            case 1003: {
                String tempPath = PictureUtils.getTempFilePath(false);
                Uri imageUri = (!TextUtils.isEmpty(tempPath)) ? Uri.fromFile(new File(tempPath)) : null;
                if(imageUri == null) {
                    break;
                }
                final String path = FilePathResolver.resolvePath(activity, imageUri);
                if(progressDialog == null) {
                    progressDialog = DialogHelper.createProgressDialog(activity, getString(R.string.b45));
                }
                progressDialog.show();
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, bounds);
                        // The sample size is the height divided by 800, rounded to the nearest
                        // whole number. For example, a height of 2400 gives 3.5 truncated to 3,
                        // 1000 gives 1.75 truncated to 1, and any height up to 800 uses 1.
                        if (bounds.outHeight > 800) {
                            bounds.inSampleSize = (int) (bounds.outHeight / 800f + 0.5);
                        } else {
                            bounds.inSampleSize = 1;
                        }
                        // The first decode only measured bounds; this second pass decodes the
                        // pixels with the chosen sample size.
                        bounds.inJustDecodeBounds = false;
                        Bitmap bitmap = BitmapFactory.decodeFile(path, bounds);
                        // An undecodable file just closes and clears the progress dialog, with no
                        // message shown.
                        if (bitmap == null) {
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null) {
                                        try {
                                            progressDialog.dismiss();
                                        } catch (Throwable t) {
                                        }
                                        progressDialog = null;
                                    }
                                }
                            });
                            return;
                        }
                        // The image is rotated according to its EXIF orientation and saved back to
                        // the same path as JPEG, so the crop step and later loads see an upright
                        // picture.
                        int orientation = ImageUtils.getExifOrientation(path);
                        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                            bitmap = ImageUtils.rotateByOrientation(bitmap, true, orientation);
                        }
                        File file = new File(path);
                        ImageUtils.saveToFile(bitmap, file, Bitmap.CompressFormat.JPEG);
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // The crop activity result returns under 1002. Without a crop
                                // activity, the same 500x500 fallback as the gallery path runs
                                // here, with no connectivity check.
                                try {
                                    Intent intent = PictureUtils.createCropIntent(path);
                                    startActivityForResult(intent, 1002);
                                } catch (ActivityNotFoundException anfe) {
                                    ThreadDispatcher.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            final Bitmap bitmap = ImageUtils.loadBitmap(path, 500, 500);
                                            if (bitmap != null) {
                                                ThreadDispatcher.postToMain(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        faceView.setFaceBitmap(bitmap);
                                                    }
                                                });
                                                avatarBitmap = bitmap;
                                            }
                                            PictureUtils.deleteTempFile();
                                        }
                                    });
                                } finally {
                                    // The progress dialog is dismissed and cleared whichever way
                                    // the crop launch went, so the next operation creates its own
                                    // dialog with its own message.
                                    if (isActivityAlive() && progressDialog != null) {
                                        DialogUtils.dismissDialog(progressDialog);
                                        progressDialog = null;
                                    }
                                }
                            }
                        });
                    }
                });
            }
            break;
            // The crop result delivers a file path in "image-path". The image is decoded, scaled
            // to 500x500 and the temp file deleted before it becomes the avatar. Offline, the crop
            // result is ignored.
            case 1002:
                if(!NetworkMonitor.isConnected()) {
                    SnackbarUtils.showSnackbar(faceView, R.string.b4q, -1);
                    return;
                }
                String path = data.getStringExtra("image-path");
                if(TextUtils.isEmpty(path)) {
                    return;
                }
                Bitmap bitmap = PictureUtils.decodeScaledBitmap(path);
                if(bitmap == null) {
                    return;
                }
                bitmap = ImageUtils.zoom(bitmap, true, 500, 500, 1);
                PictureUtils.deleteTempFile();
                if(bitmap != null) {
                    faceView.setFaceBitmap(bitmap);
                    avatarBitmap = bitmap;
                }
            break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Once the camera permission is granted, the storage permission is still requested
            // under code 3 before the photo is taken. A denial ends the flow silently.
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(PermissionChecker3.requestWriteExternalStorageFragment(GroupProfileFragment.this, 3)) {
                        return;
                    }
                    takePhoto();
                }
                break;
            // Storage granted for the pick flow; the gallery is opened.
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickPhoto();
                }
                break;
            // Storage granted for the camera flow, after the camera permission was already
            // obtained under code 1.
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }
                break;
        }
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        if (v == faceView) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    faceView.setAlpha(0.5f);
                    break;
                case MotionEvent.ACTION_UP:
                    faceView.setAlpha(1f);
                    break;
            }
        }
        return false;
    }

    @Override
    public String getPageName() {
        return "groupProfile";
    }
}
