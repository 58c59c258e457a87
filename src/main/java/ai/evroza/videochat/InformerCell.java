/*
 * Shows an informer message as a chat cell with three text views for the informer's title, content
 * and label, on top of the shared BaseMessageCell behavior. Binding sets the cell mode, runs the
 * shared bindCell step, then fills the three texts from the entry's informer. A tap turns the
 * informer's url into a DeepLinkRouter and dispatches it, shows a snackbar when parsing yields
 * null, and then calls sendPending. A long press offers only the delete action.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.InformerEntry;
import com.dalveno.library.entry.MessageEntry;

public class InformerCell extends BaseMessageCell implements View.OnClickListener, View.OnLongClickListener {
    private Activity hostActivity;
    private TextView detailText;

    private TextView subtitleText;
    private TextView titleText;
    private ViewGroup contentContainer;

    public InformerCell(Activity context, LayoutInflater inflater, long viewId) {
        super(context, inflater, 10, viewId);
        this.hostActivity = context;
        // The inflated layout becomes the cell's content, and that same root view receives both
        // the click and the long-click listeners.
        View contentView = inflater.inflate(R.layout.hg, null);
        this.contentContainer = contentView.findViewById(R.id.rn);
        titleText = contentView.findViewById(R.id.rr);
        subtitleText = contentView.findViewById(R.id.ro);
        detailText = contentView.findViewById(R.id.rq);
        setContentView(contentView);
        contentView.setOnLongClickListener(this);
        contentView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Reads the entry stored by the last bind, so the cell must be bound before it can be
        // tapped, and that entry's informer must be non-null.
        InformerEntry informerEntry = this.messageEntry.informer;
        if (informerEntry.url != null) {
            DeepLinkRouter deepLinkRouter = DeepLinkRouter.parse(informerEntry.url);
            if (deepLinkRouter != null) {
                deepLinkRouter.dispatch(this.activity);
            } else {
                ToastUtil.showSnackbar(this.activity, R.string.ayu, 0);
            }
        }
        // Runs after every tap, whether the url was null, routed or rejected.
        this.sendPending();
    }

    @Override
    public boolean bindData(ConversationAdapter callHelper, MessageEntry listMessageEntry, int position, ContactManager contactStore,
            MessageStore accountListener, CircularDeque<MessageEntry> cellAdapter, ContactEntry contactEntry,
            Bitmap bitmap, long killTime) {
        // Cell mode is true only when a contact is given and the sender hid equals its account. A null
        // contact gives false.
        setCellMode(contactEntry == null ? false : listMessageEntry.senderHid.equals(contactEntry.account));
        // The shared binding runs before the informer texts are filled; each of the three texts is
        // read from listMessageEntry.informer, which must be non-null.
        bindCell(callHelper, listMessageEntry, position, contactStore, cellAdapter, contactEntry, bitmap);
        titleText.setText(listMessageEntry.informer.title);
        subtitleText.setText(listMessageEntry.informer.content);
        detailText.setText(listMessageEntry.informer.label);
        // Always reports a successful bind.
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        showActionMenu(getContext(), messageEntry, BaseMessageCell.MessageAction.DELETE);
        // Returning true consumes the long press, so Android does not also deliver a click for it.
        return true;
    }
}
