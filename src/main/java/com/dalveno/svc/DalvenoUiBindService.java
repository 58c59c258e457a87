/*
 * Runs a bound Android service whose binder implements IUiBindService, answering queries about the
 * signed-in account, contacts, user settings and server-index values, and opening link pages on
 * the UI thread. Callers reach it through getUiBinder or getUiBind from a background thread.
 * bindUiService issues a bind, onBind hands back the stub, and the static connection stores the
 * resulting proxy in uiBinder, which the polling loop waits on. The static uiBinder is the shared
 * state, and every write to it happens under the class lock. Several binder methods try a silent
 * login and then read the login entry again.
 */
package com.dalveno.svc;

import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.ApiException;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.LoginManager;
import ai.evroza.videochat.PhoneNumberHelper;
import ai.evroza.videochat.UserDataManager;
import ai.evroza.videochat.UserProfileManager;
import ai.evroza.videochat.ImageUtils;
import ai.evroza.videochat.ContactStore;
import ai.evroza.videochat.CookieApi;
import ai.evroza.videochat.EventTracker;
import ai.evroza.videochat.ITransferCallback;
import ai.evroza.videochat.IUiBindService;
import ai.evroza.videochat.LinkPageFragment;
import ai.evroza.videochat.PhoneFormatter;
import ai.evroza.videochat.PhoneUtils;
import ai.evroza.videochat.R;
import ai.evroza.videochat.RegistrationApi;
import ai.evroza.videochat.ServerIndex;
import ai.evroza.videochat.ThreadUtils;
import ai.evroza.videochat.TransferHelper;
import ai.evroza.videochat.UiBind;
import ai.evroza.videochat.UserSettings;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Base64;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DalvenoUiBindService extends Service {

    /**
     * One static connection serves every bind call; asInterface turns the raw IBinder into the
     * interface, and the class lock pairs with the checks in bindUiService.
     */
    static ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (DalvenoUiBindService.class) {
                uiBinder = IUiBindService.Stub.asInterface(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (DalvenoUiBindService.class) {
                // Clearing the proxy makes the next bindUiService call issue a fresh bind instead
                // of returning the cached one.
                uiBinder = null;
            }
        }
    };

    /**
     * Polled by the wait loop in bindUiService and returned by getUiBinder; null means not bound
     * yet or the bind did not complete.
     */
    static IUiBindService uiBinder;

    private final IUiBindService.Stub stub = new IUiBindService.Stub() {

        // Set by setTransferCallback and cleared after a delivery that returns normally, so a
        // later amount is not sent to the same callback.
        private ITransferCallback transferBridge;

        @Override
        public boolean hasContact(String uid) {
            // Returns false when the contact store is unavailable or uid is empty; otherwise
            // isMainContact decides.
            ContactStore estore = UserDataManager.getContactStore();
            if (estore == null) {
                return false;
            }
            return !TextUtils.isEmpty(uid) && estore.isMainContact(uid);
        }

        // Returns 2 for an empty phone, 0 without a contact store, 1 for a local main-contact
        // match, and 5 without a logged-in account. Otherwise it asks RegistrationApi and maps
        // that call's errors to 3, 5 or 2.
        @Override
        public int checkRegistered(String phone) {
            if (TextUtils.isEmpty(phone)) {
                return 2;
            }
            ContactStore estore = UserDataManager.getContactStore();
            if (estore == null) {
                return 0;
            }
            // A number starting with '+' is normalized and converted to a hid before the local
            // lookup; any other string is used as the hid unchanged.
            String hid = phone.startsWith("+") ? PhoneNumberHelper.internationalNumberToHid(PhoneUtils.normalize(phone)) : phone;
            boolean dbExists = !TextUtils.isEmpty(hid) && estore.isMainContact(hid);
            if (dbExists) {
                return 1;
            }
            UserProfileManager account = UserDataManager.getAccountStore();
            if (account == null) {
                return 5;
            }
            LoginEntry loginEntry = account.getLoginEntry();
            if (loginEntry == null || !loginEntry.isLoggedIn()) {
                // A silent login is tried once and the entry is then read again; if the account is
                // still not logged in, the method returns 5.
                LoginManager.peekInstance().loginSilently();
            }
            loginEntry = account.getLoginEntry();
            if (loginEntry == null || !loginEntry.isLoggedIn()) {
                return 5;
            }
            try {
                // The remote check receives the original phone string, not the derived hid.
                dbExists = RegistrationApi.isRegistered(loginEntry, phone);
            } catch (ApiException e) {
                // Error code -1 gives 3 and -3 gives 5; any other code gives 2 only for HTTP
                // status 404, and 5 otherwise.
                if (e.errorCode == -1) {
                    return 3;
                } else if (e.errorCode == -3) {
                    return 5;
                } else {
                    if (e.httpStatus == 404) {
                        return 2;
                    }
                    return 5;
                }
            }
            return dbExists ? 1 : 0;
        }

        // Returns -1 without an account store; after the silent-login attempt it returns the pid
        // of whatever entry is then present, without checking isLoggedIn again.
        @Override
        public long getLoginId() {
            UserProfileManager account = UserDataManager.getAccountStore();
            if (account == null) {
                return -1;
            }
            LoginEntry loginEntry = account.getLoginEntry();
            if (loginEntry == null || !loginEntry.isLoggedIn()) {
                LoginManager.peekInstance().loginSilently();
            }
            loginEntry = account.getLoginEntry();
            return loginEntry != null ? loginEntry.pid : -1L;
        }

        // Reads the SIM line number, removes every '+', then strips the SIM region's calling code
        // from the front. For example, if the region's code is "44", "+447700900123" becomes
        // "7700900123". A failing telephony read is printed and leaves the empty string.
        @Override
        public String getLine1Number() {
            String phoneNum = "";
            Context context = AppContext.getContext();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                phoneNum = tm.getLine1Number();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(phoneNum)) {
                phoneNum = phoneNum.replace("+", "");
                String simCountry = tm.getSimCountryIso();
                if (!TextUtils.isEmpty(simCountry)) {
                    String simCode = PhoneNumberHelper.getCallingCodeForRegion(simCountry);
                    // Only a matching prefix is stripped; a number without that prefix is returned
                    // whole, minus the '+' characters.
                    if (!TextUtils.isEmpty(simCode) && phoneNum.startsWith(simCode)) {
                        return phoneNum.substring(simCode.length());
                    }
                }
            }
            return phoneNum;
        }

        // Uses the same silent-login step as getLoginId, but returns the pid as a decimal string,
        // with the empty string standing for no account or entry.
        @Override
        public String getLoginNumber() {
            String uid = "";
            UserProfileManager account = UserDataManager.getAccountStore();
            if (account == null) {
                return uid;
            }
            LoginEntry loginEntry = account.getLoginEntry();
            if (loginEntry == null || !loginEntry.isLoggedIn()) {
                LoginManager.peekInstance().loginSilently();
            }
            loginEntry = account.getLoginEntry();
            if (loginEntry != null) {
                uid = String.valueOf(loginEntry.pid);
            }
            return uid;
        }

        // Returns the full response text from CookieApi, not just the cookie, after storing its
        // "cookie" field in user settings. An ApiException or a response that does not parse as
        // JSON gives the empty string, and only the parse failure is logged.
        @Override
        public String getCookie(String url) {
            String cookie = "";
            UserProfileManager account = UserDataManager.getAccountStore();
            UserSettings settings = UserDataManager.getUserSettings();
            if (account == null) {
                return cookie;
            }
            try {
                String result = CookieApi.requestCookie(account.getLoginEntry(), url);
                // Parsing happens before the return, so a response that is not a JSON object never
                // reaches the caller.
                JSONObject ret = new JSONObject(result);
                if (settings != null) {
                    settings.setCookie(ret.optString("cookie"));
                }
                return result;
            } catch (ApiException e) {
            } catch (JSONException e) {
                FileLogger.info("getCookie string error = " + e.toString());
            }
            return cookie;
        }

        // Returns false for an empty uid or missing settings; otherwise the stored allowed-uid
        // string is searched for uid as a whole token.
        @Override
        public boolean isAllowedUid(String uid) {
            if (TextUtils.isEmpty(uid)) {
                return false;
            }
            UserSettings settings = UserDataManager.getUserSettings();
            if (settings == null) {
                return false;
            }
            String allowed = settings.getAllowedUids();
            return containsEntry(allowed, uid);
        }

        // Counts a match only when the characters on both sides are not letters or digits, or are
        // the ends of the list. For the list "12,123", entry "12" matches at index 0 because ','
        // follows it. Entry "23" fails at index 4 because '1' precedes it, and no later match
        // exists.
        private boolean containsEntry(String list, String entry) {
            int from = 0;
            int idx;
            while ((idx = list.indexOf(entry, from)) >= 0) {
                int end = idx + entry.length();
                boolean startOk = idx == 0 || !Character.isLetterOrDigit(list.charAt(idx - 1));
                boolean endOk = end == list.length() || !Character.isLetterOrDigit(list.charAt(end));
                if (startOk && endOk) {
                    return true;
                }
                // Advancing by one instead of past the match lets overlapping candidates still be
                // checked.
                from = idx + 1;
            }
            return false;
        }

        @Override
        public String getFormattedPhone() {
            UserProfileManager account = UserDataManager.getAccountStore();
            if (account == null) {
                return "";
            }
            ContactEntry contactEntry = account.getContactEntry();
            if (contactEntry == null) {
                return "";
            }
            LoginEntry loginEntry = account.getLoginEntry();
            // Without a login entry, country code 0 is passed to the formatter.
            int countryCode = loginEntry != null ? loginEntry.countryCode : 0;
            return PhoneFormatter.format(countryCode, contactEntry);
        }

        // Returns 0 when the contact store is unavailable.
        @Override
        public int getContactCount() {
            ContactStore estore = UserDataManager.getContactStore();
            if (estore == null) {
                return 0;
            }
            return estore.countMainContacts();
        }

        // Parses a JSON object from the server index and returns the "hwUrls" array as strings. It
        // returns null, not an empty list, when the index or value is missing, when the value does
        // not parse, or when the array is absent or empty.
        @Override
        public List<String> getThirdPartyUrls() {
            ServerIndex serverIndex = UserDataManager.getServerIndex();
            if (serverIndex == null) {
                return null;
            }
            String tpUrls = serverIndex.getValue("yc_thirdparty_urls");
            FileLogger.info("SYY/hw tpUrls = " + tpUrls);
            if (TextUtils.isEmpty(tpUrls)) {
                return null;
            }
            JSONObject object = null;
            try {
                object = new JSONObject(tpUrls);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (object == null) {
                return null;
            }
            try {
                JSONArray hwUrls = object.optJSONArray("hwUrls");
                if (hwUrls != null && hwUrls.length() != 0) {
                    FileLogger.info("SYY/hw urls not empty : " + hwUrls);
                    List<String> hws = new ArrayList<>();
                    for (int i = 0; i < hwUrls.length(); i++) {
                        // Each element goes through toString, so numbers or nested objects come
                        // back as their text forms.
                        hws.add(hwUrls.get(i).toString());
                    }
                    FileLogger.info("SYY/hw rules = " + hws);
                    return hws;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        // Returns -1 for an empty URL, and otherwise returns 0 before the page opens, since
        // openPage only posts to the UI thread. A submitTransfer link also installs an amount
        // listener that forwards to the current transferBridge. The callback therefore has to be
        // set before the amount arrives.
        @Override
        public int openUi(String url) {
            FileLogger.info("Open evbenex UI : " + url);
            if (TextUtils.isEmpty(url)) {
                return -1;
            } else if (url.contains("evbenex://ui/submitTransfer")) {
                TransferHelper.setAmountListener(new TransferHelper.AmountListener() {
                    @Override
                    public void onAmountChanged(int money) {
                        try {
                            if (transferBridge != null) {
                                transferBridge.onTransferResult(money);
                                transferBridge = null;
                            }
                        } catch (Exception e) {
                            FileLogger.info("error = " + e.toString());
                        }
                    }
                });
            }
            openPage(url);
            return 0;
        }

        // Posts to the UI thread, puts the link and the present_flags value into the argument
        // bundle, and calls DalvenoContainerActivity.present with a null Activity.
        private void openPage(final String link) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity where = null;
                    Bundle args = new Bundle();
                    args.putString("open.evbenex.ui.link", link);
                    int presentFlag = 10;
                    args.putInt("present_flags", presentFlag);
                    DalvenoContainerActivity.present(where, LinkPageFragment.class, args, 1);
                }
            });
        }

        // Returns false when settings are unavailable.
        @Override
        public boolean isLoginRequired() {
            boolean needLogin = false;
            UserSettings settings = UserDataManager.getUserSettings();
            if (settings != null) {
                needLogin = settings.isLoginRequired();
            }
            return needLogin;
        }

        // Flattens a JSON object into string pairs via optString, so '{"a":1}' becomes a="1" and
        // nested values become their JSON text. Returns false for empty input or a string that is
        // not a JSON object. Returns true otherwise, even when the object is empty and nothing is
        // tracked.
        @Override
        public boolean trackEvent(String url, String paramsJSON) {
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(paramsJSON)) {
                return false;
            }
            HashMap<String, String> params = new HashMap<>();
            try {
                JSONObject json = new JSONObject(paramsJSON);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = json.optString(key);
                    params.put(key, value);
                }
            } catch (JSONException e) {
                return false;
            }
            if (params.size() > 0) {
                EventTracker.track(AppContext.getContext(), url, params);
            }
            return true;
        }

        // Gender 1 and 2 map to the male and female string resources; any other value, or a
        // missing profile, gives the empty string.
        @Override
        public String getGenderLabel() {
            UserProfileManager account = UserDataManager.getAccountStore();
            if (account == null) {
                return "";
            }
            ContactEntry contactEntry = account.getContactEntry();
            if (contactEntry == null) {
                return "";
            }
            if (contactEntry.gender == 1) {
                return getString(R.string.gender_male);
            } else if (contactEntry.gender == 2) {
                return getString(R.string.gender_female);
            }
            return "";
        }

        // Falls back to the default avatar, compresses it to JPEG at quality 70, and
        // Base64-encodes it with flag 0 (DEFAULT, which inserts line breaks). The result is
        // returned with a data-URL prefix, or as the empty string when no bitmap exists.
        @Override
        public String getAvatarDataUrl() {
            UserProfileManager account = UserDataManager.getAccountStore();
            if (account == null) {
                return "";
            }
            Bitmap avatarBitmap = account.getAvatarBitmap();
            if (avatarBitmap == null) {
                avatarBitmap = account.getDefaultAvatarBitmap();
            }
            if (avatarBitmap != null) {
                byte[] avatarBytes = ImageUtils.toByteArray(avatarBitmap, Bitmap.CompressFormat.JPEG, 70);
                String avatarUrl = Base64.encodeToString(avatarBytes, 0);
                if (!TextUtils.isEmpty(avatarUrl)) {
                    return "data:image/jpg;base64," + avatarUrl;
                }
            }
            return "";
        }

        // Returns the empty string when no server index exists; otherwise returns the raw value
        // stored under "yc_webcfg".
        @Override
        public String getWebConfig() {
            String webcfg = "";
            ServerIndex serverIndex = UserDataManager.getServerIndex();
            if (serverIndex == null) {
                return webcfg;
            }
            webcfg = serverIndex.getValue("yc_webcfg");
            return webcfg;
        }

        // Normalizes the phone, parses it to a numeric id, and compares that id with the logged-in
        // pid. No silent login is attempted, so a logged-out account gives false, as does a
        // missing contact store or a non-positive parse result.
        @Override
        public boolean isOwnPhone(String phone) {
            if (TextUtils.isEmpty(phone)) {
                return false;
            }
            phone = PhoneUtils.normalize(phone);
            ContactStore estore = UserDataManager.getContactStore();
            UserProfileManager account = UserDataManager.getAccountStore();
            if (account == null) {
                return false;
            }
            LoginEntry loginEntry = account.getLoginEntry();
            if (loginEntry == null || !loginEntry.isLoggedIn()) {
                return false;
            }
            if (estore == null) {
                return false;
            }
            long pid = PhoneNumberHelper.parseInternationalNumber(phone);
            return pid > 0 && pid == loginEntry.pid;
        }

        // Replaces any earlier callback; the listener installed by openUi reads it.
        @Override
        public void setTransferCallback(ITransferCallback bridge) {
            this.transferBridge = bridge;
        }

        // Returns -1 for an empty message; anything else is passed to TransferHelper and its
        // result is returned.
        @Override
        public int handleTransferMessage(String mes) {
            if (TextUtils.isEmpty(mes)) {
                return -1;
            }
            return TransferHelper.handleMessage(mes);
        }
    };

    /**
     * Must run off the main thread because bindUiService can sleep up to 7.5 seconds (15 polls of
     * 500 ms) waiting for onServiceConnected, which Android delivers on the main thread. Returns
     * null when the bind did not complete.
     */
    public static IUiBindService getUiBinder(Context context) {
        ThreadUtils.ensureNonUiThread();
        bindUiService(context);
        return uiBinder;
    }

    /**
     * The binder wrapped for the web bridges; null when binding fails. Off the main thread only.
     */
    public static UiBind getUiBind(Context context) {
        return UiBind.wrap(getUiBinder(context));
    }

    /**
     * A cached proxy that answers pingBinder is returned at once; an unresponsive one is dropped
     * and a new bind is issued.
     */
    static void bindUiService(Context context) {
        synchronized (DalvenoUiBindService.class) {
            if (uiBinder != null) {
                if (uiBinder.asBinder().pingBinder()) {
                    return;
                }
                uiBinder = null;
            }
        }
        Intent intent = new Intent(context, DalvenoUiBindService.class);
        intent.setAction(IUiBindService.class.getName());
        // bindService is asynchronous, and the proxy arrives later through
        // connection.onServiceConnected.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // wait for bind ok
        int wait = 15;
        // Exits as soon as the callback sets uiBinder, or after 15 half-second sleeps.
        while (uiBinder == null && (wait-- > 0)) {
            SystemClock.sleep(500L);
        }
        synchronized (DalvenoUiBindService.class) {
            // double check
            if (uiBinder == null || !uiBinder.asBinder().pingBinder()) {
                // bind failed
                uiBinder = null;
            }
        }
    }

    /**
     * Every bind receives the same stub instance, whatever the intent's action.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return stub;
    }
}
