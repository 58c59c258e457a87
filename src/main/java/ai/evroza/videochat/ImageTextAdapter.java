/*
 * RecyclerView adapter that shows each InstantGroupWaitingFragment.MemberInfo as an avatar bitmap
 * beside a name. The list is stored as passed, not copied, so the caller's later changes show up
 * in getItemCount and binding; the caller must still notify the adapter.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ImageTextAdapter extends RecyclerView.Adapter<ImageTextAdapter.ItemViewHolder> {

    private Context context;
    private List<InstantGroupWaitingFragment.MemberInfo> items;

    public ImageTextAdapter(Context context, List<InstantGroupWaitingFragment.MemberInfo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.m4, parent, false);
        ItemViewHolder holder = new ItemViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // Every bind sets both views, so a recycled row never keeps the previous member's avatar
        // or name. A null avatar clears the image.
        InstantGroupWaitingFragment.MemberInfo item = items.get(position);
        holder.avatarView.setImageBitmap(item.avatar);
        holder.titleView.setText(item.name);

    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the two child views once per row view, so binding does no further lookups.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        TextView titleView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView)itemView.findViewById(R.id.a33);
            titleView = (TextView)itemView.findViewById(R.id.a35);
        }
    }

}
