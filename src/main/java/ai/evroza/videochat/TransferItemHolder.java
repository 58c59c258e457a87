/*
 * Coin picker row showing an icon loaded from a URL, the title, an amount line and a selection
 * mark. bind fills the texts and starts loadImage, which shows a cached bitmap or a placeholder.
 * In the placeholder case it loads the bitmap on the executor and discards it if the view's tag no
 * longer holds the same URL. A click reports the pick to the fragment directly, without storing
 * anything.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class TransferItemHolder extends BaseCoinPickerHolder {

    private ImageView avatarView;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView iconView;

    private TaskExecutor executor;
    private YeeWalletManager imageCache;


    public TransferItemHolder(Activity activity, WalletSelectCoinFragment listener, CoinPickerAdapter host, ViewGroup parent, int index, LayoutInflater inflater, TaskExecutor executor, YeeWalletManager imageCache, int resId) {
        super(activity, listener, host, parent, index, inflater, resId);
        this.executor = executor;
        this.imageCache = imageCache;

        avatarView = (ImageView) itemView.findViewById(R.id.p3);
        titleView = (TextView) itemView.findViewById(R.id.p7);
        subtitleView = (TextView) itemView.findViewById(R.id.p1);
        iconView = (ImageView) itemView.findViewById(R.id.p8);
    }

    @Override
    public void bind(final CoinPickerItem item, int index) {
        if (item == null) {
            return;
        }
        this.position = index;
        this.item = item;
        titleView.setText(item.title);
        // The amount followed by the title; for example, amount 2.5 and title "ABC" give "2.5
        // ABC".
        subtitleView.setText(item.amount + " " + item.title);
        // An index equal to the fragment's selectedPosition picks the selected drawable; any other
        // index gets the unselected one.
        iconView.setImageResource( (index == listener.selectedPosition) ? R.drawable.aqa : R.drawable.aqb);
        loadImage(item.iconUrl);
    }

    private void loadImage(final String iconUrl) {
        if (avatarView == null) {
            return;
        }
        if (TextUtils.isEmpty(iconUrl)) {
            return;
        }
        // The URL tag is compared before loading and again on the main thread, so a row rebound to
        // another coin keeps its newer image.
        avatarView.setTag(R.id.a3m, iconUrl);
        Bitmap cachedBm = imageCache == null ? null : imageCache.getBitmapFromCache(iconUrl);
        if (cachedBm != null) {
            avatarView.setImageBitmap(cachedBm);
        } else {
            // The placeholder replaces any icon left from an earlier bind until the load finishes,
            // and it stays if the load returns null.
            avatarView.setImageResource(R.drawable.ais);

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // check the first time
                    String currTag = (String) avatarView.getTag(R.id.a3m);
                    if (!TextUtils.equals(currTag, iconUrl)) {
                        return;
                    }
                    // Falls back to the service lookup when no cache was passed in, and keeps the
                    // result for later loads.
                    YeeWalletManager cache = (imageCache != null) ? imageCache : (imageCache = ServiceLocator.getWalletManager());
                    if (cache == null) {
                        return;
                    }
                    final Bitmap loaded = cache.getSignUpNotifyAlarmIdFor(iconUrl);
                    if (loaded != null) {
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // check the second time
                                String currTag = (String) avatarView.getTag(R.id.a3m);
                                if (!TextUtils.equals(currTag, iconUrl)) {
                                    return;
                                }
                                avatarView.setImageBitmap(loaded);
                            }
                        });
                    }
                }
            });
        }
    }



    @Override
    public void onItemClick(View itemView) {
        if (item != null) {
            // Unlike the other picker rows, the pick is reported at once and no currency is
            // stored.
            listener.onCoinPicked(item, position);
        }
    }
}
