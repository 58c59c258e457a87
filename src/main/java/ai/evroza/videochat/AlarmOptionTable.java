/*
 * Reads alarm options from the string array resource h, where each item holds five fields
 * separated by '|': code, title, subtitle, count and extra. loadAll turns usable items into Option
 * objects. The two lookups scan the same array and return the title of the first item whose code
 * or count text matches. Every method reparses the array on each call, and returns an empty list
 * or empty string when the context or its resources are missing.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * load alarm options
 */
public class AlarmOptionTable {

    /**
     * Load all options from string array
     */
    public static List<Option> loadAll(Context context) {
        List<Option> options = new ArrayList<>();
        Resources resources = context == null ? null : context.getResources();
        if (resources == null) return options;

        String[] optionArray = resources.getStringArray(R.array.h);
        if (optionArray != null && optionArray.length > 0) {
            for (int i = 0; i < optionArray.length; ++i) {
                // The pipe is escaped because split takes a regex. Trailing empty fields are
                // dropped, so "a|T|S|3|" yields four parts and that item is skipped.
                String[] parts = optionArray[i].split("\\|");
                // Only items with a positive count are kept; a count that is not an integer throws
                // NumberFormatException out of loadAll.
                if (parts != null && parts.length == 5 && Integer.parseInt(parts[3]) > 0) {
                    Option option = new Option();
                    option.code = parts[0];
                    option.title = parts[1];
                    option.subtitle = parts[2];
                    option.count = parts[3];
                    option.extra = parts[4];

                    options.add(option);
                }
            }
        }

        return options;
    }

    /**
     * Find option title by code
     */
    public static String findTitleByCode(Context context, String code) {
        if (TextUtils.isEmpty(code)) return "";
        Resources resources = context == null ? null : context.getResources();
        if (resources == null) return "";

        String[] optionArray = resources.getStringArray(R.array.h);
        if (optionArray != null && optionArray.length > 0) {
            for (int i = 0; i < optionArray.length; ++i) {
                String[] parts = optionArray[i].split("\\|");
                // Unlike loadAll, this check ignores the count, so items with a count of 0 can
                // still match.
                if (parts != null && parts.length == 5) {
                    if (code.equals(parts[0])) {
                        return parts[1];
                    }
                }
            }
        }

        return "";
    }

    /**
     * Find option title by count
     */
    public static String findTitleByCount(Context context, String count) {
        if (TextUtils.isEmpty(count)) return "";
        Resources resources = context == null ? null : context.getResources();
        if (resources == null) return "";

        String[] optionArray = resources.getStringArray(R.array.h);
        if (optionArray != null && optionArray.length > 0) {
            for (int i = 0; i < optionArray.length; ++i) {
                String[] parts = optionArray[i].split("\\|");
                if (parts != null && parts.length == 5) {
                    // Counts are compared as text, so "3" does not match a stored "03".
                    if (count.equals(parts[3])) {
                        return parts[1];
                    }
                }
            }
        }

        return "";
    }

    /**
     * Alarm Option
     */
    public static class Option {
        public String code;

        public String title;

        public String subtitle;

        public String count;

        public String extra;
    }
}
