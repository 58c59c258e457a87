package ai.evroza.videochat;

/** One frame as the H.264 encoder test puts it out (debug page). */
public class EncodedFrame {
}
