package ai.evroza.videochat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Takes push payloads of a registered type from the VoIP service; onPush returns 1 when the
 * payload was consumed.
 */
public interface MessageHandler extends IInterface {

    int onPush(String payload, byte[] extra);

    abstract class HandlerStub extends Binder implements MessageHandler {

        public static MessageHandler asInterface(IBinder binder) {
            return binder instanceof MessageHandler ? (MessageHandler) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int onPush(String payload, byte[] extra) {
            return dispatchPushPayload(payload, extra);
        }

        public abstract int dispatchPushPayload(String payload, byte[] extra);
    }
}
