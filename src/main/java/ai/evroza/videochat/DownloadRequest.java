/*
 * Mutable record of one transfer, read and written through public fields with no checks.
 */
package ai.evroza.videochat;

import java.io.File;
import java.io.InputStream;

public abstract class DownloadRequest implements Runnable {
    public String url = null;
    public String method = null;
    public Exception error = null;
    public int responseCode = 200;
    public String responseMessage = "";
    /**
     * Copied from responseCode once at construction, so it starts at 200 and does not follow later
     * changes to responseCode.
     */
    public int finalCode = this.responseCode;
    public InputStream stream = null;
    public InputStream inputStream = null;
    public File file = null;
    public long rangeStart = 0L;
    public long bytesTransferred = 0L;
    public long contentLength = -1L;
    public String contentType = null;
    public String referer = null;
    public long connectTimeout = -1L;
    public long readTimeout = -1L;
    public long retryDelay = -1L;
    public String cacheKey = null;

}
