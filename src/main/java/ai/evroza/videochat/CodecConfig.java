package ai.evroza.videochat;

/**
 * Encoder settings of a video stream. create gives the presets by kind: 0 the 160x120
 * thumbnail, 1 the main stream on capable devices, 2 the main stream on weaker ones.
 */
public class CodecConfig {

    public String mimeType = "video/avc";
    public int width = 320;
    public int height = 240;
    public int fps = 15;
    public int frameRate = 15;
    public int bitrate = 300000;
    /** Bit rate in units of 20 kbit/s, as the H.264 encoder takes it. */
    public int bitrateFactor = 15;
    public int profile = 19;
    public int complexity = 2;
    public int colorFormat = 19;
    public int timeScale = 1000;

    public static CodecConfig create(String mimeType, int kind) {
        final CodecConfig config = new CodecConfig();
        config.mimeType = mimeType;
        switch (kind) {
            case 0:
                config.width = 160;
                config.height = 120;
                config.fps = config.frameRate = 10;
                config.bitrate = 64000;
                break;
            case 1:
                config.width = 640;
                config.height = 480;
                config.fps = config.frameRate = 15;
                config.bitrate = 500000;
                break;
            default:
                config.width = 320;
                config.height = 240;
                config.fps = config.frameRate = 12;
                config.bitrate = 250000;
                break;
        }
        config.bitrateFactor = Math.max(1, config.bitrate / 20000);
        return config;
    }
}
