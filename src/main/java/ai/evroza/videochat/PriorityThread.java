/*
 * Thread whose final run drops the thread to Android background priority and then calls runBody,
 * which subclasses override to supply the work.
 */
package ai.evroza.videochat;

import android.os.Process;

public class PriorityThread extends Thread {

	public PriorityThread() {
		super();
	}

	public PriorityThread(Runnable run) {
		super(run);
	}

	@Override
	public final void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		runBody();
	}

	public void runBody() {
		super.run();
	}
}
