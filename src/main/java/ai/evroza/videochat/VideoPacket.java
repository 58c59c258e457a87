package ai.evroza.videochat;

/** A video packet as the call session sees it: its size fields and its release; Packet is the implementation. */
public abstract class VideoPacket {
    public short psize; // piece size, header included
    public short length; // payload length

    public static VideoPacket parse(byte[] array, int offset, int length) {
        return Packet.parse(array, offset, length);
    }

    public abstract void recycle();
}
