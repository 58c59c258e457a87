package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WalletOtcEntry;
import com.dalveno.library.entry.WalletOtcUserInfoEntry;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Calls on one OTC deal (its contract) and on OTC traders, over the wallet host like OtcApi:
 * reading and acting on a deal, a trader's statistics, and lifting a trader's freeze.
 */
public class OtcContractApi {

    public static WalletOtcEntry queryContract(LoginEntry loginEntry, String token) throws ApiException {
        JSONObject obj = request(loginEntry, "/wallet/otccontract/%s/detail?token=" + encode(token), null);
        return WalletOtcEntry.parse(obj);
    }

    public static WalletOtcEntry operateContract(LoginEntry loginEntry, String token, String action) throws ApiException {
        JSONObject obj = request(loginEntry, "/wallet/otccontract/%s/process",
                "token=" + encode(token) + "&action=" + encode(action));
        return WalletOtcEntry.parse(obj);
    }

    public static WalletOtcUserInfoEntry getOtcUserInfo(LoginEntry loginEntry, String userHid) throws ApiException {
        JSONObject obj = request(loginEntry, "/wallet/otcuser/%s/info?user=" + encode(userHid), null);
        return WalletOtcUserInfoEntry.parseUserInfo(userHid, obj);
    }

    public static boolean unfreezeUser(LoginEntry loginEntry, String userHid) throws ApiException {
        request(loginEntry, "/wallet/otcmaker/%s/unfreeze", "user=" + encode(userHid));
        return true;
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value);
    }

    /**
     * GET when body is null, else POST. Returns the response object; a non-200 answer or a
     * transport failure throws with statusNo and responseCode set as OtcApi does.
     */
    private static JSONObject request(LoginEntry loginEntry, String pathFormat, String body) throws ApiException {
        final ApiException outException = new ApiException();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            outException.statusNo = -3;
            throw outException;
        }
        if (!NetworkMonitor.isConnected()) {
            outException.statusNo = -1;
            throw outException;
        }
        // The hid goes in by replace, not String.format: the query may already hold escapes such as "%3D".
        String url = YeeWalletApi.buildSignedUrl(
                pathFormat.replaceFirst("%s", java.util.regex.Matcher.quoteReplacement(URLEncoder.encode(loginEntry.hid))), loginEntry);
        final ResultHolder<JSONObject> outResult = new ResultHolder<>();
        ResponseCallback cb = new ResponseCallback() {
            @Override
            public void onResponse(int responseCode, HttpResponse response) {
                if (responseCode != 0) {
                    return;
                }
                ApiResponse res = ApiResponse.parse(ResponseDecoder.readLines(response.stream));
                if (res == null) {
                    return;
                }
                outException.responseCode = res.header.statusCode;
                if (res.header.statusCode == 200) {
                    outException.statusNo = 0;
                    Object obj = res.getResponse(1);
                    outResult.getAndSet(obj instanceof JSONObject ? (JSONObject) obj : new JSONObject());
                }
                String detail = (String) res.getResponse(2);
                if (!TextUtils.isEmpty(detail)) {
                    outException.setDetailMessage(detail);
                }
            }

            @Override
            public void onFailure(int responseCode, HttpResponse response) {
                outException.responseCode = response.responseCode;
                if (responseCode == -10) {
                    outException.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    outException.statusNo = -2;
                } else {
                    outException.statusNo = -1;
                }
            }
        };
        if (body == null) {
            DownloadManager.getInstance().get(url, cb, 0L, -1L, 36, 3, 1);
        } else {
            DownloadManager.getInstance().post(url, body, cb, 36, 3, 1);
        }
        if (outException.hasFailed()) {
            throw outException;
        }
        return outResult.get();
    }
}
