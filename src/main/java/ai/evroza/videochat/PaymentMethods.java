/*
 * Keeps a fixed table of OTC payment types, each with a display name and two drawable ids, and
 * serves it from one lazily built instance. The table is filled from app string resources the
 * first time getInstance runs, through the holder class. The three getters all go through getEntry
 * and return a fallback value for unknown types.
 */
package ai.evroza.videochat;

import android.content.Context;

import com.dalveno.library.entry.OTCPaymentEntry;

import java.util.HashMap;

public class PaymentMethods {
    /**
     * Keyed by the exact type string, so lookups are case-sensitive: "alipay" finds nothing.
     */
    private HashMap<String, OTCPaymentEntry> entries = new HashMap<String, OTCPaymentEntry>();
    private Context context;

    private PaymentMethods() {
        context = AppContext.getContext();
        initPayments();
    }

    public static PaymentMethods getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Seven types are registered. Names are read from resources once here, not on each lookup.
     */
    private void initPayments() {
        OTCPaymentEntry item = new OTCPaymentEntry();
        item.paymentType = "ALIPAY";
        item.legacyValue = context.getString(R.string.afm);
        item.legacyCode = R.drawable.an0;
        item.legacyFlag = R.drawable.amz;
        entries.put("ALIPAY", item);

        item = new OTCPaymentEntry();
        item.paymentType = "WECHAT";
        item.legacyValue = context.getString(R.string.ag7);
        item.legacyCode = R.drawable.ann;
        item.legacyFlag = R.drawable.anm;
        entries.put("WECHAT", item);

        item = new OTCPaymentEntry();
        item.paymentType = "BANK";
        item.legacyValue = context.getString(R.string.afn);
        item.legacyCode = R.drawable.an2;
        item.legacyFlag = R.drawable.an1;
        entries.put("BANK", item);

        item = new OTCPaymentEntry();
        item.paymentType = "PAYPAL";
        item.legacyValue = context.getString(R.string.ag0);
        item.legacyCode = R.drawable.anc;
        item.legacyFlag = R.drawable.anb;
        entries.put("PAYPAL", item);

        item = new OTCPaymentEntry();
        item.paymentType = "WU";
        item.legacyValue = context.getString(R.string.ag8);
        item.legacyCode = R.drawable.anp;
        item.legacyFlag = R.drawable.ano;
        entries.put("WU", item);

        item = new OTCPaymentEntry();
        item.paymentType = "SWIFT";
        item.legacyValue = context.getString(R.string.ag5);
        item.legacyCode = R.drawable.ank;
        item.legacyFlag = R.drawable.anj;
        entries.put("SWIFT", item);

        item = new OTCPaymentEntry();
        item.paymentType = "PAYNOW";
        item.legacyValue = context.getString(R.string.afz);
        item.legacyCode = R.drawable.ana;
        item.legacyFlag = R.drawable.an_;
        entries.put("PAYNOW", item);
    }

    /**
     * An unknown or null type gives -1 here and in getLogoResId, and an empty string from
     * getDisplayName.
     */
    public int getIconResId(String paymentType) {
        OTCPaymentEntry entry = getEntry(paymentType);
        return entry != null ? entry.legacyCode : -1;
    }

    public int getLogoResId(String paymentType) {
        OTCPaymentEntry entry = getEntry(paymentType);
        return entry != null ? entry.legacyFlag : -1;
    }

    public String getDisplayName(String paymentType) {
        OTCPaymentEntry entry = getEntry(paymentType);
        return entry != null ? entry.legacyValue : "";
    }

    public OTCPaymentEntry getEntry(String paymentType) {
        return entries.get(paymentType);
    }

    /**
     * INSTANCE is built when this holder class is first initialized, which happens on the first
     * getInstance call; the JVM runs that initialization once.
     */
    static class InstanceHolder {
        private static final PaymentMethods INSTANCE
                = new PaymentMethods();
    }
}
