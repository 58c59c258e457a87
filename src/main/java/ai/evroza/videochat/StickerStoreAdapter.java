/*
 * Backs a RecyclerView list of sticker packages from a store, showing a cached list first, then
 * page 1 from the store manager, then more pages appended as the user scrolls near the end. Each
 * row shows the size, price or author, a badge and download state. Download state lives in
 * downloadEntries, keyed by package id; it is filled from the manager's stored entries and updated
 * by startDownload and by the StickerCallback methods onProgress and onDone. load and loadMore
 * fetch synchronously on the calling thread, background reads and saves go through ThreadHelper,
 * and every change to items plus each notify call is posted to the main thread.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dalveno.data.entry.StoreDownloadEntry;
import com.dalveno.data.entry.StoreListEntry;
import com.dalveno.data.entry.store.StoreItem;
import com.dalveno.ui.CircularProgressView;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.sticker.StickerProgressButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The adapter is also the click listener for every row's download button and the callback for
 * download progress and completion.
 */
public class StickerStoreAdapter extends RecyclerView.Adapter implements StickerManager.StickerCallback, View.OnClickListener {
    Activity activity;
    Resources resources;
    /**
     * Rows in display order; changed only inside runnables posted to the main thread, so the
     * adapter count and notify calls stay consistent.
     */
    protected List<StoreItem> items = new ArrayList<StoreItem>();
    /**
     * Maps packageId to its row so handleDownloadResult can find the item for a finished download;
     * a repeated id keeps the last item put.
     */
    protected Map<String,StoreItem> itemsById = new HashMap<String, StoreItem>();
    /**
     * Synchronized because it is written from worker threads (the fetch in bindItem, onDone) and
     * read on the main thread during binding.
     */
    protected Map<String,StoreDownloadEntry> downloadEntries = Collections.synchronizedMap(new HashMap<String, StoreDownloadEntry>());
    /**
     * Per-package cancel flag read by isCancelled; startDownload stores false whenever it starts a
     * download.
     */
    protected Map<String,Boolean> downloadingFlags = new HashMap<String, Boolean>();
    public Handler handler = null;

    RecyclerView recyclerView = null;
    FrameLayout loadingContainer = null;
    LinearLayout emptyView = null;
    private StickerStoreFragment host;
    CircularProgressView progressView;
    /**
     * Static, so it is shared by all adapters and rewritten by each constructor; it stays -1 until
     * the first adapter is built.
     */
    private static int itemMargin = -1;
    /**
     * Server-reported total item count; loadMore stops fetching once items reaches it.
     */
    int totalCount = 0;
    /**
     * Highest position bound so far; onScrollStateChanged and isPositionLoaded use it to decide
     * whether another page is needed.
     */
    int maxRequestedPosition = 0;
    /**
     * Set once a fetch made while online returns no items; loadMore then returns immediately.
     */
    boolean allLoaded = false;
    /**
     * True only while loadMore is fetching, so onScrollStateChanged does not queue another load.
     */
    boolean loadingMore = false;
    /**
     * Page index for the next fetchStoreList call; pages start at 1, so it becomes 2 after the
     * first page is shown.
     */
    int nextPage = 0;
    private int totalPages;

    /**
     * Sticker catalog that supplies the ids for the inventory query, the price text, ownership
     * checks and purchase ids.
     */
    private StickerCatalog helper = new StickerCatalog();

    public StickerManager storeManager;
    private StoreListEntry storeList;

    public StickerStoreAdapter(final Activity activity,StickerStoreFragment host, Handler handler,
                               RecyclerView recyclerView, FrameLayout loadingContainer, CircularProgressView progressView, LinearLayout emptyView) {

            this.activity = activity;
            this.host = host;
            this.handler = handler;
            this.recyclerView = recyclerView;
            this.progressView = progressView;
            this.loadingContainer = loadingContainer;
            this.emptyView = emptyView;
            // Cached so updateDownloadState can look up button colors.
            this.resources =  activity.getResources();
            itemMargin = this.activity.getResources().getDimensionPixelSize(R.dimen.gp);
    }

    public void load() {
        // Queries purchase inventory for every catalog sticker id with a 5000 ms limit and hands
        // the result to the catalog, so getStickerTitle and ownsSticker reflect it when rows bind.
        Inventory inventory = host.getStickerManager().queryInventory
                (helper.getStickerIds(), 5000L);
        helper.setInventory(inventory);

        storeManager = ServiceLocator.getStickerManager();
        storeList = storeManager.getStoreListCache();
        boolean hasLoadedCache = false;
        // A cached list is shown before the network fetch, and its totals are taken right away so
        // loadMore has a bound even if the fetch fails.
        if (storeList != null) {
            Logger.info(" cache storeList.size:" + storeList.items.size());
            totalCount = storeList.totalSize;
            totalPages = storeList.totalPageIndex;
            final StoreListEntry cached = storeList;
            if (cached.items != null && cached.items.size() > 0) {
                hasLoadedCache = true;
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        for (StoreItem item : cached.items) {
                            items.add(item);
                            itemsById.put(item.packageId, item);
                            // Recomputed after each cached item; with 10 cached items it ends at
                            // (10 + 10) / 10 = 2, and with 23 it ends at 3.
                            nextPage = (items.size() + 10) / 10;
                            notifyItemInserted(items.indexOf(item));
                        }
                    }
                });
            }
        }

        // Page 1 is always fetched with a page size of 10, whether or not a cache exists, and the
        // result is written back as the cache even when it is null.
        final StoreListEntry newStoreList = storeManager.fetchStoreList(DEFAULT_PAGE_SIZE, 1);
        storeManager.setStoreListCache(newStoreList);
        if (newStoreList != null && newStoreList.items != null && newStoreList.items.size() > 0) {

            Logger.info("network storeList.size:" + newStoreList.items.size());
            storeList = newStoreList;
            // Posted after the cache runnable, so the network list replaces the cached rows: the
            // list is cleared, totals are reset, and nextPage goes from 1 to 2 after the inserts.
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    hideLoading();
                    items.clear();
                    itemsById.clear();
                    nextPage = 1;
                    totalCount = storeList.totalSize;
                    totalPages = storeList.totalPageIndex;
                    // Tells RecyclerView that the old rows are gone before the new ones are
                    // inserted one by one.
                    notifyDataSetChanged();
                    for (StoreItem item : newStoreList.items) {
                        items.add(item);
                        itemsById.put(item.packageId, item);
                        notifyItemInserted(items.indexOf(item));
                    }
                    nextPage++;
                }
            });
            hasLoadedCache = true;

        }else if (!NetworkChecker.isConnected() && (storeList == null || storeList.items == null || storeList.items.size() == 0)) {
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    emptyView.setVisibility(View.VISIBLE);
                }
            });
        }

        // Neither the cache nor the network produced rows, but the loading indicator is still
        // hidden so it does not spin forever.
        if(!hasLoadedCache){
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    hideLoading();
                }
            });
        }
    }

    /**
     * Clears the container reference after hiding it, so only the first call has any effect and
     * later calls do nothing.
     */
    private void hideLoading() {
        if (loadingContainer != null) {
            if (loadingContainer.getVisibility() != View.GONE) {
                loadingContainer.setVisibility(View.GONE);
            }
            loadingContainer = null;
            if (progressView != null) {
                progressView = null;
            }
        }
    }

    final static int DEFAULT_PAGE_SIZE = 10;
    /**
     * Synchronized so only one page fetch runs at a time. Returns true when nothing was fetched
     * because everything is loaded, the total is reached, the position is already covered, or the
     * device is offline. Returns false when a page was fetched, the fetch failed, or an empty page
     * marked the end. For example, with totalCount 23, 20 items and maxRequestedPosition 17,
     * position 45 passes every guard and page nextPage is requested.
     */
    synchronized boolean loadMore(int position, boolean preemptive){
        if (allLoaded) {
            return true;
        }

        if (totalCount <= items.size()) {
            Logger.info("has loaded sticker item all!");
            return true;
        }

        if (isPositionLoaded(position)) {
            return true;
        }

        if (!NetworkChecker.isConnected()) {
            return true;
        }

        try {
            loadingMore = true;
            StoreListEntry entry = null;
            try {
                // A failing fetch is logged and returns false; the finally block still clears
                // loadingMore.
                entry = storeManager.fetchStoreList(DEFAULT_PAGE_SIZE, nextPage);
            } catch (Throwable ex) {
                Logger.infoWithThrowable("failed to search gif", ex);
                return false;
            }
            if (entry != null && entry.items != null && entry.items.size() > 0) {
                final StoreListEntry fetched = entry;
                // Advanced here, on the fetching thread, so the next call asks for the following
                // page even before the append runs on the main thread.
                nextPage++;
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        totalCount = fetched.totalSize;
                        int toAppendPosition = items.size();
                        for (StoreItem item : fetched.items) {
                            items.add(item);
                            itemsById.put(item.packageId,item);
                        }
                        // One range insert for the whole page; for example, 20 rows plus 10
                        // fetched gives range (20, 10).
                        notifyItemRangeInserted(toAppendPosition,items.size() - toAppendPosition);
                    }
                });
                return false; // has loaded
            }

            // no more items
            if (NetworkChecker.isConnected()) {
                allLoaded = true;
                return false;
            }
        } catch (Throwable ex) {
            Logger.infoWithThrowable("failed to load message: " + position + ", preemptive loading: " + preemptive, ex);
            return false; // exception
        } finally {
            loadingMore = false;
        }


        return true;
    }

    /**
     * Covered when pos is at or below the highest bound position or already inside items; with 20
     * items and maxRequestedPosition 17, pos 45 is not covered.
     */
    boolean isPositionLoaded(int pos) {
        if (pos <= maxRequestedPosition) {
            return true;
        }

        return (items.size() > pos) ? true : false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        return createItemHolder(viewGroup,position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((StoreItemViewHolder) viewHolder,position);
    }

    public StoreItemViewHolder createItemHolder(ViewGroup viewGroup, int position) {
        // Inflated with no parent; bindItem sets RecyclerView layout params on each bind.
        View itemHolderView = LayoutInflater.from(AppContext.get()).inflate(R.layout.ka, null);
        StoreItemViewHolder itemHolder = new StoreItemViewHolder(itemHolderView);
        return itemHolder;
    }

    public void bindItem(final StoreItemViewHolder holder, final int position) {
        final StoreItem item = items.get(position);
        holder.storeItem = item;
        holder.titleView.setText(item.title);
        holder.descView.setText(item.description);

        // Under 1 MiB the size is whole KB by integer division (512000 bytes gives 500 KB).
        // Otherwise it is MB truncated to one decimal: 2621440 bytes is 25 tenths, so "2.5 MB".
        String strSize = item.size < 1024 * 1024 ? (item.size / 1024) + " KB" : (int)(item.size * 10.0f / (1024 * 1024)) / 10 + "." + (int)(item.size * 10.0f / (1024 * 1024)) % 10 + " MB";
        holder.countView.setText(strSize);
        holder.coverImage.bind(holder, StickerStoreAdapter.this);
        // The button's tag carries the holder, so onClick and updateDownloadState can reach the
        // item currently bound to the row.
        holder.downloadButton.setTag(holder);
        holder.progressView.setVisibility(View.GONE);

        // Tapping the row or the cover opens the preview screen for this package id with request
        // code 1.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("extra.package.id", item.packageId);
                DalvenoContainerActivity.startForResult(activity, StickerPreviewFragment.class, b, 1);
            }
        };
        holder.rootView.setOnClickListener(l);
        holder.coverImage.setOnClickListener(l);

        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = itemMargin;
        layoutParams.leftMargin = itemMargin;
        // Set on every bind, giving each row a top and left margin of itemMargin.
        holder.rootView.setLayoutParams(layoutParams);

        holder.downloadButton.setNeedPay(item.needPay);
        holder.downloadButton.setDrawCircle(true);
        holder.downloadButton.setOnClickListener(this);

        boolean needPay = item.needPay;
        // Paid items show the catalog's price text in place of the author.
        if (needPay) {
            holder.authorView.setVisibility(View.GONE);
            holder.priceView.setText(helper.getStickerTitle(item.packageId));
            holder.priceView.setVisibility(View.VISIBLE);
        }else {
            holder.authorView.setVisibility(View.VISIBLE);
            holder.priceView.setVisibility(View.GONE);
        }

        // isNew wins over isHot. Clearing the drawables in the last branch matters because views
        // are recycled and could keep an old badge.
        if (item.isNew) {
            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ahv,0);
        } else if(item.isHot){
            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ahu,0);
        } else {
            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }

        boolean hasEntry = false;
        // get from download list to update the status and progress
        if (downloadEntries.containsKey(item.packageId)) {
            StoreDownloadEntry entry = downloadEntries.get(item.packageId);
            if (entry != null) {
                holder.downloadButton.setState(1);
                updateDownloadState(holder,entry,item);
                hasEntry = true;
            }

        }else {
            holder.downloadButton.setState(1);
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.progressView.setVisibility(View.GONE);
            holder.downloadButton.setEnabled(true);
        }
        // Without an in-memory entry, the stored one is read on a worker thread and applied on the
        // main thread. The holder may be rebound by then, which updateDownloadState checks through
        // the button tag.
        if (!hasEntry) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                        final StoreDownloadEntry fetchedEntry = storeManager.getDownloadEntry(item.packageId);
                        if (fetchedEntry != null) {
                            downloadEntries.put(item.packageId, fetchedEntry);
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    updateDownloadState(holder,fetchedEntry,item);
                                }
                            });
                        }
                }
            });

        }
        // Records the furthest row bound so scrolling can decide when to fetch the next page.
        maxRequestedPosition = Math.max(position, maxRequestedPosition);
    }

    /**
     * status 1 means not downloaded or failed, 2 means in progress, and 4 means finished.
     */
    private void updateDownloadState(StoreItemViewHolder holder,StoreDownloadEntry entry, StoreItem item) {
        // Drops the update when the holder's current item, read through the button tag, is not the
        // entry's package, so a late result from a recycled row is ignored.
        StoreItemViewHolder holderInfo = (StoreItemViewHolder)holder.downloadButton.getTag();
        Logger.info("downloadItem.packageId:" + entry.packageId + ", holder.storeItem.packageId:" + holderInfo.storeItem.packageId);
        if (!entry.packageId.equals(holderInfo.storeItem.packageId)) {
            return;
        }
        holder.downloadButton.setEnabled(true);
        holder.progressView.setVisibility(View.GONE);
        if (entry != null) {
            Logger.info("downloadItem.status:" + entry.status + ", item.packageId:" + item.packageId + " downloadItem.version:" + entry.version + ", item.version:" + item.version + ", item.title:" + item.title + ",item.md5:" + item.md5);
            if (entry.status == 1) {
                holder.downloadButton.setState(1);
                holder.downloadButton.setTextColor(resources.getColor(R.color.bw));
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.progressView.setVisibility(View.GONE);

            } else if (entry.status == 4) {
                // A finished download older than the store version shows as downloadable again;
                // for example, store version 3 against entry version 2.
                if (item.version > entry.version) {
                    holder.downloadButton.setState(1);
                    holder.downloadButton.setTextColor(resources.getColor(R.color.bw));
                }else {
                    holder.downloadButton.setState(3);
                    holder.downloadButton.setTextColor(resources.getColor(R.color.mr));
                    holder.downloadButton.setEnabled(false);
                }
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.progressView.setVisibility(View.GONE);

            }else if (entry.status == 2) {
                // Percent done; 512 of 2048 gives 25, and a total of 0 gives 0.
                int downloadProgress  =  entry.total > 0 ? (entry.downloaded * 100) / entry.total : 0;
                holder.downloadButton.setState(2);
                holder.downloadButton.setVisibility(View.GONE);
                holder.progressView.setVisibility(View.VISIBLE);
                holder.progressView.setProgress(downloadProgress);
                // An in-progress entry whose downloaded count has reached its total is shown as
                // finished.
                if (entry.downloaded == entry.total && entry.total > 0) {
                    holder.downloadButton.setState(3);
                    holder.downloadButton.setTextColor(resources.getColor(R.color.mr));
                    holder.downloadButton.setEnabled(false);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.progressView.setVisibility(View.GONE);
                }
            }
        }else {
            holder.downloadButton.setState(1);
            holder.downloadButton.setTextColor(resources.getColor(R.color.bw));
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void onClick(View v) {
        Logger.info("v:" + v);
        if (v instanceof StickerProgressButton) {
            final StoreItemViewHolder holder = (StoreItemViewHolder)v.getTag();
            Logger.info("holder:" + holder);
            if (holder != null && holder.storeItem != null) {
                Logger.info("holder.storeItem:" + holder.storeItem);
                if (holder.storeItem.needPay) {
                    String recharPackageId = helper.resolveStickerName(holder.storeItem.packageId);
                    if (helper.ownsSticker(holder.storeItem.packageId)) {
                        host.getStickerManager().showConfirmDialog(activity, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                 startDownload(holder.storeItem,holder);
                            }
                        });
                    }else {
                        if (!TextUtils.isEmpty(recharPackageId)) {
                            // Set before the purchase dialog is shown, so a successful purchase
                            // starts the download for this row and a failure offers a retry
                            // dialog.
                            host.getStickerManager().setCallback(new BillingListener() {
                                @Override
                                public void onPurchased(String skuDetails) {
                                     startDownload(holder.storeItem,holder);
                                }

                                @Override
                                public void onCancelled(String cancelledRes) {

                                }

                                @Override
                                public void onFailed(String sku) {
                                    host.getStickerManager().showRetryDialog(activity, sku);
                                }
                            });

                            host.getStickerManager().showPurchaseDialog(activity, recharPackageId, holder.storeItem.title, helper.getStickerTitle(holder.storeItem.packageId));
                        }else {
                            final AppDialog dialog = new AppDialog(activity);
                            dialog.setMessage(R.string.pl);
                            dialog.setPositiveButton(R.string.pm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    // Targets this app's own listing, using the package name of
                                    // the application context.
                                    intent.setData(Uri.parse("market://details?id=" + AppContext.get().getPackageName()));

                                    // Limits the intent to the store app when it is installed;
                                    // otherwise any handler of the market scheme may open it.
                                    if (AppInfo.isPackageInstalled(AppContext.get(), "com.android.vending")) {
                                        intent.setPackage("com.android.vending");
                                    }
                                    try {
                                        // The activity is started from the application context,
                                        // which has no task of its own, so a new task flag is
                                        // needed.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        AppContext.get().startActivity(intent);//直接跳转到AppStore
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        // If no activity can open the market intent, a plain web
                                        // view intent is tried instead.
                                        Intent intent2 = new Intent();
                                        intent2.setAction(Intent.ACTION_VIEW);
                                        intent2.setData(Uri.parse("https://messenger.example"));

                                        try {
                                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            AppContext.get().startActivity(intent2);//直接跳转到官网
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                }
                            });
                            dialog.setNegativeButton(R.string.bb, null);
                            dialog.show();
                        }
                    }

                }else {
                    startDownload(holder.storeItem,holder);
                }
            }

        }
    }

    /**
     * Fetches when scrolling stops, loading is not finished or already running, and fewer than 5
     * rows exist beyond the furthest bound row. For example, 20 items with maxRequestedPosition 16
     * gives 20 < 21, so it loads; with 14 it does not. It passes items.size() + 25 so that
     * isPositionLoaded sees a position not yet covered.
     */
    public void onScrollStateChanged(RecyclerView recyclerview, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                !allLoaded &&
                !loadingMore &&
                items.size() < maxRequestedPosition + 5) {
                    ThreadHelper.executeIo(new Runnable() {
                        @Override
                        public void run() {
                            loadMore(items.size() + 25, false);
                        }
                    });
        }
    }

    /**
     * The entry is looked up in memory first, then in storage, and is created with type 1 if
     * missing. Its filePath is set to the item's url, downloaded to the package size (which
     * downloadPackage reads as the declared size) and total to 0, then it is saved before any
     * download starts. Type 2 starts nothing. Type 4 restarts only when the store version is
     * higher.
     */
    private void startDownload(final StoreItem item, final StoreItemViewHolder holder) {
        // Offline taps only show a snackbar; no entry is created or saved.
        if (!NetworkChecker.isConnected()) {
            ToastUtil.showSnackbar(recyclerView, R.string.n1, -1);
            return;
        }
        if (item != null) {
            final String packageId = item.packageId;
            // Checked in memory first, then in storage, so a download started in an earlier
            // session keeps its status and version.
            StoreDownloadEntry entry = downloadEntries.get(packageId);
            final StickerManager manager = storeManager;
            if (entry == null) {
                entry = manager.getDownloadEntry(packageId);
                if (entry != null) {
                    downloadEntries.put(packageId, entry);
                }
            }
            if (entry == null) {
                entry = new StoreDownloadEntry();
                entry.status = 1;
                entry.version = item.version;
            }
            entry.packageId = item.packageId;
            entry.filePath = item.url;
            entry.downloaded = item.size;
            entry.total = 0;
            // update download status
            manager.saveDownloadEntry(entry.packageId, entry);
            downloadEntries.put(entry.packageId, entry);
            final StoreDownloadEntry finalEntry = entry;

            Logger.info("item.status:" + entry.status + "， packageId：" + entry.packageId);
            if (entry.status == 1) {
                // start to download
                if (!NetworkChecker.isConnected()) {
                    ToastUtil.showSnackbar(recyclerView, R.string.n1, -1);
                    return;
                }

                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on a worker thread and shares the same entry object whose status is
                        // set to 2 just below.
                        manager.downloadPackage(recyclerView, item.packageId, finalEntry, 1);
                    }
                });
                entry.status = 2;
                downloadEntries.put(entry.packageId, entry);
                // Marks the package as not cancelled, so isCancelled reports false while this
                // download runs.
                downloadingFlags.put(entry.packageId, false);
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        holder.downloadButton.setState(2);
                        holder.downloadButton.setVisibility(View.GONE);
                        holder.progressView.setVisibility(View.VISIBLE);
                    }
                });
            } else if (entry.status == 4) {
                if (item.version > entry.version) {
                    // start to download
                    if (!NetworkChecker.isConnected()) {
                        ToastUtil.showSnackbar(recyclerView, R.string.n1, -1);
                        return;
                    }
                    ThreadHelper.execute(new Runnable() {
                        @Override
                        public void run() {
                            manager.downloadPackage(recyclerView, item.packageId, finalEntry, 1);
                        }
                    });
                    entry.status = 2;
                    downloadEntries.put(entry.packageId, entry);
                    downloadingFlags.put(entry.packageId, false);
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            holder.downloadButton.setProgress(0);
                            holder.downloadButton.setState(2);
                            holder.downloadButton.setVisibility(View.GONE);
                            holder.progressView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onProgress(Object out, int index,boolean isNew,long current, long total) {
        // Integer percent, with current and total as longs; 300 of 1200 gives 25.
        final int percent = (int) (current * 100L / total);
        // The key is the package id string; other key types are ignored.
        if (out instanceof String) {
            final StickerManager manager = storeManager;
            if (manager == null) {
                return;
            }

            final String packageId = (String)out;
            // Progress is written to the stored entry, not to downloadEntries, so it lasts even
            // when the row is off screen.
            final StoreDownloadEntry entry = manager.getDownloadEntry(packageId);
            if (entry != null) {
                entry.downloaded = (int) current;
                entry.total = (int) total;
                // update downloadEntry
                manager.saveDownloadEntry(entry.packageId, entry);
            }
            // Only rows attached to the RecyclerView get a live update; others pick up the state
            // the next time they are bound.
            final StoreItemViewHolder holder = findHolderByPackageId(packageId);
            if (holder == null || entry == null) {
                return;
            }

            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (entry.status == 2) {
                        holder.downloadButton.setState(2);
                        holder.downloadButton.setProgress(percent);
                        holder.progressView.setProgress(percent);
                    } else if (entry.status == 4){
                        holder.downloadButton.setState(3);
                        holder.downloadButton.setTextColor(resources.getColor(R.color.bw));
                        holder.progressView.setVisibility(View.GONE);
                        holder.downloadButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Scans the attached child views and expects each tagged child's tag to be a
     * StoreItemViewHolder; untagged children are skipped, and rows off screen are never found.
     */
    private StoreItemViewHolder findHolderByPackageId(String packageId){
        if (recyclerView != null) {
            int count = recyclerView.getChildCount();
            for (int i = 0; i < count; ++i) {
                View view = recyclerView.getChildAt(i);
                if (view == null || view.getTag()== null) {
                    continue;
                }

                StoreItemViewHolder holder = (StoreItemViewHolder) view.getTag();
                if (packageId.equals(holder.storeItem.packageId)) {
                    return holder;
                }
            }
        }
        return null;
    }
    @Override
    public void onDone(final Object o, int i, final boolean b) {
        // The result is handled on a worker thread because it reads and saves stored entries; the
        // manager is fetched again if none is held.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                    if (storeManager == null) {
                        storeManager = ServiceLocator.getStickerManager();
                    }
                    if (storeManager == null) {
                        return;
                    }

                  handleDownloadResult(o, b);
            }
        });
    }

    private void handleDownloadResult(final Object o, boolean b) {
        // On success the entry is stamped finished, with status 4, the full size, and the store
        // version, so the version check in updateDownloadState shows it as installed until the
        // store publishes a newer one.
        if (b) {
            if (o == null) {
                return;
            }

            if (o instanceof String) {
                String packageId = (String)o;
                final StoreItem item = itemsById.get(packageId);
                final StoreDownloadEntry entry = storeManager.getDownloadEntry(packageId);

                Logger.info("item:" + item + ", downloadItem:" + entry + ", packageId:" + packageId);
                if (entry != null) {
                    downloadEntries.put(packageId, entry);
                }
                if (item != null && entry != null) {
                    entry.downloaded = item.size;
                    entry.total = item.size;
                    entry.finished = true;
                    entry.status = 4;
                    entry.version = item.version;

                    downloadEntries.put(packageId, entry);
                    // The save runs on its own worker task; downloadEntries already holds the
                    // updated object, so the row rebind does not wait for storage.
                    ThreadHelper.execute(new Runnable() {
                        @Override
                        public void run() {
                            storeManager.saveDownloadEntry(entry.packageId, entry);
                        }
                    });
                }
                // An item missing from itemsById gives -1 here, so no row is refreshed.
                final int position = items.indexOf(item);
                if (position < 0 || position >= items.size()) {
                    return;
                }
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // Rebinding the row makes bindItem read the updated entry from
                        // downloadEntries.
                        notifyItemChanged(position);
                    }
                });
            }
        }else {
            if (o == null) {
                return;
            }

            if (o instanceof String) {
                String packageId = (String)o;
                final StoreItem item = itemsById.get(packageId);
                final StoreDownloadEntry entry = ServiceLocator.getStickerManager().getDownloadEntry(packageId);
                if (entry != null) {
                    downloadEntries.put(packageId, entry);
                }
                if (item != null && entry != null) {
                    entry.status = 1;
                    entry.finished = false;
                    ThreadHelper.execute(new Runnable() {
                        @Override
                        public void run() {
                            storeManager.saveDownloadEntry(entry.packageId, entry);
                        }
                    });
                }
                final int position = items.indexOf(item);
                if (position < 0 || position >= items.size()) {
                    return;
                }
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                            notifyItemChanged(items.indexOf(item));
                    }
                });


            }
        }
    }
    @Override
    public boolean isCancelled(Object key) {
        // The key is cast to a package id; a package with no flag counts as not cancelled.
        String packageId = (String)key;
        return downloadingFlags.get(packageId) == null ? false : downloadingFlags.get(packageId);
    }

    /**
     * Forgets in-memory entries for the given packages, then rebinds every row. A null or empty
     * list still triggers the refresh, and rebinding resets those rows to state 1 before
     * re-reading any stored entry.
     */
    public void removeCachedEntries(ArrayList<String> removed){
        if(removed!=null && removed.size()>0){
            for(String packageId: removed){
                downloadEntries.remove(packageId);
            }
        }
        // refresh UI
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

}
