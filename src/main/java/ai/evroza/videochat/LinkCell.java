/*
 * Shows one chat message as an auto-linked text bubble and handles taps on its links, long presses
 * on the bubble or avatar, and double taps. bindData styles the bubble, installs the link
 * listener, picks left or right alignment from the first character, and sizes the text by its
 * leading emoji. A link tap is classified by openChatInfo: web and evbenex links open at once,
 * while mail and phone links show showLinkMenu, whose items come from actionsFor; its Save item
 * goes on to showContactMenu. A double tap in onTouch calls updateNameIcon, which presents
 * PlainTextViewerFragment. The two open dialogs are kept in fields so that a new menu, or
 * detaching the cell, dismisses them.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Contacts;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;
import com.dalveno.webview.WebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LinkCell extends ChatCellView implements View.OnLongClickListener, View.OnTouchListener {

    /**
     * The only content view, built once in the constructor and re-bound for each message, so every
     * bind must reset any state it changes.
     */
    EmojiconTextView contentView7 = null;
    /**
     * Null until the first bind; after that it holds the fromContact value the background was last
     * set for, so the background and padding are only reapplied when that value changes.
     */
    Boolean lastCellMode = null;
    /**
     * Each dialog is kept so that opening a new one first dismisses the old one, and
     * onDetachedFromWindow dismisses both.
     */
    private ListDialog actionDialog2;
    private ListDialog contactDialog;
    /**
     * Time of the last ACTION_UP that did not complete a double tap, taken from elapsedRealtime;
     * -1 means no first tap is pending.
     */
    long lastClickTime = -1;
    /**
     * Contact from the latest bindData; the avatar long-press handler reads it.
     */
    private ContactEntry contact;


    public LinkCell(Context context, LayoutInflater mInflater, long structId) {
        super(context, mInflater, 2, structId);

        // initialize views
        contentView7 = new EmojiconTextView(context);
        contentView7.setTextColor(context.getResources().getColor(R.color.eu));
        // onTouch returns false except when it completes a double tap, so the view's own link,
        // click and long-press handling still gets the events.
        contentView7.setOnTouchListener(this);
        // text size and line space adjusted
        float fontSize = getResources().getDimension(R.dimen.l7);
        contentView7.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        // 22dp emoji and the l7 text size are also the defaults that setTextSize falls back to.
        contentView7.setEmojiconSize(ScreenUtils.dpToPxInt(22.0F));
        contentView7.setLineSpacing(ScreenUtils.dpToPx(6.0F), 1.0f);
        // The auto-link mask creates the URL spans whose clicks reach the listener set in
        // bindData.
        contentView7.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        contentView7.setOnLongClickListener(this);

        setContentView(contentView7);
    }

    /**
     * Full-screen viewer for one message's text. A tap on the text or the background closes it.
     * Once the layout callback finds a single line, any gesture on the background closes it, even
     * a drag.
     */
    public static class PlainTextViewerFragment extends AbstractConversationFragment implements View.OnClickListener, EmojiconTextView.b {
        public static String messageKey = "key.message";
        String message = null;
        /**
         * Written by the layout callback a(...) and read by the background touch listener.
         */
        boolean singleLine = false;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            // A missing key gives "", and the text is trimmed before it is shown and measured.
            message = args.getString(messageKey, "");
            message = message.trim();

            final View rootView = inflater.inflate(R.layout.ee, container, false);
            EmojiconTextView viewer = (EmojiconTextView) rootView.findViewById(R.id.a_2);
            viewer.setText(message);
            viewer.setOnLayoutListener(this);
            // Text under 12 characters, such as "hello" (5), starts centered; the layout callback
            // then resets gravity from the real line count.
            if (message.length() < 12) {
                viewer.setGravity(Gravity.CENTER);
            }
            viewer.setOnClickListener(this);

            // close viewer on background click
            rootView.setOnClickListener(this);
            // Returns false so the root click listener still fires. It closes the page only for a
            // tap: fewer than 2 MOVE events and under 4dp of travel on each axis between DOWN and
            // UP or CANCEL, unless singleLine is set.
            rootView.setOnTouchListener(new View.OnTouchListener() {
                int moveCount = 0;
                float downX = 0.0f, downY = 0.0f;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int event_action = event.getAction();

                    if (event_action == MotionEvent.ACTION_DOWN) {
                        moveCount = 0;
                        downX = event.getX();
                        downY = event.getY();

                    } else if (event_action == MotionEvent.ACTION_MOVE) {
                        moveCount++;

                    } else if (event_action == MotionEvent.ACTION_UP || event_action == MotionEvent.ACTION_CANCEL) {
                        int accumPixel = ScreenUtils.dpToPx(4);
                        if ((moveCount < 2 && Math.abs(event.getX() - downX) < accumPixel && Math.abs(event.getY() - downY) < accumPixel)
                                || singleLine) {
                            finishPage();
                        }
                    }

                    return false;
                }
            });

            return rootView;
        }

        @Override
        protected int getPresentType() {
            return 4;
        }

        @Override
        public String getPageName() {
            return "plainTextViewer";
        }

        @Override
        public void onClick(View v) {
            finishPage();
        }

        @Override
        public void a(EmojiconTextView editor, boolean hasFormat, int selStart, int selEnd, int lines, int gravity) {
            // Only the editor argument is used; the line count is read from the laid-out view.
            // Zero or one line centers the text, and more than one sets it to LEFT. Only exactly
            // one line sets singleLine.
            final int lineCount = editor.getLineCount();
            final int currentGravity = editor.getGravity();

            // change gravity to left, if more than one line
            this.singleLine = (lineCount == 1);
            if (lineCount <= 1) {
                if (currentGravity != Gravity.CENTER) {
                    editor.setGravity(Gravity.CENTER);
                }
            } else {
                if (currentGravity != Gravity.LEFT) {
                    editor.setGravity(Gravity.LEFT);
                }
            }
        }
    }

    /**
     * Always returns true. fromContact is true only when a contact is given and the sender id
     * equals its account, so a null contact styles the message as outgoing. setCellMode and
     * bindCell run before the content view is touched.
     */
    @Override
    public boolean bindData(final ConversationAdapter conversationAdapter, final MessageEntry messageEntry, final int messagePosition, ContactManager contactManager, MessageStore msgStore, CircularDeque<MessageEntry> recyclerBin, final ContactEntry contact, final Bitmap contactIcon, long presenceServerTime) {
        this.contact = contact;
        boolean fromContact = false;
        if (contact != null) {
            fromContact = messageEntry.senderHid.equals(contact.account);
        }

        setCellMode(fromContact);
        bindCell(conversationAdapter, messageEntry, messagePosition, contactManager, recyclerBin, contact, contactIcon);

        // update contentView only cell is created or mode changed
        if (lastCellMode == null || lastCellMode.booleanValue() != fromContact) {
            if (fromContact) {
                contentView7.setBackgroundResource(R.drawable.bx);
            } else {
                contentView7.setBackgroundResource(R.drawable.bw);
                // Only the outgoing branch changes padding: it sets the right padding to 24dp when
                // a wallet manager exists and is authenticated.
                YeeWalletManager walletManager = UserDataManager.getWalletManager();
                if (walletManager != null && walletManager.isAuthenticated()) {
                    contentView7.setPadding(contentView7.getPaddingLeft(), contentView7.getPaddingTop(),
                            ScreenUtils.dpToPx(24), contentView7.getPaddingBottom());
                }
            }

            lastCellMode = fromContact;
        }

        // The listener is replaced on every bind. It ignores link taps whenever
        // printMessageUuids() returns false, and otherwise routes by the type from openChatInfo.
        contentView7.setUrlSpanClickListener(new EmojiconTextView.e() {
            @Override
            public void a(View view, String url, String content) {
                FileLogger.info("[wq]UrlTest url " + url + " content " + content);

                if (!LinkCell.this.conversationAdapter.printMessageUuids()) {
                    return;
                }

                int openType = openChatInfo(url);
                // Types come from openChatInfo. 1 is http or evbenex, 2 is mailto, 4 is tel.
                // Anything else (-1) is ignored.
                switch (openType) {
                    case 1:
                        // Type 1 covers both http and evbenex, so the prefix is checked again here
                        // to tell them apart.
                        if (url.startsWith("evbenex")) {
                            // A evbenex link is parsed from the span's content, not its url. A
                            // null parse result does nothing.
                            UiAction action = UiAction.parse(content);
                            if (action != null) {
                                action.dispatch(activity);
                            }
                        } else {
                            // Other type 1 links open in the in-app web view with its title
                            // enabled.
                            Bundle bundle = new Bundle();
                            bundle.putString("web_url", url);
                            bundle.putBoolean("web_enable_title", true);
                            WebViewActivity.launch(LinkCell.this.getContext(), WebViewActivity.class, CommonWebFragment.class, "", bundle);
                        }
                        break;
                    case 2:
                    case 4:
                        // Mail and phone links get a choice menu instead of acting at once;
                        // showLinkMenu classifies the url again to build its items.
                        showLinkMenu(getContext(), url, content);
                        break;
                    default:
                        break;
                }
            }
        });

        // analyze format, default to left
        String text = messageEntry.body;
        text = trimLineBreaks(text);
        boolean gravityRight = false;
        if (!TextUtils.isEmpty(text)) {
            char first = text.charAt(0);
            // U+0600 to U+06FF is the Arabic Unicode block. For example, "مرحبا" aligns right, but
            // "Hi مرحبا" aligns left because only the first character is tested.
            if (first >= 0x0600 && first <= 0x06FF) {
                gravityRight = true;
            }
        }

        if (gravityRight) {
            contentView7.setGravity(Gravity.RIGHT);
            // Text direction needs API 17 or later; gravity is set on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                contentView7.setTextDirection(TEXT_DIRECTION_RTL);
            }
        } else {
            contentView7.setGravity(Gravity.LEFT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                contentView7.setTextDirection(TEXT_DIRECTION_LTR);
            }
        }

        // Emoji sizing looks at the raw body, not the trimmed text.
        setTextSize(messageEntry.body);
        contentView7.setText(messageEntry.body);
        contentView7.setMovementMethod(EmojiconTextView.a.a());
        return true;
    }

    /**
     * Removes every occurrence of the platform line separator, then trims; both branches remove
     * that same separator. A null input is returned as null.
     */
    private String trimLineBreaks(String text) {
        if (text != null) {
            if (DeviceInfo.usesSystemLineSeparator()) {
                text = text.replaceAll(System.lineSeparator(), "");
            } else {
                text = text.replaceAll(System.getProperty("line.separator"), "");
            }

            text = text.trim();
        }

        return text;
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == null) {
            return false;
        }
        if (v == contentView7) {
            if (!conversationAdapter.printMessageUuids()) {
                return false;
            }

            // Notification messages offer only Copy and Delete; a visible reward icon adds Donate
            // to the usual Quote, Copy, Forward and Delete.
            if (messageEntry.notifyFlag) {
                showActionMenu(getContext(), messageEntry, MessageAction.COPY, MessageAction.DELETE);
            } else if(rewardIcon.getVisibility() == View.VISIBLE) {
                showActionMenu(getContext(), messageEntry, MessageAction.QUOTE, MessageAction.COPY, MessageAction.FORWARD, MessageAction.DONATE, MessageAction.DELETE);
            } else {
                showActionMenu(getContext(), messageEntry, MessageAction.QUOTE, MessageAction.COPY, MessageAction.FORWARD, MessageAction.DELETE);
            }
        } else if(v == avatarView) {
            // An avatar long press opens a chat with the sender only when the current conversation
            // id passes isNumber802Or803 and an adapter and contact are present.
            if(activity != null && PhoneNumberHelper.isNumber802Or803(activity.mConversationId) && conversationAdapter != null && this.contact != null) {
                conversationAdapter.openChatWith(contact.account, contact.getMaskedDisplayName());
            }
        }

        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            // Double-tap detection: a second ACTION_UP within 300 ms of the first opens the
            // full-text viewer and consumes the event. elapsedRealtime is monotonic, so wall-clock
            // changes cannot fake or block a double tap. lastClickTime is cleared on the second
            // tap, so a third quick tap starts a new pair instead of chaining.
            if (SystemClock.elapsedRealtime() - lastClickTime < 300) {
                // The result of updateNameIcon is ignored, so the second tap is consumed even when
                // the viewer could not be shown.
                updateNameIcon();
                // For senders that pass isNumber809Strict, a click event is also logged with the
                // sender's international number, the message uuid and type, and a fixed position
                // of 0.
                if(PhoneNumberHelper.isNumber809Strict(messageEntry.senderId)) {
                    HashMap<String, String> properties = new HashMap<String, String>();
                    properties.put("subscription_entry", PhoneNumberHelper.hidToInternationalNumber(messageEntry.senderId));
                    properties.put("message_entry", messageEntry.uuid);
                    properties.put("type_subscription", String.valueOf(messageEntry.mimeType));
                    properties.put("pos_subscription", String.valueOf(0));
                    properties.put("message_entry_click", messageEntry.uuid);
                    Analytics.logAlternateEventWithMap(AppContext.getContext(), "subscriptionEvent", properties);
                }
                lastClickTime = -1;
                return true;
            }

            lastClickTime = SystemClock.elapsedRealtime();
        }


        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dismissing here stops a menu from staying on screen after its cell has left the window.
        super.onDetachedFromWindow();

        // dismiss all displayed dialogs
        DialogUtils.dismissDialog(actionDialog2);
        DialogUtils.dismissDialog(contactDialog);
    }

    /**
     * Returns false when printMessageUuids() is false or the body is null or empty. Otherwise it
     * presents the text viewer, which reads the body back under messageKey, and returns true. The
     * context must be an Activity because of the cast.
     */
    boolean updateNameIcon() {
        if (!conversationAdapter.printMessageUuids()) {
            return false;
        }

        if (messageEntry != null && !TextUtils.isEmpty(messageEntry.body)) {
            Bundle bundle = new Bundle();
            bundle.putString("intent_message_uuid", messageEntry.uuid);
            bundle.putString("intent_conversation_id", messageEntry.senderId);
            bundle.putString(PlainTextViewerFragment.messageKey, messageEntry.body);
            // Sender id is passed as the conversation id, and the present flags are fixed at 3.
            bundle.putInt("present_flags", 3);

            DalvenoContainerActivity.presentFragment((Activity) getContext(), PlainTextViewerFragment.class, bundle);
            return true;
        }

        return false;
    }

    /**
     * Each actionType from 1 to 6 is the value that showLinkMenu's switch matches. Labels are
     * resolved once, when the enum is first used, from the application context, so they do not
     * follow later locale changes inside the same process.
     */
    public enum LinkAction {
        CALL(R.string.axv, 1),
        SEARCH_EVBENEX(R.string.axy, 2),
        SAVE(R.string.axx, 3),
        COPY(R.string.jv, 4),
        OPEN(R.string.axw, 5),
        SEND_MAIL(R.string.axz, 6);

        private String label;
        private int actionType;

        LinkAction(int resId, int actionType) {
            this.label = AppContext.getContext().getString(resId);
            this.actionType = actionType;
        }

        public String getLabel() {
            return label;
        }

        public int getActionType() {
            return actionType;
        }
    }

    protected Dialog showLinkMenu(final Context context, final String url, final String text) {
        // Returns null without showing anything when there is no activity or it is finishing.
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        // close existing dialog
        DialogUtils.dismissDialog(this.actionDialog2);

        // show list dialog
        final ListDialog actionDialog = new ListDialog(context);
        List<String> items = new ArrayList<String>();
        final int type = openChatInfo(url);
        // For a phone link the items are Call, Search, Save and Copy; the clicked position indexes
        // this same array.
        final LinkAction[] actions = actionsFor(type);
        for (LinkAction action : actions) {
            items.add(action.getLabel());
        }

        actionDialog.setItems(items);
        actionDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The chosen action runs inside ThreadDispatcher.execute. Search and Save go back
                // through postToMain before showing UI; the other cases start activities or copy
                // directly inside this runnable.
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Example: in the email menu, position 0 is SEND_MAIL with action type 6.
                        // Because the type is 2, not 1, it fires ACTION_VIEW on the mailto uri.
                        // Position 0 in the phone menu is CALL, type 1, and fires ACTION_VIEW on
                        // the tel uri.
                        switch (actions[position].getActionType()) {
                            case 1:
                            case 5:
                            case 6:
                                if (type == 1) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("web_url", url);
                                    bundle.putBoolean("web_enable_title", true);
                                    WebViewActivity.launch(LinkCell.this.getContext(), WebViewActivity.class, CommonWebFragment.class, "", bundle);
                                } else {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    Uri u = Uri.parse(url);
                                    i.setData(u);
                                    // The cell's context must be a ConversationActivity here, or
                                    // the cast fails.
                                    ConversationActivity conversationActivity = (ConversationActivity) getContext();
                                    conversationActivity.startActivity(i);
                                }
                                break;
                            case 2:
                                Bundle bundle = new Bundle();
                                // Search passes the span's content text, not the url, to the
                                // friend search.
                                bundle.putString("extra.member", text);
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        DalvenoContainerActivity.presentFragmentWithAnim(activity, SearchFriendsFragment.class, bundle, 1);
                                    }
                                });
                                break;
                            case 3: // save, and add contact
                                ThreadDispatcher.postToMain(new Runnable() {

                                    @Override
                                    public void run() {
                                        showContactMenu(text, type);
                                    }
                                });
                                break;
                            case 4:
                                // Copy likewise puts the content text on the clipboard, not the
                                // url with its scheme.
                                ClipboardHelper.setClipboardText(AppContext.getContext(), text);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });
        actionDialog.show();

        // store opened dialog
        this.actionDialog2 = actionDialog;
        return actionDialog;
    }

    /**
     * Offers two items. Position 0 inserts a new contact through the legacy Contacts.People URI;
     * position 1 uses ACTION_INSERT_OR_EDIT with the person item type. The value goes in as
     * "email" for type 2 or "phone" for type 4, and any other type adds no extra.
     */
    private void showContactMenu(final String value, final int type) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // close existing dialog
        DialogUtils.dismissDialog(this.contactDialog);
        ListDialog listDialog = new ListDialog(getContext());
        List<String> listItems = new ArrayList<String>();
        listItems.add(getContext().getString(R.string.ay2));
        listItems.add(getContext().getString(R.string.ay7));
        listDialog.setItems(listItems);

        listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        Intent intent = new Intent(
                                android.content.Intent.ACTION_INSERT,
                                Contacts.People.CONTENT_URI);
                        if (value != null) {
                            if (type == 2) { // email
                                intent.putExtra("email", value);
                            } else if (type == 4) { // phone number
                                intent.putExtra("phone", value);
                            }
                        }

                        ConversationActivity activity = (ConversationActivity) getContext();
                        activity.startActivity(intent);
                        break;

                    case 1:
                        Intent newIntent = new Intent(
                                android.content.Intent.ACTION_INSERT_OR_EDIT);
                        newIntent.setType("vnd.android.cursor.item/person");
                        if (value != null) {
                            if (type == 2) { // email
                                newIntent.putExtra("email", value);
                            } else if (type == 4) { // phone number
                                newIntent.putExtra("phone", value);
                            }
                        }

                        ConversationActivity ancestor = (ConversationActivity) getContext();
                        ancestor.startActivity(newIntent);
                        break;
                    default:
                        break;
                }
            }
        });
        // Unlike showLinkMenu, the dialog is stored before it is shown.
        this.contactDialog = listDialog;
        listDialog.show();

    }

    /**
     * Returns null for any type other than 1, 2 or 4; type 1 offers only Open.
     */
    private LinkAction[] actionsFor(int type) {
        LinkAction[] actions = null;
        switch (type) {
            case 1:
                actions = new LinkAction[]{LinkAction.OPEN};
                break;
            case 2:
                actions = new LinkAction[]{LinkAction.SEND_MAIL,
                        LinkAction.SAVE, LinkAction.COPY};
                break;
            case 4:
                actions = new LinkAction[]{LinkAction.CALL,
                        LinkAction.SEARCH_EVBENEX, LinkAction.SAVE,
                        LinkAction.COPY};
                break;
            default:
                break;
        }

        return actions;
    }

    /**
     * Prefix tests are case-sensitive, and "https" matches "http". evbenex links share type 1 with
     * web pages.
     */
    public int openChatInfo(String url) {

        int type = -1;
        if (url.startsWith("tel")) {
            // call number
            type = 4;
        } else if (url.startsWith("mailto")) {
            // send email
            type = 2;
        } else if (url.startsWith("http")) {
            // open web page
            type = 1;
        } else if (url.startsWith("evbenex")) {
            type = 1;
        }

        return type;
    }

    /**
     * Only a message made entirely of 1 to 3 emoji is enlarged. Each step advances by the glyph's
     * advance from ResourceUtils.resolve. The first glyph that is neither emoji nor has a positive
     * width sets the default size and returns. Counting stops at the fourth emoji.
     */
    private void setTextSize(CharSequence sequence) {
        // 表情符号个数确定字体大小
        int emojiCount = 0;
        int skip = 0;
        // Example: two emoji and nothing else leave emojiCount at 2, giving 32dp text and 40dp
        // emoji. "😀a" hits 'a' and falls back to the defaults. An empty body skips the loop, so
        // the count is 0 and the final branch applies the defaults.
        for (int i = 0; i < sequence.length(); i += skip) {
            char code = sequence.charAt(i);
            ResourceUtils.GlyphInfo resource = ResourceUtils.resolve(getContext(), code, sequence, i);
            skip = resource.advance;
            if (resource.width > 0 || resource.isEmoji) {
                emojiCount++;
                if (emojiCount > 3) {
                    break;
                }
            } else {
                float fontSize = getResources().getDimension(R.dimen.l7) ;
                contentView7.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                contentView7.setEmojiconSize(ScreenUtils.dpToPxInt(22.0F));
                return;
            }
        }

        // The sizes shrink as the count grows: 39/48dp for one, 32/40dp for two, and 24/30dp for
        // three. A count of 4 after the break gets the defaults.
        if (emojiCount == 1) {
            contentView7.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.dpToPxInt(39.0F));
            contentView7.setEmojiconSize(ScreenUtils.dpToPxInt(48.0F));
        } else if (emojiCount == 2) {
            contentView7.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.dpToPxInt(32.0F));
            contentView7.setEmojiconSize(ScreenUtils.dpToPxInt(40.0F));
        } else if (emojiCount == 3) {
            contentView7.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.dpToPxInt(24.0F));
            contentView7.setEmojiconSize(ScreenUtils.dpToPxInt(30.0F));
        } else {
            float fontSize = getResources().getDimension(R.dimen.l7);
            contentView7.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            contentView7.setEmojiconSize(ScreenUtils.dpToPxInt(22.0F));
        }
    }
}
