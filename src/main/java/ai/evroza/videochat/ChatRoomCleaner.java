/*
 * Leaves joined chat rooms that the logged-in user has stopped talking in. checkJoinedRooms reads
 * room entries from the room manager, keeps those flagged updated, and passes them to
 * filterRoomsToQuit. filterRoomsToQuit walks each room's recent messages and keeps for leaving
 * only rooms with no message from the user in the last two days. quitRooms then leaves each of
 * those rooms and deletes its conversation. checkJoinedRoomsAsync runs on a background thread and
 * sends every updated room straight to quitRooms. Services are fetched from ServiceLocator on each
 * call, and a missing one ends the work quietly.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomCleaner {

    /**
     * Must be called off the UI thread, since it ends in quitRooms, which checks for that. A
     * failure while reading room entries is logged and leaves the array null, which ends the
     * method below.
     */
    public static void checkJoinedRooms() {
        ContactEntry[] contactEntries = null;
        try {
            ChatRoomManager chatRoomManager = ServiceLocator.getChattingRoomManager();
            ContactStore contactManager = ServiceLocator.getContactManager();
            if (chatRoomManager == null || contactManager == null) {
                return;
            } else {
                contactEntries = chatRoomManager.getChatRoomEntries();
            }
        } catch (Exception e) {
            Logger.info("failed to load profile info");
        }

        if (contactEntries == null || contactEntries.length == 0) {
            return;
        }

        List<ContactEntry> roomEntries = new ArrayList<ContactEntry>();
        for(int i = 0; i < contactEntries.length; i++) {
            // Only entries with updated set are considered for leaving; all others are kept
            // whatever their activity.
            if (contactEntries[i].updated) {
                roomEntries.add(contactEntries[i]);
            }
        }

        Logger.info("check chat room joined room list:" + roomEntries);
        filterRoomsToQuit(roomEntries);

    }

    public static void filterRoomsToQuit(List<ContactEntry> roomEntries) {
        if (roomEntries.isEmpty()) {
            return;
        }

        AccountListener chatManager = ServiceLocator.getChatManager();
        if (chatManager == null) {
            return;
        }

        // Without a logged-in hid there is nothing to match senders against, so no room is left.
        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry == null || loginEntry.hid == null) {
            return;
        }

        List<ContactEntry> quitRooms = new ArrayList<>();
        for(ContactEntry entry : roomEntries) {
            // Starts from the room's head message, found through the uuid the chat manager gives
            // for the room account; a null result means no history, and the room is queued to
            // leave.
            MessageEntry messageEntry = chatManager.loadMessage(chatManager.getHeaderUuid(entry.account));
            boolean quitRoom = true;
            long current = System.currentTimeMillis();
            // walk back through the messages of the last two days
            while (messageEntry != null) {
                // The window is 2*24*60*60*1000 = 172,800,000 ms. A message three days old differs
                // by 259,200,000 ms, so it ends the walk and quitRoom stays true.
                if (current - messageEntry.timestamp >= 2 * 24 * 60 * 60 * 1000L) {
                    break;
                }

                if (messageEntry.senderHid.equals(loginEntry.hid)) {
                    quitRoom = false;
                    break;
                }

                // The next message is looked up by the current one's recipientHid; the walk ends
                // when that lookup returns null.
                messageEntry = chatManager.loadMessage(messageEntry.recipientHid);
            }

            if (quitRoom) {
                quitRooms.add(entry);
            }
        }

        Logger.info("chat room utile need quit chat room list:" + quitRooms);
        quitRooms(quitRooms);
    }

    public static void quitRooms(List<ContactEntry> quitRooms) {
        // Leaving rooms and deleting conversations must not run on the UI thread, so every
        // caller's chain has to be on a background thread.
        ThreadUtils.ensureNonUiThread();

        if (quitRooms.size() <= 0) {
            return;
        }

        ChatRoomManager roomManager = ServiceLocator.getChattingRoomManager();
        if(roomManager == null) {
            return;
        }

        AccountListener chatManager = ServiceLocator.getChatManager();
        if (chatManager == null) {
            return;
        }

        for(ContactEntry entry : quitRooms) {
            Logger.info("quit chat room with contact :" + entry);
            // The conversation is deleted only when leaving the room reports success.
            if (roomManager.leaveChatRoom(entry.account)) {
                chatManager.deleteConversation(entry.account);
            }
        }

        Logger.info("quit chat room finished");
    }

    public static void checkJoinedRoomsAsync() {
        // Filled inside the background task and local to each call, so separate runs do not share
        // it.
        final List<ContactEntry> roomEntries = new ArrayList<ContactEntry>();

        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ContactEntry[] contactEntries = null;
                try {
                    AccountManager2 accountManager = ServiceLocator.getAccountManager();
                    ChatRoomManager roomManager = ServiceLocator.getChattingRoomManager();
                    ContactStore contactManager = ServiceLocator.getContactManager();
                    if (accountManager == null || roomManager == null || contactManager == null) {
                        return;
                    } else {
                        contactEntries = roomManager.getChatRoomEntries();
                    }
                } catch (Exception e) {
                    Logger.info("failed to load profile info");
                }
                // Null becomes an empty array, so the loop needs no separate null path, and
                // quitRooms returns at once on an empty list.
                if (contactEntries == null) {
                    contactEntries = new ContactEntry[0];
                }

                for (int i = 0; i < contactEntries.length; i++) {
                    if (contactEntries[i].updated) {
                        roomEntries.add(contactEntries[i]);
                    }
                }

                // Unlike checkJoinedRooms, this leaves every updated room without the two-day
                // message check.
                quitRooms(roomEntries);
            }
        });
    }

}
