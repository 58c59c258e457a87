/*
 * Runs a staged search for idc servers through proxies, recording progress in cs.code and passing
 * it to notifyListener at each stage. It first submits pic-host tasks and the fetch service to
 * gather shadow configs into the shared ConnectionState. It then rebuilds the executor, merges IP
 * hosts, ping hosts and the plistEntries of every parsed shadow config into one shuffled list, and
 * searches that list for proxies. Once hasEnoughProxies passes, proxy tasks run, and an idc found
 * through them ends with status 2. Every exit calls abortAll, and all but the null-state exit
 * first set cs.status: -5, -6, or -2 whenever the network drops between stages.
 */
package ai.evroza.videochat;

import com.dalveno.library.configurations.ShadowConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONObject;

/**
 * Probes idc servers through proxies in background.
 */
public class BackgroundProxyProbe extends StagedProbe {
    protected BackgroundProxyProbe(ProbeContext context) {
        super(context);
    }

    @Override
    protected ProbeContext doProbe() {
        // context is the one object returned on every exit, so callers read the outcome from its
        // ConnectionState.
        ProbeContext context = this.result;
        ConnectionState cs = context.getResult();
        // A cleared result set leaves nowhere to record a status, so the probe only calls abortAll
        // and returns.
        if (cs == null) {
            FileLogger.info("bad state: result set is cleared");
            abortAll();
            return context;
        }

        FileLogger.info("now start probing idc servers - check proxy mode in background");

        cs.code = 0;
        // The connectivity check is repeated before each stage so a lost network ends the run with
        // -2 instead of waiting out the stage timeouts.
        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected to any network, abort probing - 0");
            cs.status = -2;
            abortAll();
            return context;
        }

        // make up a policy
        HttpPolicy policy = new HttpPolicy();
        // Unlike ProxyModeProbe, this policy keeps the default HttpPolicy timeouts rather than
        // scaling them by cs.ratio.
        policy.setProxyId(0);

        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected to any network, abort probing - 2");
            cs.status = -2;
            abortAll();
            return context;
        }
        // submit pic host to load shadow configs
        cs.code = 4;
        // Only pic hosts are submitted in this stage; ProxyModeProbe also submits web hosts.
        notifyListener(cs);

        // submit pic host
        boolean submittedWithProxyPic = submitHostTasks(HostConfig.getPicHosts(getFallbackHost()), true, policy);

        // check shadow config, start fetch service immediately if available
        boolean submittedWithProxyService = startFetchService();

        // if any task was submitted but still no shadow config results, wait for them
        if (submittedWithProxyPic || submittedWithProxyService) {
            if (!hasExternalResults(cs)) {
                // Waits up to 20000 ms, and only when a submission returned true and no external
                // result has arrived yet, so an early result skips the wait.
                waitForExternalResults(context, cs, 20000);
            }
        }

        // this is background job
        // if network lost, terminate immediately
        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected to any network, abort probing - 3");
            cs.status = -2;
            abortAll();
            return context;
        }

        if (!hasExternalResults(cs)) {
            // network seems connected, but still found no shadow config
            // we may still attempt with critical domains
            FileLogger.info("WARNING! it seems network is connected, but no shadow config loaded from network");
            // Missing shadow configs are not fatal here: status -4 and code 8 are reported, and
            // the run goes on to search IP and ping hosts alone.
            cs.status = -4;
            cs.code = 8;
            notifyListener(cs);
        }

        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected to any network, abort probing - 4");
            cs.status = -2;
            abortAll();
            return context;
        }

        // stage 5: search for possible proxies
        // and drop the pending tasks
        cs.code = 5;
        notifyListener(cs);
        // A fresh executor plus cleared queried hosts lets stage 5 query hosts that earlier stages
        // already tried.
        replaceExecutor(createExecutor());
        // reset all queried hosts set
        clearQueriedHosts();

        FileLogger.info("re-create thread pool for proxy probing");

        // tmp collects candidates in source order (IP hosts, then ping hosts, then each shadow
        // config's plistEntries) and keeps duplicates.
        ArrayList<String> tmp = new ArrayList<>();
        String[] ips = HostConfig.getIpHosts();
        if (ips != null && ips.length > 0) {
            Collections.addAll(tmp, ips);
        }
        String[] criticalList = HostConfig.pingHosts;
        if (criticalList != null && criticalList.length > 0) {
            Collections.addAll(tmp, criticalList);
        }
        if (!cs.readyQueue.isEmpty()) {
            // Locked because ExtConfigProbeTask appends to readyQueue under the same monitor; an
            // entry that fails to parse is logged and skipped without stopping the loop.
            synchronized (cs.readyQueue) {
                for (int i = 0; i < cs.readyQueue.size(); i++) {
                    JSONObject jo = cs.readyQueue.get(i);
                    ShadowConfig shadowConfig = null;
                    try {
                        shadowConfig = ShadowConfig.fromJsonObject(jo);
                    } catch (Throwable t) {
                        FileLogger.infoWithThrowable("failed to parse shadow config: " + jo, t);
                    }
                    if (shadowConfig != null) {
                        if (shadowConfig.plistEntries != null && !shadowConfig.plistEntries.isEmpty()) {
                            tmp.addAll(shadowConfig.plistEntries);
                        }
                    }
                }
            }
        }
        String[] array = tmp.toArray(new String[tmp.size()]);
        // shuffle this array
        if (array.length > 1) {
            Random r = HostConfig.random;
            if (r == null) {
                r = new Random();
            }
            // Holding the lock on the Random keeps the draws of this shuffle from interleaving
            // with other code that locks the same object.
            synchronized (r) {
                // Fisher-Yates shuffle: for length 3, i=2 swaps slot 2 with a random slot in 0..2,
                // then i=1 swaps slot 1 with slot 0 or 1, so each order is equally likely.
                for (int i = array.length - 1; i > 0; --i) {
                    int idx = r.nextInt(i + 1);
                    String tmp2 = array[idx];
                    array[idx] = array[i];
                    array[i] = tmp2;
                }
            }
        }

        AppContext.logArray("search for proxies: ", array);

        // submit all queries asynchronously
        submitSearchTasks(array);

        // now check the queries
        waitForProxyResults(context, cs, 25000);

        // Checked after the 25000 ms proxy wait; with too few proxies no later stage can run, so
        // the probe ends with status -5.
        if (!hasEnoughProxies(cs, false)) {
            FileLogger.info("stage 5 timeout with no proxy found. probe terminated since no more action can be applied");
            cs.status = -5;
            abortAll();
            return context;
        }

        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected to any network, abort probing - 6");
            cs.status = -2;
            abortAll();
            return context;
        }

        //start probing idc servers with proxy set
        cs.code = 6;
        notifyListener(cs);
        // With 5 or more sentQueue entries the executor is replaced again, which the log describes
        // as cancelling the still-pending search tasks before proxy tasks are submitted.
        if (cs.sentQueue.size() >= 5) {
            FileLogger.info("found enough proxies: " + cs.sentQueue.size() + ", now cancel all pending tasks");
            replaceExecutor(createExecutor());
            // reset all queried hosts set
            clearQueriedHosts();
        }

        // submit ims, webs and shadow probes
        submitProxyTasks(context, cs);

        // so now we will wait for idc list with proxy
        waitForIdcWithProxy(context, cs, 30000);
        // Checked after waiting up to 30000 ms for idc results through proxies; status 2 is the
        // only success status this method sets.
        if (hasIdcWithProxy(cs)) {
            cs.status = 2;
            abortAll();
            return context;
        }

        FileLogger.info("stage 6 timeout, continue ...");
        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("failed finally");
            cs.status = -2;
            abortAll();
            return context;
        }

        // also collect all thread results
        AppContext.logArray("collect idc results: " + cs.pendingQueue.size(), cs.pendingQueue.toArray(new JSONObject[cs.pendingQueue.size()]));
        // The queues are logged only on the failure path, just before status -6 is set.
        AppContext.logArray("collect external idc results: " + cs.readyQueue.size(), cs.readyQueue.toArray(new JSONObject[cs.readyQueue.size()]));
        AppContext.logArray("collect external connectivity results: " + cs.failedQueue.size(), cs.failedQueue.toArray(new JSONObject[cs.failedQueue.size()]));
        AppContext.logArray("collect idc with proxy results: " + cs.cachedQueue.size(), cs.cachedQueue.toArray(new JSONObject[cs.cachedQueue.size()]));

        //procedure failed at all
        cs.status = -6;
        abortAll();

        return context;
    }

    @Override
    protected boolean isTestMode() {
        // Returns true, as ProxyModeProbe does, while DirectModeProbe returns false.
        return true;
    }
}
