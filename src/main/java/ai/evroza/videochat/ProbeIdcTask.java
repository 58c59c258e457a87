/*
 * Probes API hosts through a local proxy reached over a Binder. execute looks up the proxy service
 * and reads its state as a proxy id. probeWithProxy then points the proxy at the host and port
 * parsed from the proxy host string. It tries each non-empty host from HostConfig.getApiHosts in
 * order, running an IdcProbeTask on the current thread with its own fresh ProbeContext. The first
 * host that yields pending results has them copied into the shared state's cachedQueue, and the
 * loop ends.
 */
package ai.evroza.videochat;

import android.os.RemoteException;
import android.text.TextUtils;

import org.json.JSONObject;

public class ProbeIdcTask extends ProbeStep {

    protected ProbeIdcTask(ProbeContext probeContext, StagedProbe p) {
        super(probeContext, p);
    }

    /**
     * Callback handed to every IdcProbeTask. Both values scale this step's weight and are
     * truncated to int: a weight of 0.5 gives 5000.
     */
    final DeviceId probeCallback = new DeviceId() {

        @Override
        public int getReadTimeout() {
            return (int)(ProbeIdcTask.this.getWeight() * 10000.0F);
        }

        @Override
        public int getRetryCount() {
            return (int)(ProbeIdcTask.this.getWeight() * 10000.0F);
        }
    };

    private void probeWithProxy(int proxyId, DalvenoProxy dalvenoProxy) {

        if (isCancelled()) {
            return;
        }

        // step 1: parse url
        String host = null;
        int port = 0;
        // Splits at the first colon. "h:8443" gives port 8443, while "h", "h:", "h:abc" and "h:-1"
        // all fall back to 443.
        int index = getProxyHost().indexOf(':');
        if (index < 0) {
            host = getProxyHost();
        }
        else {
            host = getProxyHost().substring(0, index);
            String s = getProxyHost().substring(index + 1);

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
        if (isDebug()) {
            Logger.info(hashCode() + " - probe idc with proxy from: " + getProxyHost() +
                    ", connecting to: " + host + ":" + port + " using: " + proxyId);
        }

        try {
            dalvenoProxy.applyOption(proxyId, host, port);
        }
        catch (Throwable t) {
            // A failure to configure the proxy is only logged; the hosts are still probed.
            if (isDebug()) {
                Logger.info(hashCode() + " - probe idc with proxy failed to set expected proxy host", t);
            }
        }

        // step 2: connect and record
        probeCallback.setProxyId(proxyId);
        // Hosts are tried one after another, and each run blocks until it ends, so every failing
        // host adds its full probe time before the next is tried.
        for (final String url : HostConfig.getApiHosts()) {

            if (TextUtils.isEmpty(url)) {
                continue;
            }

            if (isCancelled()) {
                return;
            }

            // A fresh context per host keeps one host's results apart from another's; only a
            // successful run is copied into this step's shared state.
            final ProbeContext probeContext = new ProbeContext(new ConnectionState());
            IdcProbeTask idcTask = new IdcProbeTask(probeContext, null);
            idcTask.setDebug(isDebug());
            idcTask.setUrl(url);
            idcTask.setCountryCode(getCountryCode());
            idcTask.setToken(getToken());
            idcTask.setRegion(getRegion());
            idcTask.setCallback(probeCallback);
            idcTask.setSecure(isSecure());
            idcTask.setProxyHost(host);
            idcTask.setProxyPort(port);
            idcTask.run();

            // Success means the run left at least one entry in its pendingQueue. Every entry is
            // appended to the shared cachedQueue while holding that queue's monitor.
            if (probeContext.getResult().pendingQueue.size() > 0) {

                if (null != result && null != result.getResult()) {
                    ConnectionState connectionState = result.getResult();
                    synchronized (connectionState.cachedQueue) {
                        for (int idx = 0; idx < probeContext.getResult().pendingQueue.size(); ++ idx) {
                            connectionState.cachedQueue.add(probeContext.getResult().pendingQueue.get(idx));
                        }
                    }
                }
                if (isDebug()) {
                    JSONObject jo0 = probeContext.getResult().pendingQueue.get(0);
                    String idc = jo0 == null ? "==Empty==" : jo0.optString("_idc");
                    Logger.info(hashCode() + " - probe idc with proxy from: " + getProxyHost() +
                            " finish with connectivity result: true, host: " + idc + ", use cache: " + isSecure());
                }
                // Stops at the first host that succeeds, so later hosts are not tried.
                return;
            }

            if (isDebug()) {
                Logger.info(hashCode() + " - probe idc with proxy from: " + getProxyHost() +
                        " failed  with host: " + url + ", == miss final host ==, use cache: " + isSecure());
            }
        }
    }

    @Override
    public void execute() {

        // Starts at -1 so the finally block skips the release call when the lookup or getState
        // throws.
        int proxyId = -1;
        DalvenoProxy dalvenoProxy = null;
        try {
            if (isDebug())
                Logger.info(hashCode() + " - probe idc with proxy " + getProxyHost() + " started");
            dalvenoProxy = DalvenoProxy.Stub.asInterface(BinderLookup.getBinder("dalveno.proxy"));
            proxyId = dalvenoProxy.getState();
            // States below 2 end the probe before any host is tried; the finally block still runs.
            if (proxyId < 2 || null == dalvenoProxy) {
                Logger.info("bad proxy state: " + proxyId + ", " + dalvenoProxy);
                return;
            }
            probeWithProxy(proxyId, dalvenoProxy);
        }
        catch (Throwable t) {
            if (isDebug())
                Logger.info(hashCode() + " - failed to run idc with proxy probe thread", t);
        }
        finally {
            if (isDebug())
                Logger.info(hashCode() + " - probe idc with proxy " + getProxyHost() + " stopped");
            // release proxy
            if (proxyId > 0 && null != dalvenoProxy) {
                try {
                    dalvenoProxy.isActive(proxyId);
                }
                catch (RemoteException e) {
                    Logger.info("failed to release local proxy: " + proxyId);
                }
            }
            // The parent stops tracking this step whatever the outcome.
            if (null != parent) {
                parent.removeTask(this);
            }
        }
    }
}
