package ai.evroza.videochat;

import android.os.Build;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Evaluates the server's targeting rules. A rule is a JSON object whose keys name factors and
 * whose values are conditions, all of which must hold; a JSON array of rules holds when any of
 * them does. A condition is a value (equal), an array (one of), or an object with "in", "not_in",
 * "eq", "ne", "min" and "max". Factors are the device's (country, lang, version, sdk, channel,
 * model, brand) plus those the caller adds; a factor without a value fails its condition.
 */
public class RuleEvaluator {

    private final HashMap<String, RuleFactors.Factor> factors = new HashMap<String, RuleFactors.Factor>();
    private final boolean deviceFactors;

    public RuleEvaluator() {
        this(true);
    }

    /** With deviceFactors false only the factors the caller adds are known. */
    public RuleEvaluator(boolean deviceFactors) {
        this.deviceFactors = deviceFactors;
    }

    public void addFactor(String name, RuleFactors.Factor factor) {
        factors.put(name, factor);
    }

    public void registerFactor(String name, RuleFactors.Factor factor) {
        addFactor(name, factor);
    }

    public boolean evaluate(String rules) {
        if (TextUtils.isEmpty(rules) || rules.trim().isEmpty()) {
            return true;
        }
        try {
            String text = rules.trim();
            if (text.startsWith("[")) {
                return evaluate(new JSONArray(text));
            }
            return evaluate(new JSONObject(text));
        } catch (JSONException e) {
            FileLogger.info("bad rule: " + rules);
            return false;
        }
    }

    public boolean evaluate(JSONArray rules) {
        if (rules == null || rules.length() == 0) {
            return true;
        }
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (rule != null && evaluate(rule)) {
                return true;
            }
        }
        return false;
    }

    public boolean evaluate(JSONObject rule) {
        if (rule == null) {
            return true;
        }
        Iterator<String> keys = rule.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            if (!matches(valueOf(name), rule.opt(name))) {
                return false;
            }
        }
        return true;
    }

    private Object valueOf(String name) {
        RuleFactors.Factor factor = factors.get(name);
        if (factor != null) {
            Object v = factor.getValue();
            return factor.getValueType() == 2 && v != null ? toNumber(v) : v;
        }
        if (!deviceFactors) {
            return null;
        }
        switch (name) {
            case "country":
            case "region":
                return DeviceInfo.getRegion();
            case "lang":
            case "language":
                return LocaleHelper.getPreferredLanguage();
            case "version":
            case "versionCode":
                return (double) PackageHelper.getVersionCode();
            case "versionName":
                return PackageHelper.getVersionName();
            case "sdk":
            case "os":
                return (double) Build.VERSION.SDK_INT;
            case "channel":
                return DeviceId.getChannel();
            case "model":
                return Build.MODEL;
            case "brand":
                return Build.MANUFACTURER;
            default:
                return null;
        }
    }

    private boolean matches(Object value, Object condition) {
        if (condition instanceof JSONArray) {
            JSONArray options = (JSONArray) condition;
            for (int i = 0; i < options.length(); i++) {
                if (matches(value, options.opt(i))) {
                    return true;
                }
            }
            return false;
        }
        if (condition instanceof JSONObject) {
            JSONObject c = (JSONObject) condition;
            if (c.has("in") && !matches(value, c.opt("in"))) {
                return false;
            }
            if (c.has("$in") && !matches(value, c.opt("$in"))) {
                return false;
            }
            if (c.has("not_in") && value != null && matches(value, c.opt("not_in"))) {
                return false;
            }
            if (c.has("eq") && !matches(value, c.opt("eq"))) {
                return false;
            }
            if (c.has("ne") && value != null && matches(value, c.opt("ne"))) {
                return false;
            }
            Double n = toNumber(value);
            if (c.has("min") && (n == null || n < c.optDouble("min"))) {
                return false;
            }
            if (c.has("max") && (n == null || n > c.optDouble("max"))) {
                return false;
            }
            return value != null;
        }
        if (value == null || condition == null || condition == JSONObject.NULL) {
            return false;
        }
        Double a = toNumber(value);
        Double b = toNumber(condition);
        if (a != null && b != null) {
            return a.doubleValue() == b.doubleValue();
        }
        return value.toString().toLowerCase(Locale.US).equals(condition.toString().toLowerCase(Locale.US));
    }

    private static Double toNumber(Object v) {
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v != null) {
            try {
                return Double.parseDouble(v.toString().trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }
}
