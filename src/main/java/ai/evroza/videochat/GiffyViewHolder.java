/*
 * Holds one GIF cell view and sets itself as that view's tag, so a cell can find its holder.
 * Binding stores the shown GifInfo and its list index here.
 */
package ai.evroza.videochat;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalveno.ui.giffy.api.GifInfo;

public class GiffyViewHolder extends RecyclerView.ViewHolder {

    public GiffyViewHolder(View cellView, int viewType) {

        super(cellView);

        this.cellView = cellView;
        this.cellView.setTag(this);
        this.viewType = viewType;
    }

    final View cellView;
    public int viewType;
    public GifInfo gifInfo;
    int position;
    int rowIndex;
}
