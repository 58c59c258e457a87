package ai.evroza.videochat;

/**
 * CallHelper (starting calls) under the name some callers use, plus the call engine's state.
 */
public class AudioFocusState extends CallHelper {

    /** The call engine's state (4 while in a call), or -1 when it can't be reached. */
    public static int getState() {
        VoipService service = BaseDispatcher.getPushService();
        if (service == null) {
            return -1;
        }
        try {
            return service.getState();
        } catch (Throwable e) {
            return -1;
        }
    }
}
