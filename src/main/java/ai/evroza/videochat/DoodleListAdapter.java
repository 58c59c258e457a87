/*
 * List adapter for background choices in a doodle screen. Each item supplies its own cell size,
 * colour, icon and selection flag. Cells are recycled through a ViewHolder kept in the view tag.
 * Negative ids mark special entries that show a label and a shrunken square, while other entries
 * fill the whole cell. Rendering also records which position is selected.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalveno.ui.call.paint.ColorSquareView;
import com.dalveno.ui.odm.OfflineDoodleActivity;

import java.util.List;

public class DoodleListAdapter extends BaseAdapter {

    private Context context;
    private List<OfflineDoodleActivity.BackgroundItem> items;
    private LayoutInflater inflater;
    /**
     * Starts at 2 and changes only when getView renders an item flagged selected. Items that are
     * never drawn do not update it.
     */
    private int selectedPosition = 2;

    private int strokeColor = AppContext.getContext().getResources().getColor(R.color.n0);
    /**
     * 2 density-independent pixels converted to pixels.
     */
    private int strokeWidth = (int) (2.0f * ScreenUtils.getDensity());

    public static class ViewHolder {
        TextView label;
        public ColorSquareView square;
        RelativeLayout container;
    }

    public DoodleListAdapter(Context context) {
        this.context = context;
    }

    /**
     * The inflater is created here, and getCount reads items. This must therefore run before the
     * list asks for a count or views.
     */
    public void setItems(List<OfflineDoodleActivity.BackgroundItem> items) {
        this.items = items;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getDoodle(i);
    }

    public OfflineDoodleActivity.BackgroundItem getDoodle(int i) {
        return items.get(i);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if (view == null) {

            view = inflater.inflate(R.layout.j6, viewGroup, false);

            holder = new ViewHolder();
            holder.square = (ColorSquareView) view.findViewById(R.id.e_);
            holder.container = (RelativeLayout) view.findViewById(R.id.aep);
            holder.label = (TextView) view.findViewById(R.id.k6);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        OfflineDoodleActivity.BackgroundItem item = getDoodle(i);

        // set the container size
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(item.width, item.height);
        holder.container.setLayoutParams(layoutParams);

        // re-calculate the size of the view

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.square.getLayoutParams();
        // Id -1 and other negative ids get different label strings. The square shrinks to 3/8 of
        // the cell; for example, a 160 by 160 cell gets a 60 by 60 square.
        if (item.id < 0) {
            if (item.id == -1) {
                holder.label.setText(context.getString(R.string.kr));
            } else {
                holder.label.setText(context.getString(R.string.kq));
            }
            holder.label.setVisibility(View.VISIBLE);

            params.width = (int)(item.width * 3.0F / 8.0F);
            params.height = (int)(item.height * 3.0F / 8.0F);
        } else {
            params.width = item.width;
            params.height = item.height;

            holder.label.setVisibility(View.GONE);
        }
        holder.square.setLayoutParams(params);

        holder.square.setStrokeColor(strokeColor);
        holder.square.setStrokeWidth(strokeWidth);

        // The selected state is set in both branches, so a recycled view never keeps an earlier
        // item's selection.
        if (item.selected) {
            selectedPosition = i;
            holder.square.setSelected(true);
        } else {
            holder.square.setSelected(false);
        }

        holder.square.setBackgroundColor(item.textColor);
        // Id -1 uses a fixed drawable instead of the item's own icon.
        if (item.id == -1) {
            holder.square.setImageResource(R.drawable.kf);
        } else {
            holder.square.setImageDrawable(item.icon);
        }

        // set the tag of the square
        holder.square.setTag(item.id);

        return view;
    }
}
