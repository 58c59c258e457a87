/*
 * Runs a UDP receive loop on its own thread and provides a send loop that drains prioritized
 * outgoing queues through the same socket. runLoop keeps a socket open with ensureSocket, blocks
 * in receivePacket, and hands each decoded DataPacket to the owning UdpChannelManager, backing off
 * after failures. The outgoing queues are the owner's sendQueues array itself, so packets the
 * owner queues are the ones UdpSendLoop sends, from whichever thread calls startSending or the
 * internal handler. Each new socket's ephemeral port is passed to a UpnpPortManager, whose
 * onPortMapped reports are checked against the bound socket and the mapper's own gateway values.
 */
package ai.evroza.videochat;

import android.os.Process;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicInteger;

class DatagramChannelThread extends Thread implements UpnpPortManager.PortMapListener {
    /**
     * Cleared when run ends; runLoop exits once it is clear, and receive errors are logged only
     * while it is set.
     */
    volatile boolean active;
    /**
     * Set only after createSocket has finished registering the port mapping; closeSocket uses it
     * to decide whether the mapper must be unregistered and stopped.
     */
    volatile boolean socketReady;
    DatagramSocket socket;
    DatagramPacket packet;
    byte[] buffer;
    AtomicInteger counter;
    final Object lock;
    boolean idle;
    long lastSendTime;
    long lastRecvTime;
    final UdpSendLoop sendLoop;
    final UdpChannelManager owner;
    /**
     * Same array object as owner.sendQueues, indexed 0 to 7 with index 7 sent first; each deque is
     * locked on its own while read.
     */
    final CircularDeque<DataPacket>[] queues;
    UpnpPortManager portMapper;
    /**
     * Static, so the one-in-100 logging of type 19 packets is counted across all instances.
     */
    private static long packetCount = 0;

    DatagramChannelThread(UdpChannelManager owner) {
        super("DataRW");
        this.active = true;
        this.socketReady = false;
        this.socket = null;
        this.packet = null;
        this.buffer = null;
        this.counter = new AtomicInteger();
        this.lock = new Object();
        this.idle = false;
        this.lastSendTime = 0L;
        this.lastRecvTime = 0L;
        this.sendLoop = new UdpSendLoop();
        this.owner = owner;
        // Placeholder receive buffer; createSocket replaces it with a larger one and builds the
        // DatagramPacket around that.
        this.buffer = new byte[65536];
        this.queues = this.owner.sendQueues;
        this.portMapper = new UpnpPortManager();
        this.portMapper.setListener(this);
    }

    public void run() {
        FileLogger.info("Entering datagram loop ...");
        try {
            this.active = true;
            runLoop();
        } catch (Throwable r) {
            FileLogger.infoWithThrowable("failed run datagram channel thread", r);
        } finally {
            this.active = false;
        }
        FileLogger.info("Exiting datagram loop ...");
    }

    void runLoop() {
        this.idle = false;
        // Lower values mean higher priority on Android, so -16 raises this receive thread well
        // above the default of 0.
        Process.setThreadPriority(-16);
        // i counts consecutive failed passes, capped at 16, and sets the backoff delay; flag
        // records whether this pass failed.
        int i = 0;
        boolean flag = false;
        for (; this.active; ) {
            try {
                ensureSocket();
                flag = receivePacket();
                if (flag) {
                    if (i < 16) i += 1;
                } else i = 0;
            } catch (SocketException sockE) {
                if (this.active) {
                    FileLogger.errorWithThrowable("Error during transaction", sockE);
                } else {
                    FileLogger.info("socket closed, exit loop");
                }
                flag = true;
                if (i < 16) i += 1;
            } catch (IOException ioE) {
                FileLogger.errorWithThrowable("Error during transaction", ioE);
                closeSocket();
                flag = true;
                if (i < 16) i += 1;
            } catch (Throwable r) {
                throw new RuntimeException("unhandled exception", r);
            }
            // i has already been raised for this failure, so the first failure waits 8 << 1 = 16
            // ms, the third 64 ms, and from i = 7 (1024 ms) on the wait is held at 1000 ms; a
            // successful receive resets i to 0 and skips the wait.
            if (flag) {
                if (!this.active) {
                    break;
                }
                // back off exponentially, capped at one second
                long threadDelay = Math.min(8 << i, 1000L);
                try {
                    // Waiting on lock instead of sleeping lets a notify on lock cut the backoff
                    // short; an interruption is swallowed and the loop continues.
                    synchronized (this.lock) {
                        this.lock.wait(threadDelay);
                    }
                } catch (Throwable r1) {

                }
            }
        }
    }

    /**
     * closeSocket runs first so createSocket finds the field null and does not throw.
     */
    public void ensureSocket() throws SocketException {
        if (this.socket == null || !this.socket.isBound()) {
            closeSocket();
            createSocket();
        }
    }

    /**
     * Synchronized with closeSocket so the socket field and the mapper registration change
     * together. Binding to null picks a free port on the wildcard address, and the 66560-byte
     * array holds any UDP payload, which is at most 65535 bytes.
     */
    public synchronized void createSocket() throws SocketException {
        if (this.socket != null) {
            throw new RuntimeException("socket is already created!");
        }
        this.socket = new DatagramSocket(null);
        this.socket.setReceiveBufferSize(262144);
        this.socket.setSendBufferSize(262144);
        this.socket.bind(null);
        this.buffer = new byte[66560];
        this.packet = new DatagramPacket(this.buffer, this.buffer.length);
        this.packet.setData(this.buffer);
        int selectedPort = this.socket.getLocalPort();
        portMapper.mapPort(selectedPort);
        portMapper.register();
        // counter restarts at zero for each new socket, and socketReady is set last so an
        // exception above leaves it false.
        this.counter.set(0);
        socketReady = true;
        FileLogger.info("udp socketAddr = " + this.socket.getLocalAddress() + ", port = " + this.socket.getLocalPort());
    }

    /**
     * Works with no socket present; the mapper is torn down only if createSocket completed, and
     * the field is cleared before the old socket is closed.
     */
    public synchronized void closeSocket() {
        if (socketReady) {
            portMapper.unregister();
            portMapper.stop();
        }
        DatagramSocket oldSocket = this.socket;
        this.socket = null;
        AppContext.closeSocket(oldSocket);
        socketReady = false;
    }

    /**
     * Returns true when the receive itself failed, telling runLoop to back off, and false once any
     * datagram arrived, even one that fails to parse. An IOException also closes the socket so the
     * next pass creates a new one.
     */
    boolean receivePacket() {
        try {
            // setData resets the packet length to the whole buffer; without it a short datagram
            // would cap the size of the next receive.
            this.packet.setData(this.buffer);
            this.socket.receive(this.packet);
        } catch (IOException ioE) {
            if (this.active) {
                FileLogger.errorWithThrowable("Error during transaction", ioE);
            }
            closeSocket();
            return true;
        } catch (Throwable r) {
            return true;
        }
        byte[] buffer = packet.getData();
        int offset = packet.getOffset();
        int length = packet.getLength();
        DataPacket pkt = null;
        try {
            // A parse failure leaves pkt null, so the datagram is dropped after an optional hex
            // dump when DebugFlags is on.
            pkt = DataPacket.decodeAndParse(buffer, offset, length);
        } catch (Throwable r) {
            if (DebugFlags.enabled) {
                String hex = HexCodec.toHexString(buffer, offset, length);
                FileLogger.errorWithThrowable("error parse udp from: " + this.packet.getSocketAddress() + ", length: " + length + ", " + hex, r);
            }
        }
        if (pkt != null) {
            // Types 19 and 20 to 23 keep whatever address decoding gave them; every other type is
            // stamped with the datagram's sender address and port.
            boolean isTemporaryPacket = (pkt.type == 19);
            boolean isProbePacket = ((pkt.type >= 20) && (pkt.type <= 23));
            if (!isTemporaryPacket && !isProbePacket) {
                pkt.address = this.packet.getAddress();
                pkt.port = this.packet.getPort();
                pkt.remoteAddress = (InetSocketAddress) this.packet.getSocketAddress();
            }
            this.owner.transportListeners.onBytesReceived(length);
            if (pkt.type == 19) {
                // Type 19 is logged only when packetCount is a multiple of 100, so packets 0, 100,
                // 200 and so on; other types are logged every time.
                if ((packetCount % 100) == 0 || packetCount == 0) {
                    FileLogger.info(
                            "[DataPacket]receive from udp addr: " +
                                    (InetSocketAddress) this.packet.getSocketAddress() + ", type = " +
                                    pkt.type + ", dp.len = " + pkt.payload.length);

                }
                packetCount++;
            } else {
                FileLogger.info(
                        "[DataPacket]receive from udp addr: " +
                                (InetSocketAddress) this.packet.getSocketAddress() + ", type = " +
                                pkt.type + ", dp.len = " + pkt.payload.length);
            }
            // Dispatch runs on this receive thread, so slow handling in the owner delays the next
            // receive.
            this.owner.dispatchPacket(pkt);
        }
        return false;
    }

    /**
     * Runs UdpSendLoop on the calling thread and returns only when the queues are drained or a
     * send fails; it does nothing while a pass is marked running.
     */
    public void startSending() {
        if (!this.sendLoop.running) {
            this.sendLoop.running = true;
            this.sendLoop.run();
        }
    }

    /**
     * Returns the IP that NetworkMonitor.getLocalIp reports for a fixed host name, or null when
     * this thread is not alive or the lookup throws.
     */
    public String getExternalAddress() {
        return GetExternalIp();
    }

    public int getLocalPort() {
        return getBoundPort();
    }

    private String getGatewayAddress() {
        String addr = null;
        if (portMapper != null) {
            addr = portMapper.getExternalAddress();
        }
        return addr;
    }

    private int getGatewayPort() {
        int port = -1;
        if (portMapper != null) {
            port = portMapper.getExternalPort();
        }
        return port;
    }

    private String GetExternalIp() {
        String externalIp = null;
        if (!isAlive()) {
            return externalIp;
        } else {
            try {
                externalIp = NetworkMonitor.getLocalIp("www.baidu.com");
            } catch (Throwable r) {
                FileLogger.error("unable to find ip address");
            }
        }
        return externalIp;
    }

    private int getBoundPort() {
        int localPort = -1;
        if (!isAlive()) {
            return localPort;
        }
        // The field is read once so a concurrent closeSocket cannot null it between the check and
        // the call.
        DatagramSocket socket = this.socket;
        if (socket != null && socket.isBound()) {
            localPort = socket.getLocalPort();
        }
        return localPort;
    }

    /**
     * Reports arriving after the thread has stopped are ignored; otherwise checkMapping logs the
     * reported pair and any mismatch.
     */
    @Override
    public void onPortMapped(String localAddr, int localPort,
                             String externalAddr, int externalPort) {
        if (!isAlive()) {
            FileLogger.info("Thread is not alive");
            return;
        }
        if (!checkMapping(localAddr, localPort, externalAddr, externalPort)) {
            return;
        }
    }

    /**
     * Both sides must match. For example, a socket bound to port 40000 with a report of localPort
     * 40001 fails the first test and logs the actual local address and port.
     */
    private boolean checkMapping(String localAddr, int localPort,
                                 String externalAddr, int externalPort) {
        FileLogger.info("localAddr: " + localAddr + ", localPort: " + localPort + ", externalAddr: " + externalAddr + ", externalPort: " + externalPort);
        String externalIpAddress = GetExternalIp();
        int boundPort = getBoundPort();
        if (boundPort != localPort || !localAddr.equals(externalIpAddress)) {
            FileLogger.info("internalAddr: " + externalIpAddress + ", internalPort: " + boundPort);
            return false;
        }
        String gatewayAddr = getGatewayAddress();
        int gatewayPort = getGatewayPort();
        if (gatewayPort != externalPort || !externalAddr.equals(gatewayAddr)) {
            FileLogger.info("gatewayAddr: " + gatewayAddr + ", gatewayPort: " + gatewayPort);
            return false;
        }
        return true;
    }

    /**
     * A Runnable so the same instance can be posted to the internal handler for a retry.
     */
    class UdpSendLoop implements Runnable {
        boolean running = false;

        UdpSendLoop() {
        }

        public void run() {
            try {
                this.running = true;
                while (sendPackets()) {
                }
            } catch (Exception r) {
            } finally {
                this.running = false;
            }
        }

        /**
         * Synchronized on the loop object so one thread at a time drains the queues. Packets are
         * taken highest index first, and each is sent and recycled before the next is chosen, so a
         * higher-priority packet queued meanwhile overtakes lower ones.
         */
        synchronized boolean sendPackets() {
            boolean moreAvailable = false;
            DataPacket packet = null;
            EncodedPacket encoded = null;
            DatagramSocket socket = DatagramChannelThread.this.socket;
            if (socket == null || socket.isClosed()) {
                return false;
            }
            for (; socket != null && !socket.isClosed(); ) {
                int i = 7;
                packet = null;
                // take from the highest-priority non-empty queue
                for (; i >= 0; ) {
                    CircularDeque<DataPacket> queue = DatagramChannelThread.this.queues[i];
                    synchronized (queue) {
                        if (queue.isEmpty()) i--;
                        else {
                            packet = queue.pollFirst();
                            // Describes only the queue just polled, not the others.
                            moreAvailable = (!queue.isEmpty());
                            break;
                        }
                    }
                }
                if (packet == null) {
                    return false;
                }
                if (encoded != null) {
                    encoded.release();
                }
                encoded = packet.toBytes(false);
                // A packet that cannot be encoded is recycled and dropped, and the loop moves on.
                if (encoded == null) {
                    FileLogger.info("unable to build final packet. ignore");
                    packet.recycle();
                    continue;
                }
                try {
                    DatagramPacket dpkt = new DatagramPacket(encoded.data, encoded.length);
                    if (packet.remoteAddress != null) dpkt.setSocketAddress(packet.remoteAddress);
                    else {
                        dpkt.setAddress(packet.address);
                        dpkt.setPort(packet.port);
                    }
                    // sequence sets how many copies go out, at least one because of the do-while:
                    // 3 sends the datagram three times, while 0 or a negative value still sends it
                    // once.
                    int sendNum = packet.sequence;
                    do {
                        socket.send(dpkt);
                        DatagramChannelThread.this.owner.transportListeners.onBytesSent(encoded.length);
                    }
                    while (--sendNum > 0);
                } catch (Throwable e) {
                    // A send error reschedules the loop 500 ms later; removing pending callbacks
                    // first keeps at most one retry queued. The packet is still recycled in
                    // finally and is not resent.
                    ThreadHelper.getInternalHandler().removeCallbacks(DatagramChannelThread.this.sendLoop);
                    ThreadHelper.postToInternalDelayed(DatagramChannelThread.this.sendLoop, 500);
                    return false;
                } finally {
                    if (packet != null) {
                        packet.recycle();
                    }
                    if (encoded != null) {
                        encoded.release();
                    }
                }
                // Cleared after the release in finally so the next pass does not release it again.
                encoded = null;
            }
            return moreAvailable;
        }
    }
}
