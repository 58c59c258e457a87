/*
 * Holds fixed tables of field label string ids paired with icon drawable ids for payment-method
 * screens. It maps a payment type to a table pair or a lowercase code, and a label to a value or a
 * field key. Each labels array lines up by index with its icons array, and -1 in an icons array
 * marks a field with no icon. getResourceIdsForType chooses the tables; getFieldValue fills each
 * label from a payment or order entry, and getFieldKey gives its key. One shared instance is
 * exposed through getInstance.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.OTCPaymentEntry;
import com.dalveno.library.entry.WalletOtcEntry;

public class PaymentFieldConfig {

    /**
     * Index-aligned with simpleIcons: the first label gets an icon, the second gets none.
     */
    public final int[] simpleLabels = {R.string.acy, R.string.xw};
    public final int[] simpleIcons = {R.drawable.an5, -1};

    /**
     * Every extended entry is index-aligned with extendedIcons; only the first and fourth fields
     * have icons.
     */
    public final int[] extendedLabels = {R.string.acy, R.string.xw, R.string.ack, R.string.aco};
    public final int[] extendedIcons = {R.drawable.an5, -1, -1, R.drawable.an5};

    public final int[] reducedLabels = {R.string.ack, R.string.xw, R.string.aco};
    public final int[] reducedIcons = {-1, -1, R.drawable.an5};

    /**
     * This pair is used for both ALIPAY and WECHAT; each type's table below starts with acq and
     * acw.
     */
    public final int[] walletLabels = {R.string.acq, R.string.acw, R.string.acr, R.string.acv};
    public final int[] walletIcons = {R.drawable.af4, R.drawable.an5, R.drawable.an5, R.drawable.ag3};

    public final int[] bankLabels = {R.string.acq, R.string.acw, R.string.acu, R.string.act, R.string.acs};
    public final int[] bankIcons = {R.drawable.af4, R.drawable.an5, R.drawable.an5, R.drawable.an5, R.drawable.an5};

    public final int[] paypalLabels = {R.string.acq, R.string.acw, R.string.acr};
    public final int[] paypalIcons = {R.drawable.af4, R.drawable.an5, R.drawable.an5};

    public final int[] remitLabels = {R.string.acq, R.string.acw, R.string.acx};
    public final int[] remitIcons = {R.drawable.af4, R.drawable.an5, R.drawable.an5};

    public final int[] paynowLabels = {R.string.acq, R.string.acw, R.string.acr};
    public final int[] paynowIcons = {R.drawable.af4, R.drawable.an5, R.drawable.an5};

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final PaymentFieldConfig instance = new PaymentFieldConfig();

    public static PaymentFieldConfig getInstance() {
        return instance;
    }

    /**
     * Payment fields return "" when payment is null. The acy, xw, ack and aco labels read
     * sellOrder instead, so a null sellOrder throws for them. An unmatched label returns "".
     * Example: acr with a non-null payment returns payment.account.
     */
    public String getFieldValue(int labelRes, WalletOtcEntry sellOrder, OTCPaymentEntry payment) {
        String result = "";
        if (labelRes == R.string.acq) {
            result = payment == null ? "" : PaymentMethods.getInstance().getDisplayName(payment.paymentType);
        } else if (labelRes == R.string.acw) {
            result = payment == null ? "" : payment.paymentName;
        } else if (labelRes == R.string.acr) {
            result = payment == null ? "" : payment.account;
        } else if (labelRes == R.string.acu) {
            result = payment == null ? "" : payment.bankAccount;
        } else if (labelRes == R.string.act) {
            result = payment == null ? "" : payment.bankName;
        } else if (labelRes == R.string.acs) {
            result = payment == null ? "" : payment.bankAddress;
        } else if (labelRes == R.string.acy) {
            result = sellOrder.message;
        } else if (labelRes == R.string.xw) {
            result = sellOrder.extra;
        } else if (labelRes == R.string.acv) {
            result = payment == null ? "" : payment.qrCode;
        } else if (labelRes == R.string.acx) {
            result = payment == null ? "" : payment.remittanceAddress;
        } else if (labelRes == R.string.ack) {
            result = DateTimeUtils.formatDateTime(sellOrder.cTime);
        } else if (labelRes == R.string.aco) {
            result = sellOrder.token;
        }
        return result;
    }

    /**
     * Returns two rows: row 0 holds labels and row 1 holds icons. ALIPAY and WECHAT share the
     * wallet tables, and WU and SWIFT share the remit tables. Example: "BANK" returns bankLabels
     * and bankIcons, five entries each. An unknown type keeps both default rows, each holding a
     * single 0. A null type throws, since a switch on a String dereferences it.
     */
    public int[][] getResourceIdsForType(String paymentType) {
        // Each default row is a new one-element array of 0, which is what an unmatched type gets
        // back.
        final int[][] resultArray = new int[2][1];
        int caseIndex = -1;
        switch (paymentType) {
            case "ALIPAY":
                caseIndex = 0;
                break;
            case "WECHAT":
                caseIndex = 1;
                break;
            case "BANK":
                caseIndex = 2;
                break;
            case "PAYPAL":
                caseIndex = 3;
                break;
            case "WU":
                caseIndex = 4;
                break;
            case "SWIFT":
                caseIndex = 5;
                break;
            case "PAYNOW":
                caseIndex = 6;
                break;
            default:
                break;
        }
        // Second switch maps the index to the tables; the rows reference this instance's final
        // arrays directly, so writing into a returned row changes the shared table.
        switch (caseIndex) {
            case 0:
            case 1:
                resultArray[0] = this.walletLabels;
                resultArray[1] = this.walletIcons;
                break;
            case 2:
                resultArray[0] = this.bankLabels;
                resultArray[1] = this.bankIcons;
                break;
            case 3:
                resultArray[0] = this.paypalLabels;
                resultArray[1] = this.paypalIcons;
                break;
            case 4:
            case 5:
                resultArray[0] = this.remitLabels;
                resultArray[1] = this.remitIcons;
                break;
            case 6:
                resultArray[0] = this.paynowLabels;
                resultArray[1] = this.paynowIcons;
                break;
            default:
                break;
        }
        return resultArray;
    }

    /**
     * Maps a payment type to its lowercase code, for example WU to "western"; an unknown type
     * gives "" and a null type throws.
     */
    public String getPaymentCode(String paymentType) {
        String code = "";
        switch (paymentType) {
            case "BANK":
                code = "bankcard";
                break;
            case "ALIPAY":
                code = "alipay";
                break;
            case "WECHAT":
                code = "wechat";
                break;
            case "PAYPAL":
                code = "paypal";
                break;
            case "WU":
                code = "western";
                break;
            case "SWIFT":
                code = "swift";
                break;
            case "PAYNOW":
                code = "paynow";
                break;
            default:
                break;
        }
        return code;
    }

    /**
     * Only the seven payment-entry fields acr, acw, act, acu, acs, acv and acx have keys; labels
     * such as acq, acy or ack give "".
     */
    public String getFieldKey(int labelRes) {
        String key = "";
        if (labelRes == R.string.acr) {
            key = "account";
        } else if (labelRes == R.string.acw) {
            key = "name";
        } else if (labelRes == R.string.act) {
            key = "bankname";
        } else if (labelRes == R.string.acu) {
            key = "banknum";
        } else if (labelRes == R.string.acs) {
            key = "bankaddress";
        } else if (labelRes == R.string.acv) {
            key = "qrcodde";
        } else if (labelRes == R.string.acx) {
            key = "address";
        }
        return key;
    }
}
