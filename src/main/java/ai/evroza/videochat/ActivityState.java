package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

public class ActivityState {

    /**
     * Alive means non-null and not finishing. A destroyed activity that never called finish is not
     * detected here.
     */
    public static boolean isActivityAlive(Activity activity){
        if ( (activity == null)
                || activity.isFinishing() ){
            return false;
        }else{
            return true;
        }
    }
    /**
     * A detached fragment ends the check early. Otherwise the fragment counts as alive
     * only if its host activity does.
     */
    public static boolean isFragmentAlive(Fragment fragment){
        if ( (fragment == null)
                || fragment.isDetached() ){
            return false;
        }else{
            Activity activity = fragment.getActivity();
            return isActivityAlive(activity);
        }
    }

    /**
     * Only Activity contexts can count as alive. Application or service contexts always report
     * false.
     */
    public static boolean isContextAlive(Context context){
        if(context==null)
            return false;

        if(context instanceof Activity){
            Activity act = (Activity) context;
            if(act==null || act.isFinishing())
                return false;

            return true;
        }

        return false;
    }
}
