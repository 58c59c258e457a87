/*
 * Renders group and friend event messages in a chat list as a centered system cell and runs the
 * actions those messages offer. bindData takes the event text for the message, adds clickable
 * spans for contract, arbitration, group-match, donation and banned-member events, then shows at
 * most one of three cards: group created, new-friend recommendation, or incoming friend request.
 * Names, avatars and button states are filled in asynchronously: lookups run on ThreadDispatcher
 * worker threads and results are posted back to the main thread, where callbacks check that the
 * host activity is still running and, in some, that the cell still shows the same message. The two
 * request buttons start a reply flow and an accept-or-apply flow. Those flows refresh the login,
 * call ContactApi or PushDispatcher, and share one progress dialog. A broadcast listener
 * registered only while the cell is attached refreshes the request text or disables the buttons.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalveno.cmp.ContactFaceView;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONException;

/**
 * Cell type code 9 is handed to the base class. This object is the click and long-click listener
 * for every sub-view it registers, so onClick and onLongClick tell the sources apart by comparing
 * the view with the fields below.
 */
public class FriendMessageCell extends ChatCellView implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Card shown for a GroupCreate event whose peer is the conversation contact; tapping it or
     * detailButton opens the group detail screen for the message sender.
     */
    ViewGroup acceptLayout = null;
    TextView contentText = null;
    Button detailButton = null;

    /**
     * New-friend recommendation card; tapping it starts the recommend-to-contact flow, which only
     * proceeds when the conversation peer is already a friend.
     */
    ViewGroup recommendLayout = null;
    TextView recommendName = null;

    /**
     * Both are filled from the peer name through setTruncatedText, then again by bindContactName
     * once a stored display name is found.
     */
    TextView newFriendName = null;
    TextView newFriendSubtitle = null;

    /**
     * Incoming friend-request card. acceptButton opens the reply dialog and rejectButton runs the
     * accept-or-apply flow. copyMessageDebugInfo and the blocked broadcast can disable and grey
     * out both buttons.
     */
    ViewGroup applyLayout = null;
    TextView applyName = null;
    TextView applyMessageText = null;
    Button acceptButton = null;
    Button rejectButton = null;
    /**
     * Avatar of the requesting peer, set by openChatInfo from a cached or freshly loaded rounded
     * thumbnail.
     */
    ContactFaceView faceView = null;

    /**
     * Original bottom margin of timeText. It stays null until a card first changes the margin, and
     * is then kept so later bindings can put the layout's own value back.
     */
    Integer savedBottomMargin = null;

    // for FriendApply
    boolean awaitingApply = false;
    /**
     * Entry of the FriendApply request bound last. It is set together with awaitingApply but not
     * cleared when the cell is rebound, so awaitingApply tells whether it still matches what is
     * shown. updateNameIcon, sendReply and the rejectButton path read its peerHid.
     */
    MessageEntry message;
    // dialog
    ConfirmDialog replyDialog;
    /**
     * Created lazily on first use and then reused by the accept, reply and apply-with-message
     * flows; each flow shows it before its request and dismisses it when the request ends.
     */
    ProgressDialog progressDialog;
    /**
     * Reference to the alert currently shown by showAlert; it is replaced on every call.
     */
    ConfirmDialog alertDialog;
    /**
     * Conversation contact from the last successful bindData; onLongClick compares it with the
     * GroupCreate peer.
     */
    ContactEntry contact;
    /**
     * Edit-text dialog asking for a friend-request message; its own confirm handler reads the
     * input field through this reference.
     */
    private ConfirmDialog applyDialog;
    /**
     * Activity given to the constructor, used for strings, dialogs and liveness checks.
     * peerAccount and message clicks go through the inherited activity field instead.
     */
    Activity hostActivity;

    /**
     * Inflates the layout once per cell and keeps references to the sub-views it uses, so bindData
     * only toggles visibility, text and spans when the cell is bound to a new message.
     */
    public FriendMessageCell(Activity activity, LayoutInflater inflater, long countryCode) {
        super(activity, inflater, 9, countryCode);
        hostActivity = activity;

        View view = inflater.inflate(R.layout.hs, null);
        view.findViewById(R.id.s8);
        acceptLayout = (ViewGroup) view.findViewById(R.id.s9);
        contentText = (TextView) view.findViewById(R.id.s_);
        detailButton = (Button) view.findViewById(R.id.a2w);
        recommendLayout = (ViewGroup) view.findViewById(R.id.sb);
        recommendName = (TextView) view.findViewById(R.id.af2);
        newFriendName = (TextView) view.findViewById(R.id.af4);
        newFriendSubtitle = (TextView) view.findViewById(R.id.af3);

        applyLayout = (ViewGroup) view.findViewById(R.id.sa);
        applyName = (TextView) view.findViewById(R.id.zl);
        applyMessageText = (TextView) view.findViewById(R.id.zj);
        acceptButton = (Button) view.findViewById(R.id.zk);
        rejectButton = (Button) view.findViewById(R.id.zh);
        faceView = (ContactFaceView) view.findViewById(R.id.zi);

        // Goes through the override below, which also resets bubbleLayout's margins and centers
        // it.
        setContentView(view);

        // Long clicks are registered on both cards and on the root view. onLongClick decides from
        // the bound event whether to show the delete menu, and returns false otherwise so the
        // gesture is not consumed.
        acceptLayout.setOnClickListener(this);
        acceptLayout.setOnLongClickListener(this);
        detailButton.setOnClickListener(this);
        recommendLayout.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);
        applyLayout.setOnLongClickListener(this);
        view.setOnLongClickListener(this);
    }

    /**
     * After the base class installs the view, bubbleLayout loses all four margins and is centered,
     * so event cells sit in the middle of the row with no offset. The cast requires bubbleLayout's
     * layout params to be FrameLayout params.
     */
    @Override
    protected void setContentView(View view) {
        super.setContentView(view);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bubbleLayout.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        lp.gravity = Gravity.CENTER;
        bubbleLayout.setLayoutParams(lp);
    }

    /**
     * Binds one event message and returns false without touching any view when no conversation
     * contact is given. It hides all three cards and clears awaitingApply first, so nothing from
     * the previous message stays in the cell. Next it fills contentText by event type and finally
     * shows at most one card. The asynchronous name, avatar and button lookups started here check
     * on return whether their result still applies. Returns true once binding is done.
     */
    @Override
    public boolean bindData(final ConversationAdapter adapter, final MessageEntry messageEntry, int index, final ContactManager cm, final MessageStore messageStore, final CircularDeque<MessageEntry> messageList, final ContactEntry contact, Bitmap avatar, long countryCode) {
        if (contact == null) {
            return false;
        }

        this.contact = contact;
        setCellMode(null);

        bindCell(adapter, messageEntry, index, cm, messageList, contact, avatar);
        setVisibilityIfChanged(acceptLayout, View.GONE);
        setVisibilityIfChanged(recommendLayout, View.GONE);
        setVisibilityIfChanged(applyLayout, View.GONE);
        // Cleared before the event switch so the broadcast listener, long clicks and thumbnail
        // callbacks ignore this cell unless the FriendApply branch below sets it again.
        awaitingApply = false;

        // Stays true unless a card branch moves timeText's margin; in that case the saved margin
        // is not restored at the end.
        boolean needRestoreBottomMargin = true;

        // Event text computed from the message and the conversation contact's account. An empty
        // result hides contentText and skips all span building.
        String body = ConversationViewHolder.groupEventText(contactStore, hostActivity, messageEntry, contact.account);
        // Default line settings, reapplied by branches that reset ellipsize: up to three lines,
        // wrapping allowed, truncated at the end.
        int normalMaxLines = 3;
        boolean normalSingleLine = false;
        TextUtils.TruncateAt normalEllipsize = TextUtils.TruncateAt.END;
        if (!TextUtils.isEmpty(body)) {
            // A contract update is shown only when every id, party and role field is filled; if
            // any is empty, the text is hidden rather than shown without its link.
            if (messageEntry != null && messageEntry.groupEvent != null && "updateContract".equals(messageEntry.groupEvent.eventType)) {
                if (TextUtils.isEmpty(messageEntry.groupEvent.contractId) || TextUtils.isEmpty(messageEntry.groupEvent.partyA) || TextUtils.isEmpty(messageEntry.groupEvent.buyerAccount)
                    || TextUtils.isEmpty(messageEntry.groupEvent.partyB) || TextUtils.isEmpty(messageEntry.groupEvent.partyA) || TextUtils.isEmpty(messageEntry.groupEvent.sellerAccount)
                    || TextUtils.isEmpty(messageEntry.groupEvent.mediatorAccount)) {
                    setVisibilityIfChanged(contentText, View.GONE);
                } else {
                    String contractId = messageEntry.groupEvent.contractId;
                    Activity act = hostActivity;
                    // The party A account decides the role. When party A is the buyer, the other
                    // side is party B; otherwise party A itself is passed as the other side.
                    boolean isBuyer = messageEntry.groupEvent.partyA.equals(messageEntry.groupEvent.buyerAccount);
                    boolean isSeller = messageEntry.groupEvent.sellerAccount.equals(messageEntry.groupEvent.partyA);

                    String  otherSide = isBuyer ? messageEntry.groupEvent.partyB : messageEntry.groupEvent.partyA;
                    // When the prefix text occurs anywhere in body, the first prefix.length()
                    // characters are cut. For example, a 4-character prefix and a 20-character
                    // body leave 16 characters.
                    String prefix = hostActivity.getString(R.string.yz);
                    if (body.indexOf(prefix) != -1) {
                        body = body.substring(prefix.length(), body.length());
                    }
                    String showBody = hostActivity.getString(R.string.yx, body);
                    SpannableString spannableString = new SpannableString(showBody);
                    TransactionUiHelper.ContractPartySpan contractPartySpan = new TransactionUiHelper.ContractPartySpan(contractId, act, isBuyer, otherSide);
                    // The span starts one character after body and runs to the end, so the
                    // formatted string is expected to begin with body followed by one separator
                    // character. For a 10-character body the link covers index 11 onward.
                    spannableString.setSpan(contractPartySpan, body.length() + 1, showBody.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    contentText.setText(spannableString);
                    contentText.setGravity(Gravity.CENTER_HORIZONTAL);
                    // LinkMovementMethod lets taps reach the span's click handler; without it the
                    // span only draws.
                    contentText.setMovementMethod(LinkMovementMethod.getInstance());
                    setVisibilityIfChanged(contentText, View.VISIBLE);
                }
            } else if (messageEntry != null && messageEntry.groupEvent != null && "updateArbitration".equals(messageEntry.groupEvent.eventType)) {
                // Arbitration events strip a different prefix when the state is OTCCONTRACT, then
                // use the same format as contract updates.
                String prefix;
                if ("OTCCONTRACT".equals(messageEntry.groupEvent.state)) {
                    prefix = hostActivity.getString(R.string.add);
                } else {
                    prefix = hostActivity.getString(R.string.yz);
                }
                if (body.indexOf(prefix) != -1) {
                    body = body.substring(prefix.length(), body.length());
                }
                String showBody = hostActivity.getString(R.string.yx, body);
                SpannableString spannableString = new SpannableString(showBody);
                ContractLinkSpan contractGroupLinkSpan = new ContractLinkSpan(hostActivity, R.color.ie);
                // Type 1 link parameters carry the contract id, appeal token, both party accounts
                // and the state. The three booleans compare the conversation contact's account
                // with the owner and the two parties by string equality, each on its own, so more
                // than one can be true.
                ContractLinkSpan.LinkParams params = new ContractLinkSpan.LinkParams();
                params.type = 1;
                params.token = messageEntry.groupEvent.contractId;
                params.appealToken = messageEntry.groupEvent.extra;
                params.appealing = contact.account.equals(messageEntry.groupEvent.ownerAccount);
                params.firstParty = contact.account.equals(messageEntry.groupEvent.partyA);
                params.secondParty = contact.account.equals(messageEntry.groupEvent.partyB);
                params.firstPartyPeerId = messageEntry.groupEvent.partyA;
                params.secondPartyPeerId = messageEntry.groupEvent.partyB;
                params.contractType = messageEntry.groupEvent.state;
                contractGroupLinkSpan.setParams(params);
                spannableString.setSpan(contractGroupLinkSpan, body.length() + 1, showBody.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                contentText.setText(spannableString);
                contentText.setMovementMethod(LinkMovementMethod.getInstance());
                setVisibilityIfChanged(contentText, View.VISIBLE);
            } else if (messageEntry != null && messageEntry.groupEvent != null && "matchGroup".equals(messageEntry.groupEvent.eventType)) {
                String prefix = hostActivity.getString(R.string.yz);
                if (body.indexOf(prefix) != -1) {
                    body = body.substring(prefix.length(), body.length());
                }
                // Group matches use format yy instead of yx, and a type 0 link that carries only
                // the group id.
                String showBody = hostActivity.getString(R.string.yy, body);
                SpannableString spannableString = new SpannableString(showBody);
                ContractLinkSpan contractGroupLinkSpan = new ContractLinkSpan(hostActivity, R.color.ie);
                ContractLinkSpan.LinkParams params = new ContractLinkSpan.LinkParams();
                params.type = 0;
                params.arbitrateGroupHid = messageEntry.groupEvent.groupId;
                contractGroupLinkSpan.setParams(params);
                spannableString.setSpan(contractGroupLinkSpan, body.length() + 1, showBody.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                contentText.setText(spannableString);
                contentText.setMovementMethod(LinkMovementMethod.getInstance());
                setVisibilityIfChanged(contentText, View.VISIBLE);
            } else if (messageEntry != null && messageEntry.groupEvent != null && "MsgDonate".equals(messageEntry.groupEvent.eventType)) {
            	 // Links the first occurrence of the i5 text inside body to this message through
            	 // MessageLinkSpan; if that text is absent, body is shown without a link.
            	 String key = hostActivity.getString(R.string.i5);
            	 SpannableStringBuilder ssb = buildSingleLinkText(hostActivity, messageEntry, R.color.mx, body, key);
                 contentText.setText(ssb);
                 // Line settings are reapplied only when the current ellipsize differs. For
                 // example, a cell last bound to a manager event with MIDDLE goes back to three
                 // wrapped lines truncated at the end.
                 if (normalEllipsize != contentText.getEllipsize()) {
                	 contentText.setMaxLines(normalMaxLines);
                	 contentText.setSingleLine(normalSingleLine);
                	 contentText.setEllipsize(normalEllipsize);
                 }
                 contentText.setMovementMethod(LinkMovementMethod.getInstance());
                 setVisibilityIfChanged(contentText, View.VISIBLE);
                 // Raises contentText above its siblings in the bubble so it draws and takes
                 // touches on top.
                 bubbleLayout.bringChildToFront(contentText);
            } else if (messageEntry != null && messageEntry.groupEvent != null && "GroupMemberBannedMsg".equals(messageEntry.groupEvent.eventType)) {
            	new ArrayList<>(messageEntry.groupEvent.memberNames.values());
                // memberNames maps each member id to the name used in body. Each name found in
                // body gets a GroupLinkSpan that opens that id's profile.
                SpannableStringBuilder ssb = this.buildLinkedText(hostActivity, messageEntry, R.color.mx, body, messageEntry.groupEvent.memberNames);
                contentText.setText(ssb);
                if (normalEllipsize != contentText.getEllipsize()) {
               	 	contentText.setMaxLines(normalMaxLines);
               	 	contentText.setSingleLine(normalSingleLine);
               	 	contentText.setEllipsize(normalEllipsize);
                }
                contentText.setMovementMethod(LinkMovementMethod.getInstance());
                setVisibilityIfChanged(contentText, View.VISIBLE);
                bubbleLayout.bringChildToFront(contentText);
            }else {
                // Every other event gets plain text without spans; the card branches below may
                // change its visibility again.
                contentText.setText(body);
                TextUtils.TruncateAt ellipsize = normalEllipsize;
                if (messageEntry != null && messageEntry.groupEvent != null
                        && ("GroupRemoveManager".equals(messageEntry.groupEvent.eventType)
                            || "GroupAddManager".equals(messageEntry.groupEvent.eventType))) {
                    // Manager add and remove texts are truncated in the middle, so the start and
                    // the end of the text both stay visible.
                    ellipsize = TextUtils.TruncateAt.MIDDLE;
                }
                if (ellipsize != contentText.getEllipsize()) {
                    contentText.setMaxLines(normalMaxLines);
                    contentText.setSingleLine(normalSingleLine);
                    contentText.setEllipsize(ellipsize);
                }
                setVisibilityIfChanged(contentText, View.VISIBLE);
            }
        } else {
            // An empty event text hides the line; the card branches below can still show their own
            // views.
            setVisibilityIfChanged(contentText, View.GONE);
        }
        // Card selection by event type. GroupCreate shows its card only when the event's peer is
        // the conversation contact; otherwise the text set above stays as it is.
        if ("GroupCreate".equals(messageEntry.groupEvent.eventType)) {
            if (messageEntry.groupEvent.peerHid.equals(contact.account)) {
                setVisibilityIfChanged(acceptLayout, View.VISIBLE);
                setVisibilityIfChanged(recommendLayout, View.GONE);
                setVisibilityIfChanged(contentText, View.GONE);
                setVisibilityIfChanged(applyLayout, View.GONE);
                // timeText's bottom margin is saved only the first time a card needs 12 dp below
                // it, so later restores always use the layout's original value rather than an
                // already changed one.
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) timeText.getLayoutParams();
                if (savedBottomMargin == null) {
                    savedBottomMargin = lp.bottomMargin;
                }
                lp.bottomMargin = ScreenUtils.dpToPx(12);
                timeText.setLayoutParams(lp);
                needRestoreBottomMargin = false;
            }
        } else if ("NewFriend".equals(messageEntry.groupEvent.eventType)) {
            // The new-friend card shows the peer name from the event at once; bindContactName
            // later replaces it with the sender's stored display name if one is found.
            setVisibilityIfChanged(acceptLayout, View.GONE);
            setVisibilityIfChanged(recommendLayout, View.VISIBLE);
            setVisibilityIfChanged(contentText, View.VISIBLE);
            setVisibilityIfChanged(applyLayout, View.GONE);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) timeText.getLayoutParams();
            if (savedBottomMargin == null) {
                savedBottomMargin = lp.bottomMargin;
            }
            lp.bottomMargin = ScreenUtils.dpToPx(12);
            timeText.setLayoutParams(lp);
            needRestoreBottomMargin = false;

            setTruncatedText(newFriendName, R.string.gu, messageEntry.groupEvent.peerName);
            setTruncatedText(newFriendSubtitle, R.string.gt, messageEntry.groupEvent.peerName);
            bindContactName(messageEntry.senderId, messageEntry.uuid);
        } else if ("FriendApply".equals(messageEntry.groupEvent.eventType)) {
            FileLogger.info("FriendApply trigger " + messageEntry.groupEvent.peerName + " body " + messageEntry.body);
            setVisibilityIfChanged(acceptLayout, View.GONE);
            setVisibilityIfChanged(recommendLayout, View.GONE);
            setVisibilityIfChanged(contentText, View.GONE);
            setVisibilityIfChanged(applyLayout, View.VISIBLE);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) timeText.getLayoutParams();
            if (savedBottomMargin == null) {
                savedBottomMargin = lp.bottomMargin;
            }
            lp.bottomMargin = ScreenUtils.dpToPx(12);
            timeText.setLayoutParams(lp);
            needRestoreBottomMargin = false;

            // Marks the cell as showing a live friend request. The broadcast listener, onLongClick
            // and openChatInfo's callback act only while this is true.
            awaitingApply = true;
            message = messageEntry;
            setTruncatedText(applyName, R.string.ga, messageEntry.groupEvent.peerName);
            // Shows the stored request text for the peer, falling back to the message body; it
            // needs message to be set on the line above.
            updateNameIcon();
            bindContactName(messageEntry.groupEvent.peerHid, messageEntry.uuid);
            // Loads the requester's avatar; the loaded result is dropped if the cell has moved on
            // to another request by then.
            openChatInfo(messageEntry.groupEvent.peerHid);
        }

        // Events without a card put the saved margin back. Before any card has been bound,
        // savedBottomMargin is null and the margin is left alone.
        if (savedBottomMargin != null && needRestoreBottomMargin) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) timeText.getLayoutParams();
            lp.bottomMargin = savedBottomMargin;
            timeText.setLayoutParams(lp);
        }

        // Runs on every bind and sets the request buttons' enabled state from the self contact's
        // labels.
        copyMessageDebugInfo(messageEntry);
        return true;
    }

    /**
     * Reads the self contact on a worker thread. Then, on the main thread, it disables both
     * request buttons and colors them j5 when the message sender is in the self contact's labels,
     * and enables them with color j4 otherwise. Nothing changes when the self contact is missing
     * or the activity is finishing, so in that case the buttons keep the state from the previous
     * binding.
     */
    private void copyMessageDebugInfo(final MessageEntry messageEntry){
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // The liveness check is repeated after the thread hop because the activity can
                // finish while the lookup runs.
                if(activity != null && !activity.isFinishing()){
                    final AccountManager2 am = UserDataManager.getAccountManager();
                    final ContactEntry fromSelf = am.getSelfContact();
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if(activity != null && !activity.isFinishing()){
                                if(fromSelf != null){
                                    if ( fromSelf != null
                                            && fromSelf.labels != null
                                            && fromSelf.labels.contains(messageEntry.senderId)) {
                                        acceptButton.setEnabled(false);
                                        acceptButton.setTextColor(activity.getResources().getColor(R.color.j5));
                                        rejectButton.setEnabled(false);
                                        rejectButton.setTextColor(activity.getResources().getColor(R.color.j5));
                                    } else {
                                        acceptButton.setEnabled(true);
                                        acceptButton.setTextColor(activity.getResources().getColor(R.color.j4));
                                        rejectButton.setEnabled(true);
                                        rejectButton.setTextColor(activity.getResources().getColor(R.color.j4));
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Wraps body in a builder and, for each id-to-name entry, links the first occurrence of the
     * name to a GroupLinkSpan that carries the id. Names that do not occur are skipped, and a null
     * map gives plain text. Example: body "Ann and Bo were muted" with {g1: Ann, g2: Bo} links
     * indices 0 to 3 to g1 and 8 to 10 to g2.
     */
    public SpannableStringBuilder buildLinkedText(Context context, MessageEntry entity, int color, String body, LinkedHashMap<String, String> memberNames) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(body);
        if (memberNames != null) {
			for (String key : memberNames.keySet()) {
				String value = memberNames.get(key);
			    int start = body.indexOf(value);
			    if (start != -1) {
			        ssb.setSpan(new GroupLinkSpan(context, color, key), start, start + value.length(),
			                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    }
			}
		}
        return ssb;
    }

    /**
     * Links only the first occurrence of str in body to a MessageLinkSpan for the given message;
     * if str is absent, the builder holds plain text. With body "Thanks for the gift" and str
     * "gift", indices 15 to 19 are linked.
     */
    public SpannableStringBuilder buildSingleLinkText(Context context, MessageEntry messageEntry, int color, String body, String str) {
    	SpannableStringBuilder ssb = new SpannableStringBuilder(body);
    	int start = body.indexOf(str);
    	if (start != -1) {
    		ssb.setSpan(new MessageLinkSpan(context, color, messageEntry), start,
                    start + str.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	}
    	return ssb;
    }

    /**
     * Fills the request text with the contact store's saved request for the peer. It falls back to
     * the message body, then to an empty string when both are empty. It reads message, so it is
     * reached only from the FriendApply branch and from the listener after its awaitingApply
     * check.
     */
    private void updateNameIcon() {
        String text = contactStore.getContactRequest(message.groupEvent.peerHid);
        if (TextUtils.isEmpty(text)) {
            text = TextUtils.isEmpty(message.body) ? "" : message.body;
        }
        applyMessageText.setText(text);
    }

    /**
     * Handles two broadcasts for the request card, posting each update to the main thread. A new
     * request message refreshes the shown text, but only for a cell showing a request whose views
     * exist. A blocked-add broadcast disables and greys both buttons whatever the cell currently
     * shows.
     */
    private BroadcastHelper.IntentListener intentListener = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            String action = intent.getAction();
            if ("new.apply.message_received".equals(action)) {
                // Cells not bound to a FriendApply event ignore this broadcast.
                if (!awaitingApply) {
                    return;
                }
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (hostActivity == null || hostActivity.isFinishing()) {
                            return;
                        }
                        if (applyMessageText == null) {
                            return;
                        }
                        updateNameIcon();
                    }
                });
            } else if ("blocked.apply.add.friend".equals(action)) {
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        acceptButton.setEnabled(false);
                        acceptButton.setTextColor(activity.getResources().getColor(R.color.j5));
                        rejectButton.setEnabled(false);
                        rejectButton.setTextColor(activity.getResources().getColor(R.color.j5));
                    }
                });

            }
        }
    };

    /**
     * The listener is registered for both actions only while the cell is attached to a window, and
     * onDetachedFromWindow unregisters it, so detached cells do not react to these broadcasts.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        BroadcastHelper.register(intentListener, "new.apply.message_received");
        BroadcastHelper.register(intentListener, "blocked.apply.add.friend");
    }

    @Override
    protected void onDetachedFromWindow() {
        BroadcastHelper.unregister(intentListener);
        super.onDetachedFromWindow();
    }

    /**
     * Dispatches by view identity. The group card and its detail button open group detail. The
     * recommendation card opens contact selection. acceptButton runs isSelfAdmin's reply flow, and
     * rejectButton runs acceptContact for the peer of the bound request.
     */
    @Override
    public void onClick(View view) {
        if (view == acceptLayout || view == detailButton) {
            // Liveness and message checks are made on the main thread, again on the IO thread and
            // again after posting back, because the activity can finish between hops.
            if (hostActivity == null || hostActivity.isFinishing() || messageEntry == null) {
                return;
            }
            ThreadDispatcher.executeIo(new Runnable() {
                @Override
                public void run() {
                    if (hostActivity == null || hostActivity.isFinishing() || messageEntry == null) {
                        return;
                    }

                    // The contact check runs off the main thread and is handed the content view;
                    // when it refuses, nothing opens.
                    if (!ContactHelper.checkContactAllowedWithToast(hostActivity.findViewById(android.R.id.content), messageEntry.senderId, true)) {
                        return;
                    }

                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (hostActivity == null || hostActivity.isFinishing() || messageEntry == null) {
                                return;
                            }
                            Bundle args = new Bundle();
                            // The sender id of the event message is passed as the group id, and
                            // the screen is presented with flags 4 and action 1.
                            args.putString("dalveno_extra_group_id", messageEntry.senderId);
                            args.putInt("present_flags", 4);
                            args.putInt("dalveno_extra_action", 1);
                            DalvenoContainerActivity.presentFragment(activity, GroupDetailFragment.class, args);
                        }
                    });
                }
            });
        } else if (view == recommendLayout || view == recommendName) {
            // Logged before any check, so every tap is counted even when the peer turns out not to
            // be a friend.
            Analytics.logEventWithParam(AppContext.getContext(), "friends_recommend",
                    "friends_recommend_card", "card_click");
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    // Friendship with the conversation peer decides the path. Non-friends get
                    // snackbar b63. Friends open contact selection to recommend the peer, with
                    // source 263 and animation.
                    boolean isFriends = UserDataManager.getContactManager().isMainContact(activity.peerAccount);
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (hostActivity == null || hostActivity.isFinishing()) {
                                return;
                            }
                            if (!isFriends) {
                                SnackbarUtils.showSnackbar(hostActivity, R.string.b63, -1);
                                return;
                            }
                            Bundle data = new Bundle();
                            data.putInt("evbenex.extra_from", 263);
                            data.putString("evbenex.extra_recommend_to_contact", activity.peerAccount);
                            data.putInt("present_flags", 2);
                            DalvenoContainerActivity.presentFragmentWithAnim(activity, ContactSelectFragment.class, data, 1);
                        }
                    });
                }
            });
        } else if (view == acceptButton) {
            // Runs the login check and the reply-dialog flow in isSelfAdmin.
            isSelfAdmin();
        } else if (view == rejectButton) {
            // Accepts or applies to the peer of the last bound FriendApply message; message has to
            // have been set by a FriendApply binding.
            acceptContact(message.groupEvent.peerHid, message.uuid);
        }
    }

    /**
     * Offers a delete-only action menu in two cases: a GroupCreate event whose peer is the
     * conversation contact, or a live friend request. Any other long click returns false so it is
     * not consumed.
     */
    @Override
    public boolean onLongClick(View view) {
        if ("GroupCreate".equals(messageEntry.groupEvent.eventType)) {
            if (contact != null && messageEntry.groupEvent.peerHid.equals(contact.account)) {
                showActionMenu(this.getContext(), messageEntry, new MessageAction[] { MessageAction.DELETE });
                return true;
            }
        } else if (awaitingApply && message != null && "FriendApply".equals(message.groupEvent.eventType)) {
            // Uses the saved request entry, which is the bound message while awaitingApply is
            // true.
            showActionMenu(this.getContext(), message, new MessageAction[] { MessageAction.DELETE });
            return true;
        }
        return false;
    }

    /**
     * Shows the requester's rounded avatar. A cached thumbnail is applied at once. Otherwise the
     * thumbnail is loaded on a worker thread and applied on the main thread only if the cell still
     * awaits a request from the same account. A failed load is only logged and leaves the previous
     * bitmap in place. An empty account does nothing.
     */
    private void openChatInfo(final String account) {
        if (TextUtils.isEmpty(account)) {
            return;
        }
        Bitmap bitmap = contactStore.getCachedRadiusThumb(account);
        if (bitmap != null) {
            FileLogger.info("FriendApply peek thumb " + account);
            faceView.setFaceBitmap(bitmap);
            return;
        }

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = contactStore.getRadiusThumb(account);
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() == null) {
                            return;
                        }
                        // A cell rebound to a different event or a different requester discards
                        // the loaded bitmap, so it never shows another peer's face.
                        if (!awaitingApply || !account.equals(message.groupEvent.peerHid)) {
                            return;
                        }
                        if (bitmap != null) {
                            faceView.setFaceBitmap(bitmap);
                        } else {
                            FileLogger.info("FriendApply load thumb error " + account);
                        }
                    }
                });
            }
        });
    }

    /**
     * Replaces the name on the new-friend or request card with the contact's masked display name.
     * A contact already in the store is applied at once. Otherwise it is fetched on a worker
     * thread and applied only if the cell still shows the message with the given uuid. Empty
     * accounts and unknown contacts keep the name set by bindData.
     */
    private void bindContactName(final String account, final String uuid) {
        if (TextUtils.isEmpty(account)) {
            return;
        }
        final ContactEntry entry = contactStore.getContactDirect(account);
        if (entry != null) {
            // The card to update is chosen from the currently bound event type; other event types
            // change nothing.
            if ("NewFriend".equals(messageEntry.groupEvent.eventType)) {
                setTruncatedText(newFriendName, R.string.gu, entry.getMaskedDisplayName());
                setTruncatedText(newFriendSubtitle, R.string.gt, entry.getMaskedDisplayName());
            } else if ("FriendApply".equals(messageEntry.groupEvent.eventType)) {
                setTruncatedText(applyName, R.string.ga, entry.getMaskedDisplayName());
            }
        } else {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    final ContactEntry newEntry = contactStore.getContact(account);
                    if (newEntry != null) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (hostActivity == null || hostActivity.isFinishing()) {
                                    return;
                                }
                                // the cell may have been rebound to another message meanwhile
                                if (!uuid.equals(messageEntry.uuid)) {
                                    return;
                                }
                                if ("NewFriend".equals(messageEntry.groupEvent.eventType)) {
                                    setTruncatedText(newFriendName, R.string.gu, newEntry.getMaskedDisplayName());
                                    setTruncatedText(newFriendSubtitle, R.string.gt, newEntry.getMaskedDisplayName());
                                } else if ("FriendApply".equals(messageEntry.groupEvent.eventType)) {
                                    setTruncatedText(applyName, R.string.ga, newEntry.getMaskedDisplayName());
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Names longer than 15 characters become their first 11 characters plus "...", 14 characters
     * in all; a 20-character name thus shows 11 characters. Names of 12 to 15 characters are kept
     * whole. The result is inserted into the given format string.
     */
    private void setTruncatedText(TextView textView, int stringRes, String name) {
        if (name.length() > 15) {
            name = name.substring(0, 11) + "...";
        }
        textView.setText(hostActivity.getString(stringRes, name));
    }

    /**
     * Chooses on a worker thread how to answer a request from account. A contact missing from the
     * store is only logged. A main contact is added directly with its source, or "Other" when the
     * source is unknown. Otherwise addSource 1 goes to acceptFriend and any other value to
     * showApplyDialog, both still running on this worker thread.
     */
    private void acceptContact(final String account, final String uuid) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ContactEntry contact = contactStore.getContact(account);
                if (contact == null) {
                    FileLogger.info("cannot find this account " + account + ", phone " + PhoneNumberHelper.hidToInternationalNumber(account));
                    return;
                }
                boolean isMain = contactStore.isMainContact(account);
                if (DebugFlags.enabled) {
                    FileLogger.info("Accept contact is friend : " + isMain + " ,number : " + PhoneNumberHelper.hidToInternationalNumber(account));
                }

                if (isMain) {
                    final LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                    if (loginEntry != null) {
                        ContactHelper.addFriend(loginEntry, contact, contact.hasUnknownSource() ? "Other" : contact.source, uuid);
                    }
                } else {
                    if (DebugFlags.enabled) {
                        FileLogger.info("Accept contact addStatus : " + contact.addSource);
                    }
                    if (contact.addSource == 1) {
                        acceptFriend(contact, uuid);
                    } else {
                        showApplyDialog(hostActivity, contact);
                    }
                }
            }
        });
    }

    /**
     * Called on a worker thread. It stops with an alert when offline, and with a snackbar when the
     * peer is in the self contact's extraLabels or labels, checked in that order. Otherwise it
     * shows the progress dialog and sends the acceptance with invite info built from the contact.
     * On result 1 it adds the friend locally under the message uuid. Past the checks, the progress
     * dialog is dismissed and the event logged whatever the outcome.
     */
    private void acceptFriend(final ContactEntry contact, final String uuid) {
        if (!NetworkMonitor.isConnected()) {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    showAlert(hostActivity, DialogHelper.getResultMessage(hostActivity, -1));
                }
            });
            return;
        }

        ContactEntry self = UserDataManager.getAccountManager().getSelfContact();
        if (self != null) {
            if (self.extraLabels != null && self.extraLabels.contains(contact.account)) {
                SnackbarUtils.showSnackbar(activity, R.string.ajg, -1);
                return;
            }else if (self.labels != null && self.labels.contains(contact.account)) {
                SnackbarUtils.showSnackbar(activity, R.string.ajf, -1);
                return;
            }
        }
        // Stays -1 when the API call throws, so the switch below adds nothing and only the error
        // alert appears.
        int result = -1;
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (hostActivity == null || hostActivity.isFinishing()) {
                    return;
                }
                if (progressDialog == null) {
                    progressDialog = DialogHelper.createProgressDialog(hostActivity, hostActivity.getString(R.string.g_));
                }
                progressDialog.show();
            }
        });

        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        // An unknown source is recorded as "Other".
        String source = contact.hasUnknownSource() ? "Other" : contact.source;
        try {
            String inviteInfo = ContactRequests.InviteInfo.buildFromContact(contact);
            result = ContactApi.acceptFriendRequest(loginEntry, contact.account, inviteInfo);
        } catch (ApiException e) {
            FileLogger.info("[wq]accept add friend failed, errorCode:" + e.responseCode + ","
                    + "extraMsg" + e.getDetailMessage());
            showAlert(hostActivity, DialogHelper.getResultMessage(hostActivity, e.statusNo));
        }

        switch (result) {
            case 1:
                ContactHelper.addFriend(loginEntry, contact, source, uuid);
                break;
            default:
                break;
        }

        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (hostActivity == null || hostActivity.isFinishing()) {
                    return;
                }
                DialogUtils.dismissDialog(progressDialog);
            }
        });
        // Logged after the request whatever its result.
        Analytics.logEventWithParam(AppContext.getContext(), "friends_recommend",
                "add_fri_notification", "conversation_accept");
    }

    /**
     * Runs on a worker thread and makes sure of a login, giving up with a log line if no login
     * succeeds. If the conversation peer is already a main contact, it shows a snackbar naming
     * them. Otherwise it opens the reply dialog. The dialog's confirm button stays disabled while
     * the input is empty, and its handler sends the trimmed reply through sendReply.
     */
    private void isSelfAdmin() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // Login is tried without relogin first; only if no logged-in entry results is a
                // silent login tried and the entry read again.
                LoginManager.peekInstance().loginWithoutRelogin();
                LoginEntry entry = UserDataManager.getAccountManager().getLoginEntry();
                if (entry == null || !entry.isLoggedIn()) {
                    LoginManager.peekInstance().loginSilently();
                    entry = UserDataManager.getAccountManager().getLoginEntry();
                    if (entry == null || !entry.isLoggedIn()) {
                        FileLogger.info("relogin failed");
                        return;
                    }
                }

                boolean isFriends = contactStore.isMainContact(activity.peerAccount);
                // The contact is loaded only for friends; a missing contact shows an empty name in
                // the snackbar text.
                final ContactEntry contact = isFriends ? UserDataManager.getContactManager().getContact(activity.peerAccount) : null;

                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (hostActivity == null || hostActivity.isFinishing()) {
                            return;
                        }
                        if (isFriends) {
                            String name = contact != null ? contact.getMaskedDisplayName() : "";
                            String text = hostActivity.getResources().getString(R.string.b7v, name);
                            View contentView = hostActivity.findViewById(android.R.id.content);
                            if (contentView != null) {
                                SnackbarUtils.showSnackbar(contentView, text, -1);
                            }
                        } else {
                            final Activity dialogActivity = hostActivity;
                            replyDialog = DialogHelper.createMessageDialog(dialogActivity, dialogActivity.getString(R.string.a7r), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Connectivity is checked before the dialog is dismissed, so
                                    // an offline tap shows an alert and sends nothing.
                                    if (replyDialog != null) {
                                        if (!NetworkMonitor.isConnected()) {
                                            showAlert(dialogActivity, DialogHelper.getResultMessage(dialogActivity, -1));
                                            return;
                                        }

                                        EditText editText = replyDialog.findViewById(R.id.qp);
                                        // The reply is trimmed here, while the button's enabled
                                        // state tests the raw text, so input made only of spaces
                                        // enables confirm and sends an empty reply.
                                        final String reply = editText.getText().toString().trim();
                                        dialog.dismiss();
                                        if (progressDialog == null) {
                                            progressDialog = DialogHelper.createProgressDialog(dialogActivity, dialogActivity.getString(R.string.g_));
                                        }
                                        progressDialog.show();
                                        (new PriorityThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                sendReply(reply);
                                            }
                                        })).start();
                                        Analytics.logEventWithParam(AppContext.getContext(), "friends_recommend",
                                                "add_fri_notification", "conversation_reply");
                                    }
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            EditText editText = replyDialog.findViewById(R.id.qp);
                            editText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                }

                                @Override
                                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                }

                                @Override
                                public void afterTextChanged(Editable editable) {
                                    replyDialog.getConfirmButton().setEnabled(!TextUtils.isEmpty(editable));
                                }
                            });
                            // Starts disabled because the field begins empty and afterTextChanged
                            // has not run yet.
                            replyDialog.getConfirmButton().setEnabled(false);
                            replyDialog.show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the reply to the requesting peer as a push packet, after the same login retry as
     * isSelfAdmin. The packet carries both numbers in international form, action 6, a new random
     * uuid, the plain-text type, the reply and the self name, plus its own JSON form in
     * payloadText. If the dispatcher accepts it, the reply is stored as the contact request for
     * the peer. The main thread then dismisses the progress dialog and shows the reply or a
     * send-failure alert.
     */
    private void sendReply(final String reply) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                LoginManager.peekInstance().loginWithoutRelogin();
                LoginEntry entry = UserDataManager.getAccountManager().getLoginEntry();
                if (entry == null || !entry.isLoggedIn()) {
                    LoginManager.peekInstance().loginSilently();
                    entry = UserDataManager.getAccountManager().getLoginEntry();
                    if (entry == null || !entry.isLoggedIn()) {
                        FileLogger.info("relogin failed");
                        return;
                    }
                }
                final ContactEntry self = UserDataManager.getAccountManager().getSelfContact();
                if (self == null) {
                    return;
                }
                ContactManager contactManager = UserDataManager.getContactManager();
                if (contactManager == null) {
                    return;
                }
                // Peer of the bound request message; message has to be set, as it is on the
                // FriendApply path.
                final String account = message.groupEvent.peerHid;
                PayloadHyperText pht = new PayloadHyperText();
                pht.from = PhoneNumberHelper.hidToInternationalNumber(entry.hid);
                pht.to = PhoneNumberHelper.hidToInternationalNumber(account);
                pht.action = 6;
                pht.ctime = System.currentTimeMillis();
                pht.lifetime = 5184000L;
                pht.uuid = UUID.randomUUID().toString();
                pht.mimeType = "text/plain";
                pht.body3 = reply;
                pht.addContactRequest = false;
                pht.senderName = self.name;
                try {
                    pht.payloadText = pht.toJsonString();
                } catch (JSONException e) {
                    return;
                }
                // sent only says whether the dispatcher took the packet; pushCallback later
                // reports a status for the same uuid.
                final boolean sent = PushDispatcher.sendPacketWithCallback(3,
                        pht.serialize(), null, pht.uuid, pushCallback);
                if (sent) {
                    // Storing the reply lets updateNameIcon show it for this peer on later
                    // bindings and broadcasts.
                    contactManager.setContactRequest(account, reply);
                }
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (hostActivity == null || hostActivity.isFinishing()) {
                            return;
                        }
                        DialogUtils.dismissDialog(progressDialog);
                        if (!sent) {
                            showAlert(hostActivity, hostActivity.getString(R.string.fs));
                        } else {
                            applyMessageText.setText(reply);
                            applyMessageText.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Receives the status of packets sent by sendReply. The progress dialog is always dismissed
     * through a posted runnable. Statuses -1 and -2 also dismiss it directly and show a
     * send-failure alert, 0 only dismisses it, and other statuses do nothing more. The status is
     * logged before the switch.
     */
    PushDispatcher.PushStatusListener pushCallback = new PushDispatcher.PushStatusListener() {
        @Override
        public void onStatus(String uuid, final int status) {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (hostActivity == null || hostActivity.isFinishing()) {
                        return;
                    }
                    DialogUtils.dismissDialog(progressDialog);
                }
            });
            FileLogger.info("push send: " + uuid + ", result: " + status);
            switch (status) {
                case -2:
                case -1:
                    // These calls run on the callback's own thread; showAlert posts its work to
                    // the main thread.
                    if (hostActivity == null || hostActivity.isFinishing()) {
                        return;
                    }
                    DialogUtils.dismissDialog(progressDialog);
                    showAlert(hostActivity, hostActivity.getString(R.string.fs));
                    break;
                case 0:
                    if (hostActivity == null || hostActivity.isFinishing()) {
                        return;
                    }
                    DialogUtils.dismissDialog(progressDialog);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posts to the main thread, so workers may call it. Any earlier alert is dismissed and a new
     * dialog is created for the current message.
     */
    private void showAlert(final Context context, final String message) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (hostActivity == null || hostActivity.isFinishing()) {
                    return;
                }
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                // Built with the caller's context but guarded by hostActivity's state; its single
                // button only dismisses it.
                alertDialog = DialogHelper.createMessageDialog(context, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
    }

    private void showApplyDialog(final Context context, final ContactEntry contact) {
        // Called on a worker thread from acceptContact; does the same login retry and label checks
        // as the accept path before any dialog is built.
        LoginManager.peekInstance().loginWithoutRelogin();
        LoginEntry entry = UserDataManager.getAccountManager().getLoginEntry();
        if (entry == null || !entry.isLoggedIn()) {
            LoginManager.peekInstance().loginSilently();
            entry = UserDataManager.getAccountManager().getLoginEntry();
            if (entry == null || !entry.isLoggedIn()) {
                FileLogger.info("relogin failed");
                return;
            }
        }

        ContactEntry self = UserDataManager.getAccountManager().getSelfContact();
        if (self != null) {
            if (self.extraLabels != null && self.extraLabels.contains(contact.account)) {
                SnackbarUtils.showSnackbar(activity, R.string.ajg, -1);
                return;
            }else if (self.labels != null && self.labels.contains(contact.account)) {
                SnackbarUtils.showSnackbar(activity, R.string.ajf, -1);
                return;
            }
        }
        // Self name for the dialog header; empty when the self contact is missing.
        final String name = self != null ? self.name : "";
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // This local shadows the inherited activity field for the rest of the runnable,
                // which is why the click handler below names FriendMessageCell.this.activity.
                Activity activity = (Activity) context;
                String header = activity.getString(R.string.fy, name);
                String holder = activity.getString(R.string.a7s);
                applyDialog = DialogHelper.buildEditTextDialog(activity, header, holder, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (FriendMessageCell.this.activity == null || FriendMessageCell.this.activity.isFinishing()) {
                            return;
                        }
                        if (applyDialog != null) {
                            if (!NetworkMonitor.isConnected()) {
                                showAlert(hostActivity, DialogHelper.getResultMessage(FriendMessageCell.this.activity, -1));
                                return;
                            }

                            EditText editText = applyDialog.findViewById(R.id.qp);
                            // Unlike the reply flow, the message is not trimmed and may be empty,
                            // since this dialog's confirm button is not disabled for empty input.
                            final String message = editText.getText().toString();
                            dialog.dismiss();
                            if (progressDialog == null) {
                                progressDialog = DialogHelper.createProgressDialog(context, context.getString(R.string.g_));
                            }
                            progressDialog.show();
                            (new PriorityThread(new Runnable() {
                                @Override
                                public void run() {
                                    addFriendWithMessage(contact, message);
                                }
                            })).start();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The dialog is shown only when the context is an Activity that is not finishing.
                if (context != null && context instanceof Activity) {
                    if (!((Activity) context).isFinishing()) {
                        applyDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Runs on the PriorityThread started by the apply dialog. Sends a friend request with the
     * typed message and invite info built from the contact's source fields, using "Other" for an
     * unknown source. Result 1 adds a local contact entry, passing 2. Result 2 calls
     * activateContact. Results 4 and 5 show a status alert. An ApiException leaves result at -1,
     * so only its own snackbar or alert appears.
     */
    private void addFriendWithMessage(ContactEntry contact, String message) {
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        String source = contact.hasUnknownSource() ? "Other" : contact.source;
        int result = -1;
        try {
            String inviteInfo = ContactRequests.InviteInfo.buildByJson(source, contact.sourceDetail, contact.sourceTag);
            result = ContactApi.sendFriendRequest(loginEntry, contact.account, inviteInfo, message);
        } catch (ApiException e) {
            e.printStackTrace();
            // Status -33 gets snackbar ru; any other failure status is turned into alert text.
            if (e.statusNo == -33) {
                SnackbarUtils.showSnackbar(activity, R.string.ru, -1);
            } else {
                showAlert(activity, DialogHelper.getResultMessage(activity, e.statusNo));
            }
        }
        DialogUtils.dismissDialog(progressDialog);
        // The progress dialog has already been dismissed above whatever the result.
        switch (result) {
            case 1:
                ContactHelper.addContactEntry(contact, message, 2, source, contact.sourceDetail, contact.sourceTag);
                break;
            case 2:
                ContactHelper.activateContact(loginEntry, contact, message, source, contact.sourceDetail, contact.sourceTag);
                break;
            case 4:
            case 5:
                showAlert(activity, DialogHelper.getStatusMessage(activity, result));
                break;
            default:
                break;
        }
    }

    /**
     * Clickable span that hands its message to the inherited activity's onMessageClicked. The link
     * color is resolved from the resource id on each draw, and the text is underlined.
     */
    class MessageLinkSpan extends ClickableSpan {
        private Context context;
        private int color;
        private MessageEntry entry;
        public MessageLinkSpan(Context context, int color, MessageEntry entry) {
            this.context = context;
            this.color = color;
            this.entry = entry;
        }

        @Override
        public void onClick(View view) {
             activity.onMessageClicked(entry);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(context.getResources().getColor(color));
            ds.setUnderlineText(true);
        }
    }

    /**
     * Clickable span that opens the profile for the id it was built with; it draws like
     * MessageLinkSpan.
     */
    class GroupLinkSpan extends ClickableSpan {
        private Context context;
        private int color;
        private String groupId;
        public GroupLinkSpan(Context context, int color, String groupId) {
            this.context = context;
            this.color = color;
            this.groupId = groupId;
        }

        @Override
        public void onClick(View view) {
        	Bundle bundle = new Bundle();
        	// The conversation peer account travels under "group.id" so the profile screen
        	// receives it, while groupId is the member id being opened.
        	bundle.putString("group.id", activity.peerAccount);
            ProfileFragment.openProfile(hostActivity, groupId, false, "Group", bundle, 1);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(context.getResources().getColor(color));
            ds.setUnderlineText(true);
        }
    }
}
