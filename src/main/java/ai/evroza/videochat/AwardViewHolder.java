/*
 * RecyclerView holder for a chat cell with an award icon. A tap on the icon hands the view, the
 * award container and the adapter position to the adapter's ItemBinder. It then logs analytics on
 * a background thread: one click event, and a second event that records whether the account's YEE
 * balance is below one unit at the wallet's configured precision.
 */
package ai.evroza.videochat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalveno.library.entry.LoginEntry;

import java.math.BigInteger;

public class AwardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
    final ChatCellView itemView;
    final ImageView awardIcon;
    final FrameLayout awardContainer;
    private ConversationAdapter.ItemBinder clickListener;

    public AwardViewHolder(ChatCellView itemView, ConversationAdapter.ItemBinder clickListener) {
        super(itemView);
        this.itemView = itemView;
        // Storing the holder as the view's tag lets code that holds only the view recover this
        // holder.
        this.itemView.setTag(this);
        this.clickListener = clickListener;
        awardIcon = (ImageView) itemView.findViewById(R.id.vg);
        awardContainer = (FrameLayout) itemView.findViewById(R.id.a_4);
        // Cell layouts without the award icon get no listener, so onClick is only reached from the
        // icon.
        if (this.awardIcon != null) {
            awardIcon.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // getAdapterPosition is read here, at click time, so the position reflects any changes to
        // the list made after binding.
        clickListener.bindItem(view, awardContainer, getAdapterPosition());
        // The balance and config lookups run off the calling thread. Each one can come back null,
        // and any null simply skips the balance event, while the click event is already sent.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                WalletReporter.reportToChannel("message_award", "btn_awd_click", "btn_awd_oud");
                LoginEntry entry = UserDataManager.getAccountManager().getLoginEntry();
                if (entry != null) {
                    BigInteger balance = PayHelper.findCoinBalance(entry, "YEE");
                    if (balance != null) {
                        DonateConfig walletManager = UserDataManager.getWalletManager();
                        if (walletManager != null) {
                            Integer precision = walletManager.getCoinPrecision("YEE");
                            if (precision != null) {
                                BigInteger minValue = DecimalUtils.scaleToBigInteger("1", precision);
                                // A balance strictly below one scaled unit counts as "less". An
                                // exact balance of one unit is reported as bal_more_1YEE.
                                if (balance.compareTo(minValue) < 0) {
                                    WalletReporter.reportToChannel("message_award", "btn_awd_click", "bal_less_1YEE");
                                } else {
                                    WalletReporter.reportToChannel("message_award", "btn_awd_click", "bal_more_1YEE");
                                }
                            }
                        }
                    }
                }
            }
        });
    }
}
