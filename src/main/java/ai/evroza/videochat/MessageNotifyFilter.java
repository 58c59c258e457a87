/*
 * Decides whether an incoming message entry should raise a notification. shouldNotify needs a chat
 * manager and a login entry from ServiceLocator, then isWithinNotifyWindow applies the filters. A
 * message qualifies either when its sender matches the self contact and it falls inside the short
 * window, or when isGroupRelevant holds and it falls inside the long one. No state is kept; each
 * check reads the current managers from ServiceLocator.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;

public class MessageNotifyFilter {

    public static boolean shouldNotify(MessageEntry entry) {

        if (entry == null) {
            return false;
        }
        AccountListener chatManager = ServiceLocator.getChatManager();
        if(chatManager == null) {
            return false;
        }
        LoginEntry loginEntry = getLoginEntry();
        if(loginEntry == null) {
            return false;
        }
        if (isWithinNotifyWindow(entry, loginEntry, chatManager)) {
            return true;
        }
        return false;

    }

    public static LoginEntry getLoginEntry() {
        AccountManager2 accountManager = ServiceLocator.getAccountManager();
        return accountManager == null ? null : accountManager.getLoginEntry();
    }

    private static boolean isWithinNotifyWindow(MessageEntry entry, LoginEntry loginEntry, AccountListener chatManager) {
        // the window is 5 mins for messages from the current contact, 48 hours for group relevant ones
        if (entry == null || loginEntry == null || chatManager == null) {
            return false;
        }

        // Nothing qualifies until server time is known (> 0). Only subTypes 2 and 5 qualify, with
        // notifications enabled, and never a reminder or the user's own red packet.
        if (loginEntry.getServerTime() > 0 &&
                (entry.subType == 2
                    || entry.subType == 5)
                && chatManager.isNotificationEnabled(entry)
                && !isReminderOrSelf(entry)) {

            // With a server time of 10,000,000 the cutoff is 9,700,000, so a timestamp of
            // 9,800,000 passes, while 9,600,000 falls through to the group check.
            if (isFromCurrentContact(entry) && entry.timestamp >= loginEntry.getServerTime() - 300000) {
                return true;
            }
            // for group message
            if (isGroupRelevant(entry) && entry.timestamp >= loginEntry.getServerTime() - 172800000) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFromCurrentContact(MessageEntry entry) {
        ContactEntry currentContact = getCurrentContact();
        if(currentContact == null) {
            return false;
        }
       // entry.senderHid must be non-null here, because equals is called on it.
       return entry.senderHid.equals(currentContact.account) ? true : false;

    }
    private static ContactEntry getCurrentContact() {
        AccountManager2 accountManager = ServiceLocator.getAccountManager();
        return accountManager == null ? null : accountManager.getSelfContact();
    }

    /**
     * True for a REMINDER_ALARM action, or for a red packet sent by the logged-in hid (as ChatCellView.isWithdrawable).
     */
    public static boolean isReminderOrSelf(MessageEntry entry) {

        if(entry == null) {
            return false;
        }
        LoginEntry loginEntry = getLoginEntry();
        if(loginEntry == null) {
            return false;
        }
        // A reminder alarm qualifies whoever sent it. The red packet check compares the two hids
        // null-safely through TextUtils.equals.
        if(entry.alarm != null && "REMINDER_ALARM".equals(entry.alarm.state)) {
            return true;
        }else if(entry.redPackage != null && TextUtils.equals(entry.senderHid, loginEntry.hid)) {
            return true;
        }
        return false;
    }

    public static boolean isGroupRelevant(MessageEntry entry) {
        if (entry == null) {
            return false;
        }
        ContactStore contactStore = ServiceLocator.getContactManager();
        if (contactStore == null) {
            return false;
        }
        // All three contacts must resolve: the one for senderId (to), the self contact (owner) and
        // the one for senderHid (from).
        ContactEntry to = contactStore.getContactDirect(entry.senderId);
        if (to == null) {
            return false;
        }
        ContactEntry owner = getCurrentContact();
        if (owner == null) {
            return false;
        }
        ContactEntry from = contactStore.getContactDirect(entry.senderHid);
        if (from == null) {
            return false;
        }

        // Type 9 entries, and sender hids matched by isNumber802Or803, never count.
        if (entry.type != 9 && !IdUtils.isNumber802Or803(entry.senderHid)) {
            boolean sentByMe = to.owner.equals(owner.account);
            boolean sentByOthers = to.owner.equals(from.account) || to.aliases.contains(from.account);
            boolean toMe = to.aliases.contains(owner.account);

            // Example: to.owner A, self A and from B give true through the first clause. When self
            // is in to.aliases and from is neither to.owner nor an alias, the second clause holds.
            if ((sentByMe && !to.owner.equals(from.account)) || (toMe && !sentByOthers)) {
                return true;
            }
        }
        return false;
    }
}
