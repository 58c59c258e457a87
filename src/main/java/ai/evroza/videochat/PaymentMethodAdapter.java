/*
 * Lists OTC payment methods in one of two row styles, chosen once by the constructor's viewType,
 * and opens a payment edit screen on tap unless the method's type is blocked. Detail rows show an
 * icon, a name and one account field picked by payment type; basic rows show only the icon and
 * name. Icons and names come from the PaymentMethods singleton, keyed by paymentType.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.os.Bundle;

import com.dalveno.library.entry.OTCPaymentEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;

public class PaymentMethodAdapter extends BaseRecyclerAdapter<OTCPaymentEntry> {
    private final ArrayList<String> blockedMethods;
    /**
     * Returned for every position. getLayoutRes maps 1 to py and any other value to pz, while
     * bindView fills only 0 and 1.
     */
    private int viewType;

    public PaymentMethodAdapter(Activity activity, int viewType, ArrayList<String> blockedMethods) {
        super(activity);
        this.viewType = viewType;
        this.blockedMethods = blockedMethods;
    }

    @Override
    public int getBaseItemViewType(int position) {
        return viewType;
    }

    @Override
    public void bindView(BaseViewHolder holder, OTCPaymentEntry e, int type) {
        if (e == null) {
            return;
        }

        // Any type other than 1 or 0 leaves the row unbound.
        if (type == 1) {
            bindDetail(holder, e);
        } else if (type == 0) {
            bindBasic(holder, e);
        }

    }

    private void bindBasic(BaseViewHolder holder, OTCPaymentEntry e) {
        holder.setImageResource2(R.id.a3t, PaymentMethods.getInstance().getIconResId(e.paymentType))
                .setText2(R.id.arp, PaymentMethods.getInstance().getDisplayName(e.paymentType));
    }

    private void bindDetail(BaseViewHolder holder, OTCPaymentEntry e) {
        holder.setImageResource2(R.id.a3t, PaymentMethods.getInstance().getIconResId(e.paymentType))
                .setText2(R.id.arp, PaymentMethods.getInstance().getDisplayName(e.paymentType))
                .setText2(R.id.aro, getDetailText(e));

    }

    /**
     * Four account-based types use account, BANK uses bankAccount, and WU and SWIFT use
     * remittanceAddress. Any other type yields null, and that null is passed to setText2.
     */
    private CharSequence getDetailText(OTCPaymentEntry e) {
        CharSequence paymentDetailStr = null;

        if ("ALIPAY".equals(e.paymentType) ||
                "WECHAT".equals(e.paymentType) ||
                "PAYPAL".equals(e.paymentType) ||
                "PAYNOW".equals(e.paymentType)) {
            paymentDetailStr = e.account;
        } else if ("BANK".equals(e.paymentType)) {
            paymentDetailStr = e.bankAccount;
        } else if ("WU".equals(e.paymentType) ||
                "SWIFT".equals(e.paymentType)) {
            paymentDetailStr = e.remittanceAddress;
        }

        return paymentDetailStr;
    }

    @Override
    public int getLayoutRes(int viewType) {
        return viewType == 1 ? R.layout.py : R.layout.pz;
    }

    @Override
    public void onItemClicked(int groupPosition, int childPosition, OTCPaymentEntry e) {
        openPaymentForm(groupPosition, childPosition, e);
    }

    /**
     * The blocked check runs before any navigation: a blocked type only shows a snackbar. A
     * childPosition of 0 passes just the type, 1 passes the whole serialized entry, and any other
     * value passes neither.
     */
    public void openPaymentForm(int groupPosition, int childPosition, OTCPaymentEntry e) {
        if (e == null) {
            return;
        }

        if (blockedMethods != null && blockedMethods.contains(e.paymentType)) {
            showToast(R.string.afu);
            return;
        }

        Bundle detailInfo = new Bundle();
        detailInfo.putInt("present_flags", 2);
        detailInfo.putInt("present_flags_input_mode", 19);
        if (childPosition == 0) {
            detailInfo.putString("key_payment_method", e.paymentType);
        } else if (childPosition == 1) {
            detailInfo.putSerializable("key_payment_info", e);
        }

        DalvenoContainerActivity.presentFragmentWithAnim(activity, OtcPaymentEditFragment.class, detailInfo, 1);
    }

    /**
     * Shows the message as a snackbar on the adapter's activity, not as a toast.
     */
    protected void showToast(int stringRes) {
        ToastUtil.showSnackbar(activity, stringRes, -1);
    }

}
