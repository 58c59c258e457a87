/*
 * Creates a QR code for a target and verifies a scanned one, each as a form post to the API host
 * with n and c query values computed from the login entry. Both methods run the same sequence:
 * connectivity check, loginEntry null check, then a callback. The callback parses the payload with
 * the matching parse method into a ResultHolder, or sets statusNo on a shared ApiException; a
 * recorded failure is thrown after the request. The preferred language travels in the body as loc,
 * not in the query. Unlike ChatHallApi, non-200 statuses are not mapped: any non-200 reply or null
 * payload becomes statusNo -2.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.LoginEntry;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

/**
 * QR code create and verify calls. A null loginEntry is reported as -3 before any request;
 * otherwise login state is examined in onFail, where a logged-out loginEntry turns any failure into -3.
 */
public class QrCodeApi {
    static HttpClient httpClient = HttpClient.getInstance();
    /**
     * Posts targetId, type and loc and returns the parsed QrCodeEntry. targetId and type go
     * through URLEncoder.encode, so a null value for either fails there, before any request is
     * sent.
     */
    public static QrCodeEntry createQrCode(final LoginEntry loginEntry, String targetId, String type) throws ApiException {
        final ApiException error = new ApiException();
        if (!NetworkChecker.isConnected()) {
            error.statusNo = -1;
            throw error;
        }
        if (loginEntry == null) {
            error.statusNo = -3;
            throw error;
        }

        final ResultHolder holder = new ResultHolder();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, HttpResponse result) {
                if (reason == 0) {
                    String responseContent = ResponseDecoder.readLines(result.stream);
                    JsonResponse response = JsonResponse.parse(responseContent);
                    if (response != null) {
                        // responseCode records the raw status before the 200 test, so a caller can
                        // see, for example, 404 while statusNo reads -2.
                        error.responseCode = response.header.status;

                        if (response.header.status == 200) {
                            JSONObject reponseObj = (JSONObject) response.getResponse(1);
                            // parse returns null only for a null payload, and that case falls
                            // through to statusNo -2.
                            QrCodeEntry qrEntry = QrCodeEntry.parse(reponseObj);
                            if (qrEntry != null) {
                                holder.getAndSet(qrEntry);
                                return;
                            }
                        }

                        // Reached on a non-200 status or a null payload. It sets -2 directly,
                        // without consulting the network state the way onFail does.
                        error.statusNo = -2;
                    }
                    else {
                        // An unparsable body goes through onFail instead, which can report -3, -5,
                        // -2 or -1.
                        onFail(-2, result);
                    }
                }
            }

            @Override
            public void onFail(int reason, HttpResponse result) {
                // Checked in order: login state first, then reason -10 gives -5, then connectivity
                // decides between -2 and -1.
                if (loginEntry == null || !loginEntry.isLoggedIn()) {
                    error.statusNo = -3;
                }
                else if (reason == -10) {
                    error.statusNo = -5;
                }
                else if (NetworkChecker.isConnected()){
                    error.statusNo = -2;
                }else{
                    error.statusNo = -1;
                }
            }
        };

        long nn = loginEntry.getServerTime();
        String n = UrlBuilder.UrlCodec.encodeXor(nn, loginEntry.serverKey);
        String c = UrlBuilder.UrlCodec.encodeXorPair(nn, loginEntry.pid, loginEntry.serverKey);
        String loc = LocaleUtils.getPreferredLanguage();
        // hid is URL-encoded into the path. Only n and c travel in the query.
        String path = String.format(Locale.ENGLISH, "/uc/qrcode/%s/createqrcode" + "?n=%s&c=%s",
                URLEncoder.encode(loginEntry.hid),
                n,
                c);
        String urlString = UrlBuilder.joinUrl(HostConfig.getApiUrl(), path);

        // All three values are URL-encoded before formatting, so '&' or '=' inside them cannot
        // split the form fields. For example, a type of 'a&b' is sent as 'a%26b'.
        String body = String.format("targetId=%s&type=%s&loc=%s",
                URLEncoder.encode(targetId),
                URLEncoder.encode(type),
                URLEncoder.encode(loc)
        );

        httpClient.request(urlString, body, callback, 36, 3, 1);

        if (error.hasFailed()) {
            throw error;
        }

        // The value is null when neither callback stored an entry nor marked a failure.
        return (QrCodeEntry) holder.get();

    }
    /**
     * A created QR code as described by the server reply. expire is read with optLong, so a
     * missing value becomes 0.
     */
    public static class QrCodeEntry {
        public String targetId;
        public String id;
        public String url;
        public long expire;
        public String type;
        public String cc;

        @Override
        public String toString() {
            return "BaseQrEntry:[ " +
                    "targetId:" + targetId +
                    " url:" + url +
                    " expire:" + expire +
                    " id:" + id +
                    " type:" + type +
                    " cc:" + cc +
                    "]";
        }

        /**
         * A null object gives null. Otherwise every field is filled, with missing keys giving
         * empty strings or 0. targetId is passed through IdUtils.formatHid before being stored.
         */
        public static QrCodeEntry parse(JSONObject object) {
            QrCodeEntry result = null;
            if (object != null) {
                result = new QrCodeEntry();
                result.targetId = IdUtils.formatHid(object.optString("targetId"));
                result.id = object.optString("id");
                result.url = object.optString("url");
                result.expire = object.optLong("expire");
                result.type = object.optString("type");
                result.cc = object.optString("cc");
            }
            return result;
        }
    }

    /**
     * Posts id, domain, loc and cc, all URL-encoded, and returns the parsed QrVerifyEntry. It uses
     * the same status handling as createQrCode.
     */
    public static QrVerifyEntry verifyQrCode(final LoginEntry loginEntry, String id, String domain, String cc) throws ApiException {
        final ApiException error = new ApiException();
        if (!NetworkChecker.isConnected()) {
            error.statusNo = -1;
            throw error;
        }
        if (loginEntry == null) {
            error.statusNo = -3;
            throw error;
        }

        final ResultHolder holder = new ResultHolder();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, HttpResponse result) {
                if (reason == 0) {
                    String responseContent = ResponseDecoder.readLines(result.stream);
                    JsonResponse response = JsonResponse.parse(responseContent);
                    if (response != null) {
                        error.responseCode = response.header.status;

                        // Same rule as createQrCode: only a 200 reply with a non-null payload
                        // stores a result; everything else reaching this point sets -2.
                        if (response.header.status == 200) {
                            JSONObject reponseObj = (JSONObject) response.getResponse(1);
                            QrVerifyEntry qrEntry = QrVerifyEntry.parse(reponseObj);
                            if (qrEntry != null) {
                                holder.getAndSet(qrEntry);
                                return;
                            }
                        }

                        error.statusNo = -2;
                    }
                    else {
                        onFail(-2, result);
                    }
                }
            }

            @Override
            public void onFail(int reason, HttpResponse result) {
                if (loginEntry == null || !loginEntry.isLoggedIn()) {
                    error.statusNo = -3;
                }
                else if (reason == -10) {
                    error.statusNo = -5;
                }
                else if (NetworkChecker.isConnected()){
                    error.statusNo = -2;
                }else{
                    error.statusNo = -1;
                }
            }
        };

        long nn = loginEntry.getServerTime();
        String n = UrlBuilder.UrlCodec.encodeXor(nn, loginEntry.serverKey);
        String c = UrlBuilder.UrlCodec.encodeXorPair(nn, loginEntry.pid, loginEntry.serverKey);
        String loc = LocaleUtils.getPreferredLanguage();
        String path = String.format(Locale.ENGLISH, "/uc/qrcode/%s/qrcodeverify" + "?n=%s&c=%s",
                URLEncoder.encode(loginEntry.hid),
                n,
                c);
        String urlString = UrlBuilder.joinUrl(HostConfig.getApiUrl(), path);

        String body = String.format("id=%s&domain=%s&loc=%s&cc=%s",
                URLEncoder.encode(id),
                URLEncoder.encode(domain),
                URLEncoder.encode(loc),
                URLEncoder.encode(cc)
        );

        httpClient.request(urlString, body, callback, 36, 3, 1);

        if (error.hasFailed()) {
            throw error;
        }

        return (QrVerifyEntry) holder.get();

    }
    /**
     * Verification result. valid holds the server's integer as sent, and reads 0 when the key is
     * absent.
     */
    public static class QrVerifyEntry {
        public String id;
        public String type;
        public int valid;
        public String targetId;
        public String cc;

        @Override
        public String toString() {
            return "BaseQrEntry:[ " +
                    "id:" + id +
                    " type:" + type +
                    " valid:" + valid +
                    " targetId:" + targetId +
                    " cc:" + cc +
                    "]";
        }

        /**
         * Same null-in, null-out rule as QrCodeEntry.parse, and targetId is again passed through
         * IdUtils.formatHid.
         */
        public static QrVerifyEntry parse(JSONObject object) {
            QrVerifyEntry result = null;
            if (object != null) {
                result = new QrVerifyEntry();
                result.id = object.optString("id");
                result.type = object.optString("type");
                result.valid = object.optInt("valid");
                result.targetId = IdUtils.formatHid(object.optString("targetId"));
                result.cc = object.optString("cc");
            }
            return result;
        }
    }
}
