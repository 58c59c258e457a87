package ai.evroza.videochat;

/**
 * Told how a purchase ended. Implement the methods you need under whichever name: each name
 * hands on to the next one of its outcome.
 */
public interface BillingListener {

    default void onPurchaseSuccess(String sku) {
        onPurchaseSucceeded(sku);
    }

    default void onPurchaseSucceeded(String sku) {
        onPurchased(sku);
    }

    default void onPurchased(String sku) {
    }

    default void onPurchasePending(String sku) {
    }

    default void onPurchaseCancelled(String sku) {
        onPurchaseCanceled(sku);
    }

    default void onPurchaseCanceled(String sku) {
        onCancelled(sku);
    }

    default void onCancelled(String sku) {
    }

    default void onPurchaseFailed(String sku) {
        onFailed(sku);
    }

    default void onFailed(String sku) {
    }
}
