/*
 * Backs a list of arbitration entries in one of two modes taken from the fragment's type: 0 loads
 * the history list, and 1 loads pages of 30 ordered "desc", using the ctime of the last entry as
 * the cursor. Requests run as tasks on taskRunner after isLoggedIn has cached the account session
 * and login entry. Results come back in runnables posted with taskRunner.post; each checks the
 * fragment is still alive, replaces or appends entries, updates the fragment and clears loading.
 * While isLoadingMore is set, one extra row at the end acts as a footer until
 * setLoadingMore(false) removes it 500 ms later. deleteFirstThree and deleteById send tokens to
 * grabArbitrate, remove the entries that come back and open the main activity.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WalletArbitrateEntry;
import com.dalveno.library.entry.WalletArbitrateHistoryEntry;
import com.dalveno.ui.DalvenoMainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 批量 arbitrate adapter
 */

public class WalletArbitrateAdapter extends RecyclerView.Adapter {
    private final static int MODE_HISTORY = 0;// 请求历史
    private final static int MODE_GRAB = 1;// 请求抢单
    /**
     * The one backing list. Positions 0 to size-1 map to it, plus one footer row at index size
     * while isLoadingMore is set; it is changed only inside posted runnables.
     */
    private final List<WalletArbitrateEntry> entries = new ArrayList<>();
    private final HashSet<String> selectedIds = new HashSet<>();
    private final TaskRunner taskRunner;
    /**
     * Handed to every ContractHolder and shut down in release.
     */
    final TaskExecutor taskExecutor = new TaskExecutor(new CellAdapter<Runnable>(), 0, 4, 0, 1);
    private Activity activity;
    private ArbitrateGrabListFragment historyView;
    private LayoutInflater inflater;
    private DonateConfig userAccount;
    /**
     * Copied once from historyView.getType() in the constructor; types other than the two modes
     * start no request.
     */
    private int mode;// 模式，历史列表，还是抢单列表

    private boolean loading;
    private boolean isLoadingMore;

    /**
     * Set only by fetchPage when a page is non-empty; loadNextPage takes its cursor from this
     * latest page, not from the whole list.
     */
    private WalletArbitrateHistoryEntry lastHistory;// 最后一个记录
    /**
     * Both are cached lazily by isLoggedIn and reused by later requests.
     */
    private AccountManager2 loginSession;
    private LoginEntry loginEntry;

    /**
     * historyView must not be null, because reload calls showLoading on it without a check.
     */
    public WalletArbitrateAdapter(Activity activity, ArbitrateGrabListFragment historyView, TaskRunner taskRunner) {
        this.activity = activity;
        this.historyView = historyView;
        this.inflater = LayoutInflater.from(activity);
        this.taskRunner = taskRunner;

        // The wallet manager is fetched through taskRunner, and userAccount is passed to each
        // holder created after that.
        if (this.taskRunner != null) {
            this.taskRunner.execute(new TaskCallback() {
                @Override
                public void runTask() {
                    userAccount = ServiceLocator.getWalletManager();
                }
            });
        }

        if (this.historyView != null) {
            this.mode = this.historyView.getType();
        }

        reload();
    }

    /**
     * The only caller that sets refresh to true; lastId 0 asks for the first page.
     */
    public void reload() {

        historyView.showLoading();
        load(true, 0);
    }


    /**
     * lastId is used only in MODE_GRAB. loading is set before dispatch and cleared once the request
     * has ended: by the posted callbacks on an answer, at once on a failure or without a login.
     */
    private void load(final boolean refresh,long lastId) {

        // Set before any request is dispatched, so loadMore and loadNextPage refuse to start a
        // second load.
        loading = true;
        if (this.mode == MODE_HISTORY) {
            fetchHistory(refresh);
        } else if (this.mode == MODE_GRAB) {
            if (historyView != null) {
                fetchPage(refresh, lastId,historyView.isRoleArbitrate());
            }
        }
    }

    /**
     * Passes lastId 0 with isLoadingMore unset, so in grab mode it asks for the first page again
     * and the result replaces entries instead of being appended.
     */
    public void loadMore() {
        if (loading) {
            return;
        }
        load(false, 0);
    }

    /**
     * 加载下一页
     */
    public void loadNextPage() {

        // Needs a previous non-empty grab page, so in history mode lastHistory stays null and this
        // returns. Example: if the last page ends with ctime 1700, the next request uses 1700 as
        // lastId.
        if (lastHistory == null || lastHistory.arbitrations == null) {
            return;
        }

        if (loading) {
            return;
        }

        if (isLoadingMore) {
            return;
        }

        List<WalletArbitrateEntry> entries = lastHistory.arbitrations;
        // The footer row is inserted and the list scrolled to it before the request goes out.
        setLoadingMore(true);

        load(false,entries.get(entries.size()-1).ctime);
    }

    private void fetchHistory(final boolean refresh) {
        if (taskRunner == null) {
            return;
        }
        taskRunner.execute(new SafeTask() {
            @Override
            public void runTask() {
                // Without a valid login, loading is cleared at once and no UI update is posted.
                if (! isLoggedIn()) {
                    loading = false;
                    return;
                }

                try {
                    WalletArbitrateHistoryEntry history = WalletApi.requestArbitrateList(loginEntry);
                    if (null != history && history.arbitrations!=null && history.arbitrations.size()>0) {

                        taskRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                if (! ActivityState.isFragmentAlive(historyView)) {
                                    return;
                                }

                                // Append path. Example: with 30 entries and a footer at 30, a
                                // 30-entry result makes the list 60 long and notifies positions 30
                                // to 59, pushing the footer to 60 until setLoadingMore(false)
                                // removes it.
                                if (isLoadingMore) {
                                    entries.addAll(history.arbitrations);
                                    notifyItemRangeInserted(entries.size() - history.arbitrations.size(), history.arbitrations.size());
                                } else {
                                    entries.clear();
                                    entries.addAll(history.arbitrations);
                                }

                                if (isLoadingMore) {
                                    setLoadingMore(false);
                                } else {
                                    // Replace path: the whole set is redrawn, the list is shown
                                    // only for a refresh, and the refresh spinner is always
                                    // stopped.
                                    notifyDataSetChanged();
                                    if (refresh) {
                                        historyView.showList();
                                    }
                                    historyView.stopRefreshing();
                                }
                                // Cleared only after the result has been applied on the main
                                // thread, so no new load can start before then.
                                loading = false;
                            }
                        });
                    } else {
                        taskRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                if (! ActivityState.isFragmentAlive(historyView)) {
                                    return;
                                }
                                // In history mode an empty result always shows the empty state,
                                // whether this was a refresh or a load-more.
                                historyView.showEmpty();
                                loading = false;
                            }
                        });
                    }

                } catch (ApiException e) {
                    // On failure the footer removal is posted, while loading is cleared at once on
                    // the task side.
                    if(isLoadingMore){
                        taskRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                if (! ActivityState.isFragmentAlive(historyView)) {
                                    return;
                                }
                                setLoadingMore(false);
                            }
                        });
                    }
                    loading = false;
                    String errorMsg = "";
                    // Message choice: statusNo -1 uses R.string.aqz; codes 900 and 901 use the
                    // label parsed from the detail message, or ""; 1104 uses R.string.sd; anything
                    // else uses R.string.as7.
                    if (e.statusNo == -1) {
                        errorMsg = activity.getString(R.string.aqz);
                    } else if (e.responseCode == 900 || e.responseCode == 901) {
                        YeeWalletApi.PendingRecord errorInfo = DonateConfig.parseErrorDetail(e.getDetailMessage());
                        errorMsg = (errorInfo == null || TextUtils.isEmpty(errorInfo.label)) ? "" : errorInfo.label;
                    } else if (e.responseCode == 1104) {
                        errorMsg = activity.getString(R.string.sd);
                    } else {
                        errorMsg = activity.getString(R.string.as7);
                    }
                    final String finalErrorMsg = errorMsg;
                    taskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            if (! ActivityState.isFragmentAlive(historyView)) {
                                return;
                            }

                            // A failed refresh shows the fragment's error state; a failed later
                            // load only shows a toast.
                            if (refresh) {
                                historyView.showError(finalErrorMsg);
                            } else {
                                showToast(finalErrorMsg);
                            }
                        }
                    });
                }
            }
        });
    }

    private void fetchPage(final boolean refresh, long lastId, final boolean isOrder) {
        if (taskRunner == null) {
            return;
        }
        taskRunner.execute(new SafeTask() {
            @Override
            public void runTask() {
                if (! isLoggedIn()) {
                    loading = false;
                    return;
                }

                try {
                    // Asks for 30 entries in "desc" order after the lastId cursor; isOrder comes
                    // from historyView.isRoleArbitrate().
                    WalletArbitrateHistoryEntry history = WalletApi.requestArbitrationHistory(loginEntry, "desc", lastId, 30,isOrder);
                    if (null != history && history.arbitrations!=null && history.arbitrations.size()>0) {
                        // Assigned on the task side before the posted runnable runs, so
                        // loadNextPage always sees the newest page.
                        lastHistory = history;
                        taskRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                if (! ActivityState.isFragmentAlive(historyView)) {
                                    return;
                                }

                                if (isLoadingMore) {
                                    entries.addAll(history.arbitrations);
                                    notifyItemRangeInserted(entries.size() - history.arbitrations.size(), history.arbitrations.size());
                                } else {
                                    entries.clear();
                                    entries.addAll(history.arbitrations);
                                }

                                if (isLoadingMore) {
                                    setLoadingMore(false);
                                } else {
                                    notifyDataSetChanged();
                                    if (refresh) {
                                        historyView.showList();
                                    }
                                    historyView.stopRefreshing();
                                }
                                loading = false;
                            }
                        });
                    } else {
                        taskRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                if (! ActivityState.isFragmentAlive(historyView)) {
                                    return;
                                }

                                // An empty page means: on a refresh, the empty state; on loadMore
                                // (lastId 0), the spinner is stopped and entries are kept; on a
                                // next page, the footer is removed. Example: cursor 1700 with no
                                // newer rows removes the footer and leaves the list as it was.
                                if (refresh) {
                                    historyView.showEmpty();
                                } else  {
                                    if (lastId == 0) {
                                        historyView.stopRefreshing();
                                    } else {
                                        setLoadingMore(false);
                                    }
                                }
                                loading = false;
                            }
                        });
                    }

                } catch (ApiException e) {
                    if (isLoadingMore) {
                        taskRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                if (! ActivityState.isFragmentAlive(historyView)) {
                                    return;
                                }
                                setLoadingMore(false);
                            }
                        });
                    }
                    loading = false;
                    String errorMsg = "";
                    // Same mapping as fetchHistory, but without the separate 1104 case.
                    if (e.statusNo == -1) {
                        errorMsg = activity.getString(R.string.aqz);
                    } else if (e.responseCode == 900 || e.responseCode == 901) {
                        YeeWalletApi.PendingRecord errorInfo = DonateConfig.parseErrorDetail(e.getDetailMessage());
                        errorMsg = (errorInfo == null || TextUtils.isEmpty(errorInfo.label)) ? "" : errorInfo.label;
                    } else  {
                        errorMsg = activity.getString(R.string.as7);
                    }
                    final String finalErrorMsg = errorMsg;
                    taskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            if (! ActivityState.isFragmentAlive(historyView)) {
                                return;
                            }

                            if (refresh) {
                                historyView.showError(finalErrorMsg);
                            } else {
                                showToast(finalErrorMsg);
                            }
                        }
                    });
                }
            }
        });
    }

    private void showToast(String text){
        ToastUtil.showMessage(activity, text, -1);
    }


    /**
     * 检查登录状态
     */
    private boolean isLoggedIn() {
        // Must run off the UI thread. Once a login entry is cached it is not fetched again; only
        // its validity is checked on each call.
        ThreadUtils.ensureNonUiThread();

        if (null == loginSession) {
            loginSession = ServiceLocator.getAccountManager();
        }

        if (null == loginSession) {
            return false;
        }

        if (null == loginEntry) {
            loginEntry = loginSession.getLoginEntry();
        }

        if (null == loginEntry || !loginEntry.isValid()) {
            if (DebugFlags.DEBUG) {
                Logger.info("[YEE_WALLET] login failed, not execute next action");
            }
            return false;
        }

        return true;
    }

    /**
     * Must run on the UI thread. true inserts the footer at the old count, scrolls to it and sets
     * the flag at once. false removes the footer and clears the flag 500 ms later, so until then
     * getItemCount still counts the footer.
     */
    public void setLoadingMore(final boolean loadingMore) {
        ThreadUtils.ensureUiThread();

        if (!loadingMore) {
            taskRunner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!ActivityState.isActivityAlive(activity)) {
                        return;
                    }

                    // Computed while isLoadingMore is still true, so getItemCount()-1 is the
                    // footer's index: with 60 entries, position 60 is removed and the count drops
                    // to 60. If the activity has died by then, nothing happens.
                    notifyItemRemoved(getItemCount() - 1);
                    isLoadingMore = loadingMore;
                }
            }, 500);
        } else {
            notifyItemInserted(getItemCount());
            historyView.scrollToLast();
            isLoadingMore = loadingMore;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ContractHolder)holder,position);
    }

    public ContractHolder createHolder(ViewGroup parent, int viewType) {
        return ContractHolder.create(activity, historyView, this, parent, viewType, userAccount, inflater, taskRunner, taskExecutor);
    }

    public void bindHolder(ContractHolder holder, int position) {
        // The footer row is bound with a null entry; every other position reads entries directly.
        if (isLoadingMore && position == entries.size()) {
            holder.item.bind(null, position);
        } else {
            holder.item.bind(entries.get(position), position);
        }
    }

    @Override
    public int getItemCount() {
        int count = entries == null ? 0 : entries.size();
        if (isLoadingMore) {
            return count + 1;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // View types: 1 for the footer, 2 when the fragment type is 1, and 0 otherwise.
        if (position == entries.size() && isLoadingMore) {
            return 1;
        }

        int type = historyView.getType();
        if (type == 1) {
            return 2;
        }

        if (type == 0) {
            return 0;
        }
        return 0;
    }

    /**
     * Stops pending tasks and shuts down the holders' executor.
     */
    public void release() {
        if (taskRunner != null) {
            taskRunner.cancelAll();
        }
        if(taskExecutor!=null){
            taskExecutor.shutdown();
        }
    }

    /**
     * 删除最前面3个
     */
    public void deleteFirstThree(){
        // Collects the tokens of up to the first three entries: 5 entries send 3 tokens, 2 send 2,
        // and an empty list sends an empty array that still reaches deleteEntries.
        int min = Math.min(3,entries.size());
        String[] ids = new String[min];
        for(int i=0;i<min;i++){
            WalletArbitrateEntry arbitrateEntry = entries.get(i);
            ids[i] = arbitrateEntry.token;
        }
        deleteEntries(ids);
    }

    /**
     * 删除某个id
     */
    public void deleteById(String id){
        deleteEntries(new String[]{id});
    }

    /**
     * Sends the ids to WalletApi.grabArbitrate. On a non-empty result, it removes the returned ids
     * locally, toasts, and after 1.5 s opens DalvenoMainActivity with from=from_conversation.
     */
    private void deleteEntries(final  String[] ids){

        if(taskRunner==null){
            return;
        }
        if(historyView==null){
            return;
        }
        // The progress dialog is shown on the calling thread before the task is queued.
        historyView.showProgressDialog();
        taskRunner.execute(new SafeTask() {
            @Override
            public void runTask() {
                if (! isLoggedIn()) {
                    // Without a login, the dialog is dismissed from the task itself and no request
                    // is made.
                    historyView.dismissProgressDialog();
                    return;
                }

                try {
                    final WalletArbitrateHistoryEntry historyEntry = WalletApi.grabArbitrate(loginEntry,ids);
                    if (null != historyEntry && historyEntry.arbitrations!=null && historyEntry.arbitrations.size()>0) {

                        taskRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                if(!ActivityState.isActivityAlive(activity)){
                                    return;
                                }

                                // Removes only the entries whose tokens the server returned,
                                // comparing each returned token against the local list.
                                for(int i=0;i<historyEntry.arbitrations.size();i++){
                                    for(int k=0;k<entries.size();k++){
                                        if(entries.get(k).token.equals(historyEntry.arbitrations.get(i).token)){
                                            entries.remove(k);
                                        }
                                    }
                                }

                                notifyDataSetChanged();

                                String msg = activity.getString(R.string.v4);
                                showToast(msg);
                                // The main activity opens 1.5 s after the toast, with from set to
                                // from_conversation.
                                taskRunner.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(activity,DalvenoMainActivity.class);
                                        intent.putExtra("from","from_conversation");
                                        activity.startActivity(intent);
                                    }
                                },1500);
                            }
                        });

                    } else if (ActivityState.isActivityAlive(activity)) {
                        String msg = activity.getString(R.string.v2);
                        showToast(msg);
                    }
                    // Reached on both outcomes without an exception; on success the list update is
                    // still waiting in the posted runnable.
                    historyView.dismissProgressDialog();
                } catch (ApiException e) {

                    String errorMsg = "";
                    // Message choice: statusNo -1 uses R.string.aqz, 702 uses R.string.aus, 1102
                    // uses R.string.ux, 900 and 901 use the parsed label or "", and anything else
                    // uses R.string.as7.
                    if (e.statusNo == -1) {
                        errorMsg = activity.getString(R.string.aqz);
                    } else if(e.responseCode == 702){
                        errorMsg = activity.getString(R.string.aus);
                    } else if(e.responseCode == 1102){
                        errorMsg = activity.getString(R.string.ux);
                    }else if (e.responseCode == 900 || e.responseCode == 901) {
                        YeeWalletApi.PendingRecord errorInfo = DonateConfig.parseErrorDetail(e.getDetailMessage());
                        errorMsg = (errorInfo == null || TextUtils.isEmpty(errorInfo.label)) ? "" : errorInfo.label;
                    } else {
                        errorMsg = activity.getString(R.string.as7);
                    }
                    final String finalErrorMsg = errorMsg;
                    taskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            if (! ActivityState.isFragmentAlive(historyView)) {
                                return;
                            }

                            historyView.dismissProgressDialog();
                            showToast(finalErrorMsg);

                        }
                    });
                }
            }
        });

    }

    public boolean isLoading() {
        return loading;
    }

    public List<WalletArbitrateEntry> getEntries() {
        return entries;
    }

    /**
     * Returns the adapter's own set, so changes made by callers show up here.
     */
    public HashSet<String> getSelectedIds() {
        return selectedIds;
    }
}
