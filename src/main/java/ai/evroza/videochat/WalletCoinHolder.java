/*
 * Row of the red packet list showing one coin: its symbol, its scaled amount and its icon. bind
 * looks the coin up in the wallet repository, copies the icon URL into the item and formats the
 * amount from the coin's precision. loadIcon then shows the icon from the bitmap cache, or loads
 * it on the WorkerPool and posts it to the main thread. A view tag holding the URL ties each
 * pending load to the row it was started for.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.WalletCoinEntry;

public class WalletCoinHolder extends BaseItemHolder {
    private final TextView symbolView;
    private final TextView subtitleView;
    private final TextView amountView;
    private final ImageView iconView;
    private final WorkerPool executor;
    public WalletCoinHolder(Activity activity, RedPacketListFragment host, RedPacketListAdapter listener, ViewGroup parent, LayoutInflater inflater, WalletManager repository, int layoutResId,
                            WorkerPool executor) {
        super(activity, host, listener, parent, inflater, repository, layoutResId);

        this.executor = executor;

        iconView = itemView.findViewById(R.id.a3m);
        symbolView = itemView.findViewById(R.id.ar_);
        subtitleView = itemView.findViewById(R.id.p2);
        amountView = itemView.findViewById(R.id.ap3);
    }

    @Override
    public void bind(RedPacketItem item, int position) {
        if (item == null) {
            return;
        }

        symbolView.setText(item.coin);
        amountView.setText("");
        if (repository != null) {
            if (!TextUtils.isEmpty(item.coin)) {
                WalletCoinEntry coinEntry = repository.getCoinEntry(item.coin);
                if (coinEntry != null) {
                    // This writes into the caller's item, so the URL stays on it for later binds
                    // even if a later lookup finds no entry.
                    item.iconUrl = coinEntry.icon;
                }
                Integer decimals = repository.getCoinPrecision(item.coin);
                // The amount is set only when the precision is known and the result is non-empty.
                // Otherwise the view is left empty.
                if (decimals != null) {
                    // As in RedPacketHolder, the raw amount is formatted with the fixed 8 and the
                    // coin's decimals.
                    String amount = DecimalUtils.formatScaledDecimal(item.amount, 8, decimals);
                    if (!TextUtils.isEmpty(amount)) {
                        amountView.setText(amount.concat(" ").concat(item.coin));
                    }
                }
            }
        }
        loadIcon(item.iconUrl);
    }

    private void loadIcon(final String icon) {
        if (iconView == null) {
            return;
        }
        // Without an icon URL nothing is loaded and the tag and image are cleared.
        if (TextUtils.isEmpty(icon)) {
            iconView.setTag(R.id.a3m, null);
            iconView.setImageDrawable(null);
            return;
        }

        // The tag guards against a late result landing on a rebound view.
        iconView.setTag(R.id.a3m, icon);
        // A cache hit is drawn at once with no background work.
        Bitmap bitmap = repository == null ? null : repository.getBitmapFromCache(icon);
        if (bitmap != null) {
            iconView.setImageBitmap(bitmap);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // A different tag means the row was rebound before the task ran, so the load
                    // is skipped.
                    if (!TextUtils.equals((String) iconView.getTag(R.id.a3m), icon)) {
                        return;
                    }
                    // With no repository the holder falls back to UserDataManager's wallet manager
                    // and keeps it in the field for later binds.
                    WalletManager repo = repository;
                    if (repo == null) {
                        repo = UserDataManager.getWalletManager();
                        repository = repo;
                    }
                    if (repo == null) {
                        return;
                    }

                    // A null bitmap ends the task and leaves the view as it is.
                    final Bitmap bitmap = repo.getSignUpNotifyAlarmIdFor(icon);
                    if (bitmap == null) {
                        return;
                    }

                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecked on the main thread because the row could be rebound while
                            // loading.
                            if (!TextUtils.equals((String) iconView.getTag(R.id.a3m), icon)) {
                                return;
                            }
                            iconView.setImageBitmap(bitmap);
                        }
                    });
                }
            });
        }
    }
}
