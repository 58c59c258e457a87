package ai.evroza.videochat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.dalveno.library.configurations.ServerConfig;

import java.net.InetSocketAddress;

/**
 * Chooses the media path of the current call: the UDP relay server the call names (or the test
 * server set from the debug settings), and the peer address once one is known. No peer-to-peer
 * hole punching is done here, so media goes through the relay, or over push while no relay is
 * resolved. The debug broadcasts force push-only or relay-only media.
 */
public class UdpTunnelManager {
    public static final String forcePushUdpAction = "dalveno.actions.FORCE_PUSH_UDP";
    public static final String forceUdpServerAction = "dalveno.actions.FORCE_UDP_SERVER";

    private static UdpTunnelManager instance;

    private String tunnelId;
    private int mode;
    private CircularDeque<String> servers;
    private volatile InetSocketAddress udpServerAddress;
    private volatile InetSocketAddress udpPeerAddress;
    private volatile InetSocketAddress tcpAddress;
    private boolean testServerApplied;
    private String testServer;
    private boolean pushOnly;
    private volatile NetworkStats lastQuality;

    public static synchronized UdpTunnelManager getInstance() {
        if (instance == null) {
            instance = new UdpTunnelManager();
            instance.registerDebugReceiver();
        }
        return instance;
    }

    private void registerDebugReceiver() {
        Context context = AppContext.getContext();
        if (context == null) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(forcePushUdpAction);
        filter.addAction(forceUdpServerAction);
        try {
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    synchronized (UdpTunnelManager.this) {
                        pushOnly = forcePushUdpAction.equals(intent.getAction());
                        udpPeerAddress = null;
                        resolve();
                    }
                    FileLogger.info("udp tunnel: " + intent.getAction() + ", server: " + udpServerAddress);
                }
            }, filter);
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("unable to register tunnel debug receiver", t);
        }
    }

    /** mode 1: the single relay the server named; mode 2: the relay list from the peer's options. */
    public synchronized void startTunnel(int mode, String tunnelId, CircularDeque<String> servers) {
        this.mode = mode;
        this.tunnelId = tunnelId;
        this.servers = servers;
        this.udpPeerAddress = null;
        resolve();
        FileLogger.info("start tunnel " + tunnelId + " mode " + mode + ": server " + udpServerAddress);
    }

    public synchronized void stopTunnel(String tunnelId) {
        if (tunnelId != null && this.tunnelId != null && !tunnelId.equals(this.tunnelId)) {
            return;
        }
        this.tunnelId = null;
        this.servers = null;
        this.udpServerAddress = null;
        this.udpPeerAddress = null;
        this.tcpAddress = null;
    }

    public synchronized void onCallAccepted(String sessionId) {
        if (udpServerAddress == null && servers != null) {
            resolve();
        }
    }

    public synchronized void applyTestServer(boolean apply, String server) {
        testServerApplied = apply && !TextUtils.isEmpty(server);
        testServer = server;
        if (tunnelId != null) resolve();
    }

    public synchronized void reprobe(boolean server, boolean peer) {
        if (peer) udpPeerAddress = null;
        if (server) resolve();
    }

    public synchronized void onNetworkChanged() {
        udpPeerAddress = null;
        if (tunnelId != null) resolve();
    }

    public void onNetworkQuality(NetworkStats stats) {
        lastQuality = stats;
    }

    public InetSocketAddress getUdpServerAddress() {
        return udpServerAddress;
    }

    public InetSocketAddress getUdpPeerAddress() {
        return udpPeerAddress;
    }

    /** The relay's address also serves UDP over TCP. */
    public InetSocketAddress getTcpAddress() {
        return tcpAddress;
    }

    private void resolve() {
        InetSocketAddress found = null;
        if (!pushOnly) {
            if (testServerApplied) {
                found = ServerConfig.resolveSocketAddress(testServer);
            }
            CircularDeque<String> list = servers;
            for (int i = 0; found == null && list != null && i < list.size(); i++) {
                String s = list.get(i);
                if (!TextUtils.isEmpty(s)) {
                    found = ServerConfig.resolveSocketAddress(s);
                }
            }
            if (found == null && tunnelId != null) {
                found = ServerConfig.getInstance().getUdpSocketAddress();
            }
        }
        udpServerAddress = found;
        tcpAddress = found;
    }
}
