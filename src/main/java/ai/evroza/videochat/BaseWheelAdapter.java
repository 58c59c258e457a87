package ai.evroza.videochat;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

/**
 * BaseWheelAdapter adapter glues the data and views together.
 * You can extend the BaseWheelAdapter to provide the wheel view with data.
 */

public abstract class BaseWheelAdapter {

    /** DataSetObserver list */
    private List<DataSetObserver> observers;

    /**
     * Register a data set observer on this adapter.
     * @param observer the observer to be registered.
     */
    public void registerObserver(DataSetObserver observer) {
        if (observers == null) {
            observers = new LinkedList<DataSetObserver>();
        }
        observers.add(observer);
    }

    public void unregisterObserver(DataSetObserver observer) {
        if (observers != null) {
            if (observers.contains(observer)) {
                observers.remove(observer);
            }
        }
    }

    /**
     * Return the number of items in the adapter.
     * @return the count of items.
     */
    public abstract int getItemCount();

    /**
     * Get a view that displays the data at the specified position in the data set.
     * @param position the position of the item within the adapter's data set
     *                 of the item whose view we want.
     * @param recycled a view to be used, maybe null.
     * @param parent the parent view that this view will eventually be attached.
     * @return the item view.
     */
    public abstract View getItemView(int position, View recycled, ViewGroup parent);

}
