/*
 * Tests whether a UDP echo server is reachable by sending up to four encrypted UsePacket echoes
 * from a fresh socket and matching each reply's ids, type, time and uuid. run lists the probe in
 * the shared runnables deque while it works and removes it afterwards. On a matching reply, the
 * server's resolved "ip:port" is appended to the shared reachableAddrs deque. getStopped is
 * checked before each attempt, so the probe can end early.
 */
package ai.evroza.videochat;

import android.os.SystemClock;

import com.dalveno.library.configurations.ServerConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class UdpProbe extends StoppableRunnable {
    final boolean verbose;
    final String serverName;
    final long peerId;
    /**
     * Shared with other code; every access here locks on the deque itself.
     */
    final CircularDeque<Runnable> runnables;
    /**
     * Output list that receives the address string of each server that answered correctly.
     */
    final CircularDeque<String> reachableAddrs;

    public UdpProbe(boolean verbose, final String serverName, long peerId, CircularDeque<Runnable> runnables, CircularDeque<String> reachableAddrs) {
        this.verbose = verbose;
        // Trimmed once here, so resolution and every log line use the name without surrounding
        // whitespace.
        this.serverName = serverName.trim();
        this.peerId = peerId;
        this.runnables = runnables;
        this.reachableAddrs = reachableAddrs;
    }

    @Override
    public void run() {
        synchronized (runnables) {
            runnables.add(this);
        }
        try {
            if (verbose) {
                FileLogger.info(hashCode() + " - probe udp " + serverName + " started");
            }
            probe();
        } catch (Throwable t) {
            if (verbose) {
                FileLogger.infoWithThrowable(hashCode() + " - failed to run udp probe thread", t);
            }
        } finally {
            if (verbose) {
                FileLogger.info(hashCode() + " - probe udp "
                        + serverName + " stopped");
            }
            // Removal is by identity and stops at the first match, so only this probe's own entry
            // leaves the deque.
            synchronized (runnables) {
                final int size = runnables.size();
                for (int i = 0; i < size; ++i) {
                    Runnable r = runnables.get(i);
                    if (r == this) {
                        runnables.removeAt(i);
                        break;
                    }
                }
            }
        }
    }

    void probe() {
        if (this.getStopped()) {
            return;
        }

        InetSocketAddress toServer = ServerConfig.resolveSocketAddress(serverName);
        if (verbose) {
            FileLogger.info(hashCode() + " - probe udp from: " + serverName + ", connecting to: " + toServer);
        }

        // Both stay -1 until measured; the final log prints end - start as the elapsed time.
        long start = -1;
        long end = -1;

        boolean connected = false;
        DatagramSocket socket = null;
        try {
            start = SystemClock.uptimeMillis();

            socket = new DatagramSocket(null);
            // 0x3A98 ms is a 15-second wait per receive. bind(null) picks an ephemeral local port
            // after the options are set.
            socket.setSoTimeout(0x3A98);
            socket.setReceiveBufferSize(0x8000);
            socket.setSendBufferSize(0x8000);
            socket.bind(null);

            // 64 KiB holds any UDP datagram.
            byte[] rcvBuffer = new byte[0x10000];
            // The loop ends when count drops below zero, so 3 allows four sends: 3, 2, 1, 0, then
            // -1 exits after the fourth. Each attempt decrements exactly once, on either the
            // timeout path or the normal path.
            int count = 3;

            while (true) {
                // Returning here still closes the socket in finally but skips the final
                // connectivity log.
                if (getStopped()) {
                    return;
                }

                // force a positive id
                long from = 0;
                // HostConfig.random is shared, so draws are serialized on it. Looping rejects zero
                // and negative values, giving a positive id that the reply must echo.
                synchronized (HostConfig.random) {
                    while (from <= 0) {
                        from = HostConfig.random.nextLong();
                    }
                }

                UsePacket sendEma = UsePacket.create();
                DataPacket sendPacket = null;
                if (sendEma != null) {
                    sendPacket = DataPacket.obtainFromUsePacket(peerId, from, sendEma);
                }
                if (verbose && sendPacket != null) {
                    FileLogger.info("send server echo: " + sendEma + " to: " + toServer + " with from=" + sendPacket.fromId + ", to=" + sendPacket.toId);
                }
                if (sendPacket == null) {
                    return;
                }

                // Set before toBytes so the flag takes effect in the encoding.
                sendPacket.forceEncrypt = true;

                EncodedPacket sendData = sendPacket.toBytes(false);
                // The encoded bytes live in sendData, so the packet object can be recycled right
                // after encoding.
                sendPacket.recycle();

                DatagramPacket sendUdp = new DatagramPacket(sendData.data, sendData.length);
                sendUdp.setSocketAddress(toServer);

                socket.send(sendUdp);

                // receive server reply into the same packet
                DatagramPacket rcvUdp = sendUdp;
                // setData also resets the offset to 0 and the length to the whole buffer, so the
                // reply is not cut to the size of the request.
                rcvUdp.setData(rcvBuffer);

                try {
                    socket.receive(rcvUdp);
                } catch (SocketTimeoutException timeout) {
                    if (verbose) {
                        FileLogger.infoWithThrowable("socket time out when receiving udp", timeout);
                    }
                    // A timeout uses up an attempt and goes straight to the next send, skipping
                    // the decrement at the bottom.
                    if (-- count < 0) {
                        break;
                    }
                    continue;
                }

                InetSocketAddress fromServer = (InetSocketAddress)rcvUdp.getSocketAddress();
                if (verbose) {
                    FileLogger.info("an udp packet received: " + fromServer + ", " + toServer);
                }
                // Replies from any other address are ignored but still cost an attempt.
                if (toServer.equals(fromServer)) {
                    final int offset = rcvUdp.getOffset();
                    final int len = rcvUdp.getLength();
                    DataPacket rcvPacket = null;
                    TypedPacket rcvEma = null;
                    try {
                        rcvPacket = DataPacket.decodeAndParse(rcvBuffer, offset, len);
                        // A matching reply carries the same fromId and toId as the request, so the
                        // random from value ties it to this attempt.
                        if (rcvPacket.fromId != from
                                || rcvPacket.toId != peerId) {
                            FileLogger.info("the udp reply from: " + rcvUdp.getSocketAddress() + " with from=" + rcvPacket.fromId + ", to=" + rcvPacket.toId + ", type=" + rcvPacket.type + " is possible not from our server: " + rcvPacket.toTypedBody());
                            FileLogger.info("expected: from=" + from + ", to=" + peerId);
                        } else {
                            rcvEma = rcvPacket != null ? rcvPacket.toTypedBody() : null;
                        }
                    } catch (Throwable err) {
                        if (DebugFlags.enabled) {
                            FileLogger.infoWithThrowable("failed parse incoming udp from: " + serverName + ", " + reachableAddrs.size(), err);
                        }
                    }

                    if (verbose) {
                        FileLogger.info("receive: server echo: " + rcvEma);
                    }
                    // The decoded reply must repeat the sent echo's type, time and uuid; a null
                    // sent uuid never matches.
                    if (rcvEma != null) {
                        UsePacket rcvUse = (UsePacket) rcvEma;
                        if (sendEma.type == rcvUse.type
                                && sendEma.time == rcvUse.time
                                && sendEma.uuid != null
                                && sendEma.uuid.equals(rcvUse.uuid)) {
                            String addr = toServer.getAddress().getHostAddress() + ":" + toServer.getPort();
                            reachableAddrs.add(addr);
                            // Recycled here because the break skips the recycle below.
                            rcvPacket.recycle();
                            connected = true;
                            break;
                        }
                    }
                    if (rcvPacket != null) {
                        rcvPacket.recycle();
                    }
                }

                if (-- count < 0) {
                    break;
                }
            }

            // Reached after success or after the attempts run out. The catch also records end, so
            // the log shows how long a failed probe took.
            end = SystemClock.uptimeMillis();
        } catch (Throwable err) {
            if (verbose) {
                FileLogger.infoWithThrowable(hashCode() + " - probe udp from: " + serverName + " failed with error", err);
            }
            end = SystemClock.uptimeMillis();
        } finally {
            CloseHelper.closeQuietly(socket);
        }

        // Successes are always logged; failures only in verbose mode.
        if (verbose || connected) {
            FileLogger.info(hashCode() + " - probe udp from: " + serverName + " finish with connectivity result: " + connected + ", connect: " + (end - start));
        }
    }
}
