package ai.evroza.videochat;

import android.os.RemoteException;
import android.text.TextUtils;

import com.dalveno.library.entry.LoginEntry;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * <b>说明：</b> JSON通讯层发送通话控制命令.
 */
public class CallCommands {

    /**
     * 添加指定联系人到通话.
     * 每次可以调用该接口设置多个联系人.
     *
     * @param callId  通话ID(不能为空).
     * @param peerHid 联系人HID(不能为空).
     * @return true, 发送成功; false, 发送失败或者请求作废.
     */
    public static boolean addInCall(final String callId, final String... peerHid) {
        // At least one HID is required, but sendCallCommand drops blank entries. An array of only
        // empty strings still sends, with an empty user list.
        if (TextUtils.isEmpty(callId)
                || peerHid == null
                || peerHid.length == 0) {
            return false;
        }
        return sendCallCommand(callId, "AddInCall", peerHid);
    }

    /**
     * 取消通话.
     *
     * @param callId  通话ID(不能为空).
     * @param peerHid 联系人HID(可以为空).
     * @return true, 发送成功; false, 发送失败或者请求作废.
     */
    public static boolean cancelCall(final String callId, final String... peerHid) {
        // Peers may be null or empty here. The packet then carries no users.
        if (TextUtils.isEmpty(callId)) {
            return false;
        }
        return sendCallCommand(callId, "CancelCall", peerHid);
    }

    /**
     * 踢出联系人.
     *
     * @param callId 通话ID(不能为空).
     * @param hid    踢出联系人HID(不能为空).
     * @return true, 发送成功; false, 发送失败或者请求作废.
     */
    public static boolean kickInCall(final String callId, final String... hid) {
        if (TextUtils.isEmpty(callId)
                || hid == null
                || hid.length == 0) {
            return false;
        }
        return sendCallCommand(callId, "KickInCall", hid);
    }

    /**
     * 静音指定联系人.
     *
     * @param callId 通话ID(不能为空).
     * @param hid    静音联系人HID(不能为空).
     * @return true, 发送成功; false, 发送失败或者请求作废.
     */
    public static boolean silent(final String callId, final String... hid) {
        if (TextUtils.isEmpty(callId)
                || hid == null
                || hid.length == 0) {
            return false;
        }
        return sendCallCommand(callId, "Silent", hid);
    }

    /**
     * 取消静音指定联系人.
     *
     * @param callId 通话ID(不能为空).
     * @param hid    取消静音联系人HID(不能为空).
     * @return true, 发送成功; false, 发送失败或者请求作废.
     */
    public static boolean unsilent(final String callId, final String... hid) {
        if (TextUtils.isEmpty(callId)
                || hid == null
                || hid.length == 0) {
            return false;
        }
        return sendCallCommand(callId, "Unsilent", hid);
    }

    /**
     * 修改通话的主持人.
     *
     * @param callId  通话ID(不能为空).
     * @param peerHid 新的通话主持人HID(不能为空).
     * @return true, 发送成功; false, 发送失败或者请求作废.
     */
    public static boolean callOwnerChange(final String callId, final String peerHid) {
        if (TextUtils.isEmpty(callId) || TextUtils.isEmpty(peerHid)) {
            return false;
        }
        return sendCallCommand(callId, "CallOwnerChange", peerHid);
    }

    /**
     * 通话中请求通话状态;.
     *
     * @param callId 通话ID(不能为空).
     * @return true, 发送成功; false, 发送失败或者请求作废.
     */
    public static boolean currCallState(final String callId) {
        if (TextUtils.isEmpty(callId)) {
            return false;
        }
        return sendCallCommand(callId, "CurrCallState");
    }

    /**
     * 设置视频主流显示.
     *
     * @param callId 通话ID(不能为空).
     * @param peers  用来做主流显示的HID列表(可以为空).
     * @return true, 发送成功; false, 发送失败或者请求作废.
     */
    public static boolean pickVideoMainStream(final String callId, final String... peers) {
        if (TextUtils.isEmpty(callId)) {
            return false;
        }
        return sendCallCommand(callId, "PickVideoMainStream", peers);
    }

    /**
     * 设置视频辅助流显示列表.
     *
     * @param callId 通话ID(不能为空).
     * @param peers  用来做辅助流显示的HID列表(可以为空).
     * @return true, 发送成功; false, 发送失败或者请求作废.
     */
    public static boolean pickVideoSubStream(final String callId, final String... peers) {
        if (TextUtils.isEmpty(callId)) {
            return false;
        }
        return sendCallCommand(callId, "PickVideoSubStream", peers);
    }

    /**
     * 拉取最新的通话状态.
     *
     * @param callId 通话ID(不能为空).
     * @return true, 发送成功; false, 发送失败或者请求作废.
     */
    public static boolean pickLast(final String callId,
                                   final String hidCallOwner,
                                   final int littleStamp,
                                   final boolean bigStamp) {
        // pickLast never sets cid. It passes hidCallOwner, littleStamp and bigStamp through the
        // lastRecv, limit and join fields as given.
        if (TextUtils.isEmpty(callId)) {
            return false;
        }
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return false;
        }
        VoipService service = PushDispatcher.getRemoteService();
        if (service == null || !service.asBinder().pingBinder()) {
            return false;
        }
        PayloadGroupsAction packet = new PayloadGroupsAction();
        packet.from = IdUtils.hidToInternationalNumber(loginEntry.hid);
        packet.to = IdUtils.hidToInternationalNumber(callId);
        packet.name = "PickLast";
        packet.limit = littleStamp;
        packet.lastRecv = hidCallOwner;
        packet.join = bigStamp;
        packet.atime = System.currentTimeMillis();
        return sendRequest(packet);
    }

    /**
     * Shared builder for call commands. It needs a logged-in account and a live binder, and it
     * takes cid from the service's session id. It returns false before sending if any of these
     * fails.
     */
    static boolean sendCallCommand(final String callId,
                                   final String cmdType,
                                   final String... peerHid) {
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return false;
        }
        VoipService service = PushDispatcher.getRemoteService();
        if (service == null || !service.asBinder().pingBinder()) {
            return false;
        }
        String sessionId;
        try {
            sessionId = service.getSessionId();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        PayloadGroupsAction packet = new PayloadGroupsAction();
        packet.from = IdUtils.hidToInternationalNumber(loginEntry.hid);
        packet.to = IdUtils.hidToInternationalNumber(callId);
        packet.cid = sessionId;
        packet.name = cmdType;
        // Null and empty HIDs are skipped, so the user list can be empty even when peers were
        // passed.
        if (peerHid != null && peerHid.length > 0) {
            for (String peer : peerHid) {
                if (TextUtils.isEmpty(peer)) {
                    continue;
                }
                packet.users.add(peer);
            }
        }
        packet.atime = System.currentTimeMillis();
        return sendRequest(packet);
    }

    /**
     * Sends the packet and blocks the calling thread until the dispatcher reports a result for
     * this transaction, for a minute at most. Login and binder state are checked again here.
     */
    static boolean sendRequest(final PushPacket packet) {
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return false;
        }
        VoipService service = PushDispatcher.getRemoteService();
        if (service == null || !service.asBinder().pingBinder()) {
            return false;
        }
        try {
            // The session id is fetched only to confirm the remote service answers. The value is
            // discarded, and a RemoteException returns false.
            service.getSessionId();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }

        // The latch releases on the first result the listener reports. The result is handed over
        // through holder.
        final CountDownLatch latch = new CountDownLatch(1);
        final ObjectHolder holder = new ObjectHolder();
        final PushDispatcher.PushStatusListener listener = new PushDispatcher.PushStatusListener() {
            @Override
            public void onResult(String tranID, int resultID) {
                holder.getAndSet(Integer.valueOf(resultID));
                latch.countDown();
            }
        };
        // Each request gets a new random transaction id for the dispatcher callback.
        final String tranID = UUID.randomUUID().toString();

        // A send that was not accepted may never report a result.
        if (!PushDispatcher.sendPacketWithCallback(3, packet.serialize(), null, tranID, listener)) {
            return false;
        }

        try {
            // The push channel reports a packet it could not deliver within its lifetime, so a
            // result that has not come within a minute will not come.
            if (!latch.await(60L, TimeUnit.SECONDS)) {
                return false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return false;
        }
        int resultID = (int) holder.get();
        // Result code 0 is the only success value.
        return resultID == 0;
    }

}
