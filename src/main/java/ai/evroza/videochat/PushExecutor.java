/*
 * Lets a dispatcher choose the thread that parses and delivers its packets.
 */
package ai.evroza.videochat;

public interface PushExecutor {

    public void post(Runnable run);

}
