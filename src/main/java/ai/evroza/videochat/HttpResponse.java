package ai.evroza.videochat;

/** One HTTP exchange as the response callbacks see it: status, headers read and the body stream. */
public abstract class HttpResponse extends DownloadRequest {
}
