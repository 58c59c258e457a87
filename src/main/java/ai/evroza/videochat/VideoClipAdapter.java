/*
 * Supplies the grid of the user's own sent video clips and tracks which are selected for deletion.
 * Construction starts a background load from the video manager. Its result replaces the list on
 * the main thread and clears the fragment's progress view. Each row's view type comes from its
 * item and is turned into a cell by ItemViewBinding.create; cells read edit mode and clipStore
 * from here. Edit mode and deletion update the fragment's counter through updateSelectionCount,
 * and deletion drops rows at once while the store is cleaned up in the background.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.library.entry.FilePackageEntry;

public class VideoClipAdapter extends RecyclerView.Adapter {
    private boolean editMode = false;
    /**
     * Rows in display order; positions from the RecyclerView index straight into it.
     */
    private CircularDeque<VideoClipItem> items = new CircularDeque<VideoClipItem>();
    private Activity activity;
    private VideoClipsFragment fragment;
    private RecyclerView recyclerView;
    private LayoutInflater inflater;
    /**
     * Set on the background thread in loadClips, so it is null until that load starts; cells check
     * it before asking for thumbnails.
     */
    public VideoManager clipStore;

    public VideoClipAdapter(Activity activity, VideoClipsFragment fragment, RecyclerView recyclerView) {
        this.activity = activity;
        this.fragment = fragment;
        this.recyclerView = recyclerView;
        this.inflater = LayoutInflater.from(activity);
        loadClips();
    }

    private void loadClips() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                clipStore = ServiceLocator.getVideoManager();
                String[] keys = clipStore.getSelfSentVideoIds();
                // Built in a local list so the shared one is not touched off the main thread; ids
                // whose entry is missing are skipped.
                final CircularDeque<VideoClipItem> items = new CircularDeque<VideoClipItem>();
                if (keys != null && keys.length > 0) {
                    for (int idx = 0; idx < keys.length; idx++) {
                        FilePackageEntry entry = clipStore.getVideo(keys[idx]);
                        if (entry != null) {
                            // Every loaded clip uses view type 1, the only type
                            // ItemViewBinding.create builds.
                            VideoClipItem item = new VideoClipItem(1);
                            item.entry = entry;
                            items.add(item);
                        }
                    }
                }
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // The host may have closed while the load ran; in that case the result is
                        // dropped.
                        if (isHostGone()) {
                            return;
                        }
                        // newest entries first
                        VideoClipAdapter.this.items.clear();
                        for (int idx = items.size() - 1; idx >= 0; idx--) {
                            VideoClipAdapter.this.items.add(items.get(idx));
                        }
                        VideoClipAdapter.this.notifyDataSetChanged();
                        fragment.removeProgressView();
                    }
                });
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((VideoViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public VideoViewHolder createItemHolder(ViewGroup parent, int viewType) {
        ItemViewBinding vb = ItemViewBinding.create(activity, fragment, this, inflater, viewType);
        VideoViewHolder holder = (VideoViewHolder) vb.getTag();
        if (holder == null) {
            holder = new VideoViewHolder(vb);
        }
        return holder;
    }

    public void bindItem(VideoViewHolder holder, int position) {
        final VideoClipItem item = items.get(position);
        holder.binding.bind(item, position);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).mediaType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public boolean isHostGone() {
        // Unlike the cell's check, this one tests fragment.isDestroyed rather than detachment.
        return activity == null || fragment == null || activity.isFinishing() || fragment.isDestroyed();
    }

    /**
     * Counts selected items and reports them with the total, e.g. 2 of 7 selected gives
     * updateCount(2, 7).
     */
    public void updateSelectionCount() {
        int selectedCount = 0;
        for (int i = 0; i < items.size(); i++) {
            VideoClipItem item = items.get(i);
            if (item.selected) {
                selectedCount++;
            }
        }
        fragment.updateCount(selectedCount, getItemCount());
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Does nothing when the mode is unchanged; leaving edit mode clears every selection so a later
     * session starts empty.
     */
    public void setEditMode(boolean editMode) {
        if (this.editMode != editMode) {
            this.editMode = editMode;
            if (!this.editMode) {
                // reset the selection
                for (int idx = 0; idx < items.size(); idx++) {
                    items.get(idx).selected = false;
                }
            } else {
                updateSelectionCount();
            }
            this.notifyDataSetChanged();
            // reset count view
            updateSelectionCount();
        }
    }

    public void deleteSelected() {
        final CircularDeque<VideoClipItem> removed = new CircularDeque<VideoClipItem>();
        // Walks backwards so removeAt does not shift the indices still to be visited; removing
        // index 4 leaves indices 0 to 3 in place.
        for (int idx = items.size() - 1; idx >= 0; idx--) {
            VideoClipItem item = items.get(idx);
            if (item.selected) {
                this.items.removeAt(idx);
                removed.add(item);
            }
        }
        this.notifyDataSetChanged();
        // reset count view
        updateSelectionCount();

        // remove them from store
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                for (int idx = 0; idx < removed.size(); idx++) {
                    FilePackageEntry entry = removed.get(idx).entry;
                    clipStore.removeSentVideo(entry.tarFileKey);
                }
            }
        });
    }
}
