package ai.evroza.videochat;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row with avatar, name and subtitle. The item's bitmap shows at once and is replaced if loading
 * from avatarUrl succeeds.
 */
public class AvatarItemViewHolder extends BaseWalletViewHolder  {

    /**
     * Resolved from ServiceLocator on the first load. The constructor never sets it.
     */
    private DonateConfig walletService;
    private DetailItem currentItem;
    private TextView nameView;
    private TextView subtitleView;
    private ColorStateList defaultSubtitleColors;
    private ImageView avatarView;

    public AvatarItemViewHolder(Activity activity, TaskQueue taskQueue, RecyclerView.Adapter callback, ViewGroup container,
                                LayoutInflater inflater, int layoutId) {
        super(activity, taskQueue, callback, container, inflater, layoutId);
        avatarView = (ImageView) itemView.findViewById(R.id.b45);
        nameView = (TextView) itemView.findViewById(R.id.b3s);
        subtitleView = (TextView) itemView.findViewById(R.id.b46);
        defaultSubtitleColors = subtitleView.getTextColors();
    }

    @Override
    public void bind(final DetailItem item, int pos) {
        itemView.setTag(R.id.ayq, item);
        currentItem = item;
        // the header row of a transaction detail: status icon, signed amount and status text
        avatarView.setImageBitmap(item.icon);
        nameView.setText(item.amountText);
        subtitleView.setText(item.statusText);
        // A color of -1 restores the subtitle's default text color.
        if (currentItem.color != -1) {
            subtitleView.setTextColor(currentItem.color);
        } else {
            subtitleView.setTextColor(defaultSubtitleColors);
        }
        if (TextUtils.isEmpty(item.avatarUrl)) {
            return;
        }
        // Loading depends on taskRunner, which this class's constructor always passes to the base.
        taskRunner.post(new SafeTask() {
            @Override
            public void execute() {
                loadAvatar(item.avatarUrl);
            }
        });
    }

    /**
     * Runs off the UI thread. currentItem is captured before the slow lookup. The bitmap is
     * applied only if the view tag still equals that item and the url is that item's, so a recycled holder never shows
     * another row's avatar.
     */
    public void loadAvatar(final String url) {
        ThreadUtils.ensureNonUiThread();

        final DetailItem item = currentItem;

        if (this.walletService == null) {
            this.walletService = ServiceLocator.getWalletManager();
        }

        if (this.walletService == null) {
            return;
        }

        final Bitmap bmp = this.walletService.getSignUpNotifyAlarmIdFor(url);
        if (bmp == null) {
            return;
        }
        taskRunner.postToUi(new Runnable() {
            @Override
            public void run() {
                DetailItem viewTag = (DetailItem) itemView.getTag(R.id.ayq);
                if (item != null && item.equals(viewTag) && TextUtils.equals(url, item.avatarUrl)) {
                    avatarView.setImageBitmap(bmp);
                }
            }
        });
    }
}
