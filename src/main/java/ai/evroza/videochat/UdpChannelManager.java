/*
 * Sends data packets over a registered TCP channel when that channel's peer matches the
 * destination, and otherwise queues them on a datagram thread that is started on demand. Outgoing
 * packets go through connect, either to the TCP thread or into one of eight per-session send
 * queues, and received packets leave through dispatchPacket to the message dispatcher. A
 * background probe tests the configured servers over plain UDP and, when the network is judged to
 * need it, over TCP, then rewrites serverAddresses and ServerConfig.override from whichever
 * servers respond. Whether TCP is needed comes from a forced flag, injected rules or the SIM
 * operator, and the result is cached in cachedBadNetwork until reset, stop, login or a broadcast
 * clears it. Methods that swap the datagram or TCP thread are synchronized on the manager.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalveno.library.configurations.ServerConfig;
import com.dalveno.library.entry.LoginEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Random;

class UdpChannelManager extends NetworkEngine {

    /**
     * Server list returned by getServers, which reads it while holding this deque's monitor; the
     * probe replaces its contents through swapWith or addAll.
     */
    final CircularDeque<String> serverAddresses = new CircularDeque<String>();
    final CircularDeque<Integer> udpPorts = new CircularDeque<Integer>(2);
    /**
     * Set as a side effect of isInNeedUdpOverTcpOperator when a disable-p2p rule is installed, and
     * reported by hasFeature.
     */
    private boolean p2pDisabled = false;
    /**
     * Plain flags stored by setNetworkFlags; isLoggedIn returns the first and isRunning returns
     * the second.
     */
    private boolean udpAllowed = false;
    private boolean tcpAllowed = false;

    private LoginEntry loginEntry;

    /**
     * Current datagram thread, null after stop; readers copy it to a local before checking
     * isAlive, so a concurrent stop cannot null it between the check and the use.
     */
    DatagramChannelThread datagramChannel = null;
    /**
     * Set by register or attachSocket; connect uses it only when its socket's remote address
     * equals the packet's destination.
     */
    TcpChannelThread tcpTransport = null;
    /**
     * Counters fed by setTimeout and setMode and copied out by updateStats.
     */
    final ChannelStats transportListeners = new ChannelStats();

    /**
     * Installed by setLoginListener and setLogoutListener; each is called with a null argument
     * inside isInNeedUdpOverTcpOperator.
     */
    private ParamConverter<Boolean, String> udpOverTcpRule;
    private ParamConverter<Boolean, String> disableP2pRule;

    /**
     * probing lets release start only one probe thread at a time; initialized makes login register
     * the broadcast listener only once.
     */
    boolean probing = false;
    boolean initialized = false;

    /**
     * Static, so the throttled logging of type-19 packets counts sends across all instances and
     * across both the TCP and UDP routes.
     */
    private static long sentPacketCount = 0;


    public UdpChannelManager() {
        // One queue per session index; connect indexes this array with its session argument, so
        // sessions must lie in 0..7.
        sendQueues = new CircularDeque[8];
        for (int i = 0; i < sendQueues.length; i++) {
            sendQueues[i] = new CircularDeque<DataPacket>();
        }

        // The dispatcher is obtained once from MessageDispatcher.getInstance and kept for
        // dispatchPacket.
        packetDispatcher = MessageDispatcher.getInstance();
    }

    /**
     * Broadcast handler: each matching intent flips udpEnabled, and when the new value is false it
     * picks a random forced mode for isOnline.
     */
    final BroadcastHelper.IntentListener intentListener = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            if (NetworkEngine.setUdpOverTcpAction.equals(intent.getAction())) {
                udpEnabled = !udpEnabled;
                ToastUtils.showToast("Update UDP over TCP mode flag to: " + udpEnabled, Toast.LENGTH_LONG);
                if (!udpEnabled) {
                    // nextInt(4) yields 0 to 3: 0 or 2 clears the forced flag and the cache so the
                    // next isOnline repeats the operator check, 1 forces TCP mode and 3 forces UDP
                    // mode; for example value 3 sets udpOverTcpFlag to false, and isOnline then
                    // returns false without any SIM lookup.
                    int value = new Random().nextInt(4);
                    FileLogger.error(this.hashCode() + " in  " + UdpChannelManager.this.hashCode()  + "  update quickUdpOverTcp flag to " + value);
                    if (value == 0 || value == 2) {
                        udpOverTcpFlag = null;
                        cachedBadNetwork = null;
                        ToastUtils.showToast("Update quickUdpOverTcp flag to: null. And isInNeedUdpOverTcpOperator is:" + isInNeedUdpOverTcpOperator(), Toast.LENGTH_LONG);
                    } else if (value == 1) {
                        udpOverTcpFlag = true;
                    } else {
                        udpOverTcpFlag = false;
                    }
                    if (udpOverTcpFlag != null) {
                        ToastUtils.showToast("Update quickUdpOverTcp flag to: " + udpOverTcpFlag, Toast.LENGTH_LONG);
                    }
                }
            }
        }
    };


    @Override
    public void login(LoginEntry loginEntry) {
        // initialized is never cleared in this class, so the listener is registered at most once
        // per instance.
        if (!this.initialized) {
            BroadcastHelper.register(intentListener, NetworkEngine.setUdpOverTcpAction);
            this.initialized = true;
        }

        // The cache is cleared on every call, even when the entry is unchanged and the method
        // returns early below.
        cachedBadNetwork = null;
        LoginEntry lastEntry = this.loginEntry;
        this.loginEntry = loginEntry;

        // The same object, which includes both being null, or the same rid counts as no change, so
        // the running channel is kept.
        if (lastEntry == loginEntry) {
            return;
        }

        if (lastEntry != null && loginEntry != null &&
                lastEntry.rid == loginEntry.rid) {
            return;
        }

        // This only stops the channel and nothing here starts it again; a later connect that finds
        // no active channel calls start2 to bring it back.
        if (datagramChannel != null && datagramChannel.isAlive()) {
            FileLogger.info("restart datagram channel on login credential reset.");
            stop();
        }
    }

    /**
     * Start udp transport service thread
     */
    @Override
    public synchronized void start2() {
        // Clears the cached bad-network decision before each start.
        reset();

        // A live thread is reused; a dead or missing one is replaced by a new thread bound to this
        // manager.
        if (datagramChannel == null || !datagramChannel.isAlive()) {
            FileLogger.info("starting datagram channel");
            datagramChannel = new DatagramChannelThread(this);
            datagramChannel.start();
        }

        try {
            // Sleeps about one second while holding the manager lock, even when the thread was
            // reused, before logging its external address and local port; other synchronized calls
            // such as stop, register and attachSocket block meanwhile, and connect's fallback also
            // waits this long.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        FileLogger.info("udp ip=" + this.getVersion() + ", port=" + this.getState());
    }

    @Override
    public synchronized void stop() {
        // Clearing active first makes connect stop queuing on this thread as soon as it sees the
        // flag; the field is nulled last so getVersion, getState and start2 then see no thread.
        cachedBadNetwork = null;
        if (datagramChannel != null) {
            FileLogger.info("shutdown data channel");
            datagramChannel.active = false;
            DatagramChannelThread t = datagramChannel;
            t.closeSocket();
            t.interrupt();
            datagramChannel = null;
        }
    }

    @Override
    public String getVersion() {
        // Returns the thread's external address only while the thread is alive, and null
        // otherwise.
        DatagramChannelThread channelThread = datagramChannel;

        return (channelThread != null && channelThread.isAlive()) ?
                channelThread.getExternalAddress() : null;
    }

    @Override
    public int getState() {
        // Returns the thread's local port, or -1 when there is no live thread; start2 logs both
        // this value and getVersion.
        DatagramChannelThread channelThread = datagramChannel;

        return (channelThread != null && channelThread.isAlive()) ?
                channelThread.getLocalPort() : -1;
    }

    @Override
    public void release() {
        // probe the udp servers on a background thread, unless a probe is already running
        synchronized (this) {
            // Checking and setting probing under the same lock means concurrent calls to release
            // start only one probe thread.
            if (probing) {
                return;
            }
            probing = true;
        }

        new Thread() {
            @Override
            public void run() {
                probing = true;

                try {
                    probeUdpServers();
                } catch (Throwable t) {
                    FileLogger.infoWithThrowable("probe fast udp failed", t);
                } finally {
                    // Cleared in finally, so a probe that throws still lets the next release call
                    // start a new one.
                    probing = false;
                }
            }
        }.start();

    }

    private String overrideServer = null;
    /**
     * Override address set by setProxy and served first by getServers.
     */
    private boolean overrideServerFlag = false;

    @Override
    public String[] getServers() {
        // Picks in this order: the override from setProxy, then the probed serverAddresses, then
        // the single configured UDP address; it returns an empty array only when the list is empty
        // and no ServerConfig instance exists.
        synchronized (serverAddresses) {
            if (DebugFlags.enabled && overrideServerFlag && !TextUtils.isEmpty(overrideServer)) {
                return new String[] {overrideServer};
            } else if (serverAddresses.isEmpty()) {
                ServerConfig scex = ServerConfig.getInstance();
                if (scex != null) {
                    return new String[] {scex.getUdpAddr()};
                }

                return new String[0];
            }

            String [] arr = new String[serverAddresses.size()];
            return serverAddresses.toArray(arr);
        }
    }

    @Override
    public void setProxy(boolean enabled, String address) {
        // When DebugFlags.enabled is false, every call clears the override, so getServers ignores
        // the proxy arguments.
        if (DebugFlags.enabled) {
            overrideServerFlag = enabled;
            overrideServer = address;
        } else {
            overrideServerFlag = false;
            overrideServer = null;
        }
    }

    @Override
    public void setPorts(int[] ports) {
        // Replaces rather than appends: a null array leaves the port list empty, and duplicates
        // are kept as given.
        synchronized (this.udpPorts) {
            this.udpPorts.clear();
            if (ports != null) {
                for (int port : ports) {
                    udpPorts.add(Integer.valueOf(port));
                }
            }
        }
    }

    @Override
    public boolean hasFeature(int feature) {
        // The feature argument is not consulted; the result is the p2pDisabled flag that
        // isInNeedUdpOverTcpOperator set last.
        return p2pDisabled;
    }

    @Override
    public void setNetworkFlags(boolean udp, boolean tcp) {
        udpAllowed = udp;
        tcpAllowed = tcp;
    }

    @Override
    public boolean isLoggedIn() {
        return udpAllowed;
    }

    @Override
    public boolean isRunning() {
        return tcpAllowed;
    }

    /**
     * Send 1 data packet to remote address
     *
     * @param session
     *      Call session id, selects the udp send queue
     * @param to Remote peer address
     * @param dp Data packet
     * @return 0 when the packet was queued, -1 otherwise
     */
    @Override
    public int connect(int session, InetSocketAddress to, DataPacket dp, int seq) {
        // Only a null packet is refused, with -1; the destination itself is not checked.
        if (dp == null) {
            FileLogger.info("ERROR: call sendPacket with null to address " + to);
            return -1;
        }

        // The packet carries its session, destination and sequence into whichever queue takes it.
        dp.sendMode = session;
        dp.remoteAddress = to;
        dp.sequence = seq;

        SocketAddress peerAddr = null;
        // Copied to a local so the route decision and the enqueue use the same thread even if
        // register or attachSocket swaps the field concurrently.
        TcpChannelThread tcpTransport = this.tcpTransport;

        // TCP is chosen only when its socket's remote address equals the destination; for example,
        // a TCP link to a server does not carry packets addressed to any other peer, and those
        // fall through to the UDP path.
        Socket sock = (tcpTransport == null) ? null : tcpTransport.socket;
        if (sock != null) {
            peerAddr = sock.getRemoteSocketAddress();
        }

        /* check tcp channel first, use UDP channel as fallback */
        if (tcpTransport != null && peerAddr != null && peerAddr.equals(to)) {
            // packets of type 19 are only logged once every 100 sends
            if (dp.type == 19) {
                // With the counter starting at 0, the 1st, 101st and 201st type-19 sends are
                // logged, counting sends on both routes.
                if (sentPacketCount % 100 == 0 || sentPacketCount == 0) {
                    FileLogger.info("[DataPacket]Send to tcp addr: " + dp.remoteAddress + ", type = " + dp.type + ", dp.len = " + dp.payload.length);
                }
                sentPacketCount++;
            } else {
                FileLogger.info("[DataPacket]Send to tcp addr: " + dp.remoteAddress + ", type = " + dp.type + ", dp.len = " + dp.payload.length);
            }
            tcpTransport.enqueue(dp);
            return 0;
        }

        DatagramChannelThread channelThread = datagramChannel;
        // Checks active rather than isAlive, so a thread that stop is shutting down receives no
        // new packets once its flag is cleared.
        if (channelThread != null && channelThread.active) {
            CircularDeque<DataPacket> sendQueue = sendQueues[session];
            // Appends under the queue's own monitor; the queue is chosen by the session value.
            synchronized (sendQueue) {
                sendQueue.addLast(dp);
            }

            // packets of type 19 are only logged once every 100 sends
            if (dp.type == 19) {
                if (sentPacketCount % 100 == 0 || sentPacketCount == 0) {
                    FileLogger.info("[DataPacket]Send to udp addr: " + dp.remoteAddress + ", type = " + dp.type + ", dp.len = " + dp.payload.length);
                }
                sentPacketCount++;
            } else {
                FileLogger.info("[DataPacket]Send to udp addr: " + dp.remoteAddress + ", type = " + dp.type + ", dp.len = " + dp.payload.length);
            }

            // Signals the datagram thread after queuing so the new packet is picked up.
            channelThread.startSending();
            return 0;
        }

        // With no usable channel the packet is not queued; start2 launches a datagram thread,
        // blocking this caller for about a second, so later sends can succeed, and -1 reports that
        // this send failed.
        start2();
        return -1;
    }

    final CircularDeque<DataPacket>[] sendQueues;
    final MessageDispatcher packetDispatcher;

    void dispatchPacket(final DataPacket dp) {
        // Passes the packet unchanged to the dispatcher's UDP dispatch.
        packetDispatcher.dispatchUdp(dp);
    }

    /**
     * Copy the channel statistics data
     *
     * @param out Output target, nothing is copied when null
     */
    @Override
    public void updateStats(ChannelStats out) {
        if (out != null) {
            out.copyFrom(transportListeners);
        }
    }

    @Override
    public void setTimeout(int ms) {
        // Feeds the given value to the stats as bytes sent; setMode below records bytes received
        // in the same way.
        transportListeners.onBytesSent(ms);
    }

    @Override
    public void setMode(int mode) {
        transportListeners.onBytesReceived(mode);
    }

    @Override
    public synchronized boolean register(TcpChannelThread transport) {
        // The same transport returns true with no change; null tears down the current one and
        // returns true; a different transport while one is set returns false; otherwise the new
        // value, which may be null, is stored and true is returned.
        TcpChannelThread current = tcpTransport;
        if (current == transport) {
            return true;
        }

        if (transport == null && current != null) {
            // Teardown follows the same order as stop: mark inactive, close the socket through
            // both helpers, interrupt, then drop the reference.
            current.active = false;
            AppContext.closeQuietly(current.socket);
            current.closeSocket();
            current.interrupt();
            tcpTransport = null;
            return true;
        }

        if (current != null) {
            // mutually exclusive
            return false;
        }

        // otherwise register the new transport
        tcpTransport = transport;
        return true;
    }

    @Override
    public synchronized boolean attachSocket(Socket sock, DataInputStream ins, DataOutputStream outs) {
        TcpChannelThread current = tcpTransport;
        // A null socket always clears the transport and returns true, shutting down any current
        // thread.
        if (sock == null) {
            tcpTransport = null;
            if (current != null) {
                current.active = false;
                AppContext.closeQuietly(current.socket);
                current.closeSocket();
                current.interrupt();
            }
            FileLogger.info("clear tcp transport done");
            return true;
        }

        // Only an active current transport blocks attachment; an inactive one is overwritten by
        // the new thread below without being closed here.
        if (current != null && current.active) {
            // the running tcp transport must be cleared before attaching a new tcp socket.
            return false;
        }

        // The new thread is started before it is stored in tcpTransport, so connect only ever
        // routes to a started thread.
        current = new TcpChannelThread(this, sock, ins, outs);
        current.start();
        tcpTransport = current;
        FileLogger.info("setup tcp transport done");
        return true;
    }

    /**
     * Polled by waitUntil with the elapsed time and the overall limit.
     */
    interface ProbeCondition {
        boolean check(long elapsed, long timeout);
    }

    boolean waitUntil(long delay, long timeout, ProbeCondition cond, String activity) {
        // uptimeMillis counts time since boot and does not change when the wall clock is set.
        long t1 = SystemClock.uptimeMillis();
        long took = 0, t;

        // Sleeps first and tests afterwards, so the condition is never tested at time zero; it
        // returns true once the condition holds and false on timeout. For example, delay 2000 with
        // timeout 30000 tests about every two seconds, roughly fifteen times, before giving up.
        for ( ; ; ) {
            try {
                // An interrupt ends the wait at once with false.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return false;
            }

            t = SystemClock.uptimeMillis();
            took = t - t1;

            if (took > timeout) {
                return false;
            }

            if (cond.check(took, timeout)) {
                return true;
            }
        }
    }

    /**
     * Probe the configured udp servers and keep the responding ones
     */
    void probeUdpServers() {
        // using pid as probe transaction id
        long transactionID = loginEntry != null ? loginEntry.pid : SystemClock.currentThreadTimeMillis();
        // The pid serves as the probe transaction id; without a login entry, the current thread's
        // CPU time in milliseconds is used instead.
        ServerConfig scex = ServerConfig.getInstance();

        // inflightServers is handed to the worker pools and failureServers to each probe; both are
        // later drained as StoppableRunnable tasks, and each wait ends early once both are empty.
        final CircularDeque inflightServers = new CircularDeque();
        final CircularDeque failureServers = new CircularDeque();
        final CircularDeque<String> responseServers = new CircularDeque<String>();
        final CircularDeque<String> probes = new CircularDeque<String>();

        FileLogger.info("starting udp server probe ");

        // Clearing the cache makes the isOnline call below evaluate the rules and SIM data again
        // instead of reusing an old result.
        reset(); // make sure we eliminate cached bad network

        // A true result means UDP over TCP is wanted, so the plain UDP search is skipped and only
        // the TCP phase runs.
        boolean isOnlineAddr = isOnline();
        boolean eagerTcpSaved = false;

        String addr;

        // The main address comes first, then every non-empty alternative; duplicates are not
        // removed.
        if (!TextUtils.isEmpty(addr = scex.getUdpAddr())) {
            probes.add(addr);
        }

        final String[] alternativeUdpAddrs = scex.getAlternativeUdpAddrs();
        if (alternativeUdpAddrs != null && alternativeUdpAddrs.length > 0) {
            for (String alt : alternativeUdpAddrs) {
                if (!TextUtils.isEmpty(alt)) {
                    probes.add(alt);
                }
            }
        }

        Random random = HostConfig.random != null ? HostConfig.random : new Random();
        String[] probeAddrs = probes.toArray(new String[probes.size()]);

        // With no configured address the probe ends without touching serverAddresses.
        if (probeAddrs == null || probeAddrs.length <= 0) {
            FileLogger.info("error: no udp server supplied in scex");
            return;
        }

        // shuffle the probe order
        synchronized (random) {
            // In-place random shuffle: with three addresses, n=2 swaps slot 2 with a random slot
            // in 0..2, then n=1 swaps slot 1 with slot 0 or 1, which gives each order an equal
            // chance.
            for (int n = probeAddrs.length - 1, r; n > 0; n--) {
                r = random.nextInt(n + 1);
                String tmp = probeAddrs[r];
                probeAddrs[r] = probeAddrs[n];
                probeAddrs[n] = tmp;
            }
        }

        boolean needSearchFastestServer = !isOnlineAddr;
        if (needSearchFastestServer) {
            // Runs one UdpProbe per shuffled address; responders end up in responseServers, which
            // is later read as a list of addresses.
            WorkerPool pool1 = new WorkerPool(inflightServers, 0, 4, 0);
            for (String addrUrl : probeAddrs) {
                pool1.execute(new UdpProbe(false, addrUrl, transactionID, failureServers, responseServers));
            }

            // search fastest udp, within 30 sec

            waitUntil(2000, 30000, new ProbeCondition() {
                @Override
                public boolean check(long took, long timeout) {
                    return inflightServers.isEmpty() && failureServers.isEmpty();
                }
            }, "search fastest udp");

            // Whether the 30-second wait ended early or timed out, the pool is shut down and every
            // task left in either queue is marked stopped before the results are read.
            pool1.shutdownAndInterrupt(true);
            synchronized (inflightServers) {
                while (!inflightServers.isEmpty()) {
                    StoppableRunnable udpProbe = (StoppableRunnable) inflightServers.pollFirst();
                    if (udpProbe != null) {
                        udpProbe.setStopped(true);
                    }
                }
            }
            synchronized (failureServers) {
                while (!failureServers.isEmpty()) {
                    StoppableRunnable udpProbe = (StoppableRunnable) failureServers.pollFirst();
                    if (udpProbe != null) {
                        udpProbe.setStopped(true);
                    }
                }
            }

            // If no UDP server replied, every configured address becomes the server list, and the
            // TCP phase is forced with eagerTcpSaved so its first TCP responder can replace that
            // list early.
            if (responseServers.isEmpty()) {
                FileLogger.info("no udp server responding after timeout.");
                serverAddresses.swapWith(probes);
                isOnlineAddr = true;
                eagerTcpSaved = true;
            } else {
                // The first responder becomes ServerConfig.override and all responders become the
                // server list; isOnlineAddr stays false, so the TCP phase is skipped.
                String overRidePeer = responseServers.isEmpty() ? null : responseServers.peekFirst();
                if (!TextUtils.isEmpty(overRidePeer)) {
                    FileLogger.info("save preferred udp server: " + overRidePeer + ", reachable: " + responseServers.size());
                    ServerConfig.override = overRidePeer;
                }

                // save all responding servers
                serverAddresses.swapWith(responseServers);
            }
        }

        // run when udp over tcp is needed or no udp server responded
        if (isOnlineAddr) {
            // The bookkeeping queues are reused for the second round, so leftovers from the UDP
            // round are cleared first.
            inflightServers.clear();
            failureServers.clear();
            responseServers.clear();

            final CircularDeque<String> tcpClientResponses = new CircularDeque<String>();

            WorkerPool pool2 = new WorkerPool(inflightServers, 0, 4, 0);
            for (String addrUrl : probeAddrs) {
                // Probes the same addresses in the same shuffled order, now with UdpOverTcpProbe;
                // responders land in tcpClientResponses.
                pool2.execute(new UdpOverTcpProbe(false, addrUrl, transactionID, failureServers, tcpClientResponses));
            }

            final boolean finalNeedSearchFastestServer = needSearchFastestServer;
            final boolean finalEagerTcpSaved = eagerTcpSaved;
            waitUntil(2000, 30000, new ProbeCondition() {

                // Per-wait state, so the eager save happens at most once.
                boolean eagerSaved = false;

                @Override
                public boolean check(long took, long timeout) {
                    if (inflightServers.isEmpty() && failureServers.isEmpty()) {
                        return true;
                    }

                    // Both routes into this phase satisfy the first part of the guard, so the
                    // first poll that sees any TCP responder cuts the list to that one address and
                    // sets the override, letting senders use it before the wait ends.
                    if ((!finalNeedSearchFastestServer || finalEagerTcpSaved) && !eagerSaved && !tcpClientResponses.isEmpty()) {
                        ServerConfig.override = tcpClientResponses.peekFirst();
                        final CircularDeque<String> tempServer = new CircularDeque<String>();
                        tempServer.add(tcpClientResponses.peekFirst());
                        serverAddresses.swapWith(tempServer);
                        eagerSaved = true;
                        FileLogger.info("Eagerly save preferred udp (and over tcp) server: " + tcpClientResponses.peekFirst());
                    }

                    return false;
                }
            }, "search available udp over tcp server");


            // Same shutdown as the UDP round: remaining tasks in both queues are marked stopped
            // before the results are read.
            pool2.shutdownAndInterrupt(true);
            synchronized (inflightServers) {
                while (!inflightServers.isEmpty()) {
                    StoppableRunnable udpProbe = (StoppableRunnable) inflightServers.pollFirst();
                    if (udpProbe != null) {
                        udpProbe.setStopped(true);
                    }
                }
            }
            synchronized (failureServers) {
                while (!failureServers.isEmpty()) {
                    StoppableRunnable udpProbe = (StoppableRunnable) failureServers.pollFirst();
                    if (udpProbe != null) {
                        udpProbe.setStopped(true);
                    }
                }
            }

            // With no TCP responder, the server list from earlier is left as it is; when this
            // phase was chosen from the start or after a failed UDP search, all TCP responders
            // replace the list and the first becomes the override, superseding any eager
            // single-entry save.
            if (tcpClientResponses.isEmpty()) {
                FileLogger.info("no udp server responds tcp clientEcho after timeout.");
            } else if (!needSearchFastestServer) {
                FileLogger.info("save preferred udp (and over tcp) server: " + tcpClientResponses.peekFirst() + ", reachable: " + tcpClientResponses.size());
                serverAddresses.swapWith(tcpClientResponses);
                ServerConfig.override = tcpClientResponses.peekFirst();
            } else if (eagerTcpSaved) {
                FileLogger.info("no udp server responded, but we found tcp response, size: " + tcpClientResponses.size());
                serverAddresses.swapWith(tcpClientResponses);
                ServerConfig.override = tcpClientResponses.peekFirst();
            } else if (tcpClientResponses.size() < 3) {
                FileLogger.info("add tcp responded server size: " + tcpClientResponses.size() + " to available udpservers, size:" + serverAddresses.size());
                serverAddresses.addAll(tcpClientResponses.toArray(new String[tcpClientResponses.size()]));
            } else {
                FileLogger.info("replace tcp responded server size: " + tcpClientResponses.size() + " to available udpservers, size:" + serverAddresses.size());
                serverAddresses.swapWith(tcpClientResponses);
                ServerConfig.override = tcpClientResponses.peekFirst();
            }
        }
    }

    @Override
    public boolean isOnline() {
        // A non-null udpOverTcpFlag, such as one set by the broadcast listener, decides directly;
        // null defers to the cached operator check.
        if (udpOverTcpFlag != null) {
            FileLogger.info("isNeedQuickUdpOverTcp quickUdpOverTcp = " + udpOverTcpFlag);
            return udpOverTcpFlag;
        }
        return isInNeedUdpOverTcpOperator();
    }

    private boolean fastProbeEnabled = false;
    /**
     * Last operator decision; null means it has not been computed since the last clear.
     */
    Boolean cachedBadNetwork = null;

    @Override
    public void setEnabled(boolean enabled) {
        fastProbeEnabled = enabled;
    }

    @Override
    public void setLoginListener(ParamConverter<Boolean, String> rule) {
        udpOverTcpRule = rule;
    }

    @Override
    public void setLogoutListener(ParamConverter<Boolean, String> rule) {
        disableP2pRule = rule;
    }

    int udpRetryCount = 0;

    boolean isInNeedUdpOverTcpOperator() {

        // Returns the cached result; reset, stop, login and the broadcast listener clear it so the
        // full check runs again.
        if (cachedBadNetwork != null) {
            FileLogger.info("isNeedQuickUdpOverTcp cachedBadNetwork = " + cachedBadNetwork);
            return cachedBadNetwork;
        }

        String command;
        // The disable-p2p rule runs on every uncached check and only updates p2pDisabled; a null
        // or false result leaves it false.
        if (disableP2pRule != null) {
            Boolean result = disableP2pRule.convert(command = null);
            FileLogger.error("call_rule disablep2p: " + result);
            p2pDisabled = Boolean.TRUE.equals(result);
        }
        // A non-null answer from the UDP-over-TCP rule decides, is cached, and skips the SIM
        // checks; a null answer falls through to them.
        if (udpOverTcpRule != null) {
            Boolean result = udpOverTcpRule.convert(command = null);
            FileLogger.info("call_rule UdpOverTcpCommand: " + result);
            if (result != null) {
                cachedBadNetwork = result;
                FileLogger.error("isNeedQuickUdpOverTcp exc cachedBadNetwork = " + cachedBadNetwork);
                return cachedBadNetwork;
            }
        }
        try {
            // Any failure in this block, including a missing telephony service, leads to the false
            // result cached below.
            TelephonyManager tm = (TelephonyManager) AppContext.getSystemService(Context.TELEPHONY_SERVICE);

            int simOperator = 0;
            try  {
                // getSimOperator returns the MCC and MNC digits as a string; an empty or
                // non-numeric value leaves simOperator at 0, which skips the numeric match below.
                simOperator = Integer.parseInt(tm.getSimOperator());
                FileLogger.info("isNeedQuickUdpOverTcp simOperator = " + simOperator);
            } catch (NumberFormatException e) {
                FileLogger.error("isNeedQuickUdpOverTcp e = " + e.getMessage());
            }
            String simOperatorName = tm.getSimOperatorName();
            FileLogger.info("isNeedQuickUdpOverTcp simOpName = " + simOperatorName);
            String[] opNames =
                    {
                            "etisalat",
                            "du"
                    };

            int[] operators =
                    {
                            41250,
                            60203,
                            405912,
                            405913,
                            405914,
                            405917,
                            62160,
                            42402,
                            42403
                    };

            // The name test asks whether a listed name contains the trimmed SIM name, both
            // lowercased, so a SIM name that is only part of a listed name also matches; a name
            // equal to a list entry in any letter case matches too.
            if (simOperatorName != null && !simOperatorName.trim().isEmpty()) {
                String opName = simOperatorName.trim();
                for (String op : opNames) {
                    // do case-insensitive compare here.
                    if (op.toLowerCase().contains(opName.toLowerCase())) {
                        cachedBadNetwork = true;
                        FileLogger.info("isNeedQuickUdpOverTcp match simOpname cachedBadNetwork = " + opName);
                        return cachedBadNetwork;
                    }
                }
            }

            // The numeric test requires exact equality with one of the listed codes.
            if (simOperator != 0) {
                for (int op : operators) {
                    if (op == simOperator) {
                        cachedBadNetwork = true;
                        FileLogger.info("isNeedQuickUdpOverTcp match simOperator cachedBadNetwork = " + simOperator);
                        return cachedBadNetwork;
                    }
                }
            }
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("failed to load sim & operator info", t);
        }

        // With no rule answer and no operator match, false is cached, so later calls skip the
        // rules and the SIM lookup until the cache is cleared.
        cachedBadNetwork = false;
        FileLogger.info("isNeedQuickUdpOverTcp isBadNetwork = " + cachedBadNetwork);

        return  cachedBadNetwork;
    }

    @Override
    public void reset() {
        // Clears only the cached result; a forced udpOverTcpFlag is left as it is.
        cachedBadNetwork = null;
    }
}
