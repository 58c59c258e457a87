/*
 * Shows a fixed card, used when the contact list is empty, that asks the user to share an invite.
 * bind sets only static resources, hides the close button and makes the whole card clickable. A
 * tap opens the share flow tagged position_contact_empty and SYSTEM, then logs a c_card_empty
 * click.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class EmptyContactCardHolder extends BaseContactHolder implements View.OnClickListener {
    public CardView cardView;
    public TextView titleView;
    public TextView subtitleView;
    public ImageButton closeButton;
    public ImageView iconView;

    public EmptyContactCardHolder(Activity activity, ContactListFragment fragment, ContactCardListAdapter adapter, ContactStore store, AppSettings settings, ViewGroup parent, int spanCount, LayoutInflater inflater, int cardType) {
        super(activity, fragment, adapter, store, settings, parent, spanCount, inflater, cardType);
        // The root view is cast directly, so the inflated layout must be a CardView.
        this.cardView = (CardView) this.rootView;
        this.titleView = (TextView) this.rootView.findViewById(R.id.b0k);
        this.subtitleView = (TextView) this.rootView.findViewById(R.id.b0h);
        this.closeButton = (ImageButton) this.rootView.findViewById(R.id.b0j);
        this.iconView = (ImageView) this.rootView.findViewById(R.id.b0i);
    }

    @Override
    public void bind(ContactCardItem item, int viewType) {
        this.cardView.setCardBackgroundColor(this.hostActivity.getResources().getColor(R.color.ff));
        this.titleView.setText(R.string.a8b);
        this.subtitleView.setText(R.string.a8a);
        this.iconView.setImageResource(R.drawable.als);
        // INVISIBLE rather than GONE keeps the button's space in the layout while hiding it.
        this.closeButton.setVisibility(View.INVISIBLE);
        this.cardView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        ShareHelper2.shareInviteLink(this.hostActivity, "position_contact_empty", view, "SYSTEM", null);
        Analytics.logEventWithParam(AppContext.getContext(), "yc_main_contact", "click", "c_card_empty");
    }
}
