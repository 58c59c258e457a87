/*
 * Tries one TCP connection to a target resolved by ServerConfig. On success it returns a
 * ProbeResult holding the open socket and the target; any failure yields null. The class is a
 * Callable so it can be submitted to an executor, and call just runs probe. setLogging and
 * setLowPriority only take effect if called before the probe runs.
 */
package ai.evroza.videochat;

import android.os.SystemClock;

import com.dalveno.library.configurations.ServerConfig;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

public class PushProbe implements Callable {

    final String target;

    @Override
    public Object call() {
        return probe();
    }

    public PushProbe(final String target) {
        this.target = target;
    }

    private boolean logging = false;

    public void setLogging(boolean enable) {
        this.logging = enable;
    }

    private boolean lowPriority = false;

    public void setLowPriority(boolean enable) {
        this.lowPriority = enable;
    }

    /**
     * Catches any Throwable so the running thread gets null instead of an exception. The start and
     * stop log lines appear only when logging is on.
     */
    public ProbeResult probe() {
        try {
            if (this.logging)
                FileLogger.info(hashCode() + " - " + "probe push " + target + " started");
            return connect();

        } catch (Throwable any) {
            if (this.logging)
                FileLogger.infoWithThrowable(hashCode() + " - " + "failed to run push probe thread", any);
        } finally {
            if (this.logging)
                FileLogger.info(hashCode() + " - " + "probe push " + target + " stopped");
        }
        return null;
    }

    private ProbeResult connect() {
        final InetSocketAddress address = ServerConfig.resolveSocketAddress(target);
        // Unresolvable targets are logged whether or not logging is enabled.
        if (address == null) {
            FileLogger.info("bad inetsocket: " + target + ", " + address);
            return null;
        }
        if (this.logging)
            FileLogger.info(hashCode() + " - " + "probe push from: " + target + ", connecting to: " + address);
        ProbeResult pr = null;
        long connect = -1;
        try {
            connect = SystemClock.uptimeMillis();
            Socket socket = new Socket();
            socket.setKeepAlive(true);
            // 1024*256 gives 262144-byte receive and send buffers.
            socket.setReceiveBufferSize(1024*256);
            socket.setSendBufferSize(1024*256);
            socket.setSoTimeout(881999);
            if (this.lowPriority)
                socket.setTrafficClass(4);
            // standard 15sec
            if (NetworkMonitor.isCached2G()) {
                // The connect timeout is 30 s when NetworkMonitor reports cached 2G, instead of
                // the usual 15 s.
                socket.connect(address, 30 * 1000);
            } else {
                socket.connect(address, 15 * 1000);
            }
            if (socket.isConnected()) {
                // good connection
                pr = new ProbeResult();
                // The ProbeResult takes the connected socket, which the caller then owns and must
                // close.
                pr.socket = socket;
                pr.host = target;
                return pr;
            }
        } catch (Throwable ignored) {
            if (this.logging)
                ;
        } finally {
            // This finally block also runs on success, but pr is then non-null, so only failed
            // attempts are logged, with the milliseconds elapsed since the connect started.
            long connected = SystemClock.uptimeMillis();
            // only a failed probe is reported
            if (pr == null)
                FileLogger.info(hashCode() + " - " + "probe push from: "
                        + target
                        + " finish with connectivity"
                        + " result: " + false
                        + ", connect: " + (connected - connect));
        }
        return null;
    }
}
