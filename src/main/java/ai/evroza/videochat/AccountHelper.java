package ai.evroza.videochat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Periodic sync is set up only when an account of this type already exists. Otherwise nothing is
 * scheduled. The method always returns true.
 */
public class AccountHelper {
    public static boolean ensureSyncAccount() {
        final Context context = AppContext.getContext();
        final AccountManager accountManager = AccountManager.get(context);

        final Account account = createAccount(context);
        final boolean clean = checkAndCleanAccounts(accountManager, account);
        if (clean) {
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
            // The period is in seconds, so 600 runs the sync about every 10 minutes.
            ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, new Bundle(), 600L);
        }
        return true;
    }

    public static Account createAccount(Context context) {
        // The name comes from a string resource and the type is fixed, so every call gives an
        // equal account.
        return new Account(context.getString(R.string.ab), "ai.evroza.videochat.account");
    }

    /**
     * Returns true at the first non-null account with a matching type. Accounts of another type
     * seen before it are removed. Returns false when none match or the list is empty.
     */
    private static boolean checkAndCleanAccounts(AccountManager accountManager, Account account) {
        final Account[] accounts = accountManager.getAccountsByType(account.type);
        if (accounts != null && accounts.length > 0) {
            for (Account existingAccount : accounts) {
                if (existingAccount == null) {
                    continue;
                }
                if (account.type.equals(existingAccount.type)) {
                    return true;
                }

                accountManager.removeAccount(existingAccount, null, null);
            }
        }
        return false;
    }

    public static void resetState() {
        // Must be called off the UI thread.
        ThreadUtils.ensureNonUiThread();
        ServiceLocator.getUserSettings().setLastSyncTime(0L);
    }

    /**
     * Returns "" for a null context or uri, or when the url has no extension. Content URIs ask the
     * resolver, which can return null.
     */
    public static String getMimeType(final Context context, final Uri uri){
        if (context == null || null == uri) {
            return "";
        }

        String mimeType = "";
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            mimeType = context.getContentResolver().getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (!TextUtils.isEmpty(fileExtension)) {
                // The US locale keeps lowercasing independent of device language, so "JPG" is
                // looked up as "jpg".
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase(Locale.US));
            } else {
                mimeType = "";
            }
        }
        return mimeType;
    }

    /**
     * Reads the "sourceid" column of the first row. Yields "" when there is no cursor or no row,
     * and the cursor is always closed.
     */
    public static String getSourceId(final Context context, final Uri uri) {
        final String[] PROJECTION = new String[] {
                "sourceid"
        };

        Cursor cursor = context.getContentResolver().query(uri, PROJECTION, null, null, null);
        String sourceId = "";
        try {
            if (null != cursor && cursor.moveToFirst()) {
                sourceId = cursor.getString(0);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return sourceId;
    }
}
