package ai.evroza.videochat;

/** The media source builder under the name the video pages use. */
public class MediaSourceFactory2 extends MediaUrlResolver {
}
