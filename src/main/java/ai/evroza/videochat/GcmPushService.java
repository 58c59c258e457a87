/*
 * Keeps a Google Cloud Messaging token for this device. register reuses the token cached in
 * Preferences unless it is missing or stale; otherwise it fetches a new one from InstanceID,
 * uploads it through LoginAnalytics and caches it only if the upload succeeds. Staleness is judged
 * by the app version, OS identity, save time and app update time, which saveRegId writes together
 * and isRegIdExpired compares. unregister clears the server copy, deletes the InstanceID token and
 * drops the cached keys. Both are synchronized, so they never interleave over the shared regId
 * field.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.dalveno.library.entry.LoginEntry;

public class GcmPushService implements PushService {

    Context context;
    Preferences preferences;
    String regId = "";

    public GcmPushService(Context context, Preferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    /**
     * Returns true at the first stored stamp that no longer matches. A missing key reads as its
     * default (MIN_VALUE, "" or -1), which never matches, so a partly saved record also forces a
     * fresh token.
     */
    private boolean isRegIdExpired() {

        Context context = this.context;
        Preferences preferences = this.preferences;

        // not compatible when app updated
        int preferedVersion = preferences.getInt("dalveno.svc.push.gcm.appVersion", Integer.MIN_VALUE);
        if (preferedVersion != AppInfo.getVersionCode()) {
            Logger.info("App version changed, drop old gcm regId");
            return true;
        }

        // not compatible when os updated
        String currentOsVersion = Build.FINGERPRINT + Build.VERSION.SDK_INT;
        // The OS identity is the build fingerprint with the SDK level appended. This is the same
        // string saveRegId writes, so any system update changes it.
        String preferedOsVersion = preferences.getString("dalveno.svc.push.gcm.osVersion", "");
        if (!preferedOsVersion.equals(currentOsVersion)) {
            Logger.info("os updated to: " + currentOsVersion + ", drop old gcm regId");
            return true;
        }

        // too old to work
        long currentTime = System.currentTimeMillis();
        long updateTime = preferences.getLong("dalveno.svc.push.gcm.regId_udpate_timestamp", -1L);
        // 43200000 ms is 12 hours. A missing stamp of -1 gives a huge age. A save time ahead of
        // the clock also counts as expired: saved at 1000 and now 500 gives true.
        if (updateTime > currentTime || currentTime - updateTime > 43200000L) {
            Logger.info("gcm regId expired by day, force refresh");
            return true;
        }

        // too old to work by saying "app updated".
        long currentAppBuildTime = AppInfo.getUpdateTime();
        long preferedAppBuildTime = preferences.getLong("dalveno.svc.push.gcm.appUpdateTime", -1L);
        if (currentAppBuildTime != preferedAppBuildTime) {
            Logger.info("app is updated, force refresh gcm");
            return true;
        }
        return false;
    }

    /**
     * Returns the cached token, or "" when none is stored; it does no staleness check.
     */
    private String loadRegId() {

        String s = preferences.getString("dalveno.svc.push.gcm.registration_id", "");
        if (TextUtils.isEmpty(s))
        {
            Logger.info("Registration not found.");
            return "";
        }
        return s;
    }

    // persist the regId together with the current app and os versions
    private void saveRegId(String regId) {
        if (TextUtils.isEmpty(regId)) {
            return;
        }

        Preferences preferences = this.preferences;

        int appVersion = AppInfo.getVersionCode();
        // All five keys are written in one place because isRegIdExpired checks each of them on the
        // next register.
        preferences.putString("dalveno.svc.push.gcm.registration_id", regId);
        preferences.putLong("dalveno.svc.push.gcm.regId_udpate_timestamp", System.currentTimeMillis());
        preferences.putInt("dalveno.svc.push.gcm.appVersion", appVersion);
        preferences.putString("dalveno.svc.push.gcm.osVersion", Build.FINGERPRINT + Build.VERSION.SDK_INT);
        preferences.putLong("dalveno.svc.push.gcm.appUpdateTime", AppInfo.getUpdateTime());
        this.regId = regId;

        Logger.info("Saving regId on app version " + appVersion + ", regId: " + regId);
    }

    private String fetchRegId(LoginEntry loginEntry) {

        // step 1. fetch a new regId
        String regId = "";
        try {
            // Any error from the token request is logged and turned into "", which register treats
            // as failure.
            InstanceID gcm = InstanceID.getInstance(context);
            regId = gcm.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
            Logger.info("Device registered, registrationID = " + regId);
        }
        catch (Throwable t) {
            Logger.info("failed to register GCM: " + t.getMessage());
            regId = "";
        }

        return regId;
    }

    @Override
    public boolean isAvailable() {

        Context context = this.context;

        // A code of 0 means Play Services are ready. Any other code, whether user-resolvable or
        // not, makes this service unavailable; the two branches differ only in the log message.
        GoogleApiAvailability gps = GoogleApiAvailability.getInstance();
        int resultCode = gps.isGooglePlayServicesAvailable(context);
        if (resultCode != 0) {
            if (gps.isUserResolvableError(resultCode)) {
                Logger.error("Google GCM is not avaible for this device due to recoverable error: " + resultCode + ", continue startup");
                return false;
            }

            Logger.error("Google GCM is not avaible for this device: " + resultCode);
            return false;
        }
        Logger.info("Google GCM is available: " + resultCode + ", now proceeding gcm registration ...");
        return true;
    }

    @Override
    public synchronized boolean register(LoginEntry loginEntry) {

        // The stored token is reloaded on each call, so a token dropped by unregister is noticed
        // here.
        this.regId = loadRegId();

        // step 1. read regId from storage
        if (!TextUtils.isEmpty(regId) && !isRegIdExpired()) {
            Logger.info("gcmID: " + regId + " is still valid");
            // early return on no need to refresh
            return true;
        }

        // step 2. no valid stored regId
        String regId = fetchRegId(loginEntry);
        if (!TextUtils.isEmpty(regId)) {
            boolean uploadResult = LoginAnalytics.uploadToken(loginEntry, "gcm", regId);
            // only keep the regId the server accepted
            if (uploadResult) {
                this.regId = regId;
                saveRegId(this.regId);
            }
            // Returns true once a token was fetched, even if the upload was rejected. In that case
            // nothing is saved, so the next call fetches and uploads again.
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean unregister(LoginEntry loginEntry) {

        // The server and InstanceID cleanup run only when a token is stored; the local keys below
        // are removed either way.
        this.regId = loadRegId();

        Logger.info("unregister gcm: " + this.regId);

        // unregister token on server
        if (!TextUtils.isEmpty(this.regId)) {
            boolean uploadResult = LoginAnalytics.uploadToken(loginEntry, "gcm", "");

            try {
                InstanceID.getInstance(context).deleteToken("YOUR_GCM_SENDER_ID", "GCM");
            }
            catch (Throwable t) {
                Logger.error("unregister gcm failed: " + t.getMessage());
            }
        }
        // unregister token local
        preferences.remove("dalveno.svc.push.gcm.registration_id"); // this must be removed
        preferences.remove("dalveno.svc.push.gcm.regId_udpate_timestamp"); // remove timestamp (for register)
        preferences.remove("dalveno.svc.push.gcm.appVersion"); // remove app version (for register)
        preferences.remove("dalveno.svc.push.gcm.osVersion"); // remvoe os version (for register)
        this.regId = "";

        // Reports success even when deleteToken threw.
        return true;
    }

    @Override
    public String getName() {
        return "gcm";
    }
}
