// Stand-in for Google Places' PlaceBuffer: the places a query found.
package com.google.android.gms.location.places;

import java.util.ArrayList;
import java.util.List;


public class PlaceBuffer {
    private final List<Place> places = new ArrayList<>();

    public PlaceBuffer(List<Place> found) {
        if (found != null) {
            places.addAll(found);
        }
    }

    public int getCount() {
        return places.size();
    }

    public Place get(int index) {
        return places.get(index);
    }
}
