/*
 * Wraps a list-item presenter as a RecyclerView holder. The presenter's own itemView becomes the
 * holder's view, and the adapter binds data through itemPresenter.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class LocationViewHolder extends RecyclerView.ViewHolder {

	public LocationListItemBase itemPresenter;

	public LocationViewHolder(LocationListItemBase presenter) {
		super(presenter.itemView);
		itemPresenter = presenter;
	}

	public static LocationViewHolder create(Activity activity,
											LocationBaseFragment parentFragment,
											LocationListAdapter adapter,
											ViewGroup parent,
											int viewType,
											LayoutInflater inflater) {
		LocationViewHolder holder = null;
		// Only view type 1 is handled, giving a LocationListItemViewHolder on layout ne; any other
		// type returns null.
		switch (viewType) {
			case 1:
				LocationListItemViewHolder presenter = new LocationListItemViewHolder(activity,
						parentFragment, adapter, parent, viewType, inflater, R.layout.ne);
				holder = new LocationViewHolder(presenter);
				break;
		}
		return holder;
	}

}
