/*
 * Performs one withdraw (action 1) or delete (action 2) of a stored message and reports the
 * outcome to its TaskCallback. run loads the message and takes lastSeq from its backup header when
 * there is one. It then carries out the action, sets state to 2 and calls onFinished with the
 * result code. Deletes give 1 on success and -1 on failure; actions other than 1 and 2 give 0.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class MessageTask implements Runnable {
	
	private int action;
	private String msgId = "";
	private TaskCallback callback;
	/**
	 * Static and shared by all tasks, so deletes run one at a time and the call-header check and
	 * update cannot interleave with another task's delete.
	 */
	private static ReentrantLock sLock = new ReentrantLock();
	interface TaskCallback {
		void  onFinished(long lastSeq, String msgId, int result);
	}
	
	int  state = 0;// 0=new task, 1= working , 2= finish;
	private long lastSeq = 0;
	
	public MessageTask(String msgId, int action, TaskCallback callback) {
		this.msgId = msgId;
		this.action = action;
		this.callback = callback;
	}

	@Override
	public void run() {
		// Only a new task runs; dispatching a working or finished task again does nothing.
		if (state != 0) {
			return;
		}
		state = 1;
		
		// get msg from local message storage.
		ChatManager cm = ServiceLocator.getChatManager();
		MessageEntry e = cm.loadMessage(msgId);
        MessageTableHelper.MessageRow h = ServiceLocator.getChatManager().getBackupHeader(e.senderId, e.uuid);
		
		if (null != h) {
			// lastSeq stays 0 when the message has no backup header.
			lastSeq = h.id;
		}
		int ret = 0;
		switch (action) {
		case 2: // delete
				
			try {
                sLock.lock();
                String newMsgId = e.recipientHid;

                // If the deleted message is the sender's call-header uuid, the header is moved to
                // e.recipientHid before the delete.
                if (e.uuid.equals(ServiceLocator.getChatManager().readCallHeaderUuid(e.senderId))) {
                    ServiceLocator.getChatManager().setCallHeaderUuid(e.senderId, newMsgId);
                }
				
                boolean success = ServiceLocator.getChatManager().deleteMessage(e.senderId, e.uuid);
				
				if (success) {
				  ret = 1;
				} else {
				  ret = -1;
				}
			} finally {
                sLock.unlock();
			}
			break;
			
		case 1: // withdraw
		    // Messages matching isFromCurrentContact are withdrawn through ChatManager. Others go
		    // through GroupApi with a one-item id list, and an ApiException counts as -1.
		    if(MessageNotifyFilter.isFromCurrentContact(e)) {
                ret = cm.withdrawMessage(e.senderId, e.uuid) ? 1 : -1;
			} else {
                LoginEntry session = ServiceLocator.getAccountManager().getLoginEntry();
                ArrayList<String> list = new ArrayList<String>();
                list.add(e.uuid);
                try {
					ret = GroupApi.eliminateMsg(session, e.senderId, list, e.senderHid, true);
                } catch (ApiException e1) {
                    ret = -1;
                    if (DebugFlags.enabled) {
                        Logger.infoWithThrowable("eliminateMsg", e1);
                    }
                }
			}
		default:
			break;
		}
		// Set before the callback, because onFinished notifies only once every queued task reports
		// state 2.
		state = 2;
		
		if (null != callback) {
			callback.onFinished(lastSeq, msgId, ret);
		}
	}

	@Override
	public int hashCode() {
		return this.msgId.hashCode();
	}

	@Override
	public boolean equals(Object arg0) {
		if (null == arg0) {
			return false;
		}
		if (arg0 instanceof MessageTask) {
			MessageTask task = (MessageTask)arg0;
			
			if (null == this.msgId) {
				return false;
			}
			
			if (this.msgId == task.msgId) {
				return true;
			}
			return false;
		}
		return super.equals(arg0);
	}

}
