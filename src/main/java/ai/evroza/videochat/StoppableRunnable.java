/*
 * Runnable base that carries a stopped flag, which callers set and subclasses may check.
 */
package ai.evroza.videochat;

public abstract class StoppableRunnable implements Runnable {
	protected boolean stopped = false;

	public boolean getStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

}
