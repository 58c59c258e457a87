/*
 * Decodes a binary volume report into a JSON object keyed by user id. parse walks fixed-size
 * records in a byte range, and toJsonString serializes the result.
 */
package ai.evroza.videochat;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONObject;

public class AudioVolumeMessage extends TypedPacket {
    short perUidLen;
    JSONObject volumes = new JSONObject();

    public AudioVolumeMessage(int type) {
        super(type);
    }

    public String toJsonString() {
        return volumes.toString();
    }

    // returns null if anything is wrong with the packet
    public static AudioVolumeMessage parse(byte[] bytes, int offset, int len) {
        AudioVolumeMessage ema = null;
        try {
            ema = new AudioVolumeMessage(11);
            ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, len);
            // The header short is the length of each record's body after its 8-byte uid. Values
            // below 2 cannot hold the volume, and they would make the skip below move backwards.
            ema.perUidLen = buffer.getShort();

            if (ema.perUidLen < 2) {
                FileLogger.error("recv an invalid audio volume packet: perUidLen:" + ema.perUidLen);
                return null;
            }

            // Each record is 8 + perUidLen bytes. For example, perUidLen 4 gives 12-byte records:
            // uid, volume, then 2 skipped bytes. A truncated last record underflows the buffer,
            // and the method returns null.
            while (buffer.position() < offset + len) {
                long uid = buffer.getLong();
                short volume = buffer.getShort();
                putField(ema.volumes, PhoneNumberHelper.pidToHid(uid), volume);
                ((Buffer) buffer).position(buffer.position() + ema.perUidLen - 2);
            }
        } catch (Exception e) {
            FileLogger.error("Error: " + e.getMessage());
            if (ema != null) {
                return null;
            }
        }

        return ema;
    }
}
