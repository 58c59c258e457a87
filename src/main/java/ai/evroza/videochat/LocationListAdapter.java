/*
 * Feeds a RecyclerView from the public items list. Each item's viewType picks the holder that
 * LocationViewHolder.create builds, and binding hands the item and its position to that holder's
 * presenter. The activity, the parent fragment and one inflater, made once from the activity, are
 * passed to every new holder.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.ui.location.YCLocationListItem;

import java.util.ArrayList;
import java.util.List;

public class LocationListAdapter extends RecyclerView.Adapter {
    private LocationBaseFragment parentFragment;
    private Activity activity;
    private LayoutInflater inflater;
    public List<YCLocationListItem> items = new ArrayList<>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because RecyclerView only binds holders it got from onCreateViewHolder,
        // and those all come from createLocationViewHolder.
        bindViewHolder((LocationViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLocationViewHolder(parent, viewType);
    }

    public LocationListAdapter(Activity acitivty, LocationBaseFragment parentFragment) {
        this.activity = acitivty;
        this.parentFragment = parentFragment;
        inflater = LayoutInflater.from(acitivty);
    }

    public LocationViewHolder createLocationViewHolder(ViewGroup parent, int viewType) {
        return LocationViewHolder.create(activity, parentFragment, this, parent, viewType, inflater);
    }

    public void bindViewHolder(LocationViewHolder holder, int position) {
        YCLocationListItem item = items.get(position);
        holder.itemPresenter.bind(item, position);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero items, so RecyclerView asks for no positions.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // This value reaches onCreateViewHolder as viewType and so selects the holder kind in
        // LocationViewHolder.create.
        return items.get(position).viewType;
    }
}
