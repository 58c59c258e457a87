/*
 * Shows an instant-group waiting room: a read-only password field, a status line, and a
 * four-column grid of room members that a background loop refreshes every 5 seconds while the page
 * is resumed. onResume bumps pollRound and submits loadMembers. loadMembers reads the waiting-room
 * entry from user settings, fetches members through GroupApi and turns each id into a name and
 * avatar, reusing cachedIds/cachedContacts from the previous pass. It hands copies to the adapter
 * through refreshList. The join button runs tryJoinGroup on a worker thread; a passing result or
 * code 809 leads to enterGroup, which waits for the group contact to appear locally and opens its
 * conversation. The back arrow and hideLoading both open the create page with the same arguments,
 * leave the waiting room on the server and close this page.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.tool.InstantGroupEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;
import com.dalveno.ui.group.view.InstantGroupPasswordEditText;

import java.util.ArrayList;
import java.util.List;

public class InstantGroupWaitingFragment extends BaseFragment{

    private Activity hostActivity;
    /**
     * Worker-thread member list, filled in step with memberIds so index i of one matches index i
     * of the other; the adapter only ever receives copies of it.
     */
    private List<MemberInfo> contacts = new ArrayList();
    private final List<MemberInfo> shownContacts = new ArrayList<MemberInfo>();
    private ImageTextAdapter memberAdapter;
    private AccountManager2 loginManager;
    private LoginEntry loginEntry;
    /**
     * Ids already added in the current pass; addMember checks it so an id seen twice, such as self
     * equal to owner or an owner also present in the server list, is added once.
     */
    private List<String> memberIds = new ArrayList();
    /**
     * Copy of the last completed pass, index-aligned with cachedIds, so a member resolved before
     * is reused instead of being looked up again in the store or over the network.
     */
    private List<MemberInfo> cachedContacts = new ArrayList();
    private List<String> cachedIds = new ArrayList();
    private TextView statusText;
    private EditText inputEdit;
    /**
     * Holds the last successful response; a request that throws leaves it unchanged, so that pass
     * redraws the previous member list.
     */
    private GroupApi.RoomMembers roomMembers;
    private Dialog dialog;
    private UserPreferences instantGroupSession;
    /**
     * Reloaded from user settings at the start of each loadMembers; tryJoinGroup and
     * leaveWaitingRoom read it, so they have no room to act on until a load has run.
     */
    private InstantGroupEntry instantGroup;
    private TaskRunner waitingRoomLoader;
    /**
     * Polling flag. onResume sets it, and onPause, presentDefault and onDestroyView clear it. The loop
     * checks it once per pass, so polling stops at most one 5 second sleep after it is cleared.
     */
    private volatile boolean running = false;
    /**
     * Incremented on each resume; a polling loop keeps the value it started with and exits once
     * they differ, so a loop from an earlier resume cannot run beside a new one even though
     * running is true again.
     */
    private volatile int pollRound = 0;
    private boolean groupNotFound = false;
    /**
     * These four flags and groupId come from the arguments in initViews and are passed back
     * unchanged by openDetails.
     */
    private boolean joinGroup;
    private boolean userIdentity;
    private boolean detailsJoinGroup;
    private String groupId;
    private YCTitleBar waitingTitleBar;
    private final String unknownOwner = "Unknown Owner";
    private final String unknownSelf = "Unknown Self";
    private final String unknownName = "Unknown Name";

    @Override
    protected void setupTitleBar(DalvenoContainerActivity sugarActivity, AppBarLayout appbar,
        YCTitleBar titleBar) {
        // Kept so initViews can set the title again once joinGroup is known.
        waitingTitleBar = titleBar;

        // joinGroup selects between the two titles.
        if (joinGroup) {
            titleBar.setTitle(R.string.a5h);
        } else {
            titleBar.setTitle(R.string.a5e);
        }

        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetails();
            }
        });
    }

    @Override
    public void hideLoading() {
        openDetails();
    }

    /**
     * Opens the create page first, then asks the server to leave the room on a worker thread, then
     * closes this page; presentDefault also clears running, which ends the polling loop. If no
     * waiting-room info was loaded, the leave request is skipped.
     */
    private void openDetails(){
        Bundle args = new Bundle();
        args.putString("evbenex.extra_groupid", groupId);
        args.putBoolean("evbenex.extra_join_group", joinGroup);
        args.putBoolean("evbenex.extra_user_identity", userIdentity);
        args.putBoolean("evbenex.extra_group_details_page_join_group", detailsJoinGroup);
        DalvenoContainerActivity.presentFragmentWithAnim(hostActivity, InstantGroupCreateFragment.class, args, 1);
        leaveWaitingRoom();
        presentDefault();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        View root = layoutInflater.inflate(R.layout.m3, viewGroup, false);
        hostActivity = getActivity();
        // One loader per created view; onDestroyView cancels it.
        waitingRoomLoader = new TaskRunner(this);
        initViews(root);
        return root;
    }

    private void initViews(View root) {

        InstantGroupPasswordEditText passwordEditText = (InstantGroupPasswordEditText) root.findViewById(R.id.a2s);
        // The password and the input field are display only: the first is disabled, and the second
        // gets no focus and no keyboard input type. inputEdit still serves as the anchor view for
        // every snackbar here.
        passwordEditText.setEnabled(false);
        statusText = (TextView) root.findViewById(R.id.av_);
        inputEdit = (EditText) root.findViewById(R.id.a2p);
        inputEdit.setFocusable(false);
        inputEdit.setFocusableInTouchMode(false);
        inputEdit.setInputType(InputType.TYPE_NULL);
        RecyclerView membersView = (RecyclerView) root.findViewById(R.id.ava);
        final Button joinBtn = (Button) root.findViewById(R.id.wn);
        joinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryJoinGroup();
            }
        });

        Bundle b = getArguments();
        if (b != null) {
            // The given default is used only when the argument key is absent.
            String groupPassword = b.getString("InstantGroupPassword", "0000");

            passwordEditText.getText().clear();
            passwordEditText.setText(groupPassword);
            boolean isGroupCreater = b.getBoolean("AmIOwner", false);
            groupId = b.getString("evbenex.extra_groupid");
            joinGroup = b.getBoolean("evbenex.extra_join_group");
            userIdentity = b.getBoolean("evbenex.extra_user_identity");
            detailsJoinGroup = b.getBoolean("evbenex.extra_group_details_page_join_group");

            // The owner text wins; a non-owner gets the other text only when a group id was
            // passed, and otherwise the layout's own text stays.
            if (isGroupCreater) {
                statusText.setText(R.string.a5p);
            } else if (groupId != null){
                statusText.setText(R.string.a5j);
            }
        }

        // If setupTitleBar ran before joinGroup was read from the arguments, it chose the other
        // title; this corrects it.
        if (joinGroup && waitingTitleBar != null) {
            waitingTitleBar.setTitle(R.string.a5h);
        }

        // Four members per row. An IndexOutOfBoundsException thrown during layout is logged and
        // swallowed, so that layout pass stops early instead of crashing the page.
        membersView.setLayoutManager(new GridLayoutManager(hostActivity, 4) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    Logger.infoWithThrowable("Tobin meet a IOOBE in RecyclerView", e);
                }
            }
        });

        // The adapter shows a main-thread copy of the contacts list, refreshed by refreshList.
        memberAdapter = new ImageTextAdapter(hostActivity, shownContacts);
        membersView.setAdapter(memberAdapter);

        // Logged only for the waiting-to-be-joined case, not when this page was opened to join.
        if (!joinGroup) {
            Analytics.logAlternateEventWithParam(AppContext.getContext(), "Group", "InstantGroup", "WaitForJoin");
        }
    }

    @Override
    public void onResume() {
        // Every resume starts a fresh loader task. Bumping pollRound makes a loop left over from
        // an earlier resume exit on its next check, and groupNotFound is reset so the new round
        // starts clean.
        super.onResume();
        running = true;
        pollRound++;
        groupNotFound = false;
        loadMembers();
    }

    @Override
    public void onPause() {
        // The loop sees this at its next check, at most one 5 second sleep later.
        running = false;
        super.onPause();
    }

    private void loadMembers() {

        // Captured once, so this task only polls while no later resume has started another.
        final int round = pollRound;
        waitingRoomLoader.submit(new TaskCallback() {
            @Override
            public void doInBackground() {
                // Without a login entry no request can be made: a snackbar is shown, if the
                // activity is still alive, and nothing is loaded.
                ensureLogin();
                if (null == loginEntry) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!ActivityState.isActivityAlive(hostActivity)) {
                                return;
                            }

                            dismissDialog();

                            ToastUtil.showSnackbar(inputEdit, R.string.b6d, Toast.LENGTH_SHORT);
                        }
                    });
                    return;
                }

                instantGroupSession = ServiceLocator.getUserSettings();
                // If settings are unavailable, instantGroup keeps whatever an earlier load set.
                if (instantGroupSession != null) {
                    instantGroup = instantGroupSession.getInstantGroupWaitingRoomInfo();
                }

                // Without a complete room entry the grid shows just the signed-in user, built
                // directly without the cache, and no polling starts.
                if (instantGroup == null || instantGroup.roomId == null || instantGroup.countryCode == null) {
                    Logger.info("Tobin get WaitingRoomInfo fail");
                    memberIds.clear();
                    contacts.clear();
                    String ownerId = loginEntry.hid;
                    if (ownerId != null) {
                        memberIds.add(ownerId);
                        contacts.add(buildMemberInfo(loginEntry, ownerId));
                    }

                    refreshList();
                } else {

                    Logger.info("Tobin getRoomMembers InstantGroupEntry:" + instantGroup);
                    int errorCode = 0;
                    // poll the waiting room every 5 seconds while the page is active
                    while (running && round == pollRound) {
                        try {
                            roomMembers = GroupApi.getRoomMembers(loginEntry, instantGroup.roomId, instantGroup.countryCode);
                        } catch (ApiException e) {
                            errorCode = e.statusNo;
                            Logger.info("Tobin getRoomMembers failed, errorCode:" + e.statusNo + ", errorMsg:" + e.getDetailMessage());
                        }

                        // These two codes end polling for this round for good; the snackbar is
                        // posted after the loop, and polling only starts again on the next
                        // onResume.
                        if (errorCode == 404 || errorCode == 814) {
                            groupNotFound = true;
                            break;
                        }

                        if (roomMembers != null) {
                            // Clearing then calling refreshList posts an empty grid first, so
                            // members reappear in order as the pass rebuilds them.
                            memberIds.clear();
                            contacts.clear();
                            refreshList();
                            String ownerId = roomMembers.ownerHid;
                            String selfId = roomMembers.myHid;
                            // Both ids must be present for either to be placed first; otherwise
                            // the grid order follows the server list alone.
                            if (null == selfId || null == ownerId) {
                                //do nothing
                            } else {
                                // The owner comes first, then self, then the rest. Example: owner
                                // a, self b, list [a, c] gives a, b, c, because addMember skips
                                // the repeated a.
                                if (selfId.equals(ownerId)) {
                                    addMember(loginEntry, selfId);
                                } else {
                                    addMember(loginEntry, ownerId);
                                    addMember(loginEntry, selfId);
                                }
                            }

                            int size = roomMembers.list.size();
                            Logger.info("Tobin owner:" + ownerId + ", self:" + selfId + ", list size:" + size);
                            for (int i = 0; i < size; i++) {
                                String hid = roomMembers.list.get(i);
                                if (DebugFlags.DEBUG) {
                                    Logger.info("Tobin hid:" + hid);
                                }
                                if (hid != null) {
                                    addMember(loginEntry, hid);
                                }

                                // A partial copy is posted each time the count reaches a multiple
                                // of 8, so a large room fills in step by step. Example: with owner
                                // and self already added, the sixth new list id brings the count
                                // to 8. A duplicate id does not change the count, so it can post
                                // the same multiple again.
                                if (memberIds.size() % 8 == 0) {
                                    refreshList();
                                }
                            }
                            refreshList();
                            Logger.info("Tobin mContactsDataList size:" + contacts.size());

                            // The cache is replaced only after a full pass; the next pass reuses
                            // these entries through addMember.
                            cachedIds.clear();
                            cachedIds.addAll(memberIds);
                            cachedContacts.clear();
                            cachedContacts.addAll(contacts);
                        }
                        // Sleeps after every pass, including one whose request failed.
                        SystemClock.sleep(5000);
                    }
                    if (groupNotFound) {
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showSnackbar(inputEdit, R.string.ap5, Toast.LENGTH_SHORT);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Looks up the login entry once and keeps it. A missing manager or entry leaves loginEntry
     * null, so the next call tries again.
     */
    private void ensureLogin() {
        if (loginEntry == null) {
            loginManager = ServiceLocator.getAccountManager();
            if (loginManager != null) {
                loginEntry = loginManager.getLoginEntry();
            }
        }
    }


    /**
     * A cache hit copies the aligned id and MemberInfo from the previous pass with no lookups. A
     * miss calls buildMemberInfo, which may block on network requests, so this runs only on the
     * loader thread.
     */
    private void addMember(LoginEntry loginEntry, String hid) {
        if (memberIds.contains(hid)) {
            return;
        }
        if (cachedIds.contains(hid)) {
            int index = cachedIds.indexOf(hid);
            memberIds.add(cachedIds.get(index));
            contacts.add(cachedContacts.get(index));
        } else {
            memberIds.add(hid);
            contacts.add(buildMemberInfo(loginEntry, hid));
        }
    }

    /**
     * Uses the local store's name and thumbnail only when both exist. If either is missing, both
     * are fetched from UserApi and the local one is dropped. Example: a stored name but no
     * thumbnail still leads to a network name and portrait.
     */
    private InstantGroupWaitingFragment.MemberInfo buildMemberInfo(LoginEntry loginEntry, String hid){
        InstantGroupWaitingFragment.MemberInfo member = new InstantGroupWaitingFragment.MemberInfo();

        ContactStore store = ServiceLocator.getContactStore();
        String displayName = null;
        Bitmap avatar = null;
        if (store != null) {
            ContactEntry contact = store.getContact(hid);
            if (contact != null) {
                displayName = contact.getMaskedDisplayName();
            }
            avatar = store.getFaceThumb(hid);
        }

        if (displayName == null || avatar == null) {
            // If getUserDetail throws, getPortrait is not called and this empty array is what gets
            // decoded.
            byte[] imageBytes = new byte[0];
            Bitmap avatar1;
            ContactEntry entry = null;
            try {
                entry = UserApi.getUserDetail(loginEntry, hid);
                imageBytes = UserApi.getPortrait(loginEntry, hid);
            } catch (DeprecatedChatException e1) {
                e1.printStackTrace();
            }
            if (imageBytes != null) {
                try {
                    // The portrait is decoded and cut into a circle of 45 dp radius; any exception
                    // here falls through to the default avatar.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0,
                            imageBytes.length);
                    float radius = DisplayUtils.dpToPxFloat(45);
                    avatar1 = BitmapUtil.toCircle(bitmap, radius);
                } catch (Exception e) {
                    avatar1 = null;
                    e.printStackTrace();
                }
            } else {
                avatar1 = null;
            }
            // Covers null portrait bytes and failed decoding alike.
            if (avatar1 == null) {
                avatar1 = BitmapFactory.decodeResource(hostActivity.getResources(), R.drawable.av2);
            }
            member.avatar = avatar1;
            // A failed or empty detail lookup shows the fixed unknown-name text.
            if (entry == null) {
                member.name = unknownName;
            } else {
                member.name = entry.getMaskedDisplayName();
            }
        } else {
            member.avatar = avatar;
            member.name = displayName;
        }
        return member;
    }

    /**
     * The adapter's list is updated and notified on the main thread, so a copy is posted.
     */
    private void refreshList() {
        // The copy is taken on the calling thread, so the loop clearing contacts afterwards does
        // not change what the main thread shows.
        final List<MemberInfo> snapshot = new ArrayList<MemberInfo>(contacts);
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                shownContacts.clear();
                shownContacts.addAll(snapshot);
                memberAdapter.notifyDataSetChanged();
            }
        });
    }

    private void leaveWaitingRoom() {
        // Runs on a worker thread and only when room info was loaded; a failure is logged and
        // nothing else happens.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (instantGroup != null && instantGroup.roomId != null && instantGroup.countryCode != null) {
                        if (DebugFlags.DEBUG) {
                            Logger.info("Tobin leaveFromInstantGroupWaitingRoom");
                        }
                        GroupApi.leaveWaitingRoom(loginEntry, instantGroup.roomId, instantGroup.countryCode);
                    }
                } catch (ApiException e) {
                    e.printStackTrace();
                    Logger.info("Tobin leaveFromInstantGroupWaitingRoom failed, errorCode:" + e.statusNo + ", errorMsg:" + e.getDetailMessage());
                }
            }
        });
    }

    private void tryJoinGroup() {

        // Without a network connection nothing is sent and no dialog appears.
        if (!NetworkChecker.isConnected()) {
            ToastUtil.showSnackbar(inputEdit, R.string.k4, Snackbar.LENGTH_SHORT);
            return;
        }

        // The progress dialog is built once and reused on later taps.
        if (dialog == null) {
            dialog = ProgressDialogs.createProgressDialog(hostActivity, getString(R.string.ap8));
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back dismisses the dialog but returns false, leaving the key unconsumed; the
                    // join request keeps running in the background.
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        DialogUtil.dismissDialog(InstantGroupWaitingFragment.this.dialog);
                    }
                    return false;
                }
            });
        }
        dialog.show();

        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {

                ensureLogin();

                if (null == loginEntry) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!ActivityState.isActivityAlive(hostActivity)) {
                                return;
                            }

                            dismissDialog();

                            ToastUtil.showSnackbar(inputEdit, R.string.b6d, Toast.LENGTH_SHORT);
                        }
                    });
                    return;
                }
                // Before joining, the group's details are fetched and saved locally, the group is
                // added to the groups list, and the signed-in user is moved to its front.
                // enterGroup later waits for exactly this stored contact.
                if (instantGroup != null && !TextUtils.isEmpty(instantGroup.groupId)) {
                    String groupId = IdUtils.formatHid(instantGroup.groupId);
                    try {
                        ContactEntry group = UserApi.getUserDetail(loginEntry, groupId);
                        ContactStore contactStore = ServiceLocator.getContactStore();
                        if (contactStore != null) {
                            if (group != null) {
                                // The value -3 means keep the existing groupPortraitMtime; any
                                // other value replaces it. The same rule applies to groupMtime
                                // below.
                                group.groupPortraitMtime = group.portraitMtime == -3
                                        ? group.groupPortraitMtime
                                        : group.portraitMtime;
                                group.groupMtime = group.mtime == -3
                                        ? group.groupMtime
                                        : group.mtime;
                                contactStore.saveContact(group);
                            }
                            contactStore.addMembersToGroup("contact.group.name.groups", new String[]{groupId});
                            contactStore.moveMemberToFirst(groupId, loginEntry.hid);
                        }
                    } catch (DeprecatedChatException e) {
                        Logger.info("Tobin zHttpExceptionNeedReLogin getUserDetail");
                    }
                }

                int errorCode = 0;
                String errorMsg = "";
                GroupApi.VerificationInfo joinResult = null;
                try {
                    // The join request is sent only with complete room info; otherwise joinResult
                    // stays null with errorCode 0 and the generic failure message follows.
                    if (instantGroup != null && instantGroup.roomId != null && instantGroup.countryCode != null) {
                        joinResult = GroupApi.joinGroupWaitingRoomGroup(loginEntry, instantGroup.roomId, instantGroup.countryCode);
                    }
                } catch (ApiException e) {
                    errorCode = e.statusNo;
                    errorMsg = e.getDetailMessage();
                    Logger.info("Tobin ZHttpException joinGroup failed, errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                }

                if (joinResult != null) {
                    // Exactly one of these flags can be true. passed and reach_threshold both
                    // count as success.
                    final boolean passed = "passed".equals(joinResult.result);
                    final boolean wait = "wait".equals(joinResult.result);
                    final boolean rejected = "rejected".equals(joinResult.result);
                    final boolean reachThreshold = "reach_threshold".equals(joinResult.result);

                    // Logged for the invite-friends case when a result came back, whatever it was.
                    if (!joinGroup) {
                        Analytics.logNetworkEventWithParam("GroupAction", "EnterGroup", "InviteFriends");
                    }

                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing is shown once the activity is gone or finishing.
                            if (hostActivity == null || hostActivity.isFinishing()) {
                                return;
                            }
                            // On success the dialog stays up; openConversation dismisses it after
                            // the group contact is found or the wait times out.
                            if (passed || reachThreshold) {
                                if (!TextUtils.isEmpty(instantGroup.groupId)) {
                                    enterGroup(instantGroup.groupId);
                                }
                            } else {
                                dismissDialog();
                                if (wait) {
                                    ToastUtil.showSnackbar(inputEdit, R.string.a49, Toast.LENGTH_SHORT);
                                } else if (rejected) {
                                    ToastUtil.showSnackbar(inputEdit, R.string.a48, Toast.LENGTH_SHORT);
                                } else {
                                    ToastUtil.showSnackbar(inputEdit, R.string.ap5, Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    });
                } else {
                    // Copied into final locals so the posted Runnable can read them.
                    final int code = errorCode;
                    final String message = errorMsg;
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (hostActivity == null || hostActivity.isFinishing()) {
                                return;
                            }

                            // Code 809 is handled like a successful join. 806 and 804 get their
                            // own messages, and 804 includes the server's detail text. Every other
                            // code, including 0 when no request was sent, gets the generic
                            // message.
                            if (code == 809) {
                                if (!TextUtils.isEmpty(instantGroup.groupId)) {
                                    enterGroup(instantGroup.groupId);
                                }
                            } else {
                                dismissDialog();
                                switch (code) {
                                    case 806:
                                        ToastUtil.showSnackbar(inputEdit, R.string.a2n, Toast.LENGTH_SHORT);
                                        break;
                                    case 804:
                                        ToastUtil.showSnackbar(inputEdit, getString(R.string.b3h, message), Toast.LENGTH_SHORT);
                                        break;
                                    default:
                                        ToastUtil.showSnackbar(inputEdit, R.string.ap5, Toast.LENGTH_SHORT);
                                        break;
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private void enterGroup(String gid) {

        // Skipped if the activity is no longer alive.
        if (!ActivityState.isActivityAlive(hostActivity)) {
            return;
        }

        final String groupId = IdUtils.formatHid(gid);
        Logger.info("Tobin successEnterInstantGroup mActivity:" + hostActivity + ", gid:" + gid + ", groupId:" + groupId);
        // An id that formats to empty shows the error dialog instead.
        if (!TextUtils.isEmpty(groupId)) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    // Rechecks the store on this worker thread until the contact appears or 30
                    // seconds pass. Math.abs makes a clock moved backwards still count toward the
                    // limit.
                    long start = System.currentTimeMillis();
                    final ContactStore store = ServiceLocator.getContactStore();
                    if (store != null) {
                        ContactEntry entry;
                        // wait up to 30 seconds for the group contact to appear locally
                        do {
                            entry = store.getContact(groupId);
                            if (entry != null || Math.abs(System.currentTimeMillis() - start) >= 30000) {
                                break;
                            }
                        } while (true);

                        // After a timeout entry is null, and openConversation shows the failure
                        // message.
                        openConversation(entry, groupId);
                    }
                }
            });
        } else {
            showErrorDialog();
        }
    }

    /**
     * On the main thread it dismisses the progress dialog in both cases. On success it starts the
     * conversation, sets result code 257, logs the join event when joinGroup is set, and closes
     * this page, which also stops polling.
     */
    private void openConversation(final ContactEntry entry, final String groupId) {
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                if (entry == null) {
                    ToastUtil.showSnackbar(inputEdit, R.string.ap5, Toast.LENGTH_SHORT);
                } else {
                    Logger.info("Tobin doEnterInstantGroup groupId:" + groupId);
                    ConversationActivity.start(hostActivity, groupId);
                    setResultCode(257);
                    if (joinGroup) {
                        Analytics.logAlternateEventWithParam(AppContext.getContext(), "Group", "InstantGroup", "JoinGroup");
                    }
                    presentDefault();
                }
            }
        });

    }

    private void dismissDialog() {
        DialogUtil.dismissDialog(dialog);
    }

    private void showErrorDialog() {
        // Shown on the page's activity; an exception from show is caught and only printed.
        AppDialog alertDialog = new AppDialog(hostActivity, getString(R.string.a5f));
        alertDialog.setPositiveButton(R.string.kt, null);
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void presentDefault() {
        // Cleared before closing so the polling loop ends even if no onPause follows.
        running = false;
        super.presentDefault();
    }

    @Override
    public void onDestroyView() {
        // The loop stops at its next check and the loader task is cancelled before the view is
        // destroyed.
        running = false;
        if (waitingRoomLoader != null) {
            waitingRoomLoader.cancel();
        }
        super.onDestroyView();
    }


    @Override
    public String getPageName() {
        return "instantGroupWaiting";
    }

    /**
     * One grid cell: the circular or default avatar and the display name.
     */
    public class MemberInfo {
        public Bitmap avatar;
        public String name;
    }
}
