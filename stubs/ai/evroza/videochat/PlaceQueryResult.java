// Stand-in for Google Places' PlaceBuffer: the places a query found.
package ai.evroza.videochat;

import java.util.ArrayList;
import java.util.List;

public class PlaceQueryResult {
    private final List<PlaceResult> places = new ArrayList<>();

    public PlaceQueryResult(List<PlaceResult> found) {
        if (found != null) {
            places.addAll(found);
        }
    }

    public int getCount() {
        return places.size();
    }

    public PlaceResult get(int index) {
        return places.get(index);
    }
}
