/*
 * Most broadcast actions are routed by the one listener to a handler that wraps index work in an
 * FtsTask and hands it to FtsTaskQueue.enqueue; the conversation-name reset and the first update
 * go through delayed posts instead. Most handlers keep the Intent and read its extras only when
 * the task runs, while the call-log handlers and handleAddMessages read them first. A full sync is
 * a chain: ACTION_FIRST_UPDATE waits 10 s, refreshes the index and broadcasts ACTION_SYNC_INDEX,
 * whose task calls rebuildAll and then posts the message sync to the worker handler.
 * ACTION_DROP_INDEX resets the indexes and ends in the same delayed step. The send methods build
 * Intents carrying the keys these handlers read.
 */
package ai.evroza.videochat;

import android.content.ContentValues;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Turns search-index broadcasts into tasks on the FTS queues. The listener is registered when this
 * class is loaded, and again by prepare() (called with each account's data) when the application
 * context has changed.
 */
public class FtsEventManager {

    /**
     * One listener instance serves every registered action, so all broadcasts share the dispatch
     * in onIntentArrival.
     */
    private static final BroadcastHelper.IntentListener listener = new BroadcastHelper.IntentListener() {
        @Override
        public void onIntentArrival(final Intent intent) {
            // A null action becomes "" because switching on a null String throws
            // NullPointerException; "" then falls to the default branch and nothing is queued.
            final String action = intent.getAction() == null ? "" : intent.getAction();
            FileLogger.info("onIntentArrival,action:" + action);
            // The store is opened on the receiving thread for every action, including ignored
            // ones, before any task is queued. With no one logged in (a broadcast sent before a log
            // out) there is no index to open: nothing to do.
            if (UserDataManager.getChatManager() == null) {
                return;
            }
            SearchIndexManager.openStore();
            switch (action) {
                case "fst.actions.ACTION_QUIT_GROUP":
                    handleQuitGroup(intent);
                    break;
                case "fst.actions.ACTION_RESET_CONV_NAME":
                    scheduleResetConvName();
                    break;
                case "fst.actions.ACTION_UPDATE_FRIEND_ALIAS":
                    handleUpdateFriendAlias(intent);
                    break;
                case "fst.actions.ACTION_DEL_FRIEND":
                    handleDeleteFriend(intent);
                    break;
                // Unlike the other handlers, syncIndex calls resetIndex here, on the listener's
                // thread, before it queues its task.
                case "fst.actions.ACTION_SYNC_INDEX":
                    syncIndex();
                    break;
                case "fst.actions.ACTION_ADD_BLACKLIST":
                    handleAddToBlacklist(intent);
                    break;
                case "fst.actions.ACTION_NEW_CONVS":
                    handleNewConvs(intent);
                    break;
                case "fst.actions.ACTION_REMOVE_FROM_BLACKLIST":
                    handleRemoveFromBlacklist(intent);
                    break;
                case "fst.actions.ACTION_ADD_MESSAGES":
                    handleAddMessages(intent);
                    break;
                case "fst.actions.ACTION_DELETE_CONV":
                    handleDeleteConv(intent);
                    break;
                case "fst.actions.ACTION_DEL_MESSAGES":
                    handleDeleteMessages(intent);
                    break;
                case "fst.actions.ACTION_CLEAR_CONV":
                    // Priority 4 task that reads no extras and only clears the index cache.
                    FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(4) {
                        @Override
                        public void execute() {
                            TimeCostLogger.markStart();
                            SearchIndexManager.clearIndexCache();
                            TimeCostLogger.logElapsed("deleteAllFTS");
                        }
                    });
                    break;
                case "fst.actions.ACTION_ADD_CALL_LOG":
                    handleAddCallLog(intent);
                    break;
                // Queues nothing now: scheduleSyncIndex waits 10 s, then refreshes and broadcasts
                // ACTION_SYNC_INDEX, which comes back to the case above.
                case "fst.actions.ACTION_FIRST_UPDATE":
                    scheduleSyncIndex();
                    break;
                case "fst.actions.ACTION_REMOVE_CALL_LOG_FOR_CONV":
                    handleRemoveCallLogForConv(intent);
                    break;
                case "fst.actions.ACTION_RESET_USER_PROFILE":
                    resetUserProfile();
                    break;
                case "fst.actions.ACTION_REMOVE_SIGNLE_CALL_LOG":
                    handleRemoveSingleCallLog(intent);
                    break;
                case "fst.actions.ACTION_NEW_GROUP":
                    handleNewGroup(intent);
                    break;
                case "fst.actions.ACTION_ELIMINATE_MESSAGES":
                    handleEliminateMessages(intent);
                    break;
                case "fst.actions.ACTION_WITHDRAW_MESSAGE":
                    handleWithdrawMessage(intent);
                    break;
                // Calls rebuildAllIndexes in a priority 2 task, with no extras read.
                case "dalveno.actions.ACTION_MESSAGE_ACTIVITY_FRIEND_RELATION_CHANGED":
                    resetContactRelation();
                    break;
                case "fst.actions.ACTION_NEW_GROUPS":
                    handleNewGroups(intent);
                    break;
                case "fst.actions.ACTION_DROP_INDEX":
                    dropIndex();
                    break;
                // ACTION_UPDATE_SLEF_GROUP_NICKANME and ACTION_RESET_ONE_GROUP_MEMBER share
                // handleResetOneGroupMember, so both read only KEY_GROUP_ID.
                case "fst.actions.ACTION_UPDATE_SLEF_GROUP_NICKANME":
                    handleResetOneGroupMember(intent);
                    break;
                case "fst.actions.ACTION_UPDATE_GROUP_NAME":
                    handleUpdateGroupName(intent);
                    break;
                case "fst.actions.ACTION_RESET_ONE_GROUP_MEMBER":
                    handleResetOneGroupMember(intent);
                    break;
                // ACTION_ADD_FRIEND is registered in register() but ends here with nothing queued,
                // like any action without a case.
                case "fst.actions.ACTION_ADD_FRIEND":
                default:
                    //NOOP
                    break;
            }
        }
    };

    /**
     * Package-visible entry point that returns at once and leaves the 10 s wait to
     * postSyncIndexDelayed.
     */
    static void scheduleSyncIndex() {
        postSyncIndexDelayed();
    }

    /**
     * The resets are queued first and the delayed refresh is posted from inside the task, so the
     * 10 s wait starts only after all three resets have returned.
     */
    private static void dropIndex() {
        FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(1) {
            @Override
            public void execute() {
                TimeCostLogger.markStart();
                SearchIndexManager.resetAllIndexes();
                SearchIndexManager.resetIndex();
                SearchIndexManager.resetSyncStatus();
                TimeCostLogger.logElapsed("doDropIndexTask");
                ThreadDispatcher.postToInternalDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the Runnable runs, since the account can be gone 10 s
                        // after the drop.
                        if (UserDataManager.getChatManager() == null) {
                            return;
                        }
                        ServiceLocator.getSearchIndexManager().refreshIndex(true);
                        BroadcastHelper.sendAction("fst.actions.ACTION_SYNC_INDEX");
                    }
                }, 10000);
            }
        });
    }

    /**
     * Debounced in FtsTaskQueue: three ACTION_RESET_CONV_NAME broadcasts 1 s apart leave a single
     * reset, about 2 s after the last one.
     */
    private static void scheduleResetConvName() {
        FtsTaskQueue.scheduleResetConvName();
    }

    /**
     * Removes and then recreates the name indexes of the given conversations, then syncs their
     * messages; the sync comes after logElapsed, so doNewConvTask timings leave it out.
     */
    private static void handleNewConvs(final Intent intent) {
        FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(1) {
            @Override
            public void execute() {
                // KEY_CONV_IDS is read only when the task runs, from the Intent the task captured.
                ArrayList<String> rvl = intent.getStringArrayListExtra("KEY_CONV_IDS");
                String[] convIds = rvl.toArray(new String[rvl.size()]);
                // An empty id list, as sendNewConvs() with no arguments produces, makes the task
                // do nothing.
                if (convIds != null && convIds.length > 0) {
                    TimeCostLogger.markStart();
                    SearchIndexManager.removeIndexes(convIds);
                    SearchIndexManager.createConvNameIndex(convIds);
                    TimeCostLogger.logElapsed("doNewConvTask");
                    SearchIndexManager.syncMsgIndex(convIds);
                }
            }
        });
    }

    /**
     * Reads only the group id, when the task runs, and passes it to removeGroup.
     */
    private static void handleResetOneGroupMember(final Intent intent) {
        FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(1) {
            @Override
            public void execute() {
                String groupId = intent.getStringExtra("KEY_GROUP_ID");
                TimeCostLogger.markStart();
                SearchIndexManager.removeGroup(groupId);
                TimeCostLogger.logElapsed("doResetOneGroupMemberTask");
            }
        });
    }

    /**
     * Writes the same id and name into both contact and conversation metadata; a missing extra
     * reaches both calls as null.
     */
    private static void handleUpdateGroupName(final Intent intent) {
        FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(1) {
            @Override
            public void execute() {
                TimeCostLogger.markStart();
                String groupName = intent.getStringExtra("KEY_GROUP_NAME");
                String groupId = intent.getStringExtra("KEY_GROUP_ID");
                SearchIndexManager.updateContactMeta(groupId, groupName);
                SearchIndexManager.updateConvMeta(groupId, groupName);
                TimeCostLogger.logElapsed("doUpdateGroupNameTask");
            }
        });
    }

    /**
     * Wraps the single id in a one-element array for removeConvs, the same call handleNewGroups
     * makes with a list.
     */
    private static void handleNewGroup(final Intent intent) {
        FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(1) {
            @Override
            public void execute() {
                TimeCostLogger.markStart();
                String groupId = intent.getStringExtra("KEY_GROUP_ID");
                SearchIndexManager.removeConvs(new String[]{groupId});
                TimeCostLogger.logElapsed("doNewGroupTask");
            }
        });
    }

    private static void handleNewGroups(final Intent intent) {
        FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(1) {
            @Override
            public void execute() {
                TimeCostLogger.markStart();
                ArrayList<String> conversationIds = intent.getStringArrayListExtra("KEY_GROUP_IDS");
                // Without KEY_GROUP_IDS nothing is removed, but the timing is still logged.
                if (conversationIds != null) {
                    SearchIndexManager.removeConvs(conversationIds.toArray(new String[conversationIds.size()]));
                }
                TimeCostLogger.logElapsed("doNewGroupsTask");
            }
        });
    }

    private static void resetContactRelation() {
        FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(2) {
            @Override
            public void execute() {
                TimeCostLogger.markStart();
                SearchIndexManager.rebuildAllIndexes();
                TimeCostLogger.logElapsed("doResetContactRelationTask");
            }
        });
    }

    /**
     * Reads KEY_MESSAGES as a string list, unlike ACTION_DEL_MESSAGES, which reads the same key as
     * a String[]; this handler and handleWithdrawMessage both log under doWithDrawMessage.
     */
    private static void handleEliminateMessages(final Intent intent) {
        FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(1) {
            @Override
            public void execute() {
                ArrayList<String> msgIds = intent.getStringArrayListExtra("KEY_MESSAGES");
                String convId = intent.getStringExtra("KEY_CONV_ID");
                TimeCostLogger.markStart();
                SearchIndexManager.addGroupMembers(convId, msgIds.toArray(new String[msgIds.size()]));
                TimeCostLogger.logElapsed("doWithDrawMessage");
            }
        });
    }

    private static void handleWithdrawMessage(final Intent intent) {
        FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(1) {
            @Override
            public void execute() {
                String msgId = intent.getStringExtra("KEY_MSG_ID");
                String convId = intent.getStringExtra("KEY_CONV_ID");
                TimeCostLogger.markStart();
                // A one-element array lets a single id take the same addGroupMembers path as a
                // list.
                SearchIndexManager.addGroupMembers(convId, new String[]{msgId});
                TimeCostLogger.logElapsed("doWithDrawMessage");
            }
        });
    }

    /**
     * The conversation id is read before queueing and captured; the task drops the conversation's
     * contact index and rebuilds its call-log index, the same steps as handleRemoveSingleCallLog.
     */
    private static void handleAddCallLog(final Intent intent) {
        final String convId = intent.getStringExtra("KEY_CONV_ID");
        intent.getStringExtra("KEY_MSG_ID");
        FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(1) {
            @Override
            public void execute() {
                TimeCostLogger.markStart();
                SearchIndexManager.removeContactIndex(convId);
                SearchIndexManager.createCallLogIndex(new String[]{convId});
                TimeCostLogger.logElapsed("doAddCallLogTask");
            }
        });
    }

    /**
     * Only drops the contact index for the conversation; no call-log index is rebuilt afterwards.
     */
    private static void handleRemoveCallLogForConv(final Intent intent) {
        final String convId = intent.getStringExtra("KEY_CONV_ID");
        FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(1) {
            @Override
            public void execute() {
                SearchIndexManager.removeContactIndex(convId);
            }
        });
    }

    private static void handleRemoveSingleCallLog(final Intent intent) {
        final String convId = intent.getStringExtra("KEY_CONV_ID");
        intent.getStringExtra("KEY_MSG_ID");
        FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(1) {
            @Override
            public void execute() {
                TimeCostLogger.markStart();
                SearchIndexManager.removeContactIndex(convId);
                SearchIndexManager.createCallLogIndex(new String[]{convId});
                TimeCostLogger.logElapsed("doDelSingleCallLogTask");
            }
        });
    }

    /**
     * resetIndex runs before markStart, so doResetUserProfileIndex times only rebuildAll.
     */
    private static void resetUserProfile() {
        FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(1) {
            @Override
            public void execute() {
                SearchIndexManager.resetIndex();
                TimeCostLogger.markStart();
                SearchIndexManager.rebuildAll();
                TimeCostLogger.logElapsed("doResetUserProfileIndex");
            }
        });
    }

    /**
     * KEY_MESSAGES must be sent as a String[] here; Intent.getStringArrayExtra yields null when
     * the extra was put as another type, and that null is passed on to addContacts.
     */
    private static void handleDeleteMessages(final Intent intent) {
        FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(1) {
            @Override
            public void execute() {
                String convId = intent.getStringExtra("KEY_CONV_ID");
                String[] ftsIds = intent.getStringArrayExtra("KEY_MESSAGES");
                TimeCostLogger.markStart();
                SearchIndexManager.addContacts(convId, ftsIds);
                TimeCostLogger.logElapsed("doDelMessage");
            }
        });
    }

    /**
     * Clears the conversation's index and then its contact index, both keyed by the same id.
     */
    private static void handleDeleteConv(final Intent intent) {
        FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(1) {
            @Override
            public void execute() {
                TimeCostLogger.markStart();
                String convId = intent.getStringExtra("KEY_CONV_ID");
                SearchIndexManager.clearConvIndex(convId);
                SearchIndexManager.removeContactIndex(convId);
                TimeCostLogger.logElapsed("doDelConvTask");
            }
        });
    }

    /**
     * Each call posts a new Runnable and removes none, so FIRST_UPDATE broadcasts at 0 s and 3 s
     * give two refresh-and-sync runs, near 10 s and 13 s.
     */
    private static void postSyncIndexDelayed() {
        ThreadDispatcher.postToInternalDelayed(new Runnable() {

            @Override
            public void run() {
                // the index works on the account's stores (built here if they are not yet); the account that
                // asked may have logged out meanwhile, with no one logged in since: nothing to index
                if (UserDataManager.getChatManager() == null) {
                    return;
                }
                // The refresh comes before the broadcast that leads to syncIndex and its
                // rebuildAll.
                ServiceLocator.getSearchIndexManager().refreshIndex(true);
                BroadcastHelper.sendAction("fst.actions.ACTION_SYNC_INDEX");
            }
        }, 10000);
    }

    /**
     * Clears the conversation index, then removes the group and conversation indexes, with no
     * timing logged.
     */
    private static void handleQuitGroup(final Intent intent) {
        FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(1) {
            @Override
            public void execute() {
                String convId = intent.getStringExtra("KEY_CONV_ID");
                SearchIndexManager.clearConvIndex(convId);
                SearchIndexManager.removeGroupIndex(convId);
                SearchIndexManager.removeConvIndex(convId);
            }
        });
    }

    private static void handleDeleteFriend(final Intent intent) {
        FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(1) {
            @Override
            public void execute() {
                // Unlike the call-log handlers, this one reads the id only when the task executes,
                // so the Intent is held until then.
                SearchIndexManager.deleteContactIndex(intent.getStringExtra("KEY_CONV_ID"));
            }
        });
    }

    /**
     * Blacklisting does the same as deleting a friend: it deletes the contact index keyed by
     * KEY_CONV_ID.
     */
    private static void handleAddToBlacklist(final Intent intent) {
        FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(1) {
            @Override
            public void execute() {
                SearchIndexManager.deleteContactIndex(intent.getStringExtra("KEY_CONV_ID"));
            }
        });
    }

    /**
     * The removal side reads KEY_CONTACT_ID rather than KEY_CONV_ID and refreshes that contact.
     */
    private static void handleRemoveFromBlacklist(final Intent intent) {
        FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(1) {
            @Override
            public void execute() {
                SearchIndexManager.refreshContact(intent.getStringExtra("KEY_CONTACT_ID"), true);
            }
        });
    }

    /**
     * A missing alias extra reaches updateContactName as null.
     */
    private static void handleUpdateFriendAlias(final Intent intent) {
        FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(1) {
            @Override
            public void execute() {
                SearchIndexManager.updateContactName(intent.getStringExtra("KEY_CONTACT_ID"), intent.getStringExtra("KEY_CONTACT_ALIAS"));
            }
        });
    }

    /**
     * The message list is read when the broadcast arrives; a null or empty list queues no task.
     */
    private static void handleAddMessages(Intent intent) {
        final ArrayList<ContentValues> messages = intent.getParcelableArrayListExtra("KEY_MESSAGES");
        if (messages != null && !messages.isEmpty()) {
            FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(1) {
                @Override
                public void execute() {
                    TimeCostLogger.markStart();
                    SearchIndexManager.resetIndex();
                    TimeCostLogger.logElapsed("createTableIfNeed");
                    TimeCostLogger.markStart();
                    SearchIndexManager.addMessageIndex(messages.toArray(new ContentValues[messages.size()]));
                    TimeCostLogger.logElapsed("addMessageToMetaRecords");
                    // Asks for a flush 2 s later; the queue drops a pending flush first, so
                    // back-to-back message batches share one flush.
                    FtsTaskQueue.scheduleHotIndex(true);
                }
            });
        }
    }

    /**
     * resetIndex runs here, before enqueue; the queued rebuild then hands the message sync to the
     * worker handler through postFtsSync.
     */
    private static void syncIndex() {
        SearchIndexManager.resetIndex();
        FtsTaskQueue.enqueue(new FtsTaskQueue.FtsTask(1) {
            @Override
            public void execute() {
                TimeCostLogger.markStart();
                SearchIndexManager.rebuildAll();
                TimeCostLogger.logElapsed("doSyncIndexTask");
                FtsTaskQueue.postFtsSync();
            }
        });
    }

    static {
        // Static initializers run in textual order, so this block must stay below the listener
        // field or register() would pass null; registeredWith must not gain an initializer, since
        // one written below this block would overwrite the context just stored.
        register();
    }

    /** The application context the listener is registered with. */
    private static Object registeredWith;

    /**
     * Synchronized so that the class-load registration and a prepare() call cannot interleave; the
     * context is stored before any register call.
     */
    private static synchronized void register() {
        registeredWith = AppContext.getContext();
        if (DebugFlags.enabled) {
            FileLogger.info("FtsEventManger registerEventListener");
        }
        // A new action needs both a register call here and a case in onIntentArrival; one
        // registered without a case does nothing.
        BroadcastHelper.register(listener, "fst.actions.ACTION_QUIT_GROUP");
        BroadcastHelper.register(listener, "fst.actions.ACTION_DEL_FRIEND");
        BroadcastHelper.register(listener, "fst.actions.ACTION_ADD_BLACKLIST");
        BroadcastHelper.register(listener, "fst.actions.ACTION_REMOVE_FROM_BLACKLIST");
        BroadcastHelper.register(listener, "fst.actions.ACTION_ADD_FRIEND");
        BroadcastHelper.register(listener, "fst.actions.ACTION_UPDATE_FRIEND_ALIAS");
        BroadcastHelper.register(listener, "fst.actions.ACTION_SYNC_INDEX");
        BroadcastHelper.register(listener, "fst.actions.ACTION_FIRST_UPDATE");
        BroadcastHelper.register(listener, "fst.actions.ACTION_RESET_CONV_NAME");
        BroadcastHelper.register(listener, "fst.actions.ACTION_DELETE_CONV");
        BroadcastHelper.register(listener, "fst.actions.ACTION_ADD_MESSAGES");
        BroadcastHelper.register(listener, "fst.actions.ACTION_DEL_MESSAGES");
        BroadcastHelper.register(listener, "fst.actions.ACTION_ADD_CALL_LOG");
        BroadcastHelper.register(listener, "fst.actions.ACTION_REMOVE_CALL_LOG_FOR_CONV");
        BroadcastHelper.register(listener, "fst.actions.ACTION_REMOVE_SIGNLE_CALL_LOG");
        BroadcastHelper.register(listener, "fst.actions.ACTION_WITHDRAW_MESSAGE");
        BroadcastHelper.register(listener, "fst.actions.ACTION_ELIMINATE_MESSAGES");
        BroadcastHelper.register(listener, "dalveno.actions.ACTION_MESSAGE_ACTIVITY_FRIEND_RELATION_CHANGED");
        BroadcastHelper.register(listener, "fst.actions.ACTION_NEW_GROUP");
        BroadcastHelper.register(listener, "fst.actions.ACTION_RESET_ONE_GROUP_MEMBER");
        BroadcastHelper.register(listener, "fst.actions.ACTION_UPDATE_GROUP_NAME");
        BroadcastHelper.register(listener, "fst.actions.ACTION_NEW_CONVS");
        BroadcastHelper.register(listener, "fst.actions.ACTION_NEW_GROUPS");
        BroadcastHelper.register(listener, "fst.actions.ACTION_DROP_INDEX");
        BroadcastHelper.register(listener, "fst.actions.ACTION_UPDATE_SLEF_GROUP_NICKANME");
    }

    /**
     * Called with each account's data: registers the listener again when the application context
     * is not the one it was registered with.
     */
    public static void prepare() {
        // Compares references, so the same context object skips registering. The first prepare()
        // call loads the class, whose static block has already registered with getContext(); that
        // call registers again only if getContext() returns a different object by then.
        if (registeredWith != AppContext.getContext()) {
            register();
        }
    }

    /**
     * Sends the action handleResetOneGroupMember consumes, under the key it reads.
     */
    public static void sendResetOneGroupMember(String groupId) {
        Intent intent = new Intent("fst.actions.ACTION_RESET_ONE_GROUP_MEMBER");
        intent.putExtra("KEY_GROUP_ID", groupId);
        BroadcastHelper.send(intent);
    }

    /**
     * Conversations that have started: handleNewConvs indexes their names and messages.
     */
    public static void sendNewConvs(String... convIds) {
        Intent intent = new Intent("fst.actions.ACTION_NEW_CONVS");
        // Copied into an ArrayList because putStringArrayListExtra takes ArrayList, which
        // Arrays.asList does not return.
        intent.putStringArrayListExtra("KEY_CONV_IDS", new ArrayList<String>(java.util.Arrays.asList(convIds)));
        BroadcastHelper.send(intent);
    }

    /**
     * The keys match those handleUpdateGroupName reads; null arguments travel as null extras.
     */
    public static void sendUpdateGroupName(String groupId, String groupName){
        Intent intent = new Intent("fst.actions.ACTION_UPDATE_GROUP_NAME");
        intent.putExtra("KEY_GROUP_ID", groupId);
        intent.putExtra("KEY_GROUP_NAME", groupName);
        BroadcastHelper.send(intent);
    }
}
