/*
 * Feeds a horizontal strip of trending GIFs taken from the sticker manager. loadData runs on a
 * worker thread, then appends the results to the shared gifs list on the main thread. Adapter
 * positions are shifted by one: position 0 and the last position are blank spacer views, and GIFs
 * fill positions 1 to gifs.size(). Each GIF cell is 100dp tall, and its width is scaled from the
 * aspect ratio of the fixedHeight image.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalveno.ui.giffy.GiffyImageCell;
import com.dalveno.ui.giffy.api.GifImage;
import com.dalveno.ui.giffy.api.GifInfo;

import java.util.Collections;

public class GiffyRecentAdapter extends GiffyAdapter {

    public GiffyRecentAdapter(Activity activity, Handler workerHandler, GiffySearchFragment fragment, RecyclerView recycler) {

        super(activity, workerHandler, fragment, recycler);
    }

    @Override
    public boolean loadData() {

        // The sticker manager is read here, so this must not run on the UI thread. Returns false
        // when there is no manager or no trending GIFs, and true once an append has been posted.
        ThreadUtils.ensureNonUiThread();
        final StickerManager sm = UserDataManager.getStickerManager();
        if (sm == null) {
            return false;
        }

        final GifInfo[] trending = sm.getTrendingGifs();
        if (trending == null || trending.length == 0) {

            return false;
        }

        // The list is changed and the change announced together on the main thread, so the
        // RecyclerView never sees a count that differs from the data.
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {

                // If the activity is gone or finishing, the result is dropped, but loadData has
                // already returned true.
                if (activity == null || activity.isFinishing()) {

                    return ;
                }

                Collections.addAll(gifs, trending);
                notifyDataSetChanged();
            }
        });

        return true;
    }

    @Override
    public int getItemCount() {
        // Adds two slots for the leading and trailing spacers. For example, 5 GIFs give 7 items,
        // with spacers at 0 and 6.
        return gifs.size() + 2;
    }

    @Override
    public GiffyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cellView;
        // View type 1 is a plain empty View used as a spacer. Type 2 is an image cell.
        if (viewType == 1) {
            cellView = new View(activity);
        } else {
            final GiffyImageCell imageCell = new GiffyImageCell(activity);
            cellView = imageCell;
            imageCell.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        return new GiffyViewHolder(cellView, randomPlaceholderColor());
    }

    @Override
    public void onBindViewHolder(GiffyViewHolder holder, int position) {

        final int viewType = getItemViewType(position);
        final View cellView;
        if (viewType == 1) {
            cellView = holder.cellView;
            cellView.setBackgroundResource(R.color.bw);
            // The spacer takes the adapter's itemWidth field and the full height of the strip. The
            // local itemWidth declared below does not exist yet at this point.
            cellView.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, RecyclerView.LayoutParams.MATCH_PARENT));
            return ;
        }
        // Removes the leading spacer's offset: position 1 maps to gifs index 0. holder.position
        // then stores the list index, not the adapter position.
        position --;

        GifInfo info = gifs.get(position);
        holder.position = position;
        holder.gifInfo = info;

        GifImage image = info.images.fixedHeight;
        final GiffyImageCell imageCell = (GiffyImageCell)holder.cellView;
        imageCell.setTag(holder);

        // layout params
        final int itemHeight = ScreenUtils.dpToPx(100);
        int itemWidth;
        // With a known height, width keeps the aspect ratio. For example, a 200x100 image at
        // density 3 (100dp = 300px) gives 200*300/100 = 600px. A zero height would divide by zero,
        // so the cell falls back to a square.
        if (image.height > 0) {
            itemWidth = image.width * ScreenUtils.dpToPx(100) / image.height;
        } else {
            itemWidth = itemHeight;
        }

        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(itemWidth, itemHeight);
        imageCell.setLayoutParams(layoutParams);
        imageCell.bind(holder, this);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first and last positions are spacers. Every other position is a GIF.
        if (position == 0 || position == getItemCount() - 1) {

            return 1;
        }

        return 2;
    }
}
