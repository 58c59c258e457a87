// Stand-in for Google Maps' MapsInitializer: there is no maps renderer to prepare here.
package com.google.android.gms.maps;

import android.content.Context;


public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Returns the Play services status code; 1 (SERVICE_MISSING) as maps cannot run here. */
    public static int initialize(Context context) {
        return 1;
    }
}
