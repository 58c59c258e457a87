/*
 * Base fragment that runs presentDefault when a tracked message in its conversation is withdrawn
 * or eliminated. onCreate takes the conversation id and message uuid from the arguments and
 * registers this fragment as a receipt listener. onDestroy removes that listener again. Between
 * those calls, onMessage ignores entries from other conversations. It turns matching events into a
 * uuid list, and handleUuidsChanged compares that list with the stored messageUuid.
 */
package ai.evroza.videochat;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalveno.library.entry.MessageEntry;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractConversationFragment extends BaseFragment implements MessageCallback {
    String messageUuid = null;
    String conversationId;
    MessageStore manager;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = UserDataManager.getChatManager();
        if (getArguments() != null) {
            conversationId = getArguments().getString("intent_conversation_id", "");
            messageUuid = getArguments().getString("intent_message_uuid", "");
        }
        // The listener is registered with flag 5 only when the manager exists and both arguments
        // are non-empty, so a fragment opened without them never receives messages.
        if (manager != null && !TextUtils.isEmpty(conversationId) && !TextUtils.isEmpty(messageUuid)) {
            manager.addReceiptFlag(this, 5);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (manager != null) {
            // Unregisters in onDestroy, matching the registration made in onCreate.
            manager.removeReceiptListener(this);
        }
    }

    public void handleUuidsChanged(List<String> events) {
        // A single matching uuid is enough. A list without messageUuid, including an empty one,
        // changes nothing.
        if (events.contains(messageUuid)) {
            presentDefault();
        }
    }

    @Override
    public void onMessage(int module, int type, String conversationId, MessageEntry messageEntry) {
        // The incoming conversationId is dereferenced, so callers must pass a non-null id. Entries
        // from any other conversation are dropped here.
        if (messageEntry == null || !conversationId.equals(this.conversationId)) {
            return;
        }

         // Event type 3 on a plain entry or on an entry flagged hasEliminate affects only that
         // entry, so its own uuid is wrapped in a one-element list.
         if ((messageEntry.type == MessageEntry.TYPE_PLAIN || messageEntry.hasEliminate) && type == 3) {
            List<String> uuids = new LinkedList<>();
            uuids.add(messageEntry.uuid);
            handleUuidsChanged(uuids);
        } else if (type == 1
                && messageEntry.type == 27
                && messageEntry.eliminate != null
                && messageEntry.eliminate.wildcards != null
                 && messageEntry.eliminate.wildcards.size() > 0) {
            // Event type 1 on an entry of type 27 carries a list of affected uuids in
            // eliminate.wildcards. The whole list is checked, and the null and size checks above
            // keep an absent or empty list out.
            handleUuidsChanged(messageEntry.eliminate.wildcards);
        }
    }
}
