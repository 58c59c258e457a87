package ai.evroza.videochat;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.dalveno.data.entry.SimpleContactEntry;
import com.dalveno.library.entry.LoginEntry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone book as a contact source: every number of the device's contacts, turned into an
 * account id (hid) in the region of the user's own number, with the contact it belongs to. The
 * book is read on the first query and again after sync(). Needs READ_CONTACTS; without it the
 * book is empty.
 */
public class SystemContactManager implements ContactSource {

    private final Context context;
    private final LinkedHashMap<String, SimpleContactEntry> byHid = new LinkedHashMap<>();
    private String[] hids = new String[0];
    private boolean loaded = false;

    public SystemContactManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The regions to read phone-book numbers in: the region of the user's own number.
     */
    public static List<String> getSelfNumbers(LoginEntry login) {
        List<String> regions = new ArrayList<>();
        if (login != null && !TextUtils.isEmpty(login.hid)) {
            String region = PhoneNumberHelper.getRegionForHid(login.hid);
            if (!TextUtils.isEmpty(region)) {
                regions.add(region);
            }
        }
        return regions;
    }

    public static Bitmap loadContactPhoto(ContentResolver resolver, long contactId, long photoId) {
        if (resolver == null || contactId <= 0 || photoId <= 0) {
            return null;
        }
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream in = null;
        try {
            in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri);
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Throwable e) {
            FileLogger.info("load contact photo failed: " + e);
            return null;
        } finally {
            AppContext.closeQuietly(in);
        }
    }

    /**
     * Reads the phone book again.
     */
    public synchronized void sync() {
        loaded = false;
        ensureLoaded();
    }

    private synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        byHid.clear();
        LoginEntry login = UserDataManager.getAccountManager() == null ? null
                : UserDataManager.getAccountManager().getLoginEntry();
        List<String> regions = getSelfNumbers(login);
        String region = regions.isEmpty() ? null : regions.get(0);
        Map<Long, SimpleContactEntry> byContact = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
                            ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                String hid = toHid(cursor.getString(4), region);
                if (hid == null) {
                    continue;
                }
                SimpleContactEntry entry = byContact.get(contactId);
                if (entry == null) {
                    entry = new SimpleContactEntry();
                    entry.contactId = contactId;
                    entry.contactKey = cursor.isNull(1) ? String.valueOf(contactId) : cursor.getString(1);
                    entry.displayName = cursor.isNull(2) ? "" : cursor.getString(2);
                    entry.nickname = entry.displayName;
                    entry.photoId = cursor.isNull(3) ? 0L : cursor.getLong(3);
                    entry.lastSeen = entry.photoId;
                    byContact.put(contactId, entry);
                }
                entry.hids.add(hid);
                if (!byHid.containsKey(hid)) {
                    byHid.put(hid, entry);
                }
            }
        } catch (Throwable e) {
            FileLogger.info("read system contacts failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        hids = byHid.keySet().toArray(new String[0]);
    }

    private static String toHid(String number, String region) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        try {
            PhoneNumberData.PhoneNumber2 parsed = PhoneNumberParser.getInstance().parse(number, region);
            if (parsed == null) {
                return null;
            }
            return PhoneNumberHelper.internationalNumberToHid("+" + parsed.getCountryCode() + parsed.getNationalNumber());
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public synchronized SimpleContactEntry getSimpleContact(String hid) {
        ensureLoaded();
        return hid == null ? null : byHid.get(hid);
    }

    @Override
    public synchronized String[] getAllContacts() {
        ensureLoaded();
        return hids.clone();
    }

    @Override
    public synchronized String[] getAllNames() {
        return getAllContacts();
    }

    /**
     * The hids of the phone-book contact that owns the i-th number.
     */
    @Override
    public synchronized String[] getNamesAt(int i) {
        ensureLoaded();
        if (i < 0 || i >= hids.length) {
            return new String[0];
        }
        return byHid.get(hids[i]).hids.toArray(new String[0]);
    }

    @Override
    public synchronized int getSize() {
        ensureLoaded();
        return hids.length;
    }

    @Override
    public synchronized boolean isEnabled(int index) {
        ensureLoaded();
        return index >= 0 && index < hids.length && byHid.get(hids[index]).registered;
    }

    @Override
    public SimpleContactEntry getContact(String hid) {
        return getSimpleContact(hid);
    }

    @Override
    public int getCount() {
        return getSize();
    }

    @Override
    public String getDisplayName(String hid) {
        SimpleContactEntry entry = getSimpleContact(hid);
        return entry == null ? "" : entry.displayName;
    }
}
