package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.RichUrlEntry;

/**
 * Link message with several cards, one row each (title and description). A tap on a row opens
 * its link; a long press offers forward and delete.
 */
public class MultiUrlCardCell extends BaseMessageCell implements View.OnClickListener, View.OnLongClickListener {
    private final Context context;
    private final LayoutInflater inflater;
    private final LinearLayout listView;

    public MultiUrlCardCell(Context context, LayoutInflater inflater, long time) {
        super(context, inflater, 13, time);
        this.context = context;
        this.inflater = inflater;
        View root = inflater.inflate(R.layout.chat_cell_url_list, null);
        listView = (LinearLayout) root.findViewById(R.id.chat_url_list);
        setContentView(root);
        root.setOnLongClickListener(this);
    }

    @Override
    public boolean bindData(ConversationAdapter adapter, MessageEntry msgEntry, int position,
                            ContactManager contactStore, MessageStore messageStore,
                            CircularDeque<MessageEntry> messages, ContactEntry contactEntry,
                            Bitmap avatar, long time) {
        if (msgEntry == null || msgEntry.richUrls == null || msgEntry.richUrls.length == 0) {
            return false;
        }
        setCellMode(null);
        bindCell(adapter, msgEntry, position, contactStore, messages, contactEntry, avatar);
        listView.removeAllViews();
        for (RichUrlEntry card : msgEntry.richUrls) {
            View row = inflater.inflate(R.layout.chat_cell_url_row, listView, false);
            ((TextView) row.findViewById(R.id.chat_url_card_title)).setText(TextUtils.isEmpty(card.text) ? card.url : card.text);
            TextView desc = (TextView) row.findViewById(R.id.chat_url_card_desc);
            desc.setText(card.desc);
            desc.setVisibility(TextUtils.isEmpty(card.desc) ? View.GONE : View.VISIBLE);
            row.setTag(card);
            row.setOnClickListener(this);
            row.setOnLongClickListener(this);
            listView.addView(row);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof RichUrlEntry) {
            SingleUrlCardCell.openCard(context, activity, (RichUrlEntry) tag);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (!LoginGuard.checkCredential() || messageEntry == null) {
            return false;
        }
        showActionMenu(getContext(), messageEntry, MessageAction.FORWARD, MessageAction.DELETE);
        return true;
    }
}
