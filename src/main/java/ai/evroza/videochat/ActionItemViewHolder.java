/*
 * Action row in a detail list: bind shows the title and keeps the item, and a tap routes on that
 * item. A non-empty deep link is dispatched; otherwise a REDENVELOPEREFUND link type (any case)
 * opens the refund page; otherwise the wallet detail fragment starts.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveno.ui.DalvenoContainerActivity;

public class ActionItemViewHolder extends BaseWalletViewHolder implements View.OnClickListener {

    private TextView titleView;
    private DetailItem item;

    public ActionItemViewHolder(Activity activity, RecyclerView.Adapter callback, ViewGroup container, LayoutInflater inflater, int layoutId) {
        super(activity, callback, container, inflater, layoutId);
        titleView = (TextView) itemView.findViewById(R.id.l8);

        // The base constructor sets no listener, so the whole row is made tappable here.
        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(DetailItem item, int pos) {
        titleView.setText(item.title);
        this.item = item;
    }

    /**
     * Reads the item stored by bind without a null check, so bind must run before the row can be
     * tapped; the last two branches do nothing when item.value is empty.
     */
    @Override
    public void onClick(View view) {
        if (!TextUtils.isEmpty(item.deepLink)) {
            // A link that cannot be parsed yields null and the tap is ignored.
            DeepLinkRouter deepLinker = DeepLinkRouter.parse(item.deepLink);
            if (deepLinker != null) {
                deepLinker.dispatch(activity);
            }
        } else if ("REDENVELOPEREFUND".equalsIgnoreCase(item.linkType)) {
            if (!TextUtils.isEmpty(item.value)) {
                openRefundPage();
            }
        } else {
            if (!TextUtils.isEmpty(item.value)) {
                WalletDetailFragment.start(activity, item.value, item.linkType, item.linkCurrency);
            }
        }
    }

    public void openRefundPage() {
        Bundle args = new Bundle();
        args.putSerializable("extra.detail.token", item.value);
        args.putBoolean("extra.show.right.title_btn", true);
        DalvenoContainerActivity.presentFragmentWithAnim(activity, RedPacketDetailFragment.class, args,
                1);
    }

}
