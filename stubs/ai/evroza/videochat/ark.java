// Stand-in for Play services' SmsRetrieverClient (auth-api-phone, shrunk name): with no Play services here, starting the retriever fails at once.
package ai.evroza.videochat;

import android.content.Context;

public class ark {

    private final Context mContext;

    private ark(Context context) {
        mContext = context;
    }

    /** SmsRetriever.getClient(context). */
    public static ark a(Context context) {
        return new ark(context);
    }

    /** startSmsRetriever(): no SMS_RETRIEVED broadcast will come, so the task fails. */
    public cwg<Void> a() {
        return cwg.forException(new IllegalStateException("Google Play services are not available"));
    }
}
