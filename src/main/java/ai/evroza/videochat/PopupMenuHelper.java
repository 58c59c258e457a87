package ai.evroza.videochat;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.View;

/**
 * The overflow menu of the main tabs; the popup is the support library's PopupMenu.
 */
public class PopupMenuHelper extends PopupMenu {

    public PopupMenuHelper(Context context, View anchor, int gravity, int popupStyleAttr, int popupStyleRes) {
        super(context, anchor, gravity, popupStyleAttr, popupStyleRes);
    }
}
