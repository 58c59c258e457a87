// Stand-in for FirebaseDynamicLinks: builds long links locally; the pending link is the one in the
// launch intent (its "link" parameter when it is a dynamic link), as no Firebase backend is
// reachable here.
package ai.evroza.videochat;

import android.content.Intent;
import android.net.Uri;

public class DynamicLinkService {
    private static final DynamicLinkService INSTANCE = new DynamicLinkService();

    public static DynamicLinkService getInstance() {
        return INSTANCE;
    }

    public DynamicLinkInfo.Builder createLinkBuilder() {
        return new DynamicLinkInfo.Builder();
    }

    public SmsTask<PendingLinkData> getPendingLink(Intent intent) {
        SmsTask<PendingLinkData> task = new SmsTask<>();
        Uri data = intent != null ? intent.getData() : null;
        if (data == null) {
            task.setResult(null);
            return task;
        }
        String inner = data.isHierarchical() ? data.getQueryParameter("link") : null;
        task.setResult(new PendingLinkData(inner != null ? Uri.parse(inner) : data));
        return task;
    }
}
