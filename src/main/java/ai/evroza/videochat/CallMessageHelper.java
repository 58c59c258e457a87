/*
 * Shows a short top snackbar message on the call screen, but only when that screen is the
 * foreground activity. The foreground check runs on a background thread through ThreadHelper. The
 * snackbar is then posted to the main thread, which fetches the current call activity instance and
 * skips it if it is null or finishing.
 */
package ai.evroza.videochat;

import android.content.ComponentName;
import android.content.Context;

import com.dalveno.ui.DalvenoCallActivity;

public class CallMessageHelper {

    /**
     * id is a string resource id, resolved on the caller's thread before the background work
     * starts.
     */
    public static void showCallMessageById(Context c, int id) {
        showCallMessage(c, c.getResources().getString(id));
    }
    
    public static void showCallMessage(final Context c, final String msg) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ComponentName com = new ComponentName(c, DalvenoCallActivity.class);
                if (!AppInfo.isTopActivity(c, com)) {
                    return;
                }
                
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        DalvenoCallActivity activity = DalvenoCallActivity.getInstance();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        TopSnackBarHelper.showSnackBar(activity.getRootView(), msg, -1);
                    }
                });
            }
        });
    }
}
