package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The claimed slices of a red packet, one RecentChatHolder row each.
 */
public class RedPacketDetailAdapter extends RecyclerView.Adapter<RedPacketDetailAdapter.RowHolder> {

    /** The best-luck badge only means something once every slice of the packet is claimed. */
    public boolean showBadge = false;

    private final Activity activity;
    private final RedPacketDetailFragment host;
    private final WalletManager repository;
    private final LayoutInflater inflater;
    private final List<TransferItem> items = new ArrayList<>();

    public RedPacketDetailAdapter(Activity activity, RedPacketDetailFragment host, WalletManager repository) {
        this.activity = activity;
        this.host = host;
        this.repository = repository;
        this.inflater = LayoutInflater.from(activity);
    }

    public void setPacket(YeeWalletApi.RedPacket packet) {
        items.clear();
        if (packet != null && packet.slices != null) {
            for (YeeWalletApi.RedPacketSlice slice : packet.slices) {
                TransferItem item = new TransferItem(items.size());
                item.info = slice;
                items.add(item);
            }
        }
        showBadge = packet != null && packet.count > 0 && items.size() >= packet.count;
        notifyDataSetChanged();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecentChatHolder row = new RecentChatHolder(activity, host, this, parent, viewType, repository,
                inflater, R.layout.chat_red_packet_row);
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.row.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final RecentChatHolder row;

        RowHolder(RecentChatHolder row) {
            super(row.itemView);
            this.row = row;
        }
    }
}
