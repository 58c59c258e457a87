package ai.evroza.videochat;

/**
 * Hands the result of a transfer page opened from a web page back to that page.
 */
public class TransferBridge {

    public interface ResponseCallback {
        void onResponse(int resultCode);
    }

    static ITransferCallback wrap(final ResponseCallback callback) {
        return new ITransferCallback.Stub() {
            @Override
            public void onTransferResult(int resultCode) {
                callback.onResponse(resultCode);
            }
        };
    }
}
