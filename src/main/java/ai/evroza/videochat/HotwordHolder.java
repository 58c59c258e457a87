package ai.evroza.videochat;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A tile of the GIF search hot words; the tile's view carries its holder as tag for clicks.
 */
public class HotwordHolder extends RecyclerView.ViewHolder {
    public final View cellView;
    public int position;
    /** 1-based place of the tile; 9 is the shuffle tile. */
    public int rowIndex;

    public HotwordHolder(View itemView, int position) {
        super(itemView);
        this.cellView = itemView;
        this.position = position;
        itemView.setTag(this);
    }
}
