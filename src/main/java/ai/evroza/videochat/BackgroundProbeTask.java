package ai.evroza.videochat;

import org.json.JSONObject;

/**
 * Direct-only probe: stages 1-4 with no proxy search. Stages 1 and 2 pass the secure flag as
 * false, and stage 4 uses only the pic hosts. When no direct result is found, the status ends as
 * -7.
 */
public class BackgroundProbeTask extends StagedProbe {
    public BackgroundProbeTask(ProbeContext result) {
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
        FileLogger.info("now start probing idc servers - check direct mode in background");

        state.code = 0;
        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected to any network, abort probing - 0");
            state.status = -2;
            abortAll();
            return result;
        }

        // The default policy, unlike the ratio-scaled timeout of the active probe.
        HttpPolicy policy = new HttpPolicy();
        policy.setProxyId(0);

        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected to any network, abort probing - 1");
            state.status = -2;
            abortAll();
            return result;
        }

        state.code = 1;
        notifyListener(state);
        if (submitIdcTasks(HostConfig.getCustomHosts(), policy, false, null, -1)) {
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
        if (submitIdcTasks(HostConfig.getImHosts(), policy, false, null, -1)) {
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
        // force to indicate parsing as json document
        boolean picSent = submitHostTasks(HostConfig.getPicHosts(getFallbackHost()), true, policy);
        // The same config key is used as in the active probe, so a reply is matched by
        // applyRemoteConfig either way.
        boolean svcStarted = startFetchService();

        if (checkIdcResults(state)) {
            return result;
        }

        if ((picSent || svcStarted) && !hasExternalResults(state)) {
            waitForExternalResults(result, state, 20000);
        }
        if (checkIdcResults(state)) {
            return result;
        }

        // There is no -3 exit here. Missing config only sets the -4 warning before the final -7.
        if (!hasExternalResults(state)) {
            FileLogger.info("WARNING! it seems network is connected, but no shadow config loaded from network");
            state.status = -4;
            state.code = 8;
            notifyListener(state);
        }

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

        state.status = -7;
        abortAll();
        return result;
    }

    @Override
    protected boolean isTestMode() {
        return false;
    }
}
