/*
 * Sends chat messages as push packets, uploading attached images and videos first and retrying in
 * background runnables. Most send entry points validate the entry, apply a per-account rate limit,
 * add or update it in the message store, record its id in pendingIds, and submit a SimpleSender,
 * ImageSender, VideoSender or InternalSender to an executor chosen from the conversation id. Each
 * sender registers itself in one of three id-keyed maps, which isPending and cancelPending read
 * together with pendingIds. Every sender ends in sendPushPayload; when the packet is registered
 * with pushCallback, onPushResult later clears the pending id and writes the delivery result into
 * the stored message. Images are recoded and stored in numbered bitmap slots before sending, so
 * retries and resends can reuse the bytes.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalveno.data.entry.RateEntry;
import com.dalveno.library.entry.AlarmEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.FilePackageEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.odm.OfflineDoodleActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton reached through getInstance. Its collections are shared by caller
 * threads, executor threads and the push callback, so each one is guarded by synchronizing on the
 * collection itself rather than on one common lock.
 */
public class MessageSender {

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static MessageSender instance = null;
    /**
     * When true, onPushResult turns about half of the reported results into -1 before handling
     * them, so the failure branches run even though the push succeeded.
     */
    public static boolean simulateFailure = false;

    private final Random random = new Random();
    /**
     * Ids of packets sent but not yet resolved. Entries are added before a sender is submitted and
     * removed by onPushResult or cancelPending; isPending treats membership here as pending even
     * when no sender object exists.
     */
    final HashSet<String> pendingIds = new HashSet<>(32);
    /**
     * Used here only by the constructor to resolve the event service off the calling thread; the
     * message senders run on ExecutorPool executors instead.
     */
    final WorkerPool executor = new WorkerPool(new CircularDeque<Runnable>(32), 0, 1);
    /**
     * Cached binder proxy, refreshed by getEventService whenever the binder no longer answers a
     * ping.
     */
    CallReporter eventService = null;

    /**
     * Callback passed with every registered push. It receives the packet id and a result code, and
     * maps the code onto the stored message: -1 and -2 are handled alike, 0 separately, and any
     * other value changes nothing in the store.
     */
    public PushDispatcher.PushStatusListener pushCallback = new PushDispatcher.PushStatusListener() {

        @Override
        public void onPushResult(String packetId, int packetType) {
            // nextInt(100) returns 0..99, and only 51..99 pass the test, so 49 of every 100
            // results are forced to -1.
            if(simulateFailure) {
                if(random.nextInt(100) > 50) {
                    packetType = -1;
                }
            }
            FileLogger.info("!!! push send: " + packetId + ", result: " + packetType);
            // The id leaves pendingIds before any store lookup, so the message stops counting as
            // pending even when the chat manager or the message turns out to be missing below.
            synchronized(pendingIds) {
                pendingIds.remove(packetId);
            }
            final MessageStore chatManager = UserDataManager.getChatManager();
            if(chatManager == null)
                return;
            // A null result here means no message has this exact id; the only case handled then is
            // an id built as the withdraw prefix followed by a message uuid.
            final MessageEntry msgEntry = chatManager.loadMessage(packetId);
            if(msgEntry == null) {
                if(packetId.startsWith("withdraw|")) {
                    // For "withdraw|abc" the substring after the prefix is "abc", and that message
                    // carries the result of the withdraw request.
                    final MessageEntry msgEntry2 = chatManager.loadMessage(packetId
                            .substring("withdraw|".length()));
                    if(msgEntry2 == null)
                        return;
                    // -1 and -2 clear hasEliminateFlag and 0 sets it; both branches stamp
                    // readEndTime with the server time only when a logged-in entry exists,
                    // otherwise the old value stays.
                    switch(packetType) {

                    case -2:
                    case -1: {
                        msgEntry2.hasEliminateFlag = false;
                        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                        if(loginEntry != null && loginEntry.isLoggedIn())
                            msgEntry2.readEndTime = loginEntry.getServerTime();
                        chatManager.updateMessage(msgEntry2);
                        break;
                    }

                    case 0: {
                        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                        if(loginEntry != null && loginEntry.isLoggedIn())
                            msgEntry2.readEndTime = loginEntry.getServerTime();
                        msgEntry2.hasEliminateFlag = true;
                        chatManager.updateMessage(msgEntry2);
                        break;
                    }

                    default:
                        break;
                    }
                }
                return;
            }
            // Results for an ordinary message: -1 and -2 store subType 3, while 0 stores subType 2
            // and moves the timestamp to the current server time when logged in.
            switch(packetType) {

            case -2:
            case -1: {
                msgEntry.subType = 3;
                chatManager.updateMessage(msgEntry);
                break;
            }

            case 0: {
                msgEntry.subType = 2;
                LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                if(loginEntry != null && loginEntry.isLoggedIn())
                    msgEntry.timestamp = loginEntry.getServerTime();
                chatManager.updateMessage(msgEntry);
                break;
            }

            default:
                break;
            }
        }

    };
    /**
     * Running SimpleSender objects keyed by message uuid; each registers itself in its constructor
     * and removes itself when its run ends.
     */
    final LinkedHashMap<String, SimpleSender> simpleSenders = new LinkedHashMap<>(32);
    /**
     * Running InternalSender objects keyed by the push id given to sendInternal.
     */
    final LinkedHashMap<String, InternalSender> internalSenders = new LinkedHashMap<>(32);
    /**
     * Running ImageSender and VideoSender objects keyed by message uuid. startSender and
     * sendVideoMessage read it to drop duplicate send requests, and bindSender reads it to attach
     * progress listeners.
     */
    final LinkedHashMap<String, AbstractSender> senders = new LinkedHashMap<>(32);
    /**
     * Maps a file key of path, size and modification time to the uuid of the message whose recoded
     * bytes came from that file, so recodeFile can reuse them.
     */
    final HashMap<String, String> recodedPaths = new HashMap<>();

    /**
     * Double-checked creation: the unsynchronized test skips the lock once the instance exists,
     * and the second test inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static MessageSender getInstance() {
        if(instance == null) {
            synchronized(MessageSender.class) {
                if(instance == null)
                    instance = new MessageSender();
            }
        }
        return instance;
    }

    /**
     * The event service lookup is queued on the worker pool because getEventService refuses to run
     * on the UI thread, and getInstance may be called from it.
     */
    private MessageSender() {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                getEventService();
            }

        });
    }

    /**
     * Progress is reported in per-mille: the value passed is 1000 * current / total, so 1000 means
     * complete, alongside the current and total positions in bytes.
     */
    public interface ProgressListener {

        public void onProgress(String uuid, int progress, long current, long total);

    }

    /**
     * Returns the cached proxy while its binder still answers pingBinder; otherwise it clears the
     * cache and asks ServiceInteractor again, storing whatever asInterface returns, so later calls
     * repeat the lookup until a live binder is obtained.
     */
    CallReporter getEventService() {
        ThreadUtils.ensureNonUiThread();
        if(eventService != null && eventService.asBinder().pingBinder())
            return eventService;
        eventService = null;
        eventService = CallReporter.Stub.asInterface(
                ServiceInteractor.getBinder("dalveno.events"));
        return eventService;
    }

    /**
     * Counts sends in a window that begins at the stored lastSendElapsed value, measured on the
     * server clock. At 1400 or more sends, a send within 60000 ms of the window start is refused
     * with a toast, and a later one restarts the window; below 1400 a window older than 300000 ms
     * restarts. Example: count 1400, start 1,000,000, now 1,030,000 gives 30,000, which is not
     * above 60,000, so it returns true; at now 1,070,000 the window restarts and the count is
     * stored as 1.
     */
    private boolean isSendTooFrequent(MessageStore chatManager) {
        if(chatManager == null)
            return false;
        UserProfileManager accountManager = UserDataManager.getAccountManager();
        if(accountManager == null)
            return false;
        LoginEntry loginEntry = accountManager.getLoginEntry();
        if(loginEntry == null)
            return false;
        long lastSendTime = chatManager.getLastSendElapsed();
        long now = loginEntry.getServerTime();
        // A negative server time is treated as not known yet: nothing is counted or stored, and
        // the send is allowed.
        if(now < 0L)
            return false;
        // A stored start later than now, or negative, cannot measure a window, so the window
        // restarts with this send as its first.
        if(lastSendTime > now || lastSendTime < 0) {
            chatManager.setLastSendElapsed(now);
            chatManager.setSendMsgCount(1);
            return false;
        }
        int sendMsgCount = chatManager.getSendMsgCount();
        if(sendMsgCount >= 1400) {
            if(now - lastSendTime <= 60000L) {
                ToastUtils.showToast(AppContext.getContext().getString(R.string.am9),
                        Toast.LENGTH_LONG);
                return true;
            }
            sendMsgCount = 0;
            chatManager.setLastSendElapsed(now);
        } else if(now - lastSendTime > 300000L) {
            sendMsgCount = 0;
            chatManager.setLastSendElapsed(now);
        }
        // Reached on every allowed path after the checks above, so the count includes this send;
        // on a plain increment the window start stays where it was.
        chatManager.setSendMsgCount(sendMsgCount + 1);
        return false;
    }

    /**
     * Stores an alarm payload as a local message and syncs the matching calendar alarm; no push is
     * sent. It returns silently without a ready login entry or with an empty payload.
     */
    @Deprecated
    public void sendAlarmMessage(String alarmEventHid, String fromHid, String payload, long timestamp) {
        final LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if(loginEntry == null)
            return;
        if(!loginEntry.isReady())
            return;
        if(TextUtils.isEmpty(payload))
            return;
        MessageEntry msgEntry = new MessageEntry();
        msgEntry.uuid = UUID.randomUUID().toString();
        msgEntry.type = 12;
        msgEntry.mimeType = "application/alarm";
        msgEntry.senderHid = fromHid;
        msgEntry.timestamp = timestamp;
        msgEntry.body = payload;
        msgEntry.subType = 2;
        msgEntry.direction = 5;
        msgEntry.senderId = alarmEventHid;
        msgEntry.alarm = AlarmEntry.parse(payload);
        // subType stays 2 when the alarm comes from the logged-in account's own hid and becomes 5
        // for any other sender.
        if(!loginEntry.hid.equals(msgEntry.senderHid))
            msgEntry.subType = 5;
        msgEntry.sendStartTime = msgEntry.timestamp;
        // deliverEndTime gets the message timestamp only when it still holds -1, the contact check
        // for the alarm id is false, and the user settings have read receipts turned on.
        if(msgEntry.deliverEndTime == -1 && !ContactTypeChecks.isTypeOne(alarmEventHid)) {
            final AppSettings userSettings = UserDataManager.getUserSettings();
            if(userSettings != null && userSettings.isSendReadUiReceipt())
                msgEntry.deliverEndTime = msgEntry.timestamp;
        }
        UserDataManager.getChatManager().addMessage(alarmEventHid, msgEntry);
        // When an alarm with the same id is already saved, its enabled flag and calendar binding
        // carry over, so a repeated payload does not reset choices made on the saved alarm.
        AlarmEntry oldAlarm = UserDataManager.getCalendarAlarmManager().findAlarm(msgEntry.alarm.id);
        if(oldAlarm != null) {
            msgEntry.alarm.enabled = oldAlarm.enabled;
            msgEntry.alarm.calendarName = oldAlarm.calendarName;
            msgEntry.alarm.calendarKey = oldAlarm.calendarKey;
        }
        // Title and remark are overwritten with the sender hid and the alarm event hid on every
        // call, whatever the payload parsed into them.
        msgEntry.alarm.title = msgEntry.senderHid;
        msgEntry.alarm.remark = msgEntry.senderId;
        UserDataManager.getCalendarAlarmManager().saveAlarm(msgEntry.alarm);
        AlarmEventManager.handleReminderChange(msgEntry.alarm);
    }

    /**
     * Returns the factor that brings the longer side down to maxSize, or 1.0 when it already fits.
     * Example: 800 x 400 with maxSize 200 gives 200 / 800 = 0.25, so the scaled size is 200 x 100.
     */
    private static float computeScale(int width, int height, int maxSize) {
        int currentSize = Math.max(width, height);
        if(currentSize <= maxSize)
            return 1.0f;
        return maxSize / (float) currentSize;
    }

    /**
     * Wraps a payload in a PayloadHyperText packet and hands it to PushDispatcher. With register
     * true the packet carries pushId and pushCallback, so the outcome later reaches onPushResult.
     * It returns true only when the dispatcher accepted the packet and the cached network state
     * said connected; any exception yields false.
     */
    private boolean sendPushPayload(String fromId, String toId, String payload,
            byte[] binary, String pushId, boolean register, boolean re2g) {
        boolean success = false;
        PayloadHyperText packet = new PayloadHyperText();
        packet.from = fromId;
        packet.to = toId;
        // The lifetime is the product 60 * 24 * 60 * 60 = 5,184,000.
        packet.lifetime = (long) 60 * (long) 24 * (long) 60 * (long) 60;
        packet.action = 5;
        packet.payloadText = payload;
        // The binary flag is true only when extra bytes were passed and re2g is set; it is
        // computed before the 2G check below drops those bytes.
        packet.binary = binary != null ? re2g : false;
        // With re2g set, the extra bytes are left out on a 2G connection and only the serialized
        // text is pushed.
        if(re2g) {
            if(NetworkMonitor.isCached2G()) {
                FileLogger.info("extra will not be sent in 2g network since "
                        + "it is marked as not important: " + payload);
                binary = null;
            }
        }
        // Connectivity is sampled once before sending, so a dispatcher that accepts the packet
        // still reports failure when the cached state was offline.
        boolean connected = NetworkMonitor.isCachedConnected();
        try {
            // The payload argument is replaced by the serialized packet; the original text
            // survives only inside the packet.
            payload = packet.serialize();
            if(register) {
                success = PushDispatcher.sendPacketWithCallback(3, payload,
                        binary, pushId, pushCallback) && connected;
            } else {
                success = PushDispatcher.sendPacket(3, payload, binary) && connected;
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
        return success;
    }

    /**
     * Uploads the raw doodle image, stores the server's download details in the entry, then pushes
     * the entry JSON with an extra holding stroke data and a small JPEG preview. Each early
     * failure stores subType 3 before returning false.
     */
    @Deprecated
    public boolean sendDoodle(String pushId, MessageEntry msgEntry,
            OfflineDoodleActivity.DoodleData doodle) {
        if(msgEntry == null || doodle == null) {
            msgEntry.subType = 3;
            UserDataManager.getChatManager().updateMessage(msgEntry);
            onSendDone(msgEntry);
            return false;
        }
        FileLogger.info("Sending doodle message: " + pushId);
        final LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if(loginEntry == null || !loginEntry.isLoggedIn()) {
            msgEntry.subType = 3;
            UserDataManager.getChatManager().updateMessage(msgEntry);
            onSendDone(msgEntry);
            return false;
        }
        if(doodle.rawImage == null || doodle.rawImage.length == 0) {
            msgEntry.subType = 3;
            UserDataManager.getChatManager().updateMessage(msgEntry);
            onSendDone(msgEntry);
            return false;
        }
        Bitmap src = BitmapFactory.decodeByteArray(doodle.rawImage, 0, doodle.rawImage.length);
        if(src == null) {
            msgEntry.subType = 3;
            UserDataManager.getChatManager().updateMessage(msgEntry);
            onSendDone(msgEntry);
            return false;
        }
        // The preview is scaled to 200 x 200 and compressed at JPEG quality 20; these preview
        // bytes travel in the push extra, while the raw image is what gets uploaded.
        src = ImageUtils.scale(src, 200, 200, false);
        if(src == null) {
            msgEntry.subType = 3;
            UserDataManager.getChatManager().updateMessage(msgEntry);
            onSendDone(msgEntry);
            return false;
        }
        byte[] bitmapData = ImageUtils.toByteArray(src, Bitmap.CompressFormat.JPEG, 20);
        if(bitmapData == null || bitmapData.length == 0) {
            msgEntry.subType = 3;
            UserDataManager.getChatManager().updateMessage(msgEntry);
            onSendDone(msgEntry);
            return false;
        }
        FileLogger.info("pushBitmapBytes size:" + bitmapData.length);
        // Stroke bytes are kept under the message uuid so they can be read back by uuid later, as
        // ImageSender does for types 8 and 26.
        if(doodle.strokes != null && doodle.strokes.length > 0)
            UserDataManager.getSystemOnlyAdapter()
                    .write(msgEntry.uuid , doodle.strokes, 0, doodle.strokes.length);
        // The upload is sent as image/jpeg when the entry's MIME type is application/doodle; any
        // other MIME type is passed through unchanged.
        String mimeType = msgEntry.mimeType;
        if(mimeType.equals("application/doodle"))
            mimeType = "image/jpeg";
        final EmptyUploadCallback callback = new EmptyUploadCallback(msgEntry);
        JsonResponse res = null;
        try {
            res = FileApi.uploadBytes(loginEntry, mimeType, doodle.rawImage, callback, null, msgEntry.senderId);
        } catch(DeprecatedChatException e) {
            msgEntry.subType = 3;
            UserDataManager.getChatManager().updateMessage(msgEntry);
            onSendDone(msgEntry);
            return false;
        }
        final ApiResponse.Download info = res != null ? res.download : null;
        if(info == null) {
            msgEntry.subType = 3;
            UserDataManager.getChatManager().updateMessage(msgEntry);
            onSendDone(msgEntry);
            return false;
        }
        FileLogger.info("info.url:" + info.url + ", info.size:" + info.size + "info.fid:" + info.fid
                + ",info.md5:" + info.md5);
        FileLogger.info("generated msgEntry.downloadMD5:"
                + msgEntry.hypertext.md5 + ", msgEntry.downloadMD5 from server:" + info.md5);
        // When the server's md5 differs from the locally computed one, the stored full image is
        // removed while the hypertext still holds the old values and written again after they
        // change, so the stored copy follows the server's md5 and size.
        if(!msgEntry.hypertext.md5.equals(info.md5)) {
            UserDataManager.getChatManager().removeBitmap(0, msgEntry);
            FileLogger.info("remove the temportary raw image md5:" + msgEntry.hypertext.md5 + ", size:"
                    + msgEntry.hypertext.size);
            msgEntry.hypertext.url = info.url;
            msgEntry.hypertext.size = info.size;
            msgEntry.hypertext.fid = info.fid;
            msgEntry.hypertext.md5 = info.md5;
            UserDataManager.getChatManager().putBitmap(0, msgEntry, doodle.rawImage);
            FileLogger.info("saved new raw image md5:" + msgEntry.hypertext.md5 + ", size:"
                    + msgEntry.hypertext.size);
        } else {
            msgEntry.hypertext.url = info.url;
            msgEntry.hypertext.size = info.size;
            msgEntry.hypertext.fid = info.fid;
            msgEntry.hypertext.md5 = info.md5;
        }

        UserDataManager.getChatManager().updateMessage(msgEntry);
        // extras: stroke data length and bytes, then preview length and bytes
        DataOutputStream buffout = null;
        byte[] extra = null;
        // Both lengths are cast to short, keeping only the low 16 bits; a length of 40000 would be
        // written as a negative short.
        final short width = doodle.strokes == null ? 0
                : (short)doodle.strokes.length;
        final short msgLen = (short)(bitmapData.length);
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            buffout = new DataOutputStream(baos);
            // Either branch writes the stroke length first, so a reader always finds a 2-byte
            // stroke length, then the stroke bytes, then a 2-byte preview length and the preview
            // bytes.
            if(width == 0) {
                buffout.writeShort(width);
            } else {
                buffout.writeShort(width);
                buffout.write(doodle.strokes);
            }
            buffout.writeShort(msgLen);
            buffout.write(bitmapData);
            buffout.flush();
            extra = baos.toByteArray();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
                buffout.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        // The push address is derived from senderHid before senderHid is overwritten with the
        // logged-in hid in the next line; swapping the two lines would send to the account's own
        // number.
        final String to = PhoneNumberHelper.hidToInternationalNumber(msgEntry.senderHid);
        msgEntry.senderHid = loginEntry.hid;
        final boolean sent = sendPushPayload(to, doodle.peerNumber, msgEntry.toJson(), extra,
                msgEntry.uuid, true, false);
        if(!sent) {
            msgEntry.subType = 3;
            UserDataManager.getChatManager().updateMessage(msgEntry);
        }
        // Only a failed push changes subType here, so the result is false only when subType is 3
        // after sending.
        return msgEntry.subType == 3 ? false
                : true;
    }

    /**
     * Scales the bitmap so its longer side is at most 200 pixels for a JPEG preview, uploads the
     * full-size JPEG, and pushes the entry JSON with the preview as the extra. Early failures
     * store subType 3 and return false.
     */
    @Deprecated
    public boolean sendDoodleAsImage(MessageEntry msgEntry, Bitmap src) {
        FileLogger.info("Sending doodle message as image: " + msgEntry.senderId);
        final LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if(loginEntry == null || !loginEntry.isLoggedIn()) {
            msgEntry.subType = 3;
            UserDataManager.getChatManager().updateMessage(msgEntry);
            onSendDone(msgEntry);
            return false;
        }
        if(src == null) {
            msgEntry.subType = 3;
            UserDataManager.getChatManager().updateMessage(msgEntry);
            onSendDone(msgEntry);
            return false;
        }
        // Example: a 1000 x 600 bitmap gets a scale of 0.2 and becomes 200 x 120 before
        // compression at quality 40.
        float scale = computeScale(src.getWidth(), src.getHeight(), 200);
        Bitmap last = ImageUtils.scale(src, (int)(src.getWidth() * scale),
                (int)(src.getHeight() * scale), false);
        if(last == null) {
            msgEntry.subType = 3;
            UserDataManager.getChatManager().updateMessage(msgEntry);
            onSendDone(msgEntry);
            return false;
        }
        byte[] bitmapData = ImageUtils.toByteArray(last, Bitmap.CompressFormat.JPEG, 40);
        if(bitmapData == null || bitmapData.length == 0) {
            msgEntry.subType = 3;
            UserDataManager.getChatManager().updateMessage(msgEntry);
            onSendDone(msgEntry);
            return false;
        }
        final String to = PhoneNumberHelper.hidToInternationalNumber(msgEntry.senderHid);
        final String from = PhoneNumberHelper.hidToInternationalNumber(msgEntry.senderId);
        // The upload uses the bitmap at full size, compressed as JPEG; only the 200-pixel preview
        // rides in the push.
        byte[] fullres = ImageUtils.toByteArray(src, Bitmap.CompressFormat.JPEG);
        if(fullres == null || fullres.length == 0) {
            msgEntry.subType = 3;
            UserDataManager.getChatManager().updateMessage(msgEntry);
            onSendDone(msgEntry);
            return false;
        }
        JsonResponse res = null;
        try {
            final String mimeType = msgEntry.mimeType;
            res = FileApi.uploadBytes(loginEntry, mimeType, fullres, (FileApi.TransferListener) null, null,
                    msgEntry.senderId);
        } catch(DeprecatedChatException e) {
            msgEntry.subType = 3;
            UserDataManager.getChatManager().updateMessage(msgEntry);
            onSendDone(msgEntry);
            return false;
        }
        final ApiResponse.Download info = res != null ? res.download : null;
        if(info == null) {
            msgEntry.subType = 3;
            UserDataManager.getChatManager().updateMessage(msgEntry);
            onSendDone(msgEntry);
            return false;
        }
        FileLogger.info("generated msgEntry.downloadMD5:"
                + msgEntry.hypertext.md5 + ", msgEntry.downloadMD5 from server:" + info.md5);
        // Same md5 reconciliation as in sendDoodle: the stored full image is removed before the
        // hypertext fields change and written again under the server's values.
        if(!msgEntry.hypertext.md5.equals(info.md5)) {
            UserDataManager.getChatManager().removeBitmap(0, msgEntry);
            FileLogger.info("remove old raw image md5:" + msgEntry.hypertext.md5
                    + ", size:" + msgEntry.hypertext.size);
            msgEntry.hypertext.url = info.url;
            msgEntry.hypertext.size = info.size;
            msgEntry.hypertext.fid = info.fid;
            msgEntry.hypertext.md5 = info.md5;
            UserDataManager.getChatManager().putBitmap(0, msgEntry, fullres);
            FileLogger.info("saved new raw image md5:" + msgEntry.hypertext.md5
                    + ", size:" + msgEntry.hypertext.size);
        } else {
            msgEntry.hypertext.url = info.url;
            msgEntry.hypertext.size = info.size;
            msgEntry.hypertext.fid = info.fid;
            msgEntry.hypertext.md5 = info.md5;
        }
        boolean sent = sendPushPayload(to, from, msgEntry.toJson(), bitmapData, msgEntry.uuid, true, false);
        if(!sent) {
            msgEntry.subType = 3;
            UserDataManager.getChatManager().updateMessage(msgEntry);
        }
        // True only when subType is 2 at this point; this method itself writes only 3, so the
        // result depends on the value the entry came in with.
        return msgEntry.subType == 2 ? true
                : false;
    }

    /**
     * Sends a new message with no extra payload; equivalent to sendMessageWithExtra(false,
     * msgEntry, null, false).
     */
    public boolean sendMessage(MessageEntry msgEntry) {
        return sendMessageWithFlag(false, msgEntry);
    }

    public boolean sendMessageWithFlag(boolean isResend,
            MessageEntry msgEntry) {
        return sendMessageWithExtra(isResend, msgEntry, null, false);
    }

    /**
     * Stores the message and queues a SimpleSender for it, returning before any push happens; true
     * means queued, not delivered. isImportant is passed to the push as re2g, so when set the
     * extra is left out on 2G.
     */
    public boolean sendMessageWithExtra(boolean isResend,
            MessageEntry msgEntry, byte[] payload, boolean isImportant) {
        if(payload != null) {
            // 61440 bytes is 60 KiB, the largest extra accepted for a single push packet.
            if(payload.length > 61440) {
                FileLogger.errorWithThrowable("Error: push extra too large to fit into a single push packet: "
                        + payload.length, new Throwable());
                return false;
            }
        } else {
            // Without an extra there is nothing for the 2G rule to drop, so the flag is cleared.
            isImportant = false;
        }
        final MessageStore chatManager = UserDataManager.getChatManager();
        if(chatManager == null) {
            // subType 3 is set only on the object here; nothing is written to the store on these
            // early returns.
            msgEntry.subType = 3;
            return false;
        }
        if(isSendTooFrequent(chatManager)) {
            msgEntry.subType = 3;
            return false;
        }
        // Set before saving, so the stored row carries subType 1 while its sender is queued.
        msgEntry.subType = 1;
        boolean saved = true;
        // A resend must update an existing row and aborts if that fails; a new message is added
        // under its senderId.
        if(isResend) {
            saved = chatManager.updateMessage(msgEntry);
            if(!saved) {
                FileLogger.error("message could not be saved, this is error");
                return false;
            }
        } else {
            chatManager.addMessage(msgEntry.senderId, msgEntry);
        }
        // The uuid is marked pending before the sender is submitted, so isPending is already true
        // when this method returns.
        synchronized(pendingIds) {
            pendingIds.add(msgEntry.uuid);
        }
        submitSend(isResend, chatManager, msgEntry, payload, isImportant);
        return true;
    }

    /**
     * The SimpleSender constructor registers itself in simpleSenders, and the executor is picked
     * by ExecutorPool.indexFor on senderId.
     */
    public void submitSend(boolean isResend,
            MessageStore chatManager, MessageEntry msgEntry, byte[] payload, boolean isImportant) {
        SimpleSender sender = new SimpleSender(isResend, chatManager, msgEntry, payload, isImportant, this);
        ExecutorPool.getExecutor(ExecutorPool.indexFor(msgEntry.senderId))
        .submit(sender);
    }

    /**
     * Queues an InternalSender that pushes description as the packet text under pushId, retrying
     * until it succeeds or its deadline passes. All four strings must be non-empty.
     */
    public boolean sendInternal(String pushId, String toId, String fromId,
            String description) {
        if(TextUtils.isEmpty(toId) || TextUtils.isEmpty(fromId) || TextUtils.isEmpty(pushId)
                || TextUtils.isEmpty(description)) {
            FileLogger.info("bad parameter");
            return false;
        }
        synchronized(pendingIds) {
            pendingIds.add(pushId);
        }
        InternalSender sender = new InternalSender(pushId, toId, fromId, description, this);
        ExecutorPool.getExecutor(ExecutorPool.indexFor(fromId))
        .submit(sender);
        return true;
    }

    /**
     * Sends synchronously with no retry and no extra bytes, and only when the live network check
     * says connected at call time.
     */
    public boolean sendSecureInternal(String pushId, String toId, String fromId,
            String description) {
        if(!NetworkMonitor.isConnected())
            return false;
        if(TextUtils.isEmpty(toId) || TextUtils.isEmpty(fromId) || TextUtils.isEmpty(pushId)
                || TextUtils.isEmpty(description)) {
            FileLogger.info("bad parameter");
            return false;
        }
        String to = PhoneNumberHelper.hidToInternationalNumber(toId);
        String from = PhoneNumberHelper.hidToInternationalNumber(fromId);
        // The converted fromId is passed as sendPushPayload's fromId and the converted toId as its
        // toId.
        return sendPushPayload(to, from, description, null, pushId, true, true);
    }

    /**
     * Attaches a progress listener to a running ImageSender or VideoSender; false when no sender
     * is registered for the uuid, e.g. after it has finished.
     */
    public boolean bindSender(String uuid, ProgressListener listener) {
        if(TextUtils.isEmpty(uuid) || listener == null)
            return false;
        synchronized(senders) {
            AbstractSender sender = senders.get(uuid);
            if(sender != null) {
                FileLogger.info("bind sender with: " + listener);
                sender.setListener(listener);
                return true;
            }
            return false;
        }
    }

    /**
     * Sends an image file as a type 6 message: recodes it into stored bitmap slots, adds the
     * message, then starts an ImageSender. Must run off the UI thread.
     */
    public boolean sendFile(MessageEntry msgEntry, boolean deleteAfterSend, File file) {
        ThreadUtils.ensureNonUiThread();
        if(msgEntry.type != 6) {
            FileLogger.info("bad message entry type: " + msgEntry.type);
            return false;
        }
        final MessageStore chatManager = UserDataManager.getChatManager();
        if(chatManager == null) {
            FileLogger.info("bad message data.abort!!");
            return false;
        }
        // Unlike the other entry points, a refused rate check returns true here even though
        // nothing was stored or sent.
        if(isSendTooFrequent(chatManager)) {
            FileLogger.info("send too frequently .abort!!");
            return true;
        }
        // prepareFile runs before addMessage, so a file that cannot be decoded never creates a
        // message row.
        if(!prepareFile(msgEntry, deleteAfterSend, file)) {
            FileLogger.error("failed to recode file data, could not send " + file);
            return false;
        }
        chatManager.addMessage(msgEntry.senderId, msgEntry);
        startSender(false, msgEntry, chatManager);
        return true;
    }

    /**
     * Accepts only type 26 entries and forwards them to sendMessage; the result of sendMessage is
     * ignored, so this returns true once the type and store checks pass.
     */
    public boolean sendRecordedMessage(MessageEntry msgEntry) {
        ThreadUtils.ensureNonUiThread();
        if(msgEntry.type != 26) {
            FileLogger.info("bad message entry type: " + msgEntry.type);
            return false;
        }
        final MessageStore chatManager = UserDataManager.getChatManager();
        if(chatManager == null) {
            FileLogger.info("bad message data.abort!!");
            return false;
        }
        sendMessage(msgEntry);
        return true;
    }

    /**
     * Sends a copy of an existing image message by copying the original's stored bitmaps and
     * metadata into the new entry instead of decoding a file again.
     */
    public boolean sendRecodedImage(MessageEntry msgEntry,
            MessageEntry origMsgEntry) {
        ThreadUtils.ensureNonUiThread();
        if(msgEntry.type != origMsgEntry.type) {
            FileLogger.info("bad message entry type: " + msgEntry.type
                    + ", " + origMsgEntry.type + ", not the same");
            return false;
        }
        // Both entries must have the same type, and that type must be 6 or 8.
        if(msgEntry.type != 6
                && msgEntry.type != 8) {
            FileLogger.info("bad message entry type: " + msgEntry.type);
            return false;
        }
        final MessageStore chatManager = UserDataManager.getChatManager();
        if(chatManager == null) {
            FileLogger.info("bad message data.abort!!");
            return false;
        }
        if(isSendTooFrequent(chatManager)) {
            FileLogger.info("send too frequently .abort!!");
            return false;
        }
        // prepareBitmap reloads the original from the store, so the passed origMsgEntry only needs
        // a valid uuid.
        if(!prepareBitmap(msgEntry, origMsgEntry)) {
            FileLogger.error("failed to prepare bitmap, could not send " + origMsgEntry.uuid);
            return false;
        }
        chatManager.addMessage(msgEntry.senderId, msgEntry);
        startSender(false, msgEntry, chatManager);
        return true;
    }

    /**
     * Resends a stored type 6 or 26 message. The full-resolution bitmap must still be stored, and
     * the row must update successfully before a new ImageSender starts.
     */
    public boolean resendMessage(MessageEntry msgEntry) {
        ThreadUtils.ensureNonUiThread();
        if(msgEntry.type != 6
                && msgEntry.type != 26) {
            FileLogger.info("bad message entry type: " + msgEntry.type);
            return false;
        }
        final MessageStore chatManager = UserDataManager.getChatManager();
        if(chatManager == null) {
            FileLogger.info("bad message data.abort!!");
            return false;
        }
        if(isSendTooFrequent(chatManager)) {
            FileLogger.info("send too frequently .abort!!");
            return false;
        }
        if(!prepareResend(msgEntry)) {
            FileLogger.error("failed to prepare resend, could not send");
            return false;
        }
        if(!chatManager.updateMessage(msgEntry))
            return false;
        startSender(true, msgEntry, chatManager);
        return true;
    }

    /**
     * Starts an ImageSender unless one is already registered for this uuid, in which case the
     * duplicate request is dropped without error.
     */
    private void startSender(boolean isResend, MessageEntry msgEntry,
            MessageStore chatManager) {
        AbstractSender sender = null;
        synchronized(senders) {
            sender = senders.get(msgEntry.uuid);
        }
        if(sender != null) {
            FileLogger.info("the message: " + msgEntry.uuid + " is sending. "
                    + "ignore duplicated send request");
            return;
        }
        synchronized(pendingIds) {
            pendingIds.add(msgEntry.uuid);
        }
        // The ImageSender constructor registers itself in senders already; the put below stores
        // the same object under the same key.
        sender = new ImageSender(isResend, chatManager, msgEntry, this);
        synchronized(senders) {
            senders.put(msgEntry.uuid, sender);
        }
        ExecutorPool.getExecutor(ExecutorPool.indexFor(msgEntry.senderId))
        .submit(sender);
    }

    /**
     * Copies everything the send path reads from the original message into msgEntry: size, md5,
     * dimensions, the MIME type kept in hypertext.cacheKey, slot 1 preview bytes, slot 0
     * full-resolution bytes and, for type 8, the stored stroke data. False when the original or
     * its slot 0 bytes are gone.
     */
    private boolean prepareBitmap(MessageEntry msgEntry,
            MessageEntry origMsgEntry) {
        final MessageStore chatManager = UserDataManager.getChatManager();
        origMsgEntry = chatManager.loadMessage(origMsgEntry.uuid);
        if(origMsgEntry == null)
            return false;
        if(!chatManager.hasBitmap(0, origMsgEntry)) {
            FileLogger.error("original full res background not found: " + origMsgEntry.uuid);
            return false;
        }
        msgEntry.hypertext.size = origMsgEntry.hypertext.size;
        msgEntry.hypertext.md5 = origMsgEntry.hypertext.md5;
        msgEntry.hypertext.width = origMsgEntry.hypertext.width;
        msgEntry.hypertext.height = origMsgEntry.hypertext.height;
        msgEntry.hypertext.cacheKey = origMsgEntry.hypertext.cacheKey;
        // cacheKey holds a MIME type (uploadImage passes it as the upload type). When the original
        // has none, a bounds-only decode of the stored bytes reads the MIME type, and image/jpeg
        // is used when even that fails.
        if(TextUtils.isEmpty(msgEntry.hypertext.cacheKey)) {
            byte[] bitmapBytes = chatManager.getBitmapBytes(0,
                    origMsgEntry);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length, options);
                msgEntry.hypertext.cacheKey = options.outMimeType;
            } catch(Throwable t) {
                FileLogger.infoWithThrowable("decode file failed", t);
            } finally {
                if(TextUtils.isEmpty(msgEntry.hypertext.cacheKey)) {
                    msgEntry.hypertext.cacheKey = "image/jpeg";
                }
            }
        }
        // The original's slot 1 bytes are reused when non-empty; otherwise a preview is rebuilt
        // from slot 0 scaled to 256 at JPEG quality 25.
        boolean hasLow = chatManager.hasBitmap(1, origMsgEntry);
        if(hasLow) {
            byte[] lowResBytes = chatManager.getBitmapBytes(1,
                    origMsgEntry);
            if(lowResBytes != null && lowResBytes.length > 0) {
                chatManager.putBitmap(1, msgEntry, lowResBytes);
                hasLow = true;
            } else {
                hasLow = false;
            }
        }
        if(!hasLow) {
            Bitmap bitmap = chatManager.getBitmapScaled(0 , origMsgEntry,
                    256);
            if(bitmap == null) {
                return false;
            }
            chatManager.putBitmap(1, msgEntry,
                    ImageUtils.toByteArray(bitmap, Bitmap.CompressFormat.JPEG, 25));
        }
        // Slot 0 is copied only when msgEntry has nothing stored there; an existing copy is left
        // as it is and only logged.
        if(!chatManager.hasBitmap(0, msgEntry)) {
            byte[] fullResBytes = chatManager.getBitmapBytes(0,
                    origMsgEntry);
            if(fullResBytes == null) {
                return false;
            }
            chatManager.putBitmap(0, msgEntry, fullResBytes);
        } else {
            FileLogger.info("the full res bitmap already present in storage: md5="
                    + msgEntry.hypertext.md5 + ", size=" + msgEntry.hypertext.size);
        }
        // Type 8 carries stroke data in the system-only store; up to 64 KiB is copied from the
        // original's uuid to the new uuid.
        if(msgEntry.type == 8) {
            SimpleVoiceMessageStorage store = UserDataManager.getSystemOnlyAdapter();
            byte[] buffer = new byte[1024 * 64];
            int length = store.read(origMsgEntry.uuid, buffer, 0, buffer.length);
            store.write(msgEntry.uuid, buffer, 0, length);
        }
        return true;
    }

    /**
     * Image files always take the isImage path, so recodeFile also sets the message MIME type to
     * the type of the bytes it stores.
     */
    private boolean prepareFile(MessageEntry msgEntry, boolean deleteAfterSend, File file) {
        return recodeFile(msgEntry, deleteAfterSend, file, true);
    }

    /**
     * Turns an image file into stored bitmaps for msgEntry: slot 1 gets a 256-pixel preview, slot
     * 0 the bytes to upload (either the file as is or a JPEG recode), slot 7 a thumbnail. It also
     * fills the hypertext size, md5, width, height and MIME type. False when the file cannot be
     * decoded or read.
     */
    private boolean recodeFile(MessageEntry msgEntry,
            boolean deleteAfterSend, File file, boolean isImage) {
        final MessageStore chatManager = UserDataManager.getChatManager();
        final String path = file.getAbsolutePath();
        final long fileSize = file.length();
        // The key changes when the file's size or modification time changes, so an edited file at
        // the same path is recoded instead of reusing old bytes.
        final String cacheKey = path + "_" + fileSize + "_" + file.lastModified();
        String uuid = null;
        synchronized(recodedPaths) {
            uuid = recodedPaths.get(cacheKey);
        }
        // A file sent before reuses the earlier message's stored bitmaps; if the earlier message
        // is gone or its bitmaps cannot be copied, the full recode below runs instead.
        if(!TextUtils.isEmpty(uuid)) {
            MessageEntry origMsgEntry = chatManager.loadMessage(uuid);
            if(origMsgEntry != null) {
                msgEntry.mimeType = origMsgEntry.mimeType;
                if(prepareBitmap(msgEntry, origMsgEntry)) {
                    FileLogger.info("previous re-coded image reused for: " + cacheKey);
                    return true;
                }
            }
        }
        // Bounds-only decode: it reads width, height and MIME type without allocating pixels. A
        // file that is not an image leaves width and height non-positive and ends in false.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(path, options);
        } catch(Throwable t) {
            FileLogger.infoWithThrowable("decode file failed", t);
            return false;
        }
        final int orientation = ImageUtils.getExifOrientation(path);
        final int width = options.outWidth;
        final int height = options.outHeight;
        String mimeType = options.outMimeType;
        if(width <= 0 || height <= 0)
            return false;
        final boolean gif = mimeType.equals("image/gif");
        final boolean jpeg = mimeType.equals("image/jpg") || mimeType.equals("image/jpeg");
        // Bytes per pixel of the file. Example: a 150,000-byte 1000 x 1000 JPEG gives 0.15 and can
        // be kept as is if upright; at 204,800 bytes the ratio is 0.2048, above 0.2, so it is
        // recoded.
        final float compressionRatio = fileSize * 1.0f / (width * height);
        final Bitmap previewBitmap = ImageUtils.loadBitmap(path,
                256, 256);
        if(previewBitmap == null) {
            return false;
        }
        // The preview is rotated to the EXIF orientation and stored in slot 1 before the later
        // checks, so a later false return leaves it stored.
        Bitmap reviewBitmap = ImageUtils.rotateByOrientation(previewBitmap, true, orientation);
        final byte[] reviewBitmapBytes = ImageUtils.toByteArray(reviewBitmap, Bitmap.CompressFormat.JPEG, 25);
        chatManager.putBitmap(1, msgEntry, reviewBitmapBytes);
        // needRecode starts as !gif. So a GIF that is not long is stored byte for byte, as is a
        // small, well-compressed upright JPEG, and every other image is re-encoded as JPEG.
        boolean needRecode = !gif;
        if(!gif) {
            if(fileSize <= 262144L && jpeg
                    && !(compressionRatio > 0.2f)
                    && orientation == ExifInterface.ORIENTATION_NORMAL) {
                needRecode = false;
            } else {
                needRecode = true;
            }
        }
        // Integer division, so the ratio is rounded down: 3000 x 900 gives 3 and counts as a long
        // picture, while 1000 x 400 gives 2 and does not.
        final int scaleC = width / height;
        final int scaleH = height / width;
        FileLogger.info("scaleC:" + scaleC + ", scaleH:" + scaleH);
        boolean isLongPicture = false;
        if(scaleC >= 3 || scaleH >= 3) {
            isLongPicture = true;
        } else if(needRecode) {
            if(gif)
                needRecode = false;
        } else if(!gif && !jpeg) {
            needRecode = true;
        }
        byte[] bitmapBytes = null;
        int recodedWidth = width;
        int recodedHeight = height;
        // Long pictures are always re-encoded as JPEG at quality 40, ignoring needRecode, with the
        // recorded width and height taken after rotation.
        if(isLongPicture) {
            boolean landscape = width > height;
            final int targetLength = 640;
            Bitmap bitmap = null;
            // scale the shorter side down to 640 pixels
            if((landscape ? height : width) > targetLength) {
                int newWidth = targetLength;
                int newHeight = targetLength;
                if(landscape) {
                    // Example: 3000 x 900 landscape has a short side of 900 > 640, so the target
                    // is 3000 * 640 / 900 = 2133 x 640; a 900 x 3000 portrait becomes 640 x 2133.
                    newWidth = width * targetLength / height;
                } else {
                    newHeight = height * targetLength / width;
                }
                bitmap = ImageUtils.loadBitmap(path, newWidth, newHeight);
                // loadBitmap may return a larger bitmap than requested, so it is scaled down to
                // the exact target when its width exceeds it.
                if(bitmap.getWidth() > newWidth) {
                    bitmap = ImageUtils.scale(bitmap, newWidth, newHeight);
                }
            } else {
                bitmap = ImageUtils.loadBitmap(path, width, height);
            }
            bitmap = ImageUtils.rotateByOrientation(bitmap, true, orientation);
            bitmapBytes = ImageUtils.toByteArray(bitmap, Bitmap.CompressFormat.JPEG, 40);
            msgEntry.hypertext.size = bitmapBytes.length;
            msgEntry.hypertext.md5 = DigestUtil.md5Bytes(bitmapBytes);
            msgEntry.hypertext.width = recodedWidth = bitmap.getWidth();
            msgEntry.hypertext.height = recodedHeight = bitmap.getHeight();
            msgEntry.hypertext.cacheKey = "image/jpeg";
            if(isImage)
                msgEntry.mimeType = "image/jpeg";
            bitmap.recycle();
        } else {
            if(needRecode) {
                // Other recoded images are loaded within a 1536 x 1536 bound, rotated, and stored
                // as JPEG quality 40; the recorded size and md5 are those of the recoded bytes.
                Bitmap bitmap = ImageUtils.loadBitmap(path, 1536, 1536);
                bitmap = ImageUtils.rotateByOrientation(bitmap, true, orientation);
                bitmapBytes = ImageUtils.toByteArray(bitmap, Bitmap.CompressFormat.JPEG, 40);
                msgEntry.hypertext.size = bitmapBytes.length;
                msgEntry.hypertext.md5 = DigestUtil.md5Bytes(bitmapBytes);
                msgEntry.hypertext.width = recodedWidth = bitmap.getWidth();
                msgEntry.hypertext.height = recodedHeight = bitmap.getHeight();
                msgEntry.hypertext.cacheKey = "image/jpeg";
                if(isImage)
                    msgEntry.mimeType = "image/jpeg";
                bitmap.recycle();
            } else {
                FileInputStream fis = null;
                try {
                    // Kept bytes are the file itself; a single read must return the whole length,
                    // otherwise the method gives up instead of storing a truncated image.
                    bitmapBytes = new byte[(int)fileSize];
                    fis = new FileInputStream(file);
                    int read = fis.read(bitmapBytes, 0, bitmapBytes.length);
                    if(read != fileSize) {
                        FileLogger.info("failed to read picture file");
                        return false;
                    }
                    msgEntry.hypertext.size = bitmapBytes.length;
                    msgEntry.hypertext.md5 = DigestUtil.md5Bytes(bitmapBytes);
                    msgEntry.hypertext.width = recodedWidth = width;
                    msgEntry.hypertext.height = recodedHeight = height;
                    msgEntry.hypertext.cacheKey = mimeType;
                    if(isImage)
                        msgEntry.mimeType = mimeType;
                } catch(Throwable t) {
                    FileLogger.infoWithThrowable("failed to read picture file", t);
                    return false;
                } finally {
                    AppContext.closeQuietly(fis);
                }
            }
        }
        // Slot 0 is written only when nothing is stored for msgEntry yet; an existing copy is kept
        // as it is.
        if(!chatManager.hasBitmap(0, msgEntry)) {
            chatManager.putBitmap(0, msgEntry, bitmapBytes);
        } else {
            FileLogger.info("the full res bitmap already present in storage: md5="
                    + msgEntry.hypertext.md5 + ", size=" + msgEntry.hypertext.size);
        }
        boolean hasLow = chatManager.hasBitmap(1, msgEntry);
        boolean hasFull = chatManager.hasBitmap(0, msgEntry);
        FileLogger.info("sending: orig=[" + deleteAfterSend + "] [" + file + "],"
                + " w=" + width + ", h=" + height + ", mimeType: " + mimeType
                + ", fileSize: " + fileSize + ", compressionRatio: " + compressionRatio
                + ", orientation=" + orientation + ", preview size: " + reviewBitmapBytes.length
                + ", w=" + reviewBitmap.getWidth() + ", h=" + reviewBitmap.getHeight()
                + ", recoded size: " + bitmapBytes.length + ", w=" + recodedWidth
                + ", h=" + recodedHeight
                + ", hasLow: " + hasLow + ", hasFull: " + hasFull
                + ", md5: " + msgEntry.hypertext.md5
                + ", shouldRecode:" + needRecode + ", longPicture:" + isLongPicture);
        reviewBitmap.recycle();
        saveThumbnail(chatManager, msgEntry);
        // Recorded only after every step succeeded, so a failed recode is never offered for reuse.
        synchronized(recodedPaths) {
            recodedPaths.put(cacheKey, msgEntry.uuid);
        }
        return true;
    }

    /**
     * Stores a JPEG quality 50 thumbnail in slot 7, scaled from slot 0 to half the smaller screen
     * dimension; on a 1080 x 2400 screen that is 540.
     */
    private void saveThumbnail(final MessageStore chatManager,
            MessageEntry msgEntry) {
        Bitmap thumbnail = chatManager.getBitmapScaled(0, msgEntry,
                Math.min(ScreenUtils.getScreenHeight(), ScreenUtils.getScreenWidth()) / 2);
        chatManager.putBitmap(7, msgEntry,
                ImageUtils.toByteArray(thumbnail, Bitmap.CompressFormat.JPEG, 50));
    }

    /**
     * A resend needs the slot 0 bytes; the slot 1 preview is rebuilt at 256 pixels, JPEG quality
     * 25, only when missing, and the thumbnail is rewritten every time.
     */
    private boolean prepareResend(MessageEntry msgEntry) {
        final MessageStore chatManager = UserDataManager.getChatManager();
        if(!chatManager.hasBitmap(0, msgEntry)) {
            return false;
        }
        if(!chatManager.hasBitmap(1, msgEntry)) {
            final Bitmap bitmap = chatManager.getBitmapScaled(0 , msgEntry,
                    256);
            if(bitmap == null) {
                return false;
            }
            chatManager.putBitmap(1, msgEntry,
                    ImageUtils.toByteArray(bitmap, Bitmap.CompressFormat.JPEG, 25));
        }
        saveThumbnail(chatManager, msgEntry);
        return true;
    }

    /**
     * A deferred send is a video send with isForwardVideo false.
     */
    public boolean sendMessageDeferred(boolean isResend, MessageEntry msgEntry) {
        return sendVideoMessage(isResend, false, msgEntry);
    }

    /**
     * Validates a type 22 message whose video is fully downloaded, stores its thumbnail, saves the
     * message with subType 1, and starts a VideoSender unless one already runs for the uuid. True
     * means queued, not sent.
     */
    public boolean sendVideoMessage(boolean isResend, boolean isForwardVideo, MessageEntry msgEntry) {
        ThreadUtils.ensureNonUiThread();
        if(msgEntry == null) {
            FileLogger.info("bad args supplied: " + msgEntry);
            return false;
        }
        if(msgEntry.type != 22) {
            FileLogger.info("bad message entry type: " + msgEntry.type);
            return false;
        }
        final MessageStore chatManager = UserDataManager.getChatManager();
        if(chatManager == null) {
            FileLogger.info("bad message data.abort!!");
            return false;
        }
        if(isSendTooFrequent(chatManager)) {
            FileLogger.info("send too frequently .abort!!");
            return false;
        }
        final VideoManager videoManager = UserDataManager.getVideoManager();
        final FilePackageEntry fpe = videoManager.getVideo(msgEntry.video.videoUUID);
        // A missing package entry is only logged; the full-download check below decides whether
        // sending goes on.
        if(fpe == null) {
            FileLogger.info("the video: " + msgEntry.video.videoUUID + " is unknown, could not send");
        }
        if(!videoManager.isFullyDownloaded(msgEntry.video.videoUUID)) {
            FileLogger.info("the video:" + msgEntry.video.videoUUID + " in message: "
                    + msgEntry.uuid + " has missing slices. could not send. this is program error");
            return false;
        }
        final byte[] thumbnail = videoManager.getThumbnailBytes(msgEntry.video.videoUUID);
        // A thumbnail of 60 KiB or more is not stored at all, matching the limit VideoSender
        // applies to its push extra.
        if(thumbnail == null || thumbnail.length >= 61440) {
            FileLogger.info("Warning: no video thumbnail found: " + msgEntry.video.videoUUID);
        } else {
            chatManager.putPictureRange(msgEntry, thumbnail, 0, thumbnail.length);
            chatManager.putBitmapRange(1, msgEntry, thumbnail, 0, thumbnail.length);
        }

        // The store is fetched again; if it is gone by now, subType 3 is set only on the object
        // and nothing is saved.
        final MessageStore chatManager2 = UserDataManager.getChatManager();
        if(chatManager2 == null) {
            msgEntry.subType = 3;
            return false;
        }
        msgEntry.subType = 1;
        boolean saved = true;
        // A resend updates the row through the second store reference and aborts when the update
        // fails, while a new message is added through the first.
        if(isResend) {
            saved = chatManager2.updateMessage(msgEntry);
            if(!saved) {
                FileLogger.error("message could not be saved, this is error");
                return false;
            }
        } else {
            chatManager.addMessage(msgEntry.senderId, msgEntry);
        }
        AbstractSender sender = null;
        synchronized(senders) {
            sender = senders.get(msgEntry.uuid);
        }
        // A duplicate request still returns true, since the message is already on its way.
        if(sender != null) {
            FileLogger.info("the message: " + msgEntry.uuid + " is sending. "
                    + "ignore duplicated send request");
            return true;
        }
        synchronized(pendingIds) {
            pendingIds.add(msgEntry.uuid);
        }
        sender = new VideoSender(isResend, isForwardVideo, chatManager, msgEntry, this);
        synchronized(senders) {
            senders.put(msgEntry.uuid, sender);
        }
        ExecutorPool.getExecutor(ExecutorPool.indexFor(msgEntry.senderId)).submit(sender);
        return true;
    }

    /**
     * Adding the same id twice leaves the set unchanged, so repeated calls are harmless.
     */
    public void markPending(String pushId) {
        if(!pendingIds.contains(pushId)) {
            synchronized(pendingIds) {
                pendingIds.add(pushId);
            }
        }
    }

    /**
     * Each collection is checked under its own lock, so the answer is a snapshot; an id can be
     * added or removed between the checks.
     */
    public boolean isPending(String pushId) {
        synchronized(pendingIds) {
            if(pendingIds.contains(pushId))
                return true;
        }
        synchronized(simpleSenders) {
            if(simpleSenders.containsKey(pushId))
                return true;
        }
        synchronized(internalSenders) {
            if(internalSenders.containsKey(pushId))
                return true;
        }
        synchronized(senders) {
            if(senders.containsKey(pushId))
                return true;
            return false;
        }
    }

    /**
     * Stops the sender for the id by setting its stop flag and unregisters it; the runnable stays
     * queued but returns at its next stop check. Example: an id added only by markPending, with no
     * sender object, passes isPending but matches no map, so this returns false and the id stays
     * in pendingIds.
     */
    public boolean cancelPending(String pushId) {
        if(!isPending(pushId))
            return false;
        synchronized(simpleSenders) {
            StoppableRunnable sender = simpleSenders.get(pushId);
            if(sender != null) {
                sender.setStopped(true);
                simpleSenders.remove(pushId);
                synchronized(pendingIds) {
                    pendingIds.remove(pushId);
                }
                return true;
            }
        }
        synchronized(internalSenders) {
            StoppableRunnable sender = internalSenders.get(pushId);
            if(sender != null) {
                sender.setStopped(true);
                internalSenders.remove(pushId);
                synchronized(pendingIds) {
                    pendingIds.remove(pushId);
                }
                return true;
            }
        }
        synchronized(senders) {
            StoppableRunnable sender = senders.get(pushId);
            if(sender != null) {
                sender.setStopped(true);
                senders.remove(pushId);
                synchronized(pendingIds) {
                    pendingIds.remove(pushId);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Does nothing; the deprecated doodle paths call it after recording a failure.
     */
    @Deprecated
    private void onSendDone(MessageEntry msgEntry) {

    }

    /**
     * Upload listener whose callbacks do nothing; it only carries the entry for the upload call in
     * sendDoodle.
     */
    @Deprecated
    class EmptyUploadCallback implements FileApi.TransferListener {

        public MessageEntry entry;

        public EmptyUploadCallback(MessageEntry entry) {
            this.entry = entry;
        }

        @Override
        public void onResponse(int statusCode, String url, InputStream content) {
        }

        @Override
        public void onFailure(String url, int statusCode) {
        }

        @Override
        public void onProgress(String url, int percent, long current, long total) {
        }

    }

    /**
     * Shared retry loop for uploads that end in a push. Subclasses implement attemptSend; run
     * repeats it with back-off for three minutes and then records the outcome, counters and
     * analytics. A sender registers in the owner's senders map on construction and removes itself
     * when run ends.
     */
    public static abstract class AbstractSender extends StoppableRunnable
    implements FileApi.TransferListener {

        final boolean resend;
        final MessageStore store;
        protected final MessageEntry entry;
        final HashMap<String, AbstractSender> senderMap;
        final MessageSender owner;
        /**
         * Set by bindSender on the caller's thread and read on the main thread when progress is
         * posted.
         */
        ProgressListener listener;
        /**
         * Despite the names, updateProgress stores the per-mille progress here, the current byte
         * position in startTime and the total in timeout.
         */
        int retryDelay;
        long startTime, timeout;
        final Object lock = new Object();
        /**
         * Set when run starts, not at construction, so time spent waiting in the executor queue
         * does not shorten the retry window.
         */
        private long deadline;

        public AbstractSender(boolean resend,
                MessageStore store, MessageEntry entry, MessageSender owner) {
            this.resend = resend;
            this.store = store;
            this.entry = entry;
            this.senderMap = owner.senders;
            this.owner = owner;
            synchronized(this.senderMap) {
                senderMap.put(entry.uuid, this);
            }
        }

        /**
         * A listener bound mid-transfer is sent the last recorded progress at once, provided a
         * total has been seen and the progress is not negative.
         */
        public void setListener(ProgressListener listener) {
            this.listener = listener;
            if(this.listener != null && timeout > 0 && retryDelay >= 0)
                updateProgress(retryDelay, startTime, timeout);
        }

        /**
         * Runs until attemptSend succeeds, the deadline passes, the sender is stopped, or the
         * message is deleted. A stop or deletion returns from inside the try, so the finally block
         * still unregisters the sender but the failure marking, counters and analytics below are
         * skipped.
         */
        @Override
        public void run() {
            // The retry window is 180000 ms, three minutes from the start of run.
            deadline = SystemClock.elapsedRealtime() + 180000L;
            FileLogger.info("resources sender: " + getClass() + " for: "
                    + entry.toJson() + " is starting");
            // retry until the deadline passes, doubling the pause up to 30 seconds
            boolean succeeded = false;
            int delay = 3 * 1000;
            try {
                while(true) {
                    if(getStopped())
                        return;
                    // An offline network or push connection only adds a 5 second pause; the
                    // attempt below still runs afterwards.
                    if(!NetworkMonitor.isCachedConnected()) {
                        FileLogger.info("network is not connected. wait ...");
                        try {
                            Thread.sleep(5 * 1000);
                        } catch(Throwable t) {
                        }
                    }
                    try {
                        DalvenoServiceConnection conn = DalvenoServiceConnection.Stub.asInterface(
                                ServiceInteractor.getBinder("dalveno.connection"));
                        if(!conn.isConnected()) {
                            FileLogger.info("push is not connected. wait ...");
                            try {
                                Thread.sleep(5 * 1000);
                            } catch(Throwable t) {
                            }
                        }
                    } catch(Throwable t) {
                        FileLogger.infoWithThrowable("failed to check push connectivity", t);
                        try {
                            Thread.sleep(5 * 1000);
                        } catch(Throwable t2) {
                        }
                    }
                    // The store is reloaded on every pass so a message deleted while waiting stops
                    // the loop.
                    final MessageEntry msgEntry = store.loadMessage(entry.uuid);
                    if(msgEntry == null) {
                        FileLogger.info("message is removed. do not send: " + entry.uuid);
                        return;
                    }
                    if(getStopped())
                        return;
                    if(attemptSend()) {
                        succeeded = true;
                        break;
                    } else {
                        final long now = SystemClock.elapsedRealtime();
                        FileLogger.info("previous send picture failed. " + ((deadline - now) / 1000));
                        if(now >= deadline)
                            break;
                        // Pauses grow 3, 6, 12, 24, then stay at 30 seconds; the deadline is
                        // checked before each pause, so the last pause can end after it.
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                            if(delay > 30 * 1000)
                                delay = 30 * 1000;
                        } catch(Throwable t2) {
                        }
                    }
                }
            } catch(Throwable t) {
                FileLogger.errorWithThrowable("failed to send resources message: "
                        + entry.toJson(), t);
            } finally {
                // Unregistered before the outcome is recorded, so bindSender and isPending stop
                // seeing this sender as soon as the loop ends.
                synchronized(senderMap) {
                    senderMap.remove(entry.uuid);
                }
            }

            // On failure the in-memory entry is marked failed and written back.
            if(!succeeded) {
                entry.subType = 3;
                store.updateMessage(entry);
                SessionNotifier.notifyMissedCall(entry.senderId);
            }
            try {
                // New sends count toward the rate entry only for recipients that are main contacts
                // or in the groups list, excluding ids matched by the four number checks; resends
                // are never counted.
                if(!resend) {
                    AppSettings userSettings = UserDataManager.getUserSettings();
                    if(userSettings != null) {
                        ContactManager contactManager = UserDataManager.getContactManager();
                        if((contactManager != null)
                                && !PhoneNumberHelper.isNumber809Strict(entry.senderId)
                                && !PhoneNumberHelper.isNumber809(entry.senderId)
                                && !PhoneNumberHelper.isNumber801(entry.senderId)
                                && !PhoneNumberHelper.isNumber803(entry.senderId)) {
                            if(contactManager.isMainContact(entry.senderId)
                                    || contactManager.isInGroupsList(entry.senderId)) {
                                RateEntry rateEntry = userSettings.getRateEntry();
                                rateEntry.totalSendMsgCount += 1;
                                userSettings.setRateEntry(rateEntry);
                                RemindHelper.updateSilentRemindTarget(entry.senderId);
                            }
                        }
                    }
                }

                // The message log records 2 for a resend and 0 for a first send; a missing service
                // skips the log.
                CallReporter eventService = owner.getEventService();
                if(eventService != null) {
                    try {
                        eventService.saveMessageLog(resend ? 2 : 0);
                    } catch(Throwable t2) {
                        FileLogger.infoWithThrowable("failed to save message log", t2);
                    }
                }
                final Context context = AppContext.getContext();
                Analytics.EventParams eventParams = Analytics.EventParams.create();
                if(!succeeded)
                    eventParams.put("status", "failed");
                // Analytics label the event with the message MIME type, or "file" for type 30,
                // plus a failed status when nothing was sent.
                String eventType = entry.mimeType;
                if(entry.type == 30) {
                    eventType = "file";
                }
                if(resend) {
                    eventParams.put("message_resend", eventType);
                    Analytics.logEventWithMap(context, "message", eventParams.getParams());
                    Analytics.logEventWithMap(context, "msgSend", eventParams.getParams());
                } else {
                    eventParams.put("message_send", eventType);
                    Analytics.logEventWithMap(context, "message", eventParams.getParams());
                    Analytics.logEventWithMap(context, "msgSend", eventParams.getParams());
                    if (PhoneNumberHelper.isNumber803(entry.senderId))
                        Analytics.logEventWithParam(AppContext.getContext(), "chatroom_new",
                            "ChatRoomSendMessage", entry.senderId);
                }
            } catch(Throwable t2) {
                FileLogger.errorWithThrowable("failed report picture send", t2);
            }
        }

        /**
         * Records the values and posts a listener call to the front of the main queue.
         * Non-positive positions keep the previous ones, so updateProgress(1000, -1, -1) changes
         * only the progress.
         */
        void updateProgress(int retryDelay, long currentPos, long totalPos) {
            this.retryDelay = retryDelay;
            if(currentPos > 0)
                this.startTime = currentPos;
            if(totalPos > 0)
                this.timeout = totalPos;
            try {
                // The 1 ms wait on the private lock only delays the caller briefly before posting.
                synchronized(lock) {
                    lock.wait(1);
                }
            } catch(Throwable t) {
            }
            // The posted runnable reads the fields when it runs, so it may report values newer
            // than those of this call.
            ThreadHelper.getMainHandler().postAtFrontOfQueue(new Runnable() {

                @Override
                public void run() {
                    ProgressListener listener = AbstractSender.this.listener;
                    if(listener != null)
                        listener.onProgress(entry.uuid, AbstractSender.this.retryDelay, startTime, timeout);
                }

            });
        }

        @Override
        public void onResponse(int statusCode, String url, InputStream content) {
            FileLogger.info("url: " + url);
        }

        @Override
        public void onFailure(String url, int statusCode) {
            FileLogger.info("url: " + url);
        }

        /**
         * Converts bytes to per-mille with long arithmetic before the cast: 250 of 1000 gives 250.
         * A total of zero makes the long division throw.
         */
        @Override
        public void onProgress(String url, int percent, long current, long total) {
            updateProgress((int)((1000 * current) / total),
                    current, total);
        }

        /**
         * One upload-and-push try; false makes run pause and try again until its deadline.
         */
        abstract boolean attemptSend();

    }

    /**
     * Sends image-style messages: uploads slot 0 unless the server already has the file, then
     * pushes the entry JSON with the slot 1 preview or, for types 8 and 26, stroke data plus
     * preview as the extra.
     */
    public static class ImageSender extends AbstractSender {

        public ImageSender(boolean resend, MessageStore store,
                MessageEntry entry, MessageSender owner) {
            super(resend, store, entry, owner);
        }

        @Override
        boolean attemptSend() {
            if(getStopped())
                return false;
            // A failed upload stores subType 3 right away, even though run will try again until
            // its deadline.
            boolean ret = uploadImage(entry, store, this);
            if(!ret) {
                FileLogger.error("failed to send image file data");
                entry.subType = 3;
                store.updateMessage(entry);
                return false;
            }
            if(getStopped())
                return false;
            // skip the push when the contact check matches the logged-in account
            ContactManager cm = UserDataManager.getContactManager();
            if(cm != null) {
                ContactEntry contact = cm.getContact(entry.senderId);
                if((contact != null) && (UserDataManager.getAccountManager() != null)) {
                    boolean isVisible = ContactHelper.isVisibleToLogin(
                            contact, UserDataManager.getAccountManager().getLoginEntry());
                    // When the contact check passes for the logged-in account, no push is sent:
                    // the sender cancels itself, moves the timestamp 5 seconds earlier and returns
                    // false, and run then sees the stop flag and returns without marking failure.
                    if(isVisible) {
                        MessageSender.getInstance().cancelPending(entry.uuid);
                        entry.timestamp += (0 - 5 * 1000);
                        store.updateMessage(entry);
                        return false;
                    }
                }
            }
            byte[] extra = null;
            boolean re2g = true;
            if((entry.type == 8) || (entry.type == 26)) {
                // extras: stroke data length and bytes, then preview length and bytes
                SimpleVoiceMessageStorage msgStorage = UserDataManager.getSystemOnlyAdapter();
                byte[] buffer = new byte[1024 * 64];
                // Up to 64 KiB of stroke data stored under the uuid is read; if the read reports a
                // negative count, the write below throws, the catch logs it and extra keeps
                // whatever was written before.
                int readed = msgStorage.read(entry.uuid, buffer, 0, buffer.length);
                byte[] previewData = store.getBitmapBytes(1, entry);
                // When slot 1 is empty, a preview is built from the slot 7 thumbnail at 256
                // pixels, JPEG quality 25, and stored in slot 1 for later attempts.
                if(previewData == null) {
                    Bitmap preview = store.getBitmapScaled(7, entry,
                            256);
                    previewData = ImageUtils.toByteArray(preview, Bitmap.CompressFormat.JPEG, 25);
                    store.putBitmap(1, entry, previewData);
                }
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                try {
                    dataStream.writeShort(readed);
                    dataStream.write(buffer, 0, readed);
                    if(previewData != null) {
                        // 63488 bytes is 62 KiB; when strokes plus preview would reach it, a zero
                        // preview length is written instead, so the reader still finds both length
                        // fields.
                        if(readed + previewData.length < 63488) {
                            dataStream.writeShort(previewData.length);
                            dataStream.write(previewData);
                        } else {
                            dataStream.writeShort(0);
                        }
                    } else {
                        dataStream.writeShort(0);
                    }
                    dataStream.flush();
                } catch(Throwable t) {
                    FileLogger.infoWithThrowable("failed to generate doodle extras", t);
                } finally {
                    extra = byteStream.toByteArray();
                    AppContext.closeQuietly(dataStream);
                    AppContext.closeQuietly(byteStream);
                }
                // Stroke extras are always pushed, even on 2G; the plain preview path below uses
                // re2g true, so on 2G only the JSON goes out.
                re2g = false;
            } else {
                extra = store.getBitmapBytes(1, entry);
            }

            final String from = PhoneNumberHelper.hidToInternationalNumber(
                    UserDataManager.getAccountManager().getLoginEntry().hid);
            final String to = PhoneNumberHelper.hidToInternationalNumber(entry.senderId);
            AppSettings settings = UserDataManager.getUserSettings();
            if(settings != null) {
                // Bit value 8 of receiptTime follows the read-receipt setting: 3 becomes 11 when
                // it is on, and 11 becomes 3 when it is off.
                if(settings.isSendReadUiReceipt())
                    entry.receiptTime = (entry.receiptTime | 8L);
                else
                    entry.receiptTime = (entry.receiptTime & (~8L));
            }
            boolean sent = false;
            // Up to three pushes 5 seconds apart, stopping early when the sender is stopped or the
            // message is deleted; the JSON sent comes from the in-memory entry, not the reloaded
            // row.
            for(int i=0; i<3; i++) {
                if(getStopped())
                    return false;
                MessageEntry msgEntry = store.loadMessage(entry.uuid);
                if(msgEntry == null) {
                    FileLogger.info("message is removed. do not send: " + entry.uuid);
                    return false;
                }
                sent = owner.sendPushPayload(from, to, entry.toJson(),
                        extra, entry.uuid, true, re2g);
                if(sent)
                    break;
                FileLogger.info("send push failed. wait 5 seconds to retry: " + i);
                try {
                    Thread.sleep(5 * 1000);
                } catch(Throwable t2) {
                }
            }
            return sent;
        }

        /**
         * Returns true once the entry's hypertext has a download url and fid. A server-side match
         * on md5 and size skips the upload entirely; otherwise the slot 0 bytes are uploaded with
         * this sender as progress listener.
         */
        private boolean uploadImage(MessageEntry msgEntry, MessageStore chatManager,
                FileApi.TransferListener l) {
            final LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
            JsonResponse checkRes = null;
            try {
                String mime = msgEntry.hypertext.cacheKey;
                // Asks the server for a file with the same md5 and size, under the MIME type from
                // cacheKey or, when that is empty, the message MIME type. An ApiException is
                // counted in analytics and the upload still goes ahead.
                checkRes = FileApi.checkExistingFile(loginEntry,
                        TextUtils.isEmpty(mime) ? msgEntry.mimeType : mime,
                                msgEntry.hypertext.md5,
                                msgEntry.hypertext.size,
                                new String[]{msgEntry.senderId});
            } catch(ApiException e) {
                final Analytics.EventParams params = Analytics.EventParams.create();
                params.put("network", NetworkMonitor.getNetworkType());
                params.put("zhttpApi", "pictureUploadExist");
                params.put("zhttpError", AuthBaseFragment.getErrorTag(e));
                Analytics.logCountEventWithMap(AppContext.getContext(), "yc_debug",
                        params.getParams());
            } catch(Throwable t) {
                FileLogger.infoWithThrowable("failed upload pfm file", t);
            }
            // A match reuses the server's url and fid and leaves md5 and size as computed locally.
            if(checkRes != null && checkRes.download != null) {
                FileLogger.info("the file presents, do not upload");
                msgEntry.hypertext.url = checkRes.download.url;
                msgEntry.hypertext.fid = checkRes.download.fid;
                return true;
            }
            final byte[] bitmapBytes = chatManager.getBitmapBytes(0, msgEntry);
            JsonResponse res = null;
            try {
                res = FileApi.uploadBytes(loginEntry, msgEntry.hypertext.cacheKey, bitmapBytes,
                        l, new ApiException.ErrorListener() {

                            @Override
                            public void onError(ApiException e) {
                                Analytics.EventParams params = Analytics.EventParams.create();
                                params.put("network", NetworkMonitor.getNetworkType());
                                params.put("zhttpApi", "pictureUpload");
                                params.put("zhttpError", AuthBaseFragment.getErrorTag(e));
                                Analytics.logCountEventWithMap(AppContext.getContext(), "yc_debug",
                                        params.getParams());
                            }

                }, msgEntry.senderId);
            } catch(DeprecatedChatException e) {
                FileLogger.infoWithThrowable("not login, could not upload image bytes", e);
                if(checkRes == null || checkRes.download == null)
                    return false;
                res = checkRes;
            } catch(Throwable t) {
                FileLogger.infoWithThrowable("failed to upload image bytes", t);
                if(checkRes == null || checkRes.download == null)
                    return false;
                res = checkRes;
            }
            if(res == null || res.download == null) {
                FileLogger.error("unexpected failure");
                return false;
            }
            // The server's md5 and size replace the local values; if that changes where the stored
            // bytes are found, slot 0 and the thumbnail are written again under the new values.
            msgEntry.hypertext.url = res.download.url;
            msgEntry.hypertext.fid = res.download.fid;
            msgEntry.hypertext.md5 = res.download.md5;
            msgEntry.hypertext.size = res.download.size;
            if(!chatManager.hasBitmap(0, msgEntry)) {
                chatManager.putBitmap(0, msgEntry, bitmapBytes);
                owner.saveThumbnail(chatManager, msgEntry);
            }
            FileLogger.info("upload image bytes: " + bitmapBytes.length);
            return true;
        }

    }

    /**
     * Sends type 22 video messages: reuses an uploaded package when forwardVideo returns one,
     * otherwise uploads the package again and waits for it, then pushes the entry JSON with the
     * thumbnail as extra.
     */
    public static class VideoSender extends AbstractSender {

        private boolean isForwardVideo;

        public VideoSender(boolean resend, boolean isForwardVideo, MessageStore store,
                MessageEntry entry, MessageSender owner) {
            super(resend, store, entry, owner);
            this.isForwardVideo = isForwardVideo;

        }

        @Override
        boolean attemptSend() {
            if(getStopped())
                return false;
            if(!NetworkMonitor.isCachedConnected())
                return false;
            final VideoManager videoManager = UserDataManager.getVideoManager();
            if(videoManager == null)
                return false;
            if(entry.type != 22) {
                FileLogger.info("bad entry type: " + entry.type + ", " + entry.mimeType
                        + ", expected: 22");
                return false;
            }
            FilePackageEntry fpe = videoManager.forwardVideo(entry.video.videoUUID, entry.senderId);
            if(fpe == null) {
                fpe = videoManager.getVideo(entry.video.videoUUID);
                if(fpe == null) {
                    FileLogger.info("video meta data not found: " + entry.video.videoUUID);
                    return false;
                }
                FileLogger.info("the video is not uploaded yet. upload again: completed="
                        + fpe.completed + ", fid=" + fpe.fid);

                // For a forwarded video every slice from index 1 on is disabled and the package
                // marked incomplete before the upload; slice 0 stays as it was.
                if(this.isForwardVideo) {
                    FileLogger.info("the video has uploaded. now forward, upload again : fid = "+fpe.fid);
                    fpe.completed = false;
                    for(int i=1;i<fpe.slices.size();i++) {
                        fpe.slices.get(i).enabled = false;
                    }
                }
                updateProgress(0, 0, fpe.size);
                final CountDownLatch latch = new CountDownLatch(1);
                final FilePackageEntry fpeRef = fpe;
                ResultListener listener = new ResultListener() {

                    @Override
                    public void onResult(Object which, int total, int finished, boolean allDone) {
                        // Bytes done are the sizes of slices 1 through finished, capped by the
                        // slice count; slice 0 is never added. Example: finished 2 adds the sizes
                        // of slices 1 and 2.
                        long total2 = fpeRef.size;
                        long finished2 = 0;
                        for(int i=1; i<=finished; i++) {
                            if(i >= fpeRef.slices.size())
                                break;
                            else {
                                try {
                                    finished2 += fpeRef.slices.get(i).size;
                                } catch(Throwable t) {
                                }
                            }
                        }
                        // Progress uses slice counts: 3 of 10 slices gives 3 * 1000 / 10 = 300.
                        updateProgress(finished * 1000 / total, finished2, total2);
                    }

                    @Override
                    public void onDone(Object which, boolean isDone) {
                        FileLogger.info("all done: " + isDone);
                        latch.countDown();
                    }

                };
                fpe = videoManager.uploadVideo(fpe.tarFileKey, entry.senderId, listener);
                if(fpe == null) {
                    FileLogger.info("upload video again failed. fpe is null");
                    return false;
                }
                try {
                    // Waits at most 5 minutes for onDone, and an interrupt also ends the wait;
                    // success is then judged only by the completed flag of the returned package.
                    latch.await(5, TimeUnit.MINUTES);
                } catch(InterruptedException e) {
                }
                if(!fpe.completed) {
                    FileLogger.info("upload video again failed. uuid: "
                            + fpe.tarFileKey + ", fid: " + fpe.fid);
                    return false;
                }
            } else {
                FileLogger.info("upload file package for: " + entry.senderId + "success");
            }
            // Marks the transfer complete; the -1 positions keep the byte counts from the last
            // report.
            updateProgress(1000, -1, -1);
            entry.video.videoFID = fpe.fid;
            entry.video.size = fpe.size;
            entry.video.duration = fpe.duration;
            // Both the server fid and the local video uuid must be present, or the push is not
            // sent.
            if(TextUtils.isEmpty(entry.video.videoFID) || TextUtils.isEmpty(entry.video.videoUUID)) {
                FileLogger.info("video upload failure: fid="
                        + entry.video.videoFID + ", "
                        + "uuid=" + entry.video.videoUUID);
                return false;
            }
            byte[] extra = videoManager.getThumbnailBytes(fpe.tarFileKey);
            // A thumbnail above 60 KiB is dropped and the push goes out with no extra.
            if(extra != null && extra.length > 61440) {
                FileLogger.info("video thumbnail larger than 60K. could not be sent: "
                        + extra.length);
                extra = null;
            }
            final String from = PhoneNumberHelper.hidToInternationalNumber(
                    UserDataManager.getAccountManager().getLoginEntry().hid);
            final String to = PhoneNumberHelper.hidToInternationalNumber(entry.senderId);
            AppSettings settings = UserDataManager.getUserSettings();
            if(settings != null) {
                if(settings.isSendReadUiReceipt())
                    entry.receiptTime = (entry.receiptTime | 8L);
                else
                    entry.receiptTime = (entry.receiptTime & (~8L));
            }
            // The entry is saved with the new fid, size and duration before the contact check, so
            // these survive even when no push is sent.
            store.updateMessage(entry);
            ContactManager contactManager = UserDataManager.getContactManager();
            if(contactManager != null) {
                ContactEntry contact = contactManager.getContact(entry.senderId);
                if(contact != null && UserDataManager.getAccountManager() != null) {
                    final boolean isTarget = ContactHelper.isVisibleToLogin(contact,
                            UserDataManager.getAccountManager().getLoginEntry());
                    // Same handling as in ImageSender: for a contact visible to the logged-in
                    // account the sender cancels itself, shifts the timestamp 5 seconds back and
                    // sends nothing.
                    if(isTarget) {
                        MessageSender.getInstance().cancelPending(entry.uuid);
                        entry.timestamp += (0 - 5 * 1000);
                        store.updateMessage(entry);
                        return false;
                    }
                }
            }
            boolean sent = false;
            for(int i=0; i<3; i++) {
                if(getStopped())
                    return false;
                MessageEntry msgEntry = store.loadMessage(entry.uuid);
                if(msgEntry == null) {
                    FileLogger.info("message is removed. do not send: " + entry.uuid);
                    return false;
                }
                // re2g is false, so the thumbnail is pushed even on 2G.
                sent = owner.sendPushPayload(from, to, entry.toJson(),
                        extra, entry.uuid, true, false);
                if(sent)
                    break;
                FileLogger.info("send push failed. wait 5 seconds to retry: " + i);
                try {
                    Thread.sleep(5 * 1000);
                } catch(Throwable t2) {
                }
            }
            return sent;
        }

    }

    /**
     * Retries a text-only push for sendInternal until it succeeds, the contact check passes for
     * the logged-in account, or the deadline passes. No message row is involved; the outcome is
     * only logged.
     */
    public static class InternalSender extends StoppableRunnable {

        /**
         * Fixed at construction, so time spent queued counts against the three minutes.
         */
        final long deadline = SystemClock.elapsedRealtime() + 180000L;
        final String text, target, sender;
        final String description;
        final HashMap<String, InternalSender> senderMap;
        final MessageSender owner;

        public InternalSender(String text, String target, String sender,
                String description, MessageSender owner) {
            this.text = text;
            this.target = target;
            this.sender = sender;
            this.description = description;
            this.owner = owner;
            this.senderMap = owner.internalSenders;
            synchronized(this.senderMap) {
                senderMap.put(text, this);
            }
        }

        @Override
        public void run() {
            try {
                while(true) {
                    if(getStopped())
                        break;
                    ContactManager cm = UserDataManager.getContactManager();
                    if(cm != null) {
                        ContactEntry contact = cm.getContact(target);
                        if((contact != null) && (UserDataManager.getAccountManager() != null)) {
                            boolean isVisible = ContactHelper.isVisibleToLogin(
                                    contact, UserDataManager.getAccountManager().getLoginEntry());
                            // The return still runs the finally block below, which removes the
                            // entry again under the map lock.
                            if(isVisible) {
                                senderMap.remove(text);
                                return;
                            }
                        }
                    }
                    if(!NetworkMonitor.isCachedConnected()) {
                        FileLogger.info("network is not connected. wait ...");
                        try {
                            Thread.sleep(5 * 1000);
                        } catch(Throwable t) {
                        }
                    }
                    try {
                        DalvenoServiceConnection conn = DalvenoServiceConnection.Stub.asInterface(
                                ServiceInteractor.getBinder("dalveno.connection"));
                        if(!conn.isConnected()) {
                            FileLogger.info("push is not connected. wait ...");
                            try {
                                Thread.sleep(5 * 1000);
                            } catch(Throwable t) {
                            }
                        }
                    } catch(Throwable t) {
                        FileLogger.infoWithThrowable("failed to check push connectivity", t);
                        try {
                            Thread.sleep(5 * 1000);
                        } catch(Throwable t2) {
                        }
                    }
                    // When both connection checks pass, nothing pauses between failed attempts, so
                    // they repeat back to back until the deadline.
                    boolean sent = false;
                    if(attemptSend()) {
                        sent = true;
                    } else {
                        final long now = SystemClock.elapsedRealtime();
                        FileLogger.info("previous send internal message failed. " + ((deadline - now) / 1000));
                        if(now >= deadline)
                            break;
                    }
                    if(sent) {
                        FileLogger.info("send internal message success: " + description);
                        break;
                    }
                }
            } catch(Throwable t) {
                FileLogger.errorWithThrowable("failed to send internal message: "
                        + description, t);
            } finally {
                synchronized(senderMap) {
                    senderMap.remove(text);
                }
            }
        }

        /**
         * text is the push id from sendInternal, so onPushResult later clears that id from
         * pendingIds.
         */
        boolean attemptSend() {
            if(getStopped())
                return false;
            final String to = PhoneNumberHelper.hidToInternationalNumber(target);
            final String from = PhoneNumberHelper.hidToInternationalNumber(sender);
            return owner.sendPushPayload(from, to, description, null, text, true, true);
        }

    }

    /**
     * Retries one push of a message's JSON and optional extra for sendMessageWithExtra until it is
     * sent, stopped, the message is deleted, or the deadline passes, then records counters and
     * analytics like AbstractSender.
     */
    public static class SimpleSender extends StoppableRunnable {

        final long deadline = SystemClock.elapsedRealtime() + 180000L;
        final boolean resend;
        final MessageStore store;
        final MessageEntry entry;
        final byte[] payload;
        /**
         * Passed to the push as re2g, so when true the extra is left out on 2G.
         */
        final boolean forceFlag;
        final HashMap<String, SimpleSender> senderMap;
        final MessageSender owner;

        public SimpleSender(boolean resend, MessageStore store,
                MessageEntry entry, byte[] payload, boolean isImportant, MessageSender owner) {
            this.resend = resend;
            this.store = store;
            this.entry = entry;
            this.payload = payload;
            this.forceFlag = isImportant;
            this.senderMap = owner.simpleSenders;
            this.owner = owner;
            synchronized(this.senderMap) {
                senderMap.put(entry.uuid, this);
            }
        }

        /**
         * Stop, deletion and the contact check return from inside the try, so only the finally
         * block runs and the outcome handling below is skipped.
         */
        @Override
        public void run() {
            boolean sent = false;
            try {
                while(true) {
                    if(getStopped())
                        return;
                    ContactManager cm = UserDataManager.getContactManager();
                    if(cm != null) {
                        ContactEntry contact = cm.getContact(entry.senderId);
                        if((contact != null) && (UserDataManager.getAccountManager() != null)) {
                            boolean isVisible = ContactHelper.isVisibleToLogin(
                                    contact, UserDataManager.getAccountManager().getLoginEntry());
                            // For a contact visible to the logged-in account the sender cancels
                            // itself, moves the timestamp 5 seconds back, saves it and sends
                            // nothing.
                            if(isVisible) {
                                MessageSender.getInstance().cancelPending(entry.uuid);
                                entry.timestamp += (0 - 5 * 1000);
                                store.updateMessage(entry);
                                return;
                            }
                        }
                    }
                    if(!NetworkMonitor.isCachedConnected()) {
                        FileLogger.info("network is not connected. wait ...");
                        try {
                            Thread.sleep(5 * 1000);
                        } catch(Throwable t) {
                        }
                    }
                    try {
                        DalvenoServiceConnection conn = DalvenoServiceConnection.Stub.asInterface(
                                ServiceInteractor.getBinder("dalveno.connection"));
                        if(!conn.isConnected()) {
                            FileLogger.info("push is not connected. wait ...");
                            try {
                                Thread.sleep(5 * 1000);
                            } catch(Throwable t) {
                            }
                        }
                    } catch(Throwable t) {
                        FileLogger.infoWithThrowable("failed to check push connectivity", t);
                        try {
                            Thread.sleep(5 * 1000);
                        } catch(Throwable t2) {
                        }
                    }
                    // A deleted message ends the loop; like InternalSender, failed attempts are
                    // only spaced by the 5 second waits when a connection is down.
                    MessageEntry entry2 = store.loadMessage(entry.uuid);
                    if(entry2 == null) {
                        FileLogger.info("message is removed. do not send: " + entry.uuid);
                        return;
                    }
                    if(attemptSend()) {
                        sent = true;
                    } else {
                        final long now = SystemClock.elapsedRealtime();
                        FileLogger.info("previous send simple message failed. " + ((deadline - now) / 1000));
                        if(now >= deadline)
                            break;
                    }
                    if(sent) {
                        FileLogger.info("send simple message success: " + entry.toJson()
                                + ", resend: " + resend);
                        break;
                    }
                }
            } catch(Throwable t) {
                FileLogger.errorWithThrowable("failed to send simple message: "
                        + entry.toJson(), t);
            } finally {
                synchronized(senderMap) {
                    senderMap.remove(entry.uuid);
                }
            }
            // The entry is saved as it is, without changing subType, so the stored row keeps the
            // value it had when queued.
            if(!sent) {
                store.updateMessage(entry);
                SessionNotifier.notifyMissedCall(entry.senderId);
            }
            try {
                if(!resend) {
                    AppSettings userSettings = UserDataManager.getUserSettings();
                    if(userSettings != null) {
                        ContactManager contactManager = UserDataManager.getContactManager();
                        if((contactManager != null)
                                && !PhoneNumberHelper.isNumber809Strict(entry.senderId)
                                && !PhoneNumberHelper.isNumber809(entry.senderId)
                                && !PhoneNumberHelper.isNumber801(entry.senderId)
                                && !PhoneNumberHelper.isNumber803(entry.senderId)) {
                            if(contactManager.isMainContact(entry.senderId)
                                    || contactManager.isInGroupsList(entry.senderId)) {
                                RateEntry rateEntry = userSettings.getRateEntry();
                                rateEntry.totalSendMsgCount += 1;
                                userSettings.setRateEntry(rateEntry);
                                RemindHelper.updateSilentRemindTarget(entry.senderId);
                            }
                        }
                    }
                }

                CallReporter eventService = owner.getEventService();
                if(eventService != null) {
                    try {
                        eventService.saveMessageLog(resend ? 2 : 0);
                    } catch(Throwable t2) {
                        FileLogger.infoWithThrowable("failed to save message log", t2);
                    }
                }
                final Context context = AppContext.getContext();
                Analytics.EventParams eventParams = Analytics.EventParams.create();
                if(!sent)
                    eventParams.put("status", "failed");
                String eventType = entry.mimeType;
                if(entry.type == 30) {
                    eventType = "file";
                }
                if(resend) {
                    eventParams.put("message_resend", eventType);
                    Analytics.logEventWithMap(context, "message", eventParams.getParams());
                    Analytics.logEventWithMap(context, "msgSend", eventParams.getParams());
                } else {
                    eventParams.put("message_send", eventType);
                    Analytics.logEventWithMap(context, "message", eventParams.getParams());
                    Analytics.logEventWithMap(context, "msgSend", eventParams.getParams());
                    if (PhoneNumberHelper.isNumber803(entry.senderId))
                        Analytics.logEventWithParam(AppContext.getContext(), "chatroom_new",
                                "ChatRoomSendMessage", entry.senderId);
                }
            } catch(Throwable t2) {
                FileLogger.errorWithThrowable("failed report picture send", t2);
            }
        }

        /**
         * Reads the logged-in hid on every attempt and sets bit value 8 of receiptTime from the
         * read-receipt setting before serializing the entry.
         */
        boolean attemptSend() {
            if(getStopped())
                return false;
            final String from = PhoneNumberHelper.hidToInternationalNumber(
                    UserDataManager.getAccountManager().getLoginEntry().hid);
            final String to = PhoneNumberHelper.hidToInternationalNumber(entry.senderId);
            AppSettings settings = UserDataManager.getUserSettings();
            if(settings != null) {
                if(settings.isSendReadUiReceipt())
                    entry.receiptTime = (entry.receiptTime | 8L);
                else
                    entry.receiptTime = (entry.receiptTime & (~8L));
            }
            // Registered with pushCallback under the message uuid, so onPushResult later records
            // the delivery result in the stored row.
            boolean sent = owner.sendPushPayload(from, to, entry.toJson(),
                    payload, entry.uuid, true, forceFlag);
            return sent;
        }

    }

}
