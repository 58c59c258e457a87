package ai.evroza.videochat;

/**
 * A unit of work handed to a handler or an executor. Subclasses override the one hook that
 * holds their work, under whichever name they use; run() calls each hook in turn, and the
 * hooks not overridden do nothing.
 */
public abstract class TaskCallback implements Runnable {

    @Override
    public void run() {
        execute();
        doInBackground();
        runInBackground();
        onRun();
        runTask();
        onExecute();
        doWork();
        call();
        onTask();
        onReady();
        onTaskComplete();
    }

    public void execute() {
    }

    public void doInBackground() {
    }

    public void runInBackground() {
    }

    public void onRun() {
    }

    public void runTask() {
    }

    public void onExecute() {
    }

    public void doWork() {
    }

    public void call() {
    }

    public void onTask() {
    }

    public void onReady() {
    }

    public void onTaskComplete() {
    }
}
