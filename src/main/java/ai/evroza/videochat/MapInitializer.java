package ai.evroza.videochat;

import android.content.Context;

import com.google.android.gms.maps.MapsInitializer;

public class MapInitializer {
    public static void initialize(Context context) {
        try {
            // Any failure here is logged and ignored.
            MapsInitializer.initialize(context);
        } catch (Throwable e) {
            FileLogger.info("unable init google map 3");
        }
    }
}
