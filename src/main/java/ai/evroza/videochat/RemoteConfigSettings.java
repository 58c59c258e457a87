package ai.evroza.videochat;

/**
 * Settings for RemoteConfig.
 */
public class RemoteConfigSettings {

    public final boolean developerMode;

    private RemoteConfigSettings(boolean developerMode) {
        this.developerMode = developerMode;
    }

    public static class Builder {
        private boolean developerMode;

        public Builder setDeveloperMode(boolean enabled) {
            developerMode = enabled;
            return this;
        }

        public Builder setDeveloperModeEnabled(boolean enabled) {
            return setDeveloperMode(enabled);
        }

        public RemoteConfigSettings build() {
            return new RemoteConfigSettings(developerMode);
        }
    }
}
