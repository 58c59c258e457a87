/*
 * Carries the same DataPacket traffic over an already connected TCP socket, framing each packet
 * with a 16-bit length. runLoop blocks in readPacket and passes each decoded packet to the owning
 * UdpChannelManager, while enqueue files outgoing packets into eight private priority queues and
 * drains them on the calling thread through TcpSendLoop. When the read loop ends, the thread
 * removes itself as the owner's tcpTransport and tells UdpTunnelManager the network changed.
 */
package ai.evroza.videochat;

import android.os.Process;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicInteger;

public class TcpChannelThread extends Thread {
    public volatile boolean active;
    volatile boolean socketReady;
    Socket socket;
    DataInputStream input;
    DataOutputStream output;
    /**
     * 66560 bytes, enough for the largest 16-bit frame of 65535 bytes.
     */
    final byte[] buffer;
    AtomicInteger counter;
    final Object lock;
    boolean idle;
    final TcpSendLoop sendLoop;
    final UdpChannelManager owner;
    /**
     * Unlike the UDP thread's, these eight deques belong to this instance; index 7 is sent first.
     */
    private final CircularDeque<DataPacket>[] queues;
    private static long packetCount = 0;

    /**
     * The socket and streams must already be connected, and obj must be a UdpChannelManager or the
     * cast throws; no setup follows, so socketReady is set at once.
     */
    public TcpChannelThread(NetworkEngine obj, Socket socket, DataInputStream dis, DataOutputStream dos) {
        super("DataTcpRW");
        this.active = true;
        this.socketReady = false;
        this.socket = null;
        this.input = null;
        this.output = null;
        this.buffer = new byte[66560];
        this.counter = new AtomicInteger();
        this.lock = new Object();
        this.idle = false;
        this.sendLoop = new TcpSendLoop();
        this.owner = (UdpChannelManager) obj;
        this.socket = socket;
        this.input = dis;
        this.output = dos;
        this.queues = new CircularDeque[8];
        int i = 0;
        while (i < this.queues.length) {
            this.queues[i] = new CircularDeque();
            i++;
        }
        this.socketReady = true;
    }

    public void run() {
        FileLogger.info("Entering tcp datagram loop ...");
        try {
            this.active = true;
            runLoop();
        } catch (Throwable r) {
            FileLogger.infoWithThrowable("failed run datagram channel thread", r);
        } finally {
            this.active = false;
            // Under the owner's lock the reference is cleared only if it still points at this
            // thread, so a replacement transport installed meanwhile is left alone and no change
            // is reported for it.
            synchronized (this.owner) {
                if (owner.tcpTransport == this) {
                    owner.tcpTransport = null;
                    UdpTunnelManager.getInstance().onNetworkChanged();
                }
            }
        }
        FileLogger.info("Exiting tcp datagram loop ...");
    }

    public synchronized void closeSocket() {
        Socket oldSocket = this.socket;
        this.socket = null;
        AppContext.closeSocket(oldSocket);
        this.socketReady = false;
    }

    /**
     * Reads one frame, blocking until all its bytes arrive. A stream ending inside the length
     * throws EOFException, which runLoop handles as an IOException; a read returning nothing
     * mid-frame returns false without parsing. Every path returns false, so runLoop never waits
     * between frames.
     */
    boolean readPacket() throws IOException {
        // each packet is preceded by a 16-bit length
        int len = this.input.readUnsignedShort();
        int toread = len & 65535;
        int readed = 0;
        while (readed < toread) {
            int ret = this.input.read(this.buffer, readed, toread - readed);
            if (ret <= 0) {
                return false;
            }
            readed += ret;
        }
        DataPacket pkt = null;
        try {
            // Decodes exactly the frame's bytes from offset 0; an unparsable frame is dropped.
            pkt = DataPacket.decodeAndParse(this.buffer, 0, readed);
        } catch (Throwable r) {
            if (DebugFlags.enabled) {
                FileLogger.errorWithThrowable("failed to parse udp from tcp channel: len=" + readed + " - " + HexCodec.toHexString(this.buffer, 0, readed) + "; e: = ", r);
            }
        }
        if (pkt != null) {
            // checked is set only on packets that arrived over TCP.
            pkt.checked = true;
            boolean isTemporaryPacket = (pkt.type == 19);
            boolean isProbePacket = ((pkt.type >= 20) && (pkt.type <= 23));
            if (!isTemporaryPacket && !isProbePacket) {
                pkt.address = this.socket.getInetAddress();
                pkt.port = this.socket.getPort();
                pkt.remoteAddress = new InetSocketAddress(pkt.address, pkt.port);
            }
            this.owner.transportListeners.onBytesReceived(readed);
            // Type 19 gets the peer address only when it is one of the logged ones, every 100th by
            // the static packetCount shared by all instances.
            if (pkt.type == 19) {
                if ((packetCount % 100) == 0 || packetCount == 0) {
                    pkt.address = this.socket.getInetAddress();
                    pkt.port = this.socket.getPort();
                    pkt.remoteAddress = new InetSocketAddress(pkt.address, pkt.port);
                    FileLogger.info(
                            "[DataPacket]receive from tcp addr: " +
                                    pkt.remoteAddress + ", type = " +
                                    pkt.type + ", dp.len = " +
                                    pkt.payload.length);
                }
                packetCount++;
            } else {
                FileLogger.info(
                        "[DataPacket]receive from tcp addr: " +
                                pkt.remoteAddress + ", type = " +
                                pkt.type + ", dp.len = " +
                                pkt.payload.length);
            }
            this.owner.dispatchPacket(pkt);
        }
        return false;
    }

    void runLoop() {
        int backoffIndex = 0;
        this.idle = false;
        Process.setThreadPriority(-16);
        boolean recved = false;
        while (this.active) {
            try {
                recved = readPacket();
                if (recved) {
                    if (backoffIndex < 16) {
                        backoffIndex++;
                    }
                } else {
                    backoffIndex = 0;
                }
            } catch (SocketException sockE) {
                if (!this.active) {
                    break;
                }
                FileLogger.error("Error during transaction: " + sockE.getMessage());
                // A SocketException closes the socket, so the check below ends the loop.
                closeSocket();
                if (this.socket == null || !this.socket.isConnected()) {
                    FileLogger.error("socket is disconnected. exit now");
                    break;
                }
            } catch (IOException ioE) {
                FileLogger.errorWithThrowable("Error during transaction", ioE);
                closeSocket();
                return;
            } catch (Throwable r) {
                throw new RuntimeException("unhandled exception", r);
            }
            // The delay is 8 << backoffIndex ms: 16 ms at index 1, and from index 7 (1024) on it
            // is held at 1000 ms.
            if (recved && this.active) {
                long delay = Math.min(((long) 8) << backoffIndex, 1000);
                try {
                    synchronized (this.lock) {
                        this.lock.wait(delay);
                    }
                } catch (Throwable r1) {

                }
            }
        }
    }

    /**
     * sendMode selects the queue and must be 0 to 7 or the array index throws. The send pass then
     * runs on the calling thread, and only the caller that turns running on starts it.
     */
    public void enqueue(DataPacket pkt) {
        CircularDeque<DataPacket> queue = this.queues[pkt.sendMode];
        synchronized (queue) {
            queue.addLast(pkt);
        }
        // The flag is checked and set under the send loop's lock, where a finishing pass clears it.
        boolean start;
        synchronized (this.sendLoop) {
            start = !this.sendLoop.running;
            this.sendLoop.running = true;
        }
        if (start) {
            this.sendLoop.run();
        }
    }

    class TcpSendLoop implements Runnable {
        volatile boolean running = false;

        TcpSendLoop() {
        }

        /**
         * Each sendPackets call and the clearing of running happen under this object's lock, so a
         * packet queued before enqueue checks the flag is either taken by this pass or finds
         * running cleared and starts a new one; an Exception ends the pass silently.
         */
        public void run() {
            try {
                this.running = true;
                while (true) {
                    synchronized (this) {
                        if (!sendPackets()) {
                            this.running = false;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                this.running = false;
            }
        }

        /**
         * Writes at most 50 frames per call, counting only successful writes, then returns
         * moreAvailable so run calls again while the last polled queue still has packets; it
         * returns false when every queue is empty or the socket is gone.
         */
        synchronized boolean sendPackets() {
            boolean moreAvailable = false;
            DataPacket packet = null;
            EncodedPacket encoded = null;
            Socket socket = TcpChannelThread.this.socket;
            if (socket == null || socket.isClosed()) {
                return false;
            }
            int clearCount = 0;
            while (clearCount < 50) {
                if (socket == null || socket.isClosed()) {
                    break;
                }
                packet = null;
                // take from the highest-priority non-empty queue
                for (int i = 7; i >= 0; i--) {
                    CircularDeque<DataPacket> queue = queues[i];
                    synchronized (queue) {
                        if (queue.isEmpty()) {
                            continue;
                        } else {
                            packet = queue.pollFirst();
                            moreAvailable = !queue.isEmpty();
                        }
                    }
                    break;
                }
                if (packet == null) {
                    return false;
                }
                if (encoded != null) {
                    encoded.release();
                }
                encoded = packet.toBytes(false);
                if (encoded == null) {
                    FileLogger.info("unable to build final packet. ignore");
                    packet.recycle();
                } else {
                    try {
                        // Each frame is the encoded length as a big-endian 16-bit value followed
                        // by that many bytes, the layout readPacket expects.
                        output.writeShort(encoded.length);
                        output.write(encoded.data, 0, encoded.length);
                        clearCount++;
                        int length = encoded.length;
                        // After a type 32 packet an extra 1024-byte text packet is framed and
                        // written in two halves with a flush between; an encoding of 501 bytes
                        // goes out as 250 and then 251.
                        if (packet.type == 32) {
                            FileLogger.info("add noisy pkt after info ack in tcp stream");
                            DataPacket noisy = DataPacket.obtainText(1024);
                            EncodedPacket enc = noisy.toBytes(false);
                            noisy.recycle();
                            try {
                                TcpChannelThread.this.output.writeShort(enc.length);
                                TcpChannelThread.this.output.write(enc.data, 0, enc.length / 2);
                                TcpChannelThread.this.output.flush();
                                TcpChannelThread.this.output.write(enc.data, enc.length / 2, enc.length - (enc.length / 2));
                            } finally {
                                enc.release();
                            }
                        }
                    } catch (Throwable e) {
                        FileLogger.info("error send tcp: " + e.getMessage() + ", retry later ...");
                        // A write error reschedules the loop 500 ms later with at most one retry
                        // pending; the packet is recycled in finally and not resent.
                        ThreadHelper.getInternalHandler().removeCallbacks(TcpChannelThread.this.sendLoop);
                        ThreadHelper.postToInternalDelayed(TcpChannelThread.this.sendLoop, 500);
                        return false;
                    } finally {
                        if (packet != null) {
                            packet.recycle();
                        }
                        if (encoded != null) {
                            encoded.release();
                        }
                    }
                    encoded = null;
                }
            }
            return moreAvailable;
        }
    }
}
