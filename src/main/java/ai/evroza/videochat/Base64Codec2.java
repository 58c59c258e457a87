package ai.evroza.videochat;

/**
 * HexCodec under the name some callers use.
 */
public class Base64Codec2 extends HexCodec {
}
