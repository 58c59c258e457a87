/*
 * Grid cell holder that shows one DiscoveryItem's icon and title and turns a click anywhere on the
 * cell into that item's action. Thumbnail loading, rapid-click filtering and follow-up handling
 * are all delegated to the DiscoveryItemView callbacks, so the holder itself keeps only the
 * current item.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class DiscoveryGridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final GridAdapter adapter;
    private Activity activity;
    private DiscoveryItem item;
    private View itemView;
    private ImageView iconView;
    private TextView titleView;
    private ImageView thumbView;
    private DiscoveryItemView callbacks;

    public DiscoveryGridViewHolder(Activity activity,
                          DiscoveryItemView callbacks,
                          View itemView,
                          GridAdapter adapter) {
        super(itemView);
        this.callbacks = callbacks;
        this.activity = activity;
        this.adapter = adapter;
        this.itemView = itemView;
        // The whole cell is the click target, not any single child view.
        this.itemView.setOnClickListener(this);

        iconView = (ImageView) itemView.findViewById(R.id.a3n);
        titleView = (TextView) itemView.findViewById(R.id.at0);
        thumbView = (ImageView) itemView.findViewById(R.id.ayl);
    }

    /**
     * A null item is stored too, so later clicks do nothing. An iconRes of -1 or an empty title
     * leaves that view as it was, while the thumbnail is always passed to callbacks.bindIcon.
     */
    public void bind(DiscoveryItem item) {
        this.item = item;
        if (item == null) {
            return;
        }

        if (item.iconRes != -1) {
            iconView.setImageResource(item.iconRes);
        }

        if (!TextUtils.isEmpty(item.title)) {
            titleView.setText(item.title);
        }

        callbacks.bindIcon(item, thumbView);
    }

    public static DiscoveryGridViewHolder create(Activity activity, DiscoveryItemView callbacks,
                                                GridAdapter adapter) {
        // Inflated without a parent, so the layout's own root layout parameters are not applied.
        View view = LayoutInflater.from(activity).inflate(R.layout.rd, null);
        return new DiscoveryGridViewHolder(activity, callbacks, view, adapter);
    }

    @Override
    public void onClick(View v) {
        // Clicks that callbacks reports as rapid are dropped before any item check.
        if (callbacks.isRapidClick()) {
            return;
        }

        if (item != null && item.action != null) {
            // An item whose codeName is "fi_duobao" opens showDuobaoDialog instead of running its
            // action. Like every other item, it still needs a non-null action to get here.
            if ("fi_duobao".equals(item.codeName)) {
                callbacks.showDuobaoDialog(activity, item, thumbView);
                return;
            }

            // For every other item the action runs first, and handleAction is told about it
            // afterwards.
            item.action.perform(activity);
            callbacks.handleAction(item, item.codeName, thumbView);
        }
    }
}
