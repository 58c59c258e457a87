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
        callReady(run.point());
    }

    /** The app set up for calls: B's push framing, microphone and camera, the phone's maker, paused frames. */
    static void callReady(android.app.Application app) {
        assertTrue(SpellDictionary.load(app));
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA);
        // a phone's maker and build date, which the audio settings for calls are chosen by
        ShadowBuild.setManufacturer("samsung");
        ReflectionHelpers.setStaticField(android.os.Build.class, "TIME", 1700000000000L);
        // the call pages animate without end: frames run when the test drives the clock, not on their own
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    /** A and B, friends; signed up once for the class, as the app's own state lives as long as its process. */
    static LoginEntry[] pair;

    LoginEntry[] friends() throws Exception {
        if (pair == null) {
            LoginEntry a = run.signUp("13800002101");
            LoginEntry b = run.signUp("13800002102");
            JobRun.off(() -> JobRun.befriend(a, b));
            pair = new LoginEntry[] {a, b};
        }
        return pair;
    }

    /** B's phone: reads call signalling on B's push connection and answers an INVITE with RINGING. */
    static class Phone extends Thread {
        final JobRun.PushClient push;
        final LoginEntry self;
        final java.util.concurrent.LinkedBlockingQueue<PayloadCall> calls = new java.util.concurrent.LinkedBlockingQueue<>();
        volatile PayloadCall invite;
        /** What B calls with: 1 voice, 7 video. */
        int action = 1;
        /** The call B placed last (ring). */
        String placed;
        final java.util.concurrent.LinkedBlockingQueue<String> answered = new java.util.concurrent.LinkedBlockingQueue<>();

        Phone(LoginEntry self) throws Exception {
            this.self = self;
            push = new JobRun.PushClient(run.server.pushPort(), self);
            push.firstFrame();
            push.socket.setSoTimeout(0); // B's phone waits for signals as long as the test runs; closed at its end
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

        /** Calls the peer (INVITE), or ends that call (CANCEL), as the caller's SessionManager builds them. */
        void call(LoginEntry peer, String callId, String state) throws Exception {
            PayloadCall pkt = new PayloadCall();
            pkt.from = self.phoneNumber;
            pkt.to = peer.phoneNumber;
            pkt.action = action;
            pkt.callId = callId;
            pkt.state = state;
            pkt.inviterFlag = 1;
            if ("INVITE".equals(state)) {
                pkt.options = new CallOptions();
            }
            push.send(pkt);
        }

        /** Calls the peer until its phone rings: while its push connection is still coming online the server answers OFFLINE. */
        String ring(LoginEntry peer) throws Exception {
            String answer = "OFFLINE";
            for (int i = 0; i < 120; i++) {
                JobRun.idle(5);
                String callId = java.util.UUID.randomUUID().toString();
                call(peer, callId, "INVITE");
                PayloadCall reply;
                do { // the server hands B's new connection what his last one left unread: skipped
                    reply = next();
                } while (!callId.equals(reply.callId));
                answer = reply.state;
                if (!"OFFLINE".equals(answer)) {
                    assertEquals("RINGING", answer);
                    return placed = callId;
                }
            }
            throw new AssertionError("the peer's phone stayed " + answer);
        }

        /** The next signal B receives, waited for while the app runs. */
        PayloadCall next() throws Exception {
            for (int i = 0; i < 600; i++) {
                PayloadCall call = calls.poll();
                if (call != null) {
                    return call;
                }
                JobRun.idle(1);
            }
            throw new AssertionError("no call signal reached B");
        }

        /** Waits until B hears the END of the call B placed. */
        void awaitEnd() throws Exception {
            PayloadCall end;
            do {
                end = next();
            } while (!placed.equals(end.callId) || !"END".equals(end.state));
        }
    }

    /** At the peer's night the app asks before a call (ConversationAdapter.needsMidnightCall): Call anyway. */
    static void callAnywayIfLate() throws InterruptedException {
        android.app.Dialog late = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (late != null && late.isShowing() && JobRun.findText(late.getWindow().getDecorView(), "Late call") != null) {
            JobRun.tapInDialog("Call anyway");
            JobRun.idle(20);
        }
    }

    /** What the Calls tab shows. */
    static String callsTab(Activity main) {
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof CallListFragment) {
                return JobRun.texts(f.getView());
            }
        }
        throw new AssertionError("no Calls tab");
    }

    /** The badge on the main page's Calls tab, as shown ("" when hidden). */
    static String callsBadge(Activity main) {
        android.support.design.widget.TabLayout tabs = main.findViewById(R.id.azb);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            View tab = tabs.getTabAt(i).getCustomView();
            if ("Calls".contentEquals(((android.widget.TextView) tab.findViewById(R.id.b3o)).getText())) {
                return tab.findViewById(R.id.b3p).getVisibility() == View.VISIBLE
                        ? String.valueOf(((android.widget.TextView) tab.findViewById(R.id.b3r)).getText()) : "";
            }
        }
        throw new AssertionError("no Calls tab");
    }

    /** The call window the call page shows (its fragment in the window container). */
    static String window(Activity call) {
        return ((android.support.v4.app.FragmentActivity) call).getSupportFragmentManager().findFragmentById(R.id.ai9).getClass().getSimpleName();
    }

    /** Taps the last view showing this text (the main page's bottom tabs come after the page's own). */
    static void tapLast(Activity activity, String text) throws Exception {
        java.util.List<View> found = new java.util.ArrayList<>();
        collect(activity.getWindow().getDecorView(), text, found);
        assertTrue("shown: " + text, found.size() > 0);
        View v = found.get(found.size() - 1);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        assertTrue(v.performClick());
        JobRun.idle(10);
    }

    static void collect(View root, String text, java.util.List<View> out) {
        if (root.getVisibility() != View.VISIBLE) {
            return;
        }
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) {
            out.add(root);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                collect(((android.view.ViewGroup) root).getChildAt(i), text, out);
            }
        }
    }

    @Test
    public void voiceCallFromConversationReachesBAndOpensTheCallScreen() throws Exception {
        LoginEntry[] ab = friends();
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
        ReflectionHelpers.callInstanceMethod(conv, "performPause"); // covered by the call page
        assertEquals("AudioCallFragment", JobRun.page(call));
        assertNotNull(JobRun.findText(call.getWindow().getDecorView(), "Mute"));
        assertTrue(JobRun.show(call), !JobRun.show(call).contains("Connected")); // still calling
        // the window hosts the status screen (CallStatusFragment): B's name, the status and its typing dots
        assertTrue(JobRun.show(call), JobRun.show(call).contains("[+8613800****02] [Please wait…]"));
        assertTrue(call.findViewById(R.id.aor).isShown());

        b.answer("ACCEPT");
        JobRun.idle(10);
        // the system hands the in-call intent to the open call page
        ReflectionHelpers.callInstanceMethod(call, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(android.content.Intent.class, run.nextStarted(DalvenoCallActivity.class)));
        JobRun.idle(10);
        JobRun.tap(call, "Mute");
        JobRun.tap(call, "Speaker");
        // the call window hosts the peer screen (CallPeerFragment), the controls the in-call panel (InCallInfoFragment)
        assertTrue(JobRun.show(call), JobRun.show(call).contains("[Mute] [Speaker] [Drawing together] [Video] [Minimize] [Hang up]"));
        assertTrue(UserDataManager.getCallRuntimeManager().isMute());
        // connected: the status screen shows the duration, its typing dots stop and its pulse runs
        assertTrue(JobRun.show(call), JobRun.show(call).contains("[+8613800****02] [00:0"));
        assertTrue(!call.findViewById(R.id.aor).isShown() && ((com.dalveno.cmp.AlphaImageView) call.findViewById(R.id.bn)).isAnimating());
        android.media.AudioManager audio = (android.media.AudioManager) call.getSystemService(android.content.Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        // the pages under the call show the call tip bar with B's number, from the call's quality reports
        for (int i = 0; i < 100 && JobRun.findText(main.getWindow().getDecorView(), "Call with +8613800****02") == null; i++) {
            JobRun.idle(1);
        }
        assertNotNull(JobRun.texts(main.getWindow().getDecorView()), JobRun.findText(main.getWindow().getDecorView(), "Call with +8613800****02"));
        // Drawing together: the drawing window's controls host the status panel CallStatusPanelFragment, whose Voice goes back
        JobRun.tap(call, "Drawing together");
        assertEquals("DrawingCallFragment", window(call));
        assertTrue(JobRun.show(call), JobRun.show(call).contains("[Voice] [Video] [Mute] [Speaker] [Hang up]"));
        JobRun.tap(call, "Voice");
        assertEquals("AudioCallFragment", window(call));
        JobRun.tap(call, "Hang up");
        assertEquals("END", b.next().state);
        JobRun.idle(30);

        // the call is listed in the Calls tab
        tapLast(main, "Calls");
        assertTrue(java.util.Arrays.asList(UserDataManager.getChatManager().getCallLogUuids()).contains(ab[1].hid));
        String calls = callsTab(main);
        assertTrue(calls, calls.contains("[+8613800****02] [Outgoing call"));

        // A calls B again from B's row in the Calls tab
        String first = b.invite.callId;
        View row = JobRun.findText(main.getWindow().getDecorView(), "+8613800****02");
        while (row.findViewById(R.id.ag7) == null) {
            row = (View) row.getParent();
        }
        assertTrue(row.findViewById(R.id.ag7).performClick());
        JobRun.idle(20);
        callAnywayIfLate();
        PayloadCall again;
        do {
            again = b.next();
        } while (!"INVITE".equals(again.state));
        assertEquals(ab[0].phoneNumber, again.from);
        assertTrue(!first.equals(again.callId));
        // B accepts and, after a while in the call, hangs up: A's call ends with the call-end page (the
        // call's duration comes from the audio engine's reports)
        Activity second = run.startNext(DalvenoCallActivity.class);
        b.answer("ACCEPT");
        JobRun.idle(10);
        ReflectionHelpers.callInstanceMethod(second, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(android.content.Intent.class, run.nextStarted(DalvenoCallActivity.class)));
        JobRun.idle(20);
        assertTrue(JobRun.show(second).contains("[Hang up]"));
        b.answer("END");
        android.content.Intent ended = null;
        for (int i = 0; i < 6 && ended == null; i++) {
            ended = run.nextStarted(com.dalveno.ui.DalvenoContainerActivity.class);
        }
        assertNotNull("call-end page after " + run.started, ended);
        org.robolectric.android.controller.ActivityController<com.dalveno.ui.DalvenoContainerActivity> endShown =
                org.robolectric.Robolectric.buildActivity(com.dalveno.ui.DalvenoContainerActivity.class, ended).setup();
        Activity endPage = endShown.get();
        JobRun.idle(10);
        assertEquals("CallEndFragment", JobRun.page(endPage));
        assertTrue(JobRun.show(endPage), JobRun.show(endPage).contains("[How was the call?]"));
        // A leaves the page for a moment and comes back, then writes B a line: its send button follows the text
        endShown.pause().resume();
        android.widget.TextView line = endPage.findViewById(R.id.mq);
        line.setText("");
        assertTrue(!endPage.findViewById(R.id.mr).isClickable());
        line.setText("talk soon");
        assertTrue(endPage.findViewById(R.id.mr).isClickable());
        // its Call again calls B once more; A cancels that call from its call screen
        JobRun.tap(endPage, "Call again");
        PayloadCall third;
        do {
            third = b.next();
        } while (!"INVITE".equals(third.state) || again.callId.equals(third.callId));
        JobRun.tap(run.startNext(DalvenoCallActivity.class), "Cancel");
        PayloadCall end;
        do {
            end = b.next();
        } while (!third.callId.equals(end.callId) || "INVITE".equals(end.state));
        assertEquals("CANCEL", end.state);
        JobRun.idle(10);
        b.push.close();
    }

    @Test
    public void unansweredCallFromBGivesAMissedCallNotificationWhoseConversationCallsBack() throws Exception {
        LoginEntry[] ab = friends();
        Phone b = new Phone(ab[1]);
        Activity main = run.launchLoggedIn(ab[0]);
        tapLast(main, "Chats"); // the launch opens the Calls tab when an earlier test left unread calls
        // B calls; while A's phone is still connecting the server answers OFFLINE, and B calls again
        String callId = b.ring(ab[0]);
        Activity ringing = run.startNext(DalvenoCallActivity.class);
        assertTrue(JobRun.show(ringing).contains("[Decline] [Accept]"));
        b.call(ab[0], callId, "CANCEL");

        android.app.NotificationManager nm = (android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification missed = null;
        for (int i = 0; i < 300 && missed == null; i++) {
            JobRun.idle(1);
            for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
                if ("You missed a call".equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))) {
                    missed = n;
                }
            }
        }
        assertNotNull("missed-call notification", missed);
        assertEquals("+8613800****02", String.valueOf(missed.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)));
        for (int i = 0; i < 100 && !"1".equals(callsBadge(main)); i++) {
            JobRun.idle(1);
        }
        assertEquals("the Calls tab's badge counts B's missed call", "1", callsBadge(main));
        // tapped: the main page (single task) gets its intent and opens the conversation, where A calls back
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(
                android.content.Intent.class, shadowOf(missed.contentIntent).getSavedIntent()));
        Activity conv = run.startNext(ConversationActivity.class);
        ((ConversationActivity) conv).mTitleBar.getMenu().performIdentifierAction(R.id.b1, 0);
        JobRun.idle(20);
        callAnywayIfLate(); // B's phone keeps Nepal's time since the local-time test
        PayloadCall back;
        do {
            back = b.next();
        } while (!"INVITE".equals(back.state));
        assertEquals(ab[0].phoneNumber, back.from);
        // A cancels the call-back from its call screen
        JobRun.tap(run.startNext(DalvenoCallActivity.class), "Cancel");
        PayloadCall end;
        do {
            end = b.next();
        } while (!back.callId.equals(end.callId) || "INVITE".equals(end.state));
        JobRun.idle(10);
        // A's own call that B did not answer adds nothing to the badge; opening the Calls tab clears it
        for (int i = 0; i < 100 && !callsTab(main).contains("[Call not connected"); i++) {
            JobRun.idle(1);
        }
        assertTrue(callsTab(main), callsTab(main).contains("[+8613800****02] [Call not connected"));
        assertEquals("1", callsBadge(main));
        tapLast(main, "Calls");
        for (int i = 0; i < 100 && !callsBadge(main).isEmpty(); i++) {
            JobRun.idle(1);
        }
        assertEquals("", callsBadge(main));
        b.push.close();
    }

    @Test
    public void incomingCallDeclinedFromItsNotificationAndFromTheCallPage() throws Exception {
        LoginEntry[] ab = friends();
        Phone b = new Phone(ab[1]);
        Activity main = run.launchLoggedIn(ab[0]);
        String callId = b.ring(ab[0]);
        Activity call = run.startNext(DalvenoCallActivity.class);
        // the call notification's Decline: B's call is rejected and A's call page closes
        callAction(main, "Decline").actionIntent.send();
        PayloadCall end;
        do {
            end = b.next();
        } while (!callId.equals(end.callId));
        assertEquals("REJECT", end.state);
        for (int i = 0; i < 100 && !call.isFinishing(); i++) {
            JobRun.idle(1);
        }
        assertTrue(call.isFinishing());
        // B calls again: the call not yet answered shows the panel CallInfoFragment (its in-call controls
        // disabled) and the answer controls CallOptionsFragment, whose Decline rejects it
        callId = b.ring(ab[0]);
        call = run.startNext(DalvenoCallActivity.class);
        assertTrue(JobRun.show(call), JobRun.show(call).contains("[Mute] [Speaker] [Drawing together] [Video] [Minimize] [Hang up] [Decline] [Accept]"));
        assertTrue(!call.findViewById(R.id.a67).isEnabled());
        JobRun.tap(call, "Decline");
        do {
            end = b.next();
        } while (!callId.equals(end.callId));
        assertEquals("REJECT", end.state);
        JobRun.idle(30);
        // a third call: a quick reply from the call notification rejects it too
        callId = b.ring(ab[0]);
        call = run.startNext(DalvenoCallActivity.class);
        android.app.Notification.Action reply = callAction(main, "Reply");
        android.content.Intent typed = new android.content.Intent();
        android.os.Bundle results = new android.os.Bundle();
        results.putCharSequence("KEY_REPLY", "can't talk now");
        android.app.RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, results);
        reply.actionIntent.send(main, 0, typed);
        do {
            end = b.next();
        } while (!callId.equals(end.callId));
        assertEquals("REJECT", end.state);
        JobRun.idle(30);
        b.push.close();
    }

    /** The action with this title on the incoming-call notification, once it shows. */
    static android.app.Notification.Action callAction(Activity main, String title) throws Exception {
        android.app.NotificationManager nm = (android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100; i++) {
            JobRun.idle(1);
            for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
                for (int k = 0; n.actions != null && k < n.actions.length; k++) {
                    if (title.contentEquals(n.actions[k].title)) {
                        return n.actions[k];
                    }
                }
            }
        }
        throw new AssertionError("no " + title + " on the call notification");
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ConversationJobsTest.DeviceBitmapFactory.class)
    public void inAppCameraVideoGuideAndGalleryPickerPages() throws Exception {
        // A, as in the other tests (the app keeps one login for its process)
        Activity main = run.launchLoggedIn(friends()[0]);
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back); // the phone's camera
        // the preview page's camera mode, as its callers build it; it hands over to the camera page
        android.content.Intent preview = PictureUtils.createFullScreenPreviewAltIntent(main.getWindow().getDecorView());
        org.robolectric.Robolectric.buildActivity(com.dalveno.camera.FullScreenPicturePreviewActivity.class, preview).setup();
        Activity camera = run.startNext(com.dalveno.camera.FullScreenCameraActivity.class);
        assertTrue(camera.findViewById(R.id.nf) instanceof CameraView);
        assertTrue(!camera.isFinishing());
        // Me, Chat settings, Video call guide: the guide's retouch switch shows and sets the setting
        JobRun.tap(main, "Chat settings");
        JobRun.tap(run.startNext(com.dalveno.ui.DalvenoContainerActivity.class), "Video call guide");
        Activity guide = run.startNext(com.dalveno.video.DalvenoVideoGuideActivity.class);
        View retouch = guide.findViewById(R.id.ns);
        assertTrue(retouch.isShown());
        boolean before = UserDataManager.getUserSettings().isOpenRetouchEffect();
        retouch.performClick(); // a switch toggles on a tap and has no click listener of its own
        JobRun.idle(10);
        assertEquals(!before, UserDataManager.getUserSettings().isOpenRetouchEffect());

        // the gallery picker: the picture panel's add button lists the phone's pictures; one picked is sent to B
        JobRun.PushClient b = new JobRun.PushClient(run.server.pushPort(), friends()[1]);
        b.firstFrame();
        ConversationJobsTest.phoneGallery(main, "lake.png", 320, 240);
        ConversationActivity.openConversation(main, friends()[1].hid);
        org.robolectric.android.controller.ActivityController<? extends Activity> conv = run.startNextController(ConversationActivity.class);
        JobRun.idle(6);
        conv.get().findViewById(R.id.lc).performClick();
        JobRun.idle(10);
        conv.get().findViewById(R.id.a_r).performClick();
        JobRun.idle(10);
        android.content.Intent pick = run.nextStarted(com.dalveno.ui.DalvenoContainerActivity.class);
        Activity picker = org.robolectric.Robolectric.buildActivity(com.dalveno.ui.DalvenoContainerActivity.class, pick).setup().get();
        // the media scanner tells of the new picture
        main.getContentResolver().notifyChange(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        View cell = null;
        for (int i = 0; i < 100 && (cell = ConversationJobsTest.findShown(picker.getWindow().getDecorView(), v -> v.getId() == R.id.ad1)) == null; i++) {
            JobRun.idle(1);
        }
        assertNotNull(JobRun.show(picker), cell);
        assertTrue(cell.performClick());
        JobRun.tap(picker, "Send (1)");
        JobRun.returnResult(conv, pick, picker);
        assertEquals("image/jpeg", ConversationJobsTest.awaitText(b, null).mimeType);
        b.close();
        conv.pause().stop().destroy(); // B's chat is left, as the next test expects
    }

    @Test
    public void videoCallFromBRingsInTheVideoWindowWhichStaysWhenAccepted() throws Exception {
        LoginEntry[] ab = friends();
        Phone b = new Phone(ab[1]);
        b.action = 7; // a video call
        // the phone's cameras: the front one (0) and the back one (1)
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
        org.robolectric.shadows.ShadowCamera.addCameraInfo(1, new android.hardware.Camera.CameraInfo()); // facing back
        Activity main = run.launchLoggedIn(ab[0]);
        String callId = b.ring(ab[0]);
        Activity call = run.startNext(DalvenoCallActivity.class);
        assertEquals("VideoCallFragment", JobRun.page(call));
        assertTrue(JobRun.show(call).contains("[Decline] [Accept]"));
        JobRun.tap(call, "Accept");
        PayloadCall accepted;
        do {
            accepted = b.next();
        } while (!callId.equals(accepted.callId));
        assertEquals("ACCEPT", accepted.state);
        // the system hands the in-call intent to the open call page: the video window stays, with its controls
        ReflectionHelpers.callInstanceMethod(call, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(android.content.Intent.class, run.nextStarted(DalvenoCallActivity.class)));
        JobRun.idle(10);
        assertEquals("VideoCallFragment", window(call));
        // the status panel is CallStatusPanelFragment's, the microphone and speaker are CallControlFragment's
        assertTrue(JobRun.show(call), JobRun.show(call).contains("[Voice] [Video] [Mute] [Speaker] [Hang up]"));
        boolean muted = UserDataManager.getCallRuntimeManager().isMute();
        JobRun.tap(call, "Mute");
        assertEquals(!muted, UserDataManager.getCallRuntimeManager().isMute());
        // the window's video bar shows its four buttons; Switch camera turns from the front camera to the back one
        for (int id : new int[] {R.id.ky, R.id.l4, R.id.l7, R.id.kk}) {
            View button = call.findViewById(R.id.ds).findViewById(id);
            assertTrue(JobRun.show(call), button.isShown() && button.getWidth() > 0);
        }
        assertEquals(0, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        JobRun.tap(call, "Switch camera");
        for (int i = 0; i < 100 && org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId() != 1; i++) {
            JobRun.idle(1);
        }
        assertEquals(1, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        // the status panel's Voice turns the call to a voice call
        JobRun.tap(call, "Voice");
        JobRun.idle(10);
        assertEquals("AudioCallFragment", window(call));
        JobRun.tap(call, "Hang up");
        PayloadCall end;
        do {
            end = b.next();
        } while (!callId.equals(end.callId));
        assertEquals("END", end.state);
        JobRun.idle(10);
        // the Calls tab lists it as an answered incoming call
        tapLast(main, "Calls");
        assertTrue(callsTab(main), callsTab(main).contains("[+8613800****02] [Incoming call"));
        b.push.close();
    }

    @Test
    public void videoCallToBFromTheConversationOpensThePreviewWindow() throws Exception {
        LoginEntry[] ab = friends();
        Phone b = new Phone(ab[1]);
        Activity main = run.launchLoggedIn(ab[0]);
        ConversationActivity.openConversation(main, ab[1].hid);
        Activity conv = run.startNext(ConversationActivity.class);
        ((ConversationActivity) conv).mTitleBar.getMenu().performIdentifierAction(R.id.b0, 0);
        android.app.Dialog asked = null; // off Wi-Fi the data prompt asks first
        for (int i = 0; i < 600 && (asked == null || !asked.isShowing()); i++) {
            JobRun.idle(1);
            asked = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        }
        JobRun.tapInDialog("Continue");
        PayloadCall invite;
        do { // what B's last connection left unread is skipped
            invite = b.next();
        } while (!"INVITE".equals(invite.state) || !Integer.valueOf(7).equals(invite.action));
        // the call page opens on the preview window, CallPageFragment (its start puts it in 10 ms later; the
        // app-id check that runs beside it turns the page to the video window 200 ms on)
        Activity call = org.robolectric.Robolectric.buildActivity(DalvenoCallActivity.class, run.nextStarted(DalvenoCallActivity.class)).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("CallPageFragment", window(call));
        JobRun.idle(20);
        JobRun.tap(call, "Cancel");
        PayloadCall end;
        do {
            end = b.next();
        } while (!invite.callId.equals(end.callId) || "INVITE".equals(end.state));
        assertEquals("CANCEL", end.state);
        JobRun.idle(10);
        b.push.close();
    }

    @Test
    public void groupCallSheetFromTheGroupConversationAsksBeforeAVideoCall() throws Exception {
        LoginEntry[] ab = friends();
        final String[] gid = new String[1];
        LoginEntry c = run.signUp("13800002103"); // A's friend, not in the group
        Activity main = run.launchLoggedIn(ab[0]);
        // C's friendship and the group are made while the app runs: it hears of them on its push connection and
        // keeps them in its contacts (the app started anew loses what it heard before, as its contacts are not stored);
        // the group's call waits until the app lists it among its groups (its contact comes first, still unnamed)
        JobRun.off(() -> JobRun.befriend(ab[0], c));
        JobRun.offMain(() -> {
            try {
                gid[0] = GroupApi.createGroup(ab[0], "Trip", 0, "onetoone", ab[1].hid);
            } catch (ApiException e) {
                throw new AssertionError(e);
            }
        });
        for (int i = 0; i < 300 && !ServiceLocator.getContactManager().isInGroupsList(gid[0]); i++) {
            JobRun.idle(1);
        }
        assertTrue(ServiceLocator.getContactManager().isInGroupsList(gid[0]));
        ConversationActivity.openConversation(main, gid[0]);
        Activity conv = run.startNext(ConversationActivity.class);
        // the title bar's call action opens the group-call sheet with the group's members (its count line shows
        // "0 in call" until the member list loads, then hides while no one is picked)
        ((ConversationActivity) conv).mTitleBar.getMenu().performIdentifierAction(R.id.b1, 0);
        View sheet = null;
        for (int i = 0; i < 600 && (sheet == null || !JobRun.texts(sheet).matches(".*\\[Group call\\] .*\\[\\+8613800\\*\\*\\*\\*02\\].*")); i++) {
            JobRun.idle(1);
            for (android.support.v4.app.Fragment f : ((ConversationActivity) conv).getSupportFragmentManager().getFragments()) {
                sheet = f instanceof GroupCallDetailFragment ? f.getView() : sheet;
            }
        }
        assertNotNull(JobRun.texts(conv.getWindow().getDecorView()), sheet); // what the page showed instead
        assertTrue(JobRun.texts(sheet), JobRun.texts(sheet).matches(".*\\[Group call\\] .*\\[\\+8613800\\*\\*\\*\\*02\\].*"));
        // its video button: off Wi-Fi the data prompt asks first (Continue is tapped at the end)
        assertTrue(sheet.findViewById(R.id.aua).performClick());
        String prompt = "";
        for (int i = 0; i < 600 && !prompt.contains("[Cancel] [Continue]"); i++) {
            JobRun.idle(1);
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            prompt = d != null && d.isShowing() ? JobRun.texts(d.getWindow().getDecorView()) : "";
        }
        assertTrue(prompt, prompt.contains("[Video uses more data. Continue on mobile network?] [Cancel] [Continue]"));
        JobRun.tapInDialog("Cancel");

        // its voice button calls the group: the group answers, A's call page shows the group call window, and
        // B, on his own push connection, hears that A is in the call
        JobRun.PushClient b = new JobRun.PushClient(run.server.pushPort(), ab[1]);
        b.firstFrame();
        b.socket.setSoTimeout(0);
        java.util.concurrent.LinkedBlockingQueue<PayloadEvent> events = new java.util.concurrent.LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    events.add((PayloadEvent) b.next("Event"));
                }
            } catch (Exception closed) {
                // the socket closed
            }
        });
        reader.setDaemon(true);
        reader.start();
        assertTrue(sheet.findViewById(R.id.av5).performClick());
        Activity call = run.startNext(DalvenoCallActivity.class);
        // the system hands the in-call intent to the open call page
        ReflectionHelpers.callInstanceMethod(call, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(android.content.Intent.class, run.nextStarted(DalvenoCallActivity.class)));
        for (int i = 0; i < 600 && !"GroupAudioCallFragment".equals(JobRun.page(call)); i++) {
            JobRun.idle(1);
        }
        assertEquals(JobRun.show(call), "GroupAudioCallFragment", JobRun.page(call));
        PayloadEvent joined = null;
        for (int i = 0; i < 600 && joined == null; i++) {
            JobRun.idle(1);
            PayloadEvent e = events.poll();
            joined = e != null && "CallStateChange".equals(e.eventName) ? e : null;
        }
        assertNotNull("B hears of the call", joined);
        assertEquals(java.util.Arrays.asList(ab[0].hid), joined.users);
        assertEquals("ACCEPT", joined.callState);
        assertEquals(1, joined.count);
        // the call page's peer screen opens the group-call sheet for the call (fromType 1): its menu invites friends
        JobRun.tap(call, "Members");
        View inCall = null;
        for (int i = 0; i < 600 && (inCall == null || !inCall.findViewById(R.id.an_).isShown()); i++) {
            JobRun.idle(1);
            for (android.support.v4.app.Fragment f : ((DalvenoCallActivity) call).getSupportFragmentManager().getFragments()) {
                inCall = f instanceof GroupCallDetailFragment ? f.getView() : inCall;
            }
        }
        assertNotNull(inCall);
        assertTrue(JobRun.texts(inCall), inCall.findViewById(R.id.an_).performClick());
        JobRun.idle(2); // the menu's rows are made on its first layout
        View menu = shadowOf(call.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(JobRun.texts(menu), JobRun.texts(menu).contains("[Invite friends]"));
        View item = JobRun.findText(menu, "Invite friends");
        while (!(item.getParent() instanceof android.widget.AdapterView)) {
            item = (View) item.getParent();
        }
        android.widget.AdapterView<?> items = (android.widget.AdapterView<?>) item.getParent();
        assertTrue(items.performItemClick(item, items.getPositionForView(item), 0));
        android.content.Intent inviting = run.nextStarted(com.dalveno.ui.DalvenoContainerActivity.class);
        org.robolectric.android.controller.ActivityController<com.dalveno.ui.DalvenoContainerActivity> invite =
                org.robolectric.Robolectric.buildActivity(com.dalveno.ui.DalvenoContainerActivity.class, inviting).setup();
        JobRun.idle(10);
        assertEquals("GroupCallInviteFragment", JobRun.page(invite.get()));
        assertTrue(JobRun.show(invite.get()), JobRun.show(invite.get()).contains("[Facebook]"));
        // its Contacts: A picks C, who joins the group and is called into its call on his own push connection
        JobRun.PushClient cPhone = new JobRun.PushClient(run.server.pushPort(), c);
        cPhone.firstFrame();
        cPhone.socket.setSoTimeout(0);
        java.util.concurrent.LinkedBlockingQueue<PayloadCall> cCalls = new java.util.concurrent.LinkedBlockingQueue<>();
        Thread cReader = new Thread(() -> {
            try {
                while (true) {
                    cCalls.add((PayloadCall) cPhone.next("Call"));
                }
            } catch (Exception closed) {
                // the socket closed
            }
        });
        cReader.setDaemon(true);
        cReader.start();
        JobRun.tap(invite.get(), "Contacts");
        android.content.Intent picking = run.nextStarted(com.dalveno.ui.DalvenoContainerActivity.class);
        Activity pick = org.robolectric.Robolectric.buildActivity(com.dalveno.ui.DalvenoContainerActivity.class, picking).setup().get();
        JobRun.idle(10);
        ContactsJobsTest.tapRow(pick, "+8613800****03");
        pick.findViewById(R.id.axz).performClick();
        for (int i = 0; i < 300 && !pick.isFinishing(); i++) {
            JobRun.idle(1);
        }
        JobRun.returnResult(invite, picking, pick);
        assertTrue(invite.get().isFinishing());
        // the sheet started the invite page with request 4096 (receiveResult would take the later picker's code:
        // Robolectric keys request codes by an intent's filter, the same for every DalvenoContainerActivity page)
        shadowOf(call).callOnActivityResult(4096, shadowOf(invite.get()).getResultCode(), shadowOf(invite.get()).getResultIntent());
        PayloadCall ring = null;
        for (int i = 0; i < 300 && ring == null; i++) {
            JobRun.idle(1);
            ring = cCalls.poll();
        }
        assertNotNull("C is called", ring);
        assertEquals("INVITE", ring.state);
        assertEquals(PhoneNumberHelper.hidToInternationalNumber(gid[0]), ring.from);
        cPhone.close();
        // A hangs up: the last one left, the group call ends
        JobRun.tap(call, "Hang up");
        PayloadEvent ended = null;
        for (int i = 0; i < 600 && ended == null; i++) {
            JobRun.idle(1);
            PayloadEvent e = events.poll();
            ended = e != null && "CallEnded".equals(e.eventName) ? e : null;
        }
        assertNotNull("the group call ends", ended);
        b.close();

        // the sheet's video button with Continue: the group call connects as a voice call and turns to video 300 ms
        // later on the open call page; the system opens that page at once, so the clock waits until it is built
        ((ConversationActivity) conv).mTitleBar.getMenu().performIdentifierAction(R.id.b1, 0);
        sheet = null;
        for (int i = 0; i < 600 && sheet == null; i++) {
            JobRun.idle(1);
            for (android.support.v4.app.Fragment f : ((ConversationActivity) conv).getSupportFragmentManager().getFragments()) {
                sheet = f instanceof GroupCallDetailFragment && f.isVisible() ? f.getView() : sheet;
            }
        }
        assertTrue(sheet.findViewById(R.id.aua).performClick());
        android.app.Dialog asked = null;
        for (int i = 0; i < 600 && (asked == null || !asked.isShowing()); i++) {
            JobRun.idle(1);
            asked = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        }
        View go = JobRun.findText(asked.getWindow().getDecorView(), "Continue");
        while (!go.isClickable()) {
            go = (View) go.getParent();
        }
        while (org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // pages the first call started
        }
        assertTrue(go.performClick());
        android.content.Intent page = null;
        for (int i = 0; i < 600 && page == null; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(100);
            page = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            page = page != null && DalvenoCallActivity.class.getName().equals(page.getComponent().getClassName()) ? page : null;
        }
        Activity video = org.robolectric.Robolectric.buildActivity(DalvenoCallActivity.class, page).setup().get();
        android.support.v4.app.Fragment window = null;
        for (int i = 0; i < 600 && !(window instanceof VideoGroupCallFragment && window.isVisible()); i++) {
            JobRun.idle(1);
            window = ((DalvenoCallActivity) video).getSupportFragmentManager().findFragmentById(R.id.ai9);
        }
        assertTrue(JobRun.show(video), window instanceof VideoGroupCallFragment && window.isVisible());
        // it lists the members in the call (A) on its video surface
        com.dalveno.video.newrender.VideoSurfaceView surface = window.getView().findViewById(R.id.auh);
        boolean listed = false;
        for (int i = 0; i < 100 && !listed; i++) {
            JobRun.idle(1);
            for (VideoSession member : new java.util.ArrayList<>(surface.getVideoSurfaceRenders())) {
                listed |= ab[0].hid.equals(member.hid);
            }
        }
        assertTrue(listed);
        // A hangs up: the call page closes, and the next call finds A free
        assertTrue(window.getView().findViewById(R.id.l4).performClick());
        for (int i = 0; i < 300 && !video.isFinishing(); i++) {
            JobRun.idle(1);
        }
        assertTrue(JobRun.show(video), video.isFinishing());
    }

    @Test
    public void videoCallAnsweredWithVideoShowsTheSpeakerOnAndOneTapTurnsItOff() throws Exception {
        LoginEntry[] ab = friends();
        Phone b = videoCaller(ab[1]);
        run.launchLoggedIn(ab[0]);
        Activity call = acceptVideoCall(b, ab[0]);
        // the video window has put the sound on the speaker, and the controls' Speaker shows it on
        android.media.AudioManager audio = (android.media.AudioManager) call.getSystemService(android.content.Context.AUDIO_SERVICE);
        android.widget.ImageView speaker = call.findViewById(R.id.a69).findViewById(R.id.a3c);
        for (int i = 0; i < 100 && shadowOf(speaker.getDrawable()).getCreatedFromResId() != R.drawable.as2; i++) {
            JobRun.idle(1);
        }
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.as2, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        // one tap turns the speaker off
        JobRun.tap(call, "Speaker");
        for (int i = 0; i < 100 && audio.isSpeakerphoneOn(); i++) {
            JobRun.idle(1);
        }
        assertTrue(!audio.isSpeakerphoneOn());
        assertEquals(R.drawable.as0, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        // a two-point doodle line drawn in the call (no name, as PaintView's strokes) is kept and read back
        com.dalveno.ui.call.paint.Stroke line = new com.dalveno.ui.call.paint.Stroke();
        line.action = 1;
        line.setData(new byte[] {0, 10, 0, 10, 1, 0, 50, 0, 50, 0}, 0, 10);
        UserDataManager.getCallRuntimeManager().addStroke(line);
        final java.util.List<com.dalveno.ui.call.paint.Stroke> kept = new java.util.ArrayList<>();
        UserDataManager.getCallRuntimeManager().queryStrokes(kept::add);
        assertEquals(1, kept.size());
        assertTrue(kept.get(0).hasPoints());
        JobRun.tap(call, "Hang up");
        PayloadCall end;
        do {
            end = b.next();
        } while (!b.placed.equals(end.callId));
        JobRun.idle(10);
        b.push.close();
    }

    /** Taps Speaker and waits until its icon shows it on (as2) or off (as0): the mute state stays as Mute set it, also on the call tip bar. */
    static android.graphics.drawable.Drawable speakerTo(Activity call, Activity main, int icon, boolean muted) throws Exception {
        JobRun.tap(call, "Speaker");
        android.widget.ImageView speaker = call.findViewById(R.id.a69).findViewById(R.id.a3c);
        View tipMute = main.findViewById(R.id.b0e);
        for (int i = 0; i < 100 && (shadowOf(speaker.getDrawable()).getCreatedFromResId() != icon || tipMute.isShown() != muted); i++) {
            JobRun.idle(1);
        }
        assertEquals(icon, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        assertEquals(muted, UserDataManager.getCallRuntimeManager().isMute());
        assertEquals(muted, tipMute.isShown());
        return speaker.getDrawable();
    }

    /** B, who places video calls; A's phone has a front camera, which the video window opens. */
    private static Phone videoCaller(LoginEntry b) throws Exception {
        Phone phone = new Phone(b);
        phone.action = 7;
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
        return phone;
    }

    /** B video-calls A, who taps Accept on the ringing page; answers the video window once B hears ACCEPT. */
    private Activity acceptVideoCall(Phone b, LoginEntry a) throws Exception {
        b.ring(a);
        Activity call = run.startNext(DalvenoCallActivity.class);
        accept(call, b);
        JobRun.idle(10);
        return call;
    }

    /** A taps Accept on B's ringing call; once B hears ACCEPT, the call page takes the intent the app starts. */
    static void accept(Activity call, Phone b) throws Exception {
        JobRun.tap(call, "Accept");
        PayloadCall accepted;
        do {
            accepted = b.next();
        } while (!b.placed.equals(accepted.callId) || !"ACCEPT".equals(accepted.state));
        ReflectionHelpers.callInstanceMethod(call, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(android.content.Intent.class, run.nextStarted(DalvenoCallActivity.class)));
    }

    @Test
    public void speakerOnAndOffLeavesTheMuteAsSetInAVideoAndAVoiceCall() throws Exception {
        LoginEntry[] ab = friends();
        Phone b = videoCaller(ab[1]); // A then turns the video call to a voice call
        Activity main = run.launchLoggedIn(ab[0]);
        Activity call = acceptVideoCall(b, ab[0]);
        // the video call, its speaker on: muted, the speaker turned off leaves it muted
        JobRun.tap(call, "Mute");
        assertTrue(UserDataManager.getCallRuntimeManager().isMute());
        android.graphics.drawable.GradientDrawable off = (android.graphics.drawable.GradientDrawable) speakerTo(call, main, R.drawable.as0, true);
        // as a voice call: the microphone live, the speaker turned on leaves it live
        JobRun.tap(call, "Voice");
        assertEquals("AudioCallFragment", window(call));
        JobRun.tap(call, "Mute");
        assertTrue(!UserDataManager.getCallRuntimeManager().isMute());
        android.graphics.drawable.GradientDrawable on = (android.graphics.drawable.GradientDrawable) speakerTo(call, main, R.drawable.as2, false);
        // the Speaker on and off look different (a filled circle, a ring)
        assertTrue(on.getColor() != null && off.getColor() == null);
        JobRun.tap(call, "Hang up");
        PayloadCall end;
        do {
            end = b.next();
        } while (!b.placed.equals(end.callId));
        JobRun.idle(10);
        b.push.close();
    }

    // job: a call page left by Back (video) or Minimize (voice) stays closed, the call going on, until its tip bar opens it again
    @Test
    public void aCallPageLeftByBackOrMinimizeStaysClosedUntilTheTipBarOpensIt() throws Exception {
        LoginEntry[] ab = friends();
        Phone b = videoCaller(ab[1]); // A then turns the video call to a voice call
        Activity main = run.launchLoggedIn(ab[0]);
        b.ring(ab[0]);
        Activity call = run.startNext(DalvenoCallActivity.class);
        covered(main, true);
        accept(call, b);
        JobRun.idle(10);
        call.onBackPressed();
        call = backToMainAndTipBar(call, main);
        JobRun.tap(call, "Voice");
        assertEquals("AudioCallFragment", window(call));
        JobRun.tap(call, "Minimize");
        call = backToMainAndTipBar(call, main);
        JobRun.tap(call, "Hang up");
        b.awaitEnd();
        JobRun.idle(10);
        b.push.close();
    }

    /** The call page closes and the main page stays until a tap on its call tip bar opens the call page again (returned). */
    private Activity backToMainAndTipBar(Activity call, Activity main) throws Exception {
        for (int i = 0; i < 100 && !call.isFinishing(); i++) {
            JobRun.idle(1);
        }
        assertTrue(JobRun.show(call), call.isFinishing());
        covered(main, false);
        // the app starts no call page by itself, and the tip bar no longer reads the ringing's "Calling …"
        assertEquals(null, run.nextStarted(DalvenoCallActivity.class));
        View title = JobRun.findText(main.getWindow().getDecorView(), "Tap to return to the call");
        assertNotNull(JobRun.texts(main.getWindow().getDecorView()), title);
        while (!(title instanceof com.dalveno.cmp.YCCallTipBar)) {
            title = (View) title.getParent();
        }
        assertTrue(title.performClick());
        Activity again = run.startNext(DalvenoCallActivity.class);
        covered(main, true);
        assertTrue(JobRun.show(again), JobRun.show(again).contains("[Hang up]"));
        return again;
    }

    /** The main page covered by the call page (paused, stopped), or shown again (restarted, resumed). */
    static void covered(Activity main, boolean covered) throws Exception {
        if (covered) {
            ReflectionHelpers.callInstanceMethod(main, "performPause");
            ReflectionHelpers.callInstanceMethod(main, "performStop", ReflectionHelpers.ClassParameter.from(boolean.class, false),
                    ReflectionHelpers.ClassParameter.from(String.class, "covered"));
        } else {
            ReflectionHelpers.callInstanceMethod(main, "performRestart", ReflectionHelpers.ClassParameter.from(boolean.class, true));
            ReflectionHelpers.callInstanceMethod(main, "performResume", ReflectionHelpers.ClassParameter.from(boolean.class, false),
                    ReflectionHelpers.ClassParameter.from(String.class, "shown"));
        }
        JobRun.idle(5);
    }

    /** B's local time as the call page words it, at each minute from one moment to another (the panel may show any). */
    static java.util.List<String> peerTimes(Activity call, String offset, long from, long to) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
                android.text.format.DateFormat.is24HourFormat(call) ? "HH:mm" : "h:mm aa", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT" + offset));
        java.util.List<String> times = new java.util.ArrayList<>();
        for (long t = from; t < to + 60000; t += 60000) {
            times.add(format.format(new java.util.Date(Math.min(t, to))).toUpperCase().replace(" ", "\n"));
        }
        return times;
    }

    @Test
    public void ringingAndInCallPanelsShowThePeersLocalTimeAndNoneOnceHeHidesIt() throws Exception {
        LoginEntry[] ab = friends();
        // B's phone keeps Nepal's time: his app's daily check-in sends its offset
        java.util.TimeZone here = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kathmandu"));
        try {
            JobRun.off(() -> YeeWalletApi.getCheckInInfo(ab[1]));
        } finally {
            java.util.TimeZone.setDefault(here);
        }
        Phone b = new Phone(ab[1]);
        JobRun.onLte();
        run.launchLoggedIn(ab[0]);
        long from = System.currentTimeMillis();
        String callId = b.ring(ab[0]);
        Activity call = run.startNext(DalvenoCallActivity.class);
        // the ringing panel (CallInfoFragment) shows B's local time
        android.widget.TextView time = call.findViewById(R.id.aou);
        for (int i = 0; i < 100 && !(time.isShown() && time.length() > 0); i++) {
            JobRun.idle(1);
        }
        assertTrue(JobRun.show(call), time.isShown() && peerTimes(call, "+05:45", from, System.currentTimeMillis()).contains(time.getText().toString()));
        // answered, the in-call panel (InCallInfoFragment) shows it too
        accept(call, b);
        for (int i = 0; i < 100 && JobRun.findText(call.getWindow().getDecorView(), "Accept") != null; i++) {
            JobRun.idle(1); // the ringing panel gives way to the in-call one
        }
        time = call.findViewById(R.id.call_ctrl_host).findViewById(R.id.aou);
        for (int i = 0; i < 100 && !(time.isShown() && time.length() > 0); i++) {
            JobRun.idle(1);
        }
        assertTrue(JobRun.show(call), time.isShown() && peerTimes(call, "+05:45", from, System.currentTimeMillis()).contains(time.getText().toString()));
        JobRun.tap(call, "Hang up");
        PayloadCall end;
        do {
            end = b.next();
        } while (!callId.equals(end.callId));
        JobRun.idle(30);
        // B turns Show my local time off and calls again: the ringing panel shows no time of his
        JobRun.off(() -> JobRun.hide(ab[1], "tzSwitch"));
        callId = b.ring(ab[0]);
        call = run.startNext(DalvenoCallActivity.class);
        JobRun.awaitHiddenTime(ab[1].hid);
        assertEquals(JobRun.show(call), 0, ((android.widget.TextView) call.findViewById(R.id.aou)).length());
        b.call(ab[0], callId, "CANCEL");
        for (int i = 0; i < 100 && !call.isFinishing(); i++) {
            JobRun.idle(1);
        }
        assertTrue(call.isFinishing());
        b.push.close();
    }

    @Test
    public void videoCallGuideTappedTwiceShowsTheLaterPageWithItsSwitch() throws Exception {
        Activity main = run.launchLoggedIn(friends()[0]);
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back); // the phone's camera
        // Me, Chat settings, Video call guide tapped twice: the second page takes the first one's place
        JobRun.tap(main, "Chat settings");
        Activity settings = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        JobRun.tap(settings, "Video call guide");
        JobRun.tap(settings, "Video call guide");
        Activity first = run.startNext(com.dalveno.video.DalvenoVideoGuideActivity.class);
        Activity second = run.startNext(com.dalveno.video.DalvenoVideoGuideActivity.class);
        assertTrue(first.isFinishing());
        View retouch = second.findViewById(R.id.ns);
        assertTrue(JobRun.show(second), retouch != null && retouch.isShown());
    }
}
