package ai.evroza.videochat;

import org.json.JSONObject;

/**
 * Probes idc servers without a proxy, then prepares shadow configs for proxy probing.
 */
public class DirectModeProbe extends StagedProbe {
    /**
     * The constructor only hands the shared context to the base task; all probing happens in
     * doProbe.
     */
    public DirectModeProbe(ProbeContext context) {
        super(context);
    }

    @Override
    protected ProbeContext doProbe() {
        // Stage progress goes out through cs.code (0 to 4, then 8) and the outcome through
        // cs.status. Every exit path calls abortAll before returning the context.
        ProbeContext context = this.result;
        ConnectionState cs = context.getResult();
        if (cs == null) {
            FileLogger.info("bad state: result set is cleared");
            abortAll();
            return context;
        }

        cs.code = 0;
        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected to any network, abort probing - 0");
            cs.status = -2;
            abortAll();
            return context;
        }

        FileLogger.info("now start probing idc servers - check direct mode");

        // make up a policy
        final int timeout = (int) (10000 * cs.ratio);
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

        // submit all idc related tasks, not use proxy
        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected to any network, abort probing - 1");
            cs.status = -2;
            abortAll();
            return context;
        }

        // first: fetch custom domain idc (if available)
        cs.code = 1;
        notifyListener(cs);
        // The wait runs only when submitIdcTasks reports that something was queued, so an empty
        // host list costs no wait time. The stages wait 3 s, then 10 s, then 10 s.
        if (submitIdcTasks(HostConfig.getCustomHosts(), policy, false, null, -1)) {
            waitForHostResults(context, cs, 3000);
        }

        // first check: do we have any idc result
        if (checkIdcResults(cs)) {
            return context;
        }

        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected to any network, abort probing - 2");
            cs.status = -2;
            abortAll();
            return context;
        }

        //submit all the idc related tasks for non-use proxy
        cs.code = 2;
        notifyListener(cs);
        if (submitIdcTasks(HostConfig.getImHosts(), policy, false, null, -1)) {
            waitForHostResults(context, cs, 10000);
        }

        // secondary check: do we have any idc result
        if (checkIdcResults(cs)) {
            return context;
        }

        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected to any network, abort probing - 3");
            cs.status = -2;
            abortAll();
            return context;
        }

        // if not, submit fallback hosts with non-use proxy
        cs.code = 3;
        notifyListener(cs);
        if (submitIdcTasks(HostConfig.getFallbackHosts(), policy, false, null, -1)) {
            waitForHostResults(context, cs, 10000);
        }

        // check again
        if (checkIdcResults(cs)) {
            return context;
        }

        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected to any network, abort probing - 4");
            cs.status = -2;
            abortAll();
            return context;
        }

        // still not have idc: then try to prepare for proxy probing
        // we need shadow config for next stages to work
        // so now we need to submit pic hosts and web hosts
        cs.code = 4;
        notifyListener(cs);

        // submit pic host
        boolean submittedWithProxyPic = submitHostTasks(HostConfig.getPicHosts(getFallbackHost()), true, policy);

        // submit web host
        boolean submittedWithProxyWeb = submitHostTasks(HostConfig.getWebHosts(), false, policy);

        // check shadow config results, start fetch service immediately if available
        boolean submittedWithProxyService = startFetchService();

        // if any idc ready, goto unblock
        if (checkIdcResults(cs)) {
            return context;
        }

        // if any task was submitted but still no shadow config results, wait for them
        if (submittedWithProxyPic || submittedWithProxyWeb || submittedWithProxyService) {
            // The fetch service may already have delivered results, so the 20 s wait is skipped
            // when any are present.
            if (!hasExternalResults(cs)) {
                waitForExternalResults(context, cs, 20000);
            }
        }

        if (checkIdcResults(cs)) {
            return context;
        }

        // This exits with -3 only when there are no shadow configs and no multiple connectivity.
        if (!hasExternalResults(cs) && !hasMultipleConnectivity(cs)) {
            cs.status = -3;
            abortAll();
            return context;
        }

        // Status -4 and code 8 are only reported to the listener here. Probing continues, and the
        // status is overwritten below by -2 or -7.
        if (!hasExternalResults(cs)) {
            // network seems connected, but still found no shadow config
            FileLogger.info("WARNING! it seems network is connected, but no shadow config loaded from network");
            cs.status = -4;
            cs.code = 8;
            notifyListener(cs);
        }

        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("failed finally");
            cs.status = -2;
            abortAll();
            return context;
        }

        // also collect all thread results
        AppContext.logArray("collect idc results: " + cs.pendingQueue.size(), cs.pendingQueue.toArray(new JSONObject[cs.pendingQueue.size()]));
        AppContext.logArray("collect external idc results: " + cs.readyQueue.size(), cs.readyQueue.toArray(new JSONObject[cs.readyQueue.size()]));
        AppContext.logArray("collect external connectivity results: " + cs.failedQueue.size(), cs.failedQueue.toArray(new JSONObject[cs.failedQueue.size()]));
        AppContext.logArray("collect idc with proxy results: " + cs.cachedQueue.size(), cs.cachedQueue.toArray(new JSONObject[cs.cachedQueue.size()]));

        // no idc found in direct mode
        cs.status = -7;
        abortAll();
        return context;
    }

    @Override
    protected boolean isTestMode() {
        return false;
    }
}
