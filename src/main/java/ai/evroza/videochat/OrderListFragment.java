/*
 * Shows a paged order history. The first load and pull-to-refresh request the newest page, and
 * load-more requests the page after the last shown order, keyed by that order's createTime.
 * fetchOrders runs the request on uiHandler2's background worker and posts the result back to the
 * UI. There it replaces or appends the adapter items and tells the base class whether loading
 * succeeded or failed.
 */
package ai.evroza.videochat;

import android.text.TextUtils;
import android.view.View;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.OTCOrderEntry;
import com.dalveno.library.entry.OTCOrderListEntry;

import java.util.List;

public class OrderListFragment extends BaseListFragment {

    public static OrderListFragment setUpListeners() {
        return new OrderListFragment();
    }

    @Override
    public void initViews() {
        setTitle(R.string.aff);
        setLoadMoreEnabled(true);
    }

    @Override
    protected void loadData() {
        fetchOrders(false, "");
    }

    @Override
    public void onLoadMore() {
        final List<OTCOrderEntry> items = ((OtcOrderAdapter) adapter).getItems();
        // Cursor is the last shown item's createTime as a string; a null or empty list sends an
        // empty key.
        String currentKey = items != null && items.size() > 0 ? String.valueOf(items.get(items.size() - 1).createTime) : "";
        fetchOrders(true, currentKey);
    }

    @Override
    public void onRefresh4() {
        fetchOrders(false, "");
    }

    private void fetchOrders(final boolean isLoadMore, final String searchKey) {
        uiHandler2.runInBackground(new TaskCallback() {
            @Override
            public void execute() {
                // When openWebsite returns false, nothing is requested and no UI callback is
                // posted.
                if (!openWebsite()) {
                    return;
                }
                try {
                    // Refreshes always send an empty key so they restart from the newest orders.
                    String key = isLoadMore ? searchKey : "";
                    // Page size is 10 and the ordering argument is "desc"; the cursor goes in the
                    // sixth position.
                    final OTCOrderListEntry orderList = OtcApi.getOrderHistory(loginEntry, "desc", "", "", "", key, 10);
                    uiHandler2.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            // Skips all UI updates once the fragment's activity is no longer
                            // alive.
                            if (!isActivityAlive()) {
                                return;
                            }
                            if (orderList != null) {
                                if (isLoadMore) {
                                    ((OtcOrderAdapter) adapter).addItems(orderList.orders);
                                } else {
                                    ((OtcOrderAdapter) adapter).setItems(orderList.orders);
                                }
                                loadSucceeded();
                            } else {
                                // A null list on refresh clears the adapter and sets errorShown,
                                // while on load-more the existing rows stay; both show afe and
                                // hide the retry control.
                                if (!isLoadMore) {
                                    ((OtcOrderAdapter) adapter).setItems((List) null);
                                    errorShown = true;
                                }
                                onLoadFailed(getResString(R.string.afe));
                                setRetryVisibility(View.GONE);
                            }
                        }
                    });
                } catch (ApiException e) {
                    String errorMsg = "";
                    // statusNo -1 takes precedence; 900/901 use the parsed label and leave the
                    // message empty without one, and every other code uses as7.
                    if (e.statusNo == -1) {
                        errorMsg = activity.getString(R.string.aqz);
                    } else if (e.responseCode == 900 || e.responseCode == 901) {
                        YeeWalletApi.PendingRecord pendingRecord = YeeWalletManager.parseErrorDetail(e.getDetailMessage());
                        if (pendingRecord != null && !TextUtils.isEmpty(pendingRecord.label)) {
                            errorMsg = pendingRecord.label;
                        }
                    } else {
                        errorMsg = activity.getString(R.string.as7);
                    }
                    final String finalErrorMsg = errorMsg;
                    uiHandler2.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityAlive()) {
                                return;
                            }
                            onLoadFailed(finalErrorMsg);
                        }
                    });
                }
            }
        });
    }

    public OtcOrderAdapter createOrderAdapter(DonateConfig walletData, LoginEntry loginEntry) {
        // The adapter shares uiHandler2 with this fragment's loads, along with the wallet data and
        // login passed in.
        return new OtcOrderAdapter(activity, walletData, uiHandler2, loginEntry);
    }

    @Override
    public BaseRecyclerAdapter createAdapter(DonateConfig walletData, LoginEntry loginEntry) {
        return createOrderAdapter(walletData, loginEntry);
    }

    @Override
    public String getPageName() {
        return "page_otc_order_list_fragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.ej;
    }
}
