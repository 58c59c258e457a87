/*
 * Static builders for five StagedProbe kinds, one per method, that differ only in the concrete
 * class created. Each takes the ProbeContext in the constructor and attaches the
 * PushSessionManager as listener. It then passes its remaining five arguments to the same five
 * setters in the same order, so a change to the wiring must be made in all five methods.
 */
package ai.evroza.videochat;

public class TaskFactory {

    /**
     * Each call returns a new instance, so settings made on one task never affect another.
     */
    public static StagedProbe createTaskOne(ProbeContext probeContext, PushSessionManager pushSessionManager, String proxyHost, int proxyId, String countryCode, boolean secure, String region){
        ActiveProbeTask task = new ActiveProbeTask(probeContext);
        task.setListener(pushSessionManager);
        task.setPrimaryHost(proxyHost);
        task.setCountryCode(proxyId);
        task.setFallbackHost(countryCode);
        task.setEnabled(secure);
        task.setTestServer(region);
        return task;
    }

    /**
     * Same wiring as createTaskOne, but builds a BackgroundProbeTask.
     */
    public static StagedProbe createTaskTwo(ProbeContext probeContext, PushSessionManager pushSessionManager,String proxyHost, int proxyId, String countryCode, boolean secure, String region){
        BackgroundProbeTask task = new BackgroundProbeTask(probeContext);
        task.setListener(pushSessionManager);
        task.setPrimaryHost(proxyHost);
        task.setCountryCode(proxyId);
        task.setFallbackHost(countryCode);
        task.setEnabled(secure);
        task.setTestServer(region);
        return task;
    }

    /**
     * Same wiring as createTaskOne, but builds a BackgroundProxyProbe.
     */
    public static StagedProbe createTaskThree(ProbeContext probeContext, PushSessionManager pushSessionManager,String proxyHost, int proxyId, String countryCode, boolean secure, String region){
        BackgroundProxyProbe task = new BackgroundProxyProbe(probeContext);
        task.setListener(pushSessionManager);
        task.setPrimaryHost(proxyHost);
        task.setCountryCode(proxyId);
        task.setFallbackHost(countryCode);
        task.setEnabled(secure);
        task.setTestServer(region);
        return task;
    }

    /**
     * Same wiring as createTaskOne, but builds a DirectModeProbe.
     */
    public static StagedProbe createTaskFour(ProbeContext probeContext, PushSessionManager pushSessionManager,String proxyHost, int proxyId, String countryCode, boolean secure, String region){

        DirectModeProbe task = new DirectModeProbe(probeContext);
        task.setListener(pushSessionManager);
        task.setPrimaryHost(proxyHost);
        task.setCountryCode(proxyId);
        task.setFallbackHost(countryCode);
        task.setEnabled(secure);
        task.setTestServer(region);
        return task;
    }

    /**
     * Same wiring as createTaskOne, but builds a ProxyModeProbe.
     */
    public static StagedProbe createTaskFive(ProbeContext probeContext, PushSessionManager pushSessionManager,String proxyHost, int proxyId, String countryCode, boolean secure, String region){
        ProxyModeProbe task = new ProxyModeProbe(probeContext);
        task.setListener(pushSessionManager);
        task.setPrimaryHost(proxyHost);
        task.setCountryCode(proxyId);
        task.setFallbackHost(countryCode);
        task.setEnabled(secure);
        task.setTestServer(region);
        return task;
    }
}
