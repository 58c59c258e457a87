/*
 * Grid cell showing one clip's duration and thumbnail, with a checkbox area shown only in edit
 * mode. The constructor inflates the layout, wires the click handlers and sizes the cell to a
 * quarter of the screen width. bind then fills the cell for whichever item the adapter passes.
 * Thumbnails come from the store's cache first; otherwise a preview loads on a worker thread and
 * is applied only if the cell still shows the same clip. Tapping the thumbnail opens full-screen
 * playback once the file is fully downloaded, and tapping the check area toggles selection and
 * refreshes the adapter's count.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class VideoClipItemView extends ItemViewBinding implements View.OnClickListener, View.OnLongClickListener {
    private TextView titleView;
    private ImageView thumbView;
    private FrameLayout checkContainer;
    private AppCompatCheckBox checkBox;
    private VideoClipItem item;
    /**
     * Time of the last accepted thumbnail tap, from elapsedRealtime, used to drop taps less than
     * 500 ms apart.
     */
    long lastClickTime = 0;

    public VideoClipItemView(Activity activity, VideoClipsFragment fragment, VideoClipAdapter adapter, LayoutInflater inflater, int viewType) {
        super(activity, fragment, adapter, inflater, viewType);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.pm, contentContainer, false);
        titleView = (TextView) layout.findViewById(R.id.akp);
        thumbView = (ImageView) layout.findViewById(R.id.ako);
        checkContainer = (FrameLayout) layout.findViewById(R.id.akh);
        checkBox = (AppCompatCheckBox) layout.findViewById(R.id.akg);
        setContentView(layout);
        checkContainer.setOnClickListener(this);
        checkContainer.setOnLongClickListener(this);

        thumbView.setOnClickListener(this);
        thumbView.setOnLongClickListener(this);
        // Four columns across the screen, less 20dp of margin: 1080px wide at 3x density gives
        // (1080 - 60) / 4 = 255px square.
        int w = (int)((DisplayUtils.getScreenWidth() - DisplayUtils.dpToPx(20) ) / 4f);
        ViewGroup.LayoutParams lp = layout.getLayoutParams();
        lp.width = w;
        lp.height = w;
        // Runs after layout; if the image view ended up wider than tall, its height is set to its
        // width so the thumbnail stays square.
        thumbView.post(new Runnable() {
            @Override
            public void run() {
                if (isHostGone()) {
                    return;
                }
                int ww = thumbView.getWidth();
                int hh = thumbView.getHeight();
                if (ww <= 0 || ww == hh) {
                    // a width of 0 means the image view is not laid out yet;
                    // equal sides need no change
                    return;
                }
                ViewGroup.LayoutParams lp = thumbView.getLayoutParams();
                lp.height = ww;
                thumbView.setLayoutParams(lp);
            }
        });
    }

    @Override
    public void bind(final VideoClipItem item, int position) {
        this.item = item;
        final String fid = item.entry.tarFileKey;
        titleView.setText(FileFormatter.formatDuration(item.entry.duration));
        // The tag records which clip this recycled cell shows, so a late preview for another clip
        // is not drawn here.
        thumbView.setTag(item.entry.tarFileKey);
        Bitmap bmp = (adapter != null && adapter.clipStore != null) ? adapter.clipStore.getThumbnail(fid) : null;
        thumbView.setImageBitmap(bmp);
        if (bmp == null) {
            // Shows a placeholder colour while the preview loads; a null result leaves the
            // placeholder in place.
            thumbView.setImageResource(R.color.fy);
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bmp = (adapter != null && adapter.clipStore != null) ? adapter.clipStore.getThumbnailPreview(fid) : null;
                    if (bmp == null) {
                        return;
                    }
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isHostGone()) {
                                return;
                            }
                            Object tag = thumbView.getTag();
                            if (tag != null && tag instanceof String && ((String)tag).equals(fid)) {
                                thumbView.setImageBitmap(bmp);
                            }
                        }
                    });
                }
            });
        }

        // The checkbox state is refreshed only in edit mode; outside it the container is hidden,
        // so its stale state is not seen.
        boolean editMode = adapter.isEditMode();
        if (editMode) {
            checkBox.setChecked(this.item.selected);
        }
        setVisibilityIfChanged(checkContainer, editMode ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == thumbView) {
            if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            final String fid = item.entry.tarFileKey;
            // The download check runs on an IO thread and the player is launched from the main
            // thread; an unfinished download only shows a snackbar.
            ThreadHelper.executeIo(new Runnable() {
                @Override
                public void run() {
                    if (ServiceLocator.getVideoManager().isFullyDownloaded(fid)) {
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("action.auto_play", true);
                                bundle.putString("extra.share_to", fragment.shareTo);
                                Bundle reportBundle = new Bundle();
                                reportBundle.putBoolean("report", true);
                                reportBundle.putString("event", "VideoMsg");
                                reportBundle.putString("key", "videoSendFrom");
                                // The report value records whether the clip was opened with a
                                // share target set or not.
                                if (!TextUtils.isEmpty(fragment.shareTo)) {
                                    reportBundle.putString("value", "sendFromMyVideo");
                                } else {
                                    reportBundle.putString("value", "sendFromMyVideoForward");
                                }
                                bundle.putBundle("extra.extra", reportBundle);
                                FullScreenVideoFragment.launch(activity, fid, 1, bundle);
                            }
                        });
                    } else {
                        ToastUtil.showSnackbar(activity, R.string.aa4, 0);
                    }
                }
            });
        } else if (v == checkContainer) {
            // Selection becomes the inverse of the current checkbox state and is written to both
            // the model and the box.
            item.selected = !checkBox.isChecked();
            checkBox.setChecked(item.selected);
            adapter.updateSelectionCount();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Consuming long presses keeps them from also firing the click handler.
        return true;
    }
}
