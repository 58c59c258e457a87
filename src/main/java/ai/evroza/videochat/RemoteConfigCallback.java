/*
 * Completion listener for the remote-config fetch. It activates the fetched values only on
 * success, but always reads fb_ak_reg, so the registered default applies after a failure, and
 * hands the value to applyRemoteEnable.
 */
package ai.evroza.videochat;

class RemoteConfigCallback implements ConfigCallback<Void> {
    final RemoteConfigTask task;
    final RemoteConfig remoteConfig;
    final Double[] regValues;

    RemoteConfigCallback(RemoteConfigTask task, RemoteConfig remoteConfig, Double[] regValues) {
        this.task = task;
        this.remoteConfig = remoteConfig;
        this.regValues = regValues;
    }

    @Override
    public void onComplete(ConfigResult<Void> result) {
        boolean success = result != null && result.isSuccessful();

        if (success) {
            remoteConfig.activate();
        }

        // Storing the value in the shared array also shows RemoteConfigTask.run that the callback
        // has already run.
        regValues[0] = remoteConfig.getDouble("fb_ak_reg");
        task.applyRemoteEnable(regValues[0], true);

        if (DebugFlags.enabled) {
            Logger.info("Fetch Remote config success : " + success + " ," +
                    "result : " + String.valueOf(regValues[0]));
        }
    }
}
