package ai.evroza.videochat;

import android.app.Activity;

/**
 * The page transitions under the name most callers use; the transition pairs are PageAnimation's.
 */
public class ActivityTransition extends PageAnimation {

    /**
     * The call page closes back onto the conversation under it.
     */
    public static void backToConversation(Activity activity) {
        pageFinish(activity);
    }

    public static void applyExitAnimation(Activity activity) {
        pageFinish(activity);
    }
}
