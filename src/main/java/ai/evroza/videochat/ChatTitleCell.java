/*
 * Renders a centred, non-interactive line in a conversation that describes an elimination event
 * between a handler contact and a target contact. bindData resolves both contacts, first through a
 * direct lookup and, if either is missing, through a lookup on the activity executor whose result
 * is posted back to the main thread. describeParties turns the two contacts into a sentence chosen
 * by whether the event has an elimination and by which side, if any, is the local user. boundEntry
 * records the entry last bound, so a late background result is dropped once the cell has been
 * reused for another message.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;

public class ChatTitleCell extends ChatCellView implements
        View.OnClickListener,
        View.OnLongClickListener {

    /**
     * Filled from the inflated layout in the constructor; bindData writes the description here.
     */
    TextView textView = null;
    /**
     * Set on every bind, including null binds, so that a pending background lookup can compare it
     * with the entry it was started for.
     */
    private MessageEntry boundEntry = null;

    public ChatTitleCell(Context context, LayoutInflater inflater, long chatType) {
        super(context, inflater, 18, chatType);

        View contentView = inflater.inflate(R.layout.i2, null);
        textView = (TextView) contentView.findViewById(R.id.se);
        setContentView(contentView);

        contentView.setOnLongClickListener(this);
    }

    /**
     * Picks one of six string resources. hasEliminate selects the group, and within it the handler
     * (partyA) being self gives a sentence with only the target's name, the target being self
     * gives one with only the handler's name, and otherwise both names are used. The handler check
     * runs first, so it wins if both match selfHid. A null party contributes an empty name, and a
     * null selfHid always falls through to the two-name form. Names are masked relative to the
     * contact looked up from ignorePeerHid, which is null when that id is empty.
     */
    public static String describeParties(Context context, ContactEntry partyA, ContactEntry partyB, String selfHid, boolean hasEliminate, String ignorePeerHid) {
        String partyBExpr = "";
        ContactEntry ignorePeer = TextUtils.isEmpty(ignorePeerHid)? null: UserDataManager.getContactManager().getContact(ignorePeerHid);
        if(partyB != null) {
            partyBExpr = partyB.getMaskedName(ignorePeer);
        }

        String partyAExpr = "";
        if(partyA != null) {
            partyAExpr = partyA.getMaskedName(ignorePeer);
        }

        if(hasEliminate) {
            if(partyA != null && partyA.account.equals(selfHid)) {
                return context.getString(R.string.a7m, partyBExpr);
            } else if(partyB != null && partyB.account.equals(selfHid)) {
                return context.getString(R.string.a7l, partyAExpr);
            } else {
                return context.getString(R.string.a7k, partyAExpr, partyBExpr);
            }
        } else {
            if(partyA != null && partyA.account.equals(selfHid)) {
                return context.getString(R.string.a7j, partyBExpr);
            } else if(partyB != null && partyB.account.equals(selfHid)) {
                return context.getString(R.string.a7i, partyAExpr);
            } else {
                return context.getString(R.string.a7h, partyAExpr, partyBExpr);
            }
        }
    }

    @Override
    protected void setContentView(View view) {
        // Runs the superclass handling first, then re-centres the bubble with zero margins; the
        // cast requires bubbleLayout to sit in a FrameLayout.
        super.setContentView(view);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bubbleLayout.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        params.gravity = Gravity.CENTER;

        bubbleLayout.setLayoutParams(params);
    }

    @Override
    public boolean bindData(final ConversationAdapter conversationAdapter, final MessageEntry messageEntry, int position,
                            final ContactManager contactManager,
                            MessageStore messageStore,
                            CircularDeque<MessageEntry> odmQueue,
                            final ContactEntry selfContact, Bitmap peerBitmap, long count) {
        // Passes null as the mode, so the cell is laid out as neither sent nor received.
        setCellMode(null);
        bindCell(conversationAdapter, messageEntry, position, contactManager, odmQueue, selfContact, peerBitmap);
        // Assigned before the early returns below, so any earlier async lookup sees a different
        // entry and leaves the text alone.
        boundEntry = messageEntry;

        if(messageEntry == null) {
            return true;
        }

        if(messageEntry.eliminate == null || TextUtils.isEmpty(messageEntry.eliminate.targetHid) || TextUtils.isEmpty(messageEntry.eliminate.handlerHid)) {
            // no parties to describe
            return true;
        }

        final boolean hasEliminate = messageEntry.hasEliminate;

        // Cached lookups only; a miss on either side triggers the background path.
        ContactEntry partyA = contactManager.getContactDirect(messageEntry.eliminate.handlerHid);
        ContactEntry partyB = contactManager.getContactDirect(messageEntry.eliminate.targetHid);
        if(partyA == null || partyB == null) {
            // Clears text left over from a previous binding while the contacts are fetched.
            textView.setText("");
            activity.executor.execute(new Runnable() {
                @Override
                public void run() {

                    ContactEntry partyA = contactManager.getContact(messageEntry.eliminate.handlerHid);
                    ContactEntry partyB = contactManager.getContact(messageEntry.eliminate.targetHid);
                    final String text = describeParties(activity, partyA, partyB, selfContact.account, hasEliminate, conversationData.conversationId);
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Applies the text only if this cell is still bound to the same entry;
                            // a recycled cell has moved on to another message.
                            if(textView != null && boundEntry == messageEntry) {
                                textView.setText(text);
                            }
                        }
                    });
                }
            });
        } else {
            String text = describeParties(activity, partyA, partyB, selfContact.account, hasEliminate, conversationData.conversationId);
            textView.setText(text);
        }
        setVisibilityIfChanged(textView, View.VISIBLE);

        return true;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected boolean shouldShowStatus(MessageEntry messageEntry) {
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false, so the long press is not consumed.
        return false;
    }
}
