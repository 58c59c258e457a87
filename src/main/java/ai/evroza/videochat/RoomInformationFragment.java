/*
 * Shows a chat room's details screen: avatar, name, a grid of up to twelve member tiles, a
 * no-disturb toggle and a leave button. onCreateView reads the room ContactEntry and an optional
 * array of recent member hids from the arguments, wires the click handlers, and starts loadMembers
 * on a background thread behind a progress dialog. loadMembers fills contactCache and avatarCache
 * from the contact manager and tops the member list up to twelve from the network. It then posts
 * refreshMembers to the main thread, which lays out rows and tiles from those caches.
 * ensureUiThread and ensureNonUiThread mark which thread each method expects.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalveno.cmp.RoundCornerView;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class RoomInformationFragment extends BaseContainerFragment implements View.OnClickListener {

    /**
     * refreshMembers shows these rows by groups of four members: 1 to 4 members show one row, 5 to
     * 8 show two, and 9 or more show all three.
     */
    final static int[] memberRowIds = {
            R.id.a9q, R.id.a9r, R.id.a9s
    };

    /**
     * One tile per member slot; tile i shows recentMembers[i], so at most twelve members are
     * drawn.
     */
    final static int[] memberViewIds = {
            R.id.a9d, R.id.a9e, R.id.a9f, R.id.a9g, R.id.a9h, R.id.a9i,
            R.id.a9j, R.id.a9k, R.id.a9l, R.id.a9m, R.id.a9n, R.id.a9o
    };

    ScrollView scrollView = null;

    RoundCornerView avatarView = null;
    TextView nameView = null;
    View memberListRow = null;
    TextView memberCountView = null;
    View noDisturbRow = null;
    CheckBox noDisturbCheck = null;
    Button leaveButton = null;
    ConfirmDialog leaveDialog = null;
    ProgressDialog loadingDialog = null;
    private String groupId;

    ContactEntry roomAccount = null;

    LinearLayout[] memberRows = new LinearLayout[memberRowIds.length];
    TextView[] memberViews = new TextView[memberViewIds.length];

    boolean membersLoaded = false;
    /**
     * Empty until ensureManagers fills it from the login entry; the member-list click uses that
     * emptiness to decide whether to look it up first.
     */
    String selfHid = "";
    /**
     * Ordered member hids, replaced as a whole rather than edited; refreshMembers and
     * showMemberSlot index the tiles by this order.
     */
    String[] recentMembers = new String[0];

    /**
     * Keyed by member hid; the first pass of loadMembers fills it from its background thread, and
     * later updates are merged on the main thread before a redraw.
     */
    HashMap<String, ContactEntry> contactCache = new HashMap<String, ContactEntry>();
    HashMap<String, Bitmap> avatarCache = new HashMap<String, Bitmap>();

    ContactManager contactManager = null;

    /**
     * Private pool for the slow full profile refresh in loadMembers; it is shut down in onDestroy.
     */
    final WorkerPool backgroundExecutor = new WorkerPool(
            new CircularDeque<Runnable>(), 0, 2, 0, 1
    );
    /**
     * Elapsed-realtime stamp of the last onResume; -1 until then, so onPause logs no stay time
     * before the first resume.
     */
    private long enterTimeMillis = -1; // elapsed

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {

        titleBar.setTitle(R.string.aww);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final DalvenoContainerActivity activity = (DalvenoContainerActivity) getActivity();
        scrollView = (ScrollView) inflater.inflate(R.layout.dw, container, false);

        final Bundle args = getArguments();
        groupId = args.getString("dalveno_extra_group_id");

        try {
            roomAccount = (ContactEntry) args.getSerializable("key.room_account");
        } catch (Exception ex) {
            FileLogger.infoWithThrowable("contact entry not found in args", ex);
        }
        // Without the room entry nothing below can be shown, so the host activity is closed and
        // the bare layout is returned; every later handler assumes roomAccount is non-null.
        if (roomAccount == null) {
            FileLogger.error("error: account not found for displaying chat room information");
            activity.finish();
            return scrollView;
        }

        try {
            String[] clistentries = (String[]) args.getSerializable("key.recent_members");
            // A missing or empty array keeps the empty default, which makes loadMembers take its
            // network path.
            if (clistentries != null && clistentries.length > 0) {
                recentMembers = clistentries;
            }
        } catch (Exception ex) {
            FileLogger.infoWithThrowable("recent members could not be loaded from args", ex);
        }

        avatarView = (RoundCornerView) scrollView.findViewById(R.id.oc);
        nameView = (TextView) scrollView.findViewById(R.id.od);
        memberListRow = scrollView.findViewById(R.id.oe);
        noDisturbRow = scrollView.findViewById(R.id.ob);
        noDisturbCheck = (CheckBox) scrollView.findViewById(R.id.vf);
        leaveButton = (Button) scrollView.findViewById(R.id.aeo);

        for (int i = 0; i < memberRowIds.length; ++i) {
            memberRows[i] = (LinearLayout) scrollView.findViewById(memberRowIds[i]);
        }

        // Every tile gets the same styling: one ellipsized line, 4dp padding and centred text,
        // with this fragment as click listener so onClick can open the member stored in the tile's
        // tag.
        for (int i = 0; i < memberViewIds.length; ++i) {

            TextView view = (TextView) scrollView.findViewById(memberViewIds[i]);

            view.setBackgroundResource(R.drawable.ku);
            view.setSingleLine();
            view.setEllipsize(TextUtils.TruncateAt.END);
            int padding = DisplayUtils.dpToPx(4);
            view.setPadding(padding, padding, padding, padding);
            view.setGravity(Gravity.CENTER);

            view.setOnClickListener(this);

            memberViews[i] = view;

        }

        nameView.setText(roomAccount.getMaskedDisplayName());

        String prefix = activity.getResources().getString(R.string.awt);
        // member count label, built but not shown here
        String memberCountText = prefix + " (" + roomAccount.stateCode + ")";

        // The check box mirrors roomAccount.pinned, the same field the no-disturb row handler
        // toggles.
        noDisturbCheck.setChecked(roomAccount.pinned);

        // On a fresh fragment contactManager is null, so it is fetched off the UI thread and the
        // avatar is shown once it is back on the main thread, where showAvatar must run.
        if (contactManager == null) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    contactManager = UserDataManager.getContactManager();
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            showAvatar(contactManager);
                        }
                    });
                }
            });
        } else {
            showAvatar(contactManager);
        }

        memberListRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The member list needs selfHid in its arguments, so when it is still empty
                // ensureManagers runs on a worker first and the list opens afterwards on the main
                // thread.
                if (TextUtils.isEmpty(selfHid)) {
                    ThreadDispatcher.execute(new Runnable() {
                        @Override
                        public void run() {
                            ensureManagers();
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    openMemberList(activity);
                                }
                            });
                        }
                    });
                } else {
                    openMemberList(activity);
                }
            }

            void openMemberList(DalvenoContainerActivity activity) {

                ThreadUtils.ensureUiThread();

                Bundle args = new Bundle();
                args.putString("key.extras.chatroom_id", roomAccount.account);
                args.putString("key.self_hid", selfHid);

                // Only members already in contactCache become initial entries, in recentMembers
                // order; hids with no cached contact are left out.
                CircularDeque<ContactEntry> members = new CircularDeque<ContactEntry>();
                for (String hid : recentMembers) {
                    ContactEntry cached = contactCache.get(hid);
                    if (cached != null) {
                        members.addLast(cached);
                    }
                }

                final ContactEntry[] initialEntries = members.toArray(
                        new ContactEntry[members.size()]
                );

                args.putSerializable("key.extras.INITIAL_MEMBERS", initialEntries);

                // Opens the member list for a result, with request code 1.
                DalvenoContainerActivity.presentFragmentForResult(
                        activity,
                        ChatRoomMemberFragment.class,
                        args,
                        1
                );

            }

        });

        noDisturbRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final ContactEntry account = roomAccount;

                FileLogger.info("account: " + roomAccount);
                // Optimistic toggle: the flag and check box flip at once, and the worker flips
                // both back on the main thread when updateNoDisturb returns false or throws.
                account.pinned = !account.pinned;
                noDisturbCheck.setChecked(account.pinned);

                final ProgressDialog pdialog = DialogHelper.createProgressDialog(activity, getString(R.string.g_));
                pdialog.show();

                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean updated = false;
                        try {
                            updated = updateNoDisturb(account);
                        } catch (Exception ex) {
                            FileLogger.info("failed to update no disturb settings for: " + roomAccount.account);
                        } finally {
                            // Dismissed in finally so the progress dialog closes after success,
                            // failure or exception.
                            DialogUtils.dismissDialog(pdialog);
                        }
                        if (!updated) {
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    account.pinned = !account.pinned;
                                    noDisturbCheck.setChecked(account.pinned);
                                }
                            });
                        }
                    }

                });

            }
        });

        leaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dismisses any earlier confirm dialog first so repeated taps do not stack
                // dialogs.
                DialogUtils.dismissDialog(leaveDialog);

                if (activity.isFinishing()) {
                    return;
                }

                leaveDialog = new ConfirmDialog(activity, activity.getString(R.string.ax5));

                // positive button text resource
                leaveDialog.setPositiveButton(2131624347,

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                final ProgressDialog pdialog = DialogHelper.createProgressDialog(activity, getString(R.string.g_));
                                pdialog.show();

                                // quitChatRoom does blocking work, so it runs on a worker; it
                                // closes the activity itself on success, and the progress dialog
                                // is dismissed either way.
                                ThreadDispatcher.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            quitChatRoom(activity);
                                        } catch (Throwable err) {
                                            FileLogger.infoWithThrowable("failed to leave chat room", err);
                                        } finally {
                                            DialogUtils.dismissDialog(pdialog);
                                        }
                                    }

                                });

                            }
                        }

                );

                leaveDialog.setNegativeButton(R.string.bb, null);

                leaveDialog.show();

            }
        });

        loadingDialog = DialogHelper.createProgressDialog(activity, activity.getString(R.string.g_));
        loadingDialog.show();

        // Initial member load; the finally block posts the dismissal of loadingDialog whether
        // loadMembers returns early, succeeds or throws.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    loadMembers();
                } catch (Throwable err) {
                    FileLogger.errorWithThrowable("load chat room members failed", err);
                } finally {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.dismissDialog(loadingDialog);
                        }
                    });
                }

            }
        });

        return scrollView;

    }

    /**
     * Shows the room's cached rounded thumbnail at once, or otherwise loads it on a worker and
     * sets it only when it is non-null. The worker copies roomAccount and avatarView into locals,
     * so its null check and its later use see the same objects.
     */
    private void showAvatar(final ContactManager manager) {
        ThreadUtils.ensureUiThread();
        if (manager == null) {
            return;
        }
        Bitmap cachedThumb = manager.getCachedRadiusThumb(roomAccount.account);
        if (cachedThumb != null) {
            avatarView.setBitmap(cachedThumb);
        } else {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    final ContactEntry contact = roomAccount;
                    final RoundCornerView view = avatarView;
                    if (contact == null || view == null) {
                        return;
                    }
                    final Bitmap thumb = manager.getRadiusThumb(contact.account);
                    if (thumb != null) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                view.setBitmap(thumb);
                            }
                        });
                    }
                }
            });
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        enterTimeMillis = SystemClock.elapsedRealtime();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stay time is the elapsed milliseconds since the last onResume, logged from a worker; for
        // example, a resume at 10000 and a pause at 13500 log "3500".
        if (enterTimeMillis > 0) {
            final long duration = SystemClock.elapsedRealtime() - enterTimeMillis;
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    Analytics.logAlternateEventWithParam(AppContext.getContext(), "stayTimeKeys", "Chatroom_MessageDetail", String.valueOf(duration));
                }
            });
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Stops the pool used for the full profile refresh and dismisses the leave dialog so it
        // does not outlive the fragment.
        backgroundExecutor.shutdown();
        DialogUtils.dismissDialog(leaveDialog);

    }

    /**
     * Returns false without changing anything when a manager is missing or the user is not logged
     * in. Otherwise it saves the toggled entry locally and returns the chat room manager's result,
     * which decides whether the click handler reverts the toggle.
     */
    boolean updateNoDisturb(final ContactEntry account) {

        ThreadUtils.ensureNonUiThread();

        final ContactManager contactManager = UserDataManager.getContactManager();
        final UserProfileManager accountManager = UserDataManager.getAccountManager();
        final ChatRoomManager chatRoomManager = UserDataManager.getChattingRoomManager();

        if (contactManager == null || accountManager == null || chatRoomManager == null) {
            return false;
        }

        final LoginEntry login = accountManager.getLoginEntry();
        if (login == null || !login.isLoggedIn()) {
            return false;
        }

        contactManager.saveContact(account);
        return chatRoomManager.updateNoDisturb(noDisturbCheck, account.account, account.pinned);

    }

    /**
     * Does nothing when the room manager is missing or leaveChatRoom returns false; on success it
     * broadcasts the quit action carrying the room entry, then closes the host activity.
     */
    void quitChatRoom(DalvenoContainerActivity activity) {

        final ChatRoomManager roomManager = UserDataManager.getChattingRoomManager();
        if (roomManager == null) {
            return;
        }

        if (roomManager.leaveChatRoom(roomAccount.account)) {

            Intent data = new Intent("dalveno.actions.ACTION_QUIT_CHAT_ROOM");
            data.putExtra("key.room_account", roomAccount);
            BroadcastHelper.sendBroadcast(data);

            activity.finish();

        }

    }

    /**
     * A tile carries its ContactEntry as tag only when the contact was cached, so untagged tiles
     * ignore clicks. The profile is opened from a worker because openMemberProfile expects a
     * non-UI thread.
     */
    @Override
    public void onClick(View v) {

        Object tag = v.getTag();
        final ContactEntry entry;

        if (tag != null && tag instanceof ContactEntry) {
            entry = (ContactEntry) tag;
        } else {
            return;
        }

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                openMemberProfile(entry);
            }
        });

    }

    void showMemberSlot(int index) {

        ThreadUtils.ensureUiThread();

        // Indices outside recentMembers are ignored; refreshMembers hides those tiles itself.
        if (recentMembers == null || index < 0 || recentMembers.length <= index) {
            return;
        }

        TextView view = memberViews[index];

        String hid = (index >= 0 && index < recentMembers.length) ? recentMembers[index] : null;
        ContactEntry contact = contactCache.get(hid);
        // The masked name built from the hid is the fallback text when no contact is cached. With
        // a contact, its masked display name is shown and the contact becomes the tag that onClick
        // reads.
        String name = ContactHelper.maskContactName(hid, contact);
        Bitmap face = avatarCache.get(hid);

        if (contact != null) {
            view.setText(contact.getMaskedDisplayName());
            view.setVisibility(View.VISIBLE);
            view.setTag(contact);
        } else {
            view.setText(name);
            view.setVisibility(View.VISIBLE);
            view.setTag(null);
        }

        // The face, or a default drawable when no avatar is cached, is drawn above the text at
        // 55dp square; setCompoundDrawables needs the bounds set first.
        if (face != null) {
            BitmapDrawable drawable = new BitmapDrawable(getResources(), face);
            int iconSize = DisplayUtils.dpToPx(55);
            drawable.setBounds(0, 0, iconSize, iconSize);
            view.setCompoundDrawables(null, drawable, null, null);
        } else {
            Drawable drawable = view.getResources().getDrawable(R.drawable.av2);
            int iconSize = DisplayUtils.dpToPx(55);
            drawable.setBounds(0, 0, iconSize, iconSize);
            view.setCompoundDrawables(null, drawable, null, null);
        }

    }

    /**
     * Runs on a worker so ensureManagers can look up selfHid first. Tapping your own tile opens
     * MeEditorFragment from the main thread; tapping any other member opens their profile with
     * this room as group.id and request code 1.
     */
    void openMemberProfile(ContactEntry contact) {

        ThreadUtils.ensureNonUiThread();

        ensureManagers();

        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }


        if (contact.account.equals(selfHid)) {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    final Bundle args = new Bundle();
                    args.putString("extra_from_toMeEditor", "from.chatroom.toMeEditor");
                    Intent intent = DalvenoContainerActivity.buildIntent(activity,
                            MeEditorFragment.class);
                    intent.putExtra("fragment_args", args);
                    activity.startActivity(intent);
                    PageAnimation.pageStartUp(activity);
                }
            });
        } else {
            final Bundle args = new Bundle();
            args.putString("group.id", roomAccount.account);
            args.putString("extra_from", "from.chatroom");
            ProfileFragment.openProfile(getActivity(), contact.account, false, "Group", args, 1);
        }

    }

    /**
     * Two phases. With recent members from the arguments, their profiles are refreshed and each
     * hid gets a cached contact and avatar. A hid with no stored contact gets a bare entry holding
     * only the hid. The tiles are then redrawn, and twelve or more members end the load there.
     * Otherwise, when logged in, member hids are listed from the server and merged after the known
     * ones up to twelve. The merged members are cached and drawn at once, then the pool refreshes
     * their full profiles and posts updated caches for another redraw.
     */
    private synchronized void loadMembers() {

        ThreadUtils.ensureNonUiThread();

        ensureManagers();

        if (recentMembers != null && recentMembers.length > 0) {

            contactManager.refreshContactProfiles(recentMembers);

            try {
                for (String hid : recentMembers) {
                    ContactEntry contact = contactManager.getContact(hid);
                    if (contact == null) {
                        FileLogger.info("User: " + PhoneNumberHelper.hidToInternationalNumber(hid) + " does not has detail");
                        contact = new ContactEntry();
                        contact.setAccountId(hid);
                    }
                    contactCache.put(hid, contact);
                    Bitmap face = contactManager.getRadiusThumb(hid);
                    avatarCache.put(hid, face);
                }
            } finally {
                membersLoaded = true;
            }

            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    try {
                        refreshMembers();
                    } catch (Throwable err) {
                        FileLogger.info("failed to refresh members");
                    }
                }
            });

            // Twelve hids already fill every tile, so no network request is made.
            if (recentMembers.length >= 12) {
                FileLogger.info("nothing more need to be loaded");
                return;
            }

        }

        LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
        if (login == null || !login.isLoggedIn()) {
            FileLogger.info("failed login, do not load users from network");
            return;
        }

        final CircularDeque<String> hids = new CircularDeque<String>();

        try {
            ChatRoomApi.listChatRoomMembers(
                    login, roomAccount.account, 0, 30, hids
            );
        } catch (ApiException ex) {

            FileLogger.infoWithThrowable("failed list chat room members", ex);
            return;

        } finally {

            // Also ends the load when the activity is gone or finishing, after the API call
            // succeeded or failed alike.
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

        }

        if (hids.isEmpty()) {
            return;
        }

        // Insertion-ordered set: known members keep their order and positions, and listed hids are
        // appended in server order, skipping blanks and duplicates, until twelve. For example, 5
        // known hids plus a list whose first new entries follow one duplicate yields the 5 known
        // plus the next 7 distinct new hids.
        LinkedHashSet<String> merged = new LinkedHashSet<String>();

        if (recentMembers != null && recentMembers.length > 0) {
            Collections.addAll(merged, recentMembers);
        }

        int expectSize = hids.size();

        while (merged.size() < 12 && !hids.isEmpty()) {
            String hid = hids.pollFirst();
            if (TextUtils.isEmpty(hid)) {
                continue;
            }
            if (!merged.contains(hid)) {
                merged.add(hid);
            }
        }

        final String[] simpleMembers = merged.toArray(new String[merged.size()]);

        AppContext.logValues("get members", simpleMembers);

        // This pass uses only cached thumbnails so the tiles can be drawn without waiting; the
        // pool task below replaces them with fetched ones.
        for (String hid : simpleMembers) {
            ContactEntry contact = contactManager.getContact(hid);
            contactCache.put(hid, contact);
            Bitmap face = contactManager.getCachedRadiusThumb(hid);
            avatarCache.put(hid, face);
        }

        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                DialogUtils.dismissDialog(loadingDialog);
                // The loading dialog is closed here as soon as the first merged tiles are ready.
                recentMembers = simpleMembers;
                try {
                    refreshMembers();
                } catch (Throwable err) {
                    FileLogger.info("failed to refresh members");
                }
            }
        });

        // Bails out when the activity went away during the refresh. It builds fresh maps on the
        // pool, so contactCache and avatarCache are only changed when the maps are merged on the
        // main thread.
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                contactManager.refreshContactProfilesFull(simpleMembers, false, false);
                if (isActivityGone()) {
                    return;
                }
                final HashMap<String, ContactEntry> contacts = new HashMap<String, ContactEntry>();
                final HashMap<String, Bitmap> faces = new HashMap<String, Bitmap>();
                for (String hid : simpleMembers) {
                    ContactEntry contact = contactManager.getContact(hid);
                    contacts.put(hid, contact);
                    Bitmap face = contactManager.getRadiusThumb(hid);
                    faces.put(hid, face);
                }
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        contactCache.putAll(contacts);
                        avatarCache.putAll(faces);
                        recentMembers = simpleMembers;
                        try {
                            refreshMembers();
                        } catch (Throwable err) {
                            FileLogger.info("failed to refresh members");
                        }
                    }
                });
            }
        });

    }

    /**
     * Lazily fills contactManager and selfHid; either one stays unset when the manager or login
     * entry is not available yet, and callers continue regardless.
     */
    private void ensureManagers() {
        if (contactManager == null) {
            contactManager = UserDataManager.getContactManager();
            if (contactManager == null) {
                FileLogger.info("contacts not loaded, could not continue");
            }
        }
        if (TextUtils.isEmpty(selfHid)) {
            LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
            if (login != null) {
                selfHid = login.hid;
            }

        }
    }

    /**
     * Redraws the tiles and returns the member count it settles on. With no members or a finishing
     * activity, it returns the room's stateCode and changes nothing. When memberCountView is set,
     * fewer than twelve members give the exact length. Twelve or more give the larger of the
     * length and stateCode, since the tiles are capped, so 12 loaded with stateCode 57 gives 57.
     * Otherwise stateCode is kept.
     */
    public int refreshMembers() {

        ThreadUtils.ensureUiThread();

        if (recentMembers == null || recentMembers.length == 0) {
            return roomAccount.stateCode;
        }

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return roomAccount.stateCode;
        }

        int totalMemberCount = roomAccount.stateCode;

        if (memberCountView != null) {

            totalMemberCount = recentMembers.length;

            if (totalMemberCount < 12) {
                String prefix = memberCountView.getResources().getString(R.string.awt);
                String count = prefix + " (" + totalMemberCount + ")";
                FileLogger.info("fix member count with: " + count + ", previous: " + memberCountView.getText() + ", " + recentMembers.length);
                memberCountView.setText(count);
            } else {
                totalMemberCount = Math.max(
                        totalMemberCount, roomAccount.stateCode
                );
                String prefix = memberCountView.getResources().getString(R.string.awt);
                String count = prefix + " (" + totalMemberCount + ")";
                FileLogger.info("set member count with: " + count + ", previous: " + memberCountView.getText() + ", " + recentMembers.length);
                memberCountView.setText(count);
            }

        }

        if (recentMembers.length <= 4) {
            memberRows[0].setVisibility(View.VISIBLE);
            memberRows[1].setVisibility(View.GONE);
            memberRows[2].setVisibility(View.GONE);
        } else if (recentMembers.length > 8) {
            memberRows[0].setVisibility(View.VISIBLE);
            memberRows[1].setVisibility(View.VISIBLE);
            memberRows[2].setVisibility(View.VISIBLE);
        } else {
            memberRows[0].setVisibility(View.VISIBLE);
            memberRows[1].setVisibility(View.VISIBLE);
            memberRows[2].setVisibility(View.GONE);
        }

        // Slots past the member list become INVISIBLE rather than GONE, so they keep their space
        // in the visible rows.
        for (int index = 0; index < memberViews.length; ++index) {

            if (index < recentMembers.length) {
                showMemberSlot(index);
            } else {
                memberViews[index].setVisibility(View.INVISIBLE);
            }

        }

        final int total = totalMemberCount;

        // Writes the settled count back as the stored room contact's stateCode, on a worker
        // because the contact manager is touched.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ContactEntry contact = contactManager.getContact(roomAccount.account);
                contact.stateCode = total;
                contactManager.saveContact(contact);
            }
        });

        return totalMemberCount;

    }

    @Override
    public String getPageName() {
        return "roomInformation";
    }

    @Override
    protected int getPresentType() {
        return 1;
    }

}
