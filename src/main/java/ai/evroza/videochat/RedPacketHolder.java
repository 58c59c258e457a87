/*
 * Row of the red packet list for one packet: bind shows a label for its type, its time and its
 * scaled amount with coin, and a click on the row opens its details. Activity packets go to
 * SignUpDialogs.openRedPackageDetail. All other types open RedPacketDetailFragment with the packet
 * passed as a RedPackageEntry.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveno.library.entry.RedPackageEntry;
import com.dalveno.ui.DalvenoContainerActivity;

public class RedPacketHolder extends BaseItemHolder {

    private final TextView typeView;
    private final TextView senderView;
    private final TextView amountView;
    private final TextView bodyView;

    private RedPacketItem item;

    public RedPacketHolder(Activity activity, RedPacketListFragment host, RedPacketListAdapter listener, ViewGroup parent, LayoutInflater inflater, WalletManager repository, int resourceId) {
        super(activity, host, listener, parent, inflater, repository, resourceId);

        typeView = itemView.findViewById(R.id.as7);
        senderView = itemView.findViewById(R.id.p2);
        amountView = itemView.findViewById(R.id.aqa);
        bodyView = itemView.findViewById(R.id.aqn);

        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(RedPacketItem item, int position) {
        if (item == null) {
            return;
        }

        this.item = item;
        // -1 marks an unknown type; such a row keeps whatever type text the view already held.
        int redPackageType = -1;
        if ("SINGLE".equals(item.packageType)) {
            redPackageType = R.string.aku;
        } else if ("RANDOM".equals(item.packageType)) {
            redPackageType = R.string.akt;
        } else if ("SPLIT".equals(item.packageType)) {
            redPackageType = R.string.akv;
        } else if ("ACTIVITY_RANDOM".equals(item.packageType)
                || "ACTIVITY_SPLIT".equals(item.packageType)) {
            redPackageType = R.string.asv;
        }
        if (redPackageType != -1) {
            typeView.setText(redPackageType);
        }
        senderView.setText(DateTimeUtils.formatTimeThenDate(item.time));

        // Cleared first so a reused row shows no amount when the repository, coin or precision is
        // missing or the formatted text is empty.
        amountView.setText("");
        if (repository != null) {
            if (!TextUtils.isEmpty(item.coin)) {
                Integer decimals = repository.getCoinPrecision(item.coin);
                if (decimals != null) {
                    // formatScaledDecimal gets the raw amount, the fixed 8 and the coin's
                    // decimals; the text shown is the result, a space and the coin.
                    String amount = DecimalUtils.formatScaledDecimal(item.amount, 8, decimals);
                    if (!TextUtils.isEmpty(amount)) {
                        amountView.setText(amount.concat(" ").concat(item.coin));
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Only clicks on the row root after a bind open anything.
        if (v == itemView && this.item != null) {
            if ("ACTIVITY_RANDOM".equals(item.packageType)
                || "ACTIVITY_SPLIT".equals(item.packageType)) {
                SignUpDialogs.openRedPackageDetail(activity, item.coin, item.amount.toString());
            } else {
                Bundle args = new Bundle();
                // The entry carries packageId as its token plus the coin and type. The sender and
                // a flag for the right title button go as separate extras.
                RedPackageEntry redPackageEntry = new RedPackageEntry();
                redPackageEntry.token = item.packageId;
                redPackageEntry.currency = item.coin;
                redPackageEntry.type = item.packageType;
                args.putSerializable("extra.token", redPackageEntry);
                args.putString("extra.sender", item.sender);
                args.putBoolean("extra.show.right.title_btn", true);
                DalvenoContainerActivity.presentFragmentWithAnim(activity, RedPacketDetailFragment.class, args, 1);
            }
        }
    }
}
