package ai.evroza.videochat;

/**
 * The outcome of one file upload: whether it worked and, when it did, the file id, its md5 and the
 * download url the file service gave back.
 */
public class UploadResult {
    public final boolean success;
    public final String fid;
    public final String md5;
    public final String url;

    public UploadResult(boolean success) {
        this(success, null, null, null);
    }

    public UploadResult(boolean success, String fid, String md5, String url) {
        this.success = success;
        this.fid = fid;
        this.md5 = md5;
        this.url = url;
    }
}
