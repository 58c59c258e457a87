/*
 * Checks whether the host:port in the step's url accepts a TCP connection. It splits the url,
 * resolves the host, connects a plain socket with a 15-second limit, and times resolution and
 * connection separately. On success a JSON record is offered to the shared state's sentQueue. On
 * failure nothing is recorded, and the error is logged only in debug mode. execute swallows any
 * error and always removes the step from its parent, if one is set.
 */
package ai.evroza.videochat;

import android.os.SystemClock;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

public class ProbeProxyTask extends ProbeStep {

    protected ProbeProxyTask(ProbeContext probeContext, StagedProbe p) {
        super(probeContext, p);
    }

    private void probeConnectivity() {

        if (isCancelled()) {
            return;
        }

        // step 1: parse url
        String host = null;
        int port = 0;
        // Splits at the first colon. "h:8080" gives 8080; a url with no colon, or an empty,
        // non-numeric or non-positive port, gives 443.
        int index = getUrl().indexOf(':');
        if (index < 0) {
            host = getUrl();
        }
        else {
            host = getUrl().substring(0, index);
            String s = getUrl().substring(index + 1);

            if (!TextUtils.isEmpty(s)) {
                try {
                    port = Integer.parseInt(s);
                    if (port <= 0) {
                        port = 0;
                    }
                }
                catch (Throwable e) {
                    port = 0;
                }
            }
        }
        if (port <= 0) {
            port = 443;
        }
        if (isDebug())
            Logger.info(hashCode() + " - probe proxy from: " + getUrl() + ", connecting to: " + host + ":" + port);

        // step 2: connect and record
        Socket socket = null;
        long t_resolve = -1L;
        long t_connect = -1L;
        long t_start = -1L;
        boolean result = false;
        try {
            // uptimeMillis is monotonic, so wall-clock changes cannot distort the measured
            // durations.
            t_start = SystemClock.uptimeMillis();

            // step 2.1 resolve inet address
            InetAddress inetAddress = InetAddress.getByName(host);
            InetSocketAddress currentInetAddress = new InetSocketAddress(inetAddress, port);
            t_resolve = SystemClock.uptimeMillis();

            socket = new Socket();
            socket.setSoTimeout(15000);
            // 15000 ms bounds the connect and any later read. connect either completes or throws,
            // so result is true only after a finished connection.
            socket.connect(currentInetAddress, 15000);
            result = socket.isConnected();
            t_connect = SystemClock.uptimeMillis();
        }
        catch (Throwable t) {
            result = false;

            if (isDebug()) {
                Logger.info(hashCode() + " - probe proxy from: " + getUrl() + ", (parsed as: " + host + ":" + port + ") failed with error", t);
            }
        }
        finally {
            if (null != socket) {
                // The socket exists only to test reachability, so it is closed on every path.
                AppContext.closeQuietly(socket);
            }
        }

        if (result) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("_ts", System.currentTimeMillis());
                jo.put("_host", host);
                jo.put("_port", port);
                // Durations are in ms: start 100, resolved 130 and connected 180 give _resolve 30
                // and _connect 50. _ts is wall-clock time.
                jo.put("_resolve", t_resolve - t_start);
                jo.put("_connect", t_connect - t_resolve);
            }
            catch (Throwable e) {
                // A failed put leaves a partial record, which is still queued.
                ;
            }
            if (null != this.result && null != this.result.getResult()) {
                ConnectionState connectionState = this.result.getResult();
                // The record is offered while holding the queue's monitor, the same way other
                // steps guard the shared queues.
                synchronized (connectionState.sentQueue) {
                    connectionState.sentQueue.offer(jo);
                }
            }
        }
        if (isDebug())
            Logger.info(hashCode() + " - probe proxy from: " + getUrl() + " finish with connectivity result: " + result + ", resolve: " + (t_resolve - t_start) + ", conncet: " + (t_connect - t_resolve));
    }

    @Override
    public void execute() {

        try {
            if (isDebug())
                Logger.info(hashCode() + " - probe proxy " + getUrl() + " started");
            probeConnectivity();
        }
        catch (Throwable t) {
            if (isDebug())
                Logger.info(hashCode() + " - failed to run proxy probe thread", t);
        }
        finally {
            if (isDebug())
                Logger.info(hashCode() + " - probe proxy " + getUrl() + " stopped");
            if (null != parent) {
                parent.removeTask(this);
            }
        }
    }
}
