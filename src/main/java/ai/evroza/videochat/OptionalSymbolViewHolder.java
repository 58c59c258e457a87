/*
 * Renders one symbol row: the full name with the filter match highlighted, the symbol as subtitle,
 * a toggle image for the enabled flag, and an icon loaded in the background. Clicks are forwarded,
 * with the bound position, to the ItemClickListener supplied by the adapter.
 */
package ai.evroza.videochat;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.ui.wallet.item.OptionalSymbolItem;

public class OptionalSymbolViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private View itemView;
    private ItemClickListener listener;
    private OptionalSymbolItem item;

    private ImageView iconView;
    private TextView nameView;
    private TextView subtitleView;
    private ImageView toggleView;

    /**
     * Stays -1 until bind runs; onClick ignores clicks before that.
     */
    private int position = -1;

    public OptionalSymbolViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        this.itemView = itemView;
        this.listener = listener;
        iconView = itemView.findViewById(R.id.axw);
        nameView = itemView.findViewById(R.id.b4m);
        subtitleView = itemView.findViewById(R.id.b4l);
        toggleView = itemView.findViewById(R.id.b4k);
        this.itemView.setOnClickListener(this);
    }

    public void bind(OptionalSymbolItem item, int position) {
        // A null item leaves the previous content in place.
        if (item == null) {
            return;
        }
        this.item = item;
        this.position = position;

        loadIcon();

        if(!TextUtils.isEmpty(item.fullName)){
            if (TextUtils.isEmpty(item.remark)) {
                nameView.setText(item.fullName);
            } else {
                // Wraps the first occurrence of remark in a colored font tag: fullName "BTC" with
                // remark "BT" gives index 0 and count 2, so the text is "" plus the marked "BT"
                // plus "C". If remark is not found, the plain name is shown.
                int  index = item.fullName.indexOf(item.remark);
                int  count = item.remark.length();
                if (index != -1) {
                    String preName = item.fullName.substring(0, index);
                    Spanned markedName = Html.fromHtml(preName + "<font color = #40ADFF>"
                            + item.fullName.substring(index,index + count) + "</font>"
                            + item.fullName.substring(index + count, item.fullName.length()));
                    nameView.setText(markedName);
                } else {
                    nameView.setText(item.fullName);
                }
            }
        } else {
            // Fallback text when fullName is empty; the subtitle uses the same string when symbol
            // is empty.
            nameView.setText(R.string.aqf);
        }

        if(!TextUtils.isEmpty(item.symbol)){
            subtitleView.setText(item.symbol);
        } else {
            subtitleView.setText(R.string.aqf);
        }

        if (item.enabled) {
            toggleView.setImageResource(R.drawable.afb);
        } else{
            toggleView.setImageResource(R.drawable.afc);
        }
    }

    private void loadIcon() {
        // The placeholder is set first, so a recycled row does not keep showing the previous icon
        // while the new one loads.
        iconView.setImageResource(R.drawable.ais);
        if(!TextUtils.isEmpty(item.symbol)){
            final String symbol = item.symbol;
            // The tag records which symbol this view expects; the main-thread check compares it,
            // so a bitmap that arrives after the holder was rebound to another symbol is
            // discarded.
            iconView.setTag(R.id.a3m, symbol);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    DonateConfig walletManager = UserDataManager.getWalletManager();
                    if (walletManager == null) {
                        return;
                    }
                    final Bitmap bitmap = walletManager.getSignUpNotifyAlarmIdFor(item.symbol);
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if(!TextUtils.equals((String)iconView.getTag(R.id.a3m), symbol)){
                                return;
                            }
                            // A null bitmap keeps the placeholder.
                            if(bitmap != null){
                                iconView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Only a holder that has been bound reports clicks.
        if (item != null && position >= 0) {
            if (listener != null) {
                listener.onItemClick(itemView, position);
            }
        }
    }

    public interface ItemClickListener {
        void onItemClick(View itemView, int position);
    }
}
