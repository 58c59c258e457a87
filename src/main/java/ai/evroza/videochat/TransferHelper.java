package ai.evroza.videochat;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries transfer results between the transfer page and the web page that opened it: the
 * amount listener hears the next finished transfer once, and the result of each order stays
 * readable by its id for handleMessage.
 */
public class TransferHelper {

    public interface AmountListener {
        void onAmountChanged(int money);
    }

    private static AmountListener amountListener;
    private static final Map<String, Integer> results = new HashMap<>();

    private TransferHelper() {
    }

    public static synchronized void setAmountListener(AmountListener listener) {
        amountListener = listener;
    }

    /**
     * Called by the transfer page when an order ends; result is the transferred amount, or a
     * negative value when the transfer failed or was cancelled.
     */
    public static void onTransferFinished(String orderId, int result) {
        AmountListener listener;
        synchronized (TransferHelper.class) {
            if (!TextUtils.isEmpty(orderId)) {
                results.put(orderId, result);
            }
            listener = amountListener;
            amountListener = null;
        }
        if (listener != null) {
            listener.onAmountChanged(result);
        }
    }

    /**
     * The result recorded for the order, -1 when none is known.
     */
    public static synchronized int handleMessage(String orderId) {
        Integer result = results.get(orderId);
        return result == null ? -1 : result;
    }
}
