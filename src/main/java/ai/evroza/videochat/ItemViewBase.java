/*
 * Base for row views: the constructor inflates layoutId into a view sized for parent and registers
 * this object as that view's click listener, and subclasses fill the view per position in bind.
 */
package ai.evroza.videochat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ItemViewBase implements View.OnClickListener {

    public ViewGroup parent;
    public View itemView;

    protected LayoutInflater inflater;

    public ItemViewBase(ViewGroup parent, int itemType, LayoutInflater inflater, int layoutId) {
        this.inflater = inflater;
        this.parent = parent;
        // attachToRoot is false because RecyclerView adds row views to the list itself.
        this.itemView = this.inflater.inflate(layoutId, this.parent, false);
        this.itemView.setOnClickListener(this);
    }

    public abstract void bind(PositionHolder   positionHolder, int position);

    /**
     * Clicks are ignored unless a subclass overrides this.
     */
    @Override
    public void onClick(View v) {

    }
}
