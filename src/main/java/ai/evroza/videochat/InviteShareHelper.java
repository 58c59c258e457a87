package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * ShareHelper2 under the name most callers use.
 */
public class InviteShareHelper extends ShareHelper2 {

    /** Shares from a page; a context that is no page can't show the share sheet. */
    public static void shareInvite(Context context, String from, View parentView, String channel, Bundle extras) {
        if (context instanceof Activity) {
            shareInviteLink((Activity) context, from, parentView, channel, extras);
        } else {
            FileLogger.info("invite share needs a page: " + from);
        }
    }

    /** An invite the user copied in another app, if any. */
    public static String getPendingInvite() {
        return readInviteFromClipboard();
    }
}
