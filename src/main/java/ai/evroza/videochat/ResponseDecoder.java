package ai.evroza.videochat;

/** The stream readers API callbacks use on a response body; the same as StreamUtils. */
public class ResponseDecoder extends StreamUtils {
}
