/*
 * Item view for the loading footer row; bind does nothing, so the inflated layout shows unchanged
 * at every position.
 */
package ai.evroza.videochat;

import android.view.LayoutInflater;
import android.view.ViewGroup;

public class FooterItemView extends  ItemViewBase  {

    public FooterItemView(ViewGroup parent, int itemType, LayoutInflater inflater, int layoutId) {
        super(parent, itemType, inflater, layoutId);
    }

    @Override
    public void bind(PositionHolder positionHolder, int position) {

    }

}
