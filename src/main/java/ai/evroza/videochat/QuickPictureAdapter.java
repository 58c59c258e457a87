/*
 * Supplies media items from the MediaLoader singleton to the horizontal strip as QuickPictureCell
 * rows. The item list is loaded once at construction and swapped on the main thread each time the
 * loader reports a change, while missing picture sizes are filled in on a worker thread. A map of
 * weak references from each bound item to its cell lets scroll-state changes, with the visible
 * range, reach only cells still alive. The adapter also tracks a single selected item, and release
 * must be called to drop its loader and scroll listeners.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveno.ui.conversation.ConversationActivity;
import com.dalveno.ui.conversation.panels.QuickPictureCell;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuickPictureAdapter extends RecyclerView.Adapter<QuickPictureAdapter.PictureViewHolder> implements MediaLoader.MediaLoadListener {

    private ConversationActivity activity = null;
    private ConversationStickerPanelFragment panel;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TextView hintView;
    private TaskExecutor imageLoader = null;
    private ContactStoreProvider dataSource = null;
    private List<MediaItem> items = new ArrayList<MediaItem>();
    private int cellSize;
    private MediaItem selectedItem = null;
    private Map<MediaItem, WeakReference<QuickPictureCell>> cellCache =
            new HashMap<MediaItem, WeakReference<QuickPictureCell>>();
    private MediaLoader pkgRegistry;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Both positions are RecyclerView.NO_POSITION (-1) when no item is visible, and the
            // cells receive them unchanged.
            int begin = layoutManager.findFirstVisibleItemPosition();
            int end = layoutManager.findLastVisibleItemPosition();

            Set<MediaItem> keys = cellCache.keySet();
            // The keys are copied so the loop walks a snapshot of the map; cells whose weak
            // reference has been cleared are skipped.
            List<MediaItem> keyItems = new ArrayList<MediaItem>(keys);
            if (keys != null && keys.size() > 0) {
                for (int i = 0; i < keyItems.size(); i++) {
                    MediaItem item = keyItems.get(i);
                    if (item != null) {
                        WeakReference<QuickPictureCell> ref = cellCache.get(item);

                        QuickPictureCell cell = null;
                        if (ref != null) {
                            cell = ref.get();
                        }

                        if (cell != null) {
                            cell.onScrollStateChanged(newState, begin, end);
                        }
                    }
                }
            }
        }
    };

    public QuickPictureAdapter(ConversationActivity activity,
                               ConversationStickerPanelFragment panel,
                               RecyclerView recyclerView, LinearLayoutManager layoutManager,
                               TextView hintView, TaskExecutor imageLoader, ContactStoreProvider dataSource, int cellSize) {
        super();
        this.activity = activity;
        this.panel = panel;
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;
        this.hintView = hintView;
        this.imageLoader = imageLoader;
        this.dataSource = dataSource;
        this.cellSize = cellSize;

        // The constructor runs on the caller's thread, which in the panel fragment is a worker
        // thread; initData reads the first media there and posts only the view work.
        this.pkgRegistry = MediaLoader.getInstance();
        this.recyclerView.addOnScrollListener(scrollListener);
        initData();
    }

    @Override
    public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCell(parent, viewType);
    }

    @Override
    public void onBindViewHolder(PictureViewHolder holder, int position) {
        bindCell(holder, position);
    }

    /**
     * Only a real change of size triggers a refresh. Cells receive cellSize only in createCell, so
     * the adapter is reattached and the recycled cells are dropped, which makes every cell get
     * created again. This may be called from a worker
     * thread: the field is written there, and the view work is posted to the main thread.
     */
    public void updateCellHeight(int cellHeight) {
        if (this.cellSize != cellHeight) {
            this.cellSize = cellHeight;

            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    // The activity check keeps a pending refresh from touching views once the
                    // conversation screen is finishing.
                    final Activity activity = QuickPictureAdapter.this.activity;
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    QuickPictureAdapter.this.recyclerView.setAdapter(null);
                    QuickPictureAdapter.this.recyclerView.getRecycledViewPool().clear();
                    QuickPictureAdapter.this.recyclerView.setAdapter(QuickPictureAdapter.this);
                }
            });
        }
    }

    private void initData() {
        // The listener is registered before the first read, so a change reported after
        // getFirstMedia still reaches onDataChanged.
        this.pkgRegistry.addListener(this);
        this.items = this.pkgRegistry.getFirstMedia();
        preloadSizes(this.items);

        // hintView may only be touched on the main thread, so the empty-state update is posted.
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                final Activity activity = QuickPictureAdapter.this.activity;
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                updateEmptyState();
            }
        });
    }

    public PictureViewHolder createCell(ViewGroup parent, int viewType) {
        // Each cell is inflated without a parent and given the cellSize current at creation time;
        // a later size change reaches cells only through the rebuild in updateCellHeight.
        QuickPictureCell cell = (QuickPictureCell)
                activity.getLayoutInflater().inflate(R.layout.jz, null);

        cell.init(activity, panel, recyclerView,
                layoutManager, this, imageLoader, dataSource, cellSize);

        PictureViewHolder holder = new PictureViewHolder(cell);

        return holder;
    }

    public void bindCell(PictureViewHolder holder, int position) {
        // The holder's previous item is removed first; otherwise a recycled cell would stay mapped
        // under an item it no longer shows and receive each scroll-state change twice.
        MediaItem prev = holder.cell.item;
        if (prev != null) {
            cellCache.remove(prev);
        }

        MediaItem item = items.get(position);
        cellCache.put(item, new WeakReference<QuickPictureCell>(holder.cell));
        holder.bind(item, position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onDataChanged() {
        // The loader may report on any thread. The new list is read here but assigned only on the
        // main thread, so getItemCount and notifyDataSetChanged see the same list.
        final List<MediaItem> newItems = this.pkgRegistry.getFirstMedia();

        // Size preloading starts on the new list before the swap; it fills in the same item
        // objects the cells later receive.
        preloadSizes(newItems);
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                final Activity activity = QuickPictureAdapter.this.activity;
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                QuickPictureAdapter.this.items = newItems;
                notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    private void preloadSizes(final List<MediaItem> items) {
        if (items.size() > 0) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = QuickPictureAdapter.this.activity;
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    if (items.size() > 0) {
                        for (MediaItem item : items) {
                            // The activity is checked before each item, so decoding a long list
                            // stops once the screen finishes.
                            final Activity activity1 = QuickPictureAdapter.this.activity;
                            if (activity1 == null || activity1.isFinishing()) {
                                return;
                            }

                            // read only the image bounds to fill in a missing size and mime type
                            if (item.type == 1 &&
                                    (item.width <= 0 || item.height <= 0)) {
                                BitmapFactory.Options o = new BitmapFactory.Options();
                                o.inJustDecodeBounds = true;
                                // With inJustDecodeBounds only the image header is read and no
                                // pixels are allocated. If decoding fails, width and height come
                                // back as -1, so the item stays unsized and is tried again on the
                                // next preload.
                                BitmapFactory.decodeFile(item.path, o);
                                item.width = o.outWidth;
                                item.height = o.outHeight;
                                item.mimeType = o.outMimeType;
                            }
                        }
                    }
                }
            });
        }
    }

    private void updateEmptyState() {
        if (this.items.size() > 0) {
            hintView.setVisibility(View.GONE);
        } else {
            hintView.setVisibility(View.VISIBLE);
        }
    }

    public void clearSelection() {
        if (selectedItem != null) {
            selectedItem.selected = false;
            selectedItem = null;
            // Nothing is redrawn when no item was selected.
            notifyDataSetChanged();
        }
    }

    public void release() {
        // Unregistering from the singleton loader stops it from calling back into an adapter whose
        // fragment view is gone.
        this.pkgRegistry.removeListener(this);
        this.recyclerView.removeOnScrollListener(scrollListener);

        if (cellCache != null) {
            cellCache.clear();
        }
    }

    public void setSelected(MediaItem item, boolean selected) {
        // At most one item is selected: choosing a new one clears the old item's flag. Deselecting
        // an item that is not the current selection only clears that item's own flag.
        if (selected) {
            if (selectedItem != null) {
                selectedItem.selected = false;
            }

            selectedItem = item;
        } else {
            if (selectedItem == item) {
                selectedItem = null;
            }
        }

        item.selected = selected;
        notifyDataSetChanged();

        // The strip scrolls to the item after every change. An item not in the list gives -1 and
        // no scroll; selecting the fourth item scrolls to position 3.
        int index = items.indexOf(item);
        if (index >= 0 && recyclerView != null) {
            recyclerView.smoothScrollToPosition(index);
        }
    }

    public static class PictureViewHolder extends RecyclerView.ViewHolder {
        QuickPictureCell cell;

        public PictureViewHolder(View itemView) {
            super(itemView);

            // Rows must be inflated as QuickPictureCell, because this cast fails for any other
            // view.
            cell = (QuickPictureCell) itemView;
        }

        public void bind(MediaItem item, int position) {
            cell.bind(item, position);
        }
    }
}
