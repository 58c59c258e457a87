/*
 * Shows media items in a grid of square cells, three per row, and lets the user toggle them in the
 * shared selection list held in PhotoPickerFragment.SelectedPhotos. Thumbnails come from a memory
 * lookup in an image cache when possible; otherwise a stoppable job on the host-supplied worker
 * pool decodes, rotates and caches them, then posts the result back to the main thread. The cache
 * and the adapter are built together on a background thread, so the grid can appear empty until
 * that finishes. Tapping a cell records the current selection, hands the item list to a preview
 * page and opens it; onResume compares against that record and redraws if the preview changed
 * anything.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalveno.ui.DalvenoContainerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoGridFragment extends BaseContainerFragment implements AdapterView.OnItemClickListener{

    /**
     * Static, so one value is shared by every instance; it is passed as the request code when the
     * preview page is presented.
     */
    static int requestCode;

    LoadingDialog progressDialog;
    ConfirmDialog confirmDialog;
    private GridView gridView;
    private List<MediaItem> photos = new ArrayList<>();
    /**
     * Side length of each square cell, set in onCreateView; also the decode bound for thumbnails
     * and part of every cache key, so a new width never reuses old thumbnails.
     */
    private int columnWidth;
    private boolean pendingRefresh = false;
    private String emptyText = null;
    private TextView emptyView = null;
    private int selectedIndex = -1;
    PhotoGridListener listener;
    private ContactStoreProvider imageCache;
    private PhotoGridAdapter adapter;
    private int pickType = 0;
    /**
     * Supplied by the host through setTaskExecutor; getView submits a job to it for every cache
     * miss, so it must be set before the grid shows items.
     */
    private WorkerPool taskExecutor = null;

    public PhotoGridFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            pickType = bundle.getInt("key.photo.pick.type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.jq, container, false);
        gridView = (GridView) view.findViewById(R.id.a0h);
        emptyView = (TextView) view.findViewById(R.id.ub);
        // Integer division after taking 8 off the screen width: a 1080-wide screen gives (1080 -
        // 8) / 3 = 357.
        columnWidth = (ScreenUtils.getScreenWidth() - 8) / 3;
        gridView.setColumnWidth(columnWidth);
        gridView.setOnItemClickListener(this);
        // May finish asynchronously on first use, so the adapter can be attached after this method
        // has returned.
        initAdapter();
        // setPhotos can run before the view exists, when emptyView is still null, so the empty
        // state is applied here as well.
        if (photos.size() == 0) {
            emptyView.setText(emptyText);
            emptyView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * The first call has no cache yet, so it fetches the cache and builds the adapter on a
     * background thread and attaches the adapter on the main thread. Later calls, such as after
     * the view is recreated, reattach the existing adapter to the new GridView.
     */
    private void initAdapter() {

        if (imageCache == null) {

            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {

                    imageCache = UserDataManager.getPhotoPickerCache();
                    adapter = new PhotoGridAdapter();

                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {

                            // The activity may have finished while the background work ran;
                            // attaching to a dead view hierarchy is skipped.
                            Activity activity = PhotoGridFragment.this.activity;
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }

                            gridView.setAdapter(adapter);
                        }
                    });
                }
            });

        } else if (adapter != null) {
            gridView.setAdapter(adapter);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        pendingRefresh = false;

        // selectedSnapshot is only set by onItemClick, so this runs only when returning from the
        // preview. If the selection differs, setPhotos is called to notify the adapter so badges
        // and numbers are redrawn. The snapshot is then cleared so later resumes skip the check.
        if (selectedSnapshot != null) {
            if (!selectedSnapshot.equals(PhotoPickerFragment.
                    SelectedPhotos.getSelectedPhotos())) {
                setPhotos(photos);
            }
            selectedSnapshot = null;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        DialogUtils.dismissDialog(progressDialog);
        DialogUtils.dismissDialog(confirmDialog);
    }

    public void setTaskExecutor(WorkerPool taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    public void setEmptyText(String title) {
        this.emptyText = title;
    }

    public void setPhotos(List<MediaItem> photoInfos) {
        setPhotos(photoInfos, -1);
    }

    /**
     * The list is copied, so later changes to the caller's list do not reach the grid, and null is
     * treated as an empty list. The empty label is shown for zero items and hidden for one or
     * more. The adapter reads the photos field on each call, so notifying it is enough to redraw.
     */
    public void setPhotos(List<MediaItem> photoInfos, int select) {

        selectedIndex = select;
        if (photoInfos == null) {
            if (emptyView != null) {
                emptyView.setText(emptyText);
                emptyView.setVisibility(View.VISIBLE);
            }
            photos = new ArrayList<>();
        } else {
            photos = new ArrayList<>(photoInfos);

            if (photos.size() > 0) {
                if (emptyView != null) {
                    emptyView.setText(emptyText);
                    emptyView.setVisibility(View.INVISIBLE);
                }
            } else {
                if (emptyView != null) {
                    emptyView.setText(emptyText);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * One holder per inflated cell, kept in the cell's tag. loadTask is the last thumbnail job
     * started for the cell, so it can be stopped when the cell is recycled for another item.
     */
    class PhotoGridViewHolder {
        ImageView thumbView;
        TextView durationView;
        Button badgeView;
        RelativeLayout overlayLayout;
        ImageView playIcon;
        View selectedMark;

        StoppableRunnable loadTask;
    }

    /**
     * Callbacks that report the outcome of a tap on a cell's selection overlay to the hosting
     * page.
     */
    public interface PhotoGridListener {
        void onPhotoInvalid(MediaItem photoInfo);

        void onSelectionChanged(boolean selected);

        void onFileMissing();

        void onSelectLimitReached();
    }

    /**
     * Copy of the selection taken just before the preview opens. A copy is needed because the live
     * list would change along with the preview and always compare equal.
     */
    private List<MediaItem> selectedSnapshot;

    /**
     * The preview is given the position as selectIndex and the grid's own list as the pending
     * photos. The list is passed by reference, not copied.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        selectedSnapshot = new ArrayList<>(PhotoPickerFragment.
                SelectedPhotos.getSelectedPhotos());

        Bundle bundle = new Bundle();
        bundle.putInt("selectIndex", position);
        bundle.putInt("present_flags", 2);
        PhotoPickerFragment.SelectedPhotos.setPendingPhotos(photos);
        DalvenoContainerActivity.presentFragmentForResultWithAnim(getActivity(),
                MediaPreviewFragment.class,
                bundle, requestCode, 4);
    }

    class PhotoGridAdapter extends BaseAdapter {
        public int getCount() {
            return photos.size();
        }

        public Object getItem(int position) {
            return photos.get(position);
        }

        /**
         * Uses the position as the id.
         */
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            PhotoGridViewHolder holder = null;
            View res = null;
            final View fconverView = convertView;

            if (fconverView == null) {
                holder = new PhotoGridViewHolder();

                res = View.inflate(getActivity(), R.layout.jo,
                        null);
                // Forces a square cell of columnWidth on each side, matching the value passed to
                // setColumnWidth.
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                        columnWidth, columnWidth);
                res.setLayoutParams(lp);

                holder.thumbView = (ImageView) res
                        .findViewById(R.id.a28);
                holder.badgeView = (Button) res
                        .findViewById(R.id.lb);
                holder.durationView = (TextView) res
                        .findViewById(R.id.vt);
                holder.overlayLayout = (RelativeLayout) res
                        .findViewById(R.id.ad1);

                holder.playIcon = (ImageView)res
                        .findViewById(R.id.a20);

                holder.selectedMark = res
                        .findViewById(R.id.sw);

                res.setTag(holder);

            } else {
                holder = (PhotoGridViewHolder) convertView.getTag();
                // Clears the mark left from the cell's previous item; the selection check below
                // sets it again.
                holder.selectedMark.setVisibility(View.GONE);
                res = fconverView;
            }

            final MediaItem item = photos.get(position);

            // show video/image thumbnail
            final String key = item.path + item.lastModified + item.size + columnWidth;
            String currentKey = (String) holder.thumbView.getTag();
            // Matching tags mean this cell already shows this exact item, so no reload is started.
            // The type overlays set inside this block are kept from the earlier bind.
            if (currentKey == null || !currentKey.equals(key)) {
                holder.thumbView.setTag(key);

                // A memory hit is shown at once on the main thread with no background job.
                Bitmap bitmap = imageCache.getMemoryBitmap(key);

                if (bitmap == null) {
                    //default loading image
                    holder.thumbView.setScaleType(ImageView.ScaleType.CENTER);
                    if (item.type == 1) {
                        holder.thumbView.setImageResource(R.drawable.aft);
                    } else if (item.type == 2) {
                        holder.thumbView.setImageResource(R.drawable.ag_);
                    } else {
                        holder.thumbView.setImageResource(R.drawable.adw);
                    }

                    // Marks the earlier job stopped and removes it from the pool, so a recycled
                    // cell does not decode an item it no longer shows.
                    if (holder.loadTask != null) {
                        holder.loadTask.setStopped(true);
                        taskExecutor.remove(holder.loadTask);
                    }

                    final PhotoGridViewHolder viewHolder = holder;
                    // Runs on the worker pool. The do-while(false) is a block that can be left
                    // with break: a cache hit, or a failed decode, skips the decode and cache
                    // steps.
                    holder.loadTask = new StoppableRunnable() {
                        @Override
                        public void run() {
                            if (getStopped()) {
                                return;
                            }
                            Bitmap bmp = null;
                            do {
                                bmp = imageCache.getBitmap(key);

                                if (bmp != null) {
                                    break;
                                }

                                if (item.type == 1) {
                                    // Decodes the image bounded to columnWidth in both dimensions.
                                    int maxLength = columnWidth;
                                    bmp = ImageUtils.loadBitmap(item.path,
                                            maxLength, maxLength);
                                } else if (item.type == 2) {
                                    bmp = ImageUtils.getVideoFrame(item.path);
                                    if (bmp != null) {
                                        int bmpWidth = bmp.getWidth();
                                        int bmpHeight = bmp.getHeight();
                                        // Scales only when both sides exceed the column. A
                                        // 1920x1080 frame with a 357 column is zoomed, while a
                                        // 300x1080 frame is kept as is.
                                        if (bmpWidth > columnWidth && bmpHeight > columnWidth) {
                                            bmp = ImageUtils.zoom(bmp, true, columnWidth,
                                                    columnWidth, 4);
                                        }
                                    }
                                }

                                if (bmp == null) {
                                    break;
                                }

                                if (bmp != null) {
                                    // Rotation is applied before caching, so later cache hits are
                                    // already upright and skip this step.
                                    int oritention = ImageUtils.getExifOrientation(item.path);
                                    bmp = ImageUtils.rotateByOrientation(bmp, true, oritention);
                                    imageCache.putBitmap(key, bmp);
                                }

                            } while (false);

                            // Checked again after the slow decode. A stopped job still leaves its
                            // bitmap in the cache, but it does not touch the view.
                            if (getStopped()) {
                                return;
                            }

                            if (bmp != null) {
                                final Bitmap fbmp = bmp;
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isActivityAlive()) {
                                            return;
                                        }
                                        // The cell may have been rebound to a different key while
                                        // the job ran. The bitmap is then dropped here, although
                                        // it stays cached for when that item is shown again.
                                        if (key.equals(viewHolder.thumbView.getTag())) {
                                            viewHolder.thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                            viewHolder.thumbView.setImageBitmap(fbmp);
                                        }
                                    }
                                });
                            }
                        }
                    };
                    taskExecutor.execute(holder.loadTask);
                } else {
                    holder.thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.thumbView.setImageBitmap(bitmap);
                }

                // The play icon is hidden by default and shown only for type 1 items whose MIME
                // type is image/gif. Type 2 items show their duration formatted by DateTimeUtils.
                holder.playIcon.setVisibility(View.GONE);
                switch (item.type) {
                    case 1:
                        holder.overlayLayout.setVisibility(View.VISIBLE);
                        holder.durationView.setVisibility(View.GONE);

                        if ("image/gif".equals(item.mimeType)) {
                            holder.playIcon.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        holder.overlayLayout.setVisibility(View.GONE);
                        holder.durationView.setVisibility(View.VISIBLE);
                        String duration = DateTimeUtils.formatDuration(item.duration);
                        holder.durationView.setText(duration);
                        break;
                    default:
                        break;
                }
            }

            // The position is stored on each bind, because a recycled cell may now stand for a
            // different index; the click handler reads it back through the overlay's tag.
            holder.badgeView.setTag(new Integer(position));

            // initialize selectMark
            List<MediaItem> selected = PhotoPickerFragment.
                    SelectedPhotos.getSelectedPhotos();

            // The badge number is the item's 1-based place in the selection. The third item
            // selected shows "3". Matching uses MediaItem equality through contains and indexOf.
            if (selected.contains(item)) {
                holder.badgeView.setBackgroundResource(R.drawable.ahc);
                int index = selected.indexOf(item) + 1;
                holder.badgeView.setText("" + index);
                holder.selectedMark.setVisibility(View.VISIBLE);
            } else {
                holder.badgeView.setBackgroundResource(R.drawable.ai4);
                holder.badgeView.setText("");
                holder.selectedMark.setVisibility(View.GONE);
            }

            holder.overlayLayout.setTag(holder.badgeView);

            final PhotoGridViewHolder clickHolder = holder;
            // Checks run in a fixed order: MediaLimits acceptance, then that the file exists on
            // disk, then the toggle. Each failure reports to the listener, if set, and changes
            // nothing.
            holder.overlayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button badgeView = (Button) v.getTag();
                    int index = ((Integer) badgeView.getTag()).intValue();
                    MediaItem photoItem = photos.get(index);

                    if (!MediaLimits.isAcceptable(photoItem)) {
                        if (listener != null) {
                            listener.onPhotoInvalid(photoItem);
                        }
                        return;
                    }

                    // validate before select
                    File file = new File(photoItem.path);
                    if (!file.exists()) {
                        if (listener != null) {
                            listener.onFileMissing();
                        }
                        return;
                    }

                    List<MediaItem> selected = PhotoPickerFragment.SelectedPhotos.getSelectedPhotos();

                    // Deselecting shifts the numbers of every later selection, so all cells are
                    // redrawn through setPhotos. For example, removing #1 of three turns #2 and #3
                    // into #1 and #2.
                    if (selected.contains(photoItem)) {
                        selected.remove(photoItem);
                        setPhotos(photos);

                        if (listener != null) {
                            listener.onSelectionChanged(false);
                        }
                    } else if (selected.size() < PhotoPickerFragment.maxSelectCount) {
                        selected.add(photoItem);
                        badgeView.setBackgroundResource(R.drawable.ahc);
                        int selIndex = selected.indexOf(photoItem) + 1;
                        badgeView.setText("" + selIndex);
                        clickHolder.selectedMark.setVisibility(View.VISIBLE);

                        if (listener != null) {
                            listener.onSelectionChanged(true);
                        }
                    } else {
                        if (listener != null) {
                            listener.onSelectLimitReached();
                        }
                    }
                }
            });

            // Runs for every cell after the type switch, so the selection overlay ends up visible
            // for every item type.
            holder.overlayLayout.setVisibility(View.VISIBLE);

            return res;
        }
    }

    /**
     * Fixed name this page reports through getPageName.
     */
    @Override
    public String getPageName() {
        return "photoGrid";
    }
}
