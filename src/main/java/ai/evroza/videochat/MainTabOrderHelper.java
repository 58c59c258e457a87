/*
 * Works out the main tab order from a server rule, a saved local order and a saved current order,
 * all kept in AppSettings. loadMainTabs parses the server JSON, picks the first matching rule
 * entry and filters it down to known tags, falling back to four default tags. getMainTabs compares
 * the saved local order with the server result and, when they differ, broadcasts a change event
 * and prefers the saved current order. saveCurrentOrder and loadCurrentTabOrder round-trip a tag
 * list through a "|"-joined string. The loading and saving paths call
 * ThreadUtils.ensureNonUiThread, so callers must run them off the UI thread.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainTabOrderHelper
{
    /**
     * Expects JSON shaped as {"mainTabOrder":[{"rule":...,"order":[...]},...]}. An empty or
     * unparsable string, or a missing or empty array, returns the four defaults.
     */
    public static CircularDeque<String> loadMainTabs()
    {
        ThreadUtils.ensureNonUiThread();
        
        // Default tab order
        CircularDeque<String> defaultTabs = new CircularDeque<>();
        defaultTabs.add("evbenex");
        defaultTabs.add("calls");
        defaultTabs.add("discover");
        defaultTabs.add("me");
        
        // Read tab order configuration
        String configString = UserDataManager.getUserSettings().getServerConfigRule("yc_main_tab_order");
        if (DebugFlags.enabled)
        {
            FileLogger.info("main tab configuration = " + configString);
        }
        
        JSONObject tabConfig = null;
        try
        {
            if (!TextUtils.isEmpty(configString))
            {
                tabConfig = new JSONObject(configString);
            }
        }
        catch (JSONException jException)
        {
            // Ignore parse error, use default configuration
        }
        
        // Return default configuration if parse failed
        if (tabConfig == null)
        {
            return defaultTabs;
        }
        
        JSONArray orderArray = tabConfig.optJSONArray("mainTabOrder");
        if ((orderArray == null) || (orderArray.length() == 0))
        {
            return defaultTabs;
        }
        
        CircularDeque<String> parsedOrder = null;
        RuleEvaluator ruleEvaluator = new RuleEvaluator();
        
        // The first entry whose rule is empty or evaluates true wins, and later entries are never
        // tried. Entries that are not objects are skipped, and if none matches, parsedOrder stays
        // null and the defaults are returned.
        for (int i = 0; i < orderArray.length(); i++)
        {
            JSONObject ruleConfig = orderArray.optJSONObject(i);
            if (ruleConfig == null)
            {
                continue;
            }

            String rulesString = ruleConfig.optString("rule");
            if ((TextUtils.isEmpty(rulesString)) || (ruleEvaluator.evaluate(rulesString)))
            {
                // A matching entry without an "order" array yields an empty deque, which falls
                // back to the defaults below. The break means no later entry is tried instead.
                parsedOrder = parseOrder(ruleConfig.optJSONArray("order"));
                break;
            }
        }
        
        // Validate and filter parsed order
        if ((parsedOrder == null) || (parsedOrder.isEmpty()))
        {
            return defaultTabs;
        }
        
        // Keeps only known tags (the default four and asset), drops duplicates and preserves
        // order. For example, [me, calls, me, x] gives [me, calls]. The result may have fewer than four tabs; if none remain, the defaults are used.
        CircularDeque<String> validatedTabs = new CircularDeque<>();
        int orderSize = parsedOrder.size();
        for (int i = 0; i < orderSize; i++)
        {
            String tabTag = parsedOrder.get(i);
            if ((defaultTabs.contains(tabTag) || "asset".equals(tabTag)) && !validatedTabs.contains(tabTag))
            {
                validatedTabs.add(tabTag);
            }
        }
        
        if (validatedTabs.isEmpty())
        {
            return defaultTabs;
        }
        
        return validatedTabs;
    }

    /**
     * Keeps every element as text: non-strings go through String.valueOf, so 3 becomes "3" and a
     * JSON null becomes "null". The known-tag filter in loadMainTabs drops such values later.
     */
    private static CircularDeque<String> parseOrder(JSONArray orderArray)
    {
        CircularDeque<String> orderList = new CircularDeque<>();
        if (orderArray != null)
        {
            for (int j = 0; j < orderArray.length(); j++)
            {
                Object itemObj = orderArray.opt(j);
                String tabTag = null;
                if (itemObj instanceof String)
                {
                    tabTag = (String) itemObj;
                }
                else
                {
                    tabTag = String.valueOf(itemObj);
                }
                orderList.add(tabTag);
                if (DebugFlags.enabled)
                {
                    FileLogger.info("main order item : " + tabTag);
                }

            }
        }
        return orderList;
    }

    /**
     * Joins tags with "|" and no trailing separator: [me, calls] gives "me|calls", one tag gives
     * just that tag, and an empty list gives "".
     */
    public static String parseOrdersToString(CircularDeque<String> tabList)
    {
        String result = "";
        int tabSize = tabList.size();
        if ((tabList != null) && (tabSize > 0))
        {
            for (int j = 0; j < tabSize; j++)
            {
                String tabTag = tabList.get(j);
                if (j == tabSize - 1)
                {
                    result = result.concat(tabTag);
                }
                else
                {
                    result = result.concat(tabTag).concat("|");
                }
            }
        }
        if (DebugFlags.enabled)
        {
            FileLogger.info("parseOrdersToString = " + result);
        }
        return result;
    }

    /**
     * Reads the saved local order, which is separate from the current order written by
     * saveCurrentOrder. Returns null when there is no settings object.
     */
    private static CircularDeque<String> loadLocalTabOrder()
    {
        ThreadUtils.ensureNonUiThread();
        AppSettings userSettings = UserDataManager.getUserSettings();
        if (userSettings != null)
        {
            CircularDeque<String> localDefaultOrder = parseOrderString(userSettings.getMainTabOrderString());
            return localDefaultOrder;
        }
        return null;
    }

    /**
     * Reverses parseOrdersToString: "me|calls" gives [me, calls], a string without "|" gives one
     * element, and null or empty gives an empty deque. String.split drops trailing empty pieces,
     * so "me|" gives [me].
     */
    private static CircularDeque<String> parseOrderString(String orderString)
    {
        CircularDeque<String> orderList = new CircularDeque<>();
        if (!TextUtils.isEmpty(orderString))
        {
            if (orderString.contains("|"))
            {
                String[] orderArray = orderString.split("\\|");
                for (String tabTag : orderArray)
                {
                    orderList.add(tabTag);
                    if (DebugFlags.enabled)
                    {
                        FileLogger.info("main order item : " + tabTag);
                    }
                }
            }
            else
            {
                orderList.add(orderString);
            }

        }
        return orderList;
    }

    /**
     * If the saved local order is empty, the server order is returned with no event. Otherwise the
     * local order is kept unless the two orders differ.
     */
    static CircularDeque<String> getMainTabs()
    {
        CircularDeque<String> localTabList = loadLocalTabOrder();
        CircularDeque<String> serverTabList = loadMainTabs();
        CircularDeque<String> currentTabList = loadCurrentTabOrder();
        if (DebugFlags.enabled)
        {
            FileLogger.info("main tab localTabs = " + localTabList.toString());
            FileLogger.info("main tab configTabs = " + serverTabList.toString());
        }
        if ((localTabList == null) || (localTabList.size() == 0))
        {
            localTabList = serverTabList;
            return localTabList;
        }
        int localTabSize = localTabList.size();
        int serverTabSize = serverTabList.size();

        int i = 0;
        boolean isChanged = true;
        // Orders count as unchanged only when they have the same size and match at every position.
        // For example, local [evbenex, calls, discover, me] against server [calls, evbenex,
        // discover, me] breaks at i = 0 and counts as changed. Different sizes count as changed
        // without any loop.
        if (localTabSize == serverTabSize)
        {
            while (i < localTabList.size())
            {
                String localTag = localTabList.get(i);
                String configTag = serverTabList.get(i);
                if (!localTag.equals(configTag))
                {
                    break;
                }
                i++;
            }
            // Unchanged only when every tag matched
            isChanged = i < localTabList.size();
        }
        // On a change, the event is broadcast first. The saved current order is then returned if
        // it is non-empty, otherwise the local order; the server order is not returned on this
        // path.
        if (isChanged)
        {
            BroadcastHelper.notifyEvent("EVENT_SOURCE_MAIN_ORDER_CHANGE_NOTIFY");
            if ((currentTabList != null) && (currentTabList.size() > 0))
            {
                return currentTabList;
            }
            return localTabList;
        }
        return localTabList;
    }

    /**
     * Persists the order as a "|"-joined string, which loadCurrentTabOrder reads back in
     * getMainTabs.
     */
    static void saveCurrentOrder(CircularDeque<String> orderList)
    {
        ThreadUtils.ensureNonUiThread();

        String orderString = parseOrdersToString(orderList);
        String currentOrder = orderString;
        if (DebugFlags.enabled)
        {
            FileLogger.info("main tab current order = " + currentOrder);
        }
        AppSettings userSettings = UserDataManager.getUserSettings();
        if (userSettings != null)
        {
            userSettings.setMainCurrentTabOrderString(currentOrder);
        }
    }

    /**
     * Returns null only when no settings object exists; an unset string gives an empty deque.
     */
    private static CircularDeque<String> loadCurrentTabOrder()
    {
        ThreadUtils.ensureNonUiThread();
        AppSettings userSettings = UserDataManager.getUserSettings();
        if (userSettings != null)
        {
            String settingOrder = userSettings.getMainCurrentTabOrderString();
            CircularDeque<String> currentOrder = parseOrderString(settingOrder);
            return currentOrder;
        }
        return null;
    }
}
