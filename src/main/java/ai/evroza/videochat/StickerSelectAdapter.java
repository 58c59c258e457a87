/*
 * Shows a grid of favorite stickers, four to a row, and a full-screen detail page for one sticker
 * with its package banner, price and a download or purchase button. StickerSelectAdapter binds
 * each SelectableItem to a cell. When the cache misses, it loads the drawable from StickerManager
 * on a worker thread and posts it back only if the cell still shows the same item. Long press,
 * clicks and the checkbox flip the shared selected flags and keep the bottom bar's count in step,
 * and a click outside selection mode presents StickerDetailFragment with the sticker id. That
 * fragment registers as a StickerManager callback while attached, resolves type and package
 * details on worker threads, applies them to views on the main thread, and tracks downloads in a
 * per-package map that startDownload fills and onProgress and onDone update.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalveno.camera.ScaleImageView;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.data.entry.StoreDetailEntry;
import com.dalveno.data.entry.StoreDownloadEntry;
import com.dalveno.data.entry.store.StoreDetailItem;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.sticker.StickerProgressButton;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.json.JSONException;

/**
 * Cells come in two view types: sticker cells for positions inside items, and blank filler cells
 * after them. The adapter is also the click and long-click listener for sticker images, and it
 * drives the host's bottom bar, its count text and its action button, while selection mode is on.
 */
public class StickerSelectAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    /**
     * 贴图行间距
     */
    private static int itemSpacing = -1;

    /**
     * Square cell edge in pixels, set by the constructor from the screen width and shared
     * statically by every instance; it is -1 until the first adapter is built.
     */
    private static int itemSize = -1;

    /**
     * This is the host's list itself, not a copy. Selection toggles write into its items' selected
     * flags, and getItems returns this same list.
     */
    private List<SelectableItem> items = null;

    private LayoutInflater inflater = null;

    /**
     * Checkboxes and the bottom bar follow this flag. Change it only through setSelectionMode so
     * that the bar, the flags and the rows stay in step.
     */
    private boolean selectionMode = false;

    private StickerFavoriteFragment host;

    RecyclerView recyclerView;

    /**
     * Slid in and out by setSelectionMode; countText and actionButton are refreshed by
     * updateSelectionCount.
     */
    private FrameLayout bottomBar;

    private TextView countText;

    private TextView actionButton;

    private StickerManager stickerManager;

    /**
     * The host must be attached when this runs, because the constructor reads the host's context
     * and resources. The static spacing and cell size are recomputed on every construction.
     */
    public StickerSelectAdapter(StickerFavoriteFragment host, RecyclerView recyclerView,
                                FrameLayout bottomBar, TextView countText, TextView actionButton,
                                List<SelectableItem> items, StickerManager stickerManager) {
        this.host = host;
        this.recyclerView = recyclerView;
        this.bottomBar = bottomBar;
        this.countText = countText;
        this.items = items;
        this.actionButton = actionButton;
        this.stickerManager = stickerManager;

        inflater = LayoutInflater.from(this.host.getContext());

        itemSpacing = this.host.getResources().getDimensionPixelSize(R.dimen.dl);
        // With a screen 1080 px wide and a spacing of 12 px, four cells and five gaps give (1080 -
        // 60) / 4 = 255 px per cell. Integer division drops any remainder.
        int screenWidth = ScreenUtils.getScreenWidth();
        // 贴图行水平方向有五个空白
        int availableWidth = screenWidth - itemSpacing * 5;

        // 水平方向分四份
        itemSize = availableWidth / 4;
    }

    /**
     * Type 2 inflates the sticker layout. Any other type gets a bare View, so the holder's image,
     * checkbox and container lookups return null for fillers, and bindItem never touches those
     * fields for them. Inflating with a null parent drops the layout's root params, which bindItem
     * replaces with its own square params.
     */
    public StickerViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        View view ;
        if (2 == viewType) {
            view = inflater.inflate(R.layout.k9, null);
        } else {
            view = new View(host.getContext());
        }
        StickerViewHolder holder = new StickerViewHolder(view, 0);


        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((StickerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Example with 6 items: positions 0 to 5 return 2, and positions 6 to 11, the fillers counted
     * by getItemCount, return 1.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < items.size()) {
            return 2;
        }

        return 1;
    }

    /**
     * Sticker cells get tags, listeners and an image; every cell, filler or not, then gets the
     * square size and spacing margins. The holder is stored as the tag on both itemView and image,
     * so onClick and onLongClick can recover it from whichever view fired.
     */
    public void bindItem(final StickerViewHolder holder, final int position) {

        if (2 == getItemViewType(position)) {
            holder.item = items.get(position);
            holder.image.setTag(holder);
            holder.position = position;
            holder.itemView.setTag(holder);
            holder.image.setTag(holder);

            // In selection mode the checkbox handles its own clicks and the image goes to onClick,
            // which also toggles. Long-click listeners set by an earlier bind stay attached, but
            // onLongClick returns false while this mode is on.
            if (selectionMode) {
                holder.checkContainer.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(holder.item.selected);

                // Captures the position of this bind. A later rebind installs a fresh listener, so
                // the index passed to notifyItemChanged follows the latest binding.
                View.OnClickListener clickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        holder.item.selected = !holder.item.selected;
                        holder.checkBox.setChecked(holder.item.selected);

                        // Rebinding the row resets the checkbox from the flag just flipped, and
                        // the count below is recounted over the whole list.
                        notifyItemChanged(position);

                        updateSelectionCount();
                    }
                };

                holder.checkBox.setOnClickListener(clickListener);
                holder.image.setOnClickListener(this);

            } else {
                holder.itemView.setTag(holder);
                holder.image.setTag(holder);

                holder.checkContainer.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
                // Outside selection mode, a long press on either the cell or its image goes to
                // onLongClick.
                holder.itemView.setOnLongClickListener(this);
                holder.image.setOnLongClickListener(this);
                holder.image.setOnClickListener(this);
            }

            // Without a manager the method returns here, which also skips the cell sizing at the
            // end.
            final StickerManager manager = stickerManager;
            if (manager == null) {
                return;
            }


            final ImageView imageView = holder.image;
            final SelectableItem boundItem = holder.item;
            // Two synchronous cache lookups come first, variant 2 and then 3. The worker below
            // fetches and decodes only when both miss.
            Drawable drawable = manager.getDrawable(2, holder.item.stickerId);
            if (drawable == null) {
                drawable = manager.getDrawable(3, holder.item.stickerId);
            }
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
            } else {
                // The worker tries variant 2 and then 3 with download. As a last step it copies
                // variant 4 bytes, if any, into variant 2 and decodes that. It reads holder.item
                // when it runs, so a holder rebound in the meantime fetches the newer sticker; the
                // main-thread guard then discards that result because it no longer matches
                // boundItem, and the rebind loads its own.
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Drawable d;
                        Drawable drawable = manager.getDrawableWithDownload(2, holder.item.stickerId);

                        if (drawable == null) {
                            drawable = manager.getDrawableWithDownload(3, holder.item.stickerId);
                        }

                        if (drawable == null) {
                            byte[] bytes = manager.getBytes(4, holder.item.stickerId);

                            if (bytes != null && bytes.length > 0) {
                                manager.writeBytes(2, holder.item.stickerId, bytes, 0, bytes.length);
                                drawable = manager.getDrawableWithDownload(2, holder.item.stickerId);
                            }
                        }
                        d = drawable;

                        // d may be null, in which case the image is cleared. The guard drops the
                        // result when the activity is gone or finishing, or when the cell has been
                        // rebound: RecyclerView reuses holders, so a holder.item that no longer
                        // matches boundItem means another sticker now owns this ImageView.
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (imageView != null && host != null) {
                                    Activity activity = host.getActivity();

                                    if (activity != null && !activity.isFinishing()) {
                                        Object holderObject = imageView.getTag();

                                        if (holderObject == null) {
                                            return;
                                        }

                                        if (!(holderObject instanceof StickerViewHolder)) {
                                            return;
                                        }

                                        if (holderObject != holder || holder.item != boundItem) {
                                            return;
                                        }

                                        imageView.setImageDrawable(d);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }

        // TableRow.LayoutParams is a MarginLayoutParams, so top and left margins of itemSpacing
        // form the gaps. Fillers get the same square so the rows stay aligned.
        TableRow.LayoutParams params = new TableRow.LayoutParams(itemSize, itemSize);

        params.topMargin = itemSpacing;
        params.leftMargin = itemSpacing;

        holder.itemView.setLayoutParams(params);
    }

    /**
     * Counts the selected flags over the whole list and writes both counts into the host string.
     * The action button is enabled only when at least one item is selected; for example, with 3 of
     * 10 selected the string gets 3 and 10 and the button is enabled.
     */
    public void updateSelectionCount() {

        int selected = 0;
        int total = items.size();

        for (SelectableItem item : items) {
            if (item.selected) {
                selected++;
            }
        }


        countText.setText(host.getString(R.string.pd, selected, total));

        if (selected == 0) {
            actionButton.setEnabled(false);
        } else {
            actionButton.setEnabled(true);
        }
    }

    /**
     * Pads with 8 - size % 4 filler cells, which is between 5 and 8, so the total is a multiple of
     * 4. For example, 10 items give 10 + 8 - 2 = 16 cells, 8 items give 16, and an empty list
     * gives 8 fillers.
     */
    @Override
    public int getItemCount() {
        int size = items.size();
        // 为了显示的美观，即使换行也需要将item填满
        return (size + 8 - (size % 4));
    }

    /**
     * Does nothing when the mode is unchanged. Opening refreshes the count and slides the bar up
     * from one bar height below. Closing clears every selected flag, slides the bar down and hides
     * it once the animation ends. notifyDataSetChanged then rebinds every cell so the checkboxes
     * appear or disappear.
     */
    public void setSelectionMode(boolean open) {
        if (open != selectionMode) {
            selectionMode = open;

            if (selectionMode) {
                updateSelectionCount();
                bottomBar.setVisibility(View.VISIBLE);
                // Arguments pair as X from, X to, Y from, Y to, each relative to the bar's own
                // size, so Y moves from 1, one full height down, to 0.
                TranslateAnimation animation = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 1,
                        TranslateAnimation.RELATIVE_TO_SELF, 0);
                animation.setDuration(200);
                bottomBar.startAnimation(animation);
            } else {
                // The flags are cleared before the rebind below, so reopening starts with nothing
                // checked.
                for (SelectableItem item : items)
                    item.selected = false;
                TranslateAnimation animation = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 1);
                animation.setDuration(200);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The bar becomes GONE in a main-thread post after the slide finishes.
                        // Hiding it before that would remove the bar before the slide is seen.
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                bottomBar.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                bottomBar.startAnimation(animation);
            }

            notifyDataSetChanged();
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Ignored while selection mode is on. Otherwise it marks the pressed item selected, calls
     * host.setAllSelected(true), and returns true so the long press is consumed and no click
     * follows it.
     */
    @Override
    public boolean onLongClick(View v) {
        if (!isSelectionMode()) {
            Object obj = v.getTag();
            if (obj != null && obj instanceof StickerViewHolder) {
                ((StickerViewHolder) obj).item.selected = true;
                host.setAllSelected(true);
                return true;
            }
        }
        return false;
    }

    public List<SelectableItem> getItems() {
        return items;
    }

    /**
     * The view's tag must be a StickerViewHolder, as bindItem sets on images. In selection mode
     * this does the same as the checkbox listener but uses holder.position; otherwise it opens the
     * sticker's detail page.
     */
    @Override
    public void onClick(View v) {

        StickerViewHolder holder = (StickerViewHolder) v.getTag();
        if (selectionMode) {
            int pos = holder.position;
            holder.item.selected = !holder.item.selected;
            holder.checkBox.setChecked(holder.item.selected);

            notifyItemChanged(pos);
            updateSelectionCount();
        } else {
            openDetail(holder);
        }
    }

    /**
     * Returns false without effect for a null holder or for a missing or finishing activity.
     * Otherwise it shows the host's loading state and presents StickerDetailFragment with only the
     * sticker id, so that fragment's messageUuid ends up empty.
     */
    public boolean openDetail(final StickerViewHolder holder) {

        if (holder == null) {
            return false;
        }

        final Activity activity = host.getActivity();

        if (activity == null || activity.isFinishing()) {
            return false;
        }

        host.showLoading(R.string.p9);

        Bundle args = new Bundle();
        args.putString(StickerDetailFragment.stickerIdKey, holder.item.stickerId);
        DalvenoContainerActivity.presentFragment(activity, StickerDetailFragment.class, args);

        return true;
    }

    /**
     * Holds the cell's views plus the bound item and the adapter position written by bindItem. Its
     * own itemView field hides the one in RecyclerView.ViewHolder but refers to the same view.
     */
    static class StickerViewHolder extends RecyclerView.ViewHolder {

        View itemView;

        ImageView image;

        int position;

        AppCompatCheckBox checkBox;

        ViewGroup checkContainer;

        SelectableItem item;

        /**
         * For filler cells, which are bare Views, all three lookups return null.
         */
        public StickerViewHolder(View v, int type) {
            super(v);

            itemView = v;
            itemView.setTag(this);
            image = (ImageView) itemView.findViewById(R.id.ajv);
            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.oh);
            checkContainer = (ViewGroup) itemView.findViewById(R.id.oi);
        }
    }

    /**
     * One favorite sticker: its id, which is passed to StickerManager and to the detail page, and
     * the selection flag the adapter toggles.
     */
    public static class SelectableItem {
        String stickerId;
        boolean selected;
    }

    /**
     * Full-screen page for one sticker, opened with stickerIdKey and optionally messageUuidKey.
     * The sticker type decides the layout: type 1 shows fullImage with the package banner, price
     * and download button that loadStickerInfo fills, and type 2 shows the scalable stickerImage.
     * The fragment is also the StickerManager callback that reports progress and completion for
     * the downloads it started.
     */
    public static class StickerDetailFragment extends BaseContainerFragment implements StickerManager.StickerCallback, View.OnClickListener, View.OnTouchListener {

        /**
         * Argument keys; openDetail passes only stickerIdKey.
         */
        public static String messageUuidKey = "key.message_uuid";
        public static String stickerIdKey = "key.sticker_id";

        String messageUuid = null;
        String stickerId = null;

        View rootView = null;
        ScaleImageView stickerImage = null;
        ImageView fullImage = null;
        LinearLayout payBanner = null;
        ImageView previewImage;
        View nameContainer;
        TextView nameText;
        TextView sizeText;
        TextView descText;
        ImageView currentImage;

        View priceContainer;
        TextView freeLabel;
        TextView priceText;

        StickerProgressButton progressButton;

        ImageView badgeImage;

        /**
         * Static, so it is shared across instances. The first loadImages call fills it with
         * queryMaxTextureSize, so the EGL query normally runs once per process.
         */
        static int maxTextureSize = -1;
        public static final HashMap<String, WeakReference<Bitmap>> bitmapCache = new HashMap<>();
        /**
         * Bounds for updateImageSize, fixed at class initialisation. On a 1080 x 1920 screen,
         * screenSize is 1080, maxImageSize is 540 and minImageSize is 108.
         */
        final static int screenSize = Math.min(ScreenUtils.getScreenHeight(), ScreenUtils.getScreenWidth());
        final static int maxImageSize = (int) (screenSize * 0.5);
        final static int minImageSize = (int) (screenSize * 0.1);

        private String packageId;
        private StoreDetailEntry storeEntry;
        private BillingManager purchaseManager;

        /**
         * Written by the worker in onCreateView and read in main-thread posts and click handling.
         * It stays -1 until that worker sets it, and -1 matches neither layout branch.
         */
        private int stickerType = -1;
        /**
         * Download entries keyed by package id. startDownload adds to this map, and onProgress and
         * onDone update only entries found here, so progress for packages this fragment did not
         * start is ignored.
         */
        protected Map<String, StoreDownloadEntry> downloadEntries = new HashMap<>();
        protected Map<String, Boolean> downloadFlags = new HashMap<>();

        private int pendingCount = 0;
        /**
         * The cast requires the context to be an Activity. Listener registration runs on a worker
         * thread, and onDetach removes it the same way.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            Activity activity = (Activity) context;
            activity.getWindow().getDecorView().setBackgroundResource(android.R.color.black);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    UserDataManager.getStickerManager().addListener(StickerDetailFragment.this);
                }
            });
        }

        @Override
        public void onDetach() {
            super.onDetach();
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    UserDataManager.getStickerManager().removeListener(StickerDetailFragment.this);
                }
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // This same instance handles activity results in onActivityResult and is disposed in
            // onDestroy.
            purchaseManager = BillingManager.getInstance();
        }

        @Override
        protected void setupTitleBar(final DalvenoContainerActivity activity, final AppBarLayout appBarLayout, final YCTitleBar titleBar) {
            titleBar.setTitle(R.string.p9);
            titleBar.setNavigationIcon(R.drawable.ah1);
            titleBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    present(-1);
                }
            });
        }

        /**
         * Needs an argument bundle. An empty sticker id dismisses the page through presentDefault
         * and returns no view. Otherwise the views are bound and two jobs start: a worker that
         * reads the sticker type, starts loadStickerInfo and then lays out the page by type, and
         * an IO job that runs loadImages. The two jobs are not ordered against each other.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            // messageUuid defaults to an empty string, so it is never null after this.
            messageUuid = args.getString(messageUuidKey, "").trim();
            stickerId = args.getString(stickerIdKey);

            if (TextUtils.isEmpty(stickerId)) {
                presentDefault();
                return null;
            }

            rootView = inflater.inflate(R.layout.ef, container, false);

            rootView.setOnClickListener(this);

            stickerImage = (ScaleImageView) rootView.findViewById(R.id.ama);
            stickerImage.setOnClickListener(this);
            stickerImage.setZoomEnabled(false);

            fullImage = (ImageView) rootView.findViewById(R.id.amg);
            fullImage.setOnClickListener(this);

            payBanner = (LinearLayout) rootView.findViewById(R.id.ajt);
            previewImage = (ImageView) rootView.findViewById(R.id.a26);
            nameContainer = rootView.findViewById(R.id.amx);

            nameText = (TextView) rootView.findViewById(R.id.amr);
            sizeText = (TextView) rootView.findViewById(R.id.air);
            descText = (TextView) rootView.findViewById(R.id.ug);

            priceContainer = rootView.findViewById(R.id.ae6);

            freeLabel = (TextView) rootView.findViewById(R.id.ae5);
            priceText = (TextView) rootView.findViewById(R.id.tu);

            progressButton = (StickerProgressButton) rootView.findViewById(R.id.vq);
            badgeImage = (ImageView) rootView.findViewById(R.id.aye);

            // State 1 is also the state onDone restores after a failed download.
            progressButton.setDrawCircle(true);
            progressButton.setState(1);

            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    stickerType = UserDataManager.getStickerManager().getStickerType(stickerId);
                    loadStickerInfo();
                    // Defaults the target to stickerImage; the type-1 branch below switches it to
                    // fullImage.
                    currentImage = stickerImage;

                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = getActivity();
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }

                            // Type 1 swaps in fullImage and gives it stickerImage's own
                            // FrameLayout params object, set to wrap content and centered, so both
                            // views then share that instance. It also shows the progress button
                            // and sets a fixed name.
                            if (stickerType == 1) {
                                stickerImage.setVisibility(View.GONE);
                                fullImage.setVisibility(View.VISIBLE);
                                currentImage = fullImage;

                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stickerImage.getLayoutParams();
                                params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                                params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                                params.gravity = Gravity.CENTER;
                                currentImage.setScaleType(ImageView.ScaleType.FIT_XY);
                                currentImage.setLayoutParams(params);

                                payBanner.setVisibility(View.GONE);
                                badgeImage.setVisibility(View.GONE);
                                progressButton.setVisibility(View.VISIBLE);

                                nameText.setText(R.string.h0);
                            } else if (stickerType == 2) {
                                // Type 2 uses the scalable stickerImage. Every type other than 1
                                // hides the banner in this post.
                                fullImage.setVisibility(View.GONE);
                                stickerImage.setVisibility(View.VISIBLE);
                                payBanner.setVisibility(View.GONE);
                            } else {
                                payBanner.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });

            ThreadDispatcher.executeIo(new Runnable() {
                @Override
                public void run() {
                    loadImages();
                }
            });

            return rootView;
        }

        /**
         * BillingManager sees each result first, and only the results it does not handle reach the
         * superclass.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (purchaseManager == null || !purchaseManager.onActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (purchaseManager != null) {
                purchaseManager.dispose();
            }
        }

        /**
         * Holds the inventory from the billing query and answers ownership, display names and
         * price text per package id.
         */
        private StickerCatalog priceHelper = new StickerCatalog();

        /**
         * Does work only for type 1, on its own worker. The inventory query runs first, so
         * priceHelper has ownership and names before the click handler below reads them. Package
         * details come from the locally active package when that yields both a preview and a
         * title; otherwise they are fetched again by sticker id. A single main-thread post then
         * fills the banner, price, size and download button.
         */
        private void loadStickerInfo() {
            if (stickerType == 1) { // 图片
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        Inventory result = purchaseManager.queryInventory(priceHelper.getStickerIds(), 3500);
                        priceHelper.setInventory(result);

                        if (stickerType == 1) { // 图片
                            StickerManager manager = UserDataManager.getStickerManager();
                            final String packageId = manager.getPackageIdOf(stickerId);
                            StoreDetailEntry entry;

                            StickerDetailFragment.this.packageId = packageId;

                            // storeEntry is fetched before the empty-id check, so it is set even
                            // when the method returns below.
                            storeEntry = UserDataManager.getStickerManager().fetchPackageDetail(StickerDetailFragment.this.packageId);

                            if (TextUtils.isEmpty(packageId)) {
                                return;
                            }
                            Bitmap bitmap = null;
                            String description = null;
                            int size = 0;
                            String title = null;
                            boolean packageInGlobalDir = false;

                            // 是否在已有的贴图包列表中
                            String[] ids = manager.getActivePackageIds();
                            // A null or empty list leaves packageInGlobalDir false, which leads
                            // straight to the fetch fallback further down.
                            if (ids != null && ids.length > 0) {
                                for (String id : ids) {
                                    if (packageId.equals(id)) {
                                        packageInGlobalDir = true;
                                        break;
                                    }
                                }
                            }
                            // For an active package, local info matching storeEntry's version is
                            // preferred, and the store detail is fetched when there is none. Title
                            // and description are localised from JSON, and a JSONException leaves
                            // them null, which either triggers the fallback below or later hides
                            // the banner.
                            if (packageInGlobalDir) {
                                entry = storeEntry;

                                StickerPackage sp = entry == null ? null : manager.getPackageInfo(packageId, entry.version);
                                if (sp == null) {
                                    entry = manager.fetchPackageDetail(packageId);

                                    if (entry != null) {
                                        bitmap = manager.getAvatarPreview(packageId, entry.avatarUrl);

                                        try {
                                            title = FormatUtils.getLocalizedJsonValue(entry.title);
                                            description = FormatUtils.getLocalizedJsonValue(entry.description);
                                            size = entry.size;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    bitmap = manager.loadPackagePreview(sp.packageId, entry.version, sp.packageId, sp.avatarName);

                                    try {
                                        title = FormatUtils.getLocalizedJsonValue(sp.title);
                                        description = FormatUtils.getLocalizedJsonValue(sp.description);
                                        // In this branch the size label is fed from sp.sortOrder.
                                        size = sp.sortOrder;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Runs whenever the preview or title is still missing, including for
                            // packages that are not active locally. It looks the package id up
                            // again and replaces storeEntry with whatever the fetch returns, which
                            // may be null. A null storeEntry makes the button do nothing and shows
                            // no price.
                            if (bitmap == null || title == null) {
                                String currentPackageId = manager.getPackageIdOf(stickerId);

                                entry = manager.fetchPackageDetail(currentPackageId);
                                storeEntry = entry;

                                if (entry != null) {
                                    bitmap = manager.getAvatarPreview(currentPackageId, entry.avatarUrl);
                                    try {
                                        title = FormatUtils.getLocalizedJsonValue(entry.title);
                                        description = FormatUtils.getLocalizedJsonValue(entry.description);
                                        size = entry.size;
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                            // Read on this worker, so the main-thread post only touches views.
                            final StoreDownloadEntry storeDownloadEntry = UserDataManager.getStickerManager().getDownloadEntry(packageId);
                            final Bitmap previewBitmap = bitmap;
                            final String titleText = title;
                            final String descriptionValue = description;
                            final int sizeValue =  size;

                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    // The banner shows only when title, preview and description
                                    // are all present; otherwise the post returns and nothing else
                                    // on the page is updated either.
                                    if (titleText == null || previewBitmap == null || descriptionValue == null) {
                                        payBanner.setVisibility(View.GONE);
                                        return;
                                    }
                                    payBanner.setVisibility(View.VISIBLE);

                                    if (previewImage != null) {
                                        previewImage.setImageBitmap(previewBitmap);
                                    }
                                    // Opens the package preview page for this package id with
                                    // three flags set.
                                    payBanner.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Bundle args = new Bundle();
                                            args.putString("extra.package.id", packageId);
                                            args.putBoolean("extra.judge.guide", true);
                                            args.putBoolean("extra.show.back", true);
                                            DalvenoContainerActivity.presentFragmentWithAnim(activity, StickerPreviewFragment.class, args, 1);
                                        }
                                    });
                                    // Does nothing while storeEntry is null. A free package
                                    // downloads at once. A paid package downloads after
                                    // confirmation when priceHelper says it is owned, goes through
                                    // the purchase dialog when priceHelper knows its name, and
                                    // otherwise gets a dialog offering to open this app's store
                                    // listing.
                                    progressButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (view instanceof StickerProgressButton) {

                                                if (storeEntry != null) {
                                                    if (storeEntry.needPay) { // 付费
                                                        String packageTitle = priceHelper.resolveStickerName(storeEntry.packageId);
                                                        if (priceHelper.ownsSticker(storeEntry.packageId)) {
                                                            purchaseManager.showConfirmDialog(getActivity(), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                                    startDownload(storeEntry);
                                                                }
                                                            });
                                                        } else if (!TextUtils.isEmpty(packageTitle)) {

                                                            // The callback is set before the dialog opens. A
                                                            // successful purchase then starts the download, a
                                                            // failure offers a retry, and a cancel does nothing.
                                                            purchaseManager.setCallback(new BillingListener() {
                                                                @Override
                                                                public void onPurchaseSuccess(String skId) {
                                                                    startDownload(storeEntry);
                                                                }

                                                                @Override
                                                                public void onPurchaseFailed(String skId) {
                                                                    purchaseManager.showRetryDialog(getActivity(), skId);
                                                                }

                                                                @Override
                                                                public void onPurchaseCanceled(String skId) {

                                                                }
                                                            });

                                                            String stickerTitle = priceHelper.getStickerTitle(storeEntry.packageId);
                                                            purchaseManager.showPurchaseDialog(getActivity(), packageTitle, titleText, stickerTitle);
                                                        } else {
                                                            ConfirmDialog updateDialog = new ConfirmDialog(getActivity());
                                                            updateDialog.setMessage(R.string.pl);
                                                            updateDialog.setPositiveButton(R.string.pm, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                                    Intent intent = new Intent();
                                                                    // Points at this app's own listing; when the named
                                                                    // store app is installed, the intent is pinned to
                                                                    // it.
                                                                    Uri uri = Uri.parse("market://details?id=" + AppContext.getContext().getPackageName());
                                                                    intent.setData(uri);

                                                                    if (PackageHelper.isPackageInstalled(AppContext.getContext(), "com.android.vending")) {
                                                                        intent.setPackage("com.android.vending");
                                                                    }

                                                                    try {
                                                                        // FLAG_ACTIVITY_NEW_TASK is needed because the
                                                                        // activity is started from the application context
                                                                        // rather than from an Activity. If this start
                                                                        // throws, a plain VIEW intent for a web page is
                                                                        // tried, and a second failure is only logged.
                                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                        AppContext.getContext().startActivity(intent);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();

                                                                        Intent webIntent = new Intent();
                                                                        webIntent.setAction(Intent.ACTION_VIEW);
                                                                        Uri webUri = Uri.parse("https://messenger.example");
                                                                        webIntent.setData(webUri);

                                                                        try {
                                                                            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                            AppContext.getContext().startActivity(webIntent);
                                                                        } catch (Exception e2) {
                                                                            e2.printStackTrace();
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                            updateDialog.setNegativeButton(R.string.bb, null);
                                                        }
                                                    } else { // 免费
                                                        startDownload(storeEntry);
                                                    }
                                                }
                                            }
                                        }
                                    });

                                    if (nameText != null) {
                                        nameText.setText(titleText);
                                    }

                                    // A size of zero or less shows no label. The value is divided
                                    // by 1024 with truncation, and again for megabytes: 2,621,440
                                    // gives 2560 K and then "2.5 MB", 512,000 gives "500 KB", and
                                    // anything under 1024 gives "0 KB".
                                    if (sizeValue > 0) {
                                        String unit;
                                        int sizeK = sizeValue / 1024;
                                        if (sizeK >= 1024) {
                                            unit = String.format("%.01f MB", sizeK / 1024f);
                                        } else {
                                            unit = sizeK + " KB";
                                        }

                                        sizeText.setText("(" + unit + ")");
                                        // After 20 ms the measured widths are read, and the name
                                        // is capped at the container width minus the size label's
                                        // width.
                                        sizeText.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                int containerWidth = nameContainer.getWidth();
                                                int sizeWidth = sizeText.getWidth();
                                                nameText.setMaxWidth(containerWidth - sizeWidth);
                                            }
                                        }, 20);
                                    }

                                    if (descText != null) {
                                        descText.setText(descriptionValue);
                                    }

                                    // A null storeEntry counts as free, with an empty package id.
                                    boolean isPay = storeEntry == null ? false : storeEntry.needPay;
                                    String packageId = storeEntry == null ? "" : storeEntry.packageId;

                                    // A paid package replaces the description with the price
                                    // container, which shows priceHelper's text for the package. A
                                    // free package hides the price container and shows the
                                    // description.
                                    if (isPay) {
                                        if (descText != null) {
                                            descText.setVisibility(View.GONE);
                                        }

                                        priceContainer.setVisibility(View.VISIBLE);

                                        freeLabel.setVisibility(View.GONE);

                                        priceText.setText(priceHelper.getStickerTitle(packageId));
                                        priceText.setVisibility(View.VISIBLE);
                                    } else {
                                        if (descText != null) {
                                            descText.setVisibility(View.VISIBLE);
                                        }

                                        priceContainer.setVisibility(View.GONE);
                                    }

                                    // 下载进度控件更新状态
                                    if (storeDownloadEntry != null) {
                                        // Without a saved download entry the button is left as it
                                        // is. Status 1 resets the button, status 2 shows the
                                        // computed percent, and status 4 shows it finished; any
                                        // other status leaves it unchanged.
                                        progressButton.setNeedPay(isPay);

                                        if (storeDownloadEntry.status == 1) {
                                            progressButton.setProgress(0);
                                            progressButton.setState(1);
                                        } else if (storeDownloadEntry.status == 2) {
                                            // Computed in long, so large sizes do not overflow. With
                                            // total 512 and downloaded 2048 this gives 25, and a
                                            // downloaded of 0 shows 0.
                                            int percent = storeDownloadEntry.downloaded == 0 ? 0 : (int) ((long) storeDownloadEntry.total * 100 / storeDownloadEntry.downloaded);

                                            // Only an exact 100 switches to state 3 with the
                                            // finished colour; any other value, including more
                                            // than 100, just sets the progress.
                                            if (percent == 100) {
                                                progressButton.setProgress(100);
                                                progressButton.setState(3);
                                                progressButton.setTextColor(AppContext.getContext().getResources().getColor(R.color.mr));
                                            } else {
                                                progressButton.setProgress(percent);
                                            }
                                        } else if (storeDownloadEntry.status == 4) {
                                            progressButton.setProgress(100);
                                            progressButton.setState(3);
                                            progressButton.setTextColor(AppContext.getContext().getResources().getColor(R.color.mr));
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * Resolves the entry from this fragment's map, then from storage, and otherwise creates
         * and saves a new one. Status 1 starts a download. Status 4 restarts it only when the
         * store version is newer than the one recorded in errorCode and the network is up. Both
         * paths move the entry to status 2 and reset the button; any other case, such as a
         * download already at status 2, does nothing.
         */
        private void startDownload(final StoreDetailEntry detail) {
            if (detail == null) {
                return;
            }

            final String packageId = detail.packageId;
            StoreDownloadEntry downloadEntry = downloadEntries.get(packageId);
            final StickerManager manager = UserDataManager.getStickerManager();

            if (downloadEntry == null) {
                downloadEntry = manager.getDownloadEntry(packageId);
            }

            if (downloadEntry == null) {
                downloadEntry = new StoreDownloadEntry();

                downloadEntry.packageId = detail.packageId;
                downloadEntry.filePath = detail.url;
                // A new entry keeps the package size in downloaded, 0 in total and the package
                // version in errorCode, and the version check below compares against that
                // errorCode.
                downloadEntry.downloaded = detail.size;
                downloadEntry.total = 0;
                downloadEntry.status = 1;
                downloadEntry.errorCode = detail.version;
                manager.saveDownloadEntry(downloadEntry.packageId, downloadEntry);
            }

            // The entry is put in the map before any download starts, so onProgress and onDone can
            // find it by package id.
            downloadEntries.put(downloadEntry.packageId, downloadEntry);

            if (downloadEntry.status == 1) {
                final StoreDownloadEntry finalDownloadEntry = downloadEntry;
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        manager.downloadPackage(progressButton, detail.packageId, finalDownloadEntry, 3);
                    }
                });

                downloadEntry.status = 2;
                downloadEntries.put(downloadEntry.packageId, downloadEntry);
                downloadFlags.put(downloadEntry.packageId, false);

                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        progressButton.setProgress(0);
                        progressButton.setState(2);
                    }
                });
            } else if (downloadEntry.status == 4 && detail.version > downloadEntry.errorCode) {
                // Only the update path checks connectivity. With no connection a snackbar shows
                // and the entry is left unchanged.
                if (!NetworkMonitor.isConnected()) {
                    SnackbarUtils.showSnackbar(progressButton, R.string.n1, 0);
                    return;
                }

                final StoreDownloadEntry finalDownloadEntry = downloadEntry;
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        manager.downloadPackage(progressButton, detail.packageId, finalDownloadEntry, 3);
                    }
                });

                downloadEntry.status = 2;
                downloadEntries.put(downloadEntry.packageId, downloadEntry);

                downloadFlags.put(downloadEntry.packageId, false);

                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        progressButton.setProgress(0);
                        progressButton.setState(2);
                    }
                });
            }
        }

        /**
         * Sizes stickerImage from the package's stored dimensions for this sticker. Type 1 uses
         * half of each dimension, a zero dimension falls back to 100, and a missing storeEntry or
         * item gives 100 by 100, all then converted with dpToPx. Sizes within maxImageSize on both
         * sides are used as they are. Larger ones fit the longer side to maxImageSize, keep the
         * aspect ratio and raise the shorter side to at least minImageSize. The method sets layout
         * params, so it is called from main-thread posts.
         */
        protected void updateImageSize() {
            int w = 100;
            int h = 100;
            if (storeEntry != null) {
                StoreDetailItem item = storeEntry.findStickerById(stickerId);
                if (item != null) {
                    StickerManager manager = UserDataManager.getStickerManager();
                    // The type is read again here into a local that hides the stickerType field.
                    int stickerType = manager.getStickerType(stickerId);

                    FileLogger.info("mBindedData.sticker.type:" + stickerType + ", stickerId:" + stickerId);

                    if (stickerType == 1) {
                        w = item.width == 0 ? 100 : item.width / 2;
                        h = item.height == 0 ? 100 : item.height / 2;
                    } else {
                        w = item.width == 0 ? 100 : item.width;
                        h = item.height == 0 ? 100 : item.height;
                    }
                }
            }

            w = ScreenUtils.dpToPx(w);
            h = ScreenUtils.dpToPx(h);

            if (w <= maxImageSize && h <= maxImageSize) {
                ViewGroup.LayoutParams p = stickerImage.getLayoutParams();
                p.height = h;
                p.width = w;

                stickerImage.setLayoutParams(p);
            } else {
                // Example with maxImageSize 540 and minImageSize 108: 800 x 200 px has ratio 4 and
                // becomes 540 x 135. 2000 x 100 has ratio 20, and its height of 27 is raised to
                // 108, giving 540 x 108. A square image takes the else branch and becomes 540 x
                // 540.
                float radio = w * 1.0f / h;
                int newWidth = maxImageSize;
                int newHeight = maxImageSize;
                if (radio > 1) {
                    int height = (int) (newWidth / radio);

                    if (height < minImageSize) {
                        ViewGroup.LayoutParams p = stickerImage.getLayoutParams();
                        p.height = minImageSize;
                        p.width = newWidth;

                        stickerImage.setLayoutParams(p);
                    } else {
                        ViewGroup.LayoutParams p = stickerImage.getLayoutParams();
                        p.height = height;
                        p.width = newWidth;

                        stickerImage.setLayoutParams(p);
                    }
                } else {
                    // A tall image such as 300 x 900 has ratio 1/3 and becomes 180 x 540.
                    int width = (int) (newHeight * radio);

                    if (width < minImageSize) {
                        ViewGroup.LayoutParams p = stickerImage.getLayoutParams();
                        p.height = newHeight;
                        p.width = minImageSize;

                        stickerImage.setLayoutParams(p);
                    } else {
                        ViewGroup.LayoutParams p = stickerImage.getLayoutParams();
                        p.height = newHeight;
                        p.width = width;

                        stickerImage.setLayoutParams(p);
                    }
                }
            }
        }

        /**
         * Started from an IO job in onCreateView. It posts an image as soon as variant 3 or 1 is
         * available, then looks for variant 4 or 3 and, if one is found, posts that as well, so
         * the second image can replace the first. Each post checks the texture limit and applies
         * the image according to the sticker type.
         */
        protected void loadImages() {
            ThreadUtils.ensureNonUiThread();

            if (maxTextureSize < 0) {
                maxTextureSize = queryMaxTextureSize();

                FileLogger.info("this device support max texture size: " + maxTextureSize);
            }

            final StickerManager manager = UserDataManager.getStickerManager();

            if (manager == null) {
                return;
            }

            Drawable drawable = manager.getDrawableWithDownload(3, stickerId);

            if (drawable == null) {
                drawable = manager.getDrawableWithDownload(1, stickerId);
            }

            if (drawable != null) {
                final Drawable image = drawable;

                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // Hardware-accelerated views cannot draw bitmaps larger than the GPU's
                        // maximum texture size. A drawable over maxTextureSize on either side
                        // therefore switches the target view to a software layer.
                        if (image.getIntrinsicHeight() > maxTextureSize || image.getIntrinsicWidth() > maxTextureSize) {
                            currentImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        }

                        // Type 1 resizes stickerImage and sets the drawable on currentImage; other
                        // types hand it to stickerImage's fit-to-screen setter.
                        if (stickerType == 1) {
                            updateImageSize();
                            currentImage.setImageDrawable(image);
                        } else {
                            stickerImage.setFitScreenImageDrawable(image);
                        }
                    }
                });
            }


            // Reset so the second phase reports only what it finds itself.
            drawable = null;

            // At most two passes. Each pass checks variant 4 and then 3 for stored bytes and
            // decodes what it finds; on a miss it requests a variant 4 download with no callback
            // and tries again. If the second pass also misses, one more request is made and the
            // method ends without a second image.
            for (int i = 0; i < 2; i++) {
                if (manager.hasBytes(4, stickerId)) {
                    drawable = manager.getDrawableWithDownload(4, stickerId);
                } else if (manager.hasBytes(3, stickerId)) {
                    drawable = manager.getDrawableWithDownload(3, stickerId);
                }

                if (drawable != null) {
                    break;
                }

                manager.downloadIfMissing(4, stickerId, null);
            }

            if (drawable != null) {
                final Drawable img = drawable;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (img.getIntrinsicHeight() > maxTextureSize || img.getIntrinsicWidth() > maxTextureSize) {
                            currentImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        }

                        if (stickerType == 1) {
                            updateImageSize();
                            currentImage.setImageDrawable(img);
                        } else {
                            stickerImage.setFitScreenImageDrawable(img);
                        }
                    }
                });
            }
        }

        /**
         * Initialises EGL on the default display, asks for the config count with a null array,
         * then fetches all configs and keeps the largest EGL_MAX_PBUFFER_WIDTH any of them reports
         * before terminating the display. The result is never below 2048: configs reporting 4096
         * and 8192 give 8192, and no configs or only zeros give 2048.
         */
        public static int queryMaxTextureSize() {
            final int[] maxTextureSize = {0};

            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            int[] vers = new int[2];
            egl.eglInitialize(dpy, vers);

            int[] indices = new int[1];
            egl.eglGetConfigs(dpy, null, 0, indices);
            EGLConfig[] allConfigs = new EGLConfig[indices[0]];
            egl.eglGetConfigs(dpy, allConfigs, indices[0], indices);

            int[] configValue = new int[1];

            for (int i = 0; i < indices[0]; i++) {
                egl.eglGetConfigAttrib(dpy, allConfigs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, configValue);

                if (maxTextureSize[0] < configValue[0]) {
                    maxTextureSize[0] = configValue[0];
                }
            }

            egl.eglTerminate(dpy);

            return Math.max(maxTextureSize[0], 2048);
        }


        @Override
        protected int getPresentType() {
            return 4;
        }

        @Override
        public String getPageName() {
            return "stickerFavoriteViewer";
        }

        /**
         * Only a click on payBanner while stickerType is 2 does anything here; clicks on rootView,
         * stickerImage and fullImage fall through. The message is looked up by messageUuid, which
         * is empty when the page was opened through openDetail, and a missing message ends the
         * handler.
         */
        @Override
        public void onClick(View v) {
            if (v == payBanner && stickerType == 2) {
                MessageEntry messageEntry = UserDataManager.getChatManager().getMessage(messageUuid);

                if (messageEntry == null) {
                    return;
                }

                Bundle args = new Bundle();
                // flag 0 as the other GIF search entries: flag 2 drops the container's title bar,
                // which GiffySearchFragment.attachPage needs for its search field and menu
                args.putInt("present_flags", 0);
                args.putString("key.giffy.peer_account", messageEntry.senderId);
                // Opens GIF search with the message's sender as the peer account.
                DalvenoContainerActivity.presentFragmentWithAnim(getActivity(), GiffySearchFragment.class, args, 2);
            }
        }

        /**
         * Touch state for onTouch: the number of moves since the last down, and the down position.
         */
        int tapCount = 0;
        float downX = 0;
        float downY = 0;

        /**
         * A gesture counts as a tap when it had fewer than two move events and ended within
         * ScreenUtils.dpToPx(4) pixels of its start on both axes; a tap dismisses the page through
         * presentDefault. A cancel counts the same as a lift. For example, a down at (100,100),
         * one move and an up at (103,102) is a tap when that threshold exceeds 3 px. Returning
         * false leaves the events unconsumed.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    tapCount = 0;
                    downX = event.getX();
                    downY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    tapCount++;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    int minDragDistance = ScreenUtils.dpToPx(4);
                    float dx = Math.abs(event.getX() - downX);
                    float dy = Math.abs(event.getY() - downY);

                    if (tapCount < 2 && (dx < minDragDistance && dy < minDragDistance)) {
                        presentDefault();
                    }

                    break;
            }

            return false;
        }

        /**
         * Updates only entries found in downloadEntries. It stores size into total and downloaded
         * into downloaded, the same fields and ratio that the status-2 case in loadStickerInfo
         * reads. The percent is computed in long arithmetic before the cast. The view change is
         * posted to the main thread, and the status is checked when the post runs, so an entry
         * that onDone finished in the meantime shows as complete.
         */
        @Override
        public void onProgress(Object packageId, int total, boolean canceled, final long size, long downloaded) {
            final int percent = (int) (size * 100 / downloaded);

            if (packageId != null && packageId instanceof String) {
                final String pid = (String) packageId;
                final StoreDownloadEntry entry = downloadEntries.get(pid);
                if (entry != null) {
                    entry.total = (int) size;
                    entry.downloaded = (int) downloaded;

                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (entry.status == 2) {
                                progressButton.setProgress(percent);
                            } else if (entry.status == 4) {
                                progressButton.setProgress(100);
                                progressButton.setState(3);
                                progressButton.setTextColor(AppContext.getContext().getResources().getColor(R.color.mr));
                            }
                        }
                    });
                }
            }
        }

        /**
         * On success, when both storeEntry and a map entry exist, the entry is marked finished at
         * status 4 with both counts set to the package size and saved on a worker. The button is
         * set to finished for any String id, even without an entry. Unlike onProgress, these
         * button calls run on the calling thread rather than in a main-thread post.
         */
        @Override
        public void onDone(Object packageId, int total, boolean success) {
            if (success) {
                if (packageId != null && packageId instanceof String) {
                    String pid = (String) packageId;
                    final StoreDownloadEntry entry = downloadEntries.get(pid);
                    if (storeEntry != null && entry != null) {
                        entry.total = storeEntry.size;
                        entry.downloaded = storeEntry.size;
                        entry.finished = true;
                        entry.status = 4;

                        ThreadDispatcher.execute(new Runnable() {
                            @Override
                            public void run() {
                                UserDataManager.getStickerManager().saveDownloadEntry(entry.packageId, entry);
                            }
                        });
                    }

                    progressButton.setProgress(100);
                    progressButton.setState(3);
                    progressButton.setTextColor(AppContext.getContext().getResources().getColor(R.color.mr));
                }
            } else {
                if (packageId != null && packageId instanceof String) {
                    String pid = (String) packageId;
                    final StoreDownloadEntry entry = downloadEntries.get(pid);
                    if (entry != null) {
                        // On failure the entry returns to status 1, which lets the next button
                        // press restart it through startDownload's status-1 branch. It is saved
                        // only when storeEntry exists. The button goes back to state 1 with a
                        // different text colour.
                        entry.status = 1;

                        if (storeEntry != null) {
                            entry.finished = false;

                            ThreadDispatcher.execute(new Runnable() {
                                @Override
                                public void run() {
                                    UserDataManager.getStickerManager().saveDownloadEntry(entry.packageId, entry);
                                }
                            });
                        }
                    }

                    progressButton.setState(1);
                    progressButton.setTextColor(AppContext.getContext().getResources().getColor(R.color.bw));
                }
            }
        }

        /**
         * No download is reported as cancelled.
         */
        @Override
        public boolean isCancelled(Object o) {
            return false;
        }
    }
}
