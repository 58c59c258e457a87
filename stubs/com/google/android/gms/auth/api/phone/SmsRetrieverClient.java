// Stand-in for Play services' SmsRetrieverClient (auth-api-phone): with no Play services here, starting the retriever fails at once.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

import com.google.android.gms.tasks.Task;

public class SmsRetrieverClient {

    private final Context mContext;

    SmsRetrieverClient(Context context) {
        mContext = context;
    }

    /** startSmsRetriever(): no SMS_RETRIEVED broadcast will come, so the task fails. */
    public Task<Void> startSmsRetriever() {
        return Task.forException(new IllegalStateException("Google Play services are not available"));
    }
}
