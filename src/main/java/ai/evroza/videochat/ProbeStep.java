/*
 * Base for a single probe request run as a Runnable. Callers fill in the URL, proxy, token,
 * region, country code and flags through setters. run() then calls execute() only if the step has
 * not been cancelled. cancel() may come from another thread, and subclasses check isCancelled()
 * again between network calls.
 */
package ai.evroza.videochat;

public abstract class ProbeStep implements Runnable {
    protected final ProbeContext result;
    protected final StagedProbe parent;
    /**
     * Volatile, unlike the other fields, so a cancel() from another thread is seen by the thread
     * running the step.
     */
    private volatile boolean cancelled = false;
    private boolean debug = false;
    /**
     * When false, ExtConfigProbeTask skips JSON parsing and files its result in failedQueue
     * instead of readyQueue.
     */
    private boolean parseJson = false;

    private NetworkConfig callback;
    private String proxyHost = null;
    /**
     * -1 means no proxy: IdcProbeTask uses a proxy only when the port is above 0 and the host is
     * non-empty.
     */
    private int proxyPort = -1;
    private String url;
    private boolean secure = true;
    private int countryCode;
    private String token;
    private String region;
    private float weight = 1.0f;

    protected ProbeStep(ProbeContext context, StagedProbe parent) {
        this.result = context;
        this.parent = parent;
    }

    @Override
    public final void run() {
        // A step cancelled before it starts never reaches execute(), so the subclasses shown do
        // not call parent.submitTask for it.
        if (isCancelled()) {
            return;
        }

        execute();
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public float getWeight() {
        return weight;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setCallback(NetworkConfig callback) {
        this.callback = callback;
    }

    public NetworkConfig getCallback() {
        return callback;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setParseJson(boolean parseJson) {
        this.parseJson = parseJson;
    }

    public boolean isParseJson() {
        return parseJson;
    }

    public abstract void execute();
}
