/*
 * Fills one location row with a title, an optional city subtitle and a selection marker from a
 * YCLocationListItem, and reports taps on the row to the LocationBaseFragment. bind keeps the item
 * and position that onClick later passes to selectItem.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.ui.location.YCLocationListItem;

/**
 * The ViewHolder for a single place entry.
 */
public class LocationListItemViewHolder extends LocationListItemBase implements View.OnClickListener {

    private YCLocationListItem item;
    /**
     * View.NO_ID until the first bind; onClick only reads it once item is set, and bind sets both
     * together.
     */
    private int position = View.NO_ID;

    public TextView titleView;
    public TextView subtitleView;
    public View container;
    public ImageView iconView;

    public LocationListItemViewHolder(Activity activity,
                                      LocationBaseFragment clickListener,
                                      LocationListAdapter adapter,
                                      ViewGroup parent,
                                      int viewType,
                                      LayoutInflater inflater,
                                      int layoutId) {
        super(activity, clickListener, adapter, parent, viewType, inflater, layoutId);

        // Child views are looked up once here and reused on every bind.
        this.titleView = (TextView) itemView.findViewById(R.id.ad4);
        this.subtitleView = (TextView) itemView.findViewById(R.id.ad5);
        this.container = itemView.findViewById(R.id.vd);
        this.iconView = (ImageView) itemView.findViewById(R.id.ai1);
    }

    @Override
    public void bind(YCLocationListItem data, int position) {
        // A null item leaves the previous item, position and texts as they were.
        if (data == null) {
            return;
        }
        this.item = data;
        this.position = position;

        // Example: an empty address with a photoUrl of "x" shows "x"; if both are empty, the empty
        // address is shown.
        if (TextUtils.isEmpty(data.address) && !TextUtils.isEmpty(data.photoUrl)) {
            this.titleView.setText(data.photoUrl);
        } else {
            this.titleView.setText(data.address);
        }

        // Without a city the subtitle is hidden and the title centred vertically; with one, the
        // title sits at the bottom above the subtitle.
        if (TextUtils.isEmpty(data.city)) {
            this.titleView.setGravity(Gravity.CENTER_VERTICAL);
            this.subtitleView.setVisibility(View.GONE);
        } else {
            this.titleView.setGravity(Gravity.BOTTOM);
            this.subtitleView.setVisibility(View.VISIBLE);
            this.subtitleView.setText(data.city);
        }

        // INVISIBLE rather than GONE keeps the marker's space, so rows line up whether selected or
        // not.
        this.iconView.setVisibility(position == clickListener.selectedIndex ? View.VISIBLE : View.INVISIBLE);
        this.itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only taps on the whole row are forwarded, and nothing is sent before the first
        // successful bind.
        if (v == itemView) {
            FileLogger.info("click likely place");
            if (item != null) {
                clickListener.selectItem(item, position);
            }
        }
    }
}
