/*
 * Gathers stateless static helpers for diagnostics and analytics: rendering a throwable's stack
 * trace as text, hashing selected lines of such text, tagging a string with the version code and
 * current time, and relaying analytics events. reportEvent packs an event into an intent for
 * DalvenoUiService and, on Android O or later, retries through DalvenoUiJobIntentService when the
 * plain start fails. handleReportIntent runs on the receiving side, reads the same extras back and
 * calls the Analytics method chosen by type. The extra names and the type codes 1 to 3 must stay
 * identical in both methods.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.dalveno.svc.DalvenoUiJobIntentService;
import com.dalveno.svc.DalvenoUiService;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

public class BannerTracker {

    public BannerTracker() {

    }

    /**
     * Prints the trace into an in-memory writer and returns it as text. Null input gives null, and
     * if printing fails the error is printed and null is returned too; both writers are closed
     * quietly either way.
     */
    public static String stackTraceToString(Throwable e) {
        if (e == null) {
            return null;
        }
        String content = null;
        StringWriter stringWriter = null;
        PrintWriter printWriter = null;
        try {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            // Flushes before reading so the buffer holds the whole trace.
            printWriter.flush();
            content = stringWriter.getBuffer().toString();
        } catch (Throwable cause) {
            cause.printStackTrace();
        } finally {
            AppContext.closeQuietly(stringWriter);
            AppContext.closeQuietly(printWriter);
        }
        return content;
    }

    /**
     * Returns a SHA-1 over only the lines containing "evbenex" or "dalveno". The text is first cut
     * to start at the first "/n", when one is present. If no line matches, the whole cut text is
     * hashed instead. Null or empty input gives null.
     */
    public static String filterLogLines(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        // Example: "abc/nxyz" becomes "/nxyz", with the marker itself kept at the start.
        int index = content.indexOf("/n");
        if (index >= 0) {
            if (index < content.length()) {
                content = content.substring(index);
            }
        }
        StringBuilder sb = new StringBuilder();
        StringReader stringReader = null;
        BufferedReader bufferedReader = null;
        try {
            stringReader = new StringReader(content);
            bufferedReader = new BufferedReader(stringReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("evbenex") || line.contains("dalveno")) {
                    sb.append(line).append("\n");
                }
            }
        } catch (Throwable cause) {
            cause.printStackTrace();
        } finally {
            AppContext.closeQuietly(bufferedReader);
            AppContext.closeQuietly(stringReader);
        }
        // A read failure is only printed; whatever lines matched before it still decide which text
        // gets hashed.
        if (TextUtils.isEmpty(sb)) {
            return DigestUtil.sha1(content);
        }
        return DigestUtil.sha1(sb.toString());
    }

    public static String appendDeviceSuffix(String base) {
        if (TextUtils.isEmpty(base)) {
            return null;
        }
        // Joins three parts with dots: base "crash" with version code 120 gives "crash.120."
        // followed by the formatted current time.
        return base + "." + PackageHelper.getVersionCode() + "." + TimeUtils.formatNow();
    }

    /**
     * @param type          1 - logEvent；2 - logEventWithParam；3 - logEventWithDurationAndMap
     * @param eventName     sdk埋点
     * @param eventKey      put的key
     * @param eventValue    put的value
     * @param duration      持续时间
     * @param pageName      page_name
     */
    public static void reportEvent(Context context, int type, String eventName, String eventKey, String eventValue, Long duration, String pageName, HashMap<String, String> extra) {
        // Packs the event into an intent for DalvenoUiService. The extra keys must match the ones
        // read back in handleReportIntent. Empty strings, a null duration and an empty map are
        // left out rather than sent. A null context falls back to the application context.
        if (context == null) {
            context = AppContext.getContext();
        }
        Intent intent = new Intent(context, DalvenoUiService.class);
        intent.setAction("dalveno.actions.REPORT_EVENTS");
        // Type is always sent, because handleReportIntent drops any intent without it.
        intent.putExtra("type", type);
        if (!TextUtils.isEmpty(eventName)) {
            intent.putExtra("event_id", eventName);
        }
        if (!TextUtils.isEmpty(eventKey)) {
            intent.putExtra("event_key", eventKey);
        }
        if (!TextUtils.isEmpty(eventValue)) {
            intent.putExtra("event_value", eventValue);
        }
        if (duration != null) {
            // Duration travels under the key "value", which handleReportIntent reads with
            // getLongExtra for type 3.
            intent.putExtra("value", duration);
        }
        if (!TextUtils.isEmpty(pageName)) {
            intent.putExtra("page_name", pageName);
        }
        if (extra != null && extra.size() > 0) {
            intent.putExtra("params", extra);
        }
        // When startServiceSafely reports failure, Android O and later enqueue the same event as
        // JobIntentService work; on older versions the event is not sent at all.
        if (!ServiceStarter.startServiceSafely(context, intent)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                FileLogger.info("[startService] failed, try JobIntentService");
                // Repeats every extra of the first intent with the same rules; an extra added
                // above must be added here too, or it is lost on this path.
                Intent jobIntent = new Intent(context, DalvenoUiJobIntentService.class);
                jobIntent.setAction("dalveno.actions.REPORT_EVENTS");
                jobIntent.putExtra("type", type);
                if (!TextUtils.isEmpty(eventName)) {
                    jobIntent.putExtra("event_id", eventName);
                }
                if (!TextUtils.isEmpty(eventKey)) {
                    jobIntent.putExtra("event_key", eventKey);
                }
                if (!TextUtils.isEmpty(eventValue)) {
                    jobIntent.putExtra("event_value", eventValue);
                }
                if (duration != null) {
                    jobIntent.putExtra("value", duration);
                }
                if (!TextUtils.isEmpty(pageName)) {
                    jobIntent.putExtra("page_name", pageName);
                }
                if (extra != null && extra.size() > 0) {
                    jobIntent.putExtra("params", extra);
                }
                DalvenoUiJobIntentService.enqueueWork(context, jobIntent);
            }
        }
    }

    /**
     * Receiving side of reportEvent: returns silently for a null context or intent, a missing type
     * or a missing event_id, and does nothing for type codes other than 1, 2 and 3.
     */
    public static void handleReportIntent(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        int type = intent.getIntExtra("type", -1);
        if (type == -1) {
            return;
        }
        if (!intent.hasExtra("event_id")) {
            return;
        }
        String eventId = intent.getStringExtra("event_id");

        if (type == 1) {
            Analytics.logEvent(context, eventId);
        } else if (type == 2) {
            String eventKey = null;
            String eventValue = null;
            if (intent.hasExtra("event_key")) {
                eventKey = intent.getStringExtra("event_key");
            }
            if (intent.hasExtra("event_value")) {
                eventValue = intent.getStringExtra("event_value");
            }
            // Type 2 needs a non-empty key; the value may be null or empty and is passed on as is.
            if (TextUtils.isEmpty(eventKey)) {
                return;
            }
            Analytics.logEventWithParam(context, eventId, eventKey, eventValue);
        } else if (type == 3) {
            // Type 3 is logged only when a duration was sent; params are optional, and a missing
            // or non-HashMap value leaves the map null.
            if (!intent.hasExtra("value")) {
                return;
            }
            Long duration = intent.getLongExtra("value", -1);
            HashMap<String, String> extra = null;
            if (intent.hasExtra("params")) {
                Serializable serializable = intent.getSerializableExtra("params");
                if (serializable instanceof HashMap) {
                    extra = (HashMap<String, String>) serializable;
                }
            }
            if (duration != null) {
                Analytics.logEventWithDurationAndMap(context, eventId, duration, extra);
            }
        }
    }

}
