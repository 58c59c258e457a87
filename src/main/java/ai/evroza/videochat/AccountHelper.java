/*
 * Sets up the app's own account for contacts sync and fills the Contacts provider with rows under
 * it, plus two Uri lookups. ensureSyncAccount reuses or adds the account and schedules syncs on
 * the contacts authority; each sync calls syncContactRows, which wipes and rebuilds the account's
 * raw contacts in one batch. getSourceId reads back the source id those rows carry.
 */
package ai.evroza.videochat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dalveno.library.entry.ContactEntry;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The app's account (added when missing) with its periodic contacts sync, and the rows that sync
 * writes for the phone's Contacts app. ensureSyncAccount always returns true.
 */
public class AccountHelper {
    public static boolean ensureSyncAccount() {
        final Context context = AppContext.getContext();
        final AccountManager accountManager = AccountManager.get(context);

        final Account account = createAccount(context);
        // True when an account of this type already exists; only then is the explicit add skipped,
        // and its result decides whether sync is set up at all.
        boolean clean = checkAndCleanAccounts(accountManager, account);
        if (!clean) {
            clean = accountManager.addAccountExplicitly(account, null, null);
        }
        if (clean) {
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
            // The period is in seconds, so 600 asks for a sync about every ten minutes.
            ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, new Bundle(), 600L);
        }
        return true;
    }

    public static Account createAccount(Context context) {
        return new Account(context.getString(R.string.ab), "ai.evroza.videochat.account");
    }

    private static boolean checkAndCleanAccounts(AccountManager accountManager, Account account) {
        final Account[] accounts = accountManager.getAccountsByType(account.type);
        // Returns true at the first non-null entry whose type matches; a null or empty list gives
        // false.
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

    /**
     * Writes, under the app's account, one raw contact a friend (source id: his hid) with his name,
     * number and the message and call rows the Contacts app shows; the Splash page opens the chat or
     * call of a tapped row. Rows of earlier syncs are replaced.
     */
    public static void syncContactRows(Context context, Account account) {
        ContactStore store = UserDataManager.getContactManager();
        if (store == null || account == null) {
            return;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The delete goes through the sync-adapter Uri, so earlier rows of this account type are
        // removed outright before the new ones are inserted.
        ops.add(ContentProviderOperation.newDelete(asSyncAdapter(ContactsContract.RawContacts.CONTENT_URI, account))
                .withSelection(ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", new String[] {account.type}).build());
        String[] friends = store.getGroupAccounts("contact.group.name.main_contact");
        for (String hid : friends == null ? new String[0] : friends) {
            ContactEntry entry = store.getContact(hid);
            // Friends with an empty hid, no stored entry, or a hid that isNumber809 accepts get no
            // rows.
            if (TextUtils.isEmpty(hid) || entry == null || PhoneNumberHelper.isNumber809(hid)) {
                continue;
            }
            String number = PhoneNumberHelper.hidToInternationalNumber(hid);
            String name = entry.getMaskedDisplayName();
            // Index of the raw-contact insert about to be added, used as the back reference of its
            // four data rows: with the delete at index 0, the first friend gets 1 and rows 2 to 5,
            // the second gets 6.
            int back = ops.size();
            ops.add(ContentProviderOperation.newInsert(asSyncAdapter(ContactsContract.RawContacts.CONTENT_URI, account))
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                    .withValue(ContactsContract.RawContacts.SOURCE_ID, hid).build());
            ops.add(dataRow(back, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, null, null));
            ops.add(dataRow(back, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number, null, null));
            // Custom rows keep the number in DATA1, the app name in DATA2 and the shown label in
            // DATA3.
            ops.add(dataRow(back, "vnd.android.cursor.item/vnd.ai.evroza.videochat.message", number,
                    context.getString(R.string.ab), context.getString(R.string.contacts_row_message, number)));
            ops.add(dataRow(back, "vnd.android.cursor.item/vnd.ai.evroza.videochat.call", number,
                    context.getString(R.string.ab), context.getString(R.string.contacts_row_call, number)));
        }
        try {
            // Failures are only logged, so the sync adapter's catch never sees them.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            FileLogger.infoWithThrowable("contact rows not written", e);
        }
    }

    /**
     * rawContact is an index into the same batch, resolved to the inserted raw contact's id when
     * the batch runs.
     */
    private static ContentProviderOperation dataRow(int rawContact, String mimeType, String data1, String data2, String data3) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContact)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType)
                .withValue(ContactsContract.Data.DATA1, data1)
                .withValue(ContactsContract.Data.DATA2, data2)
                .withValue(ContactsContract.Data.DATA3, data3).build();
    }

    /**
     * Tags the call as the sync adapter for this account, which lets the batch act on the
     * account's rows directly.
     */
    private static Uri asSyncAdapter(Uri uri, Account account) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type).build();
    }

    public static void resetState() {
        // Must run off the UI thread, checked before the stored last sync time is set to 0.
        ThreadUtils.ensureNonUiThread();
        ServiceLocator.getUserSettings().setLastSyncTime(0L);
    }

    public static String getMimeType(final Context context, final Uri uri){
        if (context == null || null == uri) {
            return "";
        }

        String mimeType = "";
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // A content Uri takes the provider's answer as is, which may be null.
            mimeType = context.getContentResolver().getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (!TextUtils.isEmpty(fileExtension)) {
                // The extension is lowercased first, so "JPG" and "jpg" look up the same type; no
                // extension gives an empty string.
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase(Locale.US));
            } else {
                mimeType = "";
            }
        }
        return mimeType;
    }

    public static String getSourceId(final Context context, final Uri uri) {
        final String[] PROJECTION = new String[] {
                "sourceid"
        };

        // For a row written by syncContactRows, the sourceid column holds the friend's hid.
        Cursor cursor = context.getContentResolver().query(uri, PROJECTION, null, null, null);
        String sourceId = "";
        try {
            // No cursor or no rows leaves the empty string; the cursor is closed on every exit.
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
