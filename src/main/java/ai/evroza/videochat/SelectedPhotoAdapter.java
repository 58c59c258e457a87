/*
 * Shows the selected photo paths in a RecyclerView, one row per entry in photoPaths. Each row
 * takes its thumbnail from the ContactStore cache or loads it on a worker thread, and applies a
 * late result only if the row's tag still holds the same path. Toggling a path adds or removes it,
 * refreshes the list and scrolls to the last item. A row click passes its current position and the
 * path list to the listener set with setOnSelectListener.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.cmp.RoundCornerView;

import java.util.ArrayList;

public class SelectedPhotoAdapter extends RecyclerView.Adapter {
    private RecyclerView recyclerView;
    private Activity activity;
    private ContactStore repository;
    private LayoutInflater inflater;
    private ArrayList<String> photoPaths = new ArrayList<>();
    private ArrayList<String> pendingPaths = new ArrayList<>();
    private int maxSelect;
    private ItemPickerFragment.ItemClickListener selectListener;

    /**
     * Looks views up once per holder; the click handler reads the adapter position at click time,
     * not at bind time.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public RoundCornerView photoView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            bindViews(this.itemView);
        }

        public void bindViews(View root) {
            this.photoView = (RoundCornerView) root.findViewById(R.id.xl);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectListener != null) {
                        selectListener.onItemClicked(getAdapterPosition(), photoPaths);
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPhoto((PhotoViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.newPhotoViewHolder(parent, viewType);
    }

    /**
     * Copies the given paths, and a null list leaves the selection empty; the inflater is built
     * from the application context.
     */
    public SelectedPhotoAdapter(Activity activity, ContactStore repository, ArrayList<String> photoPaths,
                                int maxSelect, RecyclerView recyclerView) {
        this.activity = activity;
        this.repository = repository;
        this.maxSelect = maxSelect;
        this.recyclerView = recyclerView;
        if (photoPaths != null) {
            this.photoPaths.clear();
            this.photoPaths.addAll(photoPaths);
        }
        this.inflater = LayoutInflater.from(this.activity.getApplicationContext());

        reloadPhotos();
    }

    public void setOnSelectListener(ItemPickerFragment.ItemClickListener listener) {
        this.selectListener = listener;
    }

    /**
     * The notification and scroll are posted to the main thread, so they run after the caller
     * returns; the scroll brings the newest path into view.
     */
    public void reloadPhotos() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();

                        if(recyclerView != null && photoPaths.size() > 0) {
                            recyclerView.smoothScrollToPosition(photoPaths.size() - 1);
                        }
                    }

                });
            }
        });
    }

    public PhotoViewHolder newPhotoViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.i3, parent, false);
        return new PhotoViewHolder(view);
    }

    public void bindPhoto(final PhotoViewHolder holder, final int position) {
        final String path = getPath(position);
        // The tag records which path the row shows, for the stale check in the async callback.
        holder.itemView.setTag(path);
        Bitmap cachedBitmap = repository.getCachedRadiusThumb(path);
        if (cachedBitmap != null) {
            holder.photoView.setBitmap(cachedBitmap);
        } else {
            // Cache miss: loads on a worker thread, and a null result leaves whatever bitmap the
            // row already had.
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap =
                            repository != null ? repository.getRadiusThumb(path) : null;

                    if (bitmap == null)
                        return;

                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Results arriving after the activity is finishing are dropped.
                            if (activity == null || activity.isFinishing())
                                return;

                            // The holder may have been rebound to another path meanwhile.
                            if (!path.equals(holder.itemView.getTag()))
                                return;

                            if (bitmap != null) {
                                holder.photoView.setBitmap(bitmap);
                            } else {
                                if (ContactStore.isSpecialAccount(path)) {
                                    holder.photoView.setBitmap(BitmapFactory.decodeResource(
                                            activity.getResources(), R.drawable.ajx));
                                } else {
                                    holder.photoView.setBitmap(BitmapFactory.decodeResource(
                                            activity.getResources(), R.drawable.av2));
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return this.photoPaths.size();
    }

    /**
     * Out-of-range positions throw, as ArrayList.get does.
     */
    public String getPath(int position) {
        return this.photoPaths.get(position);
    }

    public void toggleAt(int position) {
        toggleSelection(getPath(position));
    }

    /**
     * Adds the path if absent and removes it otherwise, then refreshes and scrolls to the last
     * item.
     */
    public void toggleSelection(String photoPath) {
        if (this.photoPaths.contains(photoPath)) {
            this.photoPaths.remove(photoPath);
        } else {
            this.photoPaths.add(photoPath);
        }
        notifyDataSetChanged();

        if(recyclerView != null && this.photoPaths.size() > 0) {
            recyclerView.smoothScrollToPosition(this.photoPaths.size() - 1);
        }
    }

    public int getSelectedCount() {
        return this.photoPaths.size();
    }

    /**
     * Returns the adapter's own list, so callers see later toggles.
     */
    public ArrayList<String> getPaths() {
        return this.photoPaths;
    }

    /**
     * Replaces the list reference; no change notification is sent here.
     */
    public void setPaths(ArrayList<String> photoPaths) {
        this.photoPaths = photoPaths;
    }
}
