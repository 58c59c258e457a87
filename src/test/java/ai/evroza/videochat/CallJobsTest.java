package ai.evroza.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoCallActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** §8 voice and video calls, §10 in-app camera: A is the app, B a friend on his own push connection. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    static JobRun run;

    @BeforeClass
    public static void startServer() throws Exception {
        run = JobRun.start();
    }

    @AfterClass
    public static void stopServer() {
        run.stop();
    }

    @Before
    public void setUp() {
        android.app.Application app = run.point();
        assertTrue(SpellDictionary.load(app));
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA);
        // a phone's maker and build date, which the audio settings for calls are chosen by
        ShadowBuild.setManufacturer("samsung");
        ReflectionHelpers.setStaticField(android.os.Build.class, "TIME", 1700000000000L);
        ReflectionHelpers.setStaticField(com.dalveno.library.configurations.AudioConfig.class, "needsLoad", true);
        FileLogger.logLevel = 0; org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        // the call pages animate without end: frames run when the test drives the clock, not on their own
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    LoginEntry[] friends(String pa, String pb) throws Exception {
        LoginEntry a = run.signUp(pa);
        LoginEntry b = run.signUp(pb);
        JobRun.offMain(() -> {
            String by = ContactCodes.InviteInfo.buildByJson("Search", null, null);
            assertEquals(1, ContactApi.sendFriendRequest(a, b.hid, by, "Hello"));
            assertEquals(1, ContactApi.acceptFriendRequest(b, a.hid, by));
        });
        return new LoginEntry[] {a, b};
    }

    /** B's phone: reads call signalling on B's push connection and answers an INVITE with RINGING. */
    static class Phone extends Thread {
        final JobRun.PushClient push;
        final LoginEntry self;
        final java.util.concurrent.LinkedBlockingQueue<PayloadCall> calls = new java.util.concurrent.LinkedBlockingQueue<>();
        volatile PayloadCall invite;
        final java.util.concurrent.LinkedBlockingQueue<String> answered = new java.util.concurrent.LinkedBlockingQueue<>();

        Phone(LoginEntry self) throws Exception {
            this.self = self;
            push = new JobRun.PushClient(run.server.pushPort(), self);
            push.firstFrame();
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    PayloadCall call = (PayloadCall) push.next("Call");
                    if ("INVITE".equals(call.state)) {
                        invite = call;
                        answer("RINGING");
                    }
                    calls.add(call);
                }
            } catch (Exception ended) {
                // the socket closed
            }
        }

        /** Sends a signal for the current call, as the callee's SessionManager builds it. */
        void answer(String state) throws Exception {
            PayloadCall pkt = new PayloadCall();
            pkt.from = self.phoneNumber;
            pkt.to = invite.from;
            pkt.action = invite.action;
            pkt.callId = invite.callId;
            pkt.state = state;
            if ("RINGING".equals(state) || "ACCEPT".equals(state)) {
                pkt.options = new CallOptions();
                pkt.options.requestedAppId = invite.action;
            }
            push.send(pkt);
            answered.add(state);
        }

        /** The next signal B receives, waited for while the app runs. */
        PayloadCall next() throws Exception {
            for (int i = 0; i < 100; i++) {
                PayloadCall call = calls.poll();
                if (call != null) {
                    return call;
                }
                JobRun.idle(1);
            }
            throw new AssertionError("no call signal reached B");
        }
    }

    @Test
    public void voiceCallFromConversationReachesBAndOpensTheCallScreen() throws Exception {
        LoginEntry[] ab = friends("13800002101", "13800002102");
        Phone b = new Phone(ab[1]);
        Activity main = run.launchLoggedIn(ab[0]);
        ConversationActivity.openConversation(main, ab[1].hid);
        Activity conv = run.startNext(ConversationActivity.class);
        com.dalveno.cmp.YCTitleBar bar = ((ConversationActivity) conv).mTitleBar;
        bar.getMenu().performIdentifierAction(R.id.b1, 0);
        JobRun.idle(20);
        assertEquals("INVITE", b.next().state);
        assertEquals("RINGING", b.answered.peek());
        Activity call = run.startNext(DalvenoCallActivity.class);
        assertEquals("AudioCallFragment", JobRun.page(call));
        assertNotNull(JobRun.findText(call.getWindow().getDecorView(), "Mute"));

        b.answer("ACCEPT");
        JobRun.idle(10);
        // the system hands the in-call intent to the open call page
        ReflectionHelpers.callInstanceMethod(call, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(android.content.Intent.class, run.nextStarted(DalvenoCallActivity.class)));
        JobRun.idle(10);
        JobRun.tap(call, "Mute");
        JobRun.tap(call, "Speaker");
        assertTrue(JobRun.show(call).contains("[Unmute] [Earpiece] [Hang up]"));
        android.media.AudioManager audio = (android.media.AudioManager) call.getSystemService(android.content.Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        JobRun.tap(call, "Hang up");
        assertEquals("END", b.next().state);
        b.push.close();
    }
}
