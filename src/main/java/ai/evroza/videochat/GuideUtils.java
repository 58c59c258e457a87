/*
 * Decides when configured feature guides are shown, and schedules them for later otherwise.
 * Server-supplied guide items are filtered by stored show counts, optional rule expressions, a
 * daily time window, whether the user has already entered the feature and whether the feature is
 * enabled. Items that pass are shown now, either as a business message or as a local notification;
 * items that fail the timing checks go to AlarmEventManager for a later attempt. GuideShowStore
 * holds show counts and last-show times: showLocalNotification writes them and the show decisions
 * read them back. The entered state is a bit mask in user preferences, matched against each
 * function's flag, and several helpers must run off the UI thread.
 */
package ai.evroza.videochat;

import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import com.dalveno.data.entry.FunctionConfigEntry;
import com.dalveno.data.entry.GuideConfigItem;
import com.dalveno.data.entry.GuideConfigs;
import com.dalveno.ui.DalvenoSplashActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideUtils {

    /**
     * Skips items without a function id or items already shown once. Each remaining item is sent
     * now when it is in its time window, its enter state matches and its function is supported;
     * otherwise it is scheduled as an alarm.
     */
    public static void dispatchGuideEntry(final FunctionConfigEntry groupsGconfig) {
        if (groupsGconfig == null)
            return;
        GuideConfigs guideConfigs = (GuideConfigs) groupsGconfig.subConfig;
        if (guideConfigs == null || guideConfigs.items == null || guideConfigs.items.size() <= 0) {
            return;
        }
        for (GuideConfigItem item : guideConfigs.items) {
            if (item == null || TextUtils.isEmpty(item.funId)) {
                continue;
            }
            if (!shouldShowGuide(groupsGconfig.name, item)) {
                continue;
            }
            // The short-circuit order keeps the time and enter checks first, so
            // isFunctionSupported, which requires a non-UI thread and may evaluate server rules,
            // runs only when they pass.
            if (isInAllowedTime(item) && isEnterCodeMatched(item.funId, item.haveEntered) && isFunctionSupported(item.funId)) {
                BusinessMessages.sendGuideMessage(item);
            } else {
                AlarmEventManager.scheduleYcTeamGuide(item);
            }
        }

    }

    /**
     * True only for a guide never shown before (stored count 0) whose rule passes or that has no
     * rule. An empty name or a null item gives false, and a missing store counts as never shown.
     */
    public static boolean shouldShowGuide(String configName, GuideConfigItem configItem) {
        boolean needShowGuide = false;
        boolean showed = false;
        if (!TextUtils.isEmpty(configName) && configItem != null) {
            GuideShowStore guideStore = ServiceLocator.getGuideManager();
            if (guideStore != null) {
                showed = (guideStore.getShowTimes(configName, configItem.funId, configItem.stId) > 0);
            }
            Logger.info("lvy:showed:"+showed);
            if (!showed) {
                if (!TextUtils.isEmpty(configItem.rule)) {
                    RuleEvaluator evaluator = new RuleEvaluator();
                    needShowGuide = evaluator.evaluate(configItem.rule);
                } else {
                    needShowGuide = true;
                }
            }
        }
        Logger.info("lvy:need show guide 4 ycteam:" + needShowGuide);
        return needShowGuide;
    }

    /**
     * Unlike dispatchGuideEntry, an item may be shown up to its showTimes count, spaced at least
     * showInterval milliseconds apart. Each shown item is rescheduled while it still has shows
     * left.
     */
    public static void dispatchLocalGuideEntry(final FunctionConfigEntry groupsGconfig) {
        if (groupsGconfig == null)
            return;
        GuideConfigs guideConfigs = (GuideConfigs) groupsGconfig.subConfig;
        if (guideConfigs == null || guideConfigs.items == null || guideConfigs.items.size() <= 0) {
            return;
        }
        for (GuideConfigItem item : guideConfigs.items) {
            if (item == null || TextUtils.isEmpty(item.funId)) {
                continue;
            }
            //  if show not satisfy rule
            if (!shouldShowLocalGuide(groupsGconfig.name, item)) {
                continue;
            }

            GuideShowStore guideStore = ServiceLocator.getGuideManager();
            long lastShowTime = guideStore.getLastShowTime(groupsGconfig.name, item.funId);
            // For example, with showInterval 3600000 and a last show 30 minutes ago, the item is
            // only rescheduled. The same happens outside the time window.
            if (System.currentTimeMillis() - lastShowTime < item.showInterval || !isInAllowedTime(item)) {
                AlarmEventManager.scheduleLocalNotiGuide(item);
                continue;
            }
            // When the function is unsupported or the enter state differs, nothing is shown and
            // the count stays the same, but the item is still rescheduled below.
            if (isFunctionSupported(item.funId) && isEnterCodeMatched(item.funId, item.haveEntered)) {
                GuideUtils.showLocalNotification(groupsGconfig.name, item);
            }
            // This check runs again after showLocalNotification has raised the count. With
            // showTimes 3 and a count of 1, the item is shown, the count becomes 2, and since 2 <
            // 3 another alarm is set; at count 2 it is shown, reaches 3, and no alarm follows.
            if (shouldShowLocalGuide(groupsGconfig.name, item)) {
                AlarmEventManager.scheduleLocalNotiGuide(item);
            }
        }
    }

    /**
     * The stored count must be below the item's showTimes, so a showTimes of 0 or less never
     * shows. The rule, if present, must also pass.
     */
    public static boolean shouldShowLocalGuide(String configName, GuideConfigItem configItem) {
        boolean needShowGuide;
        if (TextUtils.isEmpty(configName) || configItem == null ) {
            needShowGuide = false;
        }
        else {
            GuideShowStore guideStore = ServiceLocator.getGuideManager();
            int showTimes = guideStore.getShowTimes(configName, configItem.funId, configItem.stId);
            if (showTimes < configItem.showTimes) {
                if (!TextUtils.isEmpty(configItem.rule)) {
                    RuleEvaluator evaluator = new RuleEvaluator();
                    needShowGuide = evaluator.evaluate(configItem.rule);
                } else {
                    needShowGuide = true;
                }
            } else {
                needShowGuide = false;
            }
        }
        Logger.info("lvy:need show guide 4 localNoti:" + needShowGuide);
        return needShowGuide;
    }

    /**
     * All four conditions must hold. For example, with showTimes 2, a count of 1, a showInterval
     * of 86400000 and a last show 25 hours ago, the result is true if the enter state matches and
     * the function is supported. isFunctionSupported is evaluated last and needs a non-UI thread.
     */
    public static boolean shouldShowDiscoverGuide(String configName, GuideConfigItem configItem) {
        boolean needShowGuide = false;
        int showTimes = 0;
        long lastShowTime = 0;
        if (!TextUtils.isEmpty(configName) && configItem != null) {
            GuideShowStore guideStore = ServiceLocator.getGuideManager();
            if (guideStore != null) {
                showTimes = guideStore.getShowTimes(configName, configItem.funId, configItem.stId);
                lastShowTime = guideStore.getLastShowTime(configName, configItem.funId);
            }
            Logger.info("lvy:configName:"+configName+"fun_id:"+configItem.funId+"showTime:"+showTimes+","+configItem.showTimes);
            needShowGuide = isEnterCodeMatched(configItem.funId, configItem.haveEntered) && (showTimes < configItem.showTimes) &&
                    (System.currentTimeMillis() - lastShowTime >= configItem.showInterval) && isFunctionSupported(configItem.funId) ;
        }
        Logger.info("lvy:need show guide 4 discover:" + needShowGuide);
        return needShowGuide;
    }

    /**
     * An expectedFlag of 2 matches any state, 1 matches only an entered function and 0 only a
     * function not yet entered; any other value never matches, since the entered code is always 0
     * or 1.
     */
    public static boolean isEnterCodeMatched(String functionId, int expectedFlag) {
        boolean isMatched = false;
        if (expectedFlag == 2) {
            // 2 matches either entered state
            isMatched = true;
        } else {
            int enteredCode = hasEnteredFunction(functionId) ? 1 : 0;
            Logger.info("lvy:enteredCode:"+enteredCode+",expectedEnterCode:"+expectedFlag);
            if (enteredCode == expectedFlag) {
                isMatched = true;
            }
        }
        Logger.info("lvy:isMatched:"+isMatched);
        return isMatched;
    }

    /**
     * Posts a notification that opens the splash activity with the guide's action and stId as
     * extras; FLAG_ONE_SHOT lets its pending intent fire once. It then records the show, and the
     * local-guide limits read that record.
     */
    public static void showLocalNotification(String configName, GuideConfigItem item) {
        if (item != null) {
            //send android notification
            String title = pickLocalizedText(item.titleMap);
            String description = pickLocalizedText(item.descMap);
            Intent intent = new Intent(AppContext.get(), DalvenoSplashActivity.class);
            intent.putExtra("dalveno.extra.from", "dalveno.guide_local_notification");
            intent.putExtra("action", item.action);
            intent.putExtra("st_id", item.stId);
            SessionNotifier.postCustomNotification(String.valueOf(R.id.ayo), 0, R.id.ayo, intent, title, description, description, PendingIntent.FLAG_ONE_SHOT);
            Analytics.logAlternateEventWithParam(AppContext.get(), "gConfig", "show", item.stId);
        }

        // The show count and last-show time are updated only for a non-empty config name.
        if (!TextUtils.isEmpty(configName)) {
            GuideShowStore guideStore = ServiceLocator.getGuideManager();
            if (guideStore != null) {
                guideStore.incrementShowTimes(configName, item.funId, item.stId);
                guideStore.setLastShowTime(configName, item.funId, System.currentTimeMillis());
            }
        }
    }

    /**
     * Requires a non-UI thread. "fi_chatroom" asks the chatting room manager, "fi_duobao"
     * evaluates a server rule, and every other non-empty id counts as supported.
     */
    public static boolean isFunctionSupported(String functionId) {
        if (TextUtils.isEmpty(functionId)) {
            return false;
        }
        ThreadUtils.ensureNonUiThread();
        boolean supported = false;
        if (TextUtils.isEmpty(functionId)) {
            if (DebugFlags.strict) {
                throw new IllegalArgumentException("argument is null");
            }
            return false;
        }
        switch (functionId) {
            case "fi_chatroom":
                supported = ServiceLocator.getChattingRoomManager().refreshAndCheckEnabled(true);
                break;
            case "fi_duobao": {
                // The "yc_duobao" config is JSON whose "rules" string is evaluated; an empty
                // config or JSON that fails to parse leaves the result false.
                String config = ServiceLocator.getServerConfig().getServerConfigRule("yc_duobao");
                if (!TextUtils.isEmpty(config)) {
                    try {
                        JSONObject obj = new JSONObject(config);
                        String rule = obj.optString("rules");
                        RuleEvaluator evaluator = new RuleEvaluator();
                        supported = evaluator.evaluate(rule);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            default:
                supported = true;
                break;
        }

        Logger.info("lvy:functionId:" + functionId + ",is support :" + supported);
        return supported;
    }

    /**
     * Both ends are today's times and both are inclusive, so the start must come before the end on
     * the same day: "22:00" to "02:00" matches no moment. An unparsable end gives -1, and that
     * yields false whenever the -1 is the upper bound.
     */
    public static boolean isInAllowedTime(GuideConfigItem configItem) {
        //check allow time
        long lowerBound = parseTimeOfDay(configItem.timeStart);
        long upperBound = parseTimeOfDay(configItem.timeEnd);
        long current = System.currentTimeMillis();
        boolean isAllowable4Time = false;
        if (current >= lowerBound && current <= upperBound) {
            isAllowable4Time = true;
        }
        Logger.info("lvy:lower:" + FileFormatter.formatDateTimeWithSeconds(lowerBound)
                + ",upper:" + FileFormatter.formatDateTimeWithSeconds(upperBound)
                + ",cur:" + FileFormatter.formatDateTimeWithSeconds(current)
                + ",isAllowable4Time:" + isAllowable4Time);
        return isAllowable4Time;
    }

    /**
     * Turns "HH:mm" into today at that local time with seconds zeroed; milliseconds keep the
     * current instant's value. "21:5" means 21:05. It returns -1 for an empty string, a string
     * without a colon or a split that is not exactly two parts ("21:" splits into one), and a
     * non-numeric part throws NumberFormatException.
     */
    private static long parseTimeOfDay(final String timeOfDay) {
        if (TextUtils.isEmpty(timeOfDay) || !timeOfDay.contains(":")) {
            return -1;
        }
        Calendar timeCalendar = Calendar.getInstance();
        String[] tempArray = timeOfDay.split(":");
        if (tempArray == null || tempArray.length != 2) {
            return -1;
        }
        int hourOfDay = Integer.valueOf(tempArray[0]);
        int minute = Integer.valueOf(tempArray[1]);
        timeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        timeCalendar.set(Calendar.MINUTE, minute);
        timeCalendar.set(Calendar.SECOND, 0);
        return timeCalendar.getTimeInMillis();
    }

    /**
     * Tries an exact language match first, then any key that contains or is contained in the
     * current language. For example, with "pt", the key "pt-BR" matches. If several keys match,
     * the last one visited wins, in HashMap order. The fallback is "en", and null remains
     * possible.
     */
    public static String pickLocalizedText(HashMap<String, String> multiLangHashMap) {
        if (multiLangHashMap == null || multiLangHashMap.size() == 0) {
            return null;
        }
        String currentLang = LocaleUtils.getCurrentLanguage();
        String value = multiLangHashMap.get(currentLang);
        if (TextUtils.isEmpty(value)) {
            //if null then find the best choice
            for (String key : multiLangHashMap.keySet()) {
                if (key.contains(currentLang) || currentLang.contains(key)) {
                    value = multiLangHashMap.get(key);
                }
            }
            if (TextUtils.isEmpty(value)) {
                //if still null then select en
                value = multiLangHashMap.get("en");
            }
        }
        return value;
    }

    /**
     * Returns a random moment inside the window between the two times. Example: for "20:00" to
     * "22:00", a call at 18:00 lands between 20:00 and 22:00 today, a call at 21:00 lands between
     * now and 22:00, and a call at 23:00 lands in the same window tomorrow.
     */
    public static long randomTimeBetween(String coolingTime, String lightsOff) {
        long coolingStart = GuideUtils.parseTimeOfDay(coolingTime);
        long lightsOffStart = GuideUtils.parseTimeOfDay(lightsOff);
        long nowTime = System.currentTimeMillis();

        if (nowTime < coolingStart) {
            return coolingStart + (long) ((lightsOffStart - coolingStart) * Math.random());
        } else if (nowTime > lightsOffStart) {
            return coolingStart + (long) ((lightsOffStart - coolingStart) * Math.random()) + 24 * 3600 * 1000;
        } else {
            return nowTime + (long) ((lightsOffStart - nowTime) * Math.random());
        }

    }

    /**
     * The earliest moment is the later of startTime plus span and now. The window is moved to the
     * first day whose end is no earlier than that moment, and a random time is drawn within it,
     * never before the earliest moment.
     */
    public static long randomTimeAfter(String coolingTime, String lightsOff, long startTime, long span) {
        long startTimeFinal = Math.max(startTime + span, System.currentTimeMillis());

        long coolingStart = GuideUtils.parseTimeOfDay(coolingTime);
        long lightsOffStart = GuideUtils.parseTimeOfDay(lightsOff);

        // Move the window forward by whole days until it ends no earlier than the earliest moment.
        long day = 24 * 3600 * 1000L;
        if (startTimeFinal > lightsOffStart) {
            // Ceiling division: if the earliest moment is 25 hours past today's window end, days
            // is 2, so the window moves to the day after tomorrow.
            long days = (startTimeFinal - lightsOffStart + day - 1) / day;
            coolingStart += days * day;
            lightsOffStart += days * day;
        }

        long random = (long) ((lightsOffStart - coolingStart) * Math.random());

        if (startTimeFinal < coolingStart) {
            return coolingStart + random;
        } else if (startTimeFinal > lightsOffStart) {
            return coolingStart + random + 24 * 3600 * 1000;
        } else {
            return startTimeFinal + (long) ((lightsOffStart - startTimeFinal) * Math.random());
        }

    }

    //  guide enter manager related
    public static boolean hasEnteredFunction(String functionId) {
        // Entered only when every bit of the function's flag is set in the stored mask. For
        // example, flag 4 with mask 5 is entered, but with mask 3 it is not; a flag of 0 always
        // counts as entered. Returns false without user settings.
        ThreadUtils.ensureNonUiThread();
        int functionFlag = GuideShowStore.getFunctionFlag(functionId);
        Logger.info("lvy:functionId:" + functionId + ",function flag:" + functionFlag);
        int enteredFlag = 0x0;
        UserPreferences settings = ServiceLocator.getUserSettings();
        boolean entered = false;
        if (settings != null) {
            enteredFlag = settings.getEnterFunctionFlag();
            Logger.info("lvy:functionId:" + functionId + ",enter flag:" + enteredFlag);
            entered = ((enteredFlag & functionFlag) == functionFlag);
        }
        Logger.info("lvy:functionId:" + functionId + ",entered:" + entered);
        return entered;
    }

    /**
     * Sets the function's bits in the stored mask. Returns true if they were already set,
     * otherwise the result of saving the mask; false without user settings.
     */
    public static boolean markFunctionEntered(String functionId) {
        ThreadUtils.ensureNonUiThread();
        int functionFlag = GuideShowStore.getFunctionFlag(functionId);
        int enterFlag = 0x0;
        UserPreferences settings = ServiceLocator.getUserSettings();
        boolean success = false;
        if (settings != null) {
            enterFlag = settings.getEnterFunctionFlag();
            if ((enterFlag & functionFlag) == functionFlag) {
                Logger.info("lvy:functionId:"+functionId+", have entered");
                success = true;
                //already existed
            } else {
                Logger.info("lvy:functionId:"+functionId+", mark before:"+enterFlag);
                enterFlag |= functionFlag;
                success = settings.setEnterFunctionFlag(enterFlag);
                Logger.info("lvy:functionId:"+functionId+", mark after:"+enterFlag);
            }
        }
        return success;
    }

    /**
     * Collects the items whose rule passes or that have no rule, then returns the single one or a
     * random one, drawn from a Random seeded with the current time. Returns null when nothing
     * qualifies, settings are missing or the sub-config is not GuideConfigs.
     */
    public static GuideConfigItem pickGuideItem(String configName) {
        ThreadUtils.ensureNonUiThread();
        GuideConfigItem configItem = null;
        UserPreferences settings = ServiceLocator.getUserSettings();
        if (settings != null) {
            FunctionConfigEntry groupsGconfig = settings.getServerSubConfig(configName);
            if (groupsGconfig != null
                    && groupsGconfig.subConfig != null
                    && groupsGconfig.subConfig instanceof GuideConfigs) {
                GuideConfigs guideConfigs = (GuideConfigs) groupsGconfig.subConfig;
                if (guideConfigs != null && guideConfigs.items.size() > 0) {
                    ArrayList<GuideConfigItem> allItems = guideConfigs.items;
                    ArrayList<GuideConfigItem> availableList = new ArrayList<>();
                    for (GuideConfigItem item : allItems) {
                        if (item == null) {
                            continue;
                        }
                        if (TextUtils.isEmpty(item.rule)) {
                            availableList.add(item);
                        } else {
                            RuleEvaluator evaluator = new RuleEvaluator();
                            boolean canExecute = evaluator.evaluate(item.rule);
                            if (canExecute) {
                                availableList.add(item);
                            }
                        }
                    }
                    int size = availableList.size();
                    if (size == 1) {
                        configItem = availableList.get(0);
                    } else if (size > 1) {
                        int randomIndex = new Random(System.currentTimeMillis()).nextInt(size);
                        configItem = availableList.get(randomIndex);
                    }
                }
            }
        }
        Logger.info("lvy:configName:" + configName + ",config:" + (configItem == null ? "null" : configItem.toString()));
        return configItem;
    }
}
