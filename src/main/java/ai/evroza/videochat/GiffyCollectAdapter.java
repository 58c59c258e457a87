/*
 * Shows the user's Giphy history with a blank placeholder cell at each end of the list. loadData
 * reads up to 30 stored GIFs off the UI thread and swaps them in on the main thread. Cells are
 * GiffyCollectImageViews bound with this adapter and the sticker manager, while the preview dialog
 * comes from GiffyAdapter.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.ui.giffy.GiffyCollectImageView;
import com.dalveno.ui.giffy.api.GifInfo;

import java.util.ArrayList;
import java.util.List;

public class GiffyCollectAdapter extends GiffyAdapter {

    private StickerManager gifManager = null;
    private TextView emptyView = null;

    @Override
    public GiffyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGiffyViewHolder(parent, viewType);
    }

    /**
     * The empty view stays as it is until a load yields at least one GIF.
     */
    public GiffyCollectAdapter(Activity activity, Handler handler, GiffySearchFragment views, RecyclerView recyclerView, TextView emptyView) {
        super(activity, handler, views, recyclerView);
        this.handler = handler;
        this.emptyView = emptyView;
    }

    @Override
    public boolean loadData() {
        ThreadUtils.ensureNonUiThread();

        // Kept for binding cells; no GIF cell exists before this load fills the list.
        gifManager = UserDataManager.getStickerManager();
        String[] giffyHistory = gifManager.getGiffyHistory();

        final List<GifInfo> collected = new ArrayList<GifInfo>();

        // Ids are looked up one by one; entries without info or images are skipped and at most 30
        // are kept, so 40 valid ids keep the first 30 in history order.
        for (String stickerId : giffyHistory) {
            GifInfo gifInfo = gifManager.getGifInfo(stickerId);
            if (collected.size() < 30 && gifInfo != null && gifInfo.images != null) {
                collected.add(gifInfo);
            }
        }

        // The list is replaced and the adapter notified on the main thread; an empty result leaves
        // the views unchanged.
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                gifs = collected;

                if (gifs.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }

                notifyDataSetChanged();
            }
        });

        return true;
    }

    /**
     * Always two more than the list, so an empty history still yields the two placeholder cells.
     */
    @Override
    public int getItemCount() {
        // one placeholder at each end of the list
        return gifs.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // ignore the first and last dummy view
        if (position == 0 || position == getItemCount() - 1) {
            // Type 1 is a blank placeholder and type 2 is a GIF cell.
            return 1;
        }
        return 2;
    }

    @Override
    public GiffyViewHolder createGiffyViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Placeholder cells are plain Views and GIF cells are center-cropped
        // GiffyCollectImageViews; every holder gets a random placeholder color.
        if (viewType == 1) {
            v = new View(activity);
        } else {
            v = new GiffyCollectImageView(activity);
            ImageView iv = (ImageView) v;
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        GiffyViewHolder h = new GiffyViewHolder(v, randomPlaceholderColor());
        return h;
    }

    @Override
    public void bindGiffyViewHolder(GiffyViewHolder holder, int position) {
        int type = getItemViewType(position);
        // Placeholders get a fixed background and the shared itemWidth, padding the list by one
        // item width at each end.
        if (type == 1) {
            View cv = holder.itemView;
            cv.setBackgroundResource(R.color.bw);
            cv.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, RecyclerView.LayoutParams.MATCH_PARENT));
        } else {
            // Skips the leading placeholder: adapter position 1 maps to gifs index 0.
            int realIndex = position - 1;
            final GifInfo entry = gifs.get(realIndex);
            GiffyViewHolder h = holder;
            h.position = realIndex;
            h.gifInfo = entry;
            GiffyCollectImageView iv = (GiffyCollectImageView) h.cellView;
            iv.bind(h, GiffyCollectAdapter.this, gifManager);
        }
    }
}
