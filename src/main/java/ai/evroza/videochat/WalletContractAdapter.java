/*
 * Feeds a RecyclerView with pages of wallet contracts fetched through WalletApi and converted to
 * OweOrder rows. loadItems runs fetchContracts on the dispatcher's worker, then on the UI thread
 * replaces the list (cursor 0) or appends the page, updates the fragment's empty state and hides
 * its refresh indicator. Scroll events reach checkLoadMore, which at the bottom appends a loading
 * row and asks loadMoreIfNeeded for the next page, keyed by the updateTime of the last real row.
 * pendingRefresh keeps page loads from overlapping until a result arrives, and hasMore is written
 * on the worker and read on the UI thread. release stops the dispatcher and the holder pool.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WalletContractEntry;
import com.dalveno.library.entry.WalletContractsEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WalletContractAdapter extends RecyclerView.Adapter
{
    private Activity activity;
    private ContractRecordFragment listener;
    private LayoutInflater inflater;
    private DonateConfig imageCache;
    private List<OweOrder> items = new ArrayList<>();
    private final TaskRunner dispatcher;
    /**
     * Pool handed to every holder from createHolder and shut down in release.
     */
    private final WorkerPool taskRunner = new WorkerPool(new CircularDeque<Runnable>(), 0, 2, 0, 1);

    /**
     * onlyMine is sent to the API as "true" or "false"; pendingRefresh stays set from a load-more
     * request until its result reaches the UI thread.
     */
    private boolean onlyMine, pendingRefresh = false;
    /**
     * loadItems fetches only while this is 0, its initial value.
     */
    private int loadMode = 0;
    /**
     * hasData turns true once any page adds rows and is never reset here, so the empty state can
     * appear only before the first non-empty page.
     */
    private boolean hasMore = false, hasData;

    public WalletContractAdapter(Activity activity, ContractRecordFragment listener, DonateConfig imageCache, TaskRunner dispatcher, boolean onlyMine)
    {
        this.activity = activity;
        this.listener = listener;
        inflater = LayoutInflater.from(activity);
        this.imageCache = imageCache;
        this.dispatcher = dispatcher;
        this.onlyMine = onlyMine;
    }

    public void loadItems(final long cursor)
    {
        if(dispatcher == null || imageCache == null) return;
        final long currentTime = cursor;

        dispatcher.runOnWorker(new TaskCallback()
        {
            @Override
            public void doInBackground()
            {
                /** ensure valid AccountManager and LoginEntry **/
                UserProfileManager am = UserDataManager.getAccountManager();
                if(am == null) return;
                final LoginEntry loginEntry = am.getLoginEntry();
                if(loginEntry == null) return;


                if (loadMode == 0) {
                    final List<OweOrder> list = fetchContracts(loginEntry, activity, currentTime, 30, "");
                    // A full page of 30, or a null result, sets hasMore so later scrolling can
                    // request another page.
                    if (list != null && list.size() < 30) {
                        hasMore = false;
                    }else {hasMore = true;}

                    dispatcher.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActive()) return;

                            // clear items if the current time is 0
                            if (currentTime == 0 && list != null) {
                                items.clear();
                            }

                            if (list != null && list.size() > 0) {
                                items.addAll(list);
                                hasData = true;

                                if (listener != null) listener.setEmptyState(false);
                            } else {
                                // The empty state is shown only for a first page that is empty
                                // when nothing has ever loaded.
                                if (listener != null && !hasData && currentTime == 0) {
                                    listener.setEmptyState(true);
                                }
                            }

                            // Ending a load-more clears the flag and drops the loading row before
                            // the full redraw.
                            if (pendingRefresh) {
                                pendingRefresh = false;
                                /** to remove the recycler view item **/
                                removeLoadingItem();
                            }

                            listener.hideRefreshing();
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        });

    }

    public void refresh()
    {
        // reset the time to 0
        loadItems(0);
    }

    private List<OweOrder> fetchContracts(final LoginEntry loginEntry, Activity activity, long cursor, int pageSize, String token)
    {
        if(loginEntry == null || !loginEntry.isLoggedIn()) return null;

        try
        {
            // A cursor of 0 starts from the login's server time; any other value is the updateTime
            // of the last row seen.
            long cTime = cursor == 0 ? loginEntry.getServerTime() : cursor;
            WalletContractsEntry entries = WalletApi.requestContractList(loginEntry, cTime, pageSize, token, (onlyMine ? "true" : "false"));

            List<OweOrder> list = new ArrayList<>();

            if(entries != null && entries.contracts != null)
            {
                for(WalletContractEntry entry : entries.contracts)
                {
                    // Kind 0 is used for data rows; kind 1 is the loading row that addLoadingItem
                    // creates and removeLoadingItem looks for.
                    OweOrder item = new OweOrder(0);
                    item.amount = entry.amount;
                    item.createTime = entry.mtime;
                    item.updateTime = entry.ctime;
                    item.contactId = entry.symbol;
                    item.total = entry.fee;
                    item.remark = entry.feeSymbol;
                    item.fromAccount = entry.fromHid;
                    item.currency = entry.symbol;
                    item.toAccount = entry.toHid;
                    item.orderId = entry.token;
                    item.title = entry.type;
                    item.status = entry.state;
                    item.note = entry.ftoken;
                    item.reason = entry.fsymbol;
                    item.fee = entry.famount;
                    item.updateTime = entry.ctime;
                    item.subStatus = entry.fstate;
                    item.expireTime = entry.fmtime;
                    item.payMethod = entry.beforeAppealState;
                    item.payAccount = entry.accuserHid;
                    item.receiveAccount = entry.appelleeHid;
                    item.finishTime = entry.amtime;
                    item.tag = entry.astate;
                    item.extra = entry.winnerHid;
                    list.add(item);
                }
            }

            return list;
        } catch (ApiException e) {
            // Errors return null, so the UI step neither clears nor appends; statusNo -1 picks one
            // snackbar text and any other value the other.
            if(DebugFlags.PRINT_YEE_WALLET_LOG) FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode + " statusNo:" + e.statusNo);
            if (e.statusNo == -1) {
                SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
            } else {
                SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
            }
        }

        return null;
    }

    /**
     * to remove the recycler view item
     */
    private void removeLoadingItem()
    {
        // Only the first kind-1 row is removed, and the list is redrawn at once.
        if(items != null)
        {
            Iterator<OweOrder> it = items.iterator();
            while (it.hasNext())
            {
                OweOrder item = it.next();
                if(item != null && item.kind == 1)
                {
                    it.remove();
                    /** to make the recycler view refresh layout **/
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * to add the recycler view item
     */
    public void addLoadingItem()
    {
        // The loading row goes at the end, which loadMoreIfNeeded relies on when it picks the
        // cursor row.
        OweOrder item = new OweOrder(1);
        if(items != null)
        {
            items.add(item);
            /** to make the recycler view refresh layout **/
            notifyDataSetChanged();
        }
    }

    private boolean isActive()
    {
        // UI updates and scroll handling stop once the activity is finishing.
        return activity != null && !activity.isFinishing();
    }

    public ContractListHolder createHolder(ViewGroup parent, int kind)
    {
        return ContractListHolder.create(activity, listener, this, parent, kind, imageCache, inflater, dispatcher, taskRunner);
    }

    public void bindHolder(ContractListHolder holder, int pos)
    {
        OweOrder item = items.get(pos);
        holder.item.bind(item, pos);
    }

    @Override
    public int getItemCount() {
        int count = items == null ? 0 : items.size();
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // The row kind doubles as the view type passed to ContractListHolder.create.
        return items.get(position).kind;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ContractListHolder)holder, position);
    }

    public void release()
    {
        if(dispatcher != null) dispatcher.quit();
        if(taskRunner != null) taskRunner.shutdown();
    }

    public void checkLoadMore(SwipeRefreshLayout mSwipeRefreshLayout, LinearLayoutManager mLinearLayoutManager, int newState)
    {
        if(!isActive()) return;

        if(items != null && items.size() > 0)
        {
            if (newState == RecyclerView.SCROLL_STATE_IDLE)
            {
                int currentPosition = mLinearLayoutManager.findLastVisibleItemPosition();
                // With 20 rows and row 19 last visible, 20 - 1 - 19 = 0, which counts as reaching
                // the end.
                int levelOfAdapter = getItemCount() - 1 - currentPosition;

                if (levelOfAdapter <= 0 && !pendingRefresh)
                {
                    // During a swipe refresh the loading row is removed and no further page is
                    // requested.
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        /** to remove the recycler view item **/
                        removeLoadingItem();
                        return;
                    }else if (hasMore)
                        addLoadingItem();

                    // reset the time to 30 seconds
                    listener.handler.removeMessages(4);
                    listener.handler.sendEmptyMessageDelayed(4, 30000L);

                    /** to load more **/
                    loadMoreIfNeeded();
                }
            }
        }
    }

    /**
     * to load more items if necessary
     */
    private void loadMoreIfNeeded()
    {
        if(!hasMore) return;

        pendingRefresh = true;
        // The row before the loading row gives the cursor, e.g. with 5 rows it is index 3. With
        // two rows or fewer the cursor is 0, which loadItems treats as a refresh that clears the
        // list.
        long cursor = items != null && items.size() > 2 ? items.get(items.size() - 2).updateTime : 0;

        loadItems(cursor);
    }

    public void updateItem(String orderId, String status, String subStatus) {
        OweOrder substitue = new OweOrder(0);
        substitue.orderId = orderId;
        // indexOf relies on OweOrder equality; when no row equals the probe the index is -1 and
        // nothing changes.
        int itemIndex = items.indexOf(substitue);
        if (itemIndex != -1) {
            OweOrder item = items.get(itemIndex);
            item.status = status;
            item.subStatus = subStatus;
            // Only the changed row is redrawn.
            notifyItemChanged(itemIndex);
        }
    }
}
