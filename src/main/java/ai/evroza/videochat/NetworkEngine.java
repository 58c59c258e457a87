/*
 * Defines the operations of the network channel engine: login, ports, proxy, mode, start and stop,
 * state queries and sending packets. There is one process-wide instance, a UdpChannelManager
 * created when the class loads. The concrete methods forward to abstract ones: connect with three
 * arguments passes a timeout of 1, and send and recordSentBytes delegate as written.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.LoginEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class NetworkEngine {
    public static boolean udpEnabled;
    static Boolean udpOverTcpFlag;

    static String setUdpOverTcpAction = "dalveno.action.ACTION_SET_UDP_OVER_TCP";
    /**
     * Created at class load; getInstance always returns this same object.
     */
    static NetworkEngine instance = new UdpChannelManager();

    public static synchronized NetworkEngine getInstance() {
        return instance;
    }

    public abstract boolean register(TcpChannelThread channel);
    @Deprecated
    public abstract boolean attachSocket(Socket sock, DataInputStream in, DataOutputStream out);

    public abstract boolean hasFeature(int flag);
    public abstract void setNetworkFlags(boolean online, boolean tcpConnected);
    public abstract void updateStats(ChannelStats info);

    public abstract void setEnabled(boolean enabled);
    public abstract void setPorts(int[] portlist);
    public abstract void setLoginListener(ParamConverter<Boolean, String> listener);
    public abstract void setLogoutListener(ParamConverter<Boolean, String> listener);
    public abstract void setProxy(boolean enabled, String host);
    public abstract void setMode(int mode);
    public abstract void setTimeout(int timeout);
    public abstract void login(LoginEntry entry);
    public abstract void reset();

    public abstract void stop();
    public abstract void release();

    public abstract void start2();

    public abstract String[] getServers();
    public abstract String getVersion();
    public abstract int getState();
    public abstract boolean isOnline();
    public abstract boolean isLoggedIn();
    public abstract boolean isRunning();

    /**
     * Same as the four-argument connect with timeout 1.
     */
    public int connect(int callid, InetSocketAddress remote, DataPacket packet) {
        return connect(callid, remote, packet, 1);
    }

    public abstract int connect(int callid, InetSocketAddress remote, DataPacket packet, int timeout);

    /** connect under the name the video session uses: queue dp for to with the given send priority. */
    public int send(int priority, InetSocketAddress remote, DataPacket packet) {
        return connect(priority, remote, packet);
    }

    /** Counts bytes sent over push for the channel stats (setTimeout records them, see UdpChannelManager). */
    public void recordSentBytes(int bytes) {
        setTimeout(bytes);
    }
}
