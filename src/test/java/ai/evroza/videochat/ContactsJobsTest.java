package ai.evroza.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    /** Friends as AddFriendFragment2 sends and accepts a request. */
    static void befriend(LoginEntry from, LoginEntry to) throws ApiException {
        String by = ContactCodes.InviteInfo.buildByJson("Search", null, null);
        assertEquals(1, ContactApi.sendFriendRequest(from, to.hid, by, "Hello"));
        assertEquals(1, ContactApi.acceptFriendRequest(to, from.hid, by));
    }

    interface Work {
        void run() throws Exception;
    }

    static void off(Work work) throws InterruptedException {
        JobRun.offMain(() -> {
            try {
                work.run();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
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
        for (int i = 0; i < 50 && !showsAll(page, texts); i++) {
            JobRun.idle(2);
        }
        String shown = JobRun.show(page);
        for (String text : texts) {
            assertNotNull(text + " in " + shown, JobRun.findText(page.getWindow().getDecorView(), text));
        }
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
            ContactApi.sendFriendRequest(dave, alice.hid, ContactCodes.InviteInfo.buildByJson("Search", null, null), "Hi");
            ContactApi.updateBlacklist(alice, 1, true, dave.hid);
            gid[0] = GroupApi.createGroup(bob, "Trip", 0, "onetoone", alice.hid, carol.hid);
        });
        Activity main = run.launchLoggedIn(alice);

        // Calls tab › contacts entry: the friends the login sync fetched
        main.findViewById(R.id.al7).performClick();
        Activity contacts = run.startNext(DalvenoContainerActivity.class);
        shows(contacts, "Bob", "Carol");

        // the "Groups" header: the group list holds the group Bob made
        JobRun.tap(contacts, "Groups");
        shows(run.startNext(DalvenoContainerActivity.class), "Trip");

        // Me › Settings › Blocked list: the user Alice blocked on the server
        JobRun.tap(main, "Settings");
        Activity privacy = run.startNext(DalvenoContainerActivity.class);
        JobRun.tap(privacy, "Blocked list");
        ContactEntry seen = UserDataManager.getContactManager().getContact(dave.hid);
        assertNotNull(seen);
        shows(run.startNext(DalvenoContainerActivity.class), "Blocked list(1)", seen.getMaskedDisplayName());
    }

    @Test
    public void acceptedFriendRequestPutsEachInTheOthersContactList() throws Exception {
        off(() -> {
            assertEquals(new HashSet<String>(), contactsOf(alice));
            // AddFriendFragment2.sendFriendRequest, then the peer's accept in AddFriendFragment2 / ContactRequestHolder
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
            // ContactSelectFragment.createGroup, GroupMemberFragment2 (kick), ContactSelectFragment add members (join)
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
}
