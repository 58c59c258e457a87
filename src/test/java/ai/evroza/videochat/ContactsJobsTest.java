package ai.evroza.videochat;

import static ai.evroza.videochat.JobRun.befriend;
import static ai.evroza.videochat.JobRun.off;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.GroupNoticeEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Friends, groups, profiles and chat rooms (jobs §5, §6, §7): four users on the server, the app run as the first. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    static JobRun run;
    static int users;
    LoginEntry alice;
    LoginEntry bob;
    LoginEntry carol;
    LoginEntry dave;

    @BeforeClass
    public static void start() throws Exception {
        run = JobRun.start();
    }

    @AfterClass
    public static void stop() {
        run.stop();
    }

    @Before
    public void setUp() throws Exception {
        run.point();
        alice = user("Alice");
        bob = user("Bob");
        carol = user("Carol");
        dave = user("Dave");
    }

    /** The app launched on an invite link (evbenex://invite?k=), as the link's page hands it over: its invite page. */
    Activity openInvite(LoginEntry user, String url) throws Exception {
        Activity main = run.launchLoggedIn(user, new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("evbenex://invite?k=" + android.net.Uri.encode(url))));
        for (int i = 0; i < 600 && (boolean) org.robolectric.util.ReflectionHelpers.getField(main, "inviteHandling"); i++) {
            JobRun.idle(1);
        }
        return run.startNext(com.dalveno.ui.DalvenoInviteGuideActivity.class);
    }

    /** A signed-up user with a profile name, as after registration and MeEditorFragment. */
    LoginEntry user(String name) throws Exception {
        LoginEntry entry = run.signUp(String.format("138000021%02d", users++));
        JobRun.offMain(() -> {
            try {
                ContactEntry mine = UserApi.getUserProfile(entry, entry.hid);
                mine.name = name;
                assertTrue(UserApi.updateProfile(entry, mine.toFullJson().toString()));
            } catch (ApiException e) {
                throw new AssertionError(e);
            }
        });
        return entry;
    }

    /** Scrolls the group details' member list until this member's row shows, and taps it. */
    static void tapMember(Activity details, android.support.v7.widget.RecyclerView members, String name) throws Exception {
        for (int i = 0; i < members.getAdapter().getItemCount()
                && JobRun.findText(details.getWindow().getDecorView(), name) == null; i++) {
            members.scrollToPosition(i);
            JobRun.idle(2);
        }
        JobRun.tap(details, name);
    }

    static Set<String> hids(String... hids) {
        Set<String> out = new HashSet<>();
        for (String hid : hids) {
            out.add(PhoneNumberHelper.formatHid(hid));
        }
        return out;
    }

    /** As ContactStore syncs the friend list (groups the user is in stand in it too). */
    static Set<String> contactsOf(LoginEntry user) throws ApiException {
        List<String> list = new ArrayList<>();
        ContactApi.getContactList(user, list);
        return new HashSet<>(list);
    }

    /** As GroupDetailFragment loads the members. */
    static Set<String> membersSeenBy(LoginEntry user, String gid) throws ApiException {
        List<String> list = new ArrayList<>();
        GroupApi.fetchGroupMembers(user, gid, list);
        return new HashSet<>(list);
    }

    /** The page shows each text (waiting, bounded, for what it loads in the background). */
    static void shows(Activity page, String... texts) throws InterruptedException {
        for (int i = 0; i < 300 && !showsAll(page, texts); i++) {
            JobRun.idle(2);
        }
        String shown = JobRun.show(page);
        for (String text : texts) {
            assertNotNull(text + " in " + shown, JobRun.findText(page.getWindow().getDecorView(), text));
        }
    }

    /** The newest note (snackbar) shows this text (waiting, bounded). */
    static void snackbar(String text) throws InterruptedException {
        for (int i = 0; i < 300 && (SnackbarUtils.currentSnackbar == null || SnackbarUtils.currentSnackbar.get() == null
                || JobRun.findText(SnackbarUtils.currentSnackbar.get().getView(), text) == null); i++) {
            JobRun.idle(2);
        }
        assertNotNull(text, JobRun.findText(SnackbarUtils.currentSnackbar.get().getView(), text));
    }

    static boolean showsAll(Activity page, String... texts) {
        for (String text : texts) {
            if (JobRun.findText(page.getWindow().getDecorView(), text) == null) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void contactListGroupListAndBlockedListAreFilledFromTheServer() throws Exception {
        final String[] gid = new String[1];
        off(() -> {
            befriend(bob, alice);
            befriend(carol, alice);
            befriend(dave, alice);
            ContactApi.updateBlacklist(alice, 1, true, dave.hid);
            gid[0] = GroupApi.createGroup(bob, "Trip", 0, "onetoone", alice.hid, carol.hid);
        });
        Activity main = run.launchLoggedIn(alice);

        // Calls tab › contacts entry: the friends the login sync fetched
        main.findViewById(R.id.al7).performClick();
        Activity contacts = run.startNext(DalvenoContainerActivity.class);
        shows(contacts, "Bob", "Carol");

        // a friend's row: his details (ContactDetailFragment) with the message and call buttons; Message
        // opens the conversation with him
        JobRun.tap(contacts, "Bob");
        Activity friend = run.startNext(DalvenoContainerActivity.class);
        shows(friend, "Share Bob's contact card", "Message", "Voice call", "Video call");
        assertEquals(null, JobRun.findText(friend.getWindow().getDecorView(), "Mute in group"));
        JobRun.tap(friend, "Message");
        ConversationActivity chat = (ConversationActivity) run.startNext(ConversationActivity.class);
        assertEquals(PhoneNumberHelper.formatHid(bob.hid), chat.mConversationId);

        // the "Groups" header: the group list holds the group Bob made
        JobRun.tap(contacts, "Groups");
        shows(run.startNext(DalvenoContainerActivity.class), "Trip");

        // Me › Settings › Privacy › Blocked list: the user Alice blocked on the server
        JobRun.tap(main, "Settings");
        JobRun.tap(run.startNext(DalvenoContainerActivity.class), "Privacy");
        Activity privacy = run.startNext(DalvenoContainerActivity.class);
        JobRun.tap(privacy, "Blocked list");
        shows(run.startNext(DalvenoContainerActivity.class), "Blocked list(1)", "Dave");
    }

    /** The title bar of the page (the conversation's menu lives there). */
    static YCTitleBar titleBar(View v) {
        if (v instanceof YCTitleBar) {
            return (YCTitleBar) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                YCTitleBar found = titleBar(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Contacts › Groups › the group › its conversation's info menu: the group details page. */
    Activity openGroupDetails(Activity main, String name) throws Exception {
        main.findViewById(R.id.al7).performClick();
        Activity contacts = run.startNext(DalvenoContainerActivity.class);
        JobRun.tap(contacts, "Groups");
        Activity groups = run.startNext(DalvenoContainerActivity.class);
        shows(groups, name);
        JobRun.tap(groups, name);
        Activity conversation = run.startNext(ConversationActivity.class);
        titleBar(conversation.getWindow().getDecorView()).getMenu().performIdentifierAction(R.id.ax, 0);
        Activity details = run.startNext(DalvenoContainerActivity.class);
        shows(details, name, "Group notices");
        return details;
    }

    @Test
    public void groupDetailsMuteAndNoticesFromTheGroupConversation() throws Exception {
        final String[] gid = new String[1];
        off(() -> {
            gid[0] = GroupApi.createGroup(bob, "Trip", 0, "onetoone", alice.hid, carol.hid);
            // the owner publishes a notice (NoticeEditFragment)
            assertNotNull(GroupNoticeManager.addNotice(bob, gid[0], "text/plain", "Picnic", "Meet at noon"));
        });
        Activity main = run.launchLoggedIn(alice);
        Activity details = openGroupDetails(main, "Trip");

        // Mute notifications: the switch turns on once the server took the setting
        View muteRow = JobRun.findText(details.getWindow().getDecorView(), "Mute notifications");
        JobRun.tap(details, "Mute notifications");
        SwitchCompat mute = ((View) muteRow.getParent().getParent()).findViewById(R.id.aku);
        for (int i = 0; i < 300 && !mute.isChecked(); i++) {
            JobRun.idle(2);
        }
        assertTrue(mute.isChecked());

        // Group notices: the notice Bob published is listed
        JobRun.tap(details, "Group notices");
        shows(run.startNext(DalvenoContainerActivity.class), "Picnic", "Meet at noon");
    }

    /** Taps the text in the open dialog (a list row by its list, anything else by its clickable parent). */
    static void tapInDialog(String text) throws InterruptedException {
        View v = JobRun.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull(text, v);
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            list.performItemClick(v, list.getPositionForView(v), 0);
        } else {
            assertTrue(v.performClick());
        }
        JobRun.idle(10);
    }

    @Test
    public void chatRoomChosenByCountryAndLanguageIsEnteredAndListsItsMembers() throws Exception {
        off(() -> befriend(bob, alice));
        Activity main = run.launchLoggedIn(alice);
        // Alice also has a chat with her friend Bob, on Chats
        ConversationJobsTest.bSends(new JobRun.PushClient(run.server.pushPort(), bob), alice, "Hi Alice");
        shows(main, "Bob", "Hi Alice");
        // the Discovery tab's chat-room item dispatches this action
        UiAction.parse("evbenex://ui/chatroom").dispatch(main);
        Activity profile = run.startNext(DalvenoContainerActivity.class);
        profile.findViewById(R.id.azs).performClick();
        JobRun.idle(10);
        tapInDialog("Canada");
        profile.findViewById(R.id.azw).performClick();
        JobRun.idle(10);
        tapInDialog("English");
        tapInDialog("Save");
        shows(profile, "Canada", "English");
        JobRun.tap(profile, "Save");

        // the rooms of the server's chat_room_config rule that match Canada and English
        ActivityController<? extends Activity> roomList = run.startNextController(DalvenoContainerActivity.class);
        Activity rooms = roomList.get();
        shows(rooms, "English chat");
        assertEquals(null, JobRun.findText(rooms.getWindow().getDecorView(), "Salon francais"));
        JobRun.tap(rooms, "English chat");
        tapInDialog("OK");
        // without gender and avatar the profile is completed first
        Intent next = run.nextStarted(DalvenoContainerActivity.class);
        assertEquals(ProfileEditFragment.class.getName(), next.getStringExtra("fragment_name"));

        // entering (ChatRoomManager) and the member list (RoomInformationFragment)
        final String room = next.getBundleExtra("fragment_args").getString("key.conversation_string");
        final CircularDeque<String> members = new CircularDeque<>();
        // the profile completed as ProfileEditFragment keeps it (a gender and a face picture, sent to
        // the server) on the own profile as the login step read it (LoginPageKey, which this launch
        // skipped): the room's row now enters the room
        off(() -> {
            AccountManager2 me = ServiceLocator.getAccountManager();
            assertTrue(me.fetchProfileFromServer(true));
            ContactEntry mine = me.getProfile();
            mine.gender = 2;
            me.updateProfile(mine);
            me.updateFace(android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888));
            assertTrue(me.uploadProfileChanges());
            assertTrue(me.uploadFaceChanges());
            assertTrue(ChatRoomApi.joinChatRoom(bob, room));
        });
        JobRun.tap(rooms, "English chat");
        tapInDialog("OK");
        Activity conversation = run.startNext(ConversationActivity.class);
        // a message sent in the room, then Back: the room list holds the joined room by its name with that
        // message under its header, the room still to enter under its own; a tap on the joined row opens it
        ((android.widget.EditText) conversation.findViewById(R.id.w2)).setText("Hello room");
        JobRun.idle(5);
        conversation.findViewById(R.id.gf).performClick();
        conversation.onBackPressed();
        shows(rooms, "Alice:Hello room");
        String list = JobRun.show(rooms);
        assertTrue(list, list.matches(".*\\[My chat rooms\\(1\\)] \\[English chat] \\[Alice:Hello room].*"
                + "\\[Chat rooms to enter\\(1\\)] \\[Canada lounge]"));
        // the user's own join and message are no unread ones: the joined row shows no count
        View joined = (View) JobRun.findText(rooms.getWindow().getDecorView(), "Alice:Hello room").getParent().getParent();
        assertEquals(list, View.GONE, joined.findViewById(R.id.conversation_unread).getVisibility());
        // the friend's chat is no room: it stays on Chats
        shows(main, "Bob", "Hi Alice");
        off(() -> assertTrue(UserDataManager.getChatManager().hasConversation(bob.hid)));
        JobRun.tap(rooms, "English chat");
        conversation = run.startNext(ConversationActivity.class);
        assertEquals(room, ((ConversationActivity) conversation).mConversationId);
        // Canada lounge entered (its conversation covers the list) and left by Back with nobody writing:
        // its row under My chat rooms shows no count
        JobRun.tap(rooms, "Canada lounge");
        tapInDialog("OK");
        roomList.pause().stop();
        Activity loungeChat = run.startNext(ConversationActivity.class);
        String lounge = ((ConversationActivity) loungeChat).mConversationId;
        off(() -> assertEquals("Canada lounge", UserDataManager.getContactManager().getContact(lounge).getMaskedDisplayName()));
        loungeChat.onBackPressed();
        roomList.restart().resume();
        shows(rooms, "My chat rooms(2)");
        View entered = (View) JobRun.findText(rooms.getWindow().getDecorView(), "Canada lounge").getParent().getParent();
        TextView time = entered.findViewById(R.id.conversation_time);
        View count = entered.findViewById(R.id.conversation_unread);
        for (int i = 0; i < 300 && (time.length() == 0 || count.isShown()); i++) {
            JobRun.idle(2);
        }
        assertTrue(JobRun.show(rooms), time.length() > 0 && !count.isShown());
        titleBar(conversation.getWindow().getDecorView()).getMenu().performIdentifierAction(R.id.ax, 0);
        Activity information = run.startNext(DalvenoContainerActivity.class);
        // the room's name and its members by their names (the user's own too)
        shows(information, "English chat", "Alice", "Bob");
        for (int i = 0; i < 300 && members.size() < 2; i++) {
            JobRun.idle(2);
            off(() -> {
                members.clear();
                assertTrue(ChatRoomApi.listChatRoomMembers(carol, room, 0, 20, members));
            });
        }
        assertEquals(2, members.size());
        assertTrue(members.contains(PhoneNumberHelper.formatHid(alice.hid)));
        assertTrue(members.contains(PhoneNumberHelper.formatHid(bob.hid)));

        // Mute notifications: the room's no-disturb setting is held by the server
        JobRun.tap(information, "Mute notifications");
        final String[] config = new String[1];
        for (int i = 0; i < 300 && config[0] == null; i++) {
            JobRun.idle(2);
            off(() -> config[0] = ChatRoomApi.getChatRoomInfo(alice, room));
        }
        assertEquals(1, new org.json.JSONObject(config[0]).getInt("noDisturb"));

        // Leave the room, confirmed: the server's room keeps Bob only
        JobRun.tap(information, "Leave the room");
        JobRun.tapInDialog(information.getString(R.string.room_leave_positive));
        for (int i = 0; i < 300 && members.size() > 1; i++) {
            JobRun.idle(2);
            off(() -> {
                members.clear();
                assertTrue(ChatRoomApi.listChatRoomMembers(carol, room, 0, 20, members));
            });
        }
        assertEquals(1, members.size());
        assertTrue(members.contains(PhoneNumberHelper.formatHid(bob.hid)));
    }

    /** Taps a list row showing this text through its list, as a user taps a row. */
    static void tapRow(Activity page, String text) throws InterruptedException {
        View row = JobRun.findText(page.getWindow().getDecorView(), text);
        assertNotNull(text, row);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
        JobRun.idle(5);
    }

    @Test
    public void groupCreatedFromPickedFriendsAndGroupJoinedFromDiscoveryAreHeldByTheServer() throws Exception {
        final String[] club = new String[1];
        off(() -> {
            befriend(bob, alice);
            befriend(carol, alice);
            club[0] = GroupApi.createGroup(dave, "Open club", 0, "onetoone", carol.hid);
        });
        Activity main = run.launchLoggedIn(alice);
        // Chats "more" menu › create group (UiAction creategroup): pick Bob and Carol (ContactSelectFragment)
        UiAction.parse("evbenex://ui/creategroup").dispatch(main);
        Activity pick = run.startNext(DalvenoContainerActivity.class);
        shows(pick, "Bob", "Carol");
        tapRow(pick, "Bob");
        tapRow(pick, "Carol");
        pick.findViewById(R.id.axz).performClick();
        JobRun.idle(10);

        // name the group (GroupProfileFragment) and press Done
        Activity name = run.startNext(DalvenoContainerActivity.class);
        shows(name, "Name the group");
        ((android.widget.EditText) name.findViewById(R.id.aam)).setText("Hiking");
        JobRun.tapAction(name, "Done");
        final Set<String> bobs = new HashSet<>();
        for (int i = 0; i < 300 && bobs.size() < 2; i++) {
            JobRun.idle(2);
            off(() -> {
                bobs.clear();
                bobs.addAll(contactsOf(bob));
            });
        }
        // the server holds the group with the three of them, and Bob has it in his list
        bobs.remove(PhoneNumberHelper.formatHid(alice.hid));
        assertEquals(1, bobs.size());
        final String gid = bobs.iterator().next();
        off(() -> assertEquals(hids(alice.hid, bob.hid, carol.hid), membersSeenBy(bob, gid)));

        // Discover › Discover groups (UiAction groupdiscovery): a public group's join button opens its
        // invite (DalvenoInviteGuideActivity), whose Join puts Alice in Dave's group
        UiAction.parse("evbenex://ui/groupdiscovery").dispatch(main);
        Activity discovery = run.startNext(DalvenoContainerActivity.class);
        shows(discovery, "Open club", "2 members");
        View row = (View) JobRun.findText(discovery.getWindow().getDecorView(), "Open club").getParent();
        assertTrue(row.findViewById(R.id.a4j).performClick());
        JobRun.idle(30);
        Activity guide = run.startNext(com.dalveno.ui.DalvenoInviteGuideActivity.class);
        // the page names who invites (the group's owner, for a discovered group)
        shows(guide, "Dave invites you to join the group");
        JobRun.tap(guide, "Join the group");
        final Set<String> members = new HashSet<>();
        for (int i = 0; i < 300 && members.size() < 3; i++) {
            JobRun.idle(2);
            off(() -> {
                members.clear();
                members.addAll(membersSeenBy(dave, club[0]));
            });
        }
        assertEquals(hids(alice.hid, carol.hid, dave.hid), members);
    }

    @Test
    public void addingMembersBeyondTheGroupsLimitSaysTheLimit() throws Exception {
        off(() -> {
            befriend(carol, alice);
            befriend(dave, alice);
            String gid = GroupApi.createGroup(alice, "Trio", 0, "onetoone", bob.hid);
            assertTrue(GroupApi.updateGroupLimit(alice, gid, 3));
        });
        Activity main = run.launchLoggedIn(alice);
        Activity details = openGroupDetails(main, "Trio");
        // the member list's Add opens the friends to pick; picking past the limit says what it is
        tapMember(details, details.findViewById(R.id.afd), "Add");
        Activity pick = run.startNext(DalvenoContainerActivity.class);
        shows(pick, "Carol", "Dave");
        tapRow(pick, "Carol");
        tapRow(pick, "Dave");
        snackbar("The group is full: it holds at most 3 members");
    }

    @Test
    public void joinByLinkToAnApprovalGroupWaitsUntilTheOwnerAcceptsFromTheChatsRow() throws Exception {
        final String[] gid = new String[1];
        final String[] url = new String[1];
        off(() -> {
            gid[0] = approvalGroup("Ridge walkers");
            url[0] = GroupInviteApi.createGroupInvite(bob, "en", "URL", gid[0], "Ridge walkers", bob.hid, carol.hid).url;
        });
        // Carol opens the link Bob shared: Join opens the join request page, whose Send request waits
        Activity guide = openInvite(carol, url[0]);
        JobRun.tap(guide, "Join the group");
        Activity apply = run.startNext(DalvenoContainerActivity.class);
        shows(apply, "Ridge walkers", "Send request");
        JobRun.tap(apply, "Send request");
        shows(apply, "Request sent: a manager of the group will answer it");
        off(() -> assertEquals(hids(alice.hid, bob.hid), membersSeenBy(alice, gid[0])));

        // Alice: the Chats list's group-notice row opens the group notices, where she accepts Carol
        Activity notices = openNotices(alice);
        System.out.println("NOTICES " + JobRun.show(notices));
        shows(notices, "Asks to join Ridge walkers", "Accept");
        JobRun.tap(notices, "Accept");
        final Set<String> members = new HashSet<>();
        for (int i = 0; i < 300 && members.size() < 3; i++) {
            JobRun.idle(2);
            off(() -> {
                members.clear();
                members.addAll(membersSeenBy(alice, gid[0]));
            });
        }
        assertEquals(hids(alice.hid, bob.hid, carol.hid), members);
    }

    @Test
    public void memberMutedNoticePublishedAndMemberBlockedFromTheGroupDetailsAreHeldByTheServer() throws Exception {
        final String[] gid = new String[1];
        off(() -> {
            befriend(bob, alice);
            gid[0] = GroupApi.createGroup(alice, "Trip", 0, "onetoone", bob.hid, carol.hid);
        });
        Activity main = run.launchLoggedIn(alice);
        Activity details = openGroupDetails(main, "Trip");

        // the member rows sit below the header: scroll the list as a user does; the count below them
        // opens the member list (GroupMemberListFragment)
        android.support.v7.widget.RecyclerView members = details.findViewById(R.id.afd);
        members.scrollToPosition(members.getAdapter().getItemCount() - 1);
        JobRun.idle(2);
        JobRun.tap(details, "3 members");
        ActivityController<? extends Activity> memberList = run.startNextController(DalvenoContainerActivity.class);
        shows(memberList.get(), "3 members", "Alice", "Bob", "Carol");
        // left and come back to, the list's Carol row opens her profile
        memberList.pause().resume();
        tapRow(memberList.get(), "Carol");
        shows(run.startNext(DalvenoContainerActivity.class), "Carol");

        // Bob's row opens his profile
        tapMember(details, members, "Bob");
        Activity profile = run.startNext(DalvenoContainerActivity.class);

        // Mute in group › 10 minutes › confirm (BannedTimeFragment)
        shows(profile, "Mute in group");
        JobRun.tap(profile, "Mute in group");
        Activity duration = run.startNext(DalvenoContainerActivity.class);
        JobRun.tap(duration, "10 minutes");
        duration.findViewById(R.id.qt).performClick();
        final ContactEntry group = new ContactEntry();
        group.account = gid[0];
        final String bobHid = PhoneNumberHelper.formatHid(bob.hid);
        for (int i = 0; i < 300 && (group.timestamps == null || !group.timestamps.containsKey(bobHid)); i++) {
            JobRun.idle(2);
            off(() -> GroupApi.getGroupBannedStatus(carol, group));
        }
        assertTrue(group.timestamps.get(bobHid) > System.currentTimeMillis());

        // Group notices › add (the owner's button) › title and text › Save › "Publish" OK (NoticeEditFragment)
        JobRun.tap(details, "Group notices");
        Activity notices = run.startNext(DalvenoContainerActivity.class);
        notices.findViewById(R.id.xj).performClick();
        Activity edit = run.startNext(DalvenoContainerActivity.class);
        ((android.widget.EditText) edit.findViewById(R.id.w8)).setText("Picnic");
        ((android.widget.EditText) edit.findViewById(R.id.w3)).setText("Meet at noon");
        titleBar(edit.getWindow().getDecorView()).getMenu().performIdentifierAction(R.id.b0x, 0);
        JobRun.idle(5);
        JobRun.tapInDialog("OK");
        final List<GroupNoticeEntry> held = new ArrayList<>();
        for (int i = 0; i < 300 && held.isEmpty(); i++) {
            JobRun.idle(2);
            off(() -> held.addAll(GroupNoticeManager.getNoticeList(bob, gid[0], 1)));
        }
        assertEquals("Picnic", held.get(0).title);
        assertEquals("Meet at noon", held.get(0).content);

        // Group management › Group blacklist › Add (GroupAddBlackFragment): Carol picked, blocked and removed
        JobRun.tap(details, "Group management");
        JobRun.tap(run.startNext(DalvenoContainerActivity.class), "Group blacklist");
        Activity blacklist = run.startNext(DalvenoContainerActivity.class);
        // the menu's Add (its listener reports the tap unconsumed, so the item is tapped by its id)
        android.view.Menu menu = titleBar(blacklist.getWindow().getDecorView()).getMenu();
        assertEquals("Add", String.valueOf(menu.findItem(R.id.ab).getTitle()));
        menu.performIdentifierAction(R.id.ab, 0);
        JobRun.idle(10);
        Activity pick = run.startNext(DalvenoContainerActivity.class);
        shows(pick, "Carol");
        tapRow(pick, "Carol");
        pick.findViewById(R.id.axz).performClick();
        final List<String> blocked = new ArrayList<>();
        for (int i = 0; i < 300 && blocked.isEmpty(); i++) {
            JobRun.idle(2);
            off(() -> blocked.addAll(GroupApi.getBlockList(alice, gid[0]).members));
        }
        assertEquals(new ArrayList<>(hids(carol.hid)), blocked);
        off(() -> assertEquals(hids(alice.hid, bob.hid), membersSeenBy(bob, gid[0])));
    }

    @Test
    public void ownerMakesAManagerAsksTheStrangerMemberAsFriendAndHandsOverTheGroup() throws Exception {
        final String[] gid = new String[1];
        off(() -> {
            befriend(bob, alice);
            gid[0] = GroupApi.createGroup(alice, "Trip", 0, "onetoone", bob.hid, carol.hid);
        });
        Activity main = run.launchLoggedIn(alice);
        Activity details = openGroupDetails(main, "Trip");

        // Group management › Edit managers › Add (GroupMemberFragment): pick Carol and confirm
        JobRun.tap(details, "Group management");
        Activity settings = run.startNext(DalvenoContainerActivity.class);
        JobRun.tap(settings, "Edit managers");
        Activity managers = run.startNext(DalvenoContainerActivity.class);
        // its listener reports the tap unconsumed, so the menu is tapped by the item's id
        titleBar(managers.getWindow().getDecorView()).getMenu().performIdentifierAction(R.id.ab, 0);
        JobRun.idle(10);
        Activity pick = run.startNext(DalvenoContainerActivity.class);
        shows(pick, "Carol");
        tapRow(pick, "Carol");
        pick.findViewById(R.id.axz).performClick();
        JobRun.idle(10);
        JobRun.tapInDialog("OK");
        final List<String> held = new ArrayList<>();
        for (int i = 0; i < 300 && held.isEmpty(); i++) {
            JobRun.idle(2);
            off(() -> held.addAll(GroupApi.getManagerList(bob, gid[0]).members));
        }
        assertEquals(new ArrayList<>(hids(carol.hid)), held);

        // Carol is no friend: her row in the group details opens her profile (AddFriendProfileFragment),
        // whose Add friend sends the request the server files as made in the group
        android.support.v7.widget.RecyclerView members = details.findViewById(R.id.afd);
        tapMember(details, members, "Carol");
        Activity profile = run.startNext(DalvenoContainerActivity.class);
        shows(profile, "Add friend");
        JobRun.tap(profile, "Add friend");
        ((android.widget.EditText) ShadowDialog.getLatestDialog().findViewById(R.id.qp)).setText("Hi Carol");
        JobRun.tapInDialog("Send");
        final ContactCodes.InviteInfo[] asked = new ContactCodes.InviteInfo[1];
        for (int i = 0; i < 300 && asked[0] == null; i++) {
            JobRun.idle(2);
            off(() -> asked[0] = ContactApi.getContactDetail(carol, PhoneNumberHelper.formatHid(alice.hid)));
        }
        assertEquals("Group", asked[0].byType);
        shows(profile, "Invited");

        // Group management › Transfer ownership (GroupManageFragment): Bob is made the owner
        JobRun.tap(settings, "Transfer ownership");
        Activity transfer = run.startNext(DalvenoContainerActivity.class);
        shows(transfer, "Bob");
        // searching for him keeps the page's no-members text hidden over the found row
        ((android.widget.EditText) transfer.findViewById(R.id.search_src_text)).setText("Bo");
        JobRun.idle(10);
        assertEquals(View.GONE, transfer.findViewById(R.id.a0x).getVisibility());
        tapRow(transfer, "Bob");
        JobRun.tapInDialog("Confirm");
        final String[] owner = new String[1];
        for (int i = 0; i < 300 && !PhoneNumberHelper.formatHid(bob.hid).equals(owner[0]); i++) {
            JobRun.idle(2);
            off(() -> owner[0] = UserApi.getUserProfile(carol, gid[0]).owner);
        }
        assertEquals(PhoneNumberHelper.formatHid(bob.hid), owner[0]);
    }

    @Test
    public void friendRequestFromAGroupIsRefusedWhileTheAddresseeRefusesThoseAndGoesThroughOnceSheAllowsThem()
            throws Exception {
        off(() -> {
            GroupApi.createGroup(bob, "Trip", 0, "onetoone", alice.hid, carol.hid);
            refuseFromGroups(carol, 1);
        });
        Activity main = run.launchLoggedIn(alice);
        JobRun.PushClient carolPush = new JobRun.PushClient(run.server.pushPort(), carol);
        carolPush.firstFrame();
        Activity details = openGroupDetails(main, "Trip");
        tapMember(details, details.findViewById(R.id.afd), "Carol");
        Activity profile = run.startNext(DalvenoContainerActivity.class);
        shows(profile, "Add friend");
        // Carol's Privacy switch is on: Alice is told, Carol gets nothing (the snackbar is kept as it shows: the app
        // holds it weakly, and once it has gone a collection may take it before it is read)
        final android.support.design.widget.Snackbar[] note = new android.support.design.widget.Snackbar[1];
        Thread keep = new Thread(() -> {
            while (!Thread.interrupted()) {
                java.lang.ref.WeakReference<android.support.design.widget.Snackbar> shown = SnackbarUtils.currentSnackbar;
                note[0] = shown == null || shown.get() == null ? note[0] : shown.get();
            }
        });
        keep.start();
        askFrom(profile, "Hi Carol");
        String refused = "This user does not accept friend requests.";
        for (int i = 0; i < 300 && (note[0] == null || JobRun.findText(note[0].getView(), refused) == null); i++) {
            JobRun.idle(2);
        }
        keep.interrupt();
        assertNotNull(refused, note[0] == null ? null : JobRun.findText(note[0].getView(), refused));
        // switched off: the request goes through, the first Carol is told of
        off(() -> refuseFromGroups(carol, 0));
        askFrom(profile, "Hi again");
        shows(profile, "Invited");
        PayloadHyperText told = (PayloadHyperText) carolPush.next("HyperText");
        carolPush.close();
        assertEquals("Hi again", told.messageBody);
    }

    /** Me › Privacy › Refuse friend requests from group members, as SettingsFragment posts it (AccountJobsTest taps it). */
    static void refuseFromGroups(LoginEntry user, int on) throws Exception {
        assertTrue(UserApi.checkUserForRegistration(user, new org.json.JSONObject().put("addBySwitchGroup", on)));
    }

    /** The profile's Add friend, its greeting, Send. */
    static void askFrom(Activity profile, String greeting) throws InterruptedException {
        JobRun.tap(profile, "Add friend");
        ((android.widget.EditText) ShadowDialog.getLatestDialog().findViewById(R.id.qp)).setText(greeting);
        JobRun.tapInDialog("Send");
    }

    @Test
    public void friendRequestAnsweredFromTheSendersProfileInTheAddFriendsHub() throws Exception {
        off(() -> {
            String by = ContactCodes.InviteInfo.buildByJson("Search", null, null);
            assertEquals(1, ContactApi.sendFriendRequest(bob, alice.hid, by, "Hello"));
        });
        // the phone book holds Carol's number (a registered user) and one nobody registered
        org.robolectric.Robolectric.setupContentProvider(PhoneBook.class, android.provider.ContactsContract.AUTHORITY);
        PhoneBook.rows = new Object[][] {{1L, "k1", "Carol Phone", 0L, carol.phoneNumber},
                {2L, "k2", "Zed Phone", 0L, "13900000000"}};
        Activity main = run.launchLoggedIn(alice);
        // the Chats "more" menu's Add friends (UiAction addFriends): the request is listed
        UiAction.parse("evbenex://ui/addFriends").dispatch(main);
        Activity hub = run.startNext(DalvenoContainerActivity.class);
        shows(hub, "Bob");
        // its search button opens the people search
        JobRun.tap(hub, "Search people");
        Activity search = run.startNext(DalvenoContainerActivity.class);
        assertEquals("SearchFriendsFragment", JobRun.page(search));
        // a short name that is no phone number finds nobody: the empty message shows, no spinner
        JobRun.idle(10);
        for (Object f : ((DalvenoContainerActivity) search).getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchFriendsFragment) {
                ((SearchFriendsFragment) f).searchView.setQuery("zzq", true);
            }
        }
        JobRun.idle(5);
        assertEquals(View.GONE, search.findViewById(R.id.ahc).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.a7).getVisibility());
        search.finish();

        // the login sync sent the phone book to the server, which matched Carol's number
        String carolHid = PhoneNumberHelper.formatHid(carol.hid);
        for (int i = 0; i < 300 && !UserDataManager.getContactManager().hasContactEntry(carolHid); i++) {
            JobRun.idle(2);
        }
        // Add friends › Invite by SMS: the phone book, Carol offered "Add", the other "Invite"
        JobRun.tap(hub, "Invite by SMS");
        Activity book = run.startNext(DalvenoContainerActivity.class);
        shows(book, "Carol Phone", "Zed Phone", "Invite");
        View carolRow = JobRun.findText(book.getWindow().getDecorView(), "Carol Phone");
        while (JobRun.findText(carolRow, "Add") == null && carolRow.getParent() instanceof View
                && !(carolRow.getParent() instanceof AdapterView)) {
            carolRow = (View) carolRow.getParent();
        }
        assertNotNull(JobRun.show(book), JobRun.findText(carolRow, "Add"));
        // its search for "carol" leaves the other out; erasing the search text shows him again
        java.lang.reflect.Field searchField = SysContactFriendFragment.class.getDeclaredField("searchView");
        searchField.setAccessible(true);
        android.support.v7.widget.SearchView search2 = (android.support.v7.widget.SearchView) searchField.get(
                ((android.support.v4.app.FragmentActivity) book).getSupportFragmentManager().getFragments().stream()
                        .filter(f -> f instanceof SysContactFriendFragment).findFirst().get());
        search2.setQuery("carol", true);
        for (int i = 0; i < 100 && JobRun.findText(book.getWindow().getDecorView(), "Zed Phone") != null; i++) {
            JobRun.idle(2);
        }
        assertNull(JobRun.show(book), JobRun.findText(book.getWindow().getDecorView(), "Zed Phone"));
        search2.setQuery("", false);
        shows(book, "Carol Phone", "Zed Phone");
        book.finish();
        // the request's row opens the sender's profile (AddFriendProfileFragment), where Accept answers it
        JobRun.tap(hub, "Bob");
        Activity profile = run.startNext(DalvenoContainerActivity.class);
        shows(profile, "Accept");
        JobRun.tap(profile, "Accept");
        final Set<String> friends = new HashSet<>();
        for (int i = 0; i < 300 && friends.isEmpty(); i++) {
            JobRun.idle(2);
            off(() -> friends.addAll(contactsOf(bob)));
        }
        assertEquals(hids(alice.hid), friends);
    }

    /** The phone's contacts provider as SystemContactManager reads it: its numbers (none runs under Robolectric). */
    public static class PhoneBook extends JobRun.ReadOnlyProvider {
        static Object[][] rows = new Object[0][];

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args,
                String order) {
            // rows hold contact_id, lookup, display_name, photo_id, data1 (the number); _id is the contact id
            List<String> columns = java.util.Arrays.asList("contact_id", "lookup", "display_name", "photo_id", "data1");
            android.database.MatrixCursor out = new android.database.MatrixCursor(projection);
            for (Object[] row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    int at = columns.indexOf(projection[i]);
                    values[i] = row[at < 0 ? 0 : at];
                }
                out.addRow(values);
            }
            return out;
        }
    }

    @Test
    public void acceptedFriendRequestPutsEachInTheOthersContactList() throws Exception {
        off(() -> {
            assertEquals(new HashSet<String>(), contactsOf(alice));
            // AddFriendProfileFragment.sendFriendRequest, then the peer's accept in AddFriendProfileFragment / ContactRequestHolder
            String by = ContactCodes.InviteInfo.buildByJson("Search", null, null);
            assertEquals(1, ContactApi.sendFriendRequest(alice, bob.hid, by, "Hello"));
            assertEquals(new HashSet<String>(), contactsOf(bob));
            assertEquals(1, ContactApi.acceptFriendRequest(bob, alice.hid, by));

            assertEquals(hids(bob.hid), contactsOf(alice));
            assertEquals(hids(alice.hid), contactsOf(bob));
        });
    }

    @Test
    public void groupMembersFollowCreateKickAndAdd() throws Exception {
        off(() -> {
            // ContactSelectFragment.createGroup, GroupMemberListFragment (kick), ContactSelectFragment add members (join)
            String gid = GroupApi.createGroup(alice, "Trip", 0, "onetoone", bob.hid);
            assertNotNull(gid);
            assertEquals(hids(alice.hid, bob.hid), membersSeenBy(bob, gid));
            assertTrue(contactsOf(bob).contains(PhoneNumberHelper.formatHid(gid)));

            assertTrue(GroupApi.kickGroupMembers(alice, gid, bob.hid));
            assertEquals(hids(alice.hid), membersSeenBy(alice, gid));
            assertEquals(new HashSet<String>(), contactsOf(bob));

            GroupApi.VerificationInfo joined = GroupApi.joinGroup(alice, gid, "Alice invited Bob", bob.hid);
            assertEquals("passed", joined.result);
            assertEquals(hids(alice.hid, bob.hid), membersSeenBy(alice, gid));
            assertEquals(hids(alice.hid, bob.hid), membersSeenBy(bob, gid));
        });
    }

    @Test
    public void editedProfileNameIsSeenByTheOtherUser() throws Exception {
        off(() -> {
            // MeEditorFragment → UserProfileManager.uploadProfileChanges sends the whole profile
            ContactEntry mine = UserApi.getUserProfile(bob, bob.hid);
            mine.name = "Bob Builder";
            assertTrue(UserApi.updateProfile(bob, mine.toFullJson().toString()));

            // ProfileFragment / ContactService fetch of someone else's profile
            ContactEntry seen = UserApi.getUserProfile(alice, bob.hid);
            assertEquals("Bob Builder", seen.name);
        });
    }

    @Test
    public void officialAccountFollowedFromItsProfileAndRefreshedAndRowsSayWhatTheyDo() throws Exception {
        // the game's activation made its official account on the server
        final String tbh = IdUtils.internationalNumberToHid("+80900000000");
        off(() -> {
            assertTrue(TbhApiClient.activateTbh(bob));
            GroupApi.createGroup(bob, "Trip", 0, "onetoone", alice.hid);
        });
        Activity main = run.launchLoggedIn(alice);

        // the account's profile (UiAction userprofile): Follow follows it and opens its chat, after which
        // the button opens the chat
        UiAction.parse("evbenex://ui/userprofile?hid=" + tbh).dispatch(main);
        Activity profile = run.startNext(DalvenoContainerActivity.class);
        shows(profile, "TBH", "Follow");
        JobRun.tap(profile, "Follow");
        run.startNext(ConversationActivity.class);
        shows(profile, "Send message");
        final CircularDeque<String> follows = new CircularDeque<>();
        off(() -> assertTrue(ContactService.getSubscriptions(alice, follows)));
        assertTrue(follows.contains(tbh));

        // its operator renames it; the profile refresh, due 5 minutes after the last one by the wall
        // clock (set back here), brings the new name
        java.net.HttpURLConnection edit = (java.net.HttpURLConnection) new java.net.URL(run.host + "debug/subs/edit")
                .openConnection();
        edit.setDoOutput(true);
        edit.getOutputStream().write(("user=" + tbh + "&name=TBH%20Daily").getBytes("UTF-8"));
        assertEquals(200, edit.getResponseCode());
        final SubscriptionRefresher subs = UserDataManager.getSubscriptionManager();
        subs.preferences.putLong("key.subscription.last-refresh-profile-time-" + PackageHelper.getVersionName(),
                System.currentTimeMillis() - 5 * 60 * 1000);
        off(() -> subs.refreshSubscriptions(false));
        UiAction.parse("evbenex://ui/userprofile?hid=" + tbh).dispatch(main);
        profile = run.startNext(DalvenoContainerActivity.class);
        shows(profile, "TBH Daily", "Send message");
        // its menu's Unfollow, confirmed: the note says so and the server drops the follow
        JobRun.tapAction(profile, "Unfollow");
        tapInDialog("OK");
        snackbar("Unfollowed");
        follows.clear();
        off(() -> assertTrue(ContactService.getSubscriptions(alice, follows)));
        assertTrue(!follows.contains(tbh));

        // Me › Invite friends: the shared text keeps the link apart from its last word
        JobRun.tap(main, "Invite friends");
        Intent chooser = null;
        for (int i = 0; i < 300 && chooser == null; i++) {
            JobRun.idle(1);
            Intent next = org.robolectric.Shadows.shadowOf(main.getApplication()).getNextStartedActivity();
            chooser = next != null && Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : null;
        }
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Join me on Evbenex: http"));

        // group details: the user's own nickname row and its page say so
        Activity details = openGroupDetails(main, "Trip");
        JobRun.tap(details, "My nickname in this group");
        shows(run.startNext(DalvenoContainerActivity.class), "My nickname in this group");
        // Share group › Copy link: the note says it was copied
        JobRun.tap(details, "Share group");
        JobRun.idle(5);
        tapInDialog("Copy link");
        for (int i = 0; i < 300 && (SnackbarUtils.currentSnackbar == null || SnackbarUtils.currentSnackbar.get() == null); i++) {
            JobRun.idle(2);
        }
        assertNotNull(JobRun.findText(SnackbarUtils.currentSnackbar.get().getView(), "Link copied"));
    }

    @Test
    public void instantGroupCodeMeetsTheOtherUserInTheWaitingRoomAndEntersTheGroup() throws Exception {
        // the phone's location (ACCESS_FINE_LOCATION granted, a GPS fix), read by SystemLocationProvider
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        org.robolectric.shadows.ShadowLocationManager gps = org.robolectric.Shadows.shadowOf(
                (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE));
        gps.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        gps.setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
        // Bob has entered the four digits on his phone first (uc/waitingroom/joinroom)
        off(() -> assertNotNull(GroupApi.joinWaitingRoom(bob, "4321", "48.85", "2.35")));

        // Chats "more" menu › instant group (UiAction instantGroup): Alice enters the same four digits
        Activity main = run.launchLoggedIn(alice);
        UiAction.parse("evbenex://ui/instantGroup").dispatch(main);
        Activity code = run.startNext(DalvenoContainerActivity.class);
        ((android.widget.EditText) code.findViewById(R.id.a2q)).setText("4321");
        // the location wait and the join run on the workers, then the waiting room opens with both users
        Intent next = null;
        for (int i = 0; i < 6 && next == null; i++) {
            next = run.nextStarted(DalvenoContainerActivity.class);
        }
        assertNotNull("waiting room", next);
        Activity room = org.robolectric.Robolectric.buildActivity(DalvenoContainerActivity.class, next).setup().get();
        shows(room, "Alice", "Bob");
        JobRun.tap(room, "Enter the group");
        // the server holds the room's group with both of them
        final Set<String> mine = new HashSet<>();
        for (int i = 0; i < 300 && mine.isEmpty(); i++) {
            JobRun.idle(2);
            off(() -> {
                mine.clear();
                mine.addAll(contactsOf(alice));
            });
        }
        assertEquals(1, mine.size());
        final String gid = mine.iterator().next();
        off(() -> assertEquals(hids(alice.hid, bob.hid), membersSeenBy(bob, gid)));
    }

    @Test
    public void acceptingAJoinRequestIntoAFullGroupSaysTheLimitAndAddsNoOne() throws Exception {
        final String[] gid = new String[1];
        off(() -> {
            gid[0] = GroupApi.createGroup(alice, "Choir", 0, "onetoone", bob.hid);
            assertTrue(GroupApi.updateGroupLimit(alice, gid[0], 3));
            assertTrue(GroupApi.setVerificationLevel(alice, gid[0], "need_admin_allowed"));
            assertEquals("wait", GroupApi.joinGroup(carol, gid[0], "").result);
            assertEquals("wait", GroupApi.joinGroup(dave, gid[0], "").result);
        });
        // Alice accepts both requests from the group notices: the first fills the group, the second is refused
        Activity notices = openNotices(alice);
        shows(notices, "Asks to join Choir", "Accept");
        JobRun.tap(notices, "Accept");
        shows(notices, "Accepted", "Accept");
        JobRun.tap(notices, "Accept");
        snackbar("The group is full: it holds at most 3 members");
        shows(notices, "Accepted", "Accept");
        off(() -> assertEquals(3, membersSeenBy(alice, gid[0]).size()));
    }

    @Test
    public void blacklistedUserJoiningByLinkIsRefusedAndTold() throws Exception {
        final String[] gid = new String[1];
        final String[] url = new String[1];
        off(() -> {
            gid[0] = GroupApi.createGroup(alice, "Hikers", 0, "onetoone", bob.hid);
            GroupApi.operateBlockList(alice, gid[0], true, carol.hid);
            url[0] = GroupInviteApi.createGroupInvite(bob, "en", "URL", gid[0], "Hikers", bob.hid, carol.hid).url;
        });
        // Carol, on the group's blacklist, opens the link Bob shared and taps Join the group
        Activity guide = openInvite(carol, url[0]);
        JobRun.tap(guide, "Join the group");
        snackbar("Could not join the group");
        off(() -> assertEquals(hids(alice.hid, bob.hid), membersSeenBy(alice, gid[0])));
    }

    @Test
    public void requestsSentWhileTheAppIsNotRunningAreNotifiedAndTheNoticesRowLosesItsCountOnceOpened() throws Exception {
        final String[] gid = new String[1];
        off(() -> {
            gid[0] = approvalGroup("Night owls");
            // while Alice's app is not running: Carol asks to join the group, Dave asks to be Alice's friend
            assertEquals("wait", GroupApi.joinGroup(carol, gid[0], "").result);
            String by = ContactCodes.InviteInfo.buildByJson("Search", null, null);
            assertEquals(1, ContactApi.sendFriendRequest(dave, alice.hid, by, "Hi Alice"));
        });
        // Alice opens the app from its launcher: the join request is notified (a friend request's notification
        // is cleared by the main page as it shows), and the Chats row of the group notices counts it
        Activity main = run.launchLoggedIn(alice);
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        for (int i = 0; i < 300 && !DiscoveryJobsTest.notifications(app).contains("Official account"); i++) {
            JobRun.idle(2);
        }
        android.app.Notification note = null;
        for (android.app.Notification n : org.robolectric.Shadows.shadowOf(app.getSystemService(
                android.app.NotificationManager.class)).getAllNotifications()) {
            if (String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).endsWith(" asked to join Night owls")) {
                note = n;
            }
        }
        assertNotNull(DiscoveryJobsTest.notifications(app), note);
        shows(main, "Official account");
        View row = JobRun.findText(main.getWindow().getDecorView(), "Official account");
        while (row.findViewById(R.id.conversation_unread) == null) {
            row = (View) row.getParent();
        }
        android.widget.TextView count = row.findViewById(R.id.conversation_unread);
        for (int i = 0; i < 300 && !count.isShown(); i++) {
            JobRun.idle(2);
        }
        assertEquals("1", count.getText().toString());
        // the row opens the notices, which list the request; Accept, then back: the row shows no count, none is stored
        JobRun.tap(main, "Official account");
        Activity notices = run.startNext(DalvenoContainerActivity.class);
        shows(notices, "Asks to join Night owls", "Accept");
        JobRun.tap(notices, "Accept");
        shows(notices, "Accepted");
        notices.finish();
        for (int i = 0; i < 300 && count.isShown(); i++) {
            JobRun.idle(2);
        }
        assertTrue(JobRun.show(main), !count.isShown());
        assertEquals(0, UserDataManager.getChatManager().getUnreadCount(AccountUtils.getGroupNotificationHid()));
        // Dave's request is listed in Add friends
        UiAction.parse("evbenex://ui/addFriends").dispatch(main);
        shows(run.startNext(DalvenoContainerActivity.class), "Dave");
    }

    /** Alice's group with Bob in it, whose joins wait for a manager's approval; its id. */
    String approvalGroup(String name) throws Exception {
        String gid = GroupApi.createGroup(alice, name, 0, "onetoone", bob.hid);
        assertTrue(GroupApi.setVerificationLevel(alice, gid, "need_admin_allowed"));
        return gid;
    }

    /** The Chats row of the group notices opens them. */
    Activity openNotices(LoginEntry user) throws Exception {
        Activity main = run.launchLoggedIn(user);
        shows(main, "Official account");
        JobRun.tap(main, "Official account");
        return run.startNext(DalvenoContainerActivity.class);
    }

    @Test
    public void demotedManagersAcceptAndBlockOnAJoinRequestAreRefusedAndSaySo() throws Exception {
        final String[] gid = new String[1];
        off(() -> {
            gid[0] = approvalGroup("Pine club");
            GroupApi.operateManager(alice, gid[0], true, bob.hid);
            assertEquals("wait", GroupApi.joinGroup(carol, gid[0], "").result);
        });
        // Bob, a manager, opens Carol's request; Alice takes his managing away before he answers
        Activity request = openRequest(openNotices(bob), gid[0], "Pine club");
        off(() -> GroupApi.operateManager(alice, gid[0], false, bob.hid));
        JobRun.tap(request, "Accept");
        snackbar("You don't have permission to do this in this group");
        JobRun.tap(request, "Block from the group");
        snackbar("Could not add to the group blacklist");
        off(() -> {
            assertEquals(hids(alice.hid, bob.hid), membersSeenBy(alice, gid[0]));
            assertEquals(0, GroupApi.getBlockList(alice, gid[0]).members.size());
        });
    }

    @Test
    public void declinedAndBlockedJoinRequestsSaySoInTheGroupNotices() throws Exception {
        final String[] gid = new String[1];
        off(() -> {
            gid[0] = approvalGroup("Oak club");
            assertEquals("wait", GroupApi.joinGroup(carol, gid[0], "").result);
            assertEquals("wait", GroupApi.joinGroup(dave, gid[0], "").result);
        });
        // a request's page (its row, the first still to answer): Reject; its button reads Declined
        Activity notices = openNotices(alice);
        Activity request = openRequest(notices, gid[0], "Oak club");
        JobRun.tap(request, "Reject");
        request.finish();
        shows(notices, "Declined", "Accept");
        // the other's page: Block from the group puts him on the group's blacklist; his button reads Blacklisted
        request = openRequest(notices, gid[0], "Oak club");
        JobRun.tap(request, "Block from the group");
        snackbar("Added to the group blacklist");
        request.finish();
        shows(notices, "Declined", "Blacklisted");
        off(() -> {
            List<String> blocked = GroupApi.getBlockList(alice, gid[0]).members;
            assertEquals(1, blocked.size());
            assertTrue(blocked.toString(), hids(carol.hid, dave.hid).contains(PhoneNumberHelper.formatHid(blocked.get(0))));
        });
    }

    /**
     * Taps the row of the first request still to answer (its button reads Accept): the request's page. The page
     * shows its answers only if the user's app holds the group with him as its owner or a manager, checked once
     * as it opens: so it is opened once the group is held so (stored after the login, late on a busy machine).
     */
    Activity openRequest(Activity notices, String gid, String group) throws Exception {
        for (int i = 0; i < 300 && !ContactHelper.isCurrentUser(gid) && !ContactHelper.isCurrentUserContact(gid); i++) {
            JobRun.idle(2);
        }
        assertTrue(gid, ContactHelper.isCurrentUser(gid) || ContactHelper.isCurrentUserContact(gid));
        shows(notices, "Asks to join " + group, "Accept");
        View row = JobRun.findText(notices.getWindow().getDecorView(), "Accept");
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        assertTrue(row.performClick());
        Activity request = run.startNext(DalvenoContainerActivity.class);
        shows(request, "Reject", "Block from the group");
        return request;
    }

    /**
     * The user's app launched, once the main page's start has run: after its silent login it clears the app's
     * notifications on a worker, so a request is sent after that (one notified before it is cleared with the rest).
     * The app's global settings outlive a test, so an earlier start's mark is taken back first.
     */
    Activity launchStarted(LoginEntry user) throws Exception {
        UserDataManager.getAppPreferences().setNotificationState(0);
        Activity main = run.launchLoggedIn(user);
        for (int i = 0; i < 300 && UserDataManager.getAppPreferences().getStore().getInt("key.prog.notification_state", 0) != 1; i++) {
            JobRun.idle(1);
        }
        return main;
    }

    @Test
    public void friendRequestAndNewFriendCardsSayWhatHappened() throws Exception {
        Activity main = launchStarted(alice);
        // while the app runs, Dave asks to be Alice's friend: the notification says so
        String by = ContactCodes.InviteInfo.buildByJson("NumberSearch", null, null);
        off(() -> assertEquals(1, ContactApi.sendFriendRequest(dave, alice.hid, by, "Hi Alice")));
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        for (int i = 0; i < 300 && !DiscoveryJobsTest.notifications(app).contains("Dave wants to be your friend"); i++) {
            JobRun.idle(2);
        }
        assertTrue(DiscoveryJobsTest.notifications(app), DiscoveryJobsTest.notifications(app).contains("[Dave wants to be your friend]"));
        // Dave's chat (its Chats row) holds his request's card
        shows(main, "Dave");
        JobRun.tap(main, "Dave");
        Activity chat = run.startNext(ConversationActivity.class);
        shows(chat, "Dave wants to be your friend");
        chat.finish();
        // Bob accepts Alice's request: his chat's New friend card says they are friends
        off(() -> {
            assertEquals(1, ContactApi.sendFriendRequest(alice, bob.hid, by, "Hello"));
            assertEquals(1, ContactApi.acceptFriendRequest(bob, alice.hid, by));
        });
        shows(main, "Bob");
        JobRun.tap(main, "Bob");
        chat = run.startNext(ConversationActivity.class);
        shows(chat, "New friend", "Bob is now your friend");
    }

    // Carol's session on the phone ends and Alice logs in there: the friends Alice then makes are hers alone,
    // Carol back on the phone finds her contacts as she left them
    @Test
    public void friendsMadeAfterAnotherAccountLoggedInAreNotTheEarlierAccounts() throws Exception {
        off(() -> befriend(carol, dave));
        Activity main = run.launchLoggedIn(carol);
        main.findViewById(R.id.al7).performClick();
        shows(run.startNext(DalvenoContainerActivity.class), "Dave");
        // Alice logs in on the phone; Bob, then Dave accept her requests (their pushes are handled in that order:
        // once her list shows Dave, Bob's push has been handled)
        main = run.launchLoggedIn(alice);
        off(() -> {
            befriend(alice, bob);
            befriend(alice, dave);
        });
        main.findViewById(R.id.al7).performClick();
        shows(run.startNext(DalvenoContainerActivity.class), "Bob", "Dave");
        // Carol back on the phone: her contacts are Dave alone
        main = run.launchLoggedIn(carol);
        main.findViewById(R.id.al7).performClick();
        Activity contacts = run.startNext(DalvenoContainerActivity.class);
        shows(contacts, "Dave");
        assertTrue(JobRun.show(contacts), JobRun.findText(contacts.getWindow().getDecorView(), "Bob") == null);
    }

    /** The server answers this route (uc/profile/view...) ms late (a slow network), or once restore runs, the others meanwhile. */
    @SuppressWarnings("unchecked")
    Runnable late(String key, long ms) throws Exception {
        java.lang.reflect.Field field = server.ReplacementServer.class.getDeclaredField("routes");
        field.setAccessible(true);
        java.util.Map<String, server.ReplacementServer.Route> routes = (java.util.Map<String, server.ReplacementServer.Route>) field.get(run.server);
        server.ReplacementServer.Route view = routes.get(key);
        java.lang.reflect.Field store = server.ReplacementServer.class.getDeclaredField("store");
        store.setAccessible(true);
        Object lock = store.get(run.server); // held while a route runs: wait gives it up
        routes.put(key, r -> {
            lock.wait(ms);
            return view.handle(r);
        });
        return () -> {
            synchronized (lock) {
                routes.put(key, view);
                lock.notifyAll();
            }
        };
    }

    // A friend request's card in the sender's chat shows his name, message, Reply and Accept; Accept befriends them.
    // His Chats row shows his name though his profile comes after the row
    @Test
    public void friendRequestCardsAcceptMakesFriendsOnTheServer() throws Exception {
        Activity main = launchStarted(alice);
        String by = ContactCodes.InviteInfo.buildByJson("NumberSearch", null, null);
        Runnable restore = late("uc/profile/view", 3000);
        try {
            off(() -> assertEquals(1, ContactApi.sendFriendRequest(dave, alice.hid, by, "Hi Alice")));
            shows(main, "Dave");
        } finally {
            restore.run();
        }
        JobRun.tap(main, "Dave");
        Activity chat = run.startNext(ConversationActivity.class);
        shows(chat, "Dave wants to be your friend", "Hi Alice", "Reply", "Accept");
        JobRun.tap(chat, "Accept");
        final Set<String> friends = new HashSet<>();
        for (int i = 0; i < 300 && friends.isEmpty(); i++) {
            JobRun.idle(2);
            off(() -> friends.addAll(contactsOf(dave)));
        }
        assertEquals(hids(alice.hid), friends);
    }

    // the login's contact sync stores a friend with how he was found: his details say so
    @Test
    public void theLoginSyncKeepsHowAFriendWasFound() throws Exception {
        // Alice found Bob by his number (as the search page's Add sends it), and he accepted
        String by = ContactCodes.InviteInfo.buildByJson("NumberSearch", null, null);
        off(() -> {
            assertEquals(1, ContactApi.sendFriendRequest(alice, bob.hid, by, "Hello"));
            assertEquals(1, ContactApi.acceptFriendRequest(bob, alice.hid, by));
        });
        Activity main = run.launchLoggedIn(alice);
        main.findViewById(R.id.al7).performClick();
        Activity contacts = run.startNext(DalvenoContainerActivity.class);
        shows(contacts, "Bob");
        JobRun.tap(contacts, "Bob");
        shows(run.startNext(DalvenoContainerActivity.class), "Share Bob's contact card", "Found by search");
    }

    // a friend with a face writes while the face downloads: his Chats row, drawn without it, shows it once it is stored
    @Test
    @org.robolectric.annotation.Config(shadows = ConversationJobsTest.DeviceBitmapFactory.class)
    public void aFriendsChatsRowShowsHisFaceOnceItIsStored() throws Exception {
        off(() -> {
            befriend(alice, bob);
            assertTrue(UserApi.uploadPortrait(bob, android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)));
        });
        // the login's contact sync queues the download of his face, answered once restored
        Runnable restore = late("uc/profile/portrait", 60000);
        Activity main;
        try {
            main = launchStarted(alice);
            ConversationJobsTest.bSends(new JobRun.PushClient(run.server.pushPort(), bob), alice, "See my face");
            shows(main, "Bob", "See my face");
            assertEquals(null, rowFace(main, "Bob"));
        } finally {
            restore.run();
        }
        for (int i = 0; i < 300 && rowFace(main, "Bob") == null; i++) {
            JobRun.idle(2);
        }
        assertNotNull(rowFace(main, "Bob"));
        // his message is counted on the row; his chat opened and left by Back, the row counts none
        View count = ((View) JobRun.findText(main.getWindow().getDecorView(), "See my face").getParent().getParent())
                .findViewById(R.id.conversation_unread);
        assertTrue(JobRun.show(main), count.isShown());
        JobRun.tap(main, "Bob");
        run.startNext(ConversationActivity.class).onBackPressed();
        for (int i = 0; i < 300 && count.isShown(); i++) {
            JobRun.idle(2);
        }
        assertTrue(JobRun.show(main), !count.isShown());
    }

    /** The face on the Chats row of this name (null: an empty avatar). */
    static android.graphics.Bitmap rowFace(Activity main, String name) {
        View row = (View) ConversationJobsTest.findShown(main.getWindow().getDecorView(), v -> v.getId() == R.id.conversation_name
                && name.contentEquals(((android.widget.TextView) v).getText())).getParent().getParent();
        return ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) row.findViewById(R.id.conversation_avatar)).getDrawable()).getBitmap();
    }

    @Test
    public void eachNoticeOfThePeopleSearchSaysItsOwnMessage() throws Exception {
        Activity main = run.launchLoggedIn(alice);
        UiAction.parse("evbenex://ui/addFriends").dispatch(main);
        Activity hub = run.startNext(DalvenoContainerActivity.class);
        JobRun.tap(hub, "Search people");
        Activity search = run.startNext(DalvenoContainerActivity.class);
        JobRun.idle(10);
        for (Object f : ((DalvenoContainerActivity) search).getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchFriendsFragment) {
                ((SearchFriendsFragment) f).searchView.setQuery(bob.phoneNumber, true);
            }
        }
        shows(search, "Add");
        // offline, the found row's Add says the network error
        android.net.ConnectivityManager cm = search.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.DISCONNECTED, android.net.ConnectivityManager.TYPE_MOBILE, 0, true,
                android.net.NetworkInfo.State.DISCONNECTED));
        JobRun.tap(search, "Add");
        assertNotNull(JobRun.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "Network error. Please check your connection."));
        JobRun.tapInDialog("OK");
        // online again, Bob has meanwhile become her friend from his phone: the server's answer is no request
        // status, and the next notice says so in its own words
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(online);
        off(() -> befriend(bob, alice));
        JobRun.tap(search, "Add");
        JobRun.tapInDialog("Send");
        String failed = "The server could not be reached.";
        for (int i = 0; i < 300 && JobRun.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), failed) == null; i++) {
            JobRun.idle(2);
        }
        assertNotNull(JobRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()),
                JobRun.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), failed));
    }
}
