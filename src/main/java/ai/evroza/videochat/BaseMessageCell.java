package ai.evroza.videochat;

import android.content.Context;
import android.view.LayoutInflater;

/**
 * A chat message cell under the name the single-kind cells extend; the bubble frame, menus and
 * message actions are ChatCellView's.
 */
public abstract class BaseMessageCell extends ChatCellView {

    public BaseMessageCell(Context context, LayoutInflater inflater, int type, long flags) {
        super(context, inflater, type, flags);
    }
}
