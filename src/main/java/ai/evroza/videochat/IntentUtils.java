package ai.evroza.videochat;

import android.content.Intent;
import android.os.Bundle;

/**
 * Intent helpers.
 */
public class IntentUtils {

    /** The intent's extras; null for a null intent, no extras, or extras that can't be read. */
    public static Bundle getBundle(Intent intent) {
        if (intent == null) {
            return null;
        }
        try {
            return intent.getExtras();
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("unable to read intent extras", e);
            return null;
        }
    }
}
