/*
 * Turns string-array resources whose entries are "|"-separated into ConfigItem lists, and turns a
 * code path such as "a|b|c" into a space-joined display name. Array names are resolved to resource
 * ids through getIdentifier in the app package. formatDisplayName looks up each level's label in
 * an array named by the previous code, starting from array e. parseList instead takes its labels
 * from AlarmOptionTable.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

public class ConfigListParser {

    public static class ConfigItem {

        public boolean enabled;
        public String code;
        public String label;
    }

    public static List<ConfigItem> loadByResourceName(Context context, String resourceName) {
        if (TextUtils.isEmpty(resourceName)) {
            return null;
        }
        // getIdentifier returns 0 when the package has no array of that name, which gives null.
        int resid = context.getResources().getIdentifier(resourceName, "array", context.getPackageName());
        if (resid <= 0) {
            return null;
        }
        return loadByResourceId(context, resid);
    }

    public static List<ConfigItem> loadByResourceId(Context context, int resid) {
        String[] allItems = context.getResources().getStringArray(resid);
        // Returns null for an empty array, but an empty list when every entry is skipped.
        if (allItems == null || allItems.length == 0) {
            return null;
        } else {
            List<ConfigItem> configItems = new LinkedList<ConfigItem>();
            for (int i = 0; i < allItems.length; ++i) {
                // Each entry must be "code|label|flag", and only flag 1 means enabled. Example:
                // "en|English|1" gives code en, label English, enabled true. Entries with another
                // part count or a non-numeric flag are skipped.
                String[] temp = allItems[i].split("\\|");
                if (temp.length != 3) {
                    continue;
                }
                ConfigItem configItem = new ConfigItem();
                configItem.code = temp[0];
                configItem.label = temp[1];
                try {
                    boolean isEnabled = Integer.parseInt(temp[2]) == 1;
                    configItem.enabled = isEnabled;
                } catch (Exception e) {
                    continue;
                }
                configItems.add(configItem);
            }
            return configItems;
        }
    }

    public static List<ConfigItem> parseList(Context ctx, String[] allItems) {
        if (allItems == null || allItems.length == 0) {
            return null;
        } else {
            // AlarmOptionTable.loadAll runs before the labels are looked up with findTitleByCount.
            // Null entries are skipped.
            AlarmOptionTable.loadAll(ctx);
            List<ConfigItem> configItems = new LinkedList<ConfigItem>();
            for (int i = 0; i < allItems.length; ++i) {
                if (allItems[i] != null) {
                    ConfigItem configItem = new ConfigItem();
                    configItem.label = AlarmOptionTable.findTitleByCount(ctx, allItems[i]);
                    configItem.code = allItems[i];
                    try {
                        // Parsing the constant "0" never equals 1, so every item from this method
                        // has enabled false.
                        boolean isEnabled = Integer.parseInt("0") == 1;
                        configItem.enabled = isEnabled;
                    } catch (Exception e) {
                        continue;
                    }
                    configItems.add(configItem);
                }
            }
            return configItems;
        }
    }

    private static String[] resolveArray(Context context, String config) {
        if (TextUtils.isEmpty(config)) {
            return null;
        }

        int resid = context.getResources().getIdentifier(config, "array", context.getPackageName());
        // A name with no matching array gives null, which findLabel treats as not found.
        if (resid <= 0) {
            return null;
        }
        return getStringArray2(context, resid);
    }

    private static String[] getStringArray2(Context context, int resid) {
        return context.getResources().getStringArray(resid);
    }

    /**
     * Example: "x|y" gives the label of x from array e, a space, then the label of y from the
     * array named x. A missing label at any level makes the whole result null.
     */
    public static String formatDisplayName(Context context, String dataHierarchy) {
        if (TextUtils.isEmpty(dataHierarchy)) {
            return null;
        }
        String[] tokens = dataHierarchy.split("\\|");
        if (tokens == null || tokens.length == 0) {
            return null;
        }
        String result = null;
        String d1 = findLabel(tokens[0], getStringArray2(context, R.array.e));
        if (TextUtils.isEmpty(d1)) {
            return null;
        }
        result = d1;
        if (tokens.length == 1) {
            return result;
        }
        String d2 = findLabel(tokens[1], resolveArray(context, tokens[0]));
        if (TextUtils.isEmpty(d2)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(d1);
        sb.append(" ");
        sb.append(d2);
        if (tokens.length == 2) {
            return sb.toString();
        }
        String d3 = findLabel(tokens[2], resolveArray(context, tokens[1]));
        if (TextUtils.isEmpty(d3)) {
            return null;
        }
        sb.append(" ");
        sb.append(d3);
        return sb.toString();
    }

    private static String findLabel(String code, String[] allItems) {
        if (TextUtils.isEmpty(code) || allItems == null || allItems.length == 0) {
            return null;
        }
        String labels = null;
        for (int i = 0; i < allItems.length; ++i) {
            // Matching is by prefix, and the first entry starting with the code wins. Its second
            // "|"-separated field is returned.
            if (allItems[i].startsWith(code)) {
                labels = allItems[i].split("\\|")[1];
                break;
            }
        }
        return labels;
    }
}
