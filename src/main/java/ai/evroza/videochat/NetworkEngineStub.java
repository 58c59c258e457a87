/*
 * Adapts the shared NetworkEngine to DiagramChannel's stub, mapping channel start and stop onto
 * the engine's start2 and stop.
 */
package ai.evroza.videochat;

import android.content.Context;

public class NetworkEngineStub extends DiagramChannel.DiagramChannelStub {

    NetworkEngine engine;

    public NetworkEngineStub(Context context) {
        super();
        engine = NetworkEngine.getInstance();
    }

    @Override
    public void startChannel() {
        engine.start2();
    }

    @Override
    public void stopChannel() {
        engine.stop();
    }
}
