package ai.evroza.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import server.ReplacementServer;

/** Friends, groups and profiles (jobs §5, §6) between two users, through the API calls the screens make. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    ReplacementServer server;
    LoginEntry alice;
    LoginEntry bob;

    @Before
    public void setUp() throws Exception {
        server = new ReplacementServer(0, 0).start();
        AppContext.init(RuntimeEnvironment.getApplication());
        NetworkChecker.init(RuntimeEnvironment.getApplication());
        String base = "http://127.0.0.1:" + server.httpPort() + "/";
        ServerConfig2.apiHost = ServerConfig2.pushHost = ServerConfig2.yeeHost = ServerConfig2.imHost = ServerConfig2.cdnHost = base;
        alice = signIn("13800000191");
        bob = signIn("13800000192");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    LoginEntry signIn(String phone) {
        LoginEntry entry = (LoginEntry) AccountApi.verifyRegistration(phone, "CN", "").data;
        assertEquals("SUCCESS", AccountApi.verifySmsCode(entry, server.smsCode(entry.phoneNumber)).state);
        assertTrue(UserApi.login(entry));
        return entry;
    }

    static Set<String> hids(String... hids) {
        Set<String> out = new HashSet<>();
        for (String hid : hids) {
            out.add(PhoneNumberHelper.formatHid(hid));
        }
        return out;
    }

    /** As ContactStore syncs the friend list. */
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

    @Test
    public void acceptedFriendRequestPutsEachInTheOthersContactList() throws Exception {
        assertEquals(new HashSet<String>(), contactsOf(alice));
        // AddFriendFragment2.sendFriendRequest, then the peer's accept in AddFriendFragment2 / ContactRequestHolder
        String by = ContactCodes.InviteInfo.buildByJson("Search", null, null);
        assertEquals(1, ContactApi.sendFriendRequest(alice, bob.hid, by, "Hello"));
        assertEquals(new HashSet<String>(), contactsOf(bob));
        assertEquals(1, ContactApi.acceptFriendRequest(bob, alice.hid, by));

        assertEquals(hids(bob.hid), contactsOf(alice));
        assertEquals(hids(alice.hid), contactsOf(bob));
    }

    @Test
    public void groupMembersFollowCreateKickAndAdd() throws Exception {
        // ContactSelectFragment.createGroup, GroupMemberFragment2 (kick), ContactSelectFragment add members (join)
        String gid = GroupApi.createGroup(alice, "Trip", 0, "onetoone", bob.hid);
        assertNotNull(gid);
        assertEquals(hids(alice.hid, bob.hid), membersSeenBy(bob, gid));

        assertTrue(GroupApi.kickGroupMembers(alice, gid, bob.hid));
        assertEquals(hids(alice.hid), membersSeenBy(alice, gid));

        GroupApi.VerificationInfo joined = GroupApi.joinGroup(alice, gid, "Alice invited Bob", bob.hid);
        assertEquals("passed", joined.result);
        assertEquals(hids(alice.hid, bob.hid), membersSeenBy(alice, gid));
        assertEquals(hids(alice.hid, bob.hid), membersSeenBy(bob, gid));
    }

    @Test
    public void editedProfileNameIsSeenByTheOtherUser() throws Exception {
        // MeEditorFragment → UserProfileManager.uploadProfileChanges sends the whole profile
        ContactEntry mine = UserApi.getUserProfile(bob, bob.hid);
        mine.name = "Bob Builder";
        assertTrue(UserApi.updateProfile(bob, mine.toFullJson().toString()));

        // ProfileFragment / ContactService fetch of someone else's profile
        ContactEntry seen = UserApi.getUserProfile(alice, bob.hid);
        assertEquals("Bob Builder", seen.name);
    }
}
