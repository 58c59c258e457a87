/*
 * Feeds a four-column sticker grid in which sticker cells are followed by blank padding cells, so
 * the grid always ends with at least one empty row. setEntry swaps in the sticker list on the main
 * thread and refreshes the grid. Each sticker cell clears its image and starts a background task.
 * That task may post a first-stage drawable, then posts a second drawable that it loads or
 * downloads. Each posted result is applied only while the cell's PreviewTag still names the same
 * sticker. The static itemSize is computed once and sizes every cell in every instance.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalveno.data.entry.StoreDetailEntry;
import com.dalveno.data.entry.store.StoreDetailItem;
import com.dalveno.ui.sticker.StickerPreviewGridView;

import java.util.ArrayList;
import java.util.List;

public class StickerPreviewAdapter extends BaseAdapter {
    /**
     * Starts empty, so before setEntry runs getCount returns 4 and the grid shows one row of blank
     * cells.
     */
    private List<StoreDetailItem> items = new ArrayList<>();
    private StoreDetailEntry entry;

    /**
     * Computed from 60 dp by the first constructor and then shared by all instances; it gives both
     * the width and the height of every cell.
     */
    private static int itemSize = -1;

    private Fragment fragment;
    private Context context;

    private static int defaultFlag = -1;


    public StickerPreviewAdapter(Fragment fragment, StickerPreviewGridView viewGroup) {
        this.fragment = fragment;
        this.context = fragment.getContext();
        // Four columns matches the modulo-4 padding in getCount.
        viewGroup.setNumColumns(4);
        if (itemSize == -1) {
            itemSize = ScreenUtils.dpToPx(60);
        }
        if (defaultFlag == -1) {
            defaultFlag = 0;
        }
        viewGroup.setLayoutParams((FrameLayout.LayoutParams) viewGroup.getLayoutParams());
    }

    @Override
    public int getCount() {
        // Pad the grid with empty cells up to one or two extra rows
        int count = items.size();
        int flag = count % 4;
        // With 4 stickers, flag is 0 and 4+4 gives 8 (one blank row); with 5, flag is 1 and 5+8-1
        // gives 12 (three blanks finish row two, then a full blank row); with none, 4.
        return flag == 0 ? (count + 4) : (count + 8 - flag);
    }

    @Override
    public Object getItem(int position) {
        // Only positions below items.size() have a backing item; padding positions have none.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a sticker cell and type 0 a padding cell; with two view types the grid
        // recycles a view only into a position of the same type, so sticker cells get back views
        // that carry a PreviewTag.
        return position < items.size() ? 1 : 0;
    }

    /**
     * itemId is the sticker the cell is currently bound to, and the async callbacks compare
     * against it to drop stale results; loaded records that some drawable has been set.
     */
    public class PreviewTag {
        String itemId;
        boolean loaded = false;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        int itemType = getItemViewType(position);
        if (1 == itemType) {
            PreviewTag holder;

            if (null == view) {
                view = View.inflate(context, R.layout.bx, null);
                holder = new PreviewTag();
            } else {
                holder = (PreviewTag) view.getTag();
            }

            final StoreDetailItem item = items.get(position);

            // A null item or a recycled view without a tag gets a throwaway blank view instead of
            // being bound.
            if (null == item || null == holder) {
                View v = new View(context);
                return v;
            }

            // Setting itemId before the task starts is what makes callbacks still pending from an
            // earlier binding of this cell see a mismatch and return.
            holder.itemId = item.stickerId;
            view.setTag(holder);

            final ImageView imageView = (ImageView) ((FrameLayout) view).findViewById(R.id.a26);
            // The same holder goes on the image view so the second-stage callback can find it from
            // the view alone.
            imageView.setTag(holder);
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            if (param == null) {
                param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemSize);
                param.gravity = Gravity.CENTER;
            }
            param.height = itemSize;
            imageView.setLayoutParams(param);
            holder.loaded = false;
            // Clearing the image keeps a recycled cell from showing the previous sticker while the
            // new one loads.
            imageView.setImageResource(0);

            final PreviewTag holder0 = holder;
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    StickerManager stickerManager = UserDataManager.getStickerManager();
                    if (stickerManager == null) {
                        return;
                    }

                    // First stage: a kind-3 drawable that, if present, is shown right away while
                    // the slower kind-2 load below goes on.
                    final Drawable drawable0 = stickerManager.getDrawable(3, item.stickerId);
                    if (null != drawable0) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // This first-stage result checks that the fragment is alive and
                                // that the cell still shows this sticker.
                                if (!ActivityState.isFragmentAlive(fragment)) {
                                    return;
                                }
                                if (!item.stickerId.equals(holder0.itemId)) {
                                    return;
                                }

                                applyCellLayout(imageView);
                                imageView.setImageDrawable(drawable0);
                                holder0.loaded = true;
                            }
                        });
                    }

                    Drawable drawable = null;
                    // Decodes the kind-2 drawable if its bytes are stored; otherwise the next
                    // block asks for a download and then tries again.
                    if (stickerManager.hasBytes(2, item.stickerId)) {
                        drawable = stickerManager.getDrawableWithDownload(2, item.stickerId);
                    }

                    if (null == drawable) {
                        stickerManager.downloadIfMissing(2, item.stickerId, null);
                        drawable = stickerManager.getDrawableWithDownload(2, item.stickerId);
                    }

                    final Drawable resolved = drawable;
                    // Posted even when resolved is null, in which case the callback does nothing.
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (null != imageView && null != fragment && null != resolved) {
                                Activity activity = fragment.getActivity();
                                // Unlike the first stage, this checks the hosting activity instead
                                // of calling isFragmentAlive.
                                if (null == activity || activity.isFinishing()) {
                                    return;
                                }

                                // Skip if the view has been recycled for another sticker
                                Object tag = imageView.getTag();
                                if (tag == null) {
                                    return;
                                }

                                if (!(tag instanceof PreviewTag)) {
                                    return;
                                }

                                PreviewTag holder1 = (PreviewTag) tag;
                                if (!item.stickerId.equals(holder1.itemId)) {
                                    return;
                                }

                                applyCellLayout(imageView);
                                imageView.setImageDrawable(resolved);
                                holder0.loaded = true;
                            }
                        }
                    });
                }
            });
        } else {
            if (null == view) {
                view = new View(fragment.getContext());
                view.setTag("empty");
            }
            // Padding cells are itemSize squares, so they line up with the sticker cells.
            view.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
        }
        return view;
    }

    private void applyCellLayout(View imageView) {
        // Replaces the image's params with a centred itemSize square once a drawable arrives,
        // overriding the full-width params set during binding.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(itemSize, itemSize);
        param.gravity = Gravity.CENTER;
        imageView.setLayoutParams(param);
    }

    public void setEntry(StoreDetailEntry info) {
        FileLogger.info("info:" + info);

        if (info != null) {
            FileLogger.info("info.items.size:" + info.stickers.size());
            entry = info;
            // The list swap is deferred to the main thread, where getView reads items; entry is
            // read when the runnable runs, so two quick calls both apply the latest entry.
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    // The adapter now reads entry.stickers itself; later changes to that list show
                    // up on the next refresh.
                    items = entry.stickers;
                    notifyDataSetChanged();
                }
            });
        }
    }
}
