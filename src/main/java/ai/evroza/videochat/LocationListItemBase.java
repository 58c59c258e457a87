/*
 * Base for the holder of one location row: the constructor keeps the activity, adapter, inflater,
 * parent and the LocationBaseFragment that receives clicks, then inflates the given layout into
 * itemView. Subclasses find their child views in itemView and fill them in bind.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.ui.location.YCLocationListItem;

/**
 * The ViewHolder for a single place entry.
 */
public abstract class LocationListItemBase {

    public View itemView;
    public ViewGroup parent;
    protected final Activity activity;
    protected LayoutInflater inflater; // init by the creation time
    protected LocationListAdapter adapter;

    protected final LocationBaseFragment clickListener;

    public LocationListItemBase(Activity activity,
                                LocationBaseFragment clickListener,
                                LocationListAdapter adapter,
                                ViewGroup parent,
                                int viewType,
                                LayoutInflater inflater,
                                int layoutId) {

        this.activity = activity;
        this.adapter = adapter;
        this.clickListener = clickListener;
        this.inflater = inflater;
        this.parent = parent;
        // attachToRoot is false, so the parent only supplies layout params and adding the view is
        // left to the caller; the inflater must be non-null.
        this.itemView = this.inflater.inflate(layoutId, this.parent, false);
    }

    public abstract void bind(YCLocationListItem data, int viewType);
}
