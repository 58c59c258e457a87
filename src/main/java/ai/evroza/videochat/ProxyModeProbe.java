/*
 * Searches for idc servers in proxy mode without a direct idc stage first. It submits pic and web
 * host tasks and the fetch service to gather shadow configs, and returns early whenever
 * checkIdcResults reports a result. Without external results or multiple connectivity it ends with
 * -3. Otherwise it rebuilds the executor, searches a shuffled list of IP hosts, ping hosts and
 * shadow config plistEntries for proxies, then runs proxy tasks. cs.status ends as 2 on success,
 * -2 on lost network, -5 with too few proxies, and -8 when the proxy stage finds no idc.
 */
package ai.evroza.videochat;

import com.dalveno.library.configurations.ShadowConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONObject;

/**
 * Probes idc servers through proxies.
 */
public class ProxyModeProbe extends StagedProbe {
    public ProxyModeProbe(ProbeContext context) {
        super(context);
    }

    @Override
    protected ProbeContext doProbe() {
        ProbeContext context = this.result;
        ConnectionState cs = context.getResult();
        if (cs == null) {
            FileLogger.info("bad state: result set is cleared");
            abortAll();
            return context;
        }

        FileLogger.info("now start probing idc servers - check proxy mode");

        cs.code = 0;
        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected to any network, abort probing - 0");
            cs.status = -2;
            abortAll();
            return context;
        }

        // make up a policy
        final int timeout = (int) (10000 * cs.ratio);
        // Read timeout scales with cs.ratio: ratio 1.5 gives (int)(10000 * 1.5) = 15000 ms.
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
            FileLogger.info("not connected to any network, abort probing - 4");
            cs.status = -2;
            abortAll();
            return context;
        }

        // submit pic and web hosts to load shadow configs
        cs.code = 4;
        // Stage 4 submits both pic and web hosts, where BackgroundProxyProbe submits pic hosts
        // only.
        notifyListener(cs);

        // submit pic host
        boolean submittedWithProxyPic = submitHostTasks(HostConfig.getPicHosts(getFallbackHost()), true, policy);

        // submit web host
        boolean submittedWithProxyWeb = submitHostTasks(HostConfig.getWebHosts(), false, policy);

        // check shadow config, start fetch service immediately if available
        boolean submittedWithProxyService = startFetchService();

        // if any idc ready, goto unblock
        if (checkIdcResults(cs)) {
            // When checkIdcResults returns true the method returns at once, without setting
            // cs.status or calling abortAll here.
            return context;
        }

        // if any task was submitted but still no shadow config results, wait for them
        if (submittedWithProxyPic || submittedWithProxyWeb || submittedWithProxyService) {
            if (!hasExternalResults(cs)) {
                // The 20000 ms wait is skipped when nothing was submitted or external results
                // already exist.
                waitForExternalResults(context, cs, 20000);
            }
        }

        // if any idc ready, goto unblock
        if (checkIdcResults(cs)) {
            return context;
        }

        // Only the case with neither shadow configs nor multiple connectivity is fatal (-3);
        // missing shadow configs alone fall through to the -4 warning, and stage 5 still runs.
        if (!hasExternalResults(cs) && !hasMultipleConnectivity(cs)) {
            cs.status = -3;
            abortAll();
            return context;
        }

        if (!hasExternalResults(cs)) {
            // network seems connected, but still found no shadow config
            // we may still attempt with critical domains
            FileLogger.info("WARNING! it seems network is connected, but no shadow config loaded from network");
            cs.status = -4;
            cs.code = 8;
            notifyListener(cs);
        }

        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected to any network, abort probing - 5");
            cs.status = -2;
            abortAll();
            return context;
        }

        // stage 5: search for possible proxies
        // and drop the pending tasks
        cs.code = 5;
        notifyListener(cs);
        // A fresh executor and cleared queried hosts let the proxy search reach hosts that earlier
        // stages already queried.
        replaceExecutor(createExecutor());
        // reset all queried hosts set
        clearQueriedHosts();

        FileLogger.info("re-create thread pool for proxy probing");

        // Candidates keep source order until the shuffle: IP hosts, ping hosts, then plistEntries
        // from each readyQueue entry that parses as a ShadowConfig; null or empty sources add
        // nothing.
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
            // readyQueue stays locked for the whole scan because ExtConfigProbeTask may still be
            // appending to it from worker threads.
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
            // A new Random is used only when HostConfig.random is null.
            Random r = HostConfig.random;
            if (r == null) {
                r = new Random();
            }
            synchronized (r) {
                // In-place Fisher-Yates shuffle: for 4 entries it makes 3 swaps (i = 3, 2, 1),
                // each with a slot drawn from 0..i.
                for (int i = array.length - 1; i > 0; --i) {
                    int idx = r.nextInt(i + 1);
                    String tmp2 = array[idx];
                    array[idx] = array[i];
                    array[i] = tmp2;
                }
            }
        }

        // The shuffled order is the order submitSearchTasks receives, so candidates are not
        // submitted grouped by source.
        AppContext.logArray("search for proxies: ", array);

        // submit all queries asynchronously
        submitSearchTasks(array);

        // now check the queries
        waitForProxyResults(context, cs, 25000);

        // After up to 25000 ms of waiting, too few proxies ends the run with -5, since no later
        // stage can proceed without them.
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
        // Five or more sentQueue entries count as enough; the log says replacing the executor
        // again cancels the remaining search tasks before proxy tasks are submitted.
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
        // Checked after waiting up to 30000 ms for idc results through proxies; success sets
        // status 2 and calls abortAll.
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
        // Queue sizes and contents are logged only when the proxy stage ends without an idc.
        AppContext.logArray("collect external idc results: " + cs.readyQueue.size(), cs.readyQueue.toArray(new JSONObject[cs.readyQueue.size()]));
        AppContext.logArray("collect external connectivity results: " + cs.failedQueue.size(), cs.failedQueue.toArray(new JSONObject[cs.failedQueue.size()]));
        AppContext.logArray("collect idc with proxy results: " + cs.cachedQueue.size(), cs.cachedQueue.toArray(new JSONObject[cs.cachedQueue.size()]));

        //procedure failed at all
        cs.status = -8;
        // -8 marks the final failure here, where BackgroundProxyProbe uses -6 at the same point.
        abortAll();

        return context;
    }

    @Override
    protected boolean isTestMode() {
        // Returns true, as BackgroundProxyProbe does.
        return true;
    }
}
