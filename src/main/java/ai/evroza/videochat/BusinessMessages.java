/*
 * Builds outgoing chat messages (contact cards, name cards and alarms) from the logged-in account
 * and hands them to MessageSender. It also adds local messages from the team account or from guide
 * configuration straight into the chat store. It also runs a gated flow for one-off business
 * messages keyed by a string id. joinBusinessQueueWithExtras checks a per-version sent flag on a
 * worker thread and starts DalvenoUiService with the id and a need-send flag. handleBusinessIntent
 * reads those two extras and decides whether to mark the id sent or park it in a pipe-separated
 * waiting queue kept in AppSettings. While the team welcome or the release note is not yet marked
 * sent, other ids wait in that queue, and handling the release note replays every parked intent.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalveno.data.entry.GuideConfigItem;
import com.dalveno.library.entry.AlarmEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.NameCardEntry;
import com.dalveno.library.entry.TextAbstractEntry;
import com.dalveno.library.entry.VCardEntry;
import com.dalveno.svc.DalvenoUiJobIntentService;
import com.dalveno.svc.DalvenoUiService;

import java.util.HashSet;
import java.util.UUID;

/**
 * <b>说明：</b> 业务消息发送和判断.
 */
public class BusinessMessages {

    /**
     * Returns null when the id is empty, the contact manager is absent or no contact matches;
     * otherwise copies the contact's name, account, ycid and phone number into a new VCardEntry.
     */
    public static VCardEntry loadVCard(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        ContactManager contactManager = UserDataManager.getContactManager();
        if (contactManager == null) {
            return null;
        }
        ContactEntry contactEntry = contactManager.getContact(userId);
        if (contactEntry != null) {
            VCardEntry vCardEntry = new VCardEntry();
            vCardEntry.version = vCardEntry.getVersion();
            vCardEntry.nickname = contactEntry.name;
            vCardEntry.hid = contactEntry.account;
            vCardEntry.accountId = contactEntry.ycid;
            vCardEntry.phoneNumber = contactEntry.phoneNumber;
            return vCardEntry;
        }
        return null;
    }

    /**
     * Sends userId's contact card to recvId. It returns false before building a message if either
     * id is empty, the contact cannot be loaded or there is no login entry; otherwise it returns
     * MessageSender's result.
     */
    public static boolean sendVCard(String recvId, String userId) {
        if (TextUtils.isEmpty(recvId) || TextUtils.isEmpty(userId)) {
            return false;
        }

        VCardEntry vCardEntry = loadVCard(userId);
        if (vCardEntry == null) {
            return false;
        }

        UserProfileManager userProfileManager = UserDataManager.getAccountManager();
        if (userProfileManager == null) {
            return false;
        }
        LoginEntry loginEntry = userProfileManager.getLoginEntry();
        if (loginEntry == null) {
            return false;
        }

        MessageEntry messageEntry = new MessageEntry();
        messageEntry.uuid = UUID.randomUUID().toString();
        messageEntry.type = 10;
        messageEntry.mimeType = "text/vcard";
        messageEntry.senderHid = loginEntry.hid;
        messageEntry.timestamp = System.currentTimeMillis();
        // The body carries the serialized vCard text, while the vCard field below keeps the object
        // it came from.
        messageEntry.body = vCardEntry.toVCard();
        messageEntry.subType = 1;
        messageEntry.direction = 5;
        // senderId is given the recipient id recvId; the logged-in account goes into senderHid
        // above.
        messageEntry.senderId = recvId;
        messageEntry.vCard = vCardEntry;
        return MessageSender.getInstance().sendMessage(messageEntry);
    }

    /**
     * 发送名片消息.
     *
     * @param contactName 名字.
     * @param phoneNumber 电话.
     * @param recvId      发送对象id.
     */
    public static boolean sendNameCard(String recvId, String contactName, String phoneNumber) {
        // A null contactName is tolerated and becomes an empty string, but an empty phoneNumber
        // rejects the card.
        if (TextUtils.isEmpty(recvId) || TextUtils.isEmpty(phoneNumber)) {
            return false;
        }

        if (contactName == null) {
            contactName = "";
        }

        // The card is built before the login check, so it is discarded when no login entry exists.
        NameCardEntry nameCardEntry = new NameCardEntry();
        nameCardEntry.version = nameCardEntry.getVersion();
        nameCardEntry.cardType = 1;
        nameCardEntry.contactName = contactName;
        nameCardEntry.phoneNumber = phoneNumber;
        // hid is left blank because the card comes from a raw name and phone number, not from a
        // stored contact.
        nameCardEntry.hid = "";
        UserProfileManager userProfileManager = UserDataManager.getAccountManager();
        if (userProfileManager == null) {
            return false;
        }
        LoginEntry loginEntry = userProfileManager.getLoginEntry();
        if (loginEntry == null) {
            return false;
        }

        MessageEntry messageEntry = new MessageEntry();
        messageEntry.uuid = UUID.randomUUID().toString();
        messageEntry.type = 24;
        messageEntry.mimeType = "text/namecard";
        messageEntry.senderHid = loginEntry.hid;
        messageEntry.timestamp = System.currentTimeMillis();
        messageEntry.body = nameCardEntry.toVCard();
        messageEntry.subType = 1;
        messageEntry.direction = 5;
        messageEntry.senderId = recvId;
        messageEntry.nameCard = nameCardEntry;
        return MessageSender.getInstance().sendMessage(messageEntry);
    }

    /**
     * 发送提醒/闹钟消息.
     *
     * @param recvId 发送对象id.
     */
    public static boolean sendAlarm(String recvId, AlarmEntry alarmEntry) {
        if (TextUtils.isEmpty(recvId) || alarmEntry == null) {
            return false;
        }

        UserProfileManager userProfileManager = UserDataManager.getAccountManager();
        if (userProfileManager == null) {
            return false;
        }
        LoginEntry loginEntry = userProfileManager.getLoginEntry();
        if (loginEntry == null) {
            return false;
        }

        // If the alarm is already stored locally, the stored enabled flag and calendar fields
        // replace the caller's values before sending.
        AlarmEntry storedAlarmEntry = UserDataManager.getCalendarAlarmManager().getAlarmById(alarmEntry.id);
        if (storedAlarmEntry != null) {
            alarmEntry.enabled = storedAlarmEntry.enabled;
            alarmEntry.calendarName = storedAlarmEntry.calendarName;
            alarmEntry.calendarKey = storedAlarmEntry.calendarKey;
        }

        MessageEntry messageEntry = new MessageEntry();
        messageEntry.uuid = UUID.randomUUID().toString();
        messageEntry.type = 12;
        messageEntry.mimeType = "application/alarm";
        messageEntry.senderHid = loginEntry.hid;
        messageEntry.timestamp = System.currentTimeMillis();
        // The body is the JSON taken at this point. The title, remark and enabled changes below
        // reach only the alarm object, the local store and the reminder handler.
        messageEntry.body = alarmEntry.toJson().toString();
        messageEntry.subType = 1;
        messageEntry.direction = 5;
        messageEntry.senderId = recvId;
        // messageEntry.alarm is the caller's own alarmEntry, so the title, remark and enabled
        // changes below are visible to the caller too.
        messageEntry.alarm = alarmEntry;
        // 在alarm的title中记录发送者，remark记录接收者
        messageEntry.alarm.title = messageEntry.senderHid;
        messageEntry.alarm.remark = messageEntry.senderId;
        // 把DELETE状态消息的alarm enable修改成false
        if ("REMINDER_DELETED".equals(messageEntry.alarm.state)) {
            messageEntry.alarm.enabled = false;
        }
        // The local alarm is updated and the reminder change handled before sending, so both
        // happen even when sendMessage returns false.
        UserDataManager.getCalendarAlarmManager().updateAlarm(messageEntry.alarm);
        AlarmEventManager.handleReminderChange(messageEntry.alarm);
        return MessageSender.getInstance().sendMessage(messageEntry);
    }

    /**
     * 加入商务消息队列.
     *
     * @param id   消息id.
     * @param flag 是否需要发送
     */
    public static void joinBusinessQueue(final String id, final boolean flag) {
        // Same as joinBusinessQueueWithExtras with no extra bundle.
        joinBusinessQueueWithExtras(id, flag, null);
    }

    /**
     * 加入商务消息队列.
     *
     * @param id   消息id.
     * @param flag 是否需要发送
     */
    public static void joinBusinessQueueWithExtras(final String id, final boolean flag, final Bundle extras) {
        // Returns at once; the sent-flag check and the service start run later on
        // ThreadDispatcher.
        if (DebugFlags.enabled) {
            FileLogger.info("Join business message queue : " + id + " ,need send : " + flag);
        }
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                AppSettings appSettings = UserDataManager.getUserSettings();
                if (appSettings == null) {
                    return;
                }

                // 消息是否被发送
                boolean dup = appSettings.isBusinessMsgSent(id);
                // 每次升级版本会重置这条消息
                if (!appSettings.isBusinessMsgVersion(id, "" + PackageHelper.getVersionCode())) {
                    // A version mismatch lets the id through again. For example, an id marked sent
                    // under version code 100 reaches the service once more after the app moves to
                    // 101, and 101 is then recorded for it.
                    dup = false;
                    appSettings.setBusinessMsgVersion(id, "" + PackageHelper.getVersionCode(), true);
                }
                if (DebugFlags.enabled) {
                    FileLogger.info("Join business message queue : " + id
                            + " ,need send : " + flag + " ,has send : " + dup);
                }

                // 加入新的消息，调用业务消息发送
                if (!dup) {
                    // flag is not acted on here; it travels as an extra for handleBusinessIntent
                    // to interpret.
                    Context context = AppContext.getContext();
                    Intent intent = new Intent(context, DalvenoUiService.class);
                    intent.setAction("dalveno.actions.ACTION_SEND_BUSINESS_MESSAGE");
                    intent.putExtra("evbenex.business_msg_ID", id);
                    intent.putExtra("evbenex.business_msg_need_send", flag);
                    if (extras != null) {
                        intent.putExtras(extras);
                    }
                    // If starting DalvenoUiService fails, API 26 and later retry through
                    // DalvenoUiJobIntentService. On older versions the request is dropped.
                    if (ServiceStarter.startServiceSafely(context, intent)) {
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        FileLogger.info("[startService] failed, try JobIntentService");
                        intent = new Intent(context, DalvenoUiJobIntentService.class);
                        intent.setAction("dalveno.actions.ACTION_SEND_BUSINESS_MESSAGE");
                        intent.putExtra("evbenex.business_msg_ID", id);
                        intent.putExtra("evbenex.business_msg_need_send", flag);
                        if (extras != null) {
                            intent.putExtras(extras);
                        }
                        DalvenoUiJobIntentService.enqueueWork(context, intent);
                    }
                }
            }
        });
    }

    /**
     * 处理商务intent.
     */
    public static void handleBusinessIntent(Intent intent) {
        // A missing need-send extra counts as false; an empty id ends handling before any settings
        // are read.
        String id = intent.getStringExtra("evbenex.business_msg_ID");
        boolean flag = intent.getBooleanExtra("evbenex.business_msg_need_send", false);
        if (TextUtils.isEmpty(id)) {
            return;
        }

        AppSettings appSettings = UserDataManager.getUserSettings();
        if (appSettings == null) {
            return;
        }

        UserProfileManager userProfileManager = UserDataManager.getAccountManager();
        LoginEntry loginEntry = userProfileManager == null ? null : userProfileManager.getLoginEntry();
        // Nothing is handled until the account is logged in.
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return;
        }

        if (DebugFlags.enabled) {
            FileLogger.info("Send business message : " + id + " ,needSend : " + flag);
        }

        // The id is taken out of the waiting queue before any branch runs. A replayed intent is
        // therefore no longer queued, and enqueueBusinessMessage can park it again if it is still
        // gated.
        enqueueOrDequeue(appSettings, id);

        // 首先判断反馈的系统消息
        if ("evbenex_msgid_feedback_welcome_msg".equals(id)) {
            if (flag) {
                if (!appSettings.isBusinessMsgSent("evbenex_msgid_feedback_welcome_msg")) {
                    // With isWelcomeEligible returning true, the id is only flagged as sent; this
                    // branch builds no message.
                    if (isWelcomeEligible()) {
                        appSettings.setBusinessMsgSent("evbenex_msgid_feedback_welcome_msg", true);
                    } else {
                        enqueueBusinessMessage(appSettings, id, intent);
                    }
                }
            }
            // 不需要发送时只记录标志
            else if (!appSettings.isBusinessMsgSent("evbenex_msgid_feedback_welcome_msg")) {
                appSettings.setBusinessMsgSent("evbenex_msgid_feedback_welcome_msg", true);
            }
        }
        // 然后是团队系统消息
        else if ("evbenex_msgid_team_welcome_msg".equals(id)) {
            // When flag is false the sent flag is set first, so the block below is skipped and no
            // welcome text is added.
            if (!flag) {
                if (!appSettings.isBusinessMsgSent("evbenex_msgid_team_welcome_msg")) {
                    appSettings.setBusinessMsgSent("evbenex_msgid_team_welcome_msg", true);
                }
            }
            if (!appSettings.isBusinessMsgSent("evbenex_msgid_team_welcome_msg")) {
                // The welcome text is added to the team chat at most once, because the flag is set
                // right after it.
                addTeamText(AppContext.getContext().getString(R.string.team_welcome_msg));
                appSettings.setBusinessMsgSent("evbenex_msgid_team_welcome_msg", true);
            }
            // 版本
            String versionName = PackageHelper.getVersionName();
            boolean isUpgrade = false;
            // The release note gets need-send true only when the version name starts with "4.0"
            // and the global config reports an upgrade from an older version; otherwise it is
            // joined with false and only flagged.
            if (versionName != null && versionName.startsWith("4.0")) {
                // 是否是由旧版本升级.
                isUpgrade = UserDataManager.getGlobalConfig().isOldVersionUpgraded();
            }
            if (DebugFlags.enabled) {
                FileLogger.info("Version name : " + PackageHelper.getVersionName() + " , 4.0 = " + (versionName != null && versionName.startsWith("4.0")) + " ,is old version upgraded : " + UserDataManager.getGlobalConfig().isOldVersionUpgraded());
            }
            // This goes through the asynchronous queue and service, so the release note is handled
            // by a later call, not inside this one.
            joinBusinessQueue("evbenex_msgid_release_note_msg_v4.0&ver=1", isUpgrade);
        } else if (!appSettings.isBusinessMsgSent("evbenex_msgid_team_welcome_msg")) {
            // 如果团队消息没有发送，其他消息(包括release note消息)都被放置在队列后面
            if (flag) {
                // For example, with the team welcome unsent, id "x" with flag true is parked
                // together with its intent for replay, while "x" with flag false is just flagged
                // as sent.
                enqueueBusinessMessage(appSettings, id, intent);
            } else {
                if (!appSettings.isBusinessMsgSent(id)) {
                    appSettings.setBusinessMsgSent(id, true);
                }
            }
        }
        // 判断4.0的版本release note
        else if ("evbenex_msgid_release_note_msg_v4.0&ver=1".equals(id)) {
            if (flag) {
                if (!appSettings.isBusinessMsgSent("evbenex_msgid_release_note_msg_v4.0&ver=1")) {
                    if (isReleaseNoteEligible()) {
                        // isReleaseNoteEligible returns true, so a release note handled with flag
                        // true is flagged as sent here.
                        appSettings.setBusinessMsgSent("evbenex_msgid_release_note_msg_v4.0&ver=1", true);
                    } else {
                        enqueueBusinessMessage(appSettings, id, intent);
                    }
                }
            }
            // 不需要发送时只记录标志
            else if (!appSettings.isBusinessMsgSent("evbenex_msgid_release_note_msg_v4.0&ver=1")) {
                appSettings.setBusinessMsgSent("evbenex_msgid_release_note_msg_v4.0&ver=1", true);
            }
            // The release note is flagged as sent on each path above, so replayed ids other than
            // the team and feedback welcomes reach no branch that parks them again. They are only
            // removed from the queue.
            sendQueuedMessages(appSettings);
        } else if (!appSettings.isBusinessMsgSent("evbenex_msgid_release_note_msg_v4.0&ver=1")) {
            // 如果release note没有发，需要发送的消息被放到队列后面
            if (flag) {
                // Same parking rule as above, applied while the release note is still unflagged.
                enqueueBusinessMessage(appSettings, id, intent);
            } else {
                if (!appSettings.isBusinessMsgSent(id)) {
                    appSettings.setBusinessMsgSent(id, true);
                }
            }
        }
    }

    /**
     * 发送到队列内的消息.
     */
    private static void sendQueuedMessages(final AppSettings appSettings) {
        // The loop walks a set built before it starts, so the queue rewrites done by each nested
        // handleBusinessIntent call do not change what it iterates; replay order follows HashSet
        // iteration, not queue order.
        for (String bizID : getWaitingQueue(appSettings)) {
            handleBusinessIntent(appSettings.getBusinessMsgWaitingQueueExtra(bizID));
        }
    }

    /**
     * 得到等待队列.
     */
    private static HashSet<String> getWaitingQueue(final AppSettings appSettings) {
        // Never returns null; an empty or missing queue gives an empty set.
        HashSet<String> idSet = new HashSet<String>();
        String queue = appSettings.getBusinessMsgWaitingQueue();
        if (TextUtils.isEmpty(queue)) {
            return idSet;
        }
        // split takes a regex, so the pipe is escaped to split on the literal character.
        // Duplicates collapse, so "a|b|a" yields {a, b}.
        String[] ids = queue.split("\\|");
        if (ids == null || ids.length == 0) {
            return idSet;
        }
        for (String id : ids) {
            idSet.add(id);
        }
        return idSet;
    }

    /**
     * 加入等待队列.
     */
    private static void enqueueBusinessMessage(final AppSettings appSettings, String id, Intent intent) {
        // 加入waiting queue
        HashSet<String> idSet = getWaitingQueue(appSettings);
        // An id that is already queued is kept once, and its stored intent is not replaced.
        if (idSet.size() > 0) {
            if (idSet.contains(id)) {
                if (DebugFlags.enabled) {
                    FileLogger.info("Business message is in waiting queue " + id);
                }
                return;
            }
        }
        // The queue string is rebuilt from the set, so earlier entries follow HashSet order and
        // the new id is appended last.
        String queue = "";
        for (String bizID : idSet) {
            queue = PipeListUtils.appendItem(queue, bizID);
        }
        queue = PipeListUtils.appendItem(queue, id);
        appSettings.setBusinessMsgWaitingQueue(queue);
        // This stored intent is what sendQueuedMessages later passes back to handleBusinessIntent.
        appSettings.setBusinessMsgWaitingQueueExtra(id, intent);
        if (DebugFlags.enabled) {
            FileLogger.info("Add to business message waiting : " + id + " ,waiting queue : " + queue);
        }
    }

    /**
     * 从队列中出列.
     */
    private static void enqueueOrDequeue(final AppSettings appSettings, String id) {
        // Only removes: a queued id is dropped from the queue string together with its stored
        // intent, and an unqueued id leaves settings untouched.
        HashSet<String> idSet = getWaitingQueue(appSettings);
        if (idSet.contains(id)) {
            idSet.remove(id);
            String queue = "";
            for (String bizID : idSet) {
                queue = PipeListUtils.appendItem(queue, bizID);
            }
            appSettings.setBusinessMsgWaitingQueue(queue);
            appSettings.removeBusinessMsgWaitingQueueExtra(id);
        }
    }

    /**
     * release note消息是否可直接标记为已发送.
     */
    private static boolean isReleaseNoteEligible() {
        // Returns true, so a release note with need-send set is flagged as sent as soon as it is
        // handled.
        return true;
    }

    /**
     * 反馈欢迎消息是否可直接标记为已发送.
     */
    private static boolean isWelcomeEligible() {
        // Returns true, so the feedback welcome with need-send set is flagged as sent as soon as
        // it is handled.
        return true;
    }

    /**
     * 发送引导消息.
     *
     * @param guideConfigItem 引导配置项.
     * @return 是否成功.
     */
    /** A text from the team account, added to its chat as sendGuideMessage adds a guide. */
    private static boolean addTeamText(String text) {
        // The team hid serves both as sender and as the chat key. The message goes only into the
        // local chat store, and the result is addMessage's.
        String teamId = AccountManager2.getTeamHid();
        MessageEntry messageEntry = new MessageEntry();
        messageEntry.direction = 5;
        messageEntry.mimeType = "text/plain";
        messageEntry.body = text;
        messageEntry.uuid = UUID.randomUUID().toString();
        messageEntry.senderHid = teamId;
        messageEntry.subType = 5;
        messageEntry.timestamp = System.currentTimeMillis();
        messageEntry.type = 5;
        messageEntry.senderId = teamId;
        return UserDataManager.getChatManager().addMessage(teamId, messageEntry);
    }

    public static boolean sendGuideMessage(GuideConfigItem guideConfigItem) {
        // A null item returns false without touching the chat store.
        if (guideConfigItem == null) {
            return false;
        }

        // The current account id serves both as sender and as the chat key under which the guide
        // message is stored.
        String msgId = AccountManager2.getAccountId();

        final MessageEntry messageEntry = new MessageEntry();
        messageEntry.direction = 5;
        messageEntry.mimeType = "text/abstract";
        messageEntry.uuid = UUID.randomUUID().toString();
        messageEntry.senderHid = msgId;
        messageEntry.subType = 5;
        messageEntry.timestamp = System.currentTimeMillis();
        messageEntry.type = 14;
        messageEntry.senderId = msgId;
        final TextAbstractEntry abstractEntry = new TextAbstractEntry();
        // Each visible text is chosen from its localized map by GuideUtils.pickLocalizedText.
        abstractEntry.title = GuideUtils.pickLocalizedText(guideConfigItem.titleMap);
        abstractEntry.desc = GuideUtils.pickLocalizedText(guideConfigItem.descMap);
        abstractEntry.button = GuideUtils.pickLocalizedText(guideConfigItem.btnTextMap);
        abstractEntry.img = guideConfigItem.picUrl;
        abstractEntry.url = guideConfigItem.action;
        messageEntry.textAbstract = abstractEntry;
        // metaJson carries the item's stId, the same value later passed to the show counter.
        messageEntry.metaJson = guideConfigItem.stId;

        boolean success = UserDataManager.getChatManager().addMessage(msgId, messageEntry);
        // The guide's show count grows only after the message is stored, keyed by the fixed guide
        // key, funId and stId.
        if (success) {
            GuideShowStore guideStore = UserDataManager.getGuideManager();
            if (guideStore != null) {
                guideStore.incrementShowTimes("yc_guide_ycteam_local_msg",
                        guideConfigItem.funId, guideConfigItem.stId);
            }
        }
        return success;
    }

}
