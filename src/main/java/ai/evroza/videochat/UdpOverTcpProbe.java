package ai.evroza.videochat;

import android.os.SystemClock;

import com.dalveno.library.configurations.ServerConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * UdpProbe over TCP: sends the same echo request as one UDP-over-TCP frame ([u16 length][datagram])
 * to the server's address and, when the echo comes back in a frame, appends "ip:port" to
 * reachableAddrs.
 */
public class UdpOverTcpProbe extends UdpProbe {

    public UdpOverTcpProbe(boolean verbose, String serverName, long peerId, CircularDeque<Runnable> runnables, CircularDeque<String> reachableAddrs) {
        super(verbose, serverName, peerId, runnables, reachableAddrs);
    }

    @Override
    void probe() {
        if (getStopped()) {
            return;
        }
        InetSocketAddress toServer = ServerConfig.resolveSocketAddress(serverName);
        if (toServer == null) {
            return;
        }
        long start = SystemClock.uptimeMillis();
        boolean connected = false;
        Socket socket = new Socket();
        try {
            socket.connect(toServer, 15000);
            socket.setSoTimeout(15000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            for (int attempt = 0; attempt < 4 && !connected && !getStopped(); attempt++) {
                long from = 0;
                synchronized (HostConfig.random) {
                    while (from <= 0) {
                        from = HostConfig.random.nextLong();
                    }
                }
                UsePacket sendUse = UsePacket.create();
                if (sendUse == null) {
                    return;
                }
                DataPacket sendPacket = DataPacket.obtainFromUsePacket(peerId, from, sendUse);
                sendPacket.forceEncrypt = true;
                EncodedPacket data = sendPacket.toBytes(false);
                sendPacket.recycle();
                out.writeShort(data.length);
                out.write(data.data, 0, data.length);
                out.flush();

                int len = in.readUnsignedShort();
                byte[] reply = new byte[len];
                in.readFully(reply);
                DataPacket rcvPacket = DataPacket.decodeAndParse(reply, 0, len);
                if (rcvPacket == null) {
                    continue;
                }
                try {
                    if (rcvPacket.fromId == from && rcvPacket.toId == peerId) {
                        TypedPacket body = rcvPacket.toTypedBody();
                        if (body instanceof UsePacket) {
                            UsePacket rcvUse = (UsePacket) body;
                            if (sendUse.type == rcvUse.type && sendUse.time == rcvUse.time
                                    && sendUse.uuid != null && sendUse.uuid.equals(rcvUse.uuid)) {
                                reachableAddrs.add(toServer.getAddress().getHostAddress() + ":" + toServer.getPort());
                                connected = true;
                            }
                        }
                    }
                } finally {
                    rcvPacket.recycle();
                }
            }
        } catch (Throwable t) {
            if (verbose) {
                FileLogger.infoWithThrowable(hashCode() + " - probe udp over tcp " + serverName + " failed", t);
            }
        } finally {
            try {
                socket.close();
            } catch (Throwable ignored) {
            }
        }
        if (verbose || connected) {
            FileLogger.info(hashCode() + " - probe udp over tcp " + serverName + ": " + connected + ", took " + (SystemClock.uptimeMillis() - start));
        }
    }
}
