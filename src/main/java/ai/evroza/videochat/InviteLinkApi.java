package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.LoginEntry;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The user's own invite link (a FRIEND invite) for one share channel, from the invite service on
 * the cdn host, like the group links of GroupInviteApi.
 */
public class InviteLinkApi {

    public static GroupInviteApi.InviteLink queryInviteLink(LoginEntry login, final String channel) throws ApiException {
        final ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }
        if (TextUtils.isEmpty(channel)) {
            exception.statusNo = -11;
            throw exception;
        }
        long timestamp = login.getServerTime();
        String n = UlUtils.Auth.encodeXor(timestamp, login.serverKey);
        String c = UlUtils.Auth.encodeXorPair(timestamp, login.pid, login.serverKey);
        String url = String.format(Locale.ENGLISH, "Invite/%s/friend?type=%s&loc=%s&n=%s&c=%s",
                URLEncoder.encode(login.hid), URLEncoder.encode(channel),
                URLEncoder.encode(LocaleHelper.getPreferredLanguage()), n, c);
        url = UlUtils.joinUrl(HostConfig.getCdnUrl(), url);
        final ObjectHolder result = new ObjectHolder();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(int errorCode, DownloadRequest request) {
                if (errorCode == 0 || errorCode == 1) {
                    String body = StreamUtils.readLines(request.stream);
                    if (DebugFlags.enabled) {
                        FileLogger.info("invite link " + body);
                    }
                    ApiResponse response = ApiResponse.parse(body);
                    if (response != null) {
                        exception.responseCode = response.header.code;
                        if (response.header.code == 200) {
                            exception.statusNo = 0;
                            GroupInviteApi.InviteLink link = GroupInviteApi.InviteLink.parse(
                                    (JSONObject) response.getResponse(1), channel);
                            if (link != null) {
                                result.getAndSet(link);
                                return;
                            }
                        }
                    }
                }
                onFailure(-2, request);
            }

            @Override
            public void onFailure(int errorCode, DownloadRequest request) {
                if (errorCode == -10) {
                    exception.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    exception.statusNo = -2;
                } else {
                    exception.statusNo = -1;
                }
            }
        };
        DownloadManager.getInstance().request(url, callback, 0L, -1L, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return (GroupInviteApi.InviteLink) result.get();
    }
}
