/*
 * Shows an OTC system tip as a centered line of text whose trailing part is a clickable link for
 * the contract token. The overridden setContentView, called from the constructor, removes the
 * bubble's margins and centers it. bindData reads the seller, buyer, state and scene from the
 * message's contract and asks OrderStatusHelper for a status text that depends on the user's role.
 * The status text is placed into a string resource, and a span tied to the token covers the rest
 * of that string.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;

/**
 * OTC系统通知
 */
public class SystemTipCell extends BaseMessageCell {

    private TextView tipView;

    private Activity hostActivity;

    public SystemTipCell(Activity context, LayoutInflater inflater, long leftTime) {
        super(context, inflater, 35, leftTime);
        this.hostActivity = context;
        View theView = inflater.inflate(R.layout.hn, null);
        tipView = (TextView) theView.findViewById(R.id.apy);
        setContentView(theView);
    }

    @Override
    protected void setContentView(View theView) {
        super.setContentView(theView);
        // The cast requires the bubble to sit in a FrameLayout; zero margins with both centering
        // gravities place it in the middle of the row.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bubbleLayout.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        bubbleLayout.setLayoutParams(params);
    }

    @Override
    public boolean bindData(ConversationAdapter adapter, MessageEntry entry, int rawPosition, ContactManager contactMgr,
                            MessageStore messageStore, CircularDeque<MessageEntry> messageQ,
                            ContactEntry contactEntry, Bitmap circleThumb, long timeNow) {

        // null is passed instead of a side, since a system tip belongs to neither party.
        setCellMode(null);

        // Messages without a contract leave the tip view as it was and still report success.
        if (entry.otcContract != null) {
            String scene = entry.otcContract.name;
            String seller = entry.otcContract.state;
            String orderSeller = entry.otcContract.createHid;
            String orderBuyer = entry.otcContract.trigger;
            String token = entry.otcContract.token;
            // If any of these four fields is empty, the tip is hidden; the token itself is not
            // checked.
            if (TextUtils.isEmpty(scene) || TextUtils.isEmpty(seller) || TextUtils.isEmpty(orderSeller) ||
                    TextUtils.isEmpty(orderBuyer)) {

                tipView.setVisibility(View.GONE);
            } else {

                tipView.setVisibility(View.VISIBLE);
                // isSell is true only when the trigger hid equals the creator hid, and isBuy when
                // the user's account is the trigger. contactEntry must be non-null to reach this
                // point.
                boolean isSell = orderBuyer.equals(orderSeller);
                boolean isBuy = contactEntry.account.equals(orderBuyer);

                String statusText = OrderStatusHelper.getStatusText(seller, isBuy, isSell, scene, hostActivity);

                String tipStr = hostActivity.getString(R.string.yx, statusText);
                SpannableString spannableString = new SpannableString(tipStr);

                // The span starts one character after the status text, so the format is expected
                // to begin with the status and one separator. For example, a 4-character status in
                // a 15-character tip links characters 5 to 15.
                spannableString.setSpan(new TransactionUiHelper.TokenClickSpan(token, hostActivity),
                        statusText.length() + 1, tipStr.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                tipView.setText(spannableString);
                tipView.setGravity(Gravity.CENTER_HORIZONTAL);
                // LinkMovementMethod is what routes taps to the token span; without it the text
                // would not respond to clicks.
                tipView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        return true;
    }
}
