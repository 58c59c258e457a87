/*
 * Exchanges video call packets of types 20 to 23 with one peer. startSession registers this object
 * with the MessageDispatcher for those types. process then filters each incoming packet by load
 * limits, self-echo, video packet size or NACK fields, and recipient, before passing the payload
 * to the StateObserver. sendPacket sends data straight to the peer address through NetworkEngine,
 * while askForIFrame sends an I-frame request either directly or, in relay mode, wrapped by
 * relayPacket. updatePeerAddress and setRelayMode choose between the two routes.
 */
package ai.evroza.videochat;

import android.os.DeadObjectException;
import android.os.RemoteException;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoCallSession implements MessageDispatcher.UdpHandler {
    /**
     * Set by startSession and cleared by stopSession; process ignores packets while this is false.
     */
    private boolean running = false;

    private final SessionManager context = SessionManager.getInstance();
    private StateObserver callback = null;
    private NetworkEngine udpChannel = null;
    private InetSocketAddress peerAddress = null;
    /**
     * When true, askForIFrame goes through relayPacket instead of direct UDP. startSession resets
     * it to true until updatePeerAddress picks a direct address.
     */
    private boolean relayMode = true;

    private long lastSendTime = 0;
    private long lastStatTime = 0;

    /**
     * Each change replaces the set with a new copy instead of mutating it, so a reader holding the
     * old set never sees it change.
     */
    private Set<String> pendingPeers = new HashSet<String>();

    public VideoCallSession(InetSocketAddress tarAddr) {
        this.peerAddress = tarAddr;
    }

    /**
     * Returns true when the packet was consumed or deliberately dropped, and false when it was
     * rejected or could not be delivered.
     */
    @Override
    public boolean process(DataPacket dataPacket) {
        if (!running) {
            FileLogger.error("video session is not running when DataPacket arrive");
            return true;
        }

        // check null at first
        if (dataPacket == null) {
            return false;
        }

        if (callback == null) {
            return false;
        }

        // Load shedding: above 500 live DataPackets, NACK types 21 and 23 are dropped; type 22 is
        // dropped only above 5000. Example: at a count of 600, a type-21 packet is dropped while a
        // type-22 packet passes on.
        if (DataPacket.getCreatedCount() > 500 && (dataPacket.type == 21 || dataPacket.type == 23)) {
            FileLogger.info("Too Many DataPacket:" + DataPacket.getCreatedCount() + ", Drop Nack packet");
            return true;
        }

        if(DataPacket.getCreatedCount() > 5000 && dataPacket.type == 22){
            return true;
        }

        // The sender id gets a leading "+" to form an international number, and packets sent from
        // our own number are ignored.
        String fromPeer = "+" + dataPacket.fromId;
        String from = PhoneNumberHelper.internationalNumberToHid(fromPeer);
        if(fromPeer.equals(context.state.selfNumber)){
            return true;
        }

        if (!this.isValidPacket(dataPacket)) {
            FileLogger.error("invalid video packet received");
            return false;
        }

        // NACKs carry JSON naming the hid they are for; a NACK addressed to any hid other than
        // ours is rejected.
        if(dataPacket.type == 21 || dataPacket.type == 23){
            JSONObject nackPacket = dataPacket.getPayloadJson();
            if(null == nackPacket){
                return false;
            }else {
                try {
                    String toId = nackPacket.getString("to");
                    if(!toId.equals(context.state.selfHid)){
                        FileLogger.error("recv NACK to:{hid:" + toId + ", phone:" + PhoneNumberHelper.hidToInternationalNumber(toId) + ", type:" + nackPacket.getInt("type") + "}, Myself hid:" + context.state.selfHid + " drop it");
                        return false;
                    }
                } catch (JSONException e) {
                    FileLogger.errorWithThrowable("parse nack packet error", e);
                    return false;
                }
            }
        }

        try {
            // A dead callback (DeadObjectException) gets its own message.
            callback.onVideoPacketAvailable(from, dataPacket.type, dataPacket.payload.data, 0, dataPacket.payload.length);
            return true;
        } catch (Exception e) {
            if (e instanceof DeadObjectException) {
                FileLogger.error("video packet callback is dead");
                return false;
            }
            FileLogger.errorWithThrowable("onVideoPacketAvailable error", e);
            return false;
        }
    }

    /**
     * Also returns true when it drops on purpose: NACK types above 500 live packets, or a session
     * state other than 4. Returns false for a missing peer, an app id other than 7, an unknown
     * type or no UDP channel.
     */
    public boolean sendPacket(int appId,
                               int msgType,
                               int priJid,
                               byte[] data,
                               int offset,
                               int length) {

        if (peerAddress == null) {
            // no peer address yet
            return false;
        }

        if (appId != 7) {
            FileLogger.error("AppId is not video call app id:"+appId);
            return false;
        }

        if(DataPacket.getCreatedCount() > 500 && (msgType == 21 || msgType == 23)){
            return true;
        }

        if(context.session.getCurrentStateId() != 4){
            return true;
        }

        switch (msgType) {
            case 20:
            case 21:
            case 22:
            case 23:

                // The NetworkEngine is looked up on first use and kept in the field for later
                // sends.
                if (udpChannel == null) {
                    udpChannel = NetworkEngine.getInstance();
                }

                if (udpChannel != null) {
                    DataPacket dp = DataPacket.obtainBytes(context.state.selfUid, context.state.peerUid,
                            appId, msgType, data, offset, length);

                    udpChannel.send(priJid, peerAddress, dp);
                    return true;
                }

                FileLogger.error("unable to get UDP channel to send data");

                break;

            default:
                FileLogger.error("unknown video packet type:"+msgType);
                return false;
        }

        return false;
    }

    /**
     * The callback is stored before the dispatcher check, so a false return can still leave it
     * set. running turns true only after all four types are registered.
     */
    public synchronized boolean startSession(StateObserver callback) {
        FileLogger.info("start video call session");

        if (callback == null) {
            return false;
        }

        this.callback = callback;

        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        if (dispatcher == null) {
            return false;
        }

        dispatcher.registerUdpHandler(20, this);
        dispatcher.registerUdpHandler(21, this);
        dispatcher.registerUdpHandler(22, this);
        dispatcher.registerUdpHandler(23, this);

        running = true;
        relayMode = true;
        return true;
    }

    /**
     * Registering null for each type detaches this handler; the callback field is left as is.
     */
    public synchronized void stopSession() {
        FileLogger.info("stop video session");

        running = false;

        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        if (dispatcher != null) {
            dispatcher.registerUdpHandler(20, null);
            dispatcher.registerUdpHandler(21, null);
            dispatcher.registerUdpHandler(22, null);
            dispatcher.registerUdpHandler(23, null);
        }
    }

    /**
     * Priority: the tunnel address first, then ia when there is no TCP address, then the TCP
     * address. With none, the peer is cleared and relay mode is turned on. Example: ia and a TCP
     * address with no tunnel gives the TCP address.
     */
    public void updatePeerAddress(InetSocketAddress ia, InetSocketAddress tunnelHeaderAddr, InetSocketAddress tcpPeerAddress){
        if(tunnelHeaderAddr != null){
            peerAddress = tunnelHeaderAddr;
            relayMode = false;
            FileLogger.debug("### Video session establish UDP Tunel Success! set peer address: " + peerAddress);
        }else if(ia != null && tcpPeerAddress == null){
            peerAddress = ia;
            relayMode = false;
            FileLogger.debug("### Video session fail back to server mode: " + peerAddress);
        }else if(tcpPeerAddress != null){
            peerAddress = tcpPeerAddress;
            relayMode = false;
            FileLogger.debug("### Video session fail back to tcp server mode: " + peerAddress);
        }else{
            peerAddress = null;
            relayMode = true;
            FileLogger.debug("Video session: error: bad address, ignored");
        }
    }

    /**
     * Requires a qid. In direct mode it passes 6 as the first argument of send and returns true
     * even when no peer address is set and nothing is sent.
     */
    public boolean askForIFrame(int nackType, String qid) {
        if (!running) {
            FileLogger.error("video session is not running when ask for I frame for:"+qid);
            return false;
        }

        if(null != qid) {
            if (udpChannel == null) {
                udpChannel = NetworkEngine.getInstance();
            }

            if (udpChannel == null && !relayMode) {
                FileLogger.info("Failed to askForIFrame for user:" + context.state.peerId + " for nack:" + nackType);
                return false;
            }

            DataPacket dp = DataPacket.obtainString(context.state.selfUid,
                    context.state.peerUid,
                    7,
                    nackType,
                    qid);

            if(relayMode){
                relayPacket(dp);
            }else{
                if (peerAddress != null) {
                    udpChannel.send(6, peerAddress, dp);
                }
            }

            return true;
        }

        FileLogger.error("video session is not running when ask for I frame for:"+qid);
        return false;
    }

    /**
     * Types 20 and 22 are checked as video packets by size, and types 21 and 23 as NACK JSON; any
     * other type is rejected.
     */
    private boolean isValidPacket(DataPacket dp) {
        if (dp == null) {
            return false;
        }

        switch (dp.type) {
            case 20:
            case 22:
            case 21:
            case 23:
                if (dp.type == 20 || dp.type == 22) {
                    VideoPacket pkt = dp.getVideoPacket();
                    if (pkt == null) {
                        return false;
                    }

                    return checkPacketSize(pkt); // also release the packet

                }else if(dp.type == 21 || dp.type == 23){
                    JSONObject nack = dp.getPayloadJson();
                    if(nack == null){
                        return false;
                    }

                    return isValidNack(nack);
                }

                // assert never get here
                return false;

            default:
                FileLogger.error("unknown datapacket type:" + dp.type);
                return false;
        }
    }

    /**
     * psize is read before recycle hands the packet back. The accepted range is 11 to 1327
     * inclusive: 1327 passes and 1328 fails.
     */
    private boolean checkPacketSize(VideoPacket pkt) {
        short psize = pkt.psize;

        pkt.recycle();

        if (psize < 11 || psize > 1327) {
            FileLogger.error("invalid packet psize:" + psize +", packet length: " + pkt.length);
            return false;
        }

        return true;

    }

    /**
     * Requires a "to" string and a "type" of 0, 1 or 2. A missing field throws JSONException,
     * which gives false.
     */
    private boolean isValidNack(JSONObject data){
        try {
            data.getString("to");
            int tp = data.getInt("type");
            switch (tp){
                case 0:
                case 1:
                case 2:
                    return true;
            }
        }catch (JSONException e){
            return false;
        }

        return false;
    }

    /**
     * Copy-on-write, so a set already handed out is never modified.
     */
    public void addPeer(String peerId){
        HashSet<String> peers = new HashSet<String>(pendingPeers);
        peers.add(peerId);
        pendingPeers = peers;
    }

    public void removePeer(String peerId){
        HashSet<String> peers = new HashSet<String>(pendingPeers);
        peers.remove(peerId);
        pendingPeers = peers;
    }

    /**
     * Exceptions from the observer are logged and never propagate to the caller.
     */
    public void sendNetworkStat(int qualityState) {
        if (callback != null) {
            try {
                callback.onPeerNetworkStat(qualityState);
            } catch (Exception e) {
                FileLogger.errorWithThrowable("send peer network stat error", e);
            }
        }
    }

    /**
     * Serializes dp, copies the bytes into the UdpPacket block, releases the encoded buffer and
     * hands the result to the session sender with a 30 lifetime. The recorded byte count adds the
     * block length to the full packet length. dp is recycled even when serialization yields null,
     * so callers must not reuse it.
     */
    void relayPacket(DataPacket dp) {
        EncodedPacket bytes = dp.toBytes(true);
        if (bytes != null) {
            UdpPacket up = new UdpPacket();
            up.action = context.state.relayAction;
            up.from = context.state.selfNumber;
            up.to = context.state.activePeer;
            up.loginBlock = new byte[bytes.length];
            up.lifetime = 30L;

            System.arraycopy(bytes.data, 0, up.loginBlock, 0, bytes.length);
            bytes.release();

            byte[] packetToSend = up.toBytes();

            NetworkEngine stream = udpChannel;
            if (stream == null) {
                udpChannel = NetworkEngine.getInstance();
                stream = udpChannel;
            }

            if (stream != null) {
                stream.recordSentBytes(up.loginBlock.length + packetToSend.length);
            }

            context.sender.sendPacket(5, packetToSend, up.loginBlock, null, null, up.lifetime);
        }

        dp.recycle();
    }

    public void setRelayMode(){
        // relay video session to tunnel server
        relayMode = true;
    }
}
