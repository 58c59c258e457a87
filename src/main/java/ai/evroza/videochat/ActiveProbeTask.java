package ai.evroza.videochat;

import com.dalveno.library.configurations.ShadowConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * Full probe: stages 1-3 probe hosts directly, stage 4 loads external config, stage 5 searches for
 * proxies and stage 6 probes through them. Each stage publishes its code and returns as soon as
 * checkIdcResults finds a direct result.
 */
public class ActiveProbeTask extends StagedProbe {
    public ActiveProbeTask(ProbeContext result) {
        super(result);
    }

    @Override
    protected ProbeContext doProbe() {
        ProbeContext result = this.result;
        ConnectionState state = result.getResult();
        if (state == null) {
            FileLogger.info("bad state: result set is cleared");

            abortAll();
            return result;
        }
        FileLogger.info("now start probing idc servers - check mode in bootstrap");

        state.code = 0;
        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected to any network, abort probing - 0");
            state.status = -2;
            abortAll();
            return result;
        }

        // The timeout is scaled by the state ratio, for example a ratio of 1.5 gives 15000.
        final int timeout = (int) (state.ratio * 10000);
        HttpPolicy policy = new HttpPolicy() {
            @Override
            public int getReadTimeout() {
                return timeout;
            }

            @Override
            public int getRetryCount() {
                return timeout;
            }
        };
        policy.setProxyId(0);

        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected to any network, abort probing - 1");
            state.status = -2;
            abortAll();
            return result;
        }

        state.code = 1;
        notifyListener(state);
        if (submitIdcTasks(HostConfig.getCustomHosts(), policy, true, null, -1)) {
            waitForHostResults(result, state, 3000);
        }
        if (checkIdcResults(state)) {
            return result;
        }

        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected to any network, abort probing - 2");
            state.status = -2;
            abortAll();
            return result;
        }

        state.code = 2;
        notifyListener(state);
        if (submitIdcTasks(HostConfig.getImHosts(), policy, true, null, -1)) {
            waitForHostResults(result, state, 10000);
        }
        if (checkIdcResults(state)) {
            return result;
        }

        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected to any network, abort probing - 3");
            state.status = -2;
            abortAll();
            return result;
        }

        state.code = 3;
        notifyListener(state);
        if (submitIdcTasks(HostConfig.getFallbackHosts(), policy, true, null, -1)) {
            waitForHostResults(result, state, 10000);
        }
        if (checkIdcResults(state)) {
            return result;
        }

        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected to any network, abort probing - 4");
            state.status = -2;
            abortAll();
            return result;
        }

        state.code = 4;
        notifyListener(state);
        boolean picSent = submitHostTasks(HostConfig.getPicHosts(getFallbackHost()), true, policy);
        boolean webSent = submitHostTasks(HostConfig.getWebHosts(), false, policy);
        boolean svcStarted = startFetchService();

        if (checkIdcResults(state)) {
            return result;
        }

        // Waits only when at least one request that can produce external config went out and none
        // has arrived yet.
        if ((picSent || webSent || svcStarted) && !hasExternalResults(state)) {
            waitForExternalResults(result, state, 20000);
        }
        if (checkIdcResults(state)) {
            return result;
        }

        // With no external config and at most one connectivity result, the probe gives up with -3.
        if (!hasExternalResults(state) && !hasMultipleConnectivity(state)) {
            state.status = -3;
            abortAll();
            return result;
        }

        // Connectivity without config is not fatal. The status is set to -4 with code 8, and the
        // proxy search still runs on the built-in lists.
        if (!hasExternalResults(state)) {
            FileLogger.info("WARNING! it seems network is connected, but no shadow config loaded from network");
            state.status = -4;
            state.code = 8;
            notifyListener(state);
        }

        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected to any network, abort probing - 5");
            state.status = -2;
            abortAll();
            return result;
        }

        state.code = 5;
        notifyListener(state);
        // A fresh executor cancels leftover tasks from stages 1-4. Clearing hosts lets proxy hosts
        // that overlap earlier lists still be probed.
        replaceExecutor(createExecutor());
        clearQueriedHosts();
        FileLogger.info("re-create thread pool for proxy probing");

        List<String> proxies = new ArrayList<>();
        String[] backups = HostConfig.getIpHosts();
        if (backups != null && backups.length > 0) {
            Collections.addAll(proxies, backups);
        }
        backups = HostConfig.pingHosts;
        if (backups != null && backups.length > 0) {
            Collections.addAll(proxies, backups);
        }
        // Every config that parses adds its plist entries as proxy candidates. A config that fails
        // to parse is logged and skipped.
        if (!state.readyQueue.isEmpty()) {
            synchronized (state.readyQueue) {
                for (int i=0; i<state.readyQueue.size(); ++i) {
                    JSONObject conf = state.readyQueue.get(i);
                    ShadowConfig scf = null;
                    try {
                        scf = ShadowConfig.fromJsonObject(conf);
                    } catch (Throwable e) {
                        FileLogger.infoWithThrowable("failed to parse shadow config: " + conf, e);
                    }
                    if (scf != null && scf.plistEntries != null && !scf.plistEntries.isEmpty()) {
                        proxies.addAll(scf.plistEntries);
                    }
                }
            }
        }
        backups = proxies.toArray(new String[proxies.size()]);
        // Fisher-Yates shuffle, so the search order differs between runs. It is synchronized
        // because the Random may be shared, and lists of 0 or 1 entries are left as they are.
        if (backups.length > 1) {
            Random rand = HostConfig.random != null ? HostConfig.random : new Random();
            synchronized (rand) {
                for (int i=backups.length-1; i>0; --i) {
                    int random = rand.nextInt(i+1);
                    String tmp = backups[random];
                    backups[random] = backups[i];
                    backups[i] = tmp;
                }
            }
        }

        AppContext.logArray("search for proxies: ", backups);
        submitSearchTasks(backups);

        waitForProxyResults(result, state, 25000);

        if (!hasEnoughProxies(state, false)) {
            FileLogger.info("stage 5 timeout with no proxy found. probe terminated since no more action can be applied");

            state.status = -5;
            abortAll();
            return result;
        }

        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected to any network, abort probing - 6");

            state.status = -2;
            abortAll();
            return result;
        }

        state.code = 6;
        notifyListener(state);

        if (state.sentQueue.size() >= 5) {
            FileLogger.info("found enough proxies: " + state.sentQueue.size() + ", now cancel all pending tasks");
            replaceExecutor(createExecutor());
            clearQueriedHosts();
        }
        submitProxyTasks(result, state);
        waitForIdcWithProxy(result, state, 30000);

        if (hasIdcWithProxy(state)) {
            state.status = 2;

            abortAll();
            return result;
        }

        FileLogger.info("stage 6 timeout, continue ...");

        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("failed finally");
            state.status = -2;
            abortAll();
            return result;
        }

        AppContext.logArray("collect idc results: " + state.pendingQueue.size(),
                state.pendingQueue.toArray(new JSONObject[state.pendingQueue.size()]));
        AppContext.logArray("collect external idc results: " + state.readyQueue.size(),
                state.readyQueue.toArray(new JSONObject[state.readyQueue.size()]));
        AppContext.logArray("collect external connectivity results: " + state.failedQueue.size(),
                state.failedQueue.toArray(new JSONObject[state.failedQueue.size()]));
        AppContext.logArray("collect idc with proxy results: " + state.cachedQueue.size(),
                state.cachedQueue.toArray(new JSONObject[state.cachedQueue.size()]));

        // no results found for states up to now
        state.status = -6;

        abortAll();
        return result;
    }

    @Override
    protected boolean isTestMode() {
        return true;
    }
}
