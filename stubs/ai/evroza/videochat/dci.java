// Stand-in for Firebase's FirebaseRemoteConfigSettings (remote config, shrunk name).
package ai.evroza.videochat;

public class dci {

    private final boolean mDeveloperModeEnabled;

    private dci(boolean developerModeEnabled) {
        mDeveloperModeEnabled = developerModeEnabled;
    }

    public boolean isDeveloperModeEnabled() {
        return mDeveloperModeEnabled;
    }

    /** Builder: a(boolean) developer mode, a() build. */
    public static class a {
        private boolean mDeveloperModeEnabled;

        public a a(boolean enabled) {
            mDeveloperModeEnabled = enabled;
            return this;
        }

        public dci a() {
            return new dci(mDeveloperModeEnabled);
        }
    }
}
