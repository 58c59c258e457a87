/*
 * Runs the settings screen for one group, whose id comes from the fragment arguments. onCreate
 * loads the group entry and the user's owner and admin flags on a background thread, then binds
 * the rows on the main thread; privileged rows stay hidden until then. Row clicks either open
 * other fragments or lead to three flows: toggling the group's banned switch through a TaskQueue,
 * changing its verification level, and replacing its avatar. The avatar flow runs from a chooser
 * dialog, through runtime permission requests and activity results with request codes 1000 to
 * 1003, to crop and upload. Contact and conversation listeners, added in onCreate and removed in
 * onDestroy, keep the description and admin rows current.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalveno.cmp.ContactFaceView;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoShowIconActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Acts as its own click listener, contact listener (through onResult) and conversation listener,
 * so every callback reads and writes the same fields below.
 */
public class GroupSettingFragment extends BaseFragment
        implements ChatManager.ConversationListener, ContactEventListener, View.OnClickListener {

    /**
     * Inflated in onCreateView; it also anchors snackbars and is passed to PictureUtils when
     * building the camera intent.
     */
    private View rootView;
    /**
     * Created in onCreateView with this fragment; toggleMute sends its work through execute and
     * its UI updates through post, so it must not run before the view exists.
     */
    private TaskQueue taskQueue;

    private ContactFaceView faceView;
    private TextView descriptionText;
    private View permissionItem;
    private TextView permissionText;
    private View ownerItem;

    private View avatarItem;
    private View chatItem;
    private View memberListItem;
    private View adminListItem;
    private View inviteItem;
    private View extraItem;
    private SwitchCompat muteSwitch;
    private View muteRow;
    private View muteListItem;
    private View addMemberItem;
    private View extraSubItem;

    /**
     * Built on the first showPermissionMenu call and reused afterwards, so its item list is fixed
     * at three entries.
     */
    private ListDialog permissionMenu;

    /**
     * Created once by updatePermission and shown again for each later request.
     */
    private Dialog requestDialog;
    /**
     * Built lazily by showAvatarMenu; onDestroy dismisses it and clears the reference.
     */
    private ListDialog avatarChooser;
    /**
     * Shown while a camera photo is decoded and rotated (request code 1003), then dismissed and
     * set back to null so the next capture creates a fresh one.
     */
    private Dialog uploadDialog;
    /**
     * Holds at most one loading dialog; showLoading dismisses the old one before replacing it.
     */
    private ProgressDialog loadingDialog = null;

    /**
     * Starts false so the admin-only rows stay GONE until the background load in onCreate sets it;
     * onConversationChanged can later set it to true.
     */
    boolean isAdmin = false;
    boolean isOwner = false;

    /**
     * Cleared only after the add-member screen returns (request code 1004), so presentDefault then
     * skips the page-finish transition.
     */
    private boolean shouldNavigateBack = true;

    /**
     * Read from the "dalveno_extra_group_id" argument; an empty value closes the screen before any
     * listener is added.
     */
    String groupId;
    /**
     * Loaded on a background thread in onCreate, and replaced after a successful verification
     * change in updatePermission.
     */
    ContactEntry groupEntry;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, groupId stays null and the empty check below closes the fragment.
        Bundle bundle = getArguments();
        if (bundle != null) {
            groupId = bundle.getString("dalveno_extra_group_id");
        }
        // Returning here skips both listener registrations, so no callback arrives for a screen
        // that has no group.
        if (TextUtils.isEmpty(groupId)) {
            presentDefault();
            return;
        }
        // Store lookups run off the main thread; only the view binding is posted back to it.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ContactStore contactStore = ServiceLocator.getContactManager();
                LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
                // If any of these checks fails, the flags stay false, the rows are never bound and
                // the contact listener is not registered.
                if (contactStore == null || loginEntry == null || isActivityGone()) {
                    return;
                }
                groupEntry = contactStore.getContact(groupId);
                // isOwner and isAdmin come from two different ArrayUtils checks on the same entry
                // and login id, so a user can have either flag, both or neither.
                isOwner = ArrayUtils.isEntryContainedIn(groupEntry, loginEntry.hid);
                isAdmin = ArrayUtils.isContactOfEntry(groupEntry, loginEntry.hid);
                final Bitmap faceCache = contactStore.getFace(groupId);
                // bindGroupInfo touches views, so it runs on the main thread with the face bitmap
                // captured from this thread.
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        bindGroupInfo(faceCache);
                    }
                });
                // Registered after the bind is posted, on this background thread; onDestroy
                // removes it on a background thread as well.
                contactStore.registerListener(GroupSettingFragment.this, 1);
            }
        });
        // Unlike the contact listener, the chat listener is added synchronously on the calling
        // thread.
        ChatManager service2 = ServiceLocator.getChatManager();
        if (service2 != null) {
            service2.addMessageListener(this);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The chooser is dismissed and cleared, so a later showAvatarMenu call would build it
        // again.
        DialogUtil.dismissDialog(avatarChooser);
        avatarChooser = null;
        // The upload dialog is dismissed and cleared only when it is showing; otherwise the
        // reference is kept.
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
            uploadDialog = null;
        }
        // Unregistration runs off the main thread, mirroring the background thread used for
        // registration in onCreate.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ContactStore contactStore = ServiceLocator.getContactManager();
                if (contactStore != null) {
                    contactStore.unregisterListener(GroupSettingFragment.this);
                }
            }
        });
        ChatManager service2 = ServiceLocator.getChatManager();
        if (service2 != null) {
            service2.removeMessageListener(this);
        }
    }

    /**
     * An empty or null description is replaced by a fixed string resource; the text view is made
     * visible either way.
     */
    void showDescription(String des) {
        if (TextUtils.isEmpty(des)) {
            des = getString(R.string.b3v);
        }
        descriptionText.setText(des);
        descriptionText.setVisibility(View.VISIBLE);
    }

    /**
     * Maps groupVerification to one of three labels, in the same order as the items in
     * showPermissionMenu. A null or empty value shows the same label as "all_request_allowed". An
     * unknown value hides the text with INVISIBLE, so the row keeps its height.
     */
    void updatePermissionText(ContactEntry contactEntry) {
        if (contactEntry == null) {
            return;
        }
        if (TextUtils.isEmpty(contactEntry.groupVerification)
            || "all_request_allowed".equals(contactEntry.groupVerification)) {
            permissionText.setText(getString(R.string.a4a));
            permissionText.setVisibility(View.VISIBLE);
        } else if ("need_admin_allowed".equals(contactEntry.groupVerification)) {
            permissionText.setText(getString(R.string.a4b));
            permissionText.setVisibility(View.VISIBLE);
        } else if ("only_admin".equals(contactEntry.groupVerification)) {
            permissionText.setText(getString(R.string.a4c));
            permissionText.setVisibility(View.VISIBLE);
        } else {
            permissionText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Expects groupEntry to be non-null and must run on the main thread. Owner or admin reveals
     * six rows; admin alone also reveals the add-member rows. For example, an owner who is not an
     * admin sees the admin list, invite, permission, extra, mute and owner rows, while
     * addMemberItem and extraSubItem stay GONE.
     */
    void bindGroupInfo(final Bitmap faceCache) {
        showDescription(groupEntry.getName());
        updatePermissionText(groupEntry);
        if (isAdmin || isOwner) {
            adminListItem.setVisibility(View.VISIBLE);
            inviteItem.setVisibility(View.VISIBLE);
            permissionItem.setVisibility(View.VISIBLE);
            extraItem.setVisibility(View.VISIBLE);
            muteRow.setVisibility(View.VISIBLE);
            ownerItem.setVisibility(View.VISIBLE);
        }
        if (isAdmin) {
            addMemberItem.setVisibility(View.VISIBLE);
            extraSubItem.setVisibility(View.VISIBLE);
        }
        faceView.setFaceBitmap(faceCache);
        // The switch shows the stored banned value; only 1 counts as on.
        setSwitchChecked(groupEntry.groupBannedSwitch);
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout mAppBar, YCTitleBar mTitleBar) {
        mTitleBar.setTitle(R.string.amu);
        mTitleBar.setNavigationIcon(R.drawable.ah1);
        mTitleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; every row below is found in this root and labelled through
        // its shared child ids.
        rootView = inflater.inflate(R.layout.m1, null);
        // Created before any click listener is attached, so toggleMute always finds a queue.
        taskQueue = new TaskQueue(this);

        avatarItem = rootView.findViewById(R.id.a0i);
        ((TextView)avatarItem.findViewById(R.id.amr)).setText(R.string.b41);
        faceView = (ContactFaceView) avatarItem.findViewById(R.id.cn);
        faceView.setDefaultFaceDrawableRes(R.drawable.ajx);
        chatItem = rootView.findViewById(R.id.a0z);
        ((TextView)chatItem.findViewById(R.id.amr)).setText(R.string.b42);
        descriptionText = (TextView)chatItem.findViewById(R.id.ak_);
        memberListItem = rootView.findViewById(R.id.a0u);
        ((TextView)memberListItem.findViewById(R.id.amr)).setText(R.string.a39);
        adminListItem = rootView.findViewById(R.id.a0l);
        ((TextView)adminListItem.findViewById(R.id.amr)).setText(R.string.a2j);
        // Privileged rows start GONE here; only bindGroupInfo or onConversationChanged make them
        // visible.
        adminListItem.setVisibility(View.GONE);
        inviteItem = rootView.findViewById(R.id.dj);
        inviteItem.setVisibility(View.GONE);
        permissionItem = rootView.findViewById(R.id.a0s);
        ((TextView)permissionItem.findViewById(R.id.amr)).setText(R.string.a4_);
        permissionText = (TextView)permissionItem.findViewById(R.id.ak_);
        extraItem = rootView.findViewById(R.id.a4n);
        permissionItem.setVisibility(View.GONE);
        extraItem.setVisibility(View.GONE);
        muteRow = rootView.findViewById(R.id.a0j);
        ((TextView)muteRow.findViewById(R.id.amr)).setText(R.string.a41);
        TextView _muteHint = ((TextView)muteRow.findViewById(R.id.ak_));
        _muteHint.setText(R.string.a42);
        // The hint may wrap to a second line, unlike the other row hints.
        _muteHint.setMaxLines(2);
        muteSwitch = (SwitchCompat)muteRow.findViewById(R.id.aku);
        // The switch does not take clicks itself; taps on muteRow start toggleMute, and the switch
        // only reflects the value saved by setSwitchChecked.
        muteSwitch.setClickable(false);
        ownerItem = rootView.findViewById(R.id.a0k);
        ownerItem.setVisibility(View.GONE);
        muteListItem = rootView.findViewById(R.id.a0v);
        ((TextView)muteListItem.findViewById(R.id.amr)).setText(R.string.a3a);
        TextView _muteListHint = ((TextView)muteListItem.findViewById(R.id.ak_));
        _muteListHint.setText(R.string.a3_);
        _muteListHint.setVisibility(View.VISIBLE);
        addMemberItem = rootView.findViewById(R.id.a1_);
        ((TextView)addMemberItem.findViewById(R.id.amr)).setText(R.string.a4e);
        extraSubItem = rootView.findViewById(R.id.a1a);
        addMemberItem.setVisibility(View.GONE);
        extraSubItem.setVisibility(View.GONE);

        // inviteItem, ownerItem, extraItem and extraSubItem get no click listener here, so tapping
        // them does nothing.
        avatarItem.setOnClickListener(this);
        faceView.setOnClickListener(this);
        chatItem.setOnClickListener(this);
        memberListItem.setOnClickListener(this);
        adminListItem.setOnClickListener(this);
        permissionItem.setOnClickListener(this);
        muteRow.setOnClickListener(this);
        muteListItem.setOnClickListener(this);
        addMemberItem.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Both avatar checks run on an IO thread, and the chooser is shown only after both pass.
        if (v == avatarItem) {
            ThreadHelper.executeIo(new Runnable() {
                @Override
                public void run() {
                    // The same checkContactAllowed gate comes first in the avatar, chat and
                    // permission branches; a false result ends the tap silently.
                    if (!ArrayUtils.checkContactAllowed(v, groupId)) {
                        return;
                    }
                    // The tap goes on only if groupId passes one of the two ArrayUtils
                    // current-user checks.
                    boolean isGroupOrContact2 = ArrayUtils.isCurrentUser(groupId)
                            || ArrayUtils.isCurrentUserContact(groupId);
                    if (!isGroupOrContact2) {
                        return;
                    }
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            showAvatarMenu();
                        }
                    });
                }
            });
        } else if (v == faceView) {
            // Tapping the face image itself opens the full icon viewer for the group instead of
            // the avatar chooser.
            Intent intent = new Intent(activity, DalvenoShowIconActivity.class);
            intent.putExtra("extra_string_account", groupId);
            startActivity(intent);
            ActivityTransition.pageFinishRight(activity);
        } else if (v == memberListItem) {
            Bundle bundle = new Bundle();
            bundle.putString("extra.group.id", groupId);
            bundle.putBoolean("extra.editmode", false);
            // Deletion in the member list depends on isAdmin alone, while the branch below also
            // grants it to owners.
            bundle.putBoolean("extra.can_del", isAdmin || false);
            DalvenoContainerActivity.presentFragmentWithAnim(activity, GroupManagerFragment.class, bundle, 1);
        } else if (v == adminListItem) {
            Bundle bundle = new Bundle();
            bundle.putString("extra.group.id", groupId);
            bundle.putBoolean("extra.editmode", false);
            bundle.putBoolean("extra.can_del", isOwner || isAdmin);
            DalvenoContainerActivity.presentFragmentWithAnim(activity, GroupBlackListFragment.class, bundle, 1);
        } else if (v == chatItem) {
            // Runs the same two checks as the avatar branch before opening GroupProfileFragment,
            // which reads the group id from its own argument key.
            ThreadHelper.executeIo(new Runnable() {
                @Override
                public void run() {
                    if (!ArrayUtils.checkContactAllowed(v, groupId)) {
                        return;
                    }
                    boolean isGroupOrContact2 = ArrayUtils.isCurrentUser(groupId)
                            || ArrayUtils.isCurrentUserContact(groupId);
                    if (!isGroupOrContact2) {
                        return;
                    }
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            Bundle bundle = new Bundle();
                            bundle.putString("evbenex.extra_groupid", groupId);
                            DalvenoContainerActivity.presentFragmentWithAnim(activity, GroupProfileFragment.class, bundle, 1);
                        }
                    });
                }
            });
        } else if (v == permissionItem) {
            // The permission menu needs only checkContactAllowed, without the current-user checks
            // used by the avatar and chat branches.
            ThreadHelper.executeIo(new Runnable() {
                @Override
                public void run() {
                    if (!ArrayUtils.checkContactAllowed(v, groupId)) {
                        return;
                    }
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            showPermissionMenu();
                        }
                    });
                }
            });
        } else if (v == muteRow) {
            // The IO thread hop posts straight back to the main thread with no check in between,
            // so toggleMute always runs on the main thread.
            ThreadHelper.executeIo(new Runnable() {
                @Override
                public void run() {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            toggleMute();
                        }
                    });
                }
            });
        } else if (v == addMemberItem) {
            Bundle bundle = new Bundle();
            bundle.putString("extra.group.id", groupId);
            bundle.putBoolean("extra.editmode", false);
            bundle.putBoolean("extra.can_del", false);
            bundle.putBoolean("extra.can_add", false);
            // Opened for a result with request code 1004; a RESULT_OK reply closes this screen in
            // onActivityResult.
            DalvenoContainerActivity.presentFragmentForResultWithAnim(
                    activity, GroupManageFragment.class, bundle, 1004, 1);
        } else if (v == muteListItem) {
            Bundle bundle = new Bundle();
            bundle.putString("extra.group.id", groupId);
            bundle.putBoolean("extra.editmode", false);
            bundle.putBoolean("extra.can_del", false);
            bundle.putBoolean("extra.can_add", false);
            DalvenoContainerActivity.presentFragmentWithAnim(activity,
                    GroupMemberPickerFragment.class, bundle, 1);
        }
    }

    /**
     * Stops at once with a snackbar when offline. Otherwise it disables the row and shows a
     * loading dialog, so repeat taps are blocked while the request runs, then does the work
     * through taskQueue.
     */
    private void toggleMute() {
        if(!NetworkChecker.isConnected()) {
            ToastUtil.showSnackbar(getView(), R.string.b4q, Snackbar.LENGTH_SHORT);
            return;
        }
        muteRow.setEnabled(false);
        showLoading();
        taskQueue.execute(new SafeTask() {
            @Override
            public void onRun() {
                // The finally block dismisses the loading dialog and re-enables the row on every
                // path, including the early returns inside toggleBannedSwitch.
                try {
                    toggleBannedSwitch();
                } finally {
                    taskQueue.post(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity1 = activity;
                            // If the activity is gone or finishing, nothing is dismissed and the
                            // row stays disabled.
                            if (activity1 == null || activity1.isFinishing()) {
                                return;
                            }
                            DialogUtil.dismissDialog(loadingDialog);
                            loadingDialog = null;
                            muteRow.setEnabled(true);
                        }
                    });
                }
            }
            // Runs on the taskQueue worker. The group must be in the store's groups list and the
            // user must be logged in before the ban request is sent.
            private void toggleBannedSwitch() {
                ContactStore contactStore = ServiceLocator.getContactManager();
                if (!contactStore.isInGroupsList(groupId)) {
                    ToastUtil.showSnackbar(getView(), R.string.b3p, Snackbar.LENGTH_SHORT);
                    return;
                }
                AccountManager2 accountManager = ServiceLocator.getAccountManager();
                LoginEntry loginEntry = accountManager.getLoginEntry();
                // One login attempt through StatsReporter is made when the first check fails; the
                // entry is then fetched again so a fresh login is seen.
                if (loginEntry == null || !loginEntry.isLoggedIn()) {
                    StatsReporter.peekInstance().loginWithoutRelogin();
                }
                loginEntry = accountManager.getLoginEntry();
                // A second failure shows the same not-logged-in snackbar that updatePermission
                // uses.
                if (loginEntry == null || !loginEntry.isLoggedIn()) {
                    ToastUtil.showSnackbar(getView(), R.string.fu, Snackbar.LENGTH_SHORT);
                    return;
                }
                final ContactEntry contactEntry = contactStore.getContact(groupId);
                // The field is overwritten with the value GroupApi.banGroup returns rather than
                // the requested one; for example, a stored 1 asks for 0 and stores whatever the
                // server returns.
                try {
                    // flips the switch between 0 and 1
                    contactEntry.groupBannedSwitch = GroupApi.banGroup(
                            loginEntry, groupId, Math.abs(contactEntry.groupBannedSwitch - 1));
                } catch (ApiException ex) {
                    // On an ApiException the field keeps its old value and only the error toast is
                    // shown.
                    ErrorToaster.showToast(getActivity(), ex.errorCode);
                }
                contactStore.saveContact(contactEntry);
                // The switch is refreshed on the main thread from the entry that was just saved.
                taskQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone()) {
                            return;
                        }
                        setSwitchChecked(contactEntry.groupBannedSwitch);
                    }
                });
            }
        });
    }
    /**
     * Any previous loading dialog is dismissed before a new one is created. The new one cannot be
     * cancelled, so it stays up until toggleMute's finally block removes it.
     */
    private Dialog showLoading() {
        DialogUtil.dismissDialog(loadingDialog);
        loadingDialog = null;
        loadingDialog = new ProgressDialog2(activity);
        loadingDialog.setMessage(getString(R.string.b4_));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        return loadingDialog;
    }
    /**
     * Any value other than 1, including 0 or negative values, leaves the switch unchecked.
     */
    private void setSwitchChecked(int on) {
        muteSwitch.setChecked(on == 1);
    }
    /**
     * Builds the three-item menu only once, then shows the cached dialog again on later calls. Any
     * instance already showing is dismissed first.
     */
    private void showPermissionMenu() {
        if (!isActivityAlive()) {
            return;
        }
        DialogUtil.dismissDialog(permissionMenu);
        if (permissionMenu == null) {
            permissionMenu = new ListDialog(activity);
            String verifAllAllow = getString(R.string.a4a);
            String verifAdminAllow = getString(R.string.a4b);
            String verifAdminOnly = getString(R.string.a4c);
            List<String> itemList = new ArrayList<>();
            itemList.add(verifAllAllow);
            itemList.add(verifAdminAllow);
            itemList.add(verifAdminOnly);
            permissionMenu.setItems(itemList);
            permissionMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Menu positions map to levels in label order: 0 to "all_request_allowed", 1
                    // to "need_admin_allowed", 2 to "only_admin". Each branch dismisses the menu
                    // before starting the request.
                    if (position == 0) {
                        if (isActivityAlive() && permissionMenu.isShowing()) {
                            DialogUtil.dismissDialog(permissionMenu);
                        }
                        updatePermission("all_request_allowed");
                    } else if (position == 1) {
                        if (isActivityAlive() && permissionMenu.isShowing()) {
                            DialogUtil.dismissDialog(permissionMenu);
                        }
                        updatePermission("need_admin_allowed");
                    } else if (position == 2) {
                        if (isActivityAlive() && permissionMenu.isShowing()) {
                            DialogUtil.dismissDialog(permissionMenu);
                        }
                        updatePermission("only_admin");
                    }
                }
            });
        }
        DialogUtil.showDialog(permissionMenu);
    }
    /**
     * Shows the progress dialog on the caller's thread, then sends the level to the server on a
     * background thread. The cached entry and the label change only after a successful reply.
     */
    private void updatePermission(final String permissionLevel) {
        if (requestDialog == null) {
            requestDialog = ProgressDialogs.createProgressDialog(getActivity(), "");
        }
        requestDialog.show();
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                AccountManager2 accountManager = ServiceLocator.getAccountManager();
                LoginEntry loginEntry = accountManager == null ? null : accountManager.getLoginEntry();
                // Without a logged-in session, no request is sent; the dialog is dismissed and the
                // not-logged-in snackbar is shown.
                if (loginEntry == null || !loginEntry.isLoggedIn()) {
                    DialogUtil.dismissDialog(requestDialog);
                    ToastUtil.showSnackbar(permissionItem, R.string.fu, Snackbar.LENGTH_SHORT);
                    return;
                }
                boolean success = false;
                try {
                    success = GroupApi.setVerificationLevel(loginEntry, groupId, permissionLevel);
                } catch(ApiException ex) {
                    int errCode = ex.errorCode;
                    if (errCode != 801 && errCode != 807) {
                        if(errCode != -36) {
                            if(errCode != -3) {
                                if (errCode != 830) {
                                    switch (errCode) {
                                        case -14:
                                            ToastUtil.showSnackbar(permissionItem, R.string.b3p, Snackbar.LENGTH_SHORT);
                                            break;
                                        case -13:
                                            ToastUtil.showSnackbar(permissionItem, R.string.a40, Snackbar.LENGTH_SHORT);
                                            break;
                                        default:
                                            ToastUtil.showSnackbar(permissionItem, R.string.b49, Snackbar.LENGTH_SHORT);
                                            break;
                                    }
                                } else {
                                    ToastUtil.showSnackbar(permissionItem, R.string.v5, Snackbar.LENGTH_SHORT);
                                }
                            } else {
                                ToastUtil.showSnackbar(permissionItem, R.string.fu, Snackbar.LENGTH_SHORT);
                            }
                        }else {
                            ToastUtil.showSnackbar(permissionItem, R.string.sb, Snackbar.LENGTH_SHORT);
                        }
                    } else {
                        ToastUtil.showSnackbar(permissionItem, R.string.a40, Snackbar.LENGTH_SHORT);
                    }
                }
                // Reached after both success and error, so the progress dialog is dismissed on
                // every path that sends a request.
                DialogUtil.dismissDialog(requestDialog);
                // A false result or an empty level leaves the store and the label unchanged.
                if (success && !TextUtils.isEmpty(permissionLevel)) {
                    ContactStore contactStore = ServiceLocator.getContactManager();
                    if (contactStore != null) {
                        ContactEntry contactEntry = contactStore.getContact(groupId);
                        // The entry is saved only when the level really changes. groupEntry is
                        // replaced either way, and if the entry is missing it becomes null, so
                        // updatePermissionText then returns without change.
                        if (contactEntry != null && !permissionLevel.equals(contactEntry.groupVerification)) {
                            contactEntry.groupVerification = permissionLevel;
                            contactStore.saveContact(contactEntry, true);
                        }
                        groupEntry = contactEntry;
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                updatePermissionText(groupEntry);
                            }
                        });
                    }
                }
            }
        });
    }
    /**
     * Two options: take photo (position 0) and pick from gallery (position 1). Each asks for the
     * permissions it needs; when a request is pending, the method returns and
     * onRequestPermissionsResult continues the flow under the same request code.
     */
    private void showAvatarMenu() {
        if (!isActivityAlive()) {
            return;
        }
        DialogUtil.dismissDialog(avatarChooser);
        if (avatarChooser == null) {
            avatarChooser = new ListDialog(activity);
            String takePhoto = getString(R.string.a8t);
            String choosePhoto = getString(R.string.r_);
            List<String> itemList = new ArrayList<>();
            itemList.add(takePhoto);
            itemList.add(choosePhoto);
            avatarChooser.setItems(itemList);
            avatarChooser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        if (isActivityAlive() && avatarChooser.isShowing()) {
                            DialogUtil.dismissDialog(avatarChooser);
                        }
                        // Camera permission uses code 1; if it is already held, storage permission
                        // is checked under code 3, and the camera opens only when neither request
                        // is pending.
                        boolean requested = PermissionHelper.requestCameraFragment(
                                GroupSettingFragment.this, 1);
                        if (requested) {
                            return;
                        }
                        boolean requestedWriteExtStorage = PermissionHelper.requestWriteExternalStorageFragment(
                                GroupSettingFragment.this, 3);
                        if (requestedWriteExtStorage) {
                            return;
                        }
                        openCamera();
                    } else if (position == 1) {
                        if (isActivityAlive() && avatarChooser.isShowing()) {
                            DialogUtil.dismissDialog(avatarChooser);
                        }
                        // The gallery needs only storage permission, requested under code 2.
                        boolean requested = PermissionHelper.requestWriteExternalStorageFragment(
                                GroupSettingFragment.this, 2);
                        if (requested) {
                            return;
                        }
                        openGallery();
                    }
                }
            });
        }
        avatarChooser.show();
    }
    /**
     * Uploads the bitmap on a background thread and returns silently if not logged in. Errors -13
     * and 807 share one snackbar, 830 has its own, and any other code shows the snackbar used when
     * offline. On success the face is cached in the store and shown, only while the activity is
     * alive.
     */
    private void uploadAvatar(final Bitmap bitmap) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                AccountManager2 manager = ServiceLocator.getAccountManager();
                LoginEntry loginEntry = manager.getLoginEntry();
                if (loginEntry == null || !loginEntry.isLoggedIn()) {
                    return;
                }
                boolean success = false;
                try {
                    success = GroupApi.modifyGroupFace(loginEntry, groupId, bitmap);
                } catch (ApiException ex) {
                    int errCode = ex.errorCode;
                    if (errCode != -13 && errCode != 807) {
                        if (errCode != 830) {
                            ToastUtil.showSnackbar(faceView, R.string.b4q, Snackbar.LENGTH_SHORT);
                        } else {
                            ToastUtil.showSnackbar(faceView, R.string.v5, Snackbar.LENGTH_SHORT);
                        }
                    } else {
                        ToastUtil.showSnackbar(faceView, R.string.a40, Snackbar.LENGTH_SHORT);
                    }
                }
                if (success) {
                    ContactStore contactStore = ServiceLocator.getContactManager();
                    if (contactStore != null) {
                        contactStore.saveFaceBitmap(groupId, bitmap);
                    }
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityAlive()) {
                                faceView.setFaceBitmap(bitmap);
                            }
                        }
                    });
                }
            }
        });
    }
    /**
     * A null intent does nothing. The capture result arrives under code 1003, and an exception
     * from startActivityForResult is printed and ignored.
     */
    private void openCamera() {
        Intent intent = PictureUtils.createCaptureIntent(rootView);
        if (intent != null) {
            try {
                startActivityForResult(intent, 1003);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Prefers the intent from getPickImageIntent (result code 1001) and falls back to
     * createPickImageIntent (result code 1000); if both are null, a snackbar is shown.
     */
    private void openGallery() {
        Intent intentOrNull = PictureUtils.getPickImageIntent();
        try {
            if (intentOrNull != null) {
                startActivityForResult(intentOrNull, 1001);
                return;
            }
            Intent intent = PictureUtils.createPickImageIntent();
            if (intent != null) {
                startActivityForResult(intent, 1000);
            } else {
                ToastUtil.showSnackbar(rootView, R.string.b8d, Snackbar.LENGTH_SHORT);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Only grantResults[0] is checked, and a denial or an empty result array does nothing. Code 1
     * chains to the storage request under code 3, so the camera opens only after both permissions
     * are granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: // camera permission
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    boolean requested = PermissionHelper.requestWriteExternalStorageFragment(
                            this, 3);
                    if (requested) {
                        return;
                    }
                    openCamera();
                }
                break;
            case 2: // storage permission for the gallery
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                }
                break;
            case 3: // storage permission for the camera photo
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
                break;
            default:
                break;
        }
    }
    /**
     * Any result other than RESULT_OK is ignored for every request code, including the add-member
     * screen under 1004.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1000:
            {
                // The fallback gallery result is decoded and uploaded straight away, with no crop
                // step and no connectivity check.
                String path = PictureUtils.getPathFromUri(data.getData());
                Bitmap decoded = PictureUtils.decodeScaledBitmap(path);
                PictureUtils.deleteTempFile();
                if (decoded != null) {
                    uploadAvatar(decoded);
                }
                break;
            }
            case 1001:
            {
                // The picked URI comes from the result intent, falling back to the temp file path
                // when the intent carries none.
                Uri originalUri = null;
                if (data != null) {
                    originalUri = data.getData();
                }
                if (originalUri == null) {
                    String path = PictureUtils.getTempFilePath(false);
                    if (!TextUtils.isEmpty(path)) {
                        originalUri = Uri.fromFile(new File(path));
                    }
                }
                if (originalUri == null) {
                    return;
                }
                final String path = FilePathResolver.getPath(activity, originalUri);
                // A URI that is neither a document URI nor a content URI is decoded and uploaded
                // directly after a connectivity check. The others go to the crop screen under code
                // 1002.
                if (!DocumentsHelper.isDocumentUri(activity, originalUri)
                        && !originalUri.getScheme().equals("content")) {
                    if (!NetworkChecker.isConnected()) {
                        ToastUtil.showSnackbar(faceView, R.string.b4q, Snackbar.LENGTH_SHORT);
                        return;
                    }
                    Bitmap decoded = PictureUtils.decodeScaledBitmap(path);
                    PictureUtils.deleteTempFile();
                    if (decoded != null) {
                        uploadAvatar(decoded);
                    }
                } else {
                    try {
                        Intent intent = PictureUtils.createCropIntent(path);
                        startActivityForResult(intent, 1002);
                    } catch (ActivityNotFoundException noFound) {
                        // When no activity handles the crop intent, the image is loaded at 500 by
                        // 500 on a background thread and uploaded uncropped.
                        ThreadHelper.execute(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap decoded = BitmapUtil.loadBitmap(path, 500, 500);
                                if(decoded != null) {
                                    uploadAvatar(decoded);
                                }
                                PictureUtils.deleteTempFile();
                            }
                        });
                    }
                }
                break;
            }
            case 1002:
            {
                // Handles the crop result: the cropped file path comes from the "image-path"
                // extra. The image is decoded, scaled by BitmapUtil.zoom to 500 by 500, and
                // uploaded.
                if (!NetworkChecker.isConnected()) {
                    ToastUtil.showSnackbar(faceView, R.string.b4q, Snackbar.LENGTH_SHORT);
                    return;
                }
                final String path = data.getStringExtra("image-path");
                if (TextUtils.isEmpty(path)) {
                    return;
                }
                Bitmap bmp = PictureUtils.decodeScaledBitmap(path);
                if(bmp == null) {
                    return;
                }
                Bitmap face = BitmapUtil.zoom(bmp, true, 500, 500, 1);
                PictureUtils.deleteTempFile();
                if (face != null) {
                    uploadAvatar(face);
                }
                break;
            }
            case 1003:
            {
                // The camera writes to the temp file, so its URI is built from the temp path
                // instead of from the result intent.
                Uri uri;
                {
                    String path = PictureUtils.getTempFilePath(false);
                    if (!TextUtils.isEmpty(path)) {
                        uri = Uri.fromFile(new File(path));
                    } else {
                        uri = null;
                    }
                }
                if (uri == null) {
                    return;
                }
                final String path = FilePathResolver.getPath(activity, uri);
                // Created once and shown while the photo is decoded, rotated and rewritten; it is
                // dismissed before or around the crop launch.
                if (uploadDialog == null) {
                    uploadDialog = ProgressDialogs.createProgressDialog(activity, getString(R.string.b45));
                }
                uploadDialog.show();
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A first decode pass reads only the bounds, and the sample size rounds
                        // height/800. For example, 2400 gives 3.0 + 0.5 = 3.5, truncated to 3;
                        // 1000 gives 1.75, truncated to 1; heights of 800 or less use 1.
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, opts);
                        if (opts.outHeight > 800) {
                            opts.inSampleSize = (int) (opts.outHeight/800f + 0.5);
                        } else {
                            opts.inSampleSize = 1;
                        }
                        opts.inJustDecodeBounds = false;
                        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
                        // If the file cannot be decoded, the dialog is dismissed on the main
                        // thread and no crop is started.
                        if(bitmap == null) {
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if(uploadDialog != null) {
                                        try {
                                            uploadDialog.dismiss();
                                        } catch (Throwable th) {}
                                        uploadDialog = null;
                                    }
                                }
                            });
                            return;
                        }
                        // A non-normal EXIF orientation is applied to the pixels. The result is
                        // written back over the same file as JPEG, so the crop screen and the
                        // fallback both read the corrected image.
                        int degree = BitmapUtil.getExifOrientation(path);
                        Bitmap rotated = null;
                        if(degree != ExifInterface.ORIENTATION_NORMAL) {
                            rotated = BitmapUtil.rotateByOrientation(bitmap, true, degree);
                        } else {
                            rotated = bitmap;
                        }
                        File temp = new File(path);
                        BitmapUtil.saveToFile(rotated, temp, Bitmap.CompressFormat.JPEG);
                        // The crop screen is launched from the main thread with the same
                        // no-handler fallback as code 1001. The finally block dismisses the dialog
                        // only while the activity is alive.
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Intent intent = PictureUtils.createCropIntent(path);
                                    startActivityForResult(intent, 1002);
                                } catch (ActivityNotFoundException e1) {
                                    ThreadHelper.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            Bitmap decoded = BitmapUtil.loadBitmap(path, 500, 500);
                                            if(decoded != null) {
                                                uploadAvatar(decoded);
                                            }
                                            PictureUtils.deleteTempFile();
                                        }
                                    });
                                } finally {
                                    if (isActivityAlive() && uploadDialog != null) {
                                        DialogUtil.dismissDialog(uploadDialog);
                                        uploadDialog = null;
                                    }
                                }
                            }
                        });
                    }
                });
                break;
            }
            // Clearing shouldNavigateBack before presentDefault makes the screen close with
            // RESULT_OK but without the page-finish transition.
            case 1004:
                setResultCode(Activity.RESULT_OK);
                shouldNavigateBack = false;
                presentDefault();
                break;
            default:
                break;
        }
    }
    @Override
    public void onResult(int type, int reason, String[] ids) {
        if (type != 1) return;
        if (reason != 1) return;
        if (ids == null) return;
        if (Arrays.asList(ids).contains(groupId)) {
            ContactStore contactStore = ServiceLocator.getContactManager();
            if (contactStore == null) {
                return;
            }
            ContactEntry contactEntry = contactStore.getContact(groupId);
            if (contactEntry == null) {
                return;
            }
            final String des = contactEntry.getName();
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    showDescription(des);
                }
            });
        }
    }
    @Override
    public void onConversationChanged(String eventType, final String chatId, final LinkedHashMap<String, String> participants, String currentUser) {
        if (TextUtils.isEmpty(currentUser)) {
            return;
        }
        if (!groupId.equals(currentUser)) {
            return;
        }
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                if (participants == null) {
                    return;
                }
                LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
                if (loginEntry == null) {
                    return;
                }
                // If the participants map has the logged-in id as a key, the user is marked admin
                // on the main thread and the two admin-only add-member rows become visible.
                if (ArrayUtils.containsKey(participants, loginEntry.hid)) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            isAdmin = true;
                            addMemberItem.setVisibility(View.VISIBLE);
                            extraSubItem.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }
    @Override
    public void presentDefault() {
        super.presentDefault();
        if(shouldNavigateBack) {
            ActivityTransition.pageFinish(activity);
        }
    }
    @Override
    public String getPageName() {
        return "groupSettingSubManage";
    }
}
