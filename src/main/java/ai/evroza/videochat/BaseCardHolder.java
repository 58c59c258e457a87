/*
 * Base for the list's cards: it keeps the context, host data, parent and inflater, inflates the
 * layout into itemView, and lets subclasses fill it in bindItem.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseCardHolder<VH extends CardViewModel, AD extends HolderData> {

    protected AD                data;
    protected LayoutInflater    inflater;
    protected Context           context;
    public ViewGroup            parent;
    public View                 itemView;

    public BaseCardHolder(Context context, AD data, ViewGroup parent, LayoutInflater inflater, int resId) {
        this.context = context;
        this.data = data;
        this.inflater = inflater;
        this.parent = parent;
        // Passing false leaves attaching the view to the RecyclerView; parent only supplies layout
        // params.
        itemView = this.inflater.inflate(resId, this.parent, false);
    }

    public abstract void bindItem(VH model, int position);

    public void onAction(int requestCode) {

    }

}
