/*
 * Fills a chat slot registered under view type 16 with an empty View and binds nothing from the
 * message.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;

/**
 * empty placeholder cell
 */
public class PlaceholderCell
        extends ChatCellView {
    public PlaceholderCell(Context context,
                           LayoutInflater layoutInflater,
                           long conversationId) {
        // A bare View with no content makes up the cell's whole body.
        super(context, layoutInflater, 16, conversationId);
        View view = new View(context);
        setContentView(view);
    }

    @Override
    public boolean bindData(ConversationAdapter conversationAdapter,
                            MessageEntry messageEntry,
                            int position,
                            ContactManager contactManager,
                            MessageStore encoder,
                            CircularDeque<MessageEntry> conversationDeque,
                            ContactEntry contactEntry,
                            Bitmap selfThumb,
                            long editModeMask) {
        // Only the cell mode is reset, to null. Unlike the other cells, this one skips bindCell,
        // so no message, contact or thumbnail data is applied.
        super.setCellMode(null);
        return true;
    }
}
