package ai.evroza.videochat;

import android.content.Context;

/**
 * Where code without a screen finds the current page and the application context.
 */
public class ContextProvider {

    /** The page on top, or null. */
    public static BaseCallActivity getCurrentPage() {
        return BaseCallActivity.getCurrentPage();
    }

    public static Context getAppContext() {
        return AppContext.getContext();
    }

    public static void scheduleReminderCheck() {
        BaseCallActivity.scheduleReminderCheck();
    }
}
