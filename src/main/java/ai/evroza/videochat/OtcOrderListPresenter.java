/*
 * Loads pages of OTC market orders of one order type into a load-more list and binds them through
 * SimpleListHolder. loadData and loadMoreData start loadOrdersInBackground, which runs
 * requestOrders on a worker thread. requestOrders reads the filter fields from the owning
 * BaseOtcMarketFragment, asks the wallet service for ten orders from an offset, and reports errors
 * by snackbar or dialog. onOrdersLoaded converts the response there, drops tokens already seen,
 * then on the main thread appends or replaces the items according to the base class's loadingMore
 * and loading flags.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.dalveno.library.entry.OTCOrderItemEntry;
import com.dalveno.library.entry.OTCOrderItemsEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class OtcOrderListPresenter extends LoadMoreRecyclerAdapter<OtcOrderItem, RefreshableListFragment> {
    /**
     * Tokens of orders added since the last loadData; any order whose token is already here is
     * skipped.
     */
    private HashSet<String> seenOrderIds = new HashSet<>();
    private DonateConfig walletService;
    private ContactManager dataSource;
    private ConfirmDialog errorDialog;
    private String orderType;
    /**
     * Lets the analytics event go out only for this presenter's first refresh result.
     */
    private boolean analyticsSent = false;

    public OtcOrderListPresenter(Activity context, RefreshableListFragment fg, RecyclerView recyclerView, TaskRunner externalTaskRunner, DonateConfig walletManager, ContactManager hids2ContactsCache, String orderType) {
        super(context, fg, recyclerView, externalTaskRunner);
        walletService = walletManager;
        this.orderType = orderType;
        dataSource = hids2ContactsCache;
    }

    private void loadOrdersInBackground(final String offset) {

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // Stops when the base class reports the adapter invalid, before any wallet lookup.
                if(isInvalid())return;

                if(walletService == null) {
                    walletService = UserDataManager.getWalletManager();
                }

                requestOrders(offset);
            }
        });
    }

    private void requestOrders(String offset) {
        ThreadUtils.ensureNonUiThread();

        // Without a connection it shows a snackbar and returns before the request, without calling
        // onOrdersLoaded.
        if (!NetworkMonitor.isConnected()) {
            SnackbarUtils.showSnackbar(activity, R.string.a8e, Snackbar.LENGTH_SHORT);
            return;
        }

        if(isInvalid())return;

        if(walletService == null) {
            walletService = UserDataManager.getWalletManager();
        }

        OTCOrderItemsEntry resultRsp = null;

        try {
            // initialToken is consumed by the first request after it is set: it is sent as nameId
            // only when this presenter's type matches initialOtcType, ignoring case, and cleared
            // either way, so later requests send an empty nameId.
            String nameId = "";
            if(!TextUtils.isEmpty(((BaseOtcMarketFragment)fragment).initialOtcType)) {
                if(orderType.equalsIgnoreCase(((BaseOtcMarketFragment)fragment).initialOtcType)) {
                    nameId = ((BaseOtcMarketFragment)fragment).initialToken;
                }
                ((BaseOtcMarketFragment)fragment).initialToken = "";
            }
            // The page size is 10 and the offset is the count of items already held, e.g. 20 after
            // two full pages.
            resultRsp = walletService.getOtcOrders(((BaseOtcMarketFragment)fragment).sortOrder, orderType,
                    ((BaseOtcMarketFragment)fragment).selectedToken, ((BaseOtcMarketFragment)fragment).selectedFiat, offset, 10, ((BaseOtcMarketFragment)fragment).paymentWay,
                    ((BaseOtcMarketFragment)fragment).amount,nameId);
        } catch (ApiException e) {
            // Codes 900 and 901 carry a detail message whose parsed label is shown when present;
            // otherwise statusNo -1 and code 710 get their own handling, and anything else a
            // generic snackbar.
            if (e.responseCode == 900 || e.responseCode == 901 ) {
                YeeWalletApi.PendingRecord pendingRecord = YeeWalletManager.parseErrorDetail(e.getDetailMessage());
                if(!TextUtils.isEmpty(pendingRecord.label)){
                    SnackbarUtils.showSnackbar(activity, pendingRecord.label, Snackbar.LENGTH_LONG);
                }
            }
            else {
                if(e.statusNo == -1) {
                    SnackbarUtils.showSnackbar(activity, R.string.n1, Snackbar.LENGTH_SHORT);
                }
                else if(e.responseCode == 710){

                    // The dialog is built on the main thread and replaces any one still showing;
                    // both buttons finish the activity, the positive one after
                    // PayHelper.openWebsite.
                    ActionPlayer.post(new Runnable() {
                        @Override
                        public void run() {
                            if(activity == null || activity.isFinishing()) return;
                            if(errorDialog != null && errorDialog.isShowing()){
                                DialogUtils.dismissDialog(errorDialog);
                            }
                            errorDialog = new ConfirmDialog(activity);

                            errorDialog.setCanceledOnTouchOutside(false);
                            errorDialog.setMessage(R.string.am2);
                            errorDialog.setPositiveButton(R.string.ac,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DialogUtils.dismissDialog(errorDialog);
                                    PayHelper.openWebsite();
                                    activity.finish();
                                }
                            });

                            errorDialog.setNegativeButton(R.string.ae, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DialogUtils.dismissDialog(errorDialog);
                                    activity.finish();
                                }
                            });
                            errorDialog.show();
                        }
                    });
                }
                else {
                    SnackbarUtils.showSnackbar(activity, R.string.as7, Snackbar.LENGTH_SHORT);
                }
            }
        }

        // Reached after success and after any ApiException; a null response takes onOrdersLoaded's
        // failure branch, which resets the loading state.
        onOrdersLoaded(resultRsp);
    }

    private void onOrdersLoaded(OTCOrderItemsEntry ordersRsp) {
        if (ordersRsp != null && ordersRsp.items != null) {
            final List<OtcOrderItem> newItems = new ArrayList<>();
            for (OTCOrderItemEntry orderEntry : ordersRsp.items) {
                if (orderEntry != null) {
                    if (!seenOrderIds.contains(orderEntry.token)) {
                        seenOrderIds.add(orderEntry.token);
                        // View type 1 for OTC_BUY, compared ignoring case, and 2 for any other
                        // type; getItemType returns this value.
                        OtcOrderItem adItem =  new OtcOrderItem(orderType.equalsIgnoreCase("OTC_BUY")? 1 : 2);
                        adItem.price = orderEntry.price;
                        adItem.minLimit = orderEntry.minCurrencyAmount;
                        adItem.maxLimit = orderEntry.maxCurrencyAmount;
                        adItem.tokenSymbol = orderEntry.symbol;
                        adItem.currency = orderEntry.currency;
                        adItem.paymentMethods = orderEntry.payments;
                        adItem.tradeCount = orderEntry.totalSealedCnt;
                        adItem.completionRate = orderEntry.completionPercentage;
                        adItem.makerHid = orderEntry.makerHid;
                        adItem.orderId = orderEntry.token;
                        adItem.leftExpireTime = orderEntry.leftExpireTime;
                        // Turns the relative itemExpireTime into an absolute time in milliseconds,
                        // e.g. 60000 read at time T gives T + 60000.
                        adItem.expireTime = System.currentTimeMillis() + orderEntry.itemExpireTime;
                        adItem.createTime = orderEntry.createTime;
                        adItem.amount = orderEntry.amount;
                        adItem.amountRemain = orderEntry.amountRemain;
                        adItem.orderType = orderEntry.type;
                        newItems.add(adItem);
                    }
                }
            }

            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {

                    // loadingMore set by the base class marks a next page to append; otherwise
                    // this is a refresh that replaces the list. Both writes hold lock.
                    if (loadingMore) {
                        loadingMore = false;
                        cancelLoadMoreTimeout();
                        synchronized (lock) {
                            items.addAll(newItems);
                        }
                    } else {
                        loading = false;
                        cancelRefreshTimeout();
                        fragment.hideRefreshing();
                        synchronized (lock) {
                            items = newItems;
                        }

                        if (!analyticsSent) {
                            analyticsSent = true;
                            HashMap<String, String> params = new HashMap<>();
                            // The key is pg_buy for OTC_SELL and btn_sell otherwise, valued yes or
                            // no by whether the first refresh returned rows.
                            params.put(orderType.equalsIgnoreCase("OTC_SELL") ? "pg_buy" : "btn_sell",
                                    items.size() > 0 ? "yes" : "no");
                            params.put("from", TextUtils.isEmpty(((BaseOtcMarketFragment)fragment).initialOtcType) ? "other" : "share_yee");
                            OtcAnalytics.trackEvent(params);
                        }
                    }
                    notifyDataSetChanged();

                    showEmptyView(R.string.afe, true);
                }
            });


        } else {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    // Clears whichever loading flag is set; a failed refresh also updates the
                    // empty view, while a failed next page only redraws.
                    if (loadingMore) {
                        loadingMore = false;
                        cancelLoadMoreTimeout();
                        notifyDataSetChanged();
                    } else if (loading) {
                        loading = false;
                        cancelRefreshTimeout();
                        fragment.hideRefreshing();

                        showEmptyView(R.string.afe, true);
                    }
                }
            });

        }
    }

    @Override
    public void loadMoreData() {
        // Does nothing on an empty list; otherwise the current size is the next offset.
        if (items != null && items.size() > 0) {
            loadOrdersInBackground(String.valueOf(items.size()));
        }
    }

    @Override
    public void loadData() {
        // Clearing the seen tokens lets a refresh add back orders that were shown before.
        seenOrderIds.clear();
        loadOrdersInBackground(String.valueOf(0));
    }

    @Override
    public LoadMoreItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        return SimpleListHolder.create(activity, fragment, this, parent, viewType, walletService, dataSource, taskQueue, inflater);
    }

    @Override
    public void onBindItemViewHolder(ListItemViewHolder holder, int position) {
        OtcOrderItem adItem = items.get(position);
        holder.itemHolder.bind(adItem, position);
    }

    @Override
    public int getItemType(int position) {
        return items.get(position).viewType;
    }

}
