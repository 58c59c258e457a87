/*
 * Feeds a RecyclerView a fixed number of photo slots for the logged-in user, filled from a cached
 * photo list. loadPhotos refreshes the list on a worker thread and posts the result to the main
 * thread. setPhotoList, also reached through onPhotoListChanged, rebuilds the slot list and
 * redraws it. Each slot's type selects the holder class in PhotoViewHolder.create, and every
 * holder is sized from the static itemHeight and itemMargin, which all instances share.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.data.entry.UserPhotoListEntry;
import com.dalveno.library.entry.LoginEntry;

import java.util.ArrayList;
import java.util.List;

public class PhotoListAdapter extends RecyclerView.Adapter<PhotoListAdapter.PhotoViewHolder> implements UserPhotoUploader.UserPhotoListListener {
    private Activity activity;
    private BaseFragment provider;
    UserPhotoUploader callback = null;
    private TaskExecutor dispatcher;
    /**
     * Static, so every adapter and holder uses the value that the most recently built adapter
     * passed in.
     */
    static int itemHeight = -1;
    static int itemMargin = -1;
    /**
     * The number of cells always shown, whatever the number of photos; the shorter constructor
     * uses 8.
     */
    int slotCount = 8;

    private UserPhotoListEntry photoList = null;
    private List<ListItem> items = new ArrayList<>();
    private LoginEntry loginEntry;

    public PhotoListAdapter(Activity activity, BaseFragment provider, UserPhotoUploader callback, TaskExecutor dispatcher, int itemHeight) {
        this(activity, provider, callback, dispatcher, itemHeight, 8);
    }

    public PhotoListAdapter(Activity activity, BaseFragment provider, UserPhotoUploader callback, TaskExecutor dispatcher, int itemHeight, int slotCount) {
        this.activity = activity;
        this.provider = provider;
        this.callback = callback;
        this.dispatcher = dispatcher;
        this.slotCount = slotCount;
        this.itemHeight = itemHeight;

        // The margin is computed once as 8 dp, converted to pixels, and then reused by every later
        // instance.
        if (this.itemMargin == -1) {
            this.itemMargin = DisplayUtils.dpToPx(8);
        }
    }

    public void loadPhotos() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final UserPhotoManager userPhotoManager = ServiceLocator.getUserSocialManager();
                // loginEntry is assigned on the worker thread; until it is set, new holders get an
                // empty hid.
                loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
                // The refresh runs before the cached list is read, so the posted list reflects
                // that refresh.
                userPhotoManager.refreshPhotoList();
                final UserPhotoListEntry cachedPhotoList = userPhotoManager.getCachedPhotoList();
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        setPhotoList(cachedPhotoList);
                    }
                });
            }
        });
    }

    @Override
    public void onPhotoListChanged(UserPhotoListEntry photoList) {
        setPhotoList(photoList);
    }

    public void setPhotoList(UserPhotoListEntry photoList) {
        this.photoList = photoList;

        List<ListItem> items = new ArrayList<>();
        // A missing or empty list yields placeholder slots only. Otherwise photos fill the first
        // slots and placeholders the rest: with 3 photos and 8 slots there are 3 photo items and 5
        // placeholders, and photos beyond slotCount are not shown.
        if (photoList == null || photoList.photos == null || photoList.photos.size() == 0) {
            for (int i = 0; i < slotCount; ++i) {
                items.add(new SimpleItem());
            }
        } else {
            int size = photoList.photos.size();
            for (int i = 0; i < slotCount; ++i) {
                if (i < size) {
                    items.add(new PhotoItem(photoList.photos.get(i)));
                } else {
                    items.add(new SimpleItem());
                }
            }
        }

        // A new list replaces the old one instead of being changed in place, then every cell is
        // redrawn.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public UserPhotoListEntry getPhotoList() {
        return photoList;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        String hid = loginEntry == null ? "" : loginEntry.hid;
        return PhotoViewHolder.create(activity, provider, callback, dispatcher, hid, viewType, parent);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        ListItem item = this.items.get(position);
        holder.itemHolder.bind(item, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type picks the holder class in PhotoViewHolder.create.
        return items.get(position).type;
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        BasePhotoViewHolder itemHolder;

        public PhotoViewHolder(BasePhotoViewHolder holder) {
            super(holder.itemView);
            itemHolder = holder;
        }

        public static PhotoViewHolder create(Activity activity, BaseFragment provider, UserPhotoUploader callback, TaskExecutor dispatcher, String hid, int viewType, ViewGroup parent) {
            PhotoViewHolder vh = null;

            BasePhotoViewHolder itemHolder;

            // Types 1 and 2 each get their own holder class built with the shared itemHeight, then
            // sized by applyLayoutParams.
            switch (viewType) {
                case 1:
                    itemHolder = new AvatarPhotoViewHolder(activity, provider, callback, dispatcher, hid, parent, itemHeight);
                    applyLayoutParams(itemHolder.itemView);
                    vh = new PhotoViewHolder(itemHolder);
                    break;
                case 2:
                    itemHolder = new PhotoItemHolder(activity, provider, callback, dispatcher, hid, parent, itemHeight);
                    applyLayoutParams(itemHolder.itemView);
                    vh = new PhotoViewHolder(itemHolder);
                    break;
            }

            return vh;
        }

        private static void applyLayoutParams(View view) {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            // Views without layout params get new ones. In every case the height is the shared
            // itemHeight, the width fills the parent, and 8 dp-based margins sit on the bottom and
            // right edges.
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
            }

            lp.height = PhotoListAdapter.itemHeight;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.bottomMargin = itemMargin;
            lp.rightMargin = itemMargin;
            view.setLayoutParams(lp);
        }
    }
}
