/*
 * Turns telephony call-state callbacks into call-transition codes and reads rows from the system
 * call log into SysCallLogEntry objects. refreshCallState seeds the previous state from
 * TelephonyManager, and each onCallStateChanged compares the new state against it to pick a code
 * from 1 to 5. Each callback then records the new state and code as the baseline for the next one,
 * and clears the shared static callLogValid flag under cacheLock. Incoming numbers are normalized
 * through a static cache shared by all instances, and call-log reads go through a single query
 * helper that caps the number of rows.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dalveno.data.entry.SysCallLogEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CallStateMonitor {

    /**
     * Maps a raw number string to its "+country code + national number" form. Access is guarded by
     * synchronizing on the map itself, because the map is static and shared across instances.
     */
    private static final HashMap<String, String> numberCache = new HashMap<String, String>();
    private static final HashMap<String, Integer> typeCache = new HashMap<String, Integer>();
    private static Object cacheLock = new Object();
    private Context context;
    private CachingPreferences preferences = null;
    /**
     * Starts at -1, which matches none of the transitions below, so the first callback yields code
     * -1 unless refreshCallState has run first.
     */
    private int callState = -1;
    private int lastCallType = -1;
    private String pendingNumber = "";
    private static Boolean callLogValid;
    private static List<SysCallLogEntry> callLogCache;

    final String[] callLogColumns = new String[] {
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.CACHED_NAME
    };
    public CallStateMonitor(Context context, CachingPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    /**
     * If the lookup throws, the error is logged and callState keeps its previous value.
     */
    public void refreshCallState() {
        try {
            final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            callState = manager.getCallState();
        }catch (Throwable throwable) {
            FileLogger.errorWithThrowable("Load system call log data error.", throwable);
            UserDataManager.logLoadError(throwable);
        }
    }

    public void onCallStateChanged(int state, String incomingNumber) {
        final String phoneNumber = normalizePhoneNumber(incomingNumber);
        if (DebugFlags.enabled) {
            FileLogger.info("Call state changed : " + state + " ,number : " + incomingNumber + " ,phoneNumber : " + phoneNumber);
        }

        int callType = -1;
        // Normalization above has already run by this point, so even an ignored -1 state can add
        // an entry to numberCache.
        if (state == -1) {
            return;
        }

        // Codes by previous and new state: RINGING to OFFHOOK gives 1 (answered), RINGING to IDLE
        // gives 2 (rejected or missed), OFFHOOK to IDLE gives 3 (ended), IDLE to RINGING gives 4
        // (incoming), and IDLE to OFFHOOK gives 5 (outgoing). Any other pair leaves -1.
        if (callState == TelephonyManager.CALL_STATE_RINGING && state == TelephonyManager.CALL_STATE_OFFHOOK) {
            if (DebugFlags.enabled) {
                FileLogger.info("Call answer, number : " + incomingNumber);
            }
            callType = 1;
        }else if (callState == TelephonyManager.CALL_STATE_RINGING && state == TelephonyManager.CALL_STATE_IDLE) {
            if (DebugFlags.enabled) {
                FileLogger.info("Call Cancel or Reject, number : " + incomingNumber);
            }
            callType = 2;
        }else if (callState == TelephonyManager.CALL_STATE_OFFHOOK && state == TelephonyManager.CALL_STATE_IDLE) {
            if (DebugFlags.enabled) {
                FileLogger.info("Call hang up, number : " + incomingNumber);
            }
            callType = 3;
        }else if (callState == TelephonyManager.CALL_STATE_IDLE && state == TelephonyManager.CALL_STATE_RINGING) {
            if (DebugFlags.enabled) {
                FileLogger.info("Call incoming, number : " + incomingNumber);
            }
            callType = 4;
        }else if (callState == TelephonyManager.CALL_STATE_IDLE &&
                state == TelephonyManager.CALL_STATE_OFFHOOK) {
            if (DebugFlags.enabled) {
                FileLogger.info("Call outgoing, number : " + incomingNumber);
            }
            callType = 5;
        }else {
            if (DebugFlags.enabled) {
                FileLogger.info("Call idle, number : " + incomingNumber);
            }
        }

        callState = state;
        if (DebugFlags.enabled) {
            FileLogger.info("Call type = " + callType + " , old type = " +
                    lastCallType + ", number : " + incomingNumber);
        }

        // Pairs consecutive codes. For example, an outgoing call gives 5 and then 3, and an
        // answered incoming call gives 4, then 1, then 3. Only the final 1-then-3 step matches the
        // hang-up branch.
        if (lastCallType == 5 && callType == 3) {
            if (DebugFlags.enabled) {
                FileLogger.info("End of outgoing, number : " + incomingNumber);
            }
        }else if (lastCallType == 4 && callType == 2) {
            if (DebugFlags.enabled) {
                FileLogger.info("Reject someone, number : " + incomingNumber);
            }
        }else if (lastCallType == 1 && callType == 3) {
            if (DebugFlags.enabled) {
                FileLogger.info("Hang up, number : " + incomingNumber);
            }
        }
        // This is stored even when it is -1, so a repeated state breaks the pairing with the next
        // callback.
        lastCallType = callType;

        synchronized (cacheLock) {
            callLogValid = false;
        }
    }

    public SysCallLogEntry getLatestCallLog() {
        // "LIMIT 1" is appended to the sort clause, and the row cap of 1 also stops reading after
        // one row. An empty or failed query returns null.
        final List<SysCallLogEntry> list = queryCallLog(null, null, "date DESC LIMIT 1",1);
        return list.size() > 0 ? list.get(0) : null;
    }


    static List<String> pendingNames;

    /**
     * Example: if the parsed country code is 44 and the national number is 2071234567, the result
     * is "+442071234567". If parsing fails, the input is returned unchanged and nothing is cached
     * for it.
     */
    private String normalizePhoneNumber(String anyNumber) {
        final PhoneNumberParser util;
        synchronized (numberCache) {
            final String parsed = numberCache.get(anyNumber);
            if (!TextUtils.isEmpty(parsed)) return parsed;
        }
        try {
            util = IdUtils.getPhoneNumberUtil();
            String regionCode = DeviceInfo.getRegion();
            // The region code is upper-cased with Locale.US so that locale-specific case rules
            // cannot change the letters.
            if (!TextUtils.isEmpty(regionCode)) regionCode = regionCode.toUpperCase(Locale.US);
            final PhoneNumberData.PhoneNumber2 number = util.parse(anyNumber, regionCode);
            final String normal = "+" + number.getCountryCode() + number.getNationalNumber();
            synchronized (numberCache) {
                numberCache.put(anyNumber, normal);
            }
            return normal;
        } catch (Throwable t) {
            synchronized (numberCache) {
                numberCache.remove(anyNumber);
            }
            return anyNumber;
        }
    }


    /**
     * payload is a row cap. A positive value reads at most that many rows, and zero reads none. A
     * negative value keeps decrementing away from zero, so in practice it reads every row. Any
     * exception, including one from a null cursor, is swallowed, and the rows collected so far are
     * returned.
     */
    private List<SysCallLogEntry> queryCallLog(String sel, String[] selArgs, String order, int payload) {
        final List<SysCallLogEntry> result = new ArrayList<>();
        Cursor _cursor = null;
        try {
            _cursor = context.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI,
                    callLogColumns,
                    sel, selArgs,
                    order
            );
            while ((payload > 0 || payload < 0) && _cursor.moveToNext()) {
                final SysCallLogEntry entry = new SysCallLogEntry();
                // These indexes follow the order of callLogColumns, where 3 is DATE and 4 is
                // DURATION. Reordering that array requires changing these indexes as well.
                entry.id = _cursor.getLong(0);
                entry.number = _cursor.getString(1);
                entry.type = _cursor.getInt(2);
                entry.duration = _cursor.getLong(4);
                entry.date = _cursor.getLong(3);
                entry.name = _cursor.getString(5);
                result.add(entry);
                payload--;
            }
        } catch (Throwable t) {
        } finally {
            AppContext.closeCursor(_cursor);
        }
        return result;
    }

    public void onStop(){

    }

}
