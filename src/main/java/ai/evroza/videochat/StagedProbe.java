package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for a staged connectivity probe. Subclasses drive the stages in doProbe, and this class
 * owns the task list, the executor running the tasks, host de-duplication and the wait/notify
 * helpers over the ProbeContext queues.
 */
public abstract class StagedProbe {


    /**
     * Hosts already handed to a task since the last clearQueriedHosts. The submit helpers skip
     * these hosts, so a repeated list yields no new tasks.
     */
    private final HashSet<String> queriedHosts = new HashSet<>();
    /**
     * The monitor of this list also guards finished, terminated and the executor swap. Tasks stay
     * listed until removeTask, even after they are cancelled.
     */
    private final CircularDeque<ProbeStep> tasks = new CircularDeque<>(8);
    /**
     * Set by abortAll. Once true, submitTask drops every further task.
     */
    private boolean finished = false;

    protected final ProbeContext result;
    private String primaryHost;
    private String fallbackHost;
    private boolean enabled = false;
    private PushSessionManager listener;
    private TaskExecutor executor;
    /**
     * -1 means unset, so getCountryCode falls back to the SIM and network lookups.
     */
    private int countryCode = -1;
    private String configKey = null;
    /**
     * The number of sentQueue entries that hasEnoughProxies(state, true) requires.
     */
    private int parallelism = 1;

    /**
     * Once set, replaceExecutor does nothing, probe returns at once and abortAll no longer reports
     * finishProbe.
     */
    private boolean terminated = false;
    protected String testServer = null;

    protected StagedProbe(ProbeContext result) {
        this.result = result;
        // Runs during construction, before any subclass field is set, so an overriding
        // createExecutor must not read subclass state. The executor is still null here, so nothing
        // is shut down.
        this.replaceExecutor(createExecutor());
    }

    public void setPrimaryHost(String host) {
        this.primaryHost = host;
    }

    public String getPrimaryHost() {
        return this.primaryHost;
    }

    public ProbeContext getResult() {
        return result;
    }

    public void setFallbackHost(String host) {
        this.fallbackHost = host;
    }

    protected String getFallbackHost() {
        return this.fallbackHost;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected boolean isEnabled() {
        return this.enabled;
    }

    public void setCountryCode(int code) {
        this.countryCode = code;
    }

    public void setListener(PushSessionManager listener) {
        this.listener = listener;
    }

    protected void notifyListener(ConnectionState state) {
        PushSessionManager listener = this.listener;
        if (listener != null) {
            listener.publishProbeStatus(state);
        }
    }

    public void setTestServer(String url) {
        this.testServer = url;
    }

    /**
     * Accepts a config only while running and only under the key issued by generateConfigKey.
     * Replies with no key or another key are refused. False is also returned for empty or
     * unparsable JSON and when the result state is null.
     */
    public boolean applyRemoteConfig(String configKey, String json) {
        if (!isRunning()) {
            return false;
        }
        if (this.configKey == null || !this.configKey.equals(configKey)) {
            return false;
        }
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        JSONObject conf = null;
        try {
            conf = new JSONObject(json);
        } catch (JSONException e1) {
            FileLogger.info("Bad remote config : " + json);
        }
        if (conf != null) {
            ConnectionState state = this.result.getResult();
            if (state != null) {
                // Appending under the queue's monitor and then waking connect waiters lets a stage
                // 4 wait return early.
                synchronized (state.readyQueue) {
                    state.readyQueue.addLast(conf);
                }
                this.result.notifyConnectWaiters();
                return true;
            }
        }
        return false;
    }

    /**
     * Created once per instance from the clock and then reused. Both intents in startFetchService
     * therefore carry the same key, and applyRemoteConfig accepts a reply from either path.
     */
    private String generateConfigKey() {
        if (this.configKey == null) {
            this.configKey = String.valueOf(System.currentTimeMillis());
        }
        return this.configKey;
    }

    /**
     * Returns a query fragment that starts with '&', or "" when neither ISO is available or the
     * lookup throws. Only the network ISO is URL-encoded, for example "&simCC=us&networkCC=us".
     */
    public String getCarrierParams() {
        String hostExt = "";
        try {
            TelephonyManager manager = (TelephonyManager) AppContext.getSystemService("phone");
            String simCC = manager.getSimCountryIso();
            if (!TextUtils.isEmpty(simCC)) {
                hostExt += "&simCC=" + simCC;
            }
            String nwCC = manager.getNetworkCountryIso();
            if (!TextUtils.isEmpty(nwCC)) {
                hostExt += "&networkCC=" + URLEncoder.encode(nwCC);
            }
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("failed locate by user operator", e);
        }
        return hostExt;
    }

    /**
     * Resolution order: an explicit countryCode above 0, then the SIM country, then the network
     * country. A SIM lookup failure is ignored without a default. A network lookup failure gives
     * 86 for "cn" and 1 otherwise.
     */
    public int getCountryCode() {
        int ccode = this.countryCode;
        try {
            TelephonyManager manager = (TelephonyManager) AppContext.getSystemService("phone");
            if (ccode <= 0) {
                String nwcc = manager.getSimCountryIso();
                if (!TextUtils.isEmpty(nwcc)) {
                    try {
                        String code = PhoneNumberHelper.getCallingCodeForRegion(nwcc);
                        ccode = Integer.parseInt(code);
                    } catch (Throwable ignore) {
                    }
                }
            }

            if (ccode <= 0) {
                String nwcc = manager.getNetworkCountryIso();
                if (!TextUtils.isEmpty(nwcc)) {
                    try {
                        String code = PhoneNumberHelper.getCallingCodeForRegion(nwcc);
                        ccode = Integer.parseInt(code);
                    } catch (Throwable ignore) {
                        if ("cn".equalsIgnoreCase(nwcc)) {
                            ccode = 86;
                        } else {
                            ccode = 1;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("failed locate by user operator", e);
        }
        // Only a value that is still negative gets the 91 default.
        if (ccode < 0) {
            FileLogger.info("countryCode could not be resolved from network operator, set default to 91");
            ccode = 91;
        }
        return ccode;
    }

    protected TaskExecutor createExecutor() {
        return new TaskExecutor(new CircularDeque<Runnable>(), 0, 4, 0);
    }

    protected final void addQueriedHost(String host) {
        if (!TextUtils.isEmpty(host)) {
            synchronized (this.queriedHosts) {
                this.queriedHosts.add(host);
            }
        }
    }

    protected final boolean hasQueriedHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        synchronized (this.queriedHosts) {
            return this.queriedHosts.contains(host);
        }
    }

    protected final void clearQueriedHosts() {
        synchronized (this.queriedHosts) {
            this.queriedHosts.clear();
        }
    }

    /**
     * When the list empties, all three kinds of waiters are woken so a timed stage wait returns
     * early instead of running out its timeout.
     */
    public final void removeTask(ProbeStep task) {
        synchronized (this.tasks) {
            for (int i = 0; i < this.tasks.size(); ++i) {
                if (task == this.tasks.get(i)) {
                    this.tasks.removeAt(i);
                    break;
                }
            }

            if (this.tasks.isEmpty() && this.result != null) {
                this.result.notifyConnectWaiters();
                this.result.notifyIdcWaiters();
                this.result.notifyExternalWaiters();
            }
        }

        // check again anyway
        if (this.result != null) {
            ConnectionState state = this.result.getResult();
            if (state != null) {


                // The queues are re-checked even if tasks remain. checkIdcResults ends the whole
                // probe with status 1 when a direct result exists.
                if (checkIdcResults(state)) {
                    this.result.notifyConnectWaiters();
                } else {
                    if (hasExternalResults(state)) {
                        this.result.notifyConnectWaiters();
                    }
                }

                if (hasEnoughProxies(state, true)) {
                    this.result.notifyIdcWaiters();
                }

                if (hasIdcWithProxy(state)) {
                    this.result.notifyExternalWaiters();
                }
            }
        }
    }

    /**
     * Drops the task when the probe has finished, when this same instance is already listed, or
     * when it is cancelled. Listing and executing under the lock means abortAll and
     * replaceExecutor always see every task they must cancel.
     */
    protected final void submitTask(ProbeStep task) {
        synchronized (this.tasks) {
            if (this.finished) {
                return;
            }
            for (int i = 0; i < this.tasks.size(); ++i) {
                if (task == this.tasks.get(i)) {
                    return;
                }
            }

            if (!task.isCancelled()) {
                this.tasks.addLast(task);
                this.executor.execute(task);
            }
        }
    }

    /**
     * Cancels every listed task, shuts the old executor down with interrupt and installs the new
     * one. Connect waiters are woken afterwards so a pending wait re-checks its queues.
     */
    protected final void replaceExecutor(TaskExecutor newExecutor) {
        if (this.terminated) {
            return;
        }
        synchronized (this.tasks) {
            for (int i=0; i<this.tasks.size(); ++i) {
                ProbeStep task = this.tasks.get(i);
                if (task != null) {
                    task.cancel();
                }
            }
            if (this.executor != null) {
                this.executor.shutdownAndInterrupt(true);
            }
            this.executor = newExecutor;
        }
        if (this.result != null) {
            this.result.notifyConnectWaiters();
        }
    }

    /**
     * Each call cancels the tasks, shuts the executor down and reports finishProbe unless
     * terminated. Callers therefore return right after it.
     */
    protected final void abortAll() {
        synchronized (this.tasks) {
            this.finished = true;

            for (int i=0; i<this.tasks.size(); ++i) {
                ProbeStep task = this.tasks.get(i);
                if (task != null) {
                    task.cancel();
                }
            }

            this.executor.shutdownAndInterrupt(true);
        }

        if (this.result != null) {
            this.result.notifyConnectWaiters();
        }

        if (!this.terminated && this.listener != null && this.result != null) {
            this.listener.finishProbe(this.result.getResult());
        }
    }

    public boolean isTerminated() {
        synchronized (this.tasks) {
            return this.terminated;
        }
    }

    public void terminate() {
        synchronized (this.tasks) {
            // Set before abortAll so the listener is not told finishProbe.
            this.terminated = true;
        }
        abortAll();
    }

    public boolean isRunning() {
        synchronized (this.tasks) {
            return !this.finished && !this.terminated;
        }
    }

    /**
     * Entry point. In logging builds with a test server set, only a test-mode subclass probes that
     * server, and any other subclass fails with status -5. The finally block logs the elapsed time
     * on every return path.
     */
    public final ProbeContext probe() {
        final long start = System.currentTimeMillis();
        try {
            if (this.terminated) {
                return this.result;
            }
            if (FileLogger.enabled && this.testServer != null) {
                FileLogger.info("In test server mode : " + this.testServer);
                if (isTestMode()) {
                    return probeTestServer(this.testServer);
                }
                ProbeContext result = this.result;
                result.getResult().status = -5;
                abortAll();
                return result;
            }
            return doProbe();
        } finally {
            if (FileLogger.enabled) {
                FileLogger.infoWithThrowable(
                    "DTask : " + StagedProbe.this +
                    " ,time coast : " + (System.currentTimeMillis() - start) +
                    "\n\nresult:\n" + this.result.toString() + "\n",
                    new Throwable());
            }
        }
    }

    /**
     * Runs only stages 5 and 6 against the given servers: a proxy search of up to 25s, then
     * probing through the proxies found for up to 30s. Status ends as -5 with no proxy, -2 when
     * offline, 2 on success, or -6 otherwise.
     */
    private ProbeContext probeTestServer(String ... servers) {
        ProbeContext result = this.result;
        ConnectionState state = result.getResult();

        submitSearchTasks(servers);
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

        // With 5 or more proxies found, the remaining search tasks are cancelled by swapping the
        // executor. Queried hosts are cleared so later submissions are not filtered.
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

    /**
     * Submits one task per host not yet queried and returns true if any was created. A list whose
     * hosts were all seen returns false, and the caller then skips its wait.
     */
    protected boolean submitIdcTasks(String[] hosts, HttpPolicy callback, boolean secure, String forwardingHost, int forwardingPort) {
        if (!this.terminated && hosts != null && hosts.length > 0) {
            boolean submitted = false;
            for (String host : hosts) {
                if (!hasQueriedHost(host)) {
                    addQueriedHost(host);
                    IdcProbeTask task = new IdcProbeTask(this.result, this);
                    task.setDebug(isEnabled());
                    task.setUrl(host);
                    task.setCountryCode(getCountryCode());
                    task.setToken(getPrimaryHost());
                    task.setRegion(getCarrierParams());
                    task.setCallback(callback);
                    task.setSecure(secure);
                    task.setProxyHost(forwardingHost);
                    task.setProxyPort(forwardingPort);
                    submitTask(task);
                    submitted = true;
                }
            }
            return submitted;
        }
        return false;
    }

    protected boolean submitHostTasks(String[] hosts, boolean independent, HttpPolicy callback) {
        if (!this.terminated && hosts != null && hosts.length > 0) {
            boolean submitted = false;
            for (String host: hosts) {
                if (!hasQueriedHost(host)) {
                    addQueriedHost(host);
                    ExtConfigProbeTask task = new ExtConfigProbeTask(this.result, this);
                    task.setDebug(isEnabled());
                    task.setUrl(host);
                    task.setCallback(callback);
                    task.setParseJson(independent);
                    submitTask(task);
                    submitted = true;
                }
            }
            return submitted;
        }
        return false;
    }

    protected boolean submitSearchTasks(String[] hosts) {
        if (!this.terminated && hosts != null && hosts.length > 0) {

            // adjust parallelism
            this.parallelism = hosts.length > 10 ? 5 : hosts.length > 7 ? 3 : hosts.length > 4 ? 2 : 1;

            boolean submitted = false;
            for (String host : hosts) {
                if (!hasQueriedHost(host)) {
                    addQueriedHost(host);
                    ProbeProxyTask task = new ProbeProxyTask(this.result, this);
                    task.setDebug(isEnabled());
                    task.setUrl(host);
                    submitTask(task);
                    submitted = true;
                }
            }
            return submitted;
        }
        return false;
    }

    /**
     * Drains sentQueue into one proxied task per entry with a non-empty "_host" and a port above
     * 0, where the port defaults to 443. Always returns false.
     */
    protected boolean submitProxyTasks(ProbeContext result, ConnectionState state) {
        if (this.terminated) {
            return false;
        }
        boolean done = false;
        synchronized (state.sentQueue) {
            if (state.sentQueue.size() > 0) {
                done = true;
            }
        }

        // Reset to 1 so that, from here on, a single sentQueue entry counts as enough in
        // hasEnoughProxies(state, true).
        this.parallelism = 1;

        while (done) {
            JSONObject result2 = state.sentQueue.poll();
            synchronized (state.sentQueue) {
                done = state.sentQueue.size() > 0;
            }

            String pHost = result2.optString("_host");
            int pPort = result2.optInt("_port", 443);

            if (!TextUtils.isEmpty(pHost) && pPort > 0) {
                ProbeIdcTask task2 = new ProbeIdcTask(result, this);
                task2.setDebug(isEnabled());
                task2.setProxyHost(pHost);
                task2.setProxyPort(pPort);
                task2.setSecure(false);
                task2.setCountryCode(getCountryCode());
                task2.setToken(getPrimaryHost());
                task2.setRegion(getCarrierParams());
                task2.setWeight(state.ratio);
                submitTask(task2);
            } else {
                FileLogger.info("stage ==: bad proxy host, skip this: " + result2);
            }
        }

        return false;
    }

    protected void waitForHostResults(ProbeContext result, ConnectionState state, long timeout) {
        boolean hasIdcResults;
        synchronized (state.pendingQueue) {
            hasIdcResults = !state.pendingQueue.isEmpty();
        }
        // Blocks only when no direct result is queued yet.
        if (!hasIdcResults) {
            result.waitForConnect(timeout);
        }
    }

    /**
     * A hit ends the whole probe, setting status 1 and calling abortAll under the pendingQueue
     * lock.
     */
    protected boolean checkIdcResults(ConnectionState state) {
        synchronized (state.pendingQueue) {
            if (!state.pendingQueue.isEmpty()) {
                state.status = 1;
                abortAll();
                return true;
            }
            return false;
        }
    }

    protected void waitForExternalResults(ProbeContext result, ConnectionState state, long timeout) {
        boolean hasExternalResults;
        synchronized (state.readyQueue) {
            hasExternalResults = !state.readyQueue.isEmpty();
        }
        if (!hasExternalResults) {
            result.waitForConnect(timeout);
        }
    }

    protected boolean hasExternalResults(ConnectionState state) {
        synchronized (state.readyQueue) {
            return state.readyQueue.size() > 0;
        }
    }

    /**
     * Needs at least two connectivity results.
     */
    protected boolean hasMultipleConnectivity(ConnectionState state) {
        synchronized (state.failedQueue) {
            return state.failedQueue.size() > 1;
        }
    }

    protected void waitForProxyResults(ProbeContext result, ConnectionState state, long timeout) {
        if (!hasEnoughProxies(state, true)) {
            result.waitForIdc(timeout);
        }
    }

    /**
     * Without requireAmount, any proxy counts. With it, at least parallelism entries are needed,
     * for example 3 when parallelism is 3.
     */
    protected boolean hasEnoughProxies(ConnectionState state, boolean requireAmount) {
        synchronized (state.sentQueue) {
            if (!requireAmount) {
                return state.sentQueue.size() > 0;
            }
            return state.sentQueue.size() > parallelism - 1;
        }
    }

    protected void waitForIdcWithProxy(ProbeContext result, ConnectionState state, long timeout) {
        if (!hasIdcWithProxy(state)) {
            result.waitForExternal(timeout);
        }
    }

    protected boolean hasIdcWithProxy(ConnectionState state) {
        synchronized (state.cachedQueue) {
            return state.cachedQueue.size() > 0;
        }
    }

    /**
     * Asks a service to fetch remote config, tagged with the config key. On API 26+, if starting
     * the service fails, it enqueues the same request by reflection instead. Returns false only if
     * every available path fails.
     */
    protected boolean startFetchService() {
        Context c = AppContext.getContext();
        Intent fetch = new Intent("dalveno.actions.FETCH_REMOTE_SHADOW_CONFIG");
        fetch.setClassName(c, "com.dalveno.svc.DalvenoUiService");
        fetch.putExtra("firebaseID", generateConfigKey());
        boolean started = ServiceUtils.startServiceSafely(c, fetch);

        if (!started) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    FileLogger.info("[startService] failed, try JobIntentService");

                    Intent job = new Intent("dalveno.actions.FETCH_REMOTE_SHADOW_CONFIG");
                    job.setClassName(c, "com.dalveno.svc.DalvenoUiJobIntentService");
                    job.putExtra("firebaseID", generateConfigKey());
                    Class clazz = Class.forName("com.dalveno.svc.DalvenoUiJobIntentService");
                    Method method = clazz.getMethod("enqueueWork", Context.class, Intent.class);
                    method.invoke(null, c, job);
                } catch (Exception e) {
                    FileLogger.errorWithThrowable("can not start DalvenoUiJobIntentService", e);
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    protected abstract boolean isTestMode();

    protected abstract ProbeContext doProbe();
}
