/*
 * Uploads a list of files to a server as one multipart/form-data POST, retrying with growing
 * delays and switching between a direct and a proxied connection. upload() drives uploadWithRetry,
 * which calls tryUpload once per attempt. Each attempt opens a connection through openConnection,
 * sets headers with configureConnection, then streams the files and a SHA-1 checksum part through
 * writeMultipartBody. The connection of the current attempt is held in a field so the retry loop's
 * finally block can disconnect it. After an attempt succeeds, the files are deleted from disk.
 */
package ai.evroza.videochat;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

public class LogUploader {

    /* multipart boundary, regenerated for each uploader */
    private static String VERSION_PLACEHOLDER;

    /**
     * Delimiter line that opens each part: "--", then the boundary token, then CRLF.
     */
    private static String boundaryLine;

    /**
     * Target URL string; openDirect and openProxied parse it again on each attempt.
     */
    private String server;

    /**
     * Connection source; openDirect sets its proxy id to 0 and openProxied sets it to 1 before
     * each open.
     */
    private DeviceId urlFactory;

    /**
     * Construction time in milliseconds. Its hex form prefixes every uploaded file name, so all
     * parts from one uploader share that prefix.
     */
    private final long startTime;

    private List<File> files;

    /**
     * Connection of the attempt in progress. tryUpload sets it, and the finally block in
     * uploadWithRetry disconnects and clears it, so it is null between attempts.
     */
    private HttpURLConnection connection;

    private String tag;

    /**
     * The boundary is generated before any request is built, because configureConnection and
     * writeMultipartBody both read the static boundary fields.
     */
    public LogUploader(String server, List<File> files) {
        this.server = server;
        this.startTime = System.currentTimeMillis();
        this.files = files;
        generateBoundary();
        urlFactory = new DeviceId();
    }

    private void generateBoundary() {
        VERSION_PLACEHOLDER = UUID.randomUUID().toString();
        boundaryLine = "--" + VERSION_PLACEHOLDER + "\r\n";
    }

    /**
     * Returns true only when an attempt got a 2xx or 304 response; a failure is only logged here.
     */
    public boolean upload() {
        boolean successful = uploadWithRetry(server);
        if (!successful) {
            Logger.info("upload failed");
        }
        return successful;
    }

    /**
     * Makes up to six attempts: retryCount counts down from 5 and the loop runs while it is at
     * least 0. A missing network ends the loop at once with false. A RetryException waits before
     * the next attempt; a false result or any other exception moves on without waiting.
     */
    private boolean uploadWithRetry(String server) {
        int retryCount = 5;
        while (retryCount >= 0) {
            // Checked before every attempt, including the first.
            if (!NetworkChecker.isConnected()) {
                Logger.info("no active network found: server=" + server);
                return false;
            }

            try {
                int maxRetry = 5;
                // Attempt number counted from 0; it drives both the backoff delay and the
                // direct/proxied choice in tryUpload.
                int retries = maxRetry - retryCount;
                try {
                    if (tryUpload(server, retries)) {
                        Logger.info("upload success");
                        // Files are deleted only after the server has accepted them.
                        deleteFiles(files);
                        disconnectConnection();
                        return true;
                    }
                } catch (FatalException e) {
                    Logger.info("upload failed");
                    return false;
                } catch (RetryException e) {
                    if (retryCount < 0) {
                        Logger.info("max retry count reached. give up...");
                        return false;
                    }
                    // With retries = 5 - retryCount, the waits are 2000, 4000, 8000, 16000, 32000
                    // and 64000 ms for attempts 0 to 5.
                    long delay = (1 << retries) * 2000;
                    // An interrupt during the wait is swallowed, and the loop goes on to the next
                    // attempt.
                    try {
                        Logger.info("wait " + delay + " for next retry: " + server);
                        Thread.sleep(delay);
                    } catch (InterruptedException e1) {
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                retryCount--;
            } finally {
                // Runs after every attempt, including the success path, where disconnectConnection
                // has already cleared the field.
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        connection = null;
                    }
                }
            }
        }
        return false;
    }

    /**
     * retryCount here is the attempt number. proxyDivider = retryCount % 3 cycles 0, 1, 2 over
     * attempts 0 to 5. 304 and any 2xx return true. Codes outside the handled ranges, and an
     * OutOfMemoryError while sending, return false. Exceptions are logged and rethrown as
     * RetryException.
     */
    private boolean tryUpload(String server, int retryCount) {
        int proxyDivider = retryCount % 3;
        try {
            connection = openConnection(server, proxyDivider);

            // Must come before connect(), since HttpURLConnection rejects header and method
            // changes once connected.
            configureConnection(connection, tag);
            connection.connect();

            // getResponseCode below waits for the server's reply, so the body has to be complete
            // before it.
            writeMultipartBody(connection, this.files);
            // parse response
            int responseCode = connection.getResponseCode();
            String responseMsg = connection.getResponseMessage();
            connection.getContentEncoding();
            connection.getContentLength();
            connection.getContentType();

            Logger.info("upload log files: responseCode=" + responseCode +", msg=" + responseMsg);

            // 304 is tested before the 3xx range, so it counts as success.
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return true;
            }
            if (HttpURLConnection.HTTP_OK <= responseCode && responseCode <= 299) {
                release(connection);
                return true;
            } else if (300 <= responseCode && responseCode <= 399) {
                throw new FatalException();
            } else if (400 <= responseCode && responseCode <= 499) {
                if (responseCode == 413) {
                    if (files.size() == 1) {
                        File file = files.get(0);
                        if (file != null) {
                            file.getName();
                            long length = file.length();
                            // 10 * 1024 * 1024 = 10485760 bytes. A lone file larger than this that
                            // drew a 413 is deleted from disk, and writeMultipartBody skips
                            // missing files on any later attempt.
                            int maxUploadFileLength = 10 * 1024 * 1024;
                            if (length > maxUploadFileLength) {
                                boolean isDelete = file.delete();
                                if (isDelete) {
                                    Logger.info("Delete file: " + file);
                                }
                            }
                        }
                    }
                }
                throw new FatalException();
            } else if (500 <= responseCode && responseCode <= 599) {
                throw new RetryException();
            }
        } catch (OutOfMemoryError e) {
            // Logs the first file, calls System.gc() and falls through to return false, so the
            // loop retries without a delay.
            Logger.infoWithThrowable("unable to send large file, wait for next time: " + this.files.get(0), e);
            System.gc();
        }catch (Exception e) {
            Logger.infoWithThrowable("error found: " + e.getMessage(), e);
            throw new RetryException();
        }
        return false;
    }

    /**
     * Used on success; the finally block in uploadWithRetry then finds the field already null.
     */
    private void disconnectConnection() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Skips null entries and files that are already gone; delete failures and exceptions are
     * ignored.
     */
    private static void deleteFiles(List<File> files) {
        for (File file : files) {
            if (file == null) {
                continue;
            }

            if (file.exists()) {
                Logger.info("delete: " + file);
                try {
                    file.delete();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Without a configured proxy, divider 0 or 2 opens a direct connection and 1 a proxied one, so
     * attempts 0 to 5 go direct, proxied, direct, direct, proxied, direct. When the IdcConfig
     * proxy flag is set, the divider is shifted by one first, giving proxied, direct, proxied,
     * proxied, direct, proxied.
     */
    private HttpURLConnection openConnection(String server, int proxyDivider) throws MalformedURLException {
        HttpURLConnection connection;

        Logger.info("connect to: " + server + " type=" + proxyDivider);

        boolean useProxy = IdcConfig.getInstance().proxy;

        if (useProxy) {
            proxyDivider += 1;
            switch (proxyDivider % 2) {
                // direct connect
                case 0:
                    connection = openDirect(server);
                    break;
                // proxy connect
                case 1:
                    connection = openProxied(server);
                    break;
                default:
                    connection = openProxied(server);
                    break;
            }
        } else {
            switch (proxyDivider % 2) {
                // direct connect
                case 0:
                    connection = openDirect(server);
                    break;
                // proxy connect
                case 1:
                    connection = openProxied(server);
                    break;
                default:
                    connection = openDirect(server);
                    break;
            }
        }

        return connection;
    }

    /**
     * Both open methods parse the server string on every call. A malformed address throws
     * MalformedURLException, which tryUpload turns into a RetryException.
     */
    private HttpURLConnection openDirect(String server) throws MalformedURLException {
        urlFactory.setProxyId(0);
        URL url = new URL(server);
        return (HttpURLConnection) urlFactory.openConnection(url);
    }

    private HttpURLConnection openProxied(String server) throws MalformedURLException {
        urlFactory.setProxyId(1);
        URL url = new URL(server);
        return (HttpURLConnection) urlFactory.openConnection(url);
    }

    /**
     * Timeouts depend on the network: 30 s connect and 20 s read on Wi-Fi, 45 s and 60 s
     * otherwise. The Content-Type names the same boundary that writeMultipartBody writes.
     */
    protected static void configureConnection(HttpURLConnection connection, String tag) throws ProtocolException {
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + VERSION_PLACEHOLDER);

        if (NetworkChecker.isWifi()) {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(20000);
        } else {
            connection.setConnectTimeout(45000);
            connection.setReadTimeout(60000);
        }

        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
    }

    /**
     * Writes one part for each existing file that is not a directory, then a text part listing
     * each file's SHA-1 in hex, two spaces and its uploaded name, then the closing boundary. Part
     * names use the file's list index, and the checksum part uses files.size(). For example,
     * [a.log, b.log] gives file0 and file1 plus checksum part file2; a skipped file leaves a gap
     * in the numbering.
     */
    void writeMultipartBody(HttpURLConnection conn, List<File> files) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());
        // With a null or empty list, the method returns before writing anything.
        if (files == null || files.size() <= 0) {
            return;
        }
        byte[] buffer = new byte[8192];
        StringBuilder fileListBuilder = new StringBuilder();
        // %08x pads startTime to at least eight hex digits; a current millisecond time prints as
        // more digits, and the dot separates it from the file name.
        String signature = String.format("%08x", startTime) + ".";
        int index = files.size();
        String sumFilename = signature + "sha1sum";
        // The checksum part's header goes at the start of the list builder, so the per-file digest
        // lines appended later follow it.
        String sumHeader = String.format("Content-Disposition: form-data;name=\"file%d\";filename=\"%s\"\r\n", index, sumFilename) + "Content-Type:text/plain-stream\r\n\r\n";
        fileListBuilder.append(sumHeader);
        // If SHA1 is unavailable, the digest stays null: the files are still sent, but the
        // checksum part carries only its header.
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            Logger.info("" + e);
        }
        int totalCount = 0;
        for (int i = 0; i < index; i++) {
            File file = files.get(i);
            if (!file.exists() || file.isDirectory()) {
                continue;
            }
            // start of multi part
            bos.write(boundaryLine.getBytes());
            // file
            String fileName = signature + file.getName();
            // Alias of fileListBuilder; text appended here ends up in the checksum part.
            StringBuilder fileNames = fileListBuilder;
            totalCount += file.length();
            Logger.info("upload file: " + file.getAbsolutePath() + " size=" + file.length() + ", total=" + totalCount + " as " + fileName);
            String fileHeader = String.format("Content-Disposition: form-data;name=\"file%d\";filename=\"%s\"\r\n", i, fileName) + "Content-Type:application/octet-stream\r\n\r\n";
            bos.write(fileHeader.getBytes());
            if (messageDigest != null) {
                try {
                    // Reset for each file so that each digest covers only that file's bytes.
                    messageDigest.reset();
                } catch (Throwable e) {
                    Logger.infoWithThrowable("upload file md5 reset error!", e);
                }
            }
            int upLoadLen = 0;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                int len;
                // Each chunk feeds both the digest and the request body, so each file is read only
                // once.
                while ((len = fis.read(buffer)) != -1) {
                    if (messageDigest != null) {
                        messageDigest.update(buffer, 0, len);
                    }
                    bos.write(buffer, 0, len);
                    upLoadLen += len;
                }
                Logger.info("upload log files " + "totalCount : " + upLoadLen + " ," + "filename : " + fileName);
                if (messageDigest != null) {
                    // The two-space separator follows the sha1sum text format.
                    fileNames.append(Md5Util.toHex(messageDigest.digest()));
                    fileNames.append("  ");
                    fileNames.append(fileName);
                    fileNames.append("\n");
                }
                // end of multi part
                bos.write("\r\n".getBytes());
            } catch (Exception e) {
                Logger.infoWithThrowable("upload file error : " + fileName, e);
                // Wrapped as an IOException; tryUpload converts it into a RetryException.
                throw new IOException(e);
            } finally {
                closeQuietly(fis);
            }
            Logger.info("upload log files success : " + fileName);
        }
        bos.write(boundaryLine.getBytes());
        // US-ASCII encoding turns any non-ASCII character in a file name into '?'.
        bos.write(fileListBuilder.toString().getBytes("US-ASCII"));
        bos.write("\r\n".getBytes());
        // end
        bos.write(("--" + VERSION_PLACEHOLDER + "--\r\n").getBytes());
        bos.flush();
        closeQuietly(bos);
    }

    /**
     * Any Throwable thrown by close() is swallowed.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
            }
        }
    }

    private void release(URLConnection connection) {
    }

    /* internal retry exception */
    static class RetryException extends RuntimeException {
        private static final long serialVersionUID = -8667318440762002841L;

        /**
         * Private constructor, so only LogUploader creates these; they carry no message or cause.
         */
        private RetryException() {
        }
    }

    /* internal fatal exception */
    static class FatalException extends RuntimeException {
        private static final long serialVersionUID = -1939021866180401203L;

        /**
         * Private constructor, so only LogUploader creates these; they carry no message or cause.
         */
        private FatalException() {
        }
    }

}
