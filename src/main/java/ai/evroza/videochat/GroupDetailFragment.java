/*
 * Drives a group-detail screen: a RecyclerView whose adapter gets a header of setting rows and a
 * footer with the member count and an exit action. onCreateView builds the rows and submits a
 * startup task that reads the group contact, avatar and top-chat flag, then posts the view changes
 * back through postToUi. loadGroupSettings fetches member-limit choices and the member list, and
 * onResume re-reads the member limit and the user's in-group name. Adapter changes and
 * group-notice broadcasts are batched through uiHandler messages before the count or notice is
 * redrawn. Clicks run store or API work off the UI thread and hop back to update views, and
 * teardown releases the adapter, listeners and dialogs.
 */
package ai.evroza.videochat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.GroupNoticeEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.tool.InstantGroupEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoShowIconActivity;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Shows the group named by the "dalveno_extra_group_id" argument, receives store callbacks through
 * onResult, and handles every row tap in one onClick that tells the source apart by view identity.
 */
public class GroupDetailFragment extends BaseContainerFragment implements ResultCallback, View.OnClickListener {

    /**
     * Feeds memberCount and the add-members extras. It is set to null at the end of onDestroy, so
     * the later readers check it for null first.
     */
    private GroupMemberPreviewAdapter memberAdapter;
    /**
     * Key for every store lookup, API call and broadcast filter on this page. It is set once from
     * the arguments and may be null when no arguments were passed.
     */
    private String groupId;
    private RecyclerView memberList;
    private TextView textNotice;
    private View rowTopChat;
    private View rowEditName;
    private TextView textExitGroup;
    private TextView textAdminHint;
    private TextView textAdminAction;
    private TextView textGroupName;
    private TextView textMemberCount;
    private View rowBlackList;
    private View rowMuteNotification;
    private View rowF2fInvite;
    private View rowInviteSettings;
    private View rowQrCode;
    private View rowShare;
    private View rowShareExtra;
    private View rowManageMembers;
    private View rowAnnouncement;
    private View rowGroupSettings;
    private View rowGroupAdmin;

    /**
     * Member-limit choices filled by loadGroupSettings. While this is empty, showMemberLimitDialog
     * returns without showing anything.
     */
    private int[] memberIds = new int[0];

    private Dialog leaveDialog;
    private Bundle args;
    /**
     * Stays true unless the arguments hold an empty group id. presentDefault only plays the
     * pageFinish animation while it is true.
     */
    private boolean isFromChat = true;

    private ImageView imageAvatar;
    private TextView textAnnouncement;
    private TextView textTitle;
    private View viewTitleSpacer;
    private SwitchCompat switchMute;
    private SwitchCompat switchTopChat;
    private TextView textAddMembers;
    private View dividerAddMembers;
    private View dividerAnnouncement;
    private TextView textMemberLoadCount;
    private ProgressBar progressLoading;
    /**
     * Computed in the startup task and later passed as the user-identity extra when joining an
     * instant group. It is false until that task runs.
     */
    private boolean isAdmin;

    /**
     * The share dialog and the exit confirmation are kept in fields so onDestroy can dismiss
     * whichever is still open.
     */
    private InviteGroupFragment shareDialog = null;
    private ConfirmDialog exitDialog = null;

    /**
     * Holds the loading dialog shown during a mute toggle. showProgressDialog replaces it, and
     * toggleMute's final step clears it.
     */
    private ProgressDialog progressDialog = null;


    /**
     * Message 1 redraws the member count and message 2 redraws the group notice. Other codes are
     * ignored.
     */
    private TaskQueue uiHandler = new TaskQueue(this) {
        @Override
        public void onMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshMemberCount();
                    break;
                case 2:
                    refreshNotice();
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Each adapter change cancels a pending message 1 and queues a new one 350 ms out. A burst of
     * changes 100 ms apart therefore yields one count refresh, 350 ms after the last change.
     */
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            // Nothing is scheduled once the page is gone, so a late adapter update cannot touch
            // detached views.
            if (isActivityGone()) return;
            uiHandler.cancelMessage(1);
            uiHandler.sendEmptyMessageDelayed(1, 350);
        }
    };
    /**
     * Filled by exitGroup and read there to decide whether the instant-group waiting room also has
     * to be left.
     */
    private AppSettings instantGroupManager;
    private InstantGroupEntry instantGroupEntry;
    /**
     * Stays -1 until the first onResume. onPause only logs a stay time when this is positive.
     */
    private long enterTimeMillis = -1;

    /**
     * Set to true just before joinGroup runs from the face-to-face invite row, and sent as an
     * extra to InstantGroupCreateFragment.
     */
    private boolean joinFromDetailsPage;

    /**
     * Static, so it is shared by every instance of this fragment. It is written by
     * refreshMemberCount and compared with the member limit when the face-to-face invite row is
     * tapped. It is 0 until the first count refresh.
     */
    public static int memberCount;
    /**
     * Reacts only to the notice-changed action for this page's group id. The refresh goes through
     * the same cancel-then-delay pattern as the adapter observer, on message 2.
     */
    private final BroadcastHelper.IntentListener groupNoticeReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            if (intent == null) return;
            if ("dalveno.actions.ACTION_GROUP_NOTICE_CHANGED".equals(intent.getAction()) &&
                    intent.getStringExtra("extra.group.id").equals(groupId)) {
                if (isActivityGone()) return;

                uiHandler.cancelMessage(2);
                uiHandler.sendEmptyMessageDelayed(2, 350);
            }
        }
    };

    /**
     * Checks on the submitted task whether the group may be shown, and closes the page through
     * presentDefault if not. Otherwise it posts a UI step that reads the adapter's member count
     * into both count texts.
     */
    private void refreshMemberCount() {
        uiHandler.submit(new TaskCallback() {
            @Override
            public void execute() {
                boolean allowed = ContactHelper.checkContactAllowedWithToast(memberList, groupId, false);
                if (!allowed) {
                    presentDefault();
                    return;
                }
                uiHandler.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone()) return;

                        // A null adapter, which happens after onDestroy, counts as zero members.
                        memberCount = memberAdapter == null ? 0 : memberAdapter.getMemberCount();
                        // The same count is formatted into two strings: the footer add-members
                        // text and the header load-count text.
                        String countText = GroupDetailFragment.this.getString(R.string.a4w, new Object[]{String.valueOf(memberCount)});
                        textAddMembers.setText(countText);
                        textAddMembers.setVisibility(View.VISIBLE);
                        dividerAddMembers.setVisibility(View.VISIBLE);

                        countText = GroupDetailFragment.this.getString(R.string.a2f, new Object[]{String.valueOf(memberCount)});
                        textMemberLoadCount.setText(countText);
                        textMemberLoadCount.setVisibility(View.VISIBLE);

                        // The loading spinner is hidden and the field is set to null on the first
                        // refresh. Later refreshes skip this block.
                        if (progressLoading != null) {
                            progressLoading.clearAnimation();
                            progressLoading.setIndeterminate(false);
                            progressLoading.setIndeterminateDrawable(null);
                            progressLoading.setVisibility(View.GONE);
                            progressLoading = null;
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the latest notice on the submitted task and posts the result. With no notice, the text
     * is emptied and the view is hidden so no stale notice remains.
     */
    private void refreshNotice() {
        uiHandler.submit(new TaskCallback() {
            @Override
            public void execute() {
                final GroupNoticeEntry entry = ServiceLocator.getGroupNoticeManager().getLatestNotice(groupId);
                uiHandler.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone()) return;
                        if (entry != null) {
                            textNotice.setText(entry.content);
                            textNotice.setVisibility(View.VISIBLE);
                        } else {
                            textNotice.setText("");
                            textNotice.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        args = getArguments();
        if (args != null) {
            // An empty id clears isFromChat before presentDefault runs, so no pageFinish animation
            // plays for this early exit.
            groupId = args.getString("dalveno_extra_group_id");
            if (TextUtils.isEmpty(groupId)) {
                isFromChat = false;
                presentDefault();
            }
        }
        View view = inflater.inflate(R.layout.lj, container, false);
        imageAvatar = (ImageView) view.findViewById(R.id.amw);

        final AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.c9);
        textTitle = (TextView) view.findViewById(R.id.a0z);
        viewTitleSpacer = view.findViewById(R.id.amy);
        // Shrinks the title and its left padding while the app bar collapses
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Captured from the first offset callback and kept afterwards. It is the total scroll
            // range of the app bar.
            int max = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (max == -1) {
                    max = appBarLayout.getTotalScrollRange();
                }
                float start = ScreenUtils.dpToPxFloat(56);
                float end = ScreenUtils.dpToPxFloat(16);

                // verticalOffset runs from 0 when expanded to -max when collapsed, so off runs
                // from max down to 0. Within the last 140 px, off 140 gives text size 140/35+16 =
                // 20 with padding 16dp, off 70 gives size 18 with padding 56 - 0.5*40 = 36dp, and
                // off 0 gives size 16 with padding 56dp.
                int off = max + verticalOffset;
                if ((off >= 0) && (off <= 140)) {
                    // Integer division makes the size move in whole steps of 1. The value at off
                    // 140 equals the else branch's 20, so there is no jump at the boundary.
                    textTitle.setTextSize(off / 35 + 16);
                    viewTitleSpacer.setPadding((int) (start - (float) off / 140 * (start - end)), 0, 0, 0);
                } else {
                    textTitle.setTextSize(20);
                    viewTitleSpacer.setPadding((int) end, 0, 0, 0);
                }
            }
        });

        memberList = (RecyclerView) view.findViewById(R.id.afd);
        memberList.setNestedScrollingEnabled(false);
        // Bottom gap added under each member item by the decoration below. The header and footer
        // get none.
        final int itemBottomMargin = ScreenUtils.dpToPx(10);
        // The header and footer are inflated apart from the list and handed to the adapter through
        // setHeader and setFooter.
        final View headerView = inflater.inflate(R.layout.m0, container, false);

        // This row shows the latest group notice as its sub text, and tapping it opens the notice
        // list.
        rowBlackList = headerView.findViewById(R.id.a10);
        ((TextView)rowBlackList.findViewById(R.id.amr)).setText(R.string.a4d);

        textNotice = (TextView) rowBlackList.findViewById(R.id.ak_);
        // The notice is read synchronously while the view is built. Later changes arrive through
        // groupNoticeReceiver and refreshNotice.
        GroupNoticeEntry entry = ServiceLocator.getGroupNoticeManager().getLatestNotice(groupId);
        if (entry != null) {
            textNotice.setText(entry.content);
            textNotice.setVisibility(View.VISIBLE);
        } else {
            textNotice.setVisibility(View.GONE);
        }

        // Hidden until the startup task finds a positive certified tag. Its click listener is set
        // to null further down, so it reacts to no taps.
        rowAnnouncement = headerView.findViewById(R.id.a0m);
        TextView header = (TextView) rowAnnouncement.findViewById(R.id.amr);
        header.setText(R.string.amr);
        textAnnouncement = (TextView) rowAnnouncement.findViewById(R.id.ak_);
        dividerAnnouncement = headerView.findViewById(R.id.a0n);
        rowAnnouncement.setVisibility(View.GONE);
        dividerAnnouncement.setVisibility(View.GONE);

        // The settings row gets a fixed sub text. Its visibility follows isAdmin once the startup
        // task runs.
        rowGroupSettings = headerView.findViewById(R.id.a17);
        ((TextView) rowGroupSettings.findViewById(R.id.amr)).setText(R.string.amu);
        TextView subView = (TextView) rowGroupSettings.findViewById(R.id.ak_);
        subView.setText(R.string.amt);
        subView.setVisibility(View.VISIBLE);
        // Shown and hidden together with rowGroupSettings: both follow isAdmin and are both hidden
        // after a successful 1005 result.
        rowGroupAdmin = headerView.findViewById(R.id.a18);

        rowManageMembers = headerView.findViewById(R.id.a0t);
        ((TextView) rowManageMembers.findViewById(R.id.amr)).setText(R.string.b4o);

        // View.findViewById also matches the view it is called on, so the inner lookup returns
        // rowManageMembers itself. The text is that row's sub text, which later shows the
        // formatted member limit.
        textMemberCount = (TextView) rowManageMembers.findViewById(R.id.a0t).findViewById(R.id.ak_);

        rowEditName = headerView.findViewById(R.id.a0o);
        ((TextView) rowEditName.findViewById(R.id.amr)).setText(R.string.a3b);

        textGroupName = (TextView) rowEditName.findViewById(R.id.ak_);
        textGroupName.setVisibility(View.VISIBLE);

        rowMuteNotification = headerView.findViewById(R.id.aa_);
        ((TextView) rowMuteNotification.findViewById(R.id.amr)).setText(R.string.b48);

        // The switch neither takes clicks nor focus, so taps reach the row listener. The checked
        // state then changes only after the server call succeeds.
        switchMute = (SwitchCompat) rowMuteNotification.findViewById(R.id.aku);
        switchMute.setClickable(false);
        switchMute.setFocusable(false);

        rowTopChat = headerView.findViewById(R.id.ana);
        ((TextView) rowTopChat.findViewById(R.id.amr)).setText(R.string.ams);

        // Same as the mute switch: the row handles the tap and the switch is set from the store's
        // state afterwards.
        switchTopChat = (SwitchCompat) rowTopChat.findViewById(R.id.aku);
        switchTopChat.setClickable(false);
        switchTopChat.setFocusable(false);

        rowQrCode = headerView.findViewById(R.id.a16);
        ((TextView) rowQrCode.findViewById(R.id.amr)).setText(R.string.b4e);
        ((ImageView) rowQrCode.findViewById(R.id.a1z)).setImageResource(R.drawable.aw2);

        rowShare = headerView.findViewById(R.id.a2u);
        rowShareExtra = headerView.findViewById(R.id.a2v);
        ((TextView) rowShare.findViewById(R.id.amr)).setText(R.string.b4i);

        rowF2fInvite = headerView.findViewById(R.id.a0p);
        rowInviteSettings = headerView.findViewById(R.id.a0q);

        // The face-to-face invite row has its own action and hint texts instead of the shared
        // title and sub-text ids.
        textAdminAction = (TextView) rowF2fInvite.findViewById(R.id.a1o);
        textAdminHint = (TextView) rowF2fInvite.findViewById(R.id.a1n);
        textAdminAction.setText(R.string.a5h);
        textAdminHint.setText(R.string.a5k);

        // Starts as the count string for "0" with the spinner visible, until refreshMemberCount
        // replaces both.
        textMemberLoadCount = (TextView) headerView.findViewById(R.id.a0w);
        textMemberLoadCount.setVisibility(View.VISIBLE);
        String countText = getString(R.string.a2f, new Object[]{"0"});
        textMemberLoadCount.setText(countText);
        progressLoading = (ProgressBar) headerView.findViewById(R.id.a0y);

        final View footerView = inflater.inflate(R.layout.lz, container, false);
        textAddMembers = (TextView) footerView.findViewById(R.id.a9t);
        dividerAddMembers = footerView.findViewById(R.id.a9u);
        // The add-members entry and its divider stay hidden until the first count refresh shows
        // them.
        textAddMembers.setVisibility(View.GONE);
        dividerAddMembers.setVisibility(View.GONE);

        textExitGroup = (TextView) footerView.findViewById(R.id.aeo);

        // All these views share one listener, and onClick tells them apart by reference
        // comparison.
        rowMuteNotification.setOnClickListener(this);
        rowTopChat.setOnClickListener(this);
        imageAvatar.setOnClickListener(this);
        rowBlackList.setOnClickListener(this);

        rowQrCode.setOnClickListener(this);
        rowShare.setOnClickListener(this);
        rowF2fInvite.setOnClickListener(this);
        rowEditName.setOnClickListener(this);
        textAddMembers.setOnClickListener(this);
        textExitGroup.setOnClickListener(this);
        rowManageMembers.setOnClickListener(this);
        rowAnnouncement.setOnClickListener(null);
        rowGroupSettings.setOnClickListener(this);

        // The adapter shares uiHandler with this page and is bound to the same group id.
        memberAdapter = new GroupMemberPreviewAdapter(getActivity(), this, uiHandler, groupId);
        memberAdapter.setHeader(headerView);
        memberAdapter.setFooter(footerView);

        // The observer is removed again in onDestroy before the adapter is released.
        memberAdapter.registerAdapterDataObserver(adapterObserver);
        memberList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Header and footer get no bottom offset. Every other child gets itemBottomMargin.
                if (outRect == null) return;
                if (view == footerView || view == headerView) {
                    outRect.bottom = 0;
                } else {
                    outRect.bottom = itemBottomMargin;
                }
            }
        });
        memberList.setAdapter(memberAdapter);

        LinearLayoutManager llm = new LinearLayoutManager(activity);
        memberList.setLayoutManager(llm);

        // Returns early if the activity is gone, or if the contact store has no entry for the
        // group; in that case the page closes. Otherwise it reads the avatar, admin flag, top-chat
        // flag and certification, posts the view updates, and only then registers the notice
        // receiver.
        uiHandler.submit(new TaskCallback() {
            @Override
            public void execute() {
                Activity activity = GroupDetailFragment.this.activity;
                if (activity == null) activity = GroupDetailFragment.this.getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                ContactStore contactStore = ServiceLocator.getContactStore();
                if (contactStore != null && !isActivityGone()) {
                    // Registers this fragment for contact-store callbacks, which arrive in
                    // onResult. The registration is undone in onResult, onDestroyView and
                    // onDestroy.
                    contactStore.registerListener(GroupDetailFragment.this, 57);
                }
                // Admin rights hold when ContactHelper reports the group id as the current user or
                // as one of the current user's contacts.
                isAdmin = ContactHelper.isCurrentUser(groupId) || ContactHelper.isCurrentUserContact(groupId);
                final Bitmap face = contactStore == null ? null : contactStore.getFaceThumb(groupId);
                final ContactEntry contact = contactStore != null ? contactStore.getContact(groupId) : null;

                if (contact == null) {
                    presentDefault();
                    return;
                }
                MessageStore messageStore = ServiceLocator.getMessageStore();
                // A missing message store counts as not a top chat.
                final boolean topChat = messageStore != null && messageStore.isTopChat(groupId);
                final String title = contact.getMaskedDisplayName();
                final int certifiedTag = contact.certified;
                final String certifiedReason = contact.certifiedReason;
                uiHandler.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        // The activity is checked again because it may have finished between the
                        // task and this posted step.
                        Activity activity = GroupDetailFragment.this.getActivity();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        // Four rows are shown only to admins: settings, admin, face-to-face invite
                        // and invite settings.
                        rowGroupSettings.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
                        rowGroupAdmin.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
                        rowF2fInvite.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
                        rowInviteSettings.setVisibility(isAdmin ? View.VISIBLE : View.GONE);

                        // The mute switch mirrors the contact's pinned flag, the same flag
                        // toggleMute flips on the server.
                        setMuteChecked(contact.pinned);
                        imageAvatar.setImageBitmap(face);

                        switchTopChat.setChecked(topChat);
                        textTitle.setText(title);

                        // A positive certified tag puts the matching icon in the right-hand slot
                        // of the title and reveals the announcement row. The certification reason
                        // is shown only when it is non-empty.
                        if (certifiedTag > 0) {
                            Drawable drawable = GroupDetailFragment.this.activity.getResources().getDrawable(ContactHelper.getCertifiedIcon(certifiedTag));
                            textTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                            rowAnnouncement.setVisibility(View.VISIBLE);
                            dividerAnnouncement.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(certifiedReason)) {
                                textAnnouncement.setText(certifiedReason);
                                textAnnouncement.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // With no certification the title drawable is cleared and the
                            // announcement row is hidden, so nothing carries over from an earlier
                            // state.
                            textTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            rowAnnouncement.setVisibility(View.GONE);
                            dividerAnnouncement.setVisibility(View.GONE);
                        }

                    }
                });

                // Reached only after a contact was found. The matching unregister is in onDetach.
                BroadcastHelper.register(groupNoticeReceiver, "dalveno.actions.ACTION_GROUP_NOTICE_CHANGED");
            }
        });

        loadGroupSettings();

        // Action 1 in the arguments opens the share dialog right away.
        if (args != null && 1 == args.getInt("dalveno_extra_action", -1)) {
            showShareDialog();
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BroadcastHelper.unregister(groupNoticeReceiver);
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar yctb) {
        super.setupTitleBar(activity, appBarLayout, yctb);
        yctb.setNavigationIcon(R.drawable.ah1);
        yctb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
        setTitleBarColor(R.color.gx);
    }

    @Override
    public void onResult(int apiId, int result, final String[] param) {
        if (apiId == 1 &&
                result == 1 &&
                param != null && Arrays.asList(param).contains(groupId)) {

            // The store is read on the calling thread, and only the view changes are posted to the
            // UI thread.
            ContactStore lxcs = ServiceLocator.getContactStore();
            if (lxcs == null) return;
            ContactEntry entry = lxcs.getContact(groupId);
            if (entry == null) return;

            final String name = entry.getMaskedDisplayName();
            final String verification = entry.groupVerification;
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (textTitle != null) {
                        textTitle.setText(name);
                    }
                    // The stored verification mode decides whether the share rows show. An empty
                    // mode leaves them as they are.
                    updateAdminVisibility(verification);
                }
            });
        } else if (apiId == 32 &&
                result == 3 &&
                param != null && Arrays.asList(param).contains(groupId)) {

            ContactStore lxcs = ServiceLocator.getContactStore();
            final Bitmap bitmap = lxcs == null ? null : lxcs.getFaceThumb(groupId);
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != imageAvatar) {
                        imageAvatar.setImageBitmap(bitmap);
                    }
                }
            });
        }
        // This check does not look at the result or params, so any callback with these ids
        // refreshes the member preview.
        if (memberAdapter != null && (apiId == 1 ||
                apiId == 8 ||
                apiId == 16)) {

            memberAdapter.scheduleRefresh();
        }
        // A callback that arrives after the page is gone removes this listener from the store on a
        // background thread.
        if (isActivityGone()) {
            ThreadUtils.runAsync(new Runnable() {
                @Override
                public void run() {
                    ContactStore contactStore = ServiceLocator.getContactStore();
                    if (contactStore != null) {
                        contactStore.unregisterListener(GroupDetailFragment.this);
                    }
                }
            });
        }
    }

    private void setMuteChecked(boolean checked) {
        switchMute.setChecked(checked);
    }

    /**
     * Runs on its own thread. It builds the name the current user carries in this group and
     * fetches the member limit from the server when it is still -1, then posts both to the header.
     */
    private void refreshGroupProfile() {
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                ContactStore contactStore = ServiceLocator.getContactStore();
                if (contactStore == null) return;
                final ContactEntry contact = contactStore.getContact(groupId);
                UserProfileManager accountStore = ServiceLocator.getAccountStore();
                ContactEntry owner = accountStore == null ? null : accountStore.getSelfContact();
                String name = "";
                if (owner != null && contact != null) {
                    // The group's remark for the owner's account is used only when the owner has
                    // no custom name. For example, with an empty customName and a remark "Team
                    // lead" stored under the owner's account, "Team lead" is shown; otherwise
                    // owner.getName() is used.
                    if (contact.remarkMap != null && TextUtils.isEmpty(owner.customName)) {
                        name = contact.remarkMap.get(owner.account);
                    }
                    if (TextUtils.isEmpty(name)) {
                        name = owner.getName();
                    }
                }
                // The member limit is not known yet; fetch it with the group profile
                if (contact != null && contact.memberLimit == -1) {
                    LoginEntry login = ServiceLocator.getAccountStore().getLoginEntry();
                    ContactEntry entry = null;
                    try {
                        // If the call throws, entry stays null and the stored limit keeps its
                        // value of -1.
                        entry = GroupApi.getGroupProfile(login, groupId);
                    } catch (ApiException e) {
                        FileLogger.errorWithThrowable("[jd] get group profile failed!!!", e);
                    }

                    if (entry != null) {
                        // Only the limit is copied from the fetched profile into the stored
                        // contact. Saving it means later resumes skip this fetch.
                        contact.memberLimit = entry.memberLimit;
                        contactStore.saveContact(contact);
                    }
                }

                // Without a stored contact nothing is posted, so the limit text and name row keep
                // their previous values.
                if (contact != null) {
                    final String finalName = name;
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityGone()) return;
                            // The stored limit, formatted as text, is shown in the manage-members
                            // sub text.
                            String memberLimit = GroupDetailFragment.this.getString(R.string.b4p, new Object[]{String.valueOf(contact.memberLimit)});
                            textMemberCount.setText(memberLimit);
                            textMemberCount.setVisibility(View.VISIBLE);
                            textGroupName.setText(finalName);
                            updateAdminVisibility(contact.groupVerification);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Only "only_admin" hides the two share rows, and any other non-empty mode shows them. An
     * empty or null mode leaves their visibility unchanged.
     */
    private void updateAdminVisibility(String verification) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (!TextUtils.isEmpty(verification)) {
            if ("only_admin".equals(verification)) {
                rowShare.setVisibility(View.GONE);
                rowShareExtra.setVisibility(View.GONE);
            } else {
                rowShare.setVisibility(View.VISIBLE);
                rowShareExtra.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshGroupProfile();

        enterTimeMillis = SystemClock.elapsedRealtime();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (enterTimeMillis > 0) {
            final long elapsed = SystemClock.elapsedRealtime() - enterTimeMillis;
            ThreadUtils.runAsync(new Runnable() {
                @Override
                public void run() {
                    Analytics.logAlternateEventWithParam(AppContext.getContext(), "stayTimeKeys",
                            "Group_MessageDetail", String.valueOf(elapsed));
                }
            });
        }
    }

    @Override
    public void onClick(final View view) {
        if (view == textAddMembers) {
            Bundle extra = new Bundle();
            extra.putString("extra.group.id", groupId);
            extra.putBoolean("extra.editmode", false);
            if (memberAdapter != null) {
                // The delete and add permissions come from the adapter. With a null adapter these
                // extras are left out of the bundle.
                extra.putBoolean("extra.can_del", memberAdapter.isAdminMode());
                extra.putBoolean("extra.can_add", memberAdapter.canAddMembers());
            }
            DalvenoContainerActivity.startFragment(activity, GroupMemberListFragment.class, extra, 1);
        } else if (view == rowBlackList) {
            ThreadUtils.runInWorker(new Runnable() {

                @Override
                public void run() {
                    if (!ContactHelper.checkContactAllowed(view, groupId)) return;
                    // Whether the user may manage notices is decided here on the worker and passed
                    // to the notice list.
                    boolean admin = GroupNoticeUtils.canManageNotice(groupId);
                    NoticeListFragment.open(activity, groupId, admin);
                }
            });
        } else if (view == rowEditName) {
            ThreadUtils.runInWorker(new Runnable() {
                @Override
                public void run() {
                    if (!ContactHelper.checkContactAllowed(view, groupId)) return;
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Bundle b = new Bundle();
                            b.putString("evbenex.extra_groupid", groupId);
                            b.putBoolean("extra.allow_empty", true);
                            // The current text of the name row is handed over as the starting
                            // value, and extra_action 1 goes with it.
                            b.putString("extra.name", textGroupName.getText().toString());
                            b.putInt("extra_action", 1);

                            DalvenoContainerActivity.startFragment(activity, GroupProfileFragment.class, b, 1);
                        }
                    });
                }
            });
        } else if (view == textExitGroup) {
            showExitConfirm();
        } else if (view == rowMuteNotification) {
            ThreadUtils.runInWorker(new Runnable() {
                @Override
                public void run() {
                    if (!ContactHelper.checkContactAllowed(view, groupId)) return;
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Run on the UI thread because toggleMute shows snackbars and a
                            // progress dialog and disables the row.
                            toggleMute();
                        }
                    });
                }
            });
        } else if (view == rowTopChat) {
            ThreadUtils.runInWorker(new Runnable() {
                @Override
                public void run() {
                    MessageStore messageStore = ServiceLocator.getMessageStore();
                    if (messageStore == null) return;
                    // Flips the top-chat flag in the message store, then reads it again. The
                    // switch thus shows what the store holds rather than an assumed flip.
                    if (messageStore.isTopChat(groupId)) {
                        messageStore.removeTopChat(groupId);
                    } else {
                        messageStore.setTopChat(groupId);
                    }
                    final boolean isTopChat = messageStore.isTopChat(groupId);
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switchTopChat.setChecked(isTopChat);
                        }
                    });
                }
            });
        } else if (view == rowQrCode) {
            GroupShareHelper.showGroupQrCode(getActivity(), groupId, "normalgroup");
        } else if (view == rowShare) {
            ThreadUtils.runInWorker(new Runnable() {
                @Override
                public void run() {
                    if (!ContactHelper.checkContactAllowed(view, groupId)) return;
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showShareDialog();
                        }
                    });
                }
            });
        } else if (view == imageAvatar) {
            Intent intent = new Intent(activity, DalvenoShowIconActivity.class);
            intent.putExtra("extra_string_account", groupId);
            startActivity(intent);
            PageAnimation.pageFinishRight(activity);
        } else if (view == rowManageMembers) {
            // Only admins reach the limit picker, and for anyone else the tap does nothing. The
            // current limit comes from the stored contact.
            ThreadUtils.runInWorker(new Runnable() {
                @Override
                public void run() {
                    if (!ContactHelper.checkContactAllowed(view, groupId)) return;
                    ContactStore contactStore = ServiceLocator.getContactStore();
                    if (contactStore == null) return;
                    ContactEntry contact = contactStore.getContact(groupId);
                    if (contact == null) return;
                    final int limit = contact.memberLimit;
                    boolean admin = ContactHelper.isCurrentUser(groupId) || ContactHelper.isCurrentUserContact(groupId);
                    if (admin) {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Activity activity = GroupDetailFragment.this.getActivity();
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }
                                showMemberLimitDialog(activity, limit);
                            }
                        });
                    }
                }
            });
        } else if (view == rowGroupSettings) {
            // The settings screen is opened for result with request code 1005. Any Throwable while
            // opening is only logged, so the tap cannot crash the page.
            try {
                Bundle extras = new Bundle();
                extras.putString("dalveno_extra_group_id", groupId);
                DalvenoContainerActivity.startFragmentForResult(getActivity(), GroupSettingFragment.class, extras, 1005, 1);
            } catch (Throwable e) {
                FileLogger.info("failed open group settings");
            }
        } else if (view == rowF2fInvite) {
            // Inviting is allowed when the group's verification mode is empty or
            // "all_request_allowed". Joining then needs memberCount below the limit: 49 members
            // with a limit of 50 proceeds, and 50 with 50 shows the full-group message with the
            // limit.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (uiHandler == null) return;
            uiHandler.submit(new TaskCallback() {
                @Override
                public void execute() {
                    boolean canInviteToJoin = false;
                    ContactStore contactStore = ServiceLocator.getContactStore();
                    ContactEntry entry = null;
                    if (contactStore != null) {
                        entry = contactStore.getContact(groupId);
                        if (entry != null) {
                            if (TextUtils.isEmpty(entry.groupVerification) ||
                                    "all_request_allowed".equals(entry.groupVerification)) {
                                canInviteToJoin = true;
                            }
                        }
                    }
                    // The analytics event is logged on every tap of this row, whatever the
                    // outcome.
                    Analytics.logAlternateEventWithParam(AppContext.getContext(), "f2finviteintogrp_mng",
                            "btn_f2finviteintogrp_click", "btn_grpdetail_click");
                    final ContactEntry finalEntry = entry;
                    final boolean finalCanInviteToJoin = canInviteToJoin;
                    uiHandler.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }
                            if (finalCanInviteToJoin) {
                                if (finalEntry != null) {
                                    // memberCount is the static value from the last count refresh,
                                    // or 0 if none has run yet.
                                    if (memberCount < finalEntry.memberLimit) {
                                        joinFromDetailsPage = true;
                                        joinGroup();
                                    } else {
                                        String text = GroupDetailFragment.this.getString(R.string.b3h, new Object[]{String.valueOf(finalEntry.memberLimit)});
                                        SnackbarUtils.showSnackbar(activity, text, -1);
                                    }
                                }
                            } else {
                                SnackbarUtils.showSnackbar(activity, R.string.a5i, -1);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Either fine or coarse location permission is enough to open the instant-group create screen.
     * Without both, a fine-location request with code 32769 is made instead.
     */
    private void joinGroup() {
        if (PermissionHelper.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || PermissionHelper.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            Bundle b3 = new Bundle();
            b3.putBoolean("evbenex.extra_join_group", true);
            b3.putString("evbenex.extra_groupid", groupId);
            b3.putBoolean("evbenex.extra_user_identity", isAdmin);
            b3.putBoolean("evbenex.extra_group_details_page_join_group", joinFromDetailsPage);
            DalvenoContainerActivity.startFragment(activity, InstantGroupCreateFragment.class, b3, 1);

        } else {
            PermissionChecker3.requestFineLocationFragment(GroupDetailFragment.this, 32769);
        }
    }

    /**
     * Offers the loaded limit choices with the current limit preselected. Picking the same value
     * does nothing, and a lower value is applied at once. A higher value needs confirmation: going
     * from 200 to 500 shows a confirm dialog with "500", and only its positive button applies the
     * change.
     */
    private void showMemberLimitDialog(final Activity activity, final int memberLimit) {
        if (memberIds == null || memberIds.length == 0) return;
        final NumberPickerDialog picker = new NumberPickerDialog(getActivity(), memberIds, memberLimit);
        picker.setOnValueSelectedListener(new NumberPickerDialog.OnValueSelectedListener() {
            @Override
            @SuppressLint("StringFormatInvalid")
            public void onValueSelected(int cIdx, final int value) {
                if (value == memberLimit) return;
                if (value > memberLimit) {
                    final ConfirmDialog dialog = new ConfirmDialog(activity);
                    dialog.setMessage(activity.getString(R.string.a2m, "" + value));
                    dialog.setNegativeButton(R.string.bb, null);
                    dialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateMemberLimit(value);
                        }
                    });

                    DialogUtils.showDialog(dialog);
                } else {
                    updateMemberLimit(value);
                }
                // The picker is closed after a choice, so any confirmation dialog stays open on
                // its own.
                DialogUtils.dismissDialog(picker);
            }
        });
        DialogUtils.showDialog(picker);
    }

    /**
     * Checks connectivity and then sets the limit on a background task. Only a successful call
     * updates the stored contact and the manage-members text; on failure the store is left
     * untouched.
     */
    private void updateMemberLimit(final int limit) {
        if (!NetworkMonitor.isConnected()) {
            SnackbarUtils.showSnackbar(rowManageMembers, R.string.ft, -1);
            return;
        }
        ThreadUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                LoginEntry loginEntry = ServiceLocator.getAccountStore().getLoginEntry();
                // Without a valid login the task ends silently, with no message.
                if (loginEntry == null || !loginEntry.isValid()) return;
                boolean success = false;
                try {
                    success = GroupApi.setMemberLimit(loginEntry, groupId, limit);
                } catch (ApiException e) {
                    // Error codes -13 and 807 share one message, 830 has its own, and any other
                    // code gets a generic message.
                    if (e.errorCode == -13 || e.errorCode == 807) {
                        SnackbarUtils.showSnackbar(rowManageMembers, R.string.a40, -1);
                    } else if (e.errorCode == 830) {
                        SnackbarUtils.showSnackbar(rowManageMembers, R.string.v5, -1);
                    } else {
                        SnackbarUtils.showSnackbar(rowManageMembers, R.string.b4q, -1);
                    }
                }
                if (success) {
                    ContactStore contactStore = ServiceLocator.getContactStore();
                    if (contactStore == null) return;
                    ContactEntry contact = contactStore.getContact(groupId);
                    if (contact == null) return;
                    contact.memberLimit = limit;
                    contactStore.saveContact(contact);
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = GroupDetailFragment.this.getActivity();
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }
                            String memberLimit = GroupDetailFragment.this.getString(R.string.b4p, new Object[]{String.valueOf(limit)});
                            textMemberCount.setText(memberLimit);
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads the member-limit choices into memberIds first. Only when the group is in the user's
     * groups list does it then refresh members, profile, notice, join verification and owner, and
     * schedule an adapter refresh.
     */
    private void loadGroupSettings() {
        uiHandler.submit(new TaskCallback() {
            @Override
            public void execute() {
                LoginEntry loginEntry = ServiceLocator.getAccountStore().getLoginEntry();
                if (loginEntry == null || !loginEntry.isValid()) return;
                try {
                    GroupApi.LimitList list = GroupApi.getMemberLimitOptions(loginEntry);
                    if (list != null) {
                        memberIds = list.limits;
                    }
                } catch (ApiException e) {
                    e.printStackTrace();
                }

                // Read once into a local for the rest of this task.
                String groupId = GroupDetailFragment.this.groupId;
                ContactStore contactStore = ServiceLocator.getContactStore();
                if (contactStore != null && contactStore.isInGroupsList(groupId)) {
                    LinkedList<String> members = new LinkedList<>();
                    try {
                        int total = GroupApi.fetchGroupMembers(loginEntry, groupId, members);
                        // Stored members are replaced only when the fetch reports a non-negative
                        // total and returns names. A failed or empty fetch keeps the current list.
                        if (total >= 0 && !members.isEmpty()) {
                            contactStore.replaceGroupMembers(groupId, members);
                        }
                    } catch (ApiException ignored) {

                    }
                    // These refreshes run even when the member fetch threw, because that exception
                    // is swallowed.
                    contactStore.refreshGroupFromServer(groupId);
                    contactStore.refreshGroupNotice(groupId);
                    contactStore.refreshGroupJoinVerification(groupId);
                    contactStore.refreshGroupOwner(groupId);

                    uiHandler.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            GroupMemberPreviewAdapter adapter = memberAdapter;
                            if (adapter == null) return;
                            adapter.scheduleRefresh();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != -1) return;
        switch (requestCode) {
            case 1004:
                if (data.getBooleanExtra("evbenex.group.black.list", false)) {
                    SnackbarUtils.showSnackbar(memberList, R.string.a2n, -1);
                }
                break;
            case 1005:
                rowGroupSettings.setVisibility(View.GONE);
                rowGroupAdmin.setVisibility(View.GONE);

                SnackbarUtils.showSnackbar(activity, R.string.a4p, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a new share dialog on each call, which replaces the stored reference used by
     * onDestroy.
     */
    private void showShareDialog() {
        shareDialog = new InviteGroupFragment();

        Bundle bundle = new Bundle();
        bundle.putString("extra_group_id", groupId);
        shareDialog.setArguments(bundle);
        shareDialog.show(activity.getSupportFragmentManager(), "GroupShareDialog");
    }

    /**
     * Needs connectivity. It disables the mute row and shows a progress dialog, then runs
     * applyToggle on the task queue. The finally block re-enables the row and closes the dialog on
     * every path through applyToggle, including exceptions.
     */
    private void toggleMute() {
        if (!NetworkMonitor.isConnected()) {
            SnackbarUtils.showSnackbar(memberList, R.string.b49, -1);
            return;
        }
        rowMuteNotification.setEnabled(false);
        showProgressDialog();

        uiHandler.submit(new TaskCallback() {
            @Override
            public void execute() {
                try {
                    applyToggle();
                } finally {
                    uiHandler.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = GroupDetailFragment.this.activity;
                            // The cleanup is skipped when the activity is gone or finishing,
                            // leaving the row disabled.
                            if (activity != null && !activity.isFinishing()) {
                                DialogUtils.dismissDialog(progressDialog);
                                progressDialog = null;
                                rowMuteNotification.setEnabled(true);
                            }
                        }
                    });
                }
            }

            // The group must be in the store. An invalid login gets one loginWithoutRelogin
            // attempt and is then re-read; if it is still invalid, a message is shown. The server
            // is sent the inverse of the stored pinned flag, and only a successful call saves it
            // and updates the switch.
            private void applyToggle() {
                if (!ServiceLocator.getContactStore().containsGroup(groupId)) {
                    SnackbarUtils.showSnackbar(memberList, R.string.b3p, -1);
                    return;
                }

                LoginEntry loginEntry = ServiceLocator.getAccountStore().getLoginEntry();
                if (loginEntry == null || !loginEntry.isValid()) {
                    LoginManager.peekInstance().loginWithoutRelogin();
                }
                loginEntry = ServiceLocator.getAccountStore().getLoginEntry();
                if (loginEntry == null || !loginEntry.isValid()) {
                    SnackbarUtils.showSnackbar(memberList, R.string.fu, -1);
                    return;
                }
                final ContactEntry contactEntry = ServiceLocator.getContactStore().getContact(groupId);
                // The new state is the inverse of the stored one: stored false sends true, and on
                // success the switch becomes checked.
                final boolean pinned = !contactEntry.pinned;
                boolean success = false;
                try {
                    success = GroupApi.setGroupMuted(loginEntry, groupId, pinned);
                } catch (ApiException e) {
                    FileLogger.info(e.getMessage(), e);
                    // Error -14 reuses the not-in-group message and -3 the login message. Other
                    // codes, and a false result, show the generic failure.
                    if (e.errorCode == -14) {
                        SnackbarUtils.showSnackbar(memberList, R.string.b3p, -1);
                    } else if (e.errorCode == -3) {
                        SnackbarUtils.showSnackbar(memberList, R.string.fu, -1);
                    } else {
                        SnackbarUtils.showSnackbar(memberList, R.string.b49, -1);
                    }
                    return;
                }
                if (!success) {
                    SnackbarUtils.showSnackbar(memberList, R.string.b49, -1);
                    return;
                }

                contactEntry.pinned = pinned;
                ServiceLocator.getContactStore().saveContact(contactEntry);
                uiHandler.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone()) return;
                        setMuteChecked(pinned);
                    }
                });
            }
        });
    }

    /**
     * Closes any earlier loading dialog before making a new one. The new dialog cannot be
     * cancelled, so back cannot remove it while the mute call runs.
     */
    private Dialog showProgressDialog() {
        DialogUtils.dismissDialog(progressDialog);
        progressDialog = null;

        progressDialog = new LoadingDialog(activity);
        progressDialog.setMessage(getString(R.string.b4_));
        progressDialog.setCancelable(false);

        progressDialog.show();
        return progressDialog;
    }

    /**
     * Replaces any earlier confirmation. The warning button starts exitGroup and logs an analytics
     * event on a background thread, and the negative button only closes the dialog.
     */
    private void showExitConfirm() {
        DialogUtils.dismissDialog(exitDialog);
        exitDialog = new ConfirmDialog(activity, getString(R.string.b44));
        exitDialog.setWarningButton(R.string.b4h, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitGroup();
                ThreadUtils.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        Analytics.logNetworkEventWithParam("GroupAction", "ExitGroup", "Myself");
                    }
                });

            }
        });
        exitDialog.setNegativeButton(R.string.bb, null);
        exitDialog.show();
    }

    /**
     * Needs connectivity. It shows a reused progress dialog and leaves the group on a background
     * thread. Error 830 gets its own message, while other API errors leave result false and reach
     * the generic failure message.
     */
    private void exitGroup() {
        if (!NetworkMonitor.isConnected()) {
            SnackbarUtils.showSnackbar(textExitGroup, R.string.ft, -1);
            return;
        }
        // The progress dialog is created once and reused. dismissLeaveDialog sets it to null after
        // dismissing it, so a later exit creates a new one.
        if (leaveDialog == null) {
            leaveDialog = DialogHelper.createProgressDialog(activity, getString(R.string.b45));
        }

        leaveDialog.show();
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                LoginEntry loginEntry = ServiceLocator.getAccountStore().getLoginEntry();
                if (loginEntry == null) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLeaveDialog();
                        }
                    });
                    SnackbarUtils.showSnackbar(textExitGroup, R.string.b3j, -1);
                    return;
                }
                boolean result = false;
                try {
                    result = GroupApi.leaveGroup(loginEntry, groupId);
                } catch (ApiException e) {
                    if (e.errorCode == 830) {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isActivityAlive()) return;
                                dismissLeaveDialog();
                                SnackbarUtils.showSnackbar(textExitGroup, R.string.v5, -1);
                            }
                        });
                        return;
                    }
                }
                instantGroupManager = ServiceLocator.getAppSettings();
                if (instantGroupManager != null) {
                    instantGroupEntry = instantGroupManager.getInstantGroupEntry();
                }
                // The instant-group waiting room is left only after a successful leave, and only
                // when the stored entry has both a group id and a room id and belongs to this group.
                if (result && instantGroupEntry != null &&
                        instantGroupEntry.groupId != null && instantGroupEntry.roomId != null &&
                        IdUtils.formatHid(instantGroupEntry.groupId).equals(groupId) &&
                        loginEntry != null && loginEntry.isValid()) {
                    // A failure to leave the waiting room is only logged. The group exit still
                    // counts as a success.
                    try {
                        GroupApi.leaveInstantGroupWaitingRoom(loginEntry, instantGroupEntry.groupId, instantGroupEntry.roomId);
                    } catch (ApiException e) {
                        e.printStackTrace();
                        FileLogger.info("leaveGroup leaveFromInstantGroupWaitingRoom failed, errorCode:"
                                + e.errorCode + ", errorMsg:" + e.getErrorMsg());
                    }
                }
                final boolean finalResult = result;
                if (result) {
                    final ContactStore contactStore = ServiceLocator.getContactStore();
                    if (contactStore != null) {
                        // The direct lookup is tried first, with getContact as a fallback. The
                        // description is cleared only for groups that ContactTypeChecks marks for
                        // reset on quit.
                        ContactEntry entry = contactStore.getContactDirect(groupId);
                        if (entry == null) entry = contactStore.getContact(groupId);
                        if (entry != null && ContactTypeChecks.shouldResetOnQuit(groupId)) {
                            entry.description = "";
                        }
                    }
                    // The quit broadcast is sent only after a successful leave.
                    BroadcastHelper.send("dalveno.actions.ACTION_QUIT_GROUP");
                }

                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLeaveDialog();
                        // Success closes the page and failure shows a message. The
                        // relation-changed broadcast is sent in both cases.
                        if (finalResult) {
                            presentDefault();
                        } else {
                            SnackbarUtils.showSnackbar(textExitGroup, R.string.b43, -1);
                        }
                        BroadcastHelper.send("dalveno.actions.ACTION_MESSAGE_ACTIVITY_FRIEND_RELATION_CHANGED");
                    }
                });
            }
        }).start();
    }

    private void dismissLeaveDialog() {
        // The dialog is dismissed and set to null only while it is showing; a dialog that is not
        // showing is kept.
        if (leaveDialog != null && leaveDialog.isShowing()) {
            leaveDialog.dismiss();
            leaveDialog = null;
        }
    }

    @Override
    public void presentDefault() {
        super.presentDefault();
        if (isFromChat) {
            PageAnimation.pageFinish(activity);
        }
        uiHandler.cancelAll();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ThreadUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                ContactStore contactStore = ServiceLocator.getContactStore();
                if (contactStore != null) {
                    contactStore.unregisterListener(GroupDetailFragment.this);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        final GroupMemberPreviewAdapter groupMemberAdapter = memberAdapter;
        uiHandler.submit(new TaskCallback() {
            @Override
            public void execute() {
                if (groupMemberAdapter != null) {
                    groupMemberAdapter.release();
                }
                ContactStore contactStore = ServiceLocator.getContactStore();
                if (contactStore != null) {
                    contactStore.unregisterListener(GroupDetailFragment.this);
                }
            }
        });

        if (memberAdapter != null) {
            memberAdapter.unregisterAdapterDataObserver(adapterObserver);
            memberAdapter.released = true;
        }
        uiHandler.destroy();
        super.onDestroy();
        dismissLeaveDialog();
        // The share dialog is dismissed only while it is still added to a fragment manager.
        if (shareDialog != null && shareDialog.isAdded()) {
            shareDialog.dismiss();
        }
        shareDialog = null;
        DialogUtils.dismissDialog(exitDialog);
        exitDialog = null;
        DialogUtils.dismissDialog(progressDialog);
        progressDialog = null;
        memberAdapter = null;
    }

    @Override
    public String getPageName() {
        return "groupSetting";
    }
}
