// Stand-in for Google Places' PlaceAutocomplete: its search screen is part of Play services, so building its intent fails as Play services is not available here.
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLngBounds;

public class PlaceAutocompleteHelper {

    public static class IntentBuilder {
        private final int mode;
        private LatLngBounds bounds;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public IntentBuilder setBoundsBias(LatLngBounds bounds) {
            this.bounds = bounds;
            return this;
        }

        public Intent build(Activity activity) throws PlayServicesRepairableException, PlayServicesNotAvailableException {
            throw new PlayServicesNotAvailableException(1);
        }
    }

    /**
     * The place an autocomplete result carries; null when the data holds none.
     */
    public static PlaceResult getPlace(Context context, Intent data) {
        return null;
    }
}
