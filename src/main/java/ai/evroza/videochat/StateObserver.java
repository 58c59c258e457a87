package ai.evroza.videochat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Receives the video packets and the peer's network state of a video session from the call
 * engine.
 */
public interface StateObserver extends IInterface {

    void onVideoPacketAvailable(String from, int streamType, byte[] data, int offset, int length);

    void onPeerNetworkStat(int state);

    /**
     * A local observer that hands packets to onRecvPacket and states to onNetworkState.
     */
    abstract class VideoCallback extends Binder implements VideoCallParams {

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onVideoPacketAvailable(String from, int streamType, byte[] data, int offset, int length) {
            onRecvPacket(from, streamType, data, offset, length);
        }

        @Override
        public void onPeerNetworkStat(int state) {
            onNetworkState(state);
        }

        public abstract void onRecvPacket(String from, int streamType, byte[] data, int offset, int length);

        public abstract void onNetworkState(int state);
    }
}
