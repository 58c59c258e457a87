/*
 * Wraps the app's personal-file server calls: uploading bytes or a stream to a list of users,
 * checking for an already stored file by md5, fetching download URLs, downloading to a stream, a
 * byte array or a listener, and creating, forwarding and reading file packages. Each server method
 * builds a URL from HostConfig.getYeeUrl() plus a path whose n and c values come from the login's
 * server time and serverKey through UrlUtils.UrlCodec. It then hands an anonymous ResponseCallback
 * to HttpClient and reads the ResultHolder and ApiException objects that callback filled. Those
 * holders are read as soon as the HttpClient call returns, so each server method depends on its
 * callback having run by then.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.FilePackageEntry;
import com.dalveno.library.entry.LoginEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Locale;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Holds only static methods and static URL formats, so it keeps no per-instance state between
 * calls.
 */
public class FileApi
{
    /**
     * Byte-count callback used by downloadToStream, which forwards only the complete and total
     * values of each HttpClient progress event.
     */
    public interface ProgressListener
    {
        void onProgress(long cb, long total);
    }

    /**
     * Callback set for uploads and downloadFile: onProgress relays HttpClient progress, onResponse
     * receives the response stream, and onFailure receives a failure code. The exchangeID this
     * class passes to onResponse and onFailure is the request URL, while onProgress passes on the
     * id given by HttpClient.
     */
    public static interface TransferListener {
        public void onProgress(String exchangeID, int direction, long complete, long total);
        public void onResponse(int code, String exchangeID, InputStream responseStream);
        public void onFailure(String exchangeID, int code);
    }

    // urls containing one of these prefixes are not downloaded as rich images
    private static final String[] trustedHosts = {"https://c.apple.news/"};

    /**
     * Sends the whole array by delegating with offset 0, length data.length and justExpire false,
     * so data must not be null here because its length is read before uploadBytesRange can check
     * it.
     */
    public static JsonResponse uploadBytes(final LoginEntry hu, String path, byte[] data, TransferListener transferListener, ApiException.ErrorListener errorListener, String... users){
        return uploadBytesRange(hu, path, data, 0, data.length, false, transferListener,errorListener, users);
    }

    /**
     * Uploads data[off, off + len) to the users in one HTTP request and returns the parsed
     * JsonResponse when the header code is 200 and it has a download section, else null. Without a
     * login it reports statusNo -3 to errorListener and throws DeprecatedChatException. A null
     * buffer, a zero length or a range past the end reports -25 and returns null. A 417 or 403
     * header code also ends in DeprecatedChatException, after errorListener has been called if
     * apiException reports a failure.
     */
    @SneakyThrows
    public static JsonResponse uploadBytesRange(final LoginEntry hu, String path, byte[] data, int off, int len,
                                                boolean justExpire, TransferListener transferListener, ApiException.ErrorListener errorListener, String... users){

        // One ApiException gathers the guard status and the codes set inside the callback, and it
        // is the object errorListener receives.
        final ApiException apiException = new ApiException();
        if (null == hu || !hu.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you haven't login");
            apiException.statusNo = -3;
            if (null != errorListener) {
                errorListener.onError(apiException);
            }
            throw new DeprecatedChatException();
        }

        // Example: a 10-byte array with off 8 and len 4 is rejected because 10 < 12, while off 6
        // and len 4 passes.
        if (null == data || len == 0 || data.length < off + len) {
            FileLogger.info("bad buffer supplied");
            apiException.statusNo = -25;
            if (null != errorListener) {
                errorListener.onError(apiException);
            }
            return null;
        }

        // Both query tokens come from one server-time reading and the login's serverKey; c also
        // takes pid.
        final long sTime = hu.getServerTime();
        final String n = UrlUtils.UrlCodec.encodeXor(sTime, hu.serverKey);
        final String c = UrlUtils.UrlCodec.encodeXorPair(sTime, hu.pid, hu.serverKey);
        // An empty or null user list gives an empty user value; otherwise the names are
        // comma-joined and URL-encoded once.
        final String userStr = joinUserList(users);

        // uploadUrlFormat fills hid, users, n and c in that order and already ends with quality=1,
        // so the quickexpire value below is appended after it.
        String url = UrlUtils.joinUrl(HostConfig.getYeeUrl(), String.format(Locale.ENGLISH, uploadUrlFormat,
                URLEncoder.encode(hu.hid), userStr, n, c));
        if (justExpire) {
            url += "&quickexpire=1";
        }
        // result carries the successful JsonResponse out of the callback; result1 is set to true
        // only for a 417 or 403 header code and becomes a DeprecatedChatException after the
        // request.
        final ResultHolder result = new ResultHolder();
        final ResultHolder result1 = new ResultHolder();
        // The anonymous callback needs an effectively final variable, and url is reassigned above
        // when justExpire is set.
        final String url1 = url;
        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onResponse(int r, HttpResponse response) {
                // Only r == 0 is handled, so any other r passed to onResponse leaves result null
                // and the failure fields untouched.
                if (r == 0) {
                    String content = StreamUtils.readLines(response.stream);
                    FileLogger.info(content);
                    JsonResponse resp = JsonResponse.parse(content);

                    if (resp != null) {
                        // The JSON header code, not the HTTP status, is recorded as both
                        // responseCode and errorCode; onFailure may later overwrite responseCode
                        // with the HTTP status.
                        apiException.responseCode = resp.header.code;
                        apiException.errorCode = resp.header.code;

                        if (resp.header.code == 200) {
                            FileLogger.info("upload pfm file success! " + resp.rawJson);
                            // A 200 reply without a download section is still passed to
                            // transferListener as a response, but the method then returns null.
                            if (null != resp.download) {
                                result.getAndSet(resp);
                            }
                            if (null != transferListener) {
                                transferListener.onResponse(r, url1, response.stream);
                            }
                            return;
                        } else if (resp.header.code == 417 || resp.header.code == 403) {
                            result1.getAndSet(true);
                        }
                    }

                    // for any failure condition, use common error handler
                    onFailure(-2, response);
                }
            }

            @Override
            public void onFailure(int r, HttpResponse response) {
                FileLogger.info("failed to uploadPersonalFile");
                // Replaces the header code stored in onResponse with the HTTP status of the
                // response.
                apiException.responseCode = response.responseCode;
                if (null != transferListener) {
                    transferListener.onFailure(url1, r);
                }
            }

            @Override
            public void onProgress(String id, int direction, long complete, long total) {
                if (null != transferListener) {
                    transferListener.onProgress(id, direction, complete, total);
                }
            }
        };

        // Both sizes are logged because only len bytes starting at off are sent.
        FileLogger.info("uploading: " + data.length + ", real: " + len + " to: " + url);
        // 38 replaces 36 when a transfer listener is present; both values go to HttpClient as they
        // are.
        int flag = 36;
        if (transferListener != null) {
            flag = 38;
        }
        // result, result1 and apiException are read right after this returns, so the callback is
        // expected to have run by then.
        HttpClient.getInstance().request(url, data, off, len, path, responseCallback, flag,
                3, 1);

        // Runs before the 417/403 check below, so errorListener is called before that
        // DeprecatedChatException is thrown.
        if (apiException.hasFailed() && null != errorListener) {
            errorListener.onError(apiException);
        }

        // The null check comes first because result1 stays unset unless a 417 or 403 arrived, and
        // unboxing null would throw.
        if (null != result1.get() && (boolean)result1.get()) {
            throw new DeprecatedChatException();
        }
        // Null when the upload failed or when a 200 reply had no download section.
        return (JsonResponse) result.get();
    }

    /**
     * Streams the upload from an InputStream instead of a byte range, with the same URL and 200
     * handling as uploadBytesRange. It throws ApiException instead of calling an error listener:
     * statusNo -1 when offline, -3 without a login, or whatever the callback recorded. It has no
     * quick-expire option and no separate 417/403 case.
     */
    @SneakyThrows
    public static JsonResponse uploadStream(final LoginEntry hu, String path, InputStream stream, TransferListener transferListener, String... users){
        final ApiException apiException = new ApiException();

        // Connectivity is checked first, so an offline device fails with -1 even when the login is
        // also missing.
        if (!NetworkMonitor.isConnected()) {
            apiException.statusNo = -1;
            throw apiException;
        }

        if (null == hu || !hu.isLoggedIn()) {
            apiException.statusNo = -3;
            throw apiException;
        }

        final long sTime = hu.getServerTime();
        final String n = UrlUtils.UrlCodec.encodeXor(sTime, hu.serverKey);
        final String c = UrlUtils.UrlCodec.encodeXorPair(sTime, hu.pid, hu.serverKey);
        final String userStr = joinUserList(users);
        final String url = UrlUtils.joinUrl(HostConfig.getYeeUrl(), String.format(Locale.ENGLISH, uploadUrlFormat,
                URLEncoder.encode(hu.hid), userStr, n, c));
        FileLogger.info("update file url: " + url);

        final ResultHolder result = new ResultHolder();
        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onResponse(int r, HttpResponse response) {
                // Any r other than 0 is ignored, so neither result nor apiException is touched.
                if (r == 0) {
                    String content = StreamUtils.readLines(response.stream);

                    FileLogger.info(content);
                    JsonResponse resp = JsonResponse.parse(content);

                    if (resp != null) {
                        apiException.responseCode = resp.header.code;
                        apiException.errorCode = resp.header.code;

                        // A non-200 header code or an unparsable body falls through to onFailure,
                        // which records the HTTP status.
                        if (resp.header.code == 200) {
                            FileLogger.info("upload pfm file success! " + resp.rawJson);
                            if (null != resp.download) {
                                result.getAndSet(resp);
                            }
                            if (null != transferListener) {
                                transferListener.onResponse(r, url, response.stream);
                            }
                            return;
                        }
                    }
                    onFailure(-2, response);
                }
            }

            @Override
            public void onFailure(int r, HttpResponse response) {
                apiException.responseCode = response.responseCode;
                if (null != transferListener) {
                    transferListener.onFailure(url, r);
                }
            }

            @Override
            public void onProgress(String id, int direction, long complete, long total) {
                if (null != transferListener) {
                    transferListener.onProgress(id, direction, complete, total);
                }
            }
        };
        int flag = 36;
        if (transferListener != null) {
            flag = 38;
        }
        // The stream is handed over with a length of -1, since the caller supplies no size.
        HttpClient.getInstance().request(url, stream, path, -1L,
                responseCallback, flag, 3, 1);

        // Throws the shared ApiException so the caller sees the code the callback recorded;
        // otherwise the result may still be null for a 200 reply without a download section.
        if (apiException.hasFailed()) {
            throw apiException;
        }
        return (JsonResponse) result.get();
    }

    /**
     * Joins the names as a,b and then URL-encodes the whole list, so users {"a", "b"} become
     * a%2Cb. A null or empty array gives an empty string; a null entry is appended as the text
     * null, and an empty entry leaves an empty slot between commas.
     */
    private static String joinUserList(String[] users) {
        if (null == users || users.length == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (String user : users) {
            // A comma is added before every name and the first character is dropped below, which
            // avoids a first-item special case.
            sb.append(',').append(user);
        }

        return URLEncoder.encode(sb.substring(1));
    }

    /**
     * Queries the sendtouser endpoint with an md5, the path and a check value and no body, and
     * returns the parsed response when the header code is 200 or 304. Every other header code
     * clears the result through onFailure. 417 and 403 also set statusNo -3, and ApiException is
     * thrown whenever hasFailed reports the recorded state.
     */
    @SneakyThrows
    public static JsonResponse checkExistingFile(final LoginEntry hu, final String path, String md5, long size, final String... users) {
        final ApiException apiException = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            apiException.statusNo = -1;
            throw apiException;
        }

        if (null == hu || !hu.isLoggedIn()) {
            apiException.statusNo = -3;
            throw apiException;
        }

        final long sTime = hu.getServerTime();
        final String n = UrlUtils.UrlCodec.encodeXor(sTime, hu.serverKey);
        final String c = UrlUtils.UrlCodec.encodeXorPair(sTime, hu.pid, hu.serverKey);

        // Unlike uploadUrlFormat, this format also carries md5, type and check and has no quality
        // value.
        String fileurlfmt = "pfm/up/%s/sendtouser?user=%s&md5=%s&type=%s&check=%d&n=%s&c=%s";
        final String userStr = joinUserList(users);
        // The path is URL-encoded into the type value, md5 is inserted without encoding, and check
        // is formatted with %d.
        final String url = UrlUtils.joinUrl(HostConfig.getYeeUrl(), String.format(Locale.ENGLISH, fileurlfmt,
                URLEncoder.encode(hu.hid), userStr, md5, URLEncoder.encode(path), (hu.pid + size),
                n, c));

        final ResultHolder result = new ResultHolder();
        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onResponse(int r, HttpResponse response) {
                // Both r 0 and r 1 are handled here, while the upload methods accept only 0.
                if (r == 0 || r == 1) {
                    String content = StreamUtils.readLines(response.stream);
                    JsonResponse resp = JsonResponse.parse(content);

                    // An unparsable body records the HTTP status and clears the result before any
                    // header code is read.
                    if (null == resp) {
                        onFailure(-2, response);
                        return;
                    }
                    apiException.responseCode = resp.header.code;
                    apiException.errorCode = resp.header.code;
                    // The response is stored before the code is checked; every branch other than
                    // 200 or 304 calls onFailure, whose clear() removes it again, so only those
                    // two codes leave a result.
                    if (null != resp) {
                        result.getAndSet(resp);
                    }

                    if (resp.header.code == 200 || resp.header.code == 304) {
                        FileLogger.info("upload existing pfm file success! " + content);
                    } else if (resp.header.code == 417 || resp.header.code == 403) {
                        // Uses the same statusNo -3 as the missing-login guard above, so callers
                        // cannot tell these replies apart from it by statusNo.
                        apiException.statusNo = -3;
                        onFailure(-2, response);
                    } else if (resp.header.code == 404) {
                        FileLogger.info("no existing file found! " + content);
                        onFailure(-2, response);
                    } else if (resp.header.code == 400) {
                        FileLogger.info("server rejects this file: " + resp.header.code + ", " + content);
                        onFailure(-2, response);
                    } else {
                        onFailure(-2, response);
                    }
                }
            }

            @Override
            public void onFailure(int r, HttpResponse response) {
                apiException.responseCode = response.responseCode;
                // This clear is what keeps a stored non-success response from being returned.
                result.clear();
            }
        };

        HttpClient.getInstance().request(url, responseCallback, -1, -1,
                36,
                3, 2);

        // Whether a 404 for a missing file ends as an exception or as a null return depends on
        // what hasFailed makes of the recorded codes.
        if (apiException.hasFailed()) {
            throw apiException;
        }
        return (JsonResponse) result.get();
    }


    private static String uploadUrlFormat
            = "pfm/up/%s/sendtouser?user=%s&n=%s&c=%s&quality=1";
    private static String downloadUrlFormat
            = "pfm/down/%s/geturl?sender=%s&fid=%s&type=%s&n=%s&c=%s";
    private static String downloadByIdUrlFormat
            = "pfm/down/%s/geturl?sender=%s&fid=%s&type=%s&n=%s&c=%s&byid=%s";

    /**
     * Asks the server for the download details of a file sent by sender and returns the JSON
     * response for a 200 header code, else null. A non-empty byId selects the byid format. A
     * missing login and a 417 or 403 reply throw DeprecatedChatException; no ApiException is
     * built.
     */
    public static JsonResponse fetchDownloadUrl(LoginEntry hu, String sender, String fileId, String fileType, String byId)
            throws DeprecatedChatException {
        if (null == hu || !hu.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you haven't login");
            throw new DeprecatedChatException();
        }

        final long sTime = hu.getServerTime();
        final String n = UrlUtils.UrlCodec.encodeXor(sTime, hu.serverKey);
        final String c = UrlUtils.UrlCodec.encodeXorPair(sTime, hu.pid, hu.serverKey);

        // Every value, byId included, is URL-encoded, while n and c are inserted as UrlCodec
        // produced them.
        String url = UrlUtils.joinUrl(HostConfig.getYeeUrl(), TextUtils.isEmpty(byId) ?
                String.format(Locale.ENGLISH, downloadUrlFormat,
                URLEncoder.encode(hu.hid), URLEncoder.encode(sender), URLEncoder.encode(fileId),
                URLEncoder.encode(fileType), n, c)
                :  String.format(Locale.ENGLISH, downloadByIdUrlFormat,
                URLEncoder.encode(hu.hid), URLEncoder.encode(sender), URLEncoder.encode(fileId),
                URLEncoder.encode(fileType), n, c, URLEncoder.encode(byId)));

        FileLogger.info("url:"+url);

        final ResultHolder result = new ResultHolder();
        final ResultHolder result1 = new ResultHolder();
        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onResponse(int r, HttpResponse response) {
                if (r == 0 || r == 1) {
                    String content = StreamUtils.readLines(response.stream);
                    FileLogger.info(content);
                    JsonResponse resp = JsonResponse.parse(content);

                    if (resp != null) {
                        if (resp.header.code == 200) {
                            FileLogger.info("upload pfm file success! " + resp.rawJson);
                            // resp is already known to be non-null here, so a 200 reply always
                            // stores it.
                            if (null != resp) {
                                result.getAndSet(resp);
                            }
                            return;
                        } else if (resp.header.code == 417 || resp.header.code == 403) {
                            // Marks 417 or 403 so the method throws after the request; every other
                            // failure only logs and returns null.
                            result1.getAndSet(true);
                        }
                    }

                    // for any failure condition, use common error handler
                    onFailure(-2, response);
                }
            }

            @Override
            public void onFailure(int r, HttpResponse response) {
                // Only logs, so non-200 replies and transport failures both end in a null return.
                FileLogger.info("failed to uploadPersonalFile");
            }
        };
        HttpClient.getInstance().request(url, responseCallback, 0, -1,
                32);

        if (null != result1.get() && (boolean)result1.get()) {
            throw new DeprecatedChatException();
        }
        return (JsonResponse) result.get();
    }

    /**
     * Copies the body at url into stream and returns true only after the whole body was written
     * and flushed. Once onResponse runs with r 0 or 1, both the caller's stream and the response
     * stream are closed, whether the copy succeeded or not. If only onFailure runs, the caller's
     * stream stays open and false is returned. listener must be non-null, since onProgress calls
     * it without a check.
     */
    public static boolean downloadToStream(final String url, final OutputStream stream, final ProgressListener listener) {
        final ResultHolder result = new ResultHolder();
        // Seeded with false so the boolean cast on return never meets null.
        result.getAndSet(false);

        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onResponse(int r, HttpResponse response) {
                FileLogger.info("sk success http");
                if (r == 0 || r == 1) {
                    byte[] buf = new byte[1024];
                    InputStream stream1 = null;

                    try {
                        // Reads 1 KB at a time until read returns -1. stream1 is assigned in the
                        // loop condition before read runs, so the finally block can close the
                        // response stream even when the first read throws.
                        for(int read; (read = (stream1 = response.stream).read(buf)) > -1;) {
                            stream.write(buf, 0, read);
                        }
                        stream.flush();
                        result.getAndSet(true);
                    } catch (IOException e) {
                        FileLogger.error("failed to download file", e);
                    } finally {
                        // The caller's stream is closed even on success, so it cannot be written
                        // to after this method returns.
                        AppContext.closeQuietly(stream);
                        AppContext.closeQuietly(stream1);
                    }
                }
            }

            @Override
            public void onFailure(int r, HttpResponse response) {
                FileLogger.info("failed to downloadPersonalFile: r=" + r + ", response=" + response.responseCode);
            }

            @Override
            public void onProgress(String id, int direction, long complete, long total) {
                listener.onProgress(complete, total);
            }
        };
        FileLogger.info("sk start download");
        HttpClient.getInstance().request(url, responseCallback, 0, -1,
                34, 3, 0);
        FileLogger.info("sk download end");
        // Only a full copy in onResponse sets true; onFailure, an IOException or an r other than 0
        // or 1 leave false.
        return (boolean)result.get();
    }

    /**
     * Downloads url for a logged-in user and passes the response stream to listener.onResponse,
     * leaving the reading to the listener. It throws DeprecatedChatException without a login and
     * DeprecatedRequestException when the recorded HTTP status is 610. listener must be non-null.
     */
    @SneakyThrows
    public static void downloadFile(final LoginEntry hu, final String url, final TransferListener listener)
    {
        if (null == hu || !hu.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you haven't login");
            throw new DeprecatedChatException();
        }

        final ResultHolder result = new ResultHolder();
        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onResponse(int r, HttpResponse response) {
                // The HTTP status is stored on both the response and failure paths, so the 610
                // check below sees whichever callback ran last.
                result.getAndSet(response.responseCode);
                if (DebugFlags.enabled) {
                    FileLogger.info("down success : " + url
                            + " ,response : " + response.responseMessage
                            + " ,responseCode : " + response.responseCode);
                }

                // The stream is passed on only for r 0 or 1; for any other r the listener gets no
                // call from onResponse.
                if (r == 0 || r == 1) {
                    listener.onResponse(r, url, response.stream);
                }
            }

            @Override
            public void onFailure(int r, HttpResponse response) {
                FileLogger.info("failed to downloadPersonalFile: r=" + r + ", response=" + response.responseCode);
                result.getAndSet(response.responseCode);
                listener.onFailure(url, r);
            }


            @Override
            public void onProgress(String id, int direction, long complete, long total) {
                listener.onProgress(id, direction, complete, total);
            }
        };

        HttpClient.getInstance().request(url, responseCallback, 0, -1,
                34, 3, 1);

        // result holds an Integer, so the null check comes first to avoid unboxing null when no
        // callback stored a status.
        if (null != result.get() && (int)result.get() == 610) {
            throw new DeprecatedRequestException();
        }
    }

    /**
     * Downloads url into memory and returns the bytes, or null for an empty url, a failure or an r
     * other than 0 or 1. No login is needed, and the whole body is buffered before returning.
     */
    public static byte[] downloadBytes(final String url) {
        if (TextUtils.isEmpty(url)){
            return null;
        }

        final ResultHolder result = new ResultHolder();
        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onResponse(int r, HttpResponse response) {
                switch (r) {
                    case 0:
                    case 1:

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        try {
                            byte[] buf = new byte[1024];
                            for (int read; (read = response.stream.read(buf)) != -1; ) {
                                stream.write(buf, 0, read);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            break;
                        }

                        result.getAndSet(stream.toByteArray());
                        break;
                }
            }

            @Override
            public void onFailure(int r, HttpResponse response) {
            }
        };

        HttpClient.getInstance().request(url, responseCallback, 0, -1,
                32, 3, 1);

        // instanceof is false for null, which covers the case where no bytes were stored.
        return result.get() instanceof byte[] ? (byte[])result.get() : null;
    }

    /**
     * Returns true for an empty url or for one containing any listed prefix anywhere in it, since
     * contains is a substring match and not a prefix check.
     */
    private static boolean isTrustedUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        for (String host : trustedHosts) {
            if (url.contains(host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same buffered download as downloadBytes, except that a url matching a trustedHosts entry
     * returns null without a request and the buffer is closed in finally.
     */
    public static byte[] downloadRichImage(final String url) {
        if (TextUtils.isEmpty(url) || isTrustedUrl(url)) {
            return null;
        }

        final ResultHolder result = new ResultHolder();
        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onResponse(int r, HttpResponse response) {
                switch (r) {
                    case 0:
                    case 1:

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        try {
                            byte[] buf = new byte[1024];
                            for (int read; (read = response.stream.read(buf)) != -1; ) {
                                stream.write(buf, 0, read);
                            }
                            // Stored only after the whole body is read, so an exception partway
                            // through gives null.
                            result.getAndSet(stream.toByteArray());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                FileLogger.info("Robin downloadRichUrlImage ByteArrayOutputStream close error!");
                            }
                        }

                        break;
                }
            }

            @Override
            public void onFailure(int r, HttpResponse response) {
            }
        };

        HttpClient.getInstance().request(url, responseCallback, 0, -1,
                32, 3, 1);

        return result.get() instanceof byte[] ? (byte[]) result.get() : null;
    }

    /**
     * Posts pkg's tar JSON to create a completed file package for the users. On a 200 or 304 reply
     * it writes the returned fid, tarfilekey and meta back into pkg and marks it completed. Guard
     * failures and any failure hasFailed reports throw ApiException, so the only value returned is
     * true. pkg is changed in place and must not be null.
     */
    @SneakyThrows
    public static boolean createFilePackage(final LoginEntry hu, final FilePackageEntry pkg, final String... users) {
        final ApiException apiException = new ApiException();

        // Uses the cached connectivity state, where uploadStream and checkExistingFile call
        // isConnected.
        if (!NetworkMonitor.isCachedConnected()) {
            apiException.statusNo = -1;
            throw apiException;
        }

        if (null == hu || !hu.isLoggedIn()) {
            apiException.statusNo = -3;
            throw apiException;
        }

        // Rejects a package with no tar key, no slices or one already completed; pkg.slices must
        // not be null.
        if (TextUtils.isEmpty(pkg.tarFileKey) || pkg.slices.isEmpty() || pkg.completed) {
            FileLogger.info("bad input to create file package");
            apiException.statusNo = -11;
            throw apiException;
        }
        JSONObject json = pkg.toTarJson();
        if (null == json) {
            apiException.statusNo = -11;
            throw apiException;
        }

        // Unlike joinUserList, empty names are skipped and at least one non-empty name is
        // required; {"", "a", "b"} becomes a,b, and {"", ""} throws -11.
        if (users == null || users.length == 0){
            apiException.statusNo = -11;
            throw apiException;
        }
        StringBuilder userStr = new StringBuilder();
        for (int i = 0; i < users.length; i++) {
            String user = users[i];
            if (!TextUtils.isEmpty(user)) {
                if (0 == userStr.length()) {
                    userStr.append(user);
                } else {
                    userStr.append(',');
                    userStr.append(user);
                }
            }
        }
        if (0 == userStr.length()) {
            apiException.statusNo = -11;
            throw apiException;
        }

        final long sTime = hu.getServerTime();
        final String n = UrlUtils.UrlCodec.encodeXor(sTime, hu.serverKey);
        final String c = UrlUtils.UrlCodec.encodeXorPair(sTime, hu.pid, hu.serverKey);

        String fileurlfmt = "pfm/tar/%s/create?user=%s&completed=1&n=%s&c=%s";
        // The joined list is URL-encoded as a whole, so a,b is sent as a%2Cb.
        final String url = UrlUtils.joinUrl(HostConfig.getYeeUrl(), String.format(Locale.ENGLISH, fileurlfmt,
                URLEncoder.encode(hu.hid), URLEncoder.encode(userStr.toString()), n, c));

        String content =  json.toString();
        FileLogger.info("Post for file package: " + content);

        final ResultHolder result = new ResultHolder();
        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onResponse(int r, HttpResponse response) {
                if (r == 0 || r == 1) {
                    String content = StreamUtils.readLines(response.stream);
                    FileLogger.info("create file package: " + content + " from " + response.url);
                    JsonResponse resp = JsonResponse.parse(content);

                    if (resp == null) {
                        apiException.statusNo = -11;
                        return;
                    }

                    apiException.responseCode = resp.header.code;
                    apiException.errorCode = resp.header.code;
                    // statusNo is set to 0 for these codes; a missing response object then returns
                    // with pkg unchanged and not completed.
                    if (apiException.responseCode == 200 || apiException.responseCode == 304) {
                        apiException.statusNo = 0;
                        JSONObject obj = (JSONObject) resp.getResponse(1);
                        if (null == obj) {
                            return;
                        }

                        try {
                            pkg.fid = obj.getString("fid");
                            if (TextUtils.isEmpty(pkg.fid)) {
                                FileLogger.info("no package fid found in server response. this is error");
                                apiException.statusNo = -2;
                                return;
                            }

                            // idxcnt is compared with slices.size() - 1, so five slices expect 4;
                            // a mismatch is only logged and does not fail the call.
                            final int count = obj.optInt("idxcnt", -1);
                            if (count > 0) {
                                final int maxIdx = pkg.slices.size() - 1;
                                if (count != maxIdx) {
                                    FileLogger.info("server response verification failed: " +
                                            "count=" + count + ", expect: " + maxIdx);
                                }
                            }
                            // A non-empty tarfilekey from the server replaces pkg.tarFileKey even
                            // when it differs; the mismatch is only logged.
                            final String fileKey = obj.optString("tarfilekey");
                            if (!TextUtils.isEmpty(fileKey)) {
                                if (!fileKey.equals(pkg.tarFileKey)) {
                                    FileLogger.info("server response verification failed: " +
                                            "fileKey=" + fileKey + ", expect: " + pkg.tarFileKey);
                                }
                                pkg.tarFileKey = fileKey;
                            }

                            JSONObject metaJson = obj.optJSONObject("meta");
                            if (null != metaJson) {
                                pkg.meta = metaJson.toString();
                            }
                            // completed is set last, so a missing fid or a parse error leaves the
                            // package eligible for another create call, though fid may already be
                            // set.
                            pkg.completed = true;
                        } catch (Throwable e) {
                            FileLogger.info("could not parse response, treat as error", e);
                            apiException.statusNo = -2;
                        }
                        return;
                    }
                    // Other header codes are only logged here; whether the method then throws
                    // depends on hasFailed and the codes recorded above.
                    FileLogger.info("server response error: " + apiException.responseCode + ", " + response.url + " " + content);
                    return;
                }

                // for any failure condition, use common error handler
                apiException.statusNo = -11;
            }

            @Override
            public void onFailure(int r, HttpResponse response) {
                apiException.responseCode = response.responseCode;
            }
        };

        HttpClient.getInstance().post(url, content, responseCallback, 32, 0, 1);

        if (apiException.hasFailed()) {
            throw apiException;
        }
        // Reached only when hasFailed is false; pkg.completed shows whether the server's fields
        // were actually applied.
        return true;
    }

    /**
     * Forwards the existing package fid from sender to the users and returns the new fid from the
     * server. A 404 or 675 reply, or a 200/304 reply with no readable fid, gives an empty string
     * instead of an exception. Other header codes and unparsable bodies set statusNo -11 and
     * throw.
     */
    @SneakyThrows
    public static String forwardFilePackage(final LoginEntry hu, final String fid, final String sender, final String byId, final String... users) {
        final ApiException apiException = new ApiException();

        if (!NetworkMonitor.isCachedConnected()) {
            apiException.statusNo = -1;
            throw apiException;
        }

        if (null == hu || !hu.isLoggedIn()) {
            apiException.statusNo = -3;
            throw apiException;
        }

        if (TextUtils.isEmpty(fid) || TextUtils.isEmpty(sender)) {
            apiException.statusNo = -11;
            throw apiException;
        }

        if (users == null || users.length == 0){
            apiException.statusNo = -11;
            throw apiException;
        }
        StringBuilder userStr = new StringBuilder();
        for (int i = 0; i < users.length; i++) {
            String user = users[i];
            if (!TextUtils.isEmpty(user)) {
                if (0 == userStr.length()) {
                    userStr.append(user);
                } else {
                    userStr.append(',');
                    userStr.append(user);
                }
            }
        }
        if (0 == userStr.length()) {
            apiException.statusNo = -11;
            throw apiException;
        }

        final long sTime = hu.getServerTime();
        final String n = UrlUtils.UrlCodec.encodeXor(sTime, hu.serverKey);
        final String c = UrlUtils.UrlCodec.encodeXorPair(sTime, hu.pid, hu.serverKey);
        final String url = UrlUtils.joinUrl(HostConfig.getYeeUrl(),
                String.format(Locale.ENGLISH, "pfm/tar/%s/forward?fid=%s&user=%s&n=%s&c=%s",
                        URLEncoder.encode(hu.hid), URLEncoder.encode(fid), URLEncoder.encode(userStr.toString()), n, c));
        // sender and byid go in the form body, while fid and the users are query values; byid is
        // added only when it is non-empty and differs from sender.
        String postContent = "sender=" + URLEncoder.encode(sender);
        if (!TextUtils.isEmpty(byId) && !byId.equals(sender)) {
            postContent += "&byid=" + URLEncoder.encode(byId);
        }

        final ResultHolder result = new ResultHolder();

        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onResponse(int r, HttpResponse response) {
                if (r == 0 || r == 1) {
                    String content = StreamUtils.readLines(response.stream);
                    FileLogger.info("forward file package: " + content + " from " + response.url);
                    JsonResponse resp = JsonResponse.parse(content);

                    if (resp == null) {
                        apiException.statusNo = -11;
                        return;
                    }

                    apiException.responseCode = resp.header.code;
                    apiException.errorCode = resp.header.code;
                    if (apiException.responseCode == 200 || apiException.responseCode == 304) {
                        JSONObject obj = (JSONObject) resp.getResponse(1);
                        try {
                            // A null response object makes this line throw, which the catch turns
                            // into an empty fid.
                            String newFid = obj.getString("fid");
                            result.getAndSet(newFid);
                        } catch (Throwable e) {
                            FileLogger.info("requested field 'fid' not found. this is a server error. upload again", e);
                            result.getAndSet("");
                        }
                        return;
                    } else if (apiException.responseCode == 404 || apiException.responseCode == 675) {
                        result.getAndSet("");
                    } else {
                        apiException.statusNo = -11;
                        return;
                    }
                    return;
                }
            }

            @Override
            public void onFailure(int r, HttpResponse response) {
                apiException.responseCode = response.responseCode;
            }
        };

        HttpClient.getInstance().post(url, postContent, responseCallback,
                32, 3, 2);

        if (apiException.hasFailed()) {
            throw apiException;
        }

        final String newFid = (String)result.get();
        // Turns a null or missing result into an empty string, so callers need only an isEmpty
        // check.
        return TextUtils.isEmpty(newFid) ? "" : newFid;
    }

    /**
     * Reads a package's details for fid from sender and returns the FilePackageEntry built by
     * FilePackageEntry.fromJson, or null. Only 200 and 304 can store a result; the returned
     * entry's createTime is the server time at fetch. Guard failures throw ApiException with -1,
     * -3 or -11, and any other failure throws when hasFailed reports it.
     */
    @SneakyThrows
    public static FilePackageEntry getFilePackageDetail(final LoginEntry hu,
                                                        final String fid,
                                                        final String sender,
                                                        final String byId) {
        final ApiException apiException = new ApiException();

        if (!NetworkMonitor.isCachedConnected()) {
            apiException.statusNo = -1;
            throw apiException;
        }

        if (null == hu || !hu.isLoggedIn()) {
            apiException.statusNo = -3;
            throw apiException;
        }

        if (TextUtils.isEmpty(fid) || TextUtils.isEmpty(sender)) {
            apiException.statusNo = -11;
            throw apiException;
        }

        final long sTime = hu.getServerTime();

        final String n = UrlUtils.UrlCodec.encodeXor(sTime, hu.serverKey);
        final String c = UrlUtils.UrlCodec.encodeXorPair(sTime, hu.pid, hu.serverKey);
        String url = UrlUtils.joinUrl(HostConfig.getYeeUrl(),
                String.format(Locale.ENGLISH, "pfm/tar/%s/detail?fid=%s&sender=%s&n=%s&c=%s",
                        URLEncoder.encode(hu.hid), URLEncoder.encode(fid), URLEncoder.encode(sender), n, c));
        // The same byid rule as forwardFilePackage, but appended to the query string here.
        if (!TextUtils.isEmpty(byId) && !byId.equals(sender)) {
            url += "&byid=" + URLEncoder.encode(byId);
        }
        final ResultHolder result = new ResultHolder();

        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onResponse(int r, HttpResponse response) {
                if (r == 0 || r == 1) {
                    String content = StreamUtils.readLines(response.stream);
                    FileLogger.info("get file package detail: " + content + " from " + response.url);
                    JsonResponse resp = JsonResponse.parse(content);

                    // An unparsable body records no code and returns, so the method ends with a
                    // null result.
                    if (resp == null) {
                        return;
                    }

                    apiException.responseCode = resp.header.code;
                    if (apiException.responseCode == 200 || apiException.responseCode == 304) {
                        FilePackageEntry pkg = FilePackageEntry.fromJson((JSONObject) resp.getResponse(1));
                        if (null != pkg) {
                            // createTime comes from the local view of server time when the reply
                            // arrives, not from the response.
                            pkg.createTime = hu.getServerTime();
                            result.getAndSet(pkg);
                        }
                        return;
                    } else if (apiException.responseCode == 400 || apiException.responseCode == 404) {
                        return;
                    }
                    return;
                }

            }

            @Override
            public void onFailure(int r, HttpResponse response) {
                apiException.responseCode = response.responseCode;
            }
        };

        HttpClient.getInstance().request(url, responseCallback, -1, -1,
                32, 3, 0);

        if (apiException.hasFailed()) {
            throw apiException;
        }

        return (FilePackageEntry)result.get();
    }
}
