/*
 * Shows a group call's members in a dialog anchored to the bottom of the screen, in one of three
 * modes picked by the "from" argument. Mode 1 follows an ongoing call and offers mute-all and
 * invite through a popup menu. Mode 2 lets the user select members and start a voice or video
 * call. Mode 3 offers joining the existing call. showGroupCallDetails checks the group contact and
 * then calls attachFragment; onCreateView wires the views and starts loadGroupInfo. Lookups and
 * call starts run on worker threads, and their results are posted back to the main thread behind
 * isActive; onDestroy undoes what onCreateView registered.
 */
package ai.evroza.videochat;

import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.YCListView;
import com.dalveno.data.CallRuntimeEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoCallActivity;
import com.dalveno.ui.DalvenoContainerActivity;

import java.lang.ref.WeakReference;
import java.util.Map;

public class GroupCallDetailFragment extends AppCompatDialogFragment implements View.OnClickListener {
    /**
     * Tag that attachFragment uses both to find an existing instance and to add the new one, so
     * the same string must be used for both.
     */
    private static final String FRAGMENT_TAG = GroupCallDetailFragment.class.getSimpleName();
    /**
     * loadGroupInfo compares the member count with a strict greater-than: with 200, a group of 201
     * members is large and one of 200 is not. The field is public, static and mutable, so a change
     * affects every later loadGroupInfo run.
     */
    public static int largeGroupThreshold = 200;
    private ImageView closeButton;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView moreButton;
    private YCListView memberList;
    private GroupMemberAdapter memberAdapter;
    private TextView actionButton;
    private View emptyView;
    private TextView manageButton;
    private View callButtons;
    private View voiceCallButton;
    private View videoCallButton;
    private View toggleAllView;
    private CheckBox toggleAllCheckBox;
    private View memberListHeader;
    /**
     * Mode taken from the "from" argument. 1, 2 and 3 pick the view setup; any other value leads
     * to safeDismiss in onCreateView. onDestroy branches on it again to undo registrations.
     */
    private int fromType;
    /**
     * Passed to the adapter. inviteMembers also uses it to pick the analytics label: 1 logs a
     * voice invite and 2 logs a video invite.
     */
    private int callType;
    /**
     * Stays -1 until loadGroupInfo posts either the group's own limit or the configured default.
     */
    private int memberLimit = -1;
    /**
     * Set in mode 1 from adapter.isEveryoneMuted on every data change. showMoreMenu uses it to
     * label the call-all item b38 instead of b2h.
     */
    private boolean inviteAllowed;
    /**
     * Written on the loadGroupInfo worker thread and read on the main thread. When true, the
     * select-all toggle is hidden and list item clicks are disabled.
     */
    private boolean isLargeGroup = false;
    /**
     * Holds the data-usage dialog so that onDestroy can dismiss it together with the fragment.
     */
    private ConfirmDialog confirmDialog = null;
    private String groupId;
    /**
     * Captured in onAttach and refilled in onCreateView if null. onDestroy nulls it, which makes
     * isActive false for any callback still queued.
     */
    private Activity hostActivity;
    /**
     * Group verification policy, written by loadGroupInfo on a worker thread. It falls back to
     * "all_request_allowed" when the contact is missing or has no policy. canAddMember reads it.
     */
    private String invitePolicy = "all_request_allowed";

    /**
     * Registered only in modes 1 and 2. On every adapter data change it rebuilds the subtitle,
     * buttons and list visibility from the adapter's current state.
     */
    private DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Any open popup menu is closed first because its items and labels were computed from
            // the old data. GroupPopupMenu.close then clears the reference.
            if (popupMenuRef != null && popupMenuRef.get() != null) {
                popupMenuRef.get().close();
            }
            if (memberAdapter != null) {
                if (fromType == 1) {
                    // In mode 1, a call size of zero means nobody is left in the call. The dialog
                    // then dismisses and skips the remaining view updates.
                    int size = memberAdapter.getCallSize();
                    if (size == 0) {
                        safeDismiss();
                        return;
                    }
                    showInCallCount(size);
                    inviteAllowed = memberAdapter.isEveryoneMuted();
                    // The more button is shown only if the menu would get at least one item:
                    // showMoreMenu adds call-all when canCallAll is true and invite when
                    // canAddMember is true.
                    boolean showCallAll = canAddMember() || canCallAll();
                    if (showCallAll) {
                        moreButton.setVisibility(View.VISIBLE);
                    } else {
                        moreButton.setVisibility(View.GONE);
                    }
                } else if (fromType == 2) {
                    // Mode 2 sets the button and subtitle text from the selection count. For
                    // example, 3 selected with a limit of 9 gives b25 with "(3)" and b2a with "3"
                    // and "9"; 0 selected gives b26 and hides the subtitle.
                    int used = memberAdapter.getSelectedCount();
                    String nearLimitHint = memberAdapter.getHintText();
                    String nearFullHint = getString(R.string.b2b);
                    if (used > 0) {
                        actionButton.setText(getString(R.string.b25, "(" + used + ")"));
                        String usedTxt = getString(R.string.b2a, String.valueOf(used), String.valueOf(memberAdapter.getSelectLimit()));
                        subtitleView.setText(usedTxt);
                        subtitleView.setVisibility(View.VISIBLE);
                    } else {
                        actionButton.setText(R.string.b26);
                        subtitleView.setVisibility(View.GONE);
                    }
                    // The select-all toggle appears only when the adapter's hint equals string b2b
                    // and the group is not large. Otherwise a non-empty hint fills the subtitle,
                    // but only when nothing is selected, so it never overwrites the selection
                    // count.
                    if (TextUtils.equals(nearLimitHint, nearFullHint) && !isLargeGroup) {
                        toggleAllView.setVisibility(View.VISIBLE);
                    } else {
                        toggleAllView.setVisibility(View.GONE);
                        if (used == 0 && !TextUtils.isEmpty(nearLimitHint)) {
                            subtitleView.setText(nearLimitHint);
                            subtitleView.setVisibility(View.VISIBLE);
                        }
                    }

                    // The box is re-synced here because the selection can change through item
                    // clicks as well as through the toggle.
                    if (toggleAllCheckBox != null) {
                        toggleAllCheckBox.setChecked(memberAdapter.isAllContactsSelected());
                    }
                    // An empty adapter swaps the list and its header for the empty view; any
                    // entries bring them back.
                    if (memberAdapter.getCount() > 0) {
                        memberList.setVisibility(View.VISIBLE);
                        memberListHeader.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        memberList.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        memberListHeader.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    /**
     * Added and removed on worker threads, in modes 1 and 2 only, to match how the observer is
     * registered.
     */
    private CallStatsReporter.CallStatusListener callStateListener = new CallStatsReporter.CallStatusAdapter() {
        @Override
        public void onSessionChanged(String s1, final String sessionId, int i, final int oldState, final int newState, int i2) {
            // The state is checked on a worker thread, and the dismissal is posted to the main
            // thread. Only a change from state 1 to state 4 dismisses; every other change is
            // ignored.
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    if (oldState == 1 && newState == 4) {
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                safeDismiss();
                            }
                        });
                    }
                }
            });
        }
    };

    /**
     * Registered in onCreateView for every mode, including 3, and unregistered in onDestroy.
     */
    private Broadcasts.BroadcastListener limitInfoReceiver = new Broadcasts.BroadcastListener() {
        @Override
        public void onReceive(Intent intent) {
            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                String intentGroupId = intent.getStringExtra("GroupId");
                // Broadcasts for other groups are dropped. TextUtils.equals also treats two nulls
                // as a match.
                if (!TextUtils.equals(intentGroupId, groupId)) {
                    return;
                }
                final String action = intent.getAction();
                // The adapter is copied into a local so the posted runnable uses the same instance
                // after onDestroy clears the field. The runnable still checks isActive again
                // before using it.
                final GroupMemberAdapter adapter = memberAdapter;
                if (adapter != null && isActive()) {
                    if (TextUtils.equals(action, "evbenex.action.GROUP.LIMIT_INFO_CHANGE")) {
                        if(intent.hasExtra("voiceCallLimit")) {
                            final int limit = intent.getIntExtra("voiceCallLimit", -1);
                            // Only positive limits are applied. A missing extra, or a value of
                            // zero or below, leaves the adapter's limit unchanged.
                            if (limit > 0) {
                                ThreadHelper.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adapter != null && isActive()) {
                                            adapter.setMemberLimit(limit);
                                        }
                                    }
                                });
                            }
                        }
                        return;
                    }
                }
            }
        }
    };
    /**
     * Weak reference to the last popup menu shown, used only so the observer can close it.
     * GroupPopupMenu.close clears it.
     */
    public WeakReference<GroupPopupMenu> popupMenuRef = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for background callbacks and presenter calls. isActive treats a null or finishing
        // host as inactive.
        hostActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments come from attachFragment, which always sets the group id, "from" and call
        // type under these keys.
        Bundle args = getArguments();
        if (hostActivity == null) {
            hostActivity = getActivity();
        }

        groupId = args.getString("dalveno.extra.group_id");
        if (TextUtils.isEmpty(groupId)) {
            safeDismiss();
        }
        // Registered before the mode check, so onDestroy unregisters it for every mode.
        Broadcasts.register(limitInfoReceiver, "evbenex.action.GROUP.LIMIT_INFO_CHANGE");
        // Maps the fragment mode to the adapter's open type: from 1 to 0, 2 to 1 and 3 to 2.
        int openType = 0;
        fromType = args.getInt("dalveno.extra.from", -1);
        callType = args.getInt("dalveno.extra.call_type", -1);
        if (fromType == 1) {
            openType = 0;
        } else if (fromType == 2) {
            openType = 1;
        } else if (fromType == 3) {
            openType = 2;
        } else {
            safeDismiss();
        }
        // All views are looked up before the mode branches, because each branch and the observer
        // update them.
        View v = inflater.inflate(R.layout.la, container, false);
        memberListHeader = v.findViewById(R.id.aap);
        toggleAllView = v.findViewById(R.id.ahs);
        toggleAllCheckBox = (CheckBox) toggleAllView.findViewById(R.id.aht);
        toggleAllView.setOnClickListener(GroupCallDetailFragment.this);
        closeButton = (ImageView) v.findViewById(R.id.ou);
        titleView = (TextView) v.findViewById(R.id.aah);
        subtitleView = (TextView) v.findViewById(R.id.sq);
        moreButton = (ImageView) v.findViewById(R.id.an_);
        moreButton.setOnClickListener(this);

        memberList = (YCListView) v.findViewById(R.id.a5q);
        emptyView = v.findViewById(R.id.wi);
        manageButton = (TextView) v.findViewById(R.id.wf);
        actionButton = (TextView) v.findViewById(R.id.m7);
        callButtons = v.findViewById(R.id.mk);
        voiceCallButton = v.findViewById(R.id.av5);
        videoCallButton = v.findViewById(R.id.aua);

        // A single adapter instance also serves as the item click listener in modes 1 and 2 and as
        // the list adapter in every mode.
        memberAdapter = new GroupMemberAdapter(hostActivity, groupId, openType, callType);
        if (memberAdapter == null) {
            safeDismiss();
        }
        // Mode 1 shows the more button at first; the observer's first change then keeps or hides
        // it based on canAddMember and canCallAll.
        if (fromType == 1) {
            memberList.setOnItemClickListener(memberAdapter);
            memberAdapter.registerDataSetObserver(adapterObserver);
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    ServiceLocator.getCallStatsReporter().addListener(callStateListener);
                }
            });
            moreButton.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.GONE);
            loadGroupInfo();

        } else if (fromType == 2) {
            memberList.setOnItemClickListener(memberAdapter);
            memberAdapter.registerDataSetObserver(adapterObserver);
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    ServiceLocator.getCallStatsReporter().addListener(callStateListener);
                }
            });
            moreButton.setVisibility(View.GONE);
            titleView.setText(R.string.b2c);
            actionButton.setVisibility(View.GONE);
            callButtons.setVisibility(View.VISIBLE);
            voiceCallButton.setOnClickListener(this);
            videoCallButton.setOnClickListener(this);
            toggleAllView.setVisibility(View.GONE);

            loadGroupInfo();
        } else if (fromType == 3) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.b2e);
            actionButton.setOnClickListener(this);
            moreButton.setVisibility(View.GONE);
            loadGroupInfo();
            loadActionButtonText();
        }
        memberList.setAdapter(memberAdapter);
        // The video button is hidden on devices without video support; startVideoCall checks
        // support again before doing anything.
        if (!VideoSupportUtils.isSupported()) {
            videoCallButton.setVisibility(View.GONE);
        }
        closeButton.setOnClickListener(this);
        manageButton.setOnClickListener(this);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window styling is applied from onStart, after the dialog exists, each time the
        // fragment starts.
        setupWindow();
    }

    private void setupWindow() {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        // Gives a bottom-sheet look: full width, height wrapped to content, anchored at
        // end-bottom, with the background dimmed to half.
        window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.hr)));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.END | Gravity.BOTTOM);
        window.setDimAmount(0.5f);
        window.setWindowAnimations(R.style.o8);
        try {
            // The title divider is found through the platform's resource name. If no such view
            // exists, the null dereference that follows is caught and only logged, so styling
            // never blocks the dialog.
            int divierId = dialog.getContext().getResources().getIdentifier( "android:id/titleDivider", null, null);
            View divider = dialog.findViewById(divierId);
            divider.setBackgroundColor(getResources().getColor(R.color.hr));
        } catch (Exception e) {
            Logger.info( " Set title divider transparent failed:" + e);
        }
    }

    private void loadActionButtonText() {
        // The call-stats lookup runs off the main thread. The label is applied on the main thread
        // only if the fragment is still active.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final int hintId = getCallStatusHint();
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActive()) {
                            return;
                        }
                        actionButton.setText(hintId);
                    }
                });
            }
        });
    }

    // Returns b23 when the current user is already alive in this group's call, else b2e.
    private int getCallStatusHint() {
        // Stays b2e when there are no stats, no call entry, no login or an empty hid. For example,
        // with members {u1: ALIVE, u2: LEFT}, a hid of u1 gives b23 and a hid of u2 gives b2e.
        int textId = R.string.b2e;
        CallStatsReporter callStats = ServiceLocator.getCallStatsReporter();
        if (callStats != null) {
            CallRuntimeEntry entry = callStats.getCallEntry(groupId);
            if (entry != null) {
                AppPreferences loginStore = UserDataManager.getLoginState();
                LoginEntry loginEntry = loginStore.getLoginEntry();
                if (loginEntry != null && !TextUtils.isEmpty(loginEntry.hid)) {
                    Map<String, CallRuntimeEntry.Member> members = entry.getMembers();
                    // The current user is matched by the map key, not by any field of the member.
                    // Null entries are skipped, and the loop stops at the first match.
                    for (String uid : members.keySet()) {
                        CallRuntimeEntry.Member member = members.get(uid);
                        if (member == null) {
                            continue;
                        }
                        String memberStatus = member.state;
                        if ("ALIVE".equals(memberStatus)) {
                            if (loginEntry.hid.equals(uid)) {
                                textId = R.string.b23;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return textId;
    }

    /**
     * Reads the contact, member set and call entry on a worker thread, then posts the title,
     * in-call count and large-group handling to the main thread.
     */
    private void loadGroupInfo() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                boolean allowed;
                final int maxLimit;
                final ContactStore contactStore = ServiceLocator.getContactStore();
                final ContactEntry ce = contactStore != null ? contactStore.getContact(groupId) : null;
                // A negative voiceCallLimit means the group sets no limit, so the configured
                // default is used; 0 counts as a group limit. For example, a limit of 9 gives 9,
                // and a missing contact gives -1 and then the default.
                maxLimit = ce != null ? ce.voiceCallLimit : -1;
                allowed = maxLimit >= 0;
                final int limit = allowed ? maxLimit : ServiceLocator.getConfig().getDefaultCallLimit();
                // Members are read only when the contact exists. Otherwise the count is 0 and
                // isLargeGroup keeps its earlier value.
                final java.util.Set<String> members = (ce != null) ? contactStore.getGroupMembers(groupId) : null;
                final int count = (members != null) ? members.size() : 0;
                if (ce != null) {
                    isLargeGroup = count > largeGroupThreshold;
                }
                int inCall = 0;
                CallStatsReporter callReporter = ServiceLocator.getCallStatsReporter();
                CallRuntimeEntry cre =  callReporter != null ? callReporter.getCallEntry(groupId) : null;
                if (cre != null) {
                    // Comes from the call entry's active count, or stays 0 when no call entry
                    // exists.
                    inCall = cre.activeCount;
                }
                final int inCallCount = inCall;
                invitePolicy = (ce == null || TextUtils.isEmpty(ce.groupVerification)) ? "all_request_allowed" : ce.groupVerification;
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActive()) {
                            return;
                        }
                        // Title by mode: 1 uses b2f with the masked name, 3 uses b29 with the
                        // masked name, 2 uses b2c, any other mode uses the masked name alone, and
                        // a missing contact gives an empty title.
                        memberLimit = limit;
                        String title;
                        if (ce != null) {
                             if (fromType == 1) {
                                title = AppContext.get().getString(R.string.b2f, ce.getMaskedDisplayName());
                            } else if (fromType == 3) {
                                title = AppContext.get().getString(R.string.b29, ce.getMaskedDisplayName());
                            } else if (fromType == 2) {
                                title = AppContext.get().getString(R.string.b2c);
                            } else {
                              title = ce.getMaskedDisplayName();
                            }
                        } else {
                            title = "";
                        }
                         titleView.setText(title);
                        Context context = AppContext.get();
                        // Shows the in-call count from loadGroupInfo. Later observer runs may
                        // replace it with the live call size, the selection count or the adapter
                        // hint.
                        subtitleView.setText(context.getString(R.string.b2n, String.valueOf(inCallCount)));
                        subtitleView.setVisibility(View.VISIBLE);

                        // Large groups lose the select-all toggle, and the list's click listener
                        // is removed, so members cannot be picked one by one.
                        if (isLargeGroup) {
                            toggleAllView.setVisibility(View.GONE);
                            memberList.setOnItemClickListener(null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Uses the same b2n format as loadGroupInfo, but with the adapter's live call size.
     */
    private void showInCallCount(int count) {
        String countHint = AppContext.get().getString(R.string.b2n, String.valueOf(count));
        subtitleView.setText(countHint);
        subtitleView.setVisibility(View.VISIBLE);
    }

    /**
     * Inviting is allowed only under the "all_request_allowed" and "need_admin_allowed" policies,
     * and never in modes 2 or 3.
     */
    private boolean canAddMember() {
        boolean showAdd = false;
        if ("all_request_allowed".equals(invitePolicy) || "need_admin_allowed".equals(invitePolicy)){
            showAdd = true;
        }
        if (fromType == 2 || fromType == 3) {
            showAdd = false;
        }
        return showAdd;
    }

    /**
     * Outside mode 1 this always returns true. In mode 1 it needs an adapter that reports the host
     * flag.
     */
    private boolean canCallAll() {
        return (fromType != 1) || (memberAdapter != null  && memberAdapter.isGroupHostFlag());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Unregistering here mirrors onCreateView: the observer and call listener are removed only
        // for modes 1 and 2.
        memberAdapter.destroy();
        if (fromType == 1) {
            memberAdapter.unregisterDataSetObserver(adapterObserver);
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    ServiceLocator.getCallStatsReporter().removeListener(callStateListener);
                }
            });

        } else if (fromType == 2) {
            memberAdapter.unregisterDataSetObserver(adapterObserver);
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    ServiceLocator.getCallStatsReporter().removeListener(callStateListener);
                }
            });
        }
        // The list adapter, adapter field, confirm dialog and host are cleared. With hostActivity
        // null, isActive fails, so queued main-thread runnables return early.
        memberList.setAdapter(null);
        memberList = null;
        memberAdapter = null;

        DialogUtil.dismissDialog(confirmDialog);
        confirmDialog = null;
        Broadcasts.unregister(limitInfoReceiver);
        limitInfoReceiver = null;
        hostActivity = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by comparing the view's identity with each stored view.
        if (v == closeButton) {
            safeDismiss();
        } else if (v == moreButton) {
            showMoreMenu(v, canCallAll(), canAddMember());
        } else if (v == actionButton) {
            // The group check runs first, then the audio permission. A true result from the
            // permission helper ends the click; code 301 resumes the same mode logic in
            // onRequestPermissionsResult.
            if (!TextUtils.isEmpty(groupId) && !ArrayUtils.checkContactAllowed(actionButton, groupId)) {
                return;
            }
            if (PermissionHelper.requestRecordAudio(this, 301)) {
                return;
            }
            if (fromType == 3) {
                // In mode 3, joining is refused with snackbar jm when the adapter reports the call
                // as full.
                if (memberAdapter != null && memberAdapter.isFull()) {
                    ToastUtil.showSnackbar(actionButton, R.string.jm, -1);
                    return;
                }
                joinCall();
            } else if (fromType == 2) {
                startVoiceCall();
            }
        } else if (v == voiceCallButton) {
            // Code 1 resumes with startVoiceCall once permission is granted. The analytics calls
            // below run only on the direct path.
            if (PermissionHelper.requestRecordAudio(this, 1)) {
                return;
            }
            startVoiceCall();
            Analytics.logNetworkEventWithParam(
                    "GroupCallAction",
                    "Callinvite",
                    "Voice_Message");
            ActionTracker.getInstance().setUserProperty("callType", "call_type", "voice");
            ActionTracker.getInstance().setUserProperty("usedFunctions", "used_functions", "voice");
            Analytics.logAlternateEventWithParam(AppContext.get(), "call_type", "call_type", "voice");
            Analytics.logAlternateEventWithParam(AppContext.get(), "used_functions", "used_functions", "voice");
        } else if (v == videoCallButton) {
            // Video needs the camera (code 16) and then audio (code 2048). A camera grant arriving
            // later still asks for audio before the call starts.
            if (PermissionHelper.requestCameraFragment(this, 16)) {
                return;
            }
            if (PermissionHelper.requestRecordAudioFragmentAlt(this, 2048)) {
                return;
            }
            startVideoCall();
            Analytics.logNetworkEventWithParam(
                    "GroupCallAction",
                    "Callinvite",
                    "Video_Message");
            ActionTracker.getInstance().setUserProperty("callType", "call_type", "video");
            ActionTracker.getInstance().setUserProperty("usedFunctions", "used_functions", "video");
            Analytics.logAlternateEventWithParam(AppContext.get(), "call_type", "call_type", "video");
            Analytics.logAlternateEventWithParam(AppContext.get(), "used_functions", "used_functions", "video");
        } else if (v == manageButton) {
            if (!TextUtils.isEmpty(groupId) && !ArrayUtils.checkContactAllowed(manageButton, groupId)) {
                return;
            }
            openManageParticipants();
        } else if (v == toggleAllView) {
            if (memberAdapter != null) {
                // Flips the whole selection. The box is synced right away, and the observer syncs
                // it again when the data changes.
                memberAdapter.toggleSelectAll();
                toggleAllCheckBox.setChecked(memberAdapter.isAllContactsSelected());
            }
        }
    }

    private void showMoreMenu(View anchor, final boolean hasCallAll, final boolean hasAddMember) {
        // Item ids are string resource ids, so the callback compares item ids against R.string
        // values.
        GroupPopupMenu popupMenu = new GroupPopupMenu(getActivity());
        popupMenu.setCallback(new MenuBuilder.Callback() {
            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                if (item.getItemId() == R.string.b2d) {
                    inviteMembers();
                } else if (item.getItemId() == R.string.b2h) {
                    callAllMembers();
                }
                return true;
            }
        });
        // The call-all item is labelled b38 when inviteAllowed is true and b2h otherwise. Its id
        // is always b2h, so either label leads to callAllMembers.
        if (hasCallAll) {
            popupMenu.add(0, R.string.b2h, 0, 
                inviteAllowed ? getActivity().getString(R.string.b38) :
                            getActivity().getString(R.string.b2h));
        }
        if (hasAddMember) {
            popupMenu.add(0, R.string.b2d, 0,
                    getActivity().getString(R.string.b2d));
        }

        AnchoredPopup popup = new AnchoredPopup(getActivity(), anchor);
        popup.setMenu(popupMenu);
        popup.setGravity(Gravity.NO_GRAVITY);
        popup.setForceShowIcon(true);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Places the popup near the anchor's right edge minus 8dp, at half the anchor's height
        // above its top plus 3dp. For an anchor at (1000,200) sized 48x48 with 3 px per dp, that
        // gives x=1024 and y=185.
        popup.showAt(location[0]+anchor.getWidth()- DisplayUtils.dpToPx(8),location[1]-anchor.getHeight()/2+DisplayUtils.dpToPx(3));
        // Stored after showing so that the observer can close this menu when the data changes.
        popupMenuRef = new WeakReference<>(popupMenu);
    }

    private void inviteMembers() {
        if (!TextUtils.isEmpty(groupId) && !ArrayUtils.checkContactAllowed(memberList, groupId)) {
            return;
        }
        Bundle data = new Bundle();
        data.putString("dalveno.extra.group_id", groupId);
        // Request code 4096 is matched in onActivityResult, which adds the returned members to the
        // adapter.
        DalvenoContainerActivity.presentFragmentForResultWithAnim(hostActivity, GroupCallInviteFragment.class, data,
                4096, 1);
        if(callType==1){
            Analytics.logNetworkEventWithParam(
                    "GroupCallAction",
                    "Callinvite",
                    "Voice_InviteUser");
        }else if(callType == 2){
            Analytics.logNetworkEventWithParam(
                    "GroupCallAction",
                    "Callinvite",
                    "Video_InviteUser");
        }
    }

    private void callAllMembers() {
        if (!TextUtils.isEmpty(groupId) && !ArrayUtils.checkContactAllowed(memberList, groupId)) {
            return;
        }
        if (memberAdapter != null) {
            // Toggles mute for every member through the adapter, after the same group check used
            // by inviteMembers.
            memberAdapter.toggleAllMute();
        }
    }

    private void openManageParticipants() {
        Bundle data = new Bundle();
        data.putString("evbenex.extra_groupid", groupId);
        // Opens the contact selector with from value 260 and present flag 2; no result comes back
        // to this fragment.
        data.putInt("evbenex.extra_from", 260);
        data.putInt("present_flags", 2);
        DalvenoContainerActivity.presentFragmentWithAnim(hostActivity, ContactSelectFragment.class, data, 1);
    }

    private void startVoiceCall() {
        // Runs on the IO executor. Selected members are called only when startCall returns true,
        // but the dismissal is posted either way.
        ThreadHelper.executeIo(new Runnable() {
            @Override
            public void run() {
                boolean inCall = AudioFocusState.startCall(hostActivity, groupId);
                if (inCall) {
                    final GroupMemberAdapter adapter = memberAdapter;
                    if (adapter != null) {
                        adapter.callSelectedMembers();
                    }
                }
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActive()) {
                            return;
                        }
                        safeDismiss();
                    }
                });
            }
        });
    }

    private void startVideoCall() {
        // Support is checked again because this method is also reached from permission results.
        if (!VideoSupportUtils.isSupported()) {
            ToastUtil.showSnackbar(callButtons, R.string.b_x, -1);
            return;
        }
        ThreadHelper.executeIo(new Runnable() {
            @Override
            public void run() {
                // Stays true on every path except one: once checkCallReady passes, dismissal comes
                // from launchVideoCall, or from nothing if the data dialog is declined.
                boolean dismiss = true;
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // Checks run in order: contact allowed, call disabled (snackbar k2), call
                // restricted (snackbar b8h), then call readiness.
                if (ArrayUtils.checkContactAllowed(activity.findViewById(android.R.id.content), groupId)) {
                    if (ContactKeys.isCallDisabled(groupId)) {
                        ToastUtil.showSnackbar(activity.findViewById(android.R.id.content), R.string.k2, -1);
                    } else if (ContactKindCheckAlt.isCallRestricted(groupId)) {
                        ToastUtil.showSnackbar(activity.findViewById(android.R.id.content), R.string.b8h, -1);
                    } else {
                        if (ActivityStateChecker.checkCallReady(activity)) {
                            dismiss = false;
                            final boolean checkWifiState = ServiceLocator.getCallSettings().isDataCallConfirmed();
                            // A direct launch happens on Wi-Fi or after the user has confirmed
                            // mobile-data calls. Otherwise the data-usage dialog is shown on the
                            // main thread.
                            if (checkWifiState || NetworkChecker.isWifi()) {
                                launchVideoCall();
                            } else {
                                ThreadHelper.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        final Activity activity = getActivity();
                                        if (activity == null || activity.isFinishing()) {
                                            return;
                                        }
                                        // The dialog is parented to the activity and writes
                                        // confirmDialog, so it is skipped once the fragment is
                                        // detached.
                                        if (isDetached()) {
                                            return;
                                        }
                                        showDataUsageDialog(activity, groupId);
                                    }
                                });
                            }
                            // Logged whenever the readiness check passes, whether the call
                            // launches directly or waits on the dialog.
                            Analytics.logEventWithParam(AppContext.get(), "DirectCall", "DirectVideoCall", "GroupCallVideo");
                        }
                    }
                }
                if (dismiss) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActive()) {
                                return;
                            }
                            safeDismiss();
                        }
                    });
                }
            }
        });
    }

    private void showDataUsageDialog(final Activity parent, final String groupId) {
        // The inflated layout supplies the opt-out check box. The dialog is stored in
        // confirmDialog so that onDestroy can dismiss it.
        final ViewGroup contentView = (ViewGroup) LayoutInflater.from(parent).inflate(R.layout.ck, null);
        final AppCompatCheckBox checkBox = (AppCompatCheckBox) contentView.findViewById(R.id.aaq);
        ConfirmDialog dialog = new ConfirmDialog(parent);
        confirmDialog = dialog;
        dialog.setMessage(R.string.b1s);
        dialog.setPositiveButton(R.string.b1x, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The box is read on the main thread before moving to a worker. The confirmation
                // is saved only when checked, and only after the launch.
                final boolean checked = checkBox.isChecked();
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        launchVideoCall();
                        if (checked) {
                            ServiceLocator.getCallSettings().setDataCallConfirmed(true);
                        }
                    }
                });
            }
        });
        // Cancelling does nothing, so the detail dialog stays open.
        dialog.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing.
            }
        }, 3);
        dialog.setCustomView(contentView);
        dialog.show();
    }

    private void launchVideoCall() {
        // Both callers run this on worker threads. The temporary listener reacts only to a change
        // from state 4 to state 2: after 300 ms it calls switchApp(7, true) and turns on
        // hands-free on a live call activity.
        final CallStatsReporter.CallStatusListener pipListener = new CallStatsReporter.CallStatusAdapter() {
            @Override
            public void onSessionChanged(String groupId, final String callId, int reason, int oldState, final int newState, int extra) {
                if (newState == 2 && oldState == 4) {
                    ThreadHelper.executeDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DalvenoCallActivity callActivity = DalvenoCallActivity.getInstance();
                            if (callActivity != null && !callActivity.isFinishing()) {
                                callActivity.switchApp(7, true);
                                callActivity.setHandsFreeMode(true);
                            }
                        }
                    }, 300);
                }
            }
        };
        ServiceLocator.getCallStatsReporter().addListener(pipListener);
        AudioFocusState.startCall(hostActivity, groupId);
        // The listener is removed after 10 seconds whatever happened, so later session changes do
        // not trigger it.
        ThreadHelper.executeDelayed(new Runnable() {
            @Override
            public void run() {
                ServiceLocator.getCallStatsReporter().removeListener(pipListener);
            }
        }, 10000);
        // The adapter is copied into a local because onDestroy may null the field while this
        // worker runs.
        final GroupMemberAdapter adapter = memberAdapter;
        if (adapter != null) {
            adapter.callSelectedMembers();
        }
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!isActive()) {
                    return;
                }
                safeDismiss();
            }
        });
    }

    private void joinCall() {
        // Joining only starts the call for the group; no selected members are called, unlike
        // startVoiceCall.
        ThreadHelper.executeIo(new Runnable() {
            @Override
            public void run() {
                AudioFocusState.startCall(hostActivity, groupId);
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActive()) {
                            return;
                        }
                        safeDismiss();
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 4096) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    // Members returned from the invite screen are added to the adapter on the main
                    // thread, and only if the array is non-empty.
                    final String[] members = intent.getStringArrayExtra("dalveno.extra.group_members");
                    if (members != null && members.length > 0) {
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (memberAdapter != null) {
                                    memberAdapter.addRecentMembers(members);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Every Throwable from dismiss() is swallowed, so dismissal from posted callbacks never propagates a
     * failure. It is logged only when DebugFlags.enabled is set.
     */
    public void safeDismiss() {
        try {
            dismiss();
        } catch (Throwable t) {
            if (DebugFlags.enabled) {
                Logger.infoWithThrowable("Dismiss Group call details fragment error.", t);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request codes match onClick: 1 for voice, 16 for camera, 2048 for audio before video,
        // 301 for the action button. Only the first grant result is checked.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startVoiceCall();
                }
                break;
            case 16:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Audio is still required after the camera grant. If that request is pending,
                    // code 2048 continues the flow.
                    if (PermissionHelper.requestRecordAudioFragmentAlt(this, 2048)) {
                        return;
                    }
                    startVideoCall();
                }
                break;
            case 2048:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startVideoCall();
                }
                break;
            case 301:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Repeats the action-button logic from onClick: mode 3 checks fullness before
                    // joining, and mode 2 starts a voice call.
                    if (fromType == 3) {
                        if (memberAdapter != null && memberAdapter.isFull()) {
                            ToastUtil.showSnackbar(actionButton, R.string.jm, -1);
                            return;
                        }
                        joinCall();
                    } else if (fromType == 2) {
                        startVoiceCall();
                    }
                }
                break;
        }
    }

    /**
     * Static entry point. The contact is looked up in one main-thread post and the dialog is
     * attached in a nested one. A voiceCallLimit of 0 shows snackbar ak3 instead of the dialog.
     */
    public static void showGroupCallDetails(final Activity activity, final String groupId, final int from, final int callType) {
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                ContactStore cs = ServiceLocator.getContactStore();
                if (cs == null) {
                    return;
                }
                final ContactEntry entry = cs.getContact(groupId);
                if (entry == null) {
                    return;
                }
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (entry.voiceCallLimit == 0) {
                            ToastUtil.showActivitySnackbar(activity, R.string.ak3, -1);
                            return;
                        }
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        attachFragment(activity, groupId, from,  callType, 1);
                    }
                });
            }
        });
    }

    private static void attachFragment(Activity parent, String groupId, int from, int callType, int flags) {
        // The parent must be an AppCompatActivity; otherwise the cast throws ClassCastException.
        AppCompatActivity cat = (AppCompatActivity) parent;
        if (cat == null || cat.isFinishing()) {
            return;
        }
        if (TextUtils.isEmpty(groupId)) {
            return;
        }

        // The bundle keys match those read back in onCreateView.
        Bundle args = new Bundle();
        args.putString("dalveno.extra.group_id", groupId);
        args.putInt("dalveno.extra.from", from);
        args.putInt("dalveno.extra.call_type", callType);

        GroupCallDetailFragment fragment = new GroupCallDetailFragment();
        fragment.setArguments(args);

        FragmentManager manager = cat.getSupportFragmentManager();
        Fragment current = manager.findFragmentByTag(FRAGMENT_TAG);
        FragmentTransaction transaction = manager.beginTransaction();
        // Any fragment already under FRAGMENT_TAG is passed to the same transaction that adds the
        // new one. Both changes are applied by the single commitAllowingStateLoss() call, so at most one fragment stays
        // under the tag.
        if (current != null) {
            Logger.info("remove old fragment!");
            transaction.remove(current);
        }
        transaction.add(fragment, FRAGMENT_TAG);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Guards every update posted from a background thread. E() nulls hostActivity and views, and
     * isAdded() and isDetached() must also pass.
     */
    private boolean isActive() {
        return hostActivity != null && !hostActivity.isFinishing() && isAdded() && !isDetached();
    }

    /**
     * Popup menu whose close also clears the fragment's weak reference, so the observer does not
     * close it again.
     */
    class GroupPopupMenu extends MenuBuilder {
        GroupPopupMenu(Context context) {
            super(context);
        }
        @Override
        public void close() {
            Logger.info("close top popup menu");
            super.close();
            if (popupMenuRef != null) {
                popupMenuRef.clear();
            }
        }
    }
}
