/*
 * Lists payment methods in one of two modes set by key_page_type. Mode 1 shows the user's saved
 * methods with an add button. Mode 0 shows the methods supported for the currency passed in. The
 * add button opens another instance in mode 0 and passes the payment types already listed. Loads
 * run as TaskCallbacks on uiHandler2, and results are posted back after an isViewAlive check. A
 * payment-update broadcast closes a mode-0 page and refreshes a mode-1 page with a toast.
 */
package ai.evroza.videochat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.OTCPaymentEntry;
import com.dalveno.library.entry.OTCPaymentListEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.List;

public class OtcPaymentListFragment extends BaseListFragment {
    /**
     * A missing key_page_type reads as -1, which finishes the page. With no arguments at all, the
     * value stays 0.
     */
    private int pageType = 0;
    private String currency;
    private int enterPosition;
    /**
     * Payment types already set by the user. They are passed to the adapter with pageType when it
     * is created.
     */
    private ArrayList<String> selectedPayments;

    private View footerView;
    private TextView addButton;

    @Override
    public BaseRecyclerAdapter createAdapter(DonateConfig dConfig, LoginEntry login) {
        return createPaymentAdapter(dConfig, login);
    }

    public PaymentMethodAdapter createPaymentAdapter(DonateConfig dConfig, LoginEntry login) {
        return new PaymentMethodAdapter(activity, pageType, selectedPayments);
    }

    @Override
    public void initViews() {
        // Registered before the arguments are read, and unregistered in onDestroy.
        Broadcasts.register(paymentUpdateReceiver, "action_update_payments");
        setLoadMoreEnabled(false);

        if (args != null) {
            pageType = args.getInt("key_page_type", -1);
            currency = args.getString("key_page_currency");
            enterPosition = args.getInt("key_enter_position");
            selectedPayments = args.getStringArrayList("key_has_set_payment");
        }

        if (pageType == -1) {
            finish();
        }

        footerView = findView(R.id.a94);
        addButton = (TextView) findView(R.id.kh);

        // Mode 0 hides the add button and lifts the footer by 70dp. It logs pg_pay_way with the
        // entry point from enterPosition: 0 is maker, 2 is taker.
        if (pageType == 0) {
            setTitle(R.string.ah9);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) footerView.getLayoutParams();
            params.bottomMargin = ScreenUtils.dpToPx(70);
            footerView.setLayoutParams(params);

            addButton.setVisibility(View.GONE);
            if (enterPosition == 1) {//from setting
                OtcAnalytics.trackEvent("pg_pay_way", "setting");
            } else if (enterPosition == 0) {
                OtcAnalytics.trackEvent("pg_pay_way", "maker");
            } else if (enterPosition == 2) {
                OtcAnalytics.trackEvent("pg_pay_way", "taker");
            }
        } else if (pageType == 1) {
            setTitle(R.string.aga);
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(this);
        }
    }

    @Override
    protected void loadData() {
        setUpListeners();
    }

    @Override
    public void onRefresh4() {
        setUpListeners();
    }

    /**
     * Picks the load for the mode: mode 1 fetches the user's saved methods, and mode 0 fetches
     * those supported for the currency. Any other value loads nothing.
     */
    private void setUpListeners() {
        if (pageType == 1) {
            setUpTitleBar();
        } else if (pageType == 0) {
            initRecyclerView();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.kh) {
            // Collects the paymentType of every listed entry. The new mode-0 page gets it as
            // key_has_set_payment; with no adapter or no entries the list is empty.
            ArrayList<String> items = new ArrayList<>();
            if (adapter != null) {
                List<OTCPaymentEntry> entries = ((PaymentMethodAdapter) adapter).getItems();
                if (entries != null && entries.size() > 0) {
                    for (OTCPaymentEntry entry : entries) {
                        items.add(entry.paymentType);
                    }
                }
            }

            Bundle b = new Bundle();
            b.putInt("present_flags", 2);
            b.putInt("key_page_type", 0);
            b.putStringArrayList("key_has_set_payment", items);
            DalvenoContainerActivity.presentFragmentWithAnim(activity, ai.evroza.videochat.OtcPaymentListFragment.class, b, 1);
        }
    }

    @Override
    public String getPageName() {
        return "page_otc_order_list_fragment";
    }

    /**
     * Fetches the payment methods supported for currency. A null or empty result is shown as a
     * load failure with its own message.
     */
    private void initRecyclerView() {
        uiHandler2.submit(new TaskCallback() {
            @Override
            public void execute() {
                if (!openWebsite()) {
                    return;
                }
                try {
                    final OTCPaymentListEntry paymentList = OtcApi.getSupportPaymentList(loginEntry, currency);
                    uiHandler2.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewAlive()) {
                                return;
                            }

                            if (paymentList == null || paymentList.paymentEntries == null || paymentList.paymentEntries.size() <= 0) {
                                onLoadFailed(getResString(R.string.afx));
                                return;
                            }

                            ((ai.evroza.videochat.PaymentMethodAdapter) adapter).setItems(paymentList.paymentEntries);
                            loadSucceeded();

                        }
                    });
                } catch (final ApiException e) {
                    showError(e);
                }
            }
        });
    }

    /**
     * Fetches the payment methods saved under loginEntry.hid. An empty result shows a failure
     * message with the retry button hidden.
     */
    private void setUpTitleBar() {
        uiHandler2.submit(new TaskCallback() {
            @Override
            public void execute() {
                if (!openWebsite()) {
                    return;
                }
                try {
                    final OTCPaymentListEntry paymentList = OtcApi.getPaymentInfoList(loginEntry, loginEntry.hid);
                    uiHandler2.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewAlive()) {
                                return;
                            }

                            if (paymentList == null || paymentList.paymentEntries == null || paymentList.paymentEntries.size() <= 0) {
                                onLoadFailed(getResString(R.string.afy));
                                setRetryVisibilityChecked(View.GONE);
                                return;
                            }

                            ((ai.evroza.videochat.PaymentMethodAdapter) adapter).setItems(paymentList.paymentEntries);
                            loadSucceeded();
                        }
                    });
                } catch (final ApiException e) {
                    showError(e);
                }
            }
        });
    }

    /**
     * Unlike the order list, it maps every other error to one generic message and does not parse
     * server error details.
     */
    private void showError(final ApiException e) {
        final String message;
        // -1 marks a connection failure
        if (e.statusNo == -1) {
            message = activity.getString(R.string.aqz);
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

    public Broadcasts.BroadcastListener paymentUpdateReceiver = new Broadcasts.BroadcastListener() {

        @Override
        public void onReceive(Intent intent) {
            String action = intent.getAction();
            if ("action_update_payments".equals(action)) {
                final int paymentAction = intent.getIntExtra("key_action_payment", -1);
                uiHandler2.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAlive()) {
                            return;
                        }

                        // A mode-0 page closes on any payment change. Its mode-1 caller then shows
                        // the toast and reloads.
                        if (pageType == 0) {
                            finish();
                            return;
                        }

                        if (paymentAction == 0) {
                            showToast(getResString(R.string.agj));
                        } else if (paymentAction == 1) {
                            showToast(getResString(R.string.agx));
                        } else if (paymentAction == 2) {
                            showToast(getResString(R.string.ag4));
                        }

                        // Reloads the saved list after any action value, including the -1 used
                        // when the extra is missing.
                        refresh();
                    }
                });
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        Broadcasts.unregister(paymentUpdateReceiver);
        paymentUpdateReceiver = null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.el;
    }

    /**
     * Returns null instead of an item decoration for this list.
     */
    @Override
    public RecyclerView.ItemDecoration createItemDecoration() {
        return null;
    }
}
