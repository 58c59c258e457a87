/*
 * Background task that turns the remote-config value fb_ak_reg into
 * PhoneAccountKitManager.firebaseRemoteEnable. run registers the defaults, starts a fetch and
 * attaches a RemoteConfigCallback, which reports through applyRemoteEnable; that method rolls the
 * probability and refreshes the manager's support state.
 */
package ai.evroza.videochat;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

class RemoteConfigTask implements Runnable {
    final PhoneAccountKitManager manager;
    RemoteConfigTask(PhoneAccountKitManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Null means the callback has not run yet; the callback fills the slot.
        final Double[] regValues = new Double[1];
        regValues[0] = null;

        // init firebase
        FirebaseApp.initializeApp(AppContext.getContext());

        RemoteConfig remoteConfig = RemoteConfig.getInstance();
        RemoteConfigSettings settings = new RemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(settings);
        Map<String, Object> defaults = new HashMap<>();
        // A missing key reads as 0.0, which keeps the rollout disabled.
        defaults.put("fb_ak_reg", 0.0);
        remoteConfig.setDefaults(defaults);

        int cacheExpiration = 30;
        ConfigResult<Void> task = remoteConfig.fetch(cacheExpiration);
        task.addOnCompleteListener(new RemoteConfigCallback(this, remoteConfig, regValues));

        // Runs only if the callback has already filled regValues. It then refreshes the support
        // state without rolling the rollout again.
        if (regValues[0] != null) {
            regValues[0] = remoteConfig.getDouble("fb_ak_reg");
            manager.updateSupportState();
        }
    }

    /**
     * Treats result as the probability of enabling. 1 or more always enables, 0 or less always
     * disables, and any value in between enables when a uniform draw in [0,1) is at most result.
     * For example, 0.3 enables about 30% of rolls, and each call rolls again. When commit is true,
     * the outcome is also logged.
     */
    void applyRemoteEnable(double result, boolean commit) {
        // init enable state
        if (result >= 1) {
            manager.firebaseRemoteEnable = true;
        } else if (result <= 0) {
            manager.firebaseRemoteEnable = false;
        } else {
            Random r = new Random();
            double d = r.nextDouble();
            if (d <= result) {
                manager.firebaseRemoteEnable = true;
            } else {
                manager.firebaseRemoteEnable = false;
            }
        }

        if (commit) {
            HashMap<String, String> eventQueries = new HashMap<>(2);
            eventQueries.put("AKRemoteConfigEnable", String.valueOf(manager.firebaseRemoteEnable));
            eventQueries.put("network", NetworkChecker.getNetworkType());
            Analytics.logAlternateEventWithMap(AppContext.getContext(),
                    "accountKitStepKeys", eventQueries);
        }

        if (DebugFlags.enabled) {
            Logger.info("Account kit firebase Remote config result : " + result
                    + " ," + "remote enable : " + manager.firebaseRemoteEnable);
        }

        manager.updateSupportState();
    }
}
