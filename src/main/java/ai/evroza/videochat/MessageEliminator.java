/*
 * Contract for removing messages: eliminateAll answers with one status code through
 * EliminateStatusListener, and eliminate applies an action to each message and reports results
 * keyed by sequence and by message id.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.MessageEntry;

import java.util.Map;
import java.util.PriorityQueue;

public interface MessageEliminator {
	
    interface EliminateStatusListener {
		void onResult(int resultCode);
	}

	interface EliminateCountsListener {
		void onCountsChanged(Map<Long, Integer> resultsBySeq, Map<String, Integer> resultsByMsgId);
	}

	void eliminateAll(PriorityQueue<MessageEntry> messages, EliminateStatusListener eliminateStatusListener);

	void eliminate(PriorityQueue<MessageEntry> messages, int eliminateAction, EliminateCountsListener eliminationCountsListener) throws Exception;
}
