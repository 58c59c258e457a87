/*
 * Runs each contacts sync for the app's account: it starts the app's background service, tagged
 * with this class's name as its source, then rebuilds the account's contact rows.
 */
package ai.evroza.videochat;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.dalveno.svc.DalvenoService;

public class ChatSyncAdapter extends AbstractThreadedSyncAdapter {
    public ChatSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        if (DebugFlags.enabled) {
            FileLogger.info("SyncAdapter onPerfromSync. Account : " + account + " ,time : " + System.currentTimeMillis());
        }

        try {
            final Context context = getContext().getApplicationContext();
            Intent intent = new Intent(context, DalvenoService.class);
            intent.putExtra("from", ChatSyncAdapter.class.getSimpleName());
            ServiceStarter.startServiceSafely(context, intent);
            // Runs after the service start, so if starting throws, no rows are written on this
            // pass.
            AccountHelper.syncContactRows(context, account);
        } catch (Exception ex){
            // record the failure so the sync framework retries later
            syncResult.stats.numIoExceptions++;
        }
    }
}
