/*
 * Coin picker row with an icon loaded from a URL, a title and a selection mark. bind fills the row
 * and starts loadImage, which uses a cached bitmap when one exists. Otherwise it loads the bitmap
 * on the executor and uses the view tag to drop results for a URL the row no longer shows. A click
 * stores the coin's title as the coin currency in the background and confirms the choice to the
 * fragment.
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

public class ImageItemHolder extends BaseCoinPickerHolder {

    private ImageView avatarView;
    private TextView titleView;
    private ImageView iconView;

    private TaskExecutor executor;
    private YeeWalletManager imageCache;


    public ImageItemHolder(Activity activity, WalletSelectCoinFragment listener, CoinPickerAdapter host, ViewGroup parent, int index, LayoutInflater inflater, TaskExecutor executor, YeeWalletManager imageCache, int resId) {
        super(activity, listener, host, parent, index, inflater, resId);
        this.executor = executor;
        this.imageCache = imageCache;

        avatarView = (ImageView) itemView.findViewById(R.id.p3);
        titleView = (TextView) itemView.findViewById(R.id.p7);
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
        // The mark comes from comparing this row's index with the fragment's selectedPosition; for
        // example, index 2 with selectedPosition 2 shows one drawable, and any other index shows
        // the other.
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
        // Tagging the view with the URL lets both later checks tell whether the row was rebound to
        // another URL while the load ran.
        avatarView.setTag(R.id.a3m, iconUrl);
        Bitmap cachedBm = imageCache == null ? null : imageCache.getBitmapFromCache(iconUrl);
        if (cachedBm != null) {
            avatarView.setImageBitmap(cachedBm);
        } else {
            // This placeholder is shown while the bitmap loads, so a recycled row does not keep
            // the previous coin's icon.
            avatarView.setImageResource(R.drawable.ais);

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // check the first time
                    String currTag = (String) avatarView.getTag(R.id.a3m);
                    // Skips the load if the row was rebound before the task started.
                    if (!TextUtils.equals(currTag, iconUrl)) {
                        return;
                    }
                    // Resolved lazily and stored in the field, so later loads skip the lookup.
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
                                // Checked again on the main thread, because the row can be rebound
                                // while the bitmap loads.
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
            final CoinPickerItem clickedItem = item;
            // The currency is stored on a background thread, while onCoinConfirmed is called at
            // once below without waiting for that store to finish.
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    DonateConfig cache = ServiceLocator.getWalletManager();
                    if (cache != null) {
                        cache.setCoinCurrency(clickedItem.title);
                    }
                }
            });
            listener.onCoinConfirmed(item, position);
        }
    }
}
