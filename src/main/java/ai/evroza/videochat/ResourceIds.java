package ai.evroza.videochat;

/**
 * Resource ids the share screens read by name (the texts shown after a Facebook share).
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class StringIds {
        public static final int dalveno_share_message_success = R.string.dalveno_share_message_success;
        public static final int dalveno_share_message_user_cancel = R.string.dalveno_share_message_user_cancel;
        public static final int dalveno_share_message_failed = R.string.dalveno_share_message_failed;

        private StringIds() {
        }
    }
}
