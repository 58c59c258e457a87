// Stand-in for FirebaseDynamicLinks: builds long links locally; the pending link is the one in the
// launch intent (its "link" parameter when it is a dynamic link), as no Firebase backend is
// reachable here.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import ai.evroza.videochat.SmsTask;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    public SmsTask<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        SmsTask<PendingDynamicLinkData> task = new SmsTask<>();
        Uri data = intent != null ? intent.getData() : null;
        if (data == null) {
            task.setResult(null);
            return task;
        }
        String inner = data.isHierarchical() ? data.getQueryParameter("link") : null;
        task.setResult(new PendingDynamicLinkData(inner != null ? Uri.parse(inner) : data));
        return task;
    }
}
