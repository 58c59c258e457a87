/*
 * Runs withdraw or delete work for a batch of messages and reports the results. eliminate queues
 * one MessageTask per message uuid and runs every queued task on ExecutorPool. Each task calls
 * onFinished, which records its result by message id and by sequence number, then notifies the
 * listener once no queued task is unfinished. eliminateAll only checks whether all messages pass
 * MessageNotifyFilter and reports a status code. The lock guards the task list and result maps
 * that worker threads write.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.MessageEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.locks.ReentrantLock;

public class MessageEliminateManager implements MessageTask.TaskCallback, MessageEliminator{
	
	/**
	 * Tasks are only ever added. Tasks from earlier calls are dispatched again, but run returns at
	 * once for them because their state is no longer 0.
	 */
	private List<MessageTask> tasks = new ArrayList<MessageTask>();
	private Map<String, Integer> resultsByMsgId = new HashMap<String, Integer>();
	private Map<Long, Integer> resultsBySeq = new HashMap<Long, Integer>();
	private EliminateCountsListener listener;
	ReentrantLock lock = new ReentrantLock();
	
	// reports 3 when every message may be eliminated, otherwise 2
	@Override
	public void eliminateAll(PriorityQueue<MessageEntry> messages, EliminateStatusListener eliminateStatusListener) {
        try {
            lock.lock();
            resultsByMsgId.clear();
        } finally {
            lock.unlock();
        }

		int status = allEliminable(messages) ? 3 : 2;
		
		if (null != eliminateStatusListener) {
			eliminateStatusListener.onResult(status);
		}
	}

	@Override
	public void eliminate(PriorityQueue<MessageEntry> messages, int eliminateAction, EliminateCountsListener eliminationCountsListener) throws Exception {
		
		// Replaced on every call, so only the latest caller hears when all tasks finish.
		this.listener = eliminationCountsListener;
		
		switch (eliminateAction) {
		case 1: // withdraw
		case 2: // delete
			// Null or empty input returns before dispatch, so nothing runs.
			if (messages == null || messages.size() == 0) {
				return;
			}

            for(MessageEntry e : messages) {
                enqueue(eliminateAction, e.uuid);
            }
			break;
		default:
			// With DebugFlags.enabled an unknown action throws; otherwise it is logged and the
			// already queued tasks are still dispatched.
			if (DebugFlags.enabled) {
                throw new Exception("unknown action");
            }
			Logger.warn("unknown action");
			break;
		}
		
		dispatchTasks();
	}
	
	private void enqueue(int action, String msgid) {
        lock.lock();
		
		try {
			MessageTask t = new MessageTask(msgid, action, this);
            if (!containsTask(t)) {
                this.tasks.add(t);
            }
        } finally {
            lock.unlock();
        }
	}
	
	private boolean containsTask(MessageTask t) {
        for(MessageTask task : this.tasks) {
			if (task.equals(t)) {
				return true;
            }
        }
		
		return false;
	}
	
	private void dispatchTasks() {
		for (MessageTask task : this.tasks) {
			ExecutorPool.execute(task);
        }
	}

	@Override
	public void onFinished(long lastSeq, String msgId, int result) {
		
        lock.lock();
        
        try {
    		// Runs on worker threads, so the maps are written under the lock; the early return
    		// below still unlocks through finally.
    		resultsByMsgId.put(msgId, result);
    		resultsBySeq.put(lastSeq, result);
    		
    		// only notify once every task has finished
    		for(MessageTask task : tasks) {
    			if (task.state != 2) {
    				return;
    			}
    		}
    	
    		if (null != listener) {
    		  listener.onCountsChanged(resultsBySeq, resultsByMsgId);
    		}

        } finally {
            lock.unlock();
        }
	}
	
	/**
	 * False for null or empty input, and as soon as one message fails
	 * MessageNotifyFilter.shouldNotify.
	 */
	private boolean allEliminable(PriorityQueue<MessageEntry> messages) {
        if (messages == null || messages.size() == 0) {
            return false;
        }

		for(MessageEntry e : messages) {
            if (!MessageNotifyFilter.shouldNotify(e)) {
                return false;
            }
        }
	
		return true;
	}
}
