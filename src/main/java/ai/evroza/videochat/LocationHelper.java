/*
 * Obtains one location for a caller off the UI thread. requestLocation checks coarse-location
 * permission and reuses the saved last map location when the provider's last fix is under a minute
 * old. Otherwise it registers a listener on the LocationProvider singleton from the main thread,
 * starts it and arms a 10-second timeout. A fix goes to deliverLocationResult, which answers the
 * caller, detaches the listener and stops the provider. An error or an unanswered timeout goes to
 * deliverLocation, which falls back to the saved location or may retry the whole request once
 * under the shared retryLocation flag.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.location.LocationManager;

import com.dalveno.ui.call.map.LocationEntry;

public class LocationHelper {

    /**
     * Shared by every request: true allows one automatic retry in deliverLocation; the retry
     * clears it, and a timeout that finds a result already received sets it back to true.
     */
    private static boolean retryLocation = true;

    /**
     * Receives the result; null arrives when permission is denied or no provider exists.
     */
    public interface LocationCallback {
        void onLocation(LocationEntry location);
    }

    public static void requestLocation(final LocationCallback callback) {
        ThreadUtils.ensureNonUiThread();

        // A result of 0 is PackageManager.PERMISSION_GRANTED; any other result answers null at
        // once.
        int permissionResult = PermissionChecker.checkPermission(
                AppContext.getContext(), "android.permission.ACCESS_COARSE_LOCATION");
        boolean hasPermission = (permissionResult == 0);
        if (!hasPermission) {
            callback.onLocation(null);
            return;
        }

        final LocationProvider provider = LocationProvider.getInstance();
        if (provider == null) {
            if (callback != null) {
                callback.onLocation(null);
            }
            return;
        }

        //上次取得的位置信息1分钟内是有效的，
        long lastTime = provider.getLastLocationTime();
        // Example: a last fix taken 45 000 ms ago is under the 60 000 ms limit, so a saved
        // non-null location is returned without starting the provider.
        if (System.currentTimeMillis() - lastTime < 60 * 1000) {
            AppSettings mSettings = UserDataManager.getUserSettings();
            if (mSettings != null) {
                LocationEntry lastLocation = mSettings.getLastMapLocation();
                FileLogger.info("Has old loaction : " + lastLocation);
                if (lastLocation != null) {
                    deliverLocationResult(provider, null, lastLocation, callback);
                    return;
                }
            }
        }

        // Single-element array so the anonymous callbacks can set a flag that the timeout task
        // reads later.
        final boolean[] received = {false};

        final LocationProvider.LocationCallback providerCallback = new LocationProvider.LocationCallback() {
            @Override
            public void onLocation(String city, LocationEntry location) {
                FileLogger.info("Location success : " + location);
                deliverLocationResult(provider, this, location, callback);
                received[0] = true;
            }

            @Override
            public void onError() {
                FileLogger.info("Location failed");
                final LocationProvider.LocationCallback listener = this;
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        deliverLocation(provider, listener, callback);
                    }
                });
                received[0] = true;
            }
        };

        if (DebugFlags.debugEnabled) {
            FileLogger.info("Bram Location:" + provider);
        }

        // Registration and start run on the main thread, and the 10 000 ms timeout is armed only
        // after the listener is added.
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                provider.addListener(providerCallback);
                provider.startNormal();

                ThreadDispatcher.executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FileLogger.info("Location timeout. has result : " + received[0]);
                        // If nothing arrived by then, the saved location or a retry stands in for
                        // the result.
                        if (received[0]) {
                            retryLocation = true;
                        } else {
                            deliverLocation(provider, providerCallback, callback);
                        }
                    }
                }, 10 * 1000);
            }
        });

    }

    /**
     * Fallback after an error or a timeout. A valid saved location is delivered on the main
     * thread. Otherwise the listener is removed, the provider is stopped and one new request is
     * made if retryLocation allows it; when it does not, no answer reaches the callback.
     */
    private static void deliverLocation(final LocationProvider provider,
                                        final LocationProvider.LocationCallback listener, final LocationCallback callback) {
        AppSettings mSettings = UserDataManager.getUserSettings();
        LocationEntry lastLocation = null;
        if (mSettings != null) {
            lastLocation = mSettings.getLastMapLocation();
        }
        if (!isValidLocation(lastLocation)) {
            if (provider instanceof PlayServicesLocationProvider) {
                PlayServicesChecker.playServicesFailed = true;
            }
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    provider.removeListener(listener);
                }
            });
            provider.stopNormal();
            if (retryLocation) {
                retryLocation = false;
                requestLocation(callback);
            }
        } else {
            final LocationEntry validLocation = lastLocation;
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    deliverLocationResult(provider, listener, validLocation, callback);
                }
            });
        }
    }

    /**
     * The caller's callback runs first, on the current thread; the provider listener is then
     * removed on a background task and the provider is stopped.
     */
    private static void deliverLocationResult(final LocationProvider provider,
                                              final LocationProvider.LocationCallback listener, final LocationEntry location, final LocationCallback callback) {
        if(callback != null){
            callback.onLocation(location);
        }

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                provider.removeListener(listener);
            }
        });
        provider.stopNormal();
    }


    /**
     * Accepts latitude within -90..90 and longitude within -180..180, bounds included: (0, 0)
     * passes, latitude 91.0 fails, and NaN fails every comparison.
     */
    public static boolean isValidLocation(LocationEntry lastLocation) {
        if (lastLocation != null) {
            double latitude = lastLocation.latitude;
            double longitude = lastLocation.longitude;
            if ((latitude >= -90.0 && latitude <= 90.0) && (longitude >= -180.0 && longitude <= 180.0)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (gps_enabled || network_enabled) {
            return true;
        }

        return false;
    }

    /**
     * Resets the provider singleton on a background task and does nothing when none exists.
     */
    public static void stopLocationUpdates() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                LocationProvider provider = LocationProvider.getInstance();
                if (provider == null) {
                    return;
                }
                provider.reset();
            }
        });
    }

}
