package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.RichUrlEntry;
import com.dalveno.webview.WebViewActivity;

/**
 * Link message with one preview card (title, description, picture). A tap opens the link in the
 * app's router or a web view; a long press offers forward and delete.
 */
public class SingleUrlCardCell extends ImageLoadCell implements View.OnClickListener, View.OnLongClickListener {
    private final Context context;
    private final View cardView;
    private final TextView titleView;
    private final TextView descView;
    private final ImageView imageView;
    private final TextView urlView;

    public SingleUrlCardCell(Context context, LayoutInflater inflater, long time) {
        super(context, inflater, 6, time);
        this.context = context;
        cardView = inflater.inflate(R.layout.chat_cell_url_card, null);
        titleView = (TextView) cardView.findViewById(R.id.chat_url_card_title);
        descView = (TextView) cardView.findViewById(R.id.chat_url_card_desc);
        imageView = (ImageView) cardView.findViewById(R.id.chat_url_card_image);
        urlView = (TextView) cardView.findViewById(R.id.chat_url_card_url);
        setContentView(cardView);
        cardView.setOnClickListener(this);
        cardView.setOnLongClickListener(this);
    }

    @Override
    public boolean bindData(ConversationAdapter adapter, MessageEntry msgEntry, int position,
                            ContactManager contactStore, MessageStore messageStore,
                            CircularDeque<MessageEntry> messages, ContactEntry contactEntry,
                            Bitmap avatar, long time) {
        if (msgEntry == null || msgEntry.richUrls == null || msgEntry.richUrls.length == 0) {
            return false;
        }
        RichUrlEntry card = msgEntry.richUrls[0];
        boolean fromMe = contactEntry != null && msgEntry.senderHid.equals(contactEntry.account);
        setCellMode(fromMe);
        bindCell(adapter, msgEntry, position, contactStore, messages, contactEntry, avatar);
        cardView.setTag(msgEntry);
        titleView.setText(TextUtils.isEmpty(card.text) ? card.url : card.text);
        descView.setText(card.desc);
        descView.setVisibility(TextUtils.isEmpty(card.desc) ? View.GONE : View.VISIBLE);
        urlView.setText(card.url);
        if (TextUtils.isEmpty(card.img)) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            loadImage(messageStore, msgEntry, imageView, card.img, true, ScreenUtils.dpToPx(224), ScreenUtils.dpToPx(120), R.drawable.aft);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (!(tag instanceof MessageEntry)) {
            return;
        }
        MessageEntry msgEntry = (MessageEntry) tag;
        if (msgEntry.richUrls == null || msgEntry.richUrls.length == 0) {
            return;
        }
        openCard(context, activity, msgEntry.richUrls[0]);
    }

    /** Opens a card's link: app links through the router, the rest in a web view. */
    static void openCard(Context context, android.app.Activity activity, RichUrlEntry card) {
        if (card == null || TextUtils.isEmpty(card.url)) {
            return;
        }
        DeepLinkRouter router = DeepLinkRouter.parse(card.url);
        if (router != null) {
            router.dispatch(activity);
            return;
        }
        Bundle arg = new Bundle();
        arg.putString("web_url", card.url);
        arg.putBoolean("web_enable_title", true);
        WebViewActivity.launch(context, WebViewActivity.class, CommonWebFragment.class, card.text, arg);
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
