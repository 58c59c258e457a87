/*
 * Shows the user's pending orders in a paged list, with an on/off switch above it for taking
 * orders that is kept in line with the account status from OtcApi. Each network call runs as a
 * TaskCallback submitted to uiHandler2. Its result is posted back through uiHandler2, where
 * isViewAlive is checked before any view is touched. First load and pull-to-refresh fetch the
 * account status and the first page together, and load-more passes the cursor saved from the
 * previous page. A pending-order broadcast shows a toast, may reload the status, and refreshes the
 * list.
 */
package ai.evroza.videochat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.OTCAccountStatusEntry;
import com.dalveno.library.entry.OTCAllCurrencyEntry;
import com.dalveno.library.entry.OTCPendingOrderListEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.math.BigDecimal;

/**
 * The list adapter is a PendingOrderAdapter, and several methods cast adapter to it. Dialogs and
 * the broadcast listener are held in fields so onDestroy can release them.
 */
public class OrdersFragment extends ai.evroza.videochat.BaseListFragment {

    private LinearLayout switchContainer;
    private TextView statusText;
    private SwitchCompat statusSwitch;
    private AppDialog statusDialog;
    private AppDialog errorDialog2;
    /**
     * Set when the account is frozen for cancelled orders. It is cleared after the notice dialog
     * has been shown once.
     */
    private boolean needNoticeDialog;
    private OTCAccountStatusEntry accountStatus;
    /**
     * While true, loadAccountStatus returns at once. This blocks a second switch request during
     * one in flight, and it also mutes the listener when the code calls setChecked itself.
     */
    private boolean statusLoading = false;
    /**
     * Makes sure the pg_ads_list event is sent at most once per fragment instance.
     */
    private boolean adsListTracked = false;
    /**
     * Set after the first pending-order response is handled. The list-size analytics waits for
     * this so it does not count an empty adapter.
     */
    private boolean listLoaded = false;
    private OTCAllCurrencyEntry allCurrencies;
    /**
     * Cached from setVisibleToUser. Dialogs and notices are shown only while this is true;
     * otherwise they wait for onShow.
     */
    private boolean visibleToUser;
    /**
     * Paging cursor taken from the last response's nextStart. The value -1 means no cursor yet,
     * and it is then sent as an empty string.
     */
    private long pendingOrderId = -1;

    @Override
    public BaseRecyclerAdapter createAdapter(DonateConfig dConfig, LoginEntry login) {
        return createPendingOrderAdapter(dConfig, login);
    }

    /**
     * Refreshes allCurrencies from the config's cache only when a config is given. With a null
     * config the adapter gets whatever was cached before, which is null on first use.
     */
    public PendingOrderAdapter createPendingOrderAdapter(DonateConfig dConfig, LoginEntry login) {
        if (dConfig != null) {
            allCurrencies = dConfig.getCachedOtcAllCurrency();
        }
        PendingOrderAdapter adapter = new PendingOrderAdapter(activity, dConfig);
        adapter.setCurrencies(allCurrencies);
        return adapter;
    }

    @Override
    public void initViews() {
        setTitle(R.string.agb);
        setPositiveText(R.string.agv);
        setLoadMoreEnabled(true);
        switchContainer = (LinearLayout) findView(R.id.a7c);
        switchContainer.setVisibility(View.GONE);
        statusText = (TextView) findView(R.id.asx);
        statusSwitch = (SwitchCompat) findView(R.id.aku);
        statusSwitch.setOnClickListener(this);
        View noticeIv = rootView.findViewById(R.id.an9);
        noticeIv.setVisibility(View.GONE);
        // Checking the switch asks the server to turn order taking on (off = false), and
        // unchecking asks for off. The analytics value records the new state.
        statusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    loadAccountStatus(false);
                    OtcAnalytics.trackEvent("btn_take_status", "yes");
                } else {
                    loadAccountStatus(true);
                    OtcAnalytics.trackEvent("btn_take_status", "no");
                }
            }
        });

        // Registered here and unregistered in onDestroy, so updates arrive only while the view
        // exists.
        Broadcasts.register(orderUpdateReceiver, "event_update_pending_order");
    }

    @Override
    protected void loadData() {
        loadAccountInfo();
        loadPendingOrders(false, "");

    }

    @Override
    public void onRefresh4() {
        loadAccountInfo();
        loadPendingOrders(false, "");
    }

    @Override
    public void onLoadMore() {
        // Continues from the saved cursor. With no cursor yet (-1) it sends an empty start value,
        // which the server treats like a first page.
        loadPendingOrders(true, pendingOrderId == -1 ? "" : String.valueOf(pendingOrderId));
    }

    @Override
    protected void onPositiveClick(View v) {
        initRecyclerView();
    }

    /**
     * Despite its name, this only logs the create-ads event and opens OtcPendingOrderFragment with
     * page type 1 and present flags 34. The positive title button and the empty-view retry button
     * both use it.
     */
    private void initRecyclerView() {
        OtcAnalytics.trackEvent("btn_create_ads", "btn_create_ads");
        Bundle b = new Bundle();
        b.putInt("present_flags", 34);
        b.putInt("key_page_type", 1);
        DalvenoContainerActivity.presentFragmentWithAnim(
                activity, OtcPendingOrderFragment.class, b, 1);
    }

    /**
     * Static factory that just returns a new, argument-less instance.
     */
    public static ai.evroza.videochat.OrdersFragment setUpListeners() {
        return new ai.evroza.videochat.OrdersFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dialogs are dismissed and their references dropped so the activity is not held after the
        // fragment is gone.
        DialogUtil.dismissDialog(statusDialog);
        statusDialog = null;
        DialogUtil.dismissDialog(errorDialog2);
        errorDialog2 = null;
        Broadcasts.unregister(orderUpdateReceiver);
        orderUpdateReceiver = null;
    }

    private void showErrorDialog(String duration) {
        errorDialog2 = DialogFactory.showSingleButtonDialog(activity, formatString(R.string.adh, new Object[]{duration}), null);
    }

    public Broadcasts.BroadcastListener orderUpdateReceiver = new Broadcasts.BroadcastListener() {

        @Override
        public void onReceive(Intent intent) {
            String action = intent.getAction();
            if ("event_update_pending_order".equals(action)) {
                // A missing extra gives -1. That matches none of the branches below, so only
                // refresh runs.
                final int orderAction = intent.getIntExtra("key_action_penfing_order", -1);
                uiHandler2.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAlive()) {
                            return;
                        }
                        // Actions 0 and 1 also reload the account status, because they can change
                        // whether the switch is shown. Action 2 only shows its toast. Every case
                        // then reloads the list.
                        if (orderAction == 0) {
                            showToast(getResString(R.string.agw));
                            loadAccountInfo();
                        } else if (orderAction == 1) {
                            showToast(getResString(R.string.agx));
                            loadAccountInfo();
                        } else if (orderAction == 2) {
                            showToast(getResString(R.string.adm));
                        }

                        refresh();
                    }
                });
            }
        }
    };

    /**
     * Sends the switch change to the server and brings the UI in line with the reply. On success
     * the switch follows the returned switchStatus. On a null reply, a failed openWebsite check or
     * an ApiException, setSwitchState puts the switch back. The statusLoading guard must be
     * cleared on each finishing path, or later toggles would be ignored.
     */
    private void loadAccountStatus(final boolean off) {
        if (statusLoading) {
            return;
        }
        statusLoading = true;
        showProgress();
        uiHandler2.submit(new TaskCallback() {
            @Override
            public void execute() {
                if (!isViewAlive() || !openWebsite()) {
                    uiHandler2.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewAlive()) {
                                statusLoading = false;
                                return;
                            }
                            hideProgress();
                            setSwitchState(off);
                        }
                    });
                    return;
                }
                try {
                    // This local result hides the accountStatus field, so the cached status used
                    // by onShow is not updated by a toggle.
                    final OTCAccountStatusEntry accountStatus = OtcApi.postOrderSwitch(loginEntry, off);
                    uiHandler2.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewAlive()) {
                                return;
                            }
                            if (accountStatus == null) {
                                setSwitchState(off);
                            } else if ("ON".equals(accountStatus.switchStatus)) {
                                statusSwitch.setChecked(true);
                                statusText.setText(getResString(R.string.ah0));
                                statusText.setTextColor(resolveColor(R.color.f4));
                            } else if ("OFF".equals(accountStatus.switchStatus)) {
                                statusSwitch.setChecked(false);
                                statusText.setText(getResString(R.string.ahd));
                                statusText.setTextColor(resolveColor(R.color.fl));
                                // The freeze hint is checked only when the server reports OFF.
                                // Within showStatusHint it applies only if the user had asked to
                                // turn the switch on.
                                showStatusHint(off, accountStatus);
                            }

                            statusLoading = false;
                            hideProgress();
                        }
                    });
                } catch (final ApiException e) {
                    // Error text is chosen in order: statusNo -1 gives a connection message.
                    // Response codes 900 or 901 give the label parsed from the error detail, or an
                    // empty string if there is none. Anything else gives a generic message.
                    final String message;
                    if (e.statusNo == -1) {
                        message = activity.getString(R.string.aqz);
                    } else if (e.responseCode == 900 || e.responseCode == 901) {
                        YeeWalletApi.PendingRecord errorMessage = DonateConfig.parseErrorDetail(e.getDetailMessage());
                        message = (errorMessage == null || TextUtils.isEmpty(errorMessage.label)) ? "" : errorMessage.label;
                    } else {
                        message = activity.getString(R.string.as7);
                    }
                    uiHandler2.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewAlive()) {
                                return;
                            }
                            hideProgress();
                            showToast(message);
                            setSwitchState(off);
                        }
                    });
                }
            }
        });
    }

    /**
     * Explains why an attempt to turn the switch on ended OFF. A cancel-order freeze shows a
     * toast, and an arbitration freeze shows a dialog; both include the remaining freeze time. A
     * NORMAL status or any other freeze type shows nothing.
     */
    private void showStatusHint(boolean off, OTCAccountStatusEntry accountStatus) {
        if (off || accountStatus == null) {
            return;
        }

        if (!TextUtils.equals(accountStatus.status, "NORMAL")
                && TextUtils.equals(accountStatus.frozenType, "CANCEL_ORDER")) {
            // leftUnFrozenTime is divided by 1000 to get the seconds that formatSecondsDuration
            // takes; for example, 90000 becomes 90.
            String duration = TimeFormatter.formatSecondsDuration(accountStatus.leftUnFrozenTime / 1000L);
            showToast(formatString(R.string.ahe, new Object[]{duration}));
        } else if (!TextUtils.equals(accountStatus.status, "NORMAL")
                && TextUtils.equals(accountStatus.frozenType, "ARBITRATE")) {
            String duration = TimeFormatter.formatSecondsDuration(accountStatus.leftUnFrozenTime / 1000L);
            showErrorDialog(duration);
        }
    }

    /**
     * Puts the switch back after a failed toggle: checked exactly when off is true, so a failed
     * attempt to turn it on unchecks it again. The text is chosen by the same flag. It also
     * releases the statusLoading guard.
     */
    private void setSwitchState(boolean off) {
        statusSwitch.setChecked(off);
        if (off) {
            statusText.setText(getResString(R.string.ahd));
        } else {
            statusText.setText(getResString(R.string.ah0));
        }
        statusLoading = false;
    }

    @Override
    public void setVisibleToUser(boolean visibleToUser) {
        super.setVisibleToUser(visibleToUser);
        this.visibleToUser = visibleToUser;
    }

    /**
     * Runs the deferred dialogs, notices and analytics only when the fragment is actually visible.
     */
    @Override
    public void onShow() {
        if (visibleToUser) {
            setUpTitleBar();
        }
    }

    /**
     * Replays, against the last fetched status, the UI that updateAccountStatus skipped while
     * hidden: the notice dialog, the daily-limit notice and the list analytics.
     */
    private void setUpTitleBar() {
        showNoticeDialog();
        checkBalance(accountStatus);
        initErrorViews();
    }

    private void initErrorViews() {
        // Sends yes when the loaded list is empty and no when it has items. It is called both
        // after each list load and on show, but it fires only once.
        if (!adsListTracked && listLoaded && adapter != null) {
            if (((PendingOrderAdapter) adapter).getDataSize() <= 0) {
                OtcAnalytics.trackEvent("pg_ads_list", "yes");
            } else {
                OtcAnalytics.trackEvent("pg_ads_list", "no");
            }
            adsListTracked = true;
        }
    }

    private void showNoticeDialog() {
        // Shows nothing if maxCancelCntForMaker is negative. Clearing the flag afterwards keeps
        // the dialog from coming back on later shows.
        if (!needNoticeDialog || accountStatus == null || accountStatus.maxCancelCntForMaker < 0) {
            return;
        }
        statusDialog = DialogFactory.showSingleButtonDialog(activity,
                formatString(R.string.adk,
                        new Object[]{String.valueOf(accountStatus.maxCancelCntForMaker)}), null);
        needNoticeDialog = false;
    }

    /**
     * Applies a fetched account status to the page. A cancel-order freeze sets up the notice
     * dialog. The notices run now if the page is visible, otherwise at onShow. The switch row
     * appears only when the account has a pending order.
     */
    private void updateAccountStatus(OTCAccountStatusEntry accountStatus) {
        if (accountStatus == null) {
            return;
        }

        if (!TextUtils.equals(accountStatus.status, "NORMAL")
                && TextUtils.equals(accountStatus.frozenType, "CANCEL_ORDER")) {
            needNoticeDialog = true;
        }
        if (visibleToUser) {
            showNoticeDialog();
            checkBalance(accountStatus);
        }

        if (accountStatus.existPendingOrder) {
            switchContainer.setVisibility(View.VISIBLE);
            // The guard is raised around setChecked so the listener's loadAccountStatus call
            // returns early and sends no request. It is then put back to its previous value so a
            // request already in flight stays guarded.
            boolean wasLoading = statusLoading;
            statusLoading = true;
            if ("ON".equals(accountStatus.switchStatus)) {
                statusText.setText(getResString(R.string.ah0));
                statusSwitch.setChecked(true);
            } else if ("OFF".equals(accountStatus.switchStatus)) {
                statusText.setText(getResString(R.string.ahd));
                statusSwitch.setChecked(false);
            }
            statusLoading = wasLoading;
        } else {
            switchContainer.setVisibility(View.GONE);
        }
    }

    private void checkBalance(OTCAccountStatusEntry accountStatus) {
        if (accountStatus == null) {
            return;
        }
        // A remaining daily amount of zero or less shows the limit notice; for example, 0.00
        // compares equal to ZERO. A null amount is ignored.
        if (accountStatus.leftAmountPerDay != null && accountStatus.leftAmountPerDay.compareTo(BigDecimal.ZERO) <= 0) {
            showNotice(R.string.afg);
        }
    }

    /**
     * Fetches the account status into the field on the worker side, then applies it on the UI
     * side. If openWebsite fails nothing happens, and an ApiException only shows a toast; the
     * switch row is left as it was.
     */
    private void loadAccountInfo() {
        uiHandler2.submit(new TaskCallback() {
            @Override
            public void execute() {
                if (!openWebsite()) {
                    return;
                }
                try {
                    accountStatus = OtcApi.getOTCAccountStatus(loginEntry);
                    uiHandler2.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewAlive()) {
                                return;
                            }
                            updateAccountStatus(accountStatus);
                        }
                    });
                } catch (final ApiException e) {
                    final String message;
                    if (e.statusNo == -1) {
                        message = activity.getString(R.string.aqz);
                    } else if (e.responseCode == 900 || e.responseCode == 901) {
                        YeeWalletApi.PendingRecord errorMessage = DonateConfig.parseErrorDetail(e.getDetailMessage());
                        message = (errorMessage == null || TextUtils.isEmpty(errorMessage.label)) ? "" : errorMessage.label;
                    } else {
                        message = activity.getString(R.string.as7);
                    }
                    uiHandler2.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewAlive()) {
                                return;
                            }
                            showToast(message);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches one page of up to 10 pending orders, newest first. With append false the start is
     * always empty, which replaces the list. The cursor is saved on the worker side before the UI
     * update is posted, so the next load-more uses it.
     */
    private void loadPendingOrders(final boolean append, final String nextStart) {
        uiHandler2.submit(new TaskCallback() {
            @Override
            public void execute() {
                if (!openWebsite()) {
                    return;
                }
                try {
                    String start = append ? nextStart : "";
                    final OTCPendingOrderListEntry entry = OtcApi.getMyPendingOrders(loginEntry, "desc", "", "", "", start, 10, "");
                    if (entry != null) {
                        pendingOrderId = entry.nextStart;
                    }
                    uiHandler2.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewAlive()) {
                                return;
                            }
                            // First page: items replace the list, and an empty or null result
                            // shows the empty view. Append: items are added, and a null result
                            // still counts as success, so the load-more state ends without an
                            // error.
                            if (entry != null) {
                                if (append) {
                                    ((PendingOrderAdapter) adapter).addItems(entry.orders);
                                    loadSucceeded();
                                } else if (entry.orders.size() > 0) {
                                    ((PendingOrderAdapter) adapter).setItems(entry.orders);
                                    loadSucceeded();
                                } else {
                                    showEmptyView();
                                }
                            } else if (!append) {
                                showEmptyView();
                            } else {
                                loadSucceeded();
                            }

                            // Marks the list as loaded even on an empty result, so the list
                            // analytics can record yes.
                            listLoaded = true;
                            initErrorViews();
                        }
                    });
                } catch (final ApiException e) {
                    final String message;
                    if (e.statusNo == -1) {
                        message = activity.getString(R.string.aqz);
                    } else if (e.responseCode == 900 || e.responseCode == 901) {
                        YeeWalletApi.PendingRecord errorMessage = DonateConfig.parseErrorDetail(e.getDetailMessage());
                        message = (errorMessage == null || TextUtils.isEmpty(errorMessage.label)) ? "" : errorMessage.label;
                    } else {
                        message = activity.getString(R.string.as7);
                    }
                    uiHandler2.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewAlive()) {
                                return;
                            }
                            onLoadFailed(message);
                        }
                    });
                }
            }
        });
    }

    private void showEmptyView() {
        // The retry button of the empty view opens the create page through initRecyclerView
        // instead of reloading.
        showErrorWithRetry(getResString(R.string.afe), getResString(R.string.agv),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        initRecyclerView();
                    }
                });
    }

    @Override
    public int getLayoutId() {
        return R.layout.em;
    }

    @Override
    public String getPageName() {
        return "page_otc_pending_order_list_fragment";
    }

}
