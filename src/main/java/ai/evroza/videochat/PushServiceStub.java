/*
 * Binder stub that forwards each remote call to the PushManager singleton taken when the stub is
 * created.
 */
package ai.evroza.videochat;

import android.content.Context;

public class PushServiceStub extends PushChannel.Stub {

    PushManager manager = PushManager.getInstance();

    public PushServiceStub(Context context) {
    }

    @Override
    public boolean isConnected() {
        return manager.isConnected();
    }

    @Override
    public void start() {
        manager.startPush();
    }

    @Override
    public void stop() {
        manager.stopPush();

    }

    /**
     * opValue is used as the send priority and opId as response data.
     */
    @Override
    public int sendRequest(int opValue, byte[] data, byte[] opId) {
        return manager.sendPacket(opValue, data, opId, null, null);
    }
}
