package ai.evroza.videochat;

import android.os.Build;
import android.os.RemoteException;

import com.dalveno.library.entry.LoginEntry;

import java.net.URLEncoder;
import java.util.Locale;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password login, logout and session check for a login entry. The silent login with a saved
 * credential stays in LoginManager.
 */
public class LoginApi {

    private LoginApi() {
    }

    /**
     * Logs in with phone number and password (uc/acc/{hid}/passlogin). Returns a ready entry; any
     * other outcome throws, so callers always get an error to show.
     */
    @SneakyThrows
    public static LoginEntry manualLogin(String phone, String countryCode, String password, int loginCount)
            throws ApiException {
        final ApiException ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        if (AccountApi.PasswordUtil.validatePassword(password) != 0) {
            ex.statusNo = -8;
            throw ex;
        }
        final LoginEntry entry = LoginEntry.createRegistration(phone, countryCode, Build.DEVICE);
        if (entry == null) {
            ex.statusNo = -10;
            throw ex;
        }
        FileLogger.info("manual login attempt " + (loginCount + 1) + " for " + entry.hid);
        final String hashed = AccountApi.PasswordUtil.hashPassword(password, entry.pid);
        final VerifyResult result = new VerifyResult();
        String url = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH,
                "/uc/acc/%s/passlogin?loc=%s&model=%s", URLEncoder.encode(entry.hid),
                URLEncoder.encode(LocaleUtils.getPreferredLanguage()), URLEncoder.encode(Build.DEVICE)));
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int n, HttpResponse httpResponse) {
                String lines = ResponseDecoder.readLines(httpResponse.stream);
                JsonResponse parse = JsonResponse.parse(lines);
                if (parse == null) {
                    ex.statusNo = -2;
                    return;
                }
                ex.responseCode = parse.header.code;
                ex.errorCode = parse.header.code;
                switch (parse.header.code) {
                    case 200:
                        Object response = parse.getResponse(1);
                        if (!(response instanceof JSONObject)) {
                            ex.statusNo = -2;
                            return;
                        }
                        JSONObject json = (JSONObject) response;
                        result.state = json.optString("state", "SUCCESS");
                        if ("SUCCESS".equals(result.state)) {
                            AccountApi.parseIkey(ex, entry, json.optJSONObject("info"), hashed + entry.pid, result);
                        }
                        break;
                    case 601:
                    case 602:
                        ex.statusNo = -8;
                        break;
                    case 633:
                        ex.statusNo = -36;
                        break;
                    default:
                        ex.statusNo = -2;
                        break;
                }
            }

            @Override
            public void onFail(int n, HttpResponse httpResponse) {
                ex.responseCode = httpResponse.responseCode;
                ex.statusNo = n == -10 ? -5 : -1;
            }
        };
        String body = "rid=" + entry.rid + "&phoneaddr=" + URLEncoder.encode(entry.phoneNumber)
                + "&password=" + URLEncoder.encode(hashed)
                + "&clientver=" + URLEncoder.encode(AppInfo.getVersionName()) + "&clienttype=android";
        AccountApi.httpClient.post(url, body, callback, 36, 3, 1);
        if (ex.hasFailed()) {
            throw ex;
        }
        if (!"SUCCESS".equals(result.state) || !entry.isReady()) {
            ex.statusNo = -2;
            throw ex;
        }
        return entry;
    }

    /**
     * Ends the entry's session on the connection service. Without a network nothing is changed
     * and the caller gets status -1.
     */
    public static boolean logout(LoginEntry entry) throws ApiException {
        if (entry == null) {
            return true;
        }
        if (!NetworkMonitor.isConnected()) {
            ApiException ex = new ApiException();
            ex.statusNo = -1;
            throw ex;
        }
        DalvenoServiceConnection conn = DalvenoServiceConnection.DalvenoServiceConnectionStub
                .asInterface(ServiceInteractor.getBinder("dalveno.connection"));
        if (conn != null) {
            try {
                conn.endCall(entry.rid);
            } catch (RemoteException e) {
                FileLogger.infoWithThrowable("end session failed on logout", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the entry's session with the server; the entry's status and server time are
     * updated by the call.
     */
    public static boolean isLoginValid(LoginEntry entry) {
        if (entry == null || !entry.isReady()) {
            return false;
        }
        return UserApi.login(entry);
    }

    /**
     * Whether the server lets this account see the debug menu: the "debugMenu" flag of the
     * account's server-side settings.
     */
    public static boolean fetchDebugMenu(LoginEntry entry) throws ApiException {
        if (entry == null || !entry.isReady()) {
            ApiException ex = new ApiException();
            ex.statusNo = -1;
            throw ex;
        }
        String settings = UserApi.getSettings(entry);
        if (settings == null || settings.length() == 0) {
            return false;
        }
        try {
            return new JSONObject(settings).optBoolean("debugMenu", false);
        } catch (JSONException e) {
            return false;
        }
    }
}
