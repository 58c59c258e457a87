/*
 * Runs the network side of one voice call: it receives dispatched UDP packets for several types
 * and passes frames, stats and delay probes to callCore, and it sends the encoded frames that
 * callCore hands back through sessionCallback. Each outgoing packet takes one of two paths chosen
 * by serverMode: it is either wrapped in a UdpPacket and pushed through PushManager, or sent
 * through NetworkEngine to peerAddress, which updateAddresses points at a direct peer, a relay
 * server or a TCP server. Calls run in the order construct, start, startVoiceSession, then
 * stopVoiceSession and stop; running gates sending and the 5-second keepalive.
 * setErrorRecoveryLevel turns a level from callCore into resend counts, redundancy depth and a
 * side channel of recent frames.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import java.net.InetSocketAddress;

public class VoiceSessionManager implements MessageDispatcher.UdpHandler {

    /**
     * Static, so the count is shared by every instance; it counts type 19 packets sent through
     * push so that only every hundredth one is logged.
     */
    private static long pushLogCounter;

    /**
     * Holds a copy of one recent outgoing frame for redundant resending; frames longer than 4096
     * bytes make the copy in sendVoicePacket throw, and length stays -1 until the buffer is
     * filled.
     */
    public static class PacketBuffer {
        public int length = -1;
        public final byte[] data = new byte[4096];
        public boolean marked = false;
    }

    final SessionManager session;
    final EncoderControl callCore;
    final AudioRouteManager audioController;
    final PushManager packetSender;
    final NetworkEngine sendQueue;
    final Context context;
    final CallOptions networkCallback;
    final CallStateMachine.CallStateListener listener;

    /**
     * peerAddress is the destination for direct sends, and getPeerLabel compares it by reference
     * against these other three to name the route.
     */
    private InetSocketAddress tcpAddress;
    private InetSocketAddress udpAddress;
    private InetSocketAddress peerAddress;
    private InetSocketAddress serverAddress;

    private boolean tunnelEstablished = false;
    private boolean serverMode = true;
    private boolean multiCall = false;
    private boolean bothWifi = false;
    private boolean sendAddressForCellular = false;

    int pendingCount = 1;
    boolean running = false;
    byte sendSequence = 0;
    /**
     * Starts at -1 so that the first type 0 packet always passes the 500 ms throttle in process.
     */
    long lastThrottleTime = -1;
    /**
     * Set to 200 ms after startVoiceSession and used as the start point when the streaming
     * duration is reported.
     */
    long startDelayUntil = 0;
    /**
     * pendingStats holds the snapshot taken by startVoiceSession; stop and network type 2 refresh
     * totalStats and subtract that snapshot, so totalStats covers the session.
     */
    final ChannelStats pendingStats = new ChannelStats();
    final ChannelStats totalStats = new ChannelStats();
    /**
     * Each table has 10 entries indexed by recovery level 0 to 9; for example level 8 on Wi-Fi
     * with useWifiRecovery gives 3 sends and depth 6.
     */
    public final int[] resendCountsWifi = {1, 1, 1, 1, 2, 2, 2, 3, 3, 3};
    public final int[] depthWifi = {0, 1, 2, 3, 2, 3, 4, 4, 6, 9};
    public final int[] resendCountsCellular = {1, 1, 1, 1, 1, 1, 1, 1, 2, 2};
    public final int[] depthCellular = {0, 1, 1, 1, 1, 2, 2, 2, 3, 4};
    public final int[] resendCountsVoice = {1, 1, 1, 2, 2, 3, 3, 4, 5, 6};

    int recoveryLevel = 0;
    boolean sideChannelEnabled = false;
    boolean useWifiRecovery = false;
    /**
     * A reused scratch queue for the slices of an incoming type 19 packet; it is cleared before
     * each use.
     */
    final CircularDeque<EncodedPacket> packetQueue = new CircularDeque<EncodedPacket>();
    int resendCount = 1;
    int redundancyDepth = 0;
    int sideDepth = 0;
    int lastLevel = 0;
    int counter = 0;
    /**
     * Newest frame first, holding at most 10 entries while the side channel is on.
     */
    CircularDeque<PacketBuffer> sideBuffers = new CircularDeque<PacketBuffer>();

    public VoiceSessionManager(SessionManager manager,
                               InetSocketAddress address,
                               CallOptions callback,
                               CallStateMachine.CallStateListener stateListener) {
        this.session = manager;
        // callCore may be null here, but start, stop and startVoiceSession call it without
        // checking, so those calls require a recorder.
        this.callCore = SessionManager.getRecorder();
        this.audioController = new AudioRouteManager(callCore);
        if (null != callCore) {
            this.session.state.useRecorder2 = (callCore instanceof OpenSlVoiceSession);
        }else {
            this.session.state.useRecorder2 = false;
        }
        this.tunnelEstablished = false;
        // All three fields share one object, so getPeerLabel reports the P2P label for a non-null
        // address until updateAddresses changes them.
        this.peerAddress = this.serverAddress = this.udpAddress = address;
        this.packetSender = PushManager.getInstance();
        this.sendQueue = NetworkEngine.getInstance();
        this.context = AppContext.getContext();
        this.networkCallback = callback;
        this.listener = stateListener;
    }

    public synchronized void start() {
        FileLogger.info(this + " is starting ...");
        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        // Registers this handler for types 0, 10, 19, 11, 30 and 31; stop unregisters the same set
        // by registering null.
        dispatcher.registerUdpHandler(0, this);
        dispatcher.registerUdpHandler(10, this);
        dispatcher.registerUdpHandler(19, this);
        dispatcher.registerUdpHandler(11, this);
        dispatcher.registerUdpHandler(30, this);
        dispatcher.registerUdpHandler(31, this);
        // Sending stays off until startVoiceSession; only the delay probe below goes out, because
        // sendStatus does not check running.
        running = false;
        this.serverMode = true;
        callCore.prepare(this, sessionCallback, networkCallback);
        // An unanswered probe makes the peer echo it back with reply set, which process then turns
        // into an RTT sample.
        DelayPacket dp = new DelayPacket();
        dp.reply = false;
        dp.timestamp = SystemClock.uptimeMillis();
        dp.sessionId = session.state.sessionId;
        sendStatus(dp);
    }

    public synchronized void stop() {
        this.running = false;
        this.callCore.stop();
        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        dispatcher.registerUdpHandler(0, null);
        dispatcher.registerUdpHandler(10, null);
        dispatcher.registerUdpHandler(19, null);
        dispatcher.registerUdpHandler(11, null);
        dispatcher.registerUdpHandler(30, null);
        dispatcher.registerUdpHandler(31, null);
        FileLogger.info("clear cb: " + this);
        // Wakes any thread waiting on the callCore monitor so it sees the stopped state.
        synchronized (callCore) {
            callCore.notify();
        }
        this.sendQueue.updateStats(totalStats);
        totalStats.subtract(pendingStats);
        this.audioController.release();
    }

    public synchronized void startVoiceSession() {
        FileLogger.debug("starting voice session");
        running = true;
        sendSequence = 0;
        // Bit 0x20 of the session flags selects the Wi-Fi recovery tables in
        // setErrorRecoveryLevel.
        useWifiRecovery = (32L == (session.state.flags & 0x20L));
        multiCall = (PhoneNumberHelper.isNumber801(session.state.peerNumber)) || PhoneNumberHelper.isNumber802Or803(session.state.peerNumber);
        bothWifi = session.state.networkInfo.type == 3;
        // This flag is only ever set to true here, never cleared, so it stays on for the rest of
        // the session once type 1 has been seen.
        if (session.state.networkInfo.type == 1) {
            sendAddressForCellular = true;
        }
        FileLogger.info("multicall: " + multiCall + ", both wifi: " + bothWifi + ", mSendAddressToFor2GNetwork: " + sendAddressForCellular);
        this.sendQueue.updateStats(pendingStats);
        this.startDelayUntil = SystemClock.uptimeMillis() + 200L;
        this.callCore.start3();
        audioController.updateRoute();
        onVoiceStateChanged(true);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                session.notifySessionEnd();
            }
        });
        // Removing any pending post first leaves a single 5-second keepalive chain when a session
        // is started again.
        ThreadDispatcher.getInternalHandler().removeCallbacks(noopTask);
        ThreadDispatcher.execute(noopTask);
        DelayPacket dp = new DelayPacket();
        dp.reply = false;
        dp.timestamp = SystemClock.uptimeMillis();
        dp.sessionId = session.state.sessionId;
        sendStatus(dp);
    }

    public synchronized void stopVoiceSession() {
        FileLogger.debug("stopping voice session");
        // Clearing running also ends the keepalive chain the next time noopTask runs.
        running = false;
        this.callCore.stop();
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                onVoiceStateChanged(false);
            }
        });
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                session.notifySessionFail();
            }
        });
    }

    public ChannelStats getTotalStats() {
        return totalStats;
    }

    @Override
    public boolean process(DataPacket packet) {
        // Own packets are dropped only when fromId is non-zero and matches selfId; a fromId of 0
        // is never treated as self.
        if (packet.fromId != 0 && packet.fromId == session.state.selfId) {
            FileLogger.info("drop packet from self: " + packet.getPayloadString());
            return true;
        }
        boolean ret = false;
        switch (packet.type) {
            case 0: {
                // Throttle: forward at most one such packet every 500 ms
                long now = SystemClock.elapsedRealtime();
                if ((now - lastThrottleTime) > 500L) {
                    lastThrottleTime = now;
                    // Forwards only the type and flags, with no frame or slices.
                    this.callCore.onFrame(packet.type, packet.flags, null, null);
                }
                return true;
            }
            case 19:
                // The payload is copied into a pooled packet; if callCore refuses the frame, this
                // method releases the packet and every slice back to the pool, otherwise ownership
                // passes to callCore.
                EncodedPacket ep = EncodedPacket.obtain();
                ep.length = packet.payload.length;
                System.arraycopy(packet.payload.data, 0, ep.data, 0, ep.length);
                this.packetQueue.clear();
                packet.fetchSlices(packetQueue);
                if (!this.callCore.onFrame(packet.type, packet.flags, ep, this.packetQueue)) {
                    if (null != ep) {
                        ep.release();
                    }
                    while (!this.packetQueue.isEmpty()) {
                        this.packetQueue.pollLast().release();
                    }
                }
                ret = true;
                break;
            case 30: {
                NetworkStats nqp = (NetworkStats) packet.getPayload();
                if (nqp != null) {
                    this.callCore.onStats(nqp);
                }
                // The tunnel manager also receives the stats when they are null.
                UdpTunnelManager.getInstance().onNetworkQuality(nqp);
                ret = true;
                break;
            }
            case 31: {
                DelayPacket dp = (DelayPacket) packet.getPayload();
                if (dp != null) {
                    // A probe is echoed back with reply set; a reply counts toward RTT only when
                    // its sessionId matches the current session, so replies from other sessions
                    // are ignored.
                    if (!dp.reply) {
                        dp.reply = true;
                        sendStatus(dp);
                    } else if (!TextUtils.isEmpty(dp.sessionId)
                            && dp.sessionId.equals(session.state.sessionId)) {
                        this.callCore.onRtt(dp);
                    }
                }
                ret = true;
                break;
            }
            case 11: {
                AudioVolumeMessage msg = packet.getStatusMessage();
                try {
                    SessionMonitor monitor = session.getActiveMonitor();
                    if (null != monitor && null != msg) {
                        monitor.reportMessage(msg.toJsonString());
                    }
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("update session status failed", e);
                }
                // Returns false even after reporting the message; type 10 and any unknown type
                // also fall to false.
                ret = false;
                break;
            }
            default:
                break;
        }
        return ret;
    }

    /**
     * Sends a basic packet every 5000 ms while running, by push in server mode and otherwise to
     * serverAddress rather than peerAddress.
     */
    final Runnable noopTask = new Runnable() {
        @Override
        public void run() {
            Handler internalHandler = ThreadDispatcher.getInternalHandler();
            if (running) {
                DataPacket dataPacket = DataPacket.obtainBasic(session.state.selfId, session.state.peerId);
                if (serverMode) {
                    sendDataPacket(dataPacket);
                } else {
                    sendQueue.connect(6, serverAddress, dataPacket);
                }
                internalHandler.postDelayed(this, 5000);
            } else {
                FileLogger.info("Session stopped, stop sending noop");
                internalHandler.removeCallbacks(this);
            }
        }
    };

    private void onVoiceStateChanged(boolean active) {
    }

    final PlayerStatsSink sessionCallback = new PlayerStatsSink() {
        long txTotal = 0;
        long txMobile = 0;
        int jitterLevel = 0;
        // Stays at 100 until callCore reports jitter through onJitter.
        float jitterValue = 100f;

        @Override
        public void writeSamples(long duration, double[] samples) {
            try {
                SessionMonitor monitor = session.getActiveMonitor();
                if (null != monitor) {
                    monitor.reportSamples(session.state.peerNumber, session.state.sessionId, duration, samples);
                }
            } catch (Throwable e) {
                FileLogger.infoWithThrowable("update session status progress", e);
            }
        }

        @Override
        public void onFrame(boolean mark, EncodedPacket ep) {
            sendVoicePacket(mark, ep);
        }

        @Override
        public void onNetworkType(int type) {
            switch (type) {
                case 1:
                    // Type 1 reports error code 10017; any type other than 1 and 2 is ignored.
                    SessionManager.getInstance().reportError(10017);
                    break;
                case 2:
                    SessionManager.getInstance().refresh();
                    sendQueue.updateStats(totalStats);
                    totalStats.subtract(pendingStats);
                    // Milliseconds since the 200 ms mark set in startVoiceSession; for example a
                    // start at 10000 and a report at 70200 gives 60000.
                    long delay = SystemClock.uptimeMillis() - startDelayUntil;
                    reportSessionStatus(delay, (long) callCore.getRtt(),
                            totalStats.otherPktIn + totalStats.otherPktOut,
                            totalStats.mobilePktIn + totalStats.mobilePktOut,
                            totalStats.otherTxIn + totalStats.otherTxOut,
                            totalStats.mobileTxIn + totalStats.mobileTxOut);
                    break;
                default:
                    break;
            }
        }

        // Of the arguments, only the duration and the two byte totals reach the monitor, together
        // with the stored jitter values.
        public void reportSessionStatus(long streamingDuration, long avgDelay, int wifiPktCount,
                                        int mobilePktCount, long wifiTxBytes, long mobileTxBytes) {
            txTotal = wifiTxBytes;
            txMobile = mobileTxBytes;
            try {
                SessionMonitor monitor = session.getActiveMonitor();
                if (null != monitor) {
                    monitor.reportQuality(session.state.peerHid,
                            session.state.sessionId,
                            session.state.action,
                            streamingDuration,
                            txTotal,
                            txMobile,
                            jitterLevel,
                            jitterValue);
                } else {
                    FileLogger.info("no session monitor installed, status update dropped");
                }
            } catch (Throwable e) {
                FileLogger.infoWithThrowable("update session status failed", e);
            }
        }

        @Override
        public void onJitter(int level, float value) {
            this.jitterLevel = level;
            this.jitterValue = value;
        }

        @Override
        public void onEvent(NetworkStats nqp) {
            // Each stats event is followed by a fresh delay probe, so RTT is measured again
            // alongside every stats update.
            sendControl(nqp);
            DelayPacket dp = new DelayPacket();
            dp.reply = false;
            dp.timestamp = SystemClock.uptimeMillis();
            dp.sessionId = session.state.sessionId;
            sendStatus(dp);
        }

        @Override
        public void onState(int level) {
            setErrorRecoveryLevel(level);
        }
    };

    void sendVoicePacket(boolean mark, EncodedPacket ep) {
        // When sending is not possible, callCore still gets an empty type 0 notice and
        // sendSequence does not advance.
        if (!this.running || (null == this.peerAddress && !this.serverMode)) {
            this.callCore.onFrame(0, 0, null, null);
            return;
        }
        if (this.serverMode) {
            DataPacket dp = DataPacket.obtainData(0, 0, sendSequence, ep, mark, null, -1, -1, false, false);
            sendDataPacket(dp);
        } else {
            DataPacket voiceDp;
            if (sideChannelEnabled) {
                // Over an established tunnel both ids are 0. Over a relay, from is selfId only in
                // multicall and to is peerId unless the cellular flag is set outside multicall;
                // for example with multiCall false and the cellular flag set, both are 0.
                if (this.tunnelEstablished) {
                    voiceDp = DataPacket.obtainData(0, 0, sendSequence, ep, mark, sideBuffers, 1024, redundancyDepth, useWifiRecovery, false);
                } else {
                    long from = multiCall ? session.state.selfId : 0;
                    long to = ((multiCall || !sendAddressForCellular) ? session.state.peerId : 0);
                    voiceDp = DataPacket.obtainData(from, to, sendSequence, ep, mark, sideBuffers, 1024, redundancyDepth, useWifiRecovery, false);
                }
            } else {
                if (this.tunnelEstablished) {
                    voiceDp = DataPacket.obtainData(0, 0, sendSequence, ep, mark, null, -1, -1, false, false);
                } else {
                    long from = multiCall ? session.state.selfId : 0;
                    long to = ((multiCall || !sendAddressForCellular) ? session.state.peerId : 0);
                    voiceDp = DataPacket.obtainData(from, to, sendSequence, ep, mark, null, -1, -1, false, false);
                }
            }
            // The frame is queued with resendCount sends, which setErrorRecoveryLevel adjusts.
            this.sendQueue.connect(6, this.peerAddress, voiceDp, this.resendCount);
        }
        if (this.sideChannelEnabled) {
            // Keep the most recent frames for redundant resending, reusing the oldest buffer
            PacketBuffer pb = null;
            // Once 10 frames are kept, the oldest buffer is removed and reused, so memory stays at
            // 10 buffers.
            if (sideBuffers.size() >= 10) {
                pb = sideBuffers.pollLast();
            }
            if (null == pb) {
                pb = new PacketBuffer();
            }
            pb.marked = mark;
            System.arraycopy(ep.data, 0, pb.data, 0, ep.length);
            pb.length = ep.length;
            sideBuffers.addFirst(pb);
        }
        // sendSequence is a byte, so it wraps from 127 to -128 after 128 frames.
        sendSequence++;
    }

    protected void setErrorRecoveryLevel(int level) {
        // Levels outside 0 to 9 would index past the 10-entry tables, so they are logged and
        // ignored; repeating the current level changes nothing.
        if (level < 0 || level >= 10) {
            FileLogger.info("bad error recovery level: " + level);
            return;
        } else if (level == this.recoveryLevel) {
            return;
        }
        if (level > 0) {
            // This flag is only set, never cleared, so it records whether recovery was used at any
            // point.
            this.session.state.errorRecoveryUsed = true;
        }
        int old = this.recoveryLevel;
        boolean lastState = (this.recoveryLevel > 0);
        this.recoveryLevel = level;
        boolean newState = (this.recoveryLevel > 0);
        // The side channel toggles, and its buffers are cleared, only when the level crosses
        // between 0 and non-zero; moving between 3 and 7, for example, keeps the stored frames.
        if (lastState != newState) {
            FileLogger.info("set side channel: " + newState + ", previous: " + sideChannelEnabled);
            sideChannelEnabled = newState;
            sideBuffers.clear();
        }
        // Tables are chosen by the cached Wi-Fi state and useWifiRecovery; for example Wi-Fi with
        // useWifiRecovery at level 5 gives 2 sends and depth 3.
        boolean wifi = NetworkMonitor.isCachedWifi();
        if (wifi) {
            if (useWifiRecovery) {
                this.resendCount = resendCountsWifi[level];
                this.redundancyDepth = depthWifi[level];
            } else {
                this.resendCount = resendCountsVoice[level];
                this.redundancyDepth = level > 0 ? 1 : 0;
            }
        } else {
            if (useWifiRecovery) {
                this.resendCount = resendCountsCellular[level];
                this.redundancyDepth = depthCellular[level];
            } else {
                this.resendCount = resendCountsCellular[level];
                this.redundancyDepth = level > 0 ? 1: 0;
            }
        }
        // Without useWifiRecovery the depth always ends as 1, even at level 0, overriding the
        // values set just above.
        if (!useWifiRecovery) {
            this.redundancyDepth = 1;
        }
        FileLogger.info("update error recovery level: " + old + " --> " + this.recoveryLevel
                + ", resent=" + this.resendCount + ", depth=" + this.redundancyDepth
                + ", wifi=" + wifi);
    }

    void sendControl(final NetworkStats message) {
        if (!this.running) {
            return;
        }
        DataPacket dataPacket = DataPacket.obtainFromStats(session.state.selfId, session.state.peerId, message);
        if (null != dataPacket) {
            if (this.serverMode) {
                sendDataPacket(dataPacket);
            } else {
                if (this.recoveryLevel > 0) {
                    // Control and status packets use scope 7 and get at least 2 sends while
                    // recovery is active; for example level 3 with resendCount 1 sends twice.
                    this.sendQueue.connect(7, this.peerAddress, dataPacket, Math.max(2, this.resendCount));
                } else {
                    this.sendQueue.connect(7, this.peerAddress, dataPacket);
                }
            }
        }
    }

    /**
     * Unlike sendControl this does not check running, so start can probe before the voice session
     * begins.
     */
    void sendStatus(DelayPacket dp) {
        DataPacket dataPacket = DataPacket.obtainFromDelayPacket(session.state.selfId, session.state.peerId, dp);
        if (null != dataPacket) {
            if (this.serverMode) {
                sendDataPacket(dataPacket);
            } else {
                if (this.recoveryLevel > 0) {
                    this.sendQueue.connect(7, this.peerAddress, dataPacket, Math.max(2, this.resendCount));
                } else {
                    this.sendQueue.connect(7, this.peerAddress, dataPacket);
                }
            }
        }
    }

    /**
     * Always goes through PushManager whatever the route, and returns false without sending when
     * the session is not running.
     */
    public boolean sendExtraPush(String payloadString, int action, int type, String payloadV1, byte[] payloadV2) {
        if (this.running) {
            FileLogger.info("Send extra push packet: appId=" + action + ", type=" + payloadString + ", payload=" + payloadV1);
            AppTransfer identity = new AppTransfer();
            identity.from = session.state.activeSelf;
            identity.to = session.state.activePeer;
            identity.action = action;
            identity.json = payloadV1;
            byte[] identityData = identity.toBytes();
            packetSender.sendPacket(type, identityData, payloadV2);
            return true;
        }
        return false;
    }

    public boolean sendData(int appId, int type, int scope, byte[] payload) {
        boolean result = false;
        if (this.running && (null != this.peerAddress || this.serverMode)) {
            DataPacket dataPacket = DataPacket.obtain();
            dataPacket.type = type;
            dataPacket.setAppId(appId);
            // The payload is copied so the caller can reuse its array; a null payload throws here.
            byte[] payloadCopy = new byte[payload.length];
            System.arraycopy(payload, 0, payloadCopy, 0, payload.length);
            dataPacket.setData(payloadCopy);
            // Only type 19 over an established tunnel goes without from and to strings.
            if (!this.tunnelEstablished || type != 19) {
                dataPacket.setFromToStrings(session.state.activeSelf, session.state.activePeer);
            }
            FileLogger.info("SessionManager: activePeer:" + session.state.activePeer + ", activeSelf:" + session.state.activeSelf);
            if (this.serverMode) {
                sendDataPacket(dataPacket);
            } else {
                this.sendQueue.connect(scope, this.peerAddress, dataPacket);
            }
            result = true;
        }
        return result;
    }

    public void updateAddresses(InetSocketAddress server, InetSocketAddress peer, InetSocketAddress tcp) {
        this.tcpAddress = tcp;
        this.serverAddress = server;
        this.udpAddress = peer;
        if (tcp != null) {
            String tcpAddress = tcp.getAddress().getHostAddress() + ":" + tcp.getPort();
            session.state.tcpServers.add(tcpAddress);
        }
        if (null != server) {
            String svrAddress = server.getAddress().getHostAddress() + ":" + server.getPort();
            session.state.udpServers.add(svrAddress);
        }
        FileLogger.info("update: udp server=" + this.serverAddress + ", peer=" + this.udpAddress + ", tcp=" + tcp);

        // The first matching branch wins: a direct peer, then a server without TCP, then TCP,
        // which also replaces serverAddress. When all three are null and no tunnel was
        // established, the route is left as it is.
        if (null != peer) {
            // Direct
            session.state.networkReady = true;
            session.state.hasP2p = true;
            this.serverMode = false;
            this.tunnelEstablished = true;
            this.peerAddress = peer;
            FileLogger.debug("### Establish UDP Tunel Success! set peer address: " + this.peerAddress);
        } else if (null != server && null == tcp) {
            // Relay
            session.state.networkReady = true;
            this.serverMode = false;
            this.tunnelEstablished = false;
            this.peerAddress = server;
            FileLogger.debug("### fail back to server mode: " + this.peerAddress);
        } else if (null != tcp) {
            // TCP Relay
            session.state.networkReady = true;
            this.serverMode = false;
            this.serverAddress = tcp;
            this.tunnelEstablished = false;
            this.peerAddress = tcp;
            FileLogger.debug("### fail back to tcp server mode: " + this.peerAddress);
        } else if (this.tunnelEstablished) {
            this.serverMode = true;
            this.peerAddress = null;
            this.tunnelEstablished = false;
        }
    }

    public void setMicMute(boolean state) {
        FileLogger.info("set mic mute: " + state);
        audioController.setMuted(state);
    }

    public void setSpeakerphone(boolean state) {
        if (null != this.callCore) {
            // Does not change audio routing, only callCore processing; speaker routing goes
            // through setHandsFree.
            this.callCore.setProcessingEnabled(state);
        }
    }

    public void setAudioStream(int streamType) {
        if (null != this.callCore) {
            this.callCore.setCodecParam(streamType);
        }
    }

    public void setHandsFree(boolean state) {
        audioController.setSpeakerphone(state);
    }

    public boolean isHandsFree() {
        return audioController.isSpeakerphoneRouted();
    }

    public long getLatency() {
        return audioController.getRouteState();
    }

    public void setPushToTalkMode(boolean isPTT) {
        FileLogger.info("set push to talk mode: ptt=" + isPTT + ", mute=" + audioController.isMuted() + ", handsFree=" + audioController.isSpeakerphoneRouted());
        // Mutes while PTT is on; with isPTT false the current mute state is kept as it is.
        setMicMute(isPTT || audioController.isMuted());
    }

    public boolean isDirect() {
        return !this.serverMode;
    }

    public void release() {
        // Push mode is always restored, but when the device is offline the addresses are kept and
        // no reprobe starts.
        boolean direct = !this.serverMode;
        this.serverMode = true;
        if (!NetworkMonitor.isConnected()) {
            return;
        }
        if (direct) {
            tunnelEstablished = false;
            tcpAddress = serverAddress = udpAddress = peerAddress = null;
            UdpTunnelManager.getInstance().reprobe(true, true);
        }
    }

    void sendDataPacket(DataPacket dataPacket) {
        // The DataPacket is always recycled at the end, so callers must not use it after this
        // call; a null serialization sends nothing.
        EncodedPacket ep = dataPacket.toBytes(true);
        if (ep != null) {
            UdpPacket message = new UdpPacket();
            message.action = session.state.action;
            message.from = session.state.activeSelf;
            message.to = session.state.activePeer;
            message.loginBlock = new byte[ep.length];
            message.lifetime = 30L;
            System.arraycopy(ep.data, 0, message.loginBlock, 0, ep.length);
            ep.release();
            byte[] pushPayload = message.toBytes();
            if (dataPacket.type == 19) {
                // Logs type 19 packets only at counts 0, 100, 200 and so on, while every other
                // type is logged each time.
                if (pushLogCounter % 100 == 0 || pushLogCounter == 0) {
                    FileLogger.info("[DataPacket]Send to push, type = " + dataPacket.type + ", dp.len = " + dataPacket.payload.length);
                }
                pushLogCounter++;
            } else {
                FileLogger.info("[DataPacket]Send to push, type = " + dataPacket.type + ", dp.len = " + dataPacket.payload.length);
            }
            // The timeout is sized by the total bytes to send, the raw block plus the wrapped
            // payload.
            this.sendQueue.setTimeout(message.loginBlock.length + pushPayload.length);
            this.packetSender.sendPacket(5, pushPayload, message.loginBlock, null, null, message.lifetime);
        }
        dataPacket.recycle();
    }

    public String getPeerLabel() {
        String label = "UDP over Push";
        InetSocketAddress address = this.peerAddress;
        // Compares by reference, not equals, checking udp, then tcp, then server; after a TCP
        // relay update, peerAddress is the tcp object, so the label starts with TCP. A null
        // peerAddress keeps the push label.
        if (this.udpAddress == address && null != address) {
            label = "P2P|" + address.getAddress().getHostAddress() + ":" + address.getPort();
        } else if (this.tcpAddress == address && null != address) {
            label = "TCP|" + address.getAddress().getHostAddress() + ":" + address.getPort();
        } else if (this.serverAddress == address && null != address) {
            label = "SVR|" + address.getAddress().getHostAddress() + ":" + address.getPort();
        } else {
            if (null != address) {
                label = "UNK|" + address.getAddress().getHostAddress() + ":" + address.getPort();
            }
        }
        return label;
    }

}
