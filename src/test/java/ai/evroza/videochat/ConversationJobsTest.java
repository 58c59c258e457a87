package ai.evroza.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.dalveno.library.entry.MessageEntry;
import com.dalveno.data.entry.EmoRainConfigEntry;
import com.dalveno.data.entry.FunctionConfigEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.conversation.ConversationActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** §4 and §9: conversations, messages and stickers between A (the app) and B (his own push connection). */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest {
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
    public void setUp() throws Exception {
        run.point();
    }

    @Test
    @org.robolectric.annotation.Config(shadows = DeviceBitmapFactory.class)
    public void chatsTabShowsBsTextAndTheInputBarSendsAsTextToB() throws Exception {
        LoginEntry a = run.signUp("13800000301");
        LoginEntry b = run.signUp("13800000302");
        JobRun.off(() -> JobRun.befriend(a, b));
        Activity main = run.launchLoggedIn(a);
        JobRun.PushClient bPush = new JobRun.PushClient(run.server.pushPort(), b);
        assertEquals("OK", new JSONObject(bPush.firstFrame()).getJSONObject("m").getString("state"));
        String uuid = bSends(bPush, a, "hi A, it is B");
        for (int i = 0; i < 600 && (UserDataManager.getChatManager().loadMessage(uuid) == null
                || JobRun.findText(main.getWindow().getDecorView(), "hi A, it is B") == null); i++) {
            JobRun.idle(1);
        }
        assertEquals("hi A, it is B", UserDataManager.getChatManager().loadMessage(uuid).body);
        JobRun.show(main);
        // the message notification, and a reply typed into it
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = null;
        for (int i = 0; i < 300 && note == null; i++) {
            JobRun.idle(1);
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (n.actions != null && n.actions.length > 0 && n.actions[0].getRemoteInputs() != null) {
                    note = n;
                }
            }
        }
        assertNotNull("a message notification with a reply action", note);
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("KEY_REPLY", "replied from the notification");
        android.app.RemoteInput.addResultsToIntent(note.actions[0].getRemoteInputs(), typed, results);
        note.actions[0].actionIntent.send(main, 0, typed);
        assertEquals("text/plain", awaitText(bPush, "replied from the notification").mimeType);

        JobRun.tap(main, "+8613800****02");
        Activity chat = run.startNext(ConversationActivity.class);
        JobRun.idle(10);
        JobRun.show(chat);
        android.widget.EditText input = chat.findViewById(R.id.w2);
        input.setText("hello B");
        JobRun.idle(5);
        chat.findViewById(R.id.gf).performClick();
        String helloUuid = awaitText(bPush, "hello B").uuid;
        waitShown(chat, "hello B");
        assertTrue(chat.findViewById(R.id.chat_conversation_list).getHeight() > 0);
        JobRun.idle(6); // the bar takes one tap each 500 ms
        chat.findViewById(R.id.l6).performClick();
        JobRun.idle(10);
        JobRun.show(chat);
        tapItem(chat, "Contact card");
        Activity picker = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        JobRun.idle(10);
        tapItem(picker, "+8613800****02");
        JobRun.show(picker);
        tapIn(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        PayloadHyperText card = awaitText(bPush, null);
        assertEquals("text/vcard", card.mimeType);
        assertTrue(card.messageBody.startsWith("BEGIN:VCARD"));
        Activity chat2 = run.startNext(ConversationActivity.class);
        // the cell menu's Delete, then the selection bar's Delete: MessageEliminateManager removes it
        assertNotNull(UserDataManager.getChatManager().loadMessage(helloUuid));
        deleteFromCellMenu(chat2, "hello B", "Delete for me");
        for (int i = 0; i < 600 && UserDataManager.getChatManager().loadMessage(helloUuid) != null; i++) {
            JobRun.idle(1);
        }
        assertNull(UserDataManager.getChatManager().loadMessage(helloUuid));
        // the emoji panel: a tapped emoji goes into the field and out with the text
        chat2.findViewById(R.id.gn).performClick();
        JobRun.idle(10);
        tapItem(chat2, "\uD83D\uDE00");
        assertEquals("\uD83D\uDE00", ((android.widget.EditText) chat2.findViewById(R.id.w2)).getText().toString());
        JobRun.idle(6);
        chat2.findViewById(R.id.gf).performClick();
        awaitText(bPush, "\uD83D\uDE00");
        // a sticker: the panel's store, the package's page and its Download, then the package's tab in the panel
        addStickerPackage("dogs01", "Happy%20dogs");
        if (chat2.findViewById(R.id.ajx) == null || !chat2.findViewById(R.id.ajx).isShown()) {
            chat2.findViewById(R.id.gn).performClick();
            JobRun.idle(10);
        }
        chat2.findViewById(R.id.ajx).performClick();
        Activity store = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        // the newest package is the store's last row: the list is scrolled to it, as a user does
        android.support.v7.widget.RecyclerView list = store.findViewById(R.id.ak3);
        for (int i = 0; i < 600 && JobRun.findText(list, "Happy dogs") == null; i++) {
            list.scrollToPosition(Math.max(0, list.getAdapter().getItemCount() - 1));
            JobRun.idle(1);
        }
        waitShown(store, "Happy dogs");
        JobRun.tap(store, "Happy dogs");
        Activity preview = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        preview.findViewById(R.id.vq).performClick();
        StickerManager stickers = awaitInstalled("dogs01");
        View tab = null;
        for (int i = 0; i < 600 && (tab = findShown(chat2.getWindow().getDecorView(), v -> v.getTag() instanceof StickerPagerAdapter.StickerTab
                && "dogs01".equals(((StickerPagerAdapter.StickerTab) v.getTag()).tabKey))) == null; i++) {
            JobRun.idle(1);
        }
        assertNotNull(JobRun.show(chat2), tab);
        tab.performClick();
        JobRun.idle(10);
        // the package page's grid of stickers
        AdapterView<?> grid = (AdapterView<?>) findShown(chat2.getWindow().getDecorView(), v -> v instanceof AdapterView
                && ((AdapterView<?>) v).getCount() > 0 && ((AdapterView<?>) v).getItemAtPosition(0) instanceof Sticker);
        assertNotNull(grid);
        assertTrue(grid.performItemClick(grid.getChildAt(0), 0, 0));
        PayloadHyperText sticker = awaitText(bPush, null);
        assertEquals("application/sticker", sticker.mimeType);
        assertEquals("PKG/dogs01/0", sticker.body.getJSONObject("meta").getString("stickerid"));
        // a picture: the input bar's picture button shows the phone's recent pictures; one tapped, then its send button
        java.io.File photo = new java.io.File(chat2.getFilesDir(), "beach.png");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB);
        img.getGraphics().fillRect(0, 0, 320, 240);
        javax.imageio.ImageIO.write(img, "png", photo);
        PhonePictures media = Robolectric.setupContentProvider(PhonePictures.class, android.provider.MediaStore.AUTHORITY);
        media.paths.add(photo.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JobRun.idle(6);
        chat2.findViewById(R.id.lc).performClick();
        JobRun.idle(10);
        // the media scanner tells of the new picture
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        View picCell = null;
        for (int i = 0; i < 600 && (picCell = findShown(chat2.getWindow().getDecorView(),
                com.dalveno.ui.conversation.panels.QuickPictureCell.class::isInstance)) == null; i++) {
            JobRun.idle(1);
        }
        assertNotNull(JobRun.show(chat2), picCell);
        picCell.findViewById(R.id.a26).performClick();
        JobRun.idle(5);
        picCell.findViewById(R.id.ai3).performClick();
        PayloadHyperText picture = awaitText(bPush, null);
        assertEquals("image/jpeg", picture.mimeType);
        // the picture B's phone downloads is the one uploaded to the server
        JSONObject download = picture.body.getJSONObject("meta").getJSONObject("download");
        try (java.io.InputStream in = new java.net.URL(download.getString("url")).openStream()) {
            byte[] file = in.readAllBytes();
            assertEquals(download.getInt("size"), file.length);
            assertEquals(download.getString("md5"), DigestUtil.md5Bytes(file));
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = DeviceBitmapFactory.class)
    public void aPictureFromAnAlbumIsPreviewedAndSentToB() throws Exception {
        LoginEntry a = run.signUp("13800000381");
        LoginEntry b = run.signUp("13800000382");
        JobRun.off(() -> JobRun.befriend(a, b));
        Activity main = run.launchLoggedIn(a);
        JobRun.PushClient bPush = new JobRun.PushClient(run.server.pushPort(), b);
        bPush.firstFrame();
        phoneGallery(main, "hill.png", 320, 240);
        // the picture panel's add button opens the picker; its Albums tab lists the phone's folders
        ConversationActivity.openConversation(main, b.hid);
        org.robolectric.android.controller.ActivityController<? extends Activity> conv = run.startNextController(ConversationActivity.class);
        conv.get().findViewById(R.id.lc).performClick();
        JobRun.idle(10);
        conv.get().findViewById(R.id.a_r).performClick();
        JobRun.idle(10);
        Intent pick = run.nextStarted(com.dalveno.ui.DalvenoContainerActivity.class);
        org.robolectric.shadows.ShadowActivity.IntentForResult asked;
        while (!(asked = shadowOf(conv.get()).getNextStartedActivityForResult()).intent.filterEquals(pick)) {
            // pages started before the picker
        }
        org.robolectric.android.controller.ActivityController<com.dalveno.ui.DalvenoContainerActivity> picker =
                Robolectric.buildActivity(com.dalveno.ui.DalvenoContainerActivity.class, pick).setup();
        main.getContentResolver().notifyChange(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        waitShown(picker.get(), "Albums");
        JobRun.tap(picker.get(), "Albums");
        waitShown(picker.get(), "Camera");
        tapItem(picker.get(), "Camera");
        // the folder's grid: a tapped picture opens its preview, whose Send sends it
        Intent opened = run.nextStarted(com.dalveno.ui.DalvenoContainerActivity.class);
        org.robolectric.android.controller.ActivityController<com.dalveno.ui.DalvenoContainerActivity> folder =
                Robolectric.buildActivity(com.dalveno.ui.DalvenoContainerActivity.class, opened).setup();
        JobRun.idle(10);
        assertEquals(JobRun.show(folder.get()), "PhotoPickerFragment2", JobRun.page(folder.get()));
        AdapterView<?> grid = (AdapterView<?>) findShown(folder.get().getWindow().getDecorView(),
                v -> v instanceof AdapterView && ((AdapterView<?>) v).getChildCount() > 0);
        assertNotNull(JobRun.show(folder.get()), grid);
        assertTrue(grid.performItemClick(grid.getChildAt(0), 0, 0));
        JobRun.idle(10);
        Intent previewing = run.nextStarted(com.dalveno.ui.DalvenoContainerActivity.class);
        Activity preview = Robolectric.buildActivity(com.dalveno.ui.DalvenoContainerActivity.class, previewing).setup().get();
        JobRun.idle(10);
        assertEquals(JobRun.show(preview), "MediaPreviewFragment", JobRun.page(preview));
        assertTrue(JobRun.show(preview), JobRun.show(preview).contains("[Select] [Send]"));
        JobRun.tap(preview, "Send");
        JobRun.returnResult(folder, previewing, preview);
        JobRun.returnResult(picker, opened, folder.get());
        // the picker's result reaches the chat with the request code it asked with (Robolectric keys codes by an
        // intent's filter, the same for each of these pages)
        assertTrue(picker.get().isFinishing());
        conv.pause();
        shadowOf(conv.get()).callOnActivityResult(asked.requestCode, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        conv.resume();
        PayloadHyperText picture = awaitText(bPush, null);
        assertEquals("image/jpeg", picture.mimeType);
        bPush.close();
    }

    /** Files and bytes decoded as the phone's decoder does: bounds and type, as Robolectric decodes a stream (its decodeFile and decodeByteArray leave the type out). */
    @org.robolectric.annotation.Implements(android.graphics.BitmapFactory.class)
    public static class DeviceBitmapFactory extends org.robolectric.shadows.ShadowBitmapFactory {
        @org.robolectric.annotation.Implementation
        protected static android.graphics.Bitmap decodeFile(String path, android.graphics.BitmapFactory.Options options) {
            try (java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(path))) {
                return android.graphics.BitmapFactory.decodeStream(in, null, options);
            } catch (java.io.IOException e) {
                return null;
            }
        }

        @org.robolectric.annotation.Implementation
        protected static android.graphics.Bitmap decodeByteArray(byte[] data, int offset, int length, android.graphics.BitmapFactory.Options options) {
            return android.graphics.BitmapFactory.decodeStream(new java.io.ByteArrayInputStream(data, offset, length), null, options);
        }
    }

    /**
     * The phone's pictures and its gallery app (without which the picker opens nothing; "No camera or photo library
     * is available."), holding one picture of this name and size.
     */
    static void phoneGallery(Activity main, String name, int width, int height) throws java.io.IOException {
        java.io.File photo = new java.io.File(main.getFilesDir(), name);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        img.getGraphics().fillRect(0, 0, width, height);
        javax.imageio.ImageIO.write(img, "png", photo);
        Robolectric.setupContentProvider(PhonePictures.class, android.provider.MediaStore.AUTHORITY).paths.add(photo.getPath());
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), org.robolectric.shadows.ShadowResolveInfo.newResolveInfo("Gallery", "com.android.gallery3d"));
    }

    /** The phone's media store as far as the picture list reads it (none runs under Robolectric): the pictures' paths. */
    public static class PhonePictures extends JobRun.ReadOnlyProvider {
        final java.util.List<String> paths = new java.util.ArrayList<>();

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor out = new android.database.MatrixCursor(projection);
            for (int i = paths.size() - 1; uri.getPath().contains("/images/") && i >= 0; i--) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    row[c] = "_id".equals(projection[c]) ? (Object) (i + 1) : "_data".equals(projection[c]) ? paths.get(i)
                            : "bucket_id".equals(projection[c]) ? (Object) 1 : "bucket_display_name".equals(projection[c]) ? "Camera" : null;
                }
                out.addRow(row);
            }
            return out;
        }
    }

    /** The first shown view under v that passes the test. */
    static View findShown(View v, java.util.function.Predicate<View> test) {
        if (!v.isShown()) {
            return null;
        }
        if (test.test(v)) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findShown(((android.view.ViewGroup) v).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void addStickerPackage(String id, String title) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(run.host
                + "debug/sticker/package?packageId=" + id + "&title=" + title + "&description=" + title + "%20to%20send&count=3").openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void groupOwnerWithdrawsAMembersMessageForEveryone() throws Exception {
        LoginEntry a = run.signUp("13800000341");
        LoginEntry b = run.signUp("13800000342");
        final String[] gid = new String[1];
        JobRun.offMain(() -> {
            try {
                JobRun.befriend(a, b);
                gid[0] = GroupApi.createGroup(a, "Picnic", 0, "onetoone", b.hid);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        Activity main = run.launchLoggedIn(a);
        JobRun.PushClient bPush = new JobRun.PushClient(run.server.pushPort(), b);
        assertEquals("OK", new JSONObject(bPush.firstFrame()).getJSONObject("m").getString("state"));
        PayloadHyperText p = new PayloadHyperText();
        p.to = PhoneNumberHelper.hidToInternationalNumber(gid[0]);
        p.lifetime = 5184000L;
        p.action = 5;
        p.ctime = System.currentTimeMillis();
        p.uuid = java.util.UUID.randomUUID().toString();
        p.mimeType = "text/plain";
        p.messageBody = "wrong group, sorry";
        p.payloadText = p.toJsonString();
        bPush.send(p);
        for (int i = 0; i < 600 && UserDataManager.getChatManager().loadMessage(p.uuid) == null; i++) {
            JobRun.idle(1);
        }
        assertNotNull(UserDataManager.getChatManager().loadMessage(p.uuid));
        waitShown(main, "Picnic");
        JobRun.tap(main, "Picnic");
        Activity chat = run.startNext(ConversationActivity.class);
        waitShown(chat, "wrong group, sorry");
        // the cell menu's Delete, the selection bar's Delete, then Withdraw: every member gets the withdrawal
        // (application/eliminate), and A's phone, told the same, shows who withdrew it in the message's place
        deleteFromCellMenu(chat, "wrong group, sorry", "Withdraw");
        MessageEntry told = MessageEntry.fromJson(awaitText(bPush, null).body);
        assertEquals(MessageEntry.TYPE_ELIMINATE, told.type);
        assertEquals(p.uuid, told.eliminate.wildcards.get(0));
        assertEquals(b.hid, told.eliminate.targetHid);
        assertEquals(a.hid, told.eliminate.handlerHid);
        for (int i = 0; i < 600 && !JobRun.texts(chat.getWindow().getDecorView()).contains("You withdrew a message from"); i++) {
            JobRun.idle(1);
        }
        String shown = JobRun.show(chat);
        assertTrue(shown, shown.contains("You withdrew a message from"));
        assertFalse(shown, shown.contains("wrong group, sorry"));
    }

    @Test
    public void aWithdrawnOneToOneMessageLeavesBothChats() throws Exception {
        LoginEntry a = run.signUp("13800000351");
        LoginEntry b = run.signUp("13800000352");
        JobRun.off(() -> JobRun.befriend(a, b));
        Activity main = run.launchLoggedIn(a);
        JobRun.PushClient bPush = new JobRun.PushClient(run.server.pushPort(), b);
        assertEquals("OK", new JSONObject(bPush.firstFrame()).getJSONObject("m").getString("state"));
        MessageEntry bs = new MessageEntry();
        bs.uuid = bSends(bPush, a, "see you at nine");
        waitShown(main, "+8613800****52");
        JobRun.tap(main, "+8613800****52");
        Activity chat = run.startNext(ConversationActivity.class);
        waitShown(chat, "see you at nine");
        // B withdraws it: his app sends the application/withdraw body that MessageStore.withdrawMessage builds
        PayloadHyperText w = new PayloadHyperText();
        w.to = "+" + a.phoneNumber.replace("+", "");
        w.lifetime = 5184000L;
        w.action = 5;
        w.payloadText = bs.buildWithdrawMessage(System.currentTimeMillis()).toString();
        bPush.send(w);
        for (int i = 0; i < 600 && JobRun.findText(chat.getWindow().getDecorView(), "see you at nine") != null; i++) {
            JobRun.idle(1);
        }
        assertNull(JobRun.show(chat), JobRun.findText(chat.getWindow().getDecorView(), "see you at nine"));
        // A withdraws his own text: the cell menu's Delete, the selection bar's Delete, then Withdraw
        ((android.widget.EditText) chat.findViewById(R.id.w2)).setText("sorry, wrong chat");
        JobRun.idle(5);
        chat.findViewById(R.id.gf).performClick();
        String mine = awaitText(bPush, "sorry, wrong chat").uuid;
        waitShown(chat, "sorry, wrong chat");
        deleteFromCellMenu(chat, "sorry, wrong chat", "Withdraw");
        PayloadHyperText told = awaitText(bPush, null);
        assertEquals("application/withdraw", told.mimeType);
        assertEquals(mine, told.body.getJSONObject("meta").getString("origUUID"));
        for (int i = 0; i < 600 && JobRun.findText(chat.getWindow().getDecorView(), "sorry, wrong chat") != null; i++) {
            JobRun.idle(1);
        }
        assertNull(JobRun.show(chat), JobRun.findText(chat.getWindow().getDecorView(), "sorry, wrong chat"));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = Speaker.class)
    public void aVoiceMessageRecordedByAReachesBShowsWithItsDurationAndEachSidePlaysIt() throws Exception {
        LoginEntry a = run.signUp("13800000361");
        LoginEntry b = run.signUp("13800000362");
        JobRun.off(() -> JobRun.befriend(a, b));
        Activity main = run.launchLoggedIn(a);
        JobRun.PushClient bPush = new JobRun.PushClient(run.server.pushPort(), b);
        assertEquals("OK", new JSONObject(bPush.firstFrame()).getJSONObject("m").getString("state"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // the microphone gives its samples as they come, 8000 a second (a tone)
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    buf[offset + i] = (short) (8000 * Math.sin(i * 0.3));
                }
                return size;
            }
        });
        ConversationActivity.openConversation(main, b.hid);
        Activity chat = run.startNext(ConversationActivity.class);
        JobRun.idle(16);
        // the voice button, then the round button held for three seconds (the panel animates without end: its
        // frames run with the clock the test drives, else they move the recording's clock past its time limit)
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        chat.findViewById(R.id.kd).performClick();
        JobRun.idle(10);
        View button = chat.findViewById(R.id.av6);
        float x = button.getWidth() / 2f, y = button.getHeight() / 2f + button.getHeight() / 10f;
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        JobRun.idle(30);
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
        PayloadHyperText voice = awaitText(bPush, null);
        assertEquals("audio/voice-msg", voice.mimeType);
        long duration = voice.body.getJSONObject("meta").getLong("duration");
        assertTrue(String.valueOf(duration), duration >= 1000);
        // A's chat shows the voice cell with its duration
        View cell = null;
        for (int i = 0; i < 300 && (cell = findShown(chat.getWindow().getDecorView(), AudioMessageCell.class::isInstance)) == null; i++) {
            JobRun.idle(1);
        }
        assertNotNull(JobRun.show(chat), cell);
        assertEquals(DateTimeUtils.formatElapsed(duration), ((android.widget.TextView) cell.findViewById(R.id.asc)).getText().toString());
        // a tap plays it to its end
        playsToItsEnd(cell, duration);
        // B sends the audio he got back as his own voice message: A's chat shows it, and it plays to its end too
        final String uuid = java.util.UUID.randomUUID().toString();
        PayloadHyperText back = new PayloadHyperText();
        back.to = "+" + a.phoneNumber.replace("+", "");
        back.lifetime = 5184000L;
        back.action = 5;
        back.payloadText = new JSONObject(voice.body.toString()).put("uuid", uuid).toString();
        bPush.send(back, bPush.extra);
        bPush.close();
        View got = null;
        for (int i = 0; i < 300 && (got = findShown(chat.getWindow().getDecorView(),
                v -> v instanceof AudioMessageCell && uuid.equals(((AudioMessageCell) v).message.uuid))) == null; i++) {
            JobRun.idle(1);
        }
        assertNotNull(JobRun.show(chat), got);
        playsToItsEnd(got, duration);
    }

    /** The phone's speaker: counts the samples written to it. */
    @org.robolectric.annotation.Implements(android.media.AudioTrack.class)
    public static class Speaker extends org.robolectric.shadows.ShadowAudioTrack {
        static final java.util.concurrent.atomic.AtomicLong samples = new java.util.concurrent.atomic.AtomicLong();

        @org.robolectric.annotation.Implementation
        protected int write(short[] data, int offset, int size) {
            samples.addAndGet(size);
            return size;
        }
    }

    /** A tap on the voice cell: the speaker gets the message's samples (8000 a second) and the cell shows it stopped. */
    static void playsToItsEnd(View cell, long duration) throws InterruptedException {
        Speaker.samples.set(0);
        JobRun.idle(3); // past the cell's double-tap filter
        assertTrue(cell.findViewById(R.id.dc).performClick());
        android.widget.ImageView icon = cell.findViewById(R.id.a2e);
        int shown = 0;
        for (int i = 0; i < 100 && (Speaker.samples.get() < duration * 8 * 9 / 10 || shown != R.drawable.ac0 && shown != R.drawable.ac1); i++) {
            JobRun.idle(1);
            shown = shadowOf(icon.getDrawable()).getCreatedFromResId();
        }
        assertTrue(Speaker.samples.get() + " samples of " + duration + " ms", Speaker.samples.get() >= duration * 8 * 9 / 10);
        assertTrue(shown == R.drawable.ac0 || shown == R.drawable.ac1);
    }

    @Test
    public void aStickerFromAMessageShowsOpensAndIsFavouredAndAGifSearchRuns() throws Exception {
        addStickerPackage("birds01", "Birds");
        LoginEntry a = run.signUp("13800000371");
        LoginEntry b = run.signUp("13800000372");
        JobRun.off(() -> JobRun.befriend(a, b));
        Activity main = run.launchLoggedIn(a);
        JobRun.PushClient bPush = new JobRun.PushClient(run.server.pushPort(), b);
        assertEquals("OK", new JSONObject(bPush.firstFrame()).getJSONObject("m").getString("state"));
        // B sends a sticker of his package, as his sticker panel does
        PayloadHyperText p = new PayloadHyperText();
        p.to = "+" + a.phoneNumber.replace("+", "");
        p.lifetime = 5184000L;
        p.action = 5;
        p.payloadText = new JSONObject().put("ctime", System.currentTimeMillis()).put("uuid", java.util.UUID.randomUUID().toString())
                .put("MIMETYPE", "application/sticker").put("body", "")
                .put("meta", new JSONObject().put("stickerid", "PKG/birds01/1").put("w", 64).put("h", 64)).toString();
        bPush.send(p);
        waitShown(main, "+8613800****72");
        JobRun.tap(main, "+8613800****72");
        Activity chat = run.startNext(ConversationActivity.class);
        StickerMessageView cell = null;
        for (int i = 0; i < 600 && ((cell = (StickerMessageView) findShown(chat.getWindow().getDecorView(),
                StickerMessageView.class::isInstance)) == null || !cell.displayState.loaded); i++) {
            JobRun.idle(1);
        }
        assertNotNull(JobRun.show(chat), cell);
        assertTrue("the sticker shows", cell.displayState.loaded);
        // a tap opens the sticker's viewer
        cell.imageView.performClick();
        Activity viewer = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        assertEquals("StickerViewerFragment", JobRun.page(viewer));
        viewer.finish();
        // long-press, Add sticker: the server lists it among A's favourites
        assertTrue(cell.imageView.performLongClick());
        JobRun.idle(10);
        JobRun.tapInDialog("Add sticker");
        StickerManager stickers = UserDataManager.getStickerManager();
        for (int i = 0; i < 300 && !stickers.isFavorite("PKG/birds01/1"); i++) {
            JobRun.idle(1);
        }
        assertTrue(stickers.isFavorite("PKG/birds01/1"));
        final StickerListResponse[] listed = new StickerListResponse[1];
        JobRun.off(() -> listed[0] = StickerManager.fetchServerList());
        assertEquals("PKG/birds01/1", listed[0].items.get(0).stickerId);
        // the sticker panel's favourites › Favourite stickers › Remove, the sticker, Delete: the server drops it
        chat.findViewById(R.id.gn).performClick();
        JobRun.idle(10);
        chat.findViewById(R.id.ajw).performClick();
        Activity manage = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        manage.findViewById(R.id.atx).performClick();
        Activity favs = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        assertEquals("StickerFavoriteFragment", JobRun.page(favs));
        JobRun.tap(favs, "Remove");
        View favourite = findShown(favs.getWindow().getDecorView(), v -> v.getTag() instanceof StickerSelectAdapter.StickerViewHolder
                && v == ((StickerSelectAdapter.StickerViewHolder) v.getTag()).image);
        assertNotNull(JobRun.show(favs), favourite);
        assertTrue(favourite.performClick());
        JobRun.idle(5);
        favs.findViewById(R.id.afq).performClick();
        JobRun.idle(10);
        JobRun.tapInDialog("Delete");
        ContactsJobsTest.snackbar("Deleted");
        for (int i = 0; i < 300 && stickers.isFavorite("PKG/birds01/1"); i++) {
            JobRun.idle(1);
        }
        JobRun.off(() -> listed[0] = StickerManager.fetchServerList());
        assertTrue(listed[0].items.isEmpty());
        // the emptied page leaves nothing to select: its Remove toggle is off
        JobRun.idle(5);
        com.dalveno.cmp.YCTitleBar bar = (com.dalveno.cmp.YCTitleBar) findShown(favs.getWindow().getDecorView(), com.dalveno.cmp.YCTitleBar.class::isInstance);
        assertFalse("the select toggle is enabled on an empty list", bar.getMenu().findItem(R.id.b0x).isEnabled());
        favs.finish();
        manage.finish();
        // the sticker panel's GIF button opens the GIF search; a search (Giphy can't be reached here) says none found
        if (chat.findViewById(R.id.aju) == null || !chat.findViewById(R.id.aju).isShown()) {
            chat.findViewById(R.id.gn).performClick();
            JobRun.idle(10);
        }
        chat.findViewById(R.id.aju).performClick();
        Activity gifs = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        assertEquals("GiffySearchFragment", JobRun.page(gifs));
        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView) findShown(gifs.getWindow().getDecorView(),
                android.support.v7.widget.SearchView.class::isInstance);
        search.setQuery("cats", true);
        waitShown(gifs, "No GIFs found");
    }

    // job: a new phone's login brings the sticker package bought and the sticker favoured on the old phone;
    // the favourite is sent from the panel, and its use is reported as the user leaves the app
    @Test
    public void aNewPhonesLoginSyncsBoughtAndFavouredStickersAndTheirUseIsReported() throws Exception {
        addStickerPackage("owls01", "Owls");
        LoginEntry b = run.signUp("13800000402");
        // Alice's old phone: her account (a name, a password), B her friend; she bought owls01 and favoured its third sticker
        final LoginEntry[] made = new LoginEntry[1];
        JobRun.off(() -> {
            LoginEntry a = run.madeElsewhere("2015551401", "owls401");
            UserApi.updateProfile(a, "{\"name\":\"Alice\"}");
            JobRun.befriend(a, b);
            made[0] = a;
        });
        LoginEntry a = made[0];
        String hid = java.net.URLEncoder.encode(a.hid, "UTF-8");
        run.post("uc/sticker/package/" + hid + "/buy", "packageId=owls01");
        run.post("uc/sticker/" + hid + "/favorpkg", "stickerid=PKG/owls01/2");
        Activity main = logInOnANewPhone("2015551401", "owls401");
        JobRun.PushClient bPush = new JobRun.PushClient(run.server.pushPort(), b);
        assertEquals("OK", new JSONObject(bPush.firstFrame()).getJSONObject("m").getString("state"));
        // B's chat, its sticker panel: the package's tab, downloaded, and the favourite
        ConversationActivity.openConversation(main, b.hid);
        org.robolectric.android.controller.ActivityController<? extends Activity> chatRun = run.startNextController(ConversationActivity.class);
        Activity chat = chatRun.get();
        chat.findViewById(R.id.gn).performClick();
        StickerManager stickers = UserDataManager.getStickerManager();
        View tab = null;
        for (int i = 0; i < 600 && ((tab = findShown(chat.getWindow().getDecorView(), v -> v.getTag() instanceof StickerPagerAdapter.StickerTab
                && "owls01".equals(((StickerPagerAdapter.StickerTab) v.getTag()).tabKey))) == null
                || stickers.getDownloadEntry("owls01") == null || stickers.getDownloadEntry("owls01").status != 4); i++) {
            JobRun.idle(1);
        }
        assertNotNull(JobRun.show(chat), tab);
        assertEquals(4, stickers.getDownloadEntry("owls01").status);
        AdapterView<?> favourites = null;
        for (int i = 0; i < 300 && (favourites = (AdapterView<?>) findShown(chat.getWindow().getDecorView(), v -> v instanceof AdapterView
                && ((AdapterView<?>) v).getCount() > 0 && "PKG/owls01/2".equals(((AdapterView<?>) v).getItemAtPosition(0)))) == null; i++) {
            JobRun.idle(1);
        }
        assertNotNull(JobRun.show(chat), favourites);
        // the favourite tapped: B receives it
        assertTrue(favourites.performItemClick(favourites.getChildAt(0), 0, 0));
        PayloadHyperText sticker = awaitText(bPush, null);
        assertEquals("application/sticker", sticker.mimeType);
        assertEquals("PKG/owls01/2", sticker.body.getJSONObject("meta").getString("stickerid"));
        // Alice leaves the app (Home: the page stops, the system counts the process as in the background): the server holds her sticker use
        android.app.ActivityManager.RunningAppProcessInfo home = new android.app.ActivityManager.RunningAppProcessInfo(
                chat.getPackageName(), android.os.Process.myPid(), null);
        home.uid = android.os.Process.myUid();
        home.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(chat.getSystemService(android.app.ActivityManager.class)).setProcesses(java.util.Collections.singletonList(home));
        chatRun.pause().stop();
        JSONObject report = null;
        for (int i = 0; i < 300 && report == null; i++) {
            JobRun.idle(1);
            org.json.JSONArray held = new JSONObject(DiscoveryJobsTest.readUrl(run.host + "debug/logs")).getJSONArray("response");
            for (int j = 0; j < held.length(); j++) {
                if ("uc/sticker/statistics/statisticspkg".equals(held.getJSONObject(j).getString("kind"))
                        && a.hid.equals(held.getJSONObject(j).getString("user"))) {
                    report = held.getJSONObject(j);
                }
            }
        }
        assertNotNull("Alice's sticker usage report", report);
        // {"<time of the last send>": [{"<sticker id>": <sends that day>}]}
        JSONObject days = report.getJSONObject("body");
        assertEquals(1, days.getJSONArray(days.keys().next()).getJSONObject(0).getInt("PKG/owls01/2"));
    }

    /** A new phone, on Wi-Fi: the launcher, Start, the number and password; the main page. */
    static Activity logInOnANewPhone(String number, String password) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        run.endEarlierSession();
        Robolectric.buildActivity(com.dalveno.ui.DalvenoSplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        JobRun.idle(30);
        Activity pager = run.startNext(com.dalveno.ui.pager.CommonPagerActivity.class);
        JobRun.tap(pager, "Start");
        AccountJobsTest.waitFor(pager, "LoginPhoneFragment");
        ((com.dalveno.ui.account.LoginEditView) pager.findViewById(R.id.a83)).getEditTextView().setText(number);
        JobRun.tap(pager, "Log in with password");
        ((com.dalveno.ui.account.LoginEditView) pager.findViewById(R.id.a87)).getEditTextView().setText(password);
        JobRun.idle(2);
        pager.findViewById(R.id.a86).performClick();
        return run.startNext(com.dalveno.ui.DalvenoMainActivity.class);
    }

    // job: My stickers' Sort, a drag of the first package below the second, Done: the page and the panel keep the order;
    // leaving in the middle of a sort keeps the old one
    @Test
    public void mySortedStickerPackagesKeepTheirOrderOnThePageAndInThePanel() throws Exception {
        addStickerPackage("frogs01", "Frogs");
        addStickerPackage("bees01", "Bees");
        LoginEntry b = run.signUp("13800000411");
        final LoginEntry[] made = new LoginEntry[1];
        JobRun.off(() -> {
            made[0] = run.madeElsewhere("2015551411", "frogs411");
            UserApi.updateProfile(made[0], "{\"name\":\"Fay\"}");
            JobRun.befriend(made[0], b);
        });
        String hid = java.net.URLEncoder.encode(made[0].hid, "UTF-8");
        run.post("uc/sticker/package/" + hid + "/buy", "packageId=frogs01");
        run.post("uc/sticker/package/" + hid + "/buy", "packageId=bees01");
        Activity main = logInOnANewPhone("2015551411", "frogs411");
        // B's chat, its sticker panel: both packages downloaded; the panel's "My stickers"
        ConversationActivity.openConversation(main, b.hid);
        Activity chat = run.startNext(ConversationActivity.class);
        chat.findViewById(R.id.gn).performClick();
        StickerManager stickers = UserDataManager.getStickerManager();
        for (int i = 0; i < 600 && !(stickers.getDownloadEntry("frogs01") != null && stickers.getDownloadEntry("frogs01").status == 4
                && stickers.getDownloadEntry("bees01") != null && stickers.getDownloadEntry("bees01").status == 4); i++) {
            JobRun.idle(1);
        }
        chat.findViewById(R.id.ajw).performClick();
        Activity manage = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        java.util.List<String> before = packageRows(manage);
        assertEquals(JobRun.show(manage) + before, 2, before.size());
        java.util.List<String> sorted = java.util.Arrays.asList(before.get(1), before.get(0));
        // the row's delete button shows its icon; Sort swaps it for the sort icon, which shows; a finger on the first
        // row's title moved below the second row, Done; a tap on the title opens the package's preview again
        android.widget.ListView list = manage.findViewById(R.id.vs);
        assertTrue("the delete button's icon shows", shows(list.getChildAt(0).findViewById(R.id.afp)));
        JobRun.tapAction(manage, "Sort");
        assertTrue("Sort's icon shows", shows(list.getChildAt(0).findViewById(R.id.aj2)));
        dragTitleBelowNextRow(manage);
        JobRun.tapAction(manage, "Done");
        assertEquals(sorted, packageRows(manage));
        JobRun.tap(manage, "Frogs");
        Activity preview = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        assertEquals("StickerPreviewFragment", JobRun.page(preview));
        preview.finish();
        // Back: the chat's panel, still open, shows its tabs in the new order
        manage.onBackPressed();
        JobRun.idle(5);
        assertEquals(sorted, packageTabs(chat.getWindow().getDecorView(), new java.util.ArrayList<>()));
        // reopened: the new order; Sort, a drag, and the page left before Done: the order kept stays
        chat.findViewById(R.id.ajw).performClick();
        org.robolectric.android.controller.ActivityController<? extends Activity> again = run.startNextController(
                com.dalveno.ui.DalvenoContainerActivity.class);
        assertEquals(sorted, packageRows(again.get()));
        JobRun.tapAction(again.get(), "Sort");
        dragTitleBelowNextRow(again.get());
        again.pause().stop();
        JobRun.idle(5);
        assertEquals(sorted, packageRows(again.get()));
        again.get().finish();
        chat.finish();
        // the chat again: its sticker panel's tabs in the new order
        ConversationActivity.openConversation(main, b.hid);
        Activity chat2 = run.startNext(ConversationActivity.class);
        chat2.findViewById(R.id.gn).performClick();
        for (int i = 0; i < 300 && packageTabs(chat2.getWindow().getDecorView(), new java.util.ArrayList<>()).size() < 2; i++) {
            JobRun.idle(1);
        }
        assertEquals(sorted, packageTabs(chat2.getWindow().getDecorView(), new java.util.ArrayList<>()));
    }

    /** A finger down on My stickers' first row's title, moved in steps to below the second row, lifted: events at screen
     * points (the list's drag reads them raw) dispatched to the list, the main looper idled between (the drag moves the
     * rows there). */
    static void dragTitleBelowNextRow(Activity manage) throws InterruptedException {
        android.widget.ListView list = manage.findViewById(R.id.vs);
        View title = list.getChildAt(0).findViewById(R.id.amr);
        int[] at = new int[2];
        int[] listAt = new int[2];
        title.getLocationOnScreen(at);
        list.getLocationOnScreen(listAt);
        float x = at[0] + title.getWidth() / 2f;
        float y = at[1] + title.getHeight() / 2f;
        float by = list.getChildAt(0).getHeight() * 1.5f;
        long down = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 11 ? android.view.MotionEvent.ACTION_UP
                    : android.view.MotionEvent.ACTION_MOVE;
            android.view.MotionEvent e = android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action,
                    x, y + by * Math.min(i, 10) / 10, 0);
            e.offsetLocation(-listAt[0], -listAt[1]);
            list.dispatchTouchEvent(e);
            JobRun.idle(i == 0 ? 2 : i == 11 ? 0 : 1);
        }
        // the drop's animation posts itself until its time is up: the main looper's due tasks one at a time, the clock
        // moved on between them (idling would run its reposts at one instant)
        org.robolectric.shadows.ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        for (int i = 0; i < 200; i++) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(5));
            if (looper.getNextScheduledTaskTime().toMillis() <= android.os.SystemClock.uptimeMillis()) {
                looper.runOneTask();
            }
        }
        JobRun.idle(5);
    }

    /** The view is shown with a drawable of its own that has a size (its art, not an empty button). */
    static boolean shows(View v) {
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) v).getDrawable();
        return v.isShown() && d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0;
    }

    /** The sticker panel's package tabs shown (a tab's frame and its icon hold its tab), in order. */
    static java.util.List<String> packageTabs(View v, java.util.List<String> out) {
        if (v.isShown() && v instanceof android.widget.FrameLayout && v.getTag() instanceof StickerPagerAdapter.StickerTab && ((StickerPagerAdapter.StickerTab) v.getTag()).tabType == 3) {
            out.add(((StickerPagerAdapter.StickerTab) v.getTag()).tabKey);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                packageTabs(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The packages My stickers lists (waits, bounded, for its list), in order. */
    static java.util.List<String> packageRows(Activity manage) throws InterruptedException {
        AdapterView<?> list = manage.findViewById(R.id.vs);
        for (int i = 0; i < 300 && list.getCount() - ((android.widget.ListView) list).getFooterViewsCount() < 2; i++) {
            JobRun.idle(1);
        }
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (int i = 0; i < list.getCount() - ((android.widget.ListView) list).getFooterViewsCount(); i++) {
            ids.add(((com.dalveno.data.entry.StoreDetailEntry) list.getItemAtPosition(i)).packageId);
        }
        return ids;
    }

    /** The message's cell menu Delete, the selection bar's Delete, then this choice ("Delete for me", "Withdraw"). */
    static void deleteFromCellMenu(Activity chat, String text, String choice) throws InterruptedException {
        View cell = JobRun.findText(chat.getWindow().getDecorView(), text);
        assertNotNull(JobRun.show(chat), cell);
        while (!cell.performLongClick()) {
            cell = (View) cell.getParent();
        }
        JobRun.idle(10);
        JobRun.tapInDialog("Delete");
        for (int i = 0; i < 600 && ((ConversationActivity) chat).getMultiSelectMode()
                != ConversationActivity.MultiSelectMode.MULTI_SELECT_DEL; i++) {
            JobRun.idle(1);
        }
        JobRun.idle(5);
        chat.findViewById(R.id.chat_conversation_multi_select_action).performClick();
        JobRun.idle(10);
        JobRun.tapInDialog(choice);
    }

    /** The HyperText with this body (null: the next that is not plain text) that B's connection receives (bounded), the app idling meanwhile. */
    static PayloadHyperText awaitText(JobRun.PushClient bPush, String body) throws Exception {
        final PayloadHyperText[] got = new PayloadHyperText[1];
        final Throwable[] failed = new Throwable[1];
        bPush.socket.setSoTimeout(90000);
        Thread reader = new Thread(() -> {
            try {
                while (got[0] == null) {
                    PayloadHyperText p = (PayloadHyperText) bPush.next("HyperText");
                    if (body == null ? !"text/plain".equals(p.mimeType) : body.equals(p.messageBody)) {
                        got[0] = p;
                    }
                }
            } catch (Throwable e) {
                failed[0] = e;
            }
        });
        reader.start();
        for (int i = 0; i < 600 && reader.isAlive(); i++) {
            JobRun.idle(1);
        }
        assertNotNull("B received " + body + " (" + failed[0] + ")", got[0]);
        return got[0];
    }

    @Test
    public void chatSettingsFromMeStoreEnterToSend() throws Exception {
        LoginEntry a = run.signUp("13800000311");
        Activity main = run.launchLoggedIn(a);
        JobRun.tap(main, "Chat settings");
        Activity settings = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        assertEquals("ChatSettingsFragment", JobRun.page(settings));
        boolean before = ServiceLocator.getUserPreferences().isKeyboardEnterSendMessageEnabled();
        JobRun.tap(settings, "Enter to send");
        assertEquals(!before, ServiceLocator.getUserPreferences().isKeyboardEnterSendMessageEnabled());
        assertNotNull(JobRun.findText(settings.getWindow().getDecorView(), "Video call guide"));
    }

    @Test
    public void stickerStoreListsTheServersPackagesAndEmojiRainRulesArrive() throws Exception {
        addStickerPackage("cats01", "Happy%20cats");
        LoginEntry a = run.signUp("13800000321");
        Activity main = run.launchLoggedIn(a);
        JobRun.tap(main, "Stickers");
        Activity store = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        waitShown(store, "Happy cats");
        // its row shows cover, title, description and size beside the Download button, none under it, and a finger
        // on its title opens its preview under that title
        View title = JobRun.findText(store.getWindow().getDecorView(), "Happy cats"), row = title;
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        android.graphics.Rect button = new android.graphics.Rect(), part = new android.graphics.Rect();
        assertTrue(JobRun.show(store), row.findViewById(R.id.vq).getGlobalVisibleRect(button));
        for (int id : new int[] {R.id.a26, R.id.amr, R.id.air, R.id.tu}) {
            assertTrue(JobRun.show(store), row.findViewById(id).getGlobalVisibleRect(part));
            assertFalse(part + " under the button at " + button, android.graphics.Rect.intersects(part, button));
        }
        int[] at = new int[2];
        title.getLocationInWindow(at);
        float x = at[0] + title.getWidth() / 2f, y = at[1] + title.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        store.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        store.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        JobRun.idle(10);
        Activity preview = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        waitShown(preview, "Happy cats");
        preview.finish();
        // the row's Download: the package is installed, then named in My stickers and tabbed in B's chat's sticker panel
        findShown(store.getWindow().getDecorView(), com.dalveno.ui.sticker.StickerProgressButton.class::isInstance).performClick();
        StickerManager stickers = awaitInstalled("cats01");
        JobRun.tap(store, "My stickers");
        Activity mine = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        waitShown(mine, "Happy cats");
        // the owned package's preview, from its row in My stickers, from the store's row and from a sharePKG link
        JobRun.tap(mine, "Happy cats");
        previewShowsStickers(run.startNext(com.dalveno.ui.DalvenoContainerActivity.class));
        JobRun.tap(store, "Happy cats");
        previewShowsStickers(run.startNext(com.dalveno.ui.DalvenoContainerActivity.class));
        UiAction.parse("evbenex://ui/sharePKG?{\"packageId\":\"cats01\"}").dispatch(mine);
        previewShowsStickers(run.startNext(com.dalveno.ui.DalvenoContainerActivity.class));
        LoginEntry b = run.signUp("13800000322");
        JobRun.off(() -> JobRun.befriend(a, b));
        ConversationActivity.openConversation(main, b.hid);
        Activity chat = run.startNext(ConversationActivity.class);
        chat.findViewById(R.id.gn).performClick();
        View tab = null;
        for (int i = 0; i < 600 && (tab = findShown(chat.getWindow().getDecorView(), v -> v.getTag() instanceof StickerPagerAdapter.StickerTab
                && "cats01".equals(((StickerPagerAdapter.StickerTab) v.getTag()).tabKey))) == null; i++) {
            JobRun.idle(1);
        }
        assertNotNull(JobRun.show(chat), tab);
        // the emoji rain rules came with the login's config list, from the file the rule names
        FunctionConfigEntry rain = UserDataManager.getUserSettings().getServerSubConfig("keywords_emoji");
        assertNotNull(rain);
        assertEquals("emo_rain_cake", ((EmoRainConfigEntry) rain.subConfig).orders.get(0).name);
    }

    // job: My stickers, a package's delete button, "Delete it?", OK: the package is gone and the note says it was deleted
    @Test
    public void aPackageDeletedInMyStickersIsGoneAndTheNoteSaysDeleted() throws Exception {
        addStickerPackage("ants01", "Ants");
        Activity main = run.launchLoggedIn(run.signUp("13800000421"));
        JobRun.tap(main, "Stickers");
        Activity store = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        waitShown(store, "Ants");
        // the Ants row's Download, then My stickers lists it
        View row = JobRun.findText(store.getWindow().getDecorView(), "Ants");
        while (findShown(row, com.dalveno.ui.sticker.StickerProgressButton.class::isInstance) == null) {
            row = (View) row.getParent();
        }
        findShown(row, com.dalveno.ui.sticker.StickerProgressButton.class::isInstance).performClick();
        awaitInstalled("ants01");
        JobRun.tap(store, "My stickers");
        Activity mine = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        waitShown(mine, "Ants");
        // its row's delete button, OK on "Delete it?": the note says it was deleted and the row is gone
        row = JobRun.findText(mine.getWindow().getDecorView(), "Ants");
        while (row.findViewById(R.id.afp) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.afp).performClick();
        JobRun.idle(10);
        assertTrue(AccountJobsTest.dialogShown("Delete it?"));
        JobRun.tapInDialog("OK");
        ContactsJobsTest.snackbar("Deleted");
        for (int i = 0; i < 300 && JobRun.findText(mine.getWindow().getDecorView(), "Ants") != null; i++) {
            JobRun.idle(1);
        }
        assertNull(JobRun.show(mine), JobRun.findText(mine.getWindow().getDecorView(), "Ants"));
    }

    /** Waits until the package's download is installed (status 4), asserts it, and gives the account's sticker manager. */
    static StickerManager awaitInstalled(String packageId) throws Exception {
        StickerManager stickers = UserDataManager.getStickerManager();
        for (int i = 0; i < 600 && (stickers.getDownloadEntry(packageId) == null || stickers.getDownloadEntry(packageId).status != 4); i++) {
            JobRun.idle(1);
        }
        assertNotNull(packageId, stickers.getDownloadEntry(packageId));
        assertEquals(packageId, 4, stickers.getDownloadEntry(packageId).status);
        return stickers;
    }

    /** The preview of Happy cats shows its title and its 3 sticker cells once its worker has filled the grid from the
     * stored detail and then from the fetched one; then it is closed. */
    static void previewShowsStickers(Activity preview) throws Exception {
        waitShown(preview, "Happy cats");
        StickerPreviewFragment page = (StickerPreviewFragment) ((android.support.v4.app.FragmentActivity) preview)
                .getSupportFragmentManager().getFragments().stream().filter(StickerPreviewFragment.class::isInstance).findFirst().get();
        java.util.concurrent.CountDownLatch fetched = new java.util.concurrent.CountDownLatch(1);
        page.handler.post(fetched::countDown);
        for (int i = 0; i < 600 && fetched.getCount() > 0; i++) {
            JobRun.idle(1);
        }
        JobRun.idle(10);
        java.util.List<View> cells = new java.util.ArrayList<>();
        findShown(preview.getWindow().getDecorView(), v -> {
            if (v.getTag() instanceof StickerPreviewAdapter.PreviewTag && !(v instanceof android.widget.ImageView)) {
                cells.add(v);
            }
            return false;
        });
        assertEquals(JobRun.show(preview), 3, cells.size());
        // a finger held on a sticker opens its preview window, but not once it has moved off it, as a scroll does
        int[] at = new int[2];
        cells.get(0).getLocationInWindow(at);
        View decor = preview.getWindow().getDecorView();
        java.util.function.IntSupplier windows = () -> android.view.WindowManagerGlobal.getInstance().getWindowViews().size();
        for (int moved : new int[] {100, 0}) {
            int before = windows.getAsInt();
            long t = android.os.SystemClock.uptimeMillis();
            decor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
            decor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, at[0] + 5, at[1] + 5 + moved, 0));
            JobRun.idle(10);
            assertEquals("moved " + moved, moved == 0 ? before + 1 : before, windows.getAsInt());
            decor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1100, android.view.MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5 + moved, 0));
        }
        preview.finish();
    }

    @Test
    public void searchFromTheChatsTabFindsBsMessageAndB() throws Exception {
        LoginEntry a = run.signUp("13800000331");
        LoginEntry b = run.signUp("13800000332");
        JobRun.offMain(() -> {
            try {
                assertTrue(UserApi.updateProfile(b, "{\"name\":\"Bertrand\"}"));
                JobRun.befriend(a, b);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        Activity main = run.launchLoggedIn(a);
        JobRun.PushClient bPush = new JobRun.PushClient(run.server.pushPort(), b);
        assertEquals("OK", new JSONObject(bPush.firstFrame()).getJSONObject("m").getString("state"));
        String uuid = bSends(bPush, a, "pineapple cake tonight");
        for (int i = 0; i < 600 && UserDataManager.getChatManager().loadMessage(uuid) == null; i++) {
            JobRun.idle(1);
        }
        assertNotNull(UserDataManager.getChatManager().loadMessage(uuid));
        main.findViewById(R.id.al4).performClick();
        Activity search = run.startNext(com.dalveno.fts.ui.YCFtsActivity.class);
        searchShows(search, "pineapple", "pineapple cake tonight");
        // the contact, by the start of his name (no message of his says it)
        box(search).setText("");
        JobRun.idle(5);
        assertNull(JobRun.findText(search.getWindow().getDecorView(), "Bertrand"));
        searchShows(search, "Bertr", "Bertrand");
    }

    // job: a friend whose chat starts after the index was built is found by his name, and his row opens
    // his chat; once A gives him an alias (on a page with one field), the chat is found by it
    @Test
    public void searchFindsAChatStartedLaterByItsNameAndByItsAlias() throws Exception {
        LoginEntry a = run.signUp("13800000333");
        LoginEntry q = run.signUp("13800000334");
        JobRun.off(() -> {
            assertTrue(UserApi.updateProfile(q, "{\"name\":\"Quentin Marlowe\"}"));
            JobRun.befriend(q, a);
        });
        Activity main = run.launchLoggedIn(a);
        main.findViewById(R.id.al4).performClick();
        Activity search = run.startNext(com.dalveno.fts.ui.YCFtsActivity.class);
        // the index built after the contact sync: his contact row, named as the app names him (no chat yet:
        // A accepted his request, so A has no "now friends" notice)
        searchShows(search, "Quent", "Quentin Marlowe");
        // his chat starts after the index's rebuild, which comes 10 s after the sync (postSyncIndexDelayed)
        for (int i = 0; i < 600 && shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .noneMatch(s -> "fst.actions.ACTION_SYNC_INDEX".equals(s.getAction())); i++) {
            JobRun.idle(1);
        }
        JobRun.idle(20);
        JobRun.PushClient qPush = new JobRun.PushClient(run.server.pushPort(), q);
        qPush.firstFrame();
        bSends(qPush, a, "hello there");
        // his chat starts: its row joins the contact's and opens the chat
        View chat = searchShows(search, "Quent", "Quentin Marlowe", 2);
        chat.performClick();
        Activity conv = run.startNext(ConversationActivity.class);
        for (int i = 0; i < 300 && JobRun.findText(conv.getWindow().getDecorView(), "hello there") == null; i++) {
            JobRun.idle(1);
        }
        assertNotNull(JobRun.show(conv), JobRun.findText(conv.getWindow().getDecorView(), "hello there"));
        // his contact row opens his profile; Set alias › Quill › Save
        JobRun.tap(search, "Quentin Marlowe");
        org.robolectric.android.controller.ActivityController<? extends Activity> profile =
                run.startNextController(com.dalveno.ui.DalvenoContainerActivity.class);
        JobRun.tapAction(profile.get(), "Set alias");
        Intent naming = run.nextStarted(com.dalveno.ui.DalvenoContainerActivity.class);
        Activity name = Robolectric.buildActivity(com.dalveno.ui.DalvenoContainerActivity.class, naming).setup().get();
        JobRun.idle(5);
        // the alias page shows its one field, not the own-name one
        assertTrue(name.findViewById(R.id.w5).isShown() && !name.findViewById(R.id.w6).isShown());
        ((android.widget.EditText) name.findViewById(R.id.w5)).setText("Quill");
        JobRun.tapAction(name, "Save");
        JobRun.returnResult(profile, naming, name);
        // the chat is found by its new name too, his own name under it
        searchShows(search, "Quill", "Quill", 2);
        searchShows(search, "Quill", "Name: Quentin Marlowe");
    }

    // job: the chat's local-time bar shows the peer's time, and leaves the open chat when he hides it
    @Test
    public void theChatsLocalTimeBarShowsBsTimeAndNoneOnceHeHidesIt() throws Exception {
        LoginEntry a = run.signUp("13800000391");
        LoginEntry b = run.signUp("13800000392");
        JobRun.off(() -> JobRun.befriend(a, b));
        // B's phone keeps Nepal's time: his app's daily check-in sends its offset
        java.util.TimeZone here = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kathmandu"));
        try {
            JobRun.off(() -> YeeWalletApi.getCheckInInfo(b));
        } finally {
            java.util.TimeZone.setDefault(here);
        }
        JobRun.onLte();
        Activity main = run.launchLoggedIn(a);
        long from = System.currentTimeMillis();
        ConversationActivity.openConversation(main, b.hid);
        Activity conv = run.startNext(ConversationActivity.class);
        for (int i = 0; i < 100 && conv.findViewById(R.id.a7s) == null; i++) {
            JobRun.idle(1);
        }
        // the bar over the chat shows B's local time
        android.widget.TextView time = conv.findViewById(R.id.a7r);
        assertTrue(JobRun.show(conv), conv.findViewById(R.id.a7s).isShown() && CallJobsTest.peerTimes(conv, "+05:45", from,
                System.currentTimeMillis()).contains(time.getText().toString().replace(" ", "\n")));
        // B turns Show my local time off: the bar leaves A's open chat, and his chat opened again has none
        JobRun.off(() -> JobRun.hide(b, "tzSwitch"));
        JobRun.awaitHiddenTime(b.hid);
        for (int i = 0; i < 100 && conv.findViewById(R.id.a7s).isShown(); i++) {
            JobRun.idle(1);
        }
        assertTrue(JobRun.show(conv), !conv.findViewById(R.id.a7s).isShown());
        conv.finish();
        ConversationActivity.openConversation(main, b.hid);
        conv = run.startNext(ConversationActivity.class);
        JobRun.awaitHiddenTime(b.hid);
        assertNull(JobRun.show(conv), conv.findViewById(R.id.a7s));
    }

    /** Types the keyword into the search page (again every 2 s, as a user retries while the index fills) until a row shows the text (bounded). */
    static void searchShows(Activity search, String keyword, String shown) throws Exception {
        searchShows(search, keyword, shown, 1);
    }

    /** The same until n rows show the text; returns the last of them (the rows go contacts, chats, messages). */
    static View searchShows(Activity search, String keyword, String shown, int n) throws Exception {
        android.widget.EditText box = box(search);
        java.util.ArrayList<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < 600 && (i == 0 || shownRows(search, shown, rows) < n); i++) {
            if (i % 20 == 0) {
                box.setText("");
                box.setText(keyword);
            }
            JobRun.idle(1);
        }
        assertTrue(JobRun.show(search), rows.size() >= n);
        View row = rows.get(rows.size() - 1);
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static int shownRows(Activity search, String shown, java.util.ArrayList<View> rows) {
        rows.clear();
        search.getWindow().getDecorView().findViewsWithText(rows, shown, View.FIND_VIEWS_WITH_TEXT);
        rows.removeIf(v -> v instanceof android.widget.EditText || !shown.contentEquals(((android.widget.TextView) v).getText()));
        return rows.size();
    }

    static android.widget.EditText box(Activity search) {
        return findEditText(search.getWindow().getDecorView());
    }

    static android.widget.EditText findEditText(View v) {
        if (v instanceof android.widget.EditText) {
            return (android.widget.EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.EditText found = findEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the chat with this peer, as its row in the chat list does, and taps this item of its "+" grid. */
    static Activity tapPlusItem(JobRun run, Activity main, String peer, String item) throws Exception {
        com.dalveno.ui.conversation.ConversationActivity.openConversation(main, peer);
        Activity chat = run.startNext(com.dalveno.ui.conversation.ConversationActivity.class);
        JobRun.idle(16);
        chat.findViewById(R.id.l6).performClick();
        JobRun.idle(10);
        tapItem(chat, item);
        return chat;
    }

    /** Taps the list or grid row showing this text, as a user does. */
    static void tapItem(Activity activity, String text) throws Exception {
        View v = JobRun.findText(activity.getWindow().getDecorView(), text);
        assertNotNull(JobRun.show(activity), v);
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        assertTrue(list.performItemClick(v, pos, list.getItemIdAtPosition(pos)));
        JobRun.idle(10);
    }

    /** Taps the view showing this text under root (a dialog's window), as a user does. */
    static void tapIn(View root, String text) throws Exception {
        View v = JobRun.findText(root, text);
        assertNotNull(JobRun.texts(root), v);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        assertTrue(v.performClick());
        JobRun.idle(10);
    }

    static void waitShown(Activity activity, String text) throws Exception {
        for (int i = 0; i < 600 && JobRun.findText(activity.getWindow().getDecorView(), text) == null; i++) {
            JobRun.idle(1);
        }
        assertNotNull(JobRun.show(activity), JobRun.findText(activity.getWindow().getDecorView(), text));
    }

    /** B's app sends a text to A as its input bar builds one. */
    static String bSends(JobRun.PushClient bPush, LoginEntry a, String text) throws Exception {
        PayloadHyperText p = new PayloadHyperText();
        p.to = "+" + a.phoneNumber.replace("+", "");
        p.lifetime = 5184000L;
        p.action = 5;
        p.ctime = System.currentTimeMillis();
        p.uuid = java.util.UUID.randomUUID().toString();
        p.mimeType = "text/plain";
        p.messageBody = text;
        p.payloadText = p.toJsonString();
        bPush.send(p);
        return p.uuid;
    }

    @Test
    public void forwardingAMessageListsTheContactsUnderTheirLetters() throws Exception {
        LoginEntry a = run.signUp("13800000431");
        LoginEntry b = run.signUp("13800000432");
        JobRun.off(() -> JobRun.befriend(a, b));
        Activity main = run.launchLoggedIn(a);
        JobRun.PushClient bPush = new JobRun.PushClient(run.server.pushPort(), b);
        assertEquals("OK", new JSONObject(bPush.firstFrame()).getJSONObject("m").getString("state"));
        bSends(bPush, a, "Pass it on");
        waitShown(main, "+8613800****32");
        JobRun.tap(main, "+8613800****32");
        Activity chat = run.startNext(ConversationActivity.class);
        waitShown(chat, "Pass it on");
        // the message's cell menu Forward, the selection bar's Forward, then the contacts picker
        View cell = JobRun.findText(chat.getWindow().getDecorView(), "Pass it on");
        while (!cell.performLongClick()) {
            cell = (View) cell.getParent();
        }
        JobRun.idle(10);
        JobRun.tapInDialog("Forward");
        for (int i = 0; i < 600 && ((ConversationActivity) chat).getMultiSelectMode()
                != ConversationActivity.MultiSelectMode.MULTI_SELECT_FORWARD; i++) {
            JobRun.idle(1);
        }
        JobRun.idle(5);
        chat.findViewById(R.id.chat_conversation_multi_select_action).performClick();
        Activity share = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        JobRun.idle(10);
        // the picker lists the contacts stored when it opens: B's friendship has synced to A's phone by then
        String[] contacts = null;
        for (int i = 0; i < 600 && (contacts == null || !java.util.Arrays.asList(contacts).contains(b.hid)); i++) {
            JobRun.idle(1);
            contacts = UserDataManager.getContactManager().getGroupAccounts("contact.group.name.main_contact");
        }
        share.findViewById(R.id.ayg).performClick();
        Activity picker = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        assertEquals("PickContactFragment", JobRun.page(picker));
        // the first contact row starts its letter's section: its letter shows above it
        SelectableContactAdapter.SelectableContactHolder first = null;
        for (int i = 0; i < 300 && first == null; i++) {
            JobRun.idle(1);
            View row = findShown(picker.getWindow().getDecorView(),
                    v -> v.getTag() instanceof SelectableContactAdapter.SelectableContactHolder);
            first = row == null ? null : (SelectableContactAdapter.SelectableContactHolder) row.getTag();
        }
        assertNotNull(JobRun.show(picker), first);
        assertEquals(View.VISIBLE, first.letterView.getVisibility());
        assertFalse(first.letterView.getText().toString().isEmpty());
    }
}
