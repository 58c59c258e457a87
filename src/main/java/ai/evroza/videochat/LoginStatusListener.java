/*
 * Receives status codes from the connection service as the binder callback LoginManager registers,
 * and turns them into app actions. CODE_REGISTER_REQUIRED logs the user out, stops push handling
 * and unloads data, then notifies call listeners based on a parsed force-close payload.
 * CODE_RELOGIN_REQUIRED clears login info and reruns doLogin(true) in the background.
 * CODE_LOGIN_OK refreshes the login state and reports VPN state when the app is on top, and
 * CODE_OFFLINE broadcasts an offline notice. The background branches expect
 * LoginManager.peekInstance to return a created instance.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import java.util.List;


public class LoginStatusListener extends DalvenoServiceCallback.DalvenoServiceCallbackStub {

    @Override
    public void notifyEvent(int code, String origMsg) {
        FileLogger.info("[MARLO] code: " + code + ", statusText: " + origMsg);
        if (code == StatusCodes.CODE_REGISTER_REQUIRED) {
            FileLogger.debugWithThrowable("Drop login info due to login failed, server request re-register", new Throwable());
            // All cleanup runs before any listener is told, and it runs even when no listener
            // exists.
            CallManager callStats = UserDataManager.getCallRuntimeManager();
            if (callStats != null) {
                callStats.clearClientBind();
            }
            UserDataManager.getAccountManager().logout();

            PushDispatcher.stopAllHandlers();
            UserDataManager.unloadUserData();

            // notify current active layer
            CallStateListener topListener = WeakListManager.getInstance().getTopListener();
            // With no top listener, the other listeners are neither notified nor cleared.
            if (topListener == null)
                return;

            if (TextUtils.isEmpty(origMsg)) {
                topListener.onCallReconnect();
                return;
            }
            // A message that does not parse as a force-close payload (such as a failed login's
            // HTTP answer) is handled as an empty one: the page logs out to the login pages.
            final PayloadForceClose errorPayload = parseErrorPayload(origMsg);
            if (errorPayload == null) {
                topListener.onCallReconnect();
                return;
            }
            // connected decides whether the top listener is called on the main thread or directly
            // on this callback's thread.
            boolean connected = topListener.isConnected();
            FileLogger.info("pager " + topListener + ", foreground " + connected);

            boolean resetpwdlogin = false;

            // The reset-password case applies only while a reset is in progress; the flag is
            // cleared next whatever the payload says.
            if ("ResetPassword".equalsIgnoreCase(errorPayload.by) && ResetPasswordFragment.resetInProgress) {
                resetpwdlogin = true;
            }

            ResetPasswordFragment.resetInProgress = false;
            // For DELETED, Logout, CHANGEPHONE or DeleteAccount (case-insensitive), or the
            // reset-password case, no listener is notified.
            if (!"DELETED".equalsIgnoreCase(errorPayload.by)&&!"Logout".equalsIgnoreCase(errorPayload.by)
                    &&!"CHANGEPHONE".equalsIgnoreCase(errorPayload.by)
                    && !"DeleteAccount".equalsIgnoreCase(errorPayload.by)&& !resetpwdlogin){
                    // A positive until goes to onPeerJoined; otherwise the payload's time, model
                    // and ip go to onCallInvite.
                    if (connected) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if(errorPayload!=null)
                                    if(errorPayload.until>0){
                                        topListener.onPeerJoined(errorPayload.until);
                                }else{
                                        topListener.onCallInvite(errorPayload.time,errorPayload.model,errorPayload.ip);
                                }
                                else{
                                    topListener.onCallInvite(-1L, "", "");
                                }
                            }
                        });
                    } else {
                        // Not connected: the listener is called directly, with onMuteChanged for a
                        // positive until, otherwise onCallStateChanged.
                        if (errorPayload != null) {
                            if(errorPayload.until>0){
                                topListener.onMuteChanged(true, errorPayload.until);
                            }else{
                                topListener.onCallStateChanged(true, errorPayload.time,errorPayload.model,errorPayload.ip);
                            }
                        } else {
                            topListener.onCallStateChanged(true, -1L, "", "");
                        }
                    }
                    // The list is fetched before clearListeners, so every listener in it still
                    // receives onCallHangup.
                    List<CallStateListener> others = WeakListManager.getInstance().getAllListeners();
                    FileLogger.info("other pagers " + others.size());
                    if (others != null && !others.isEmpty()) {
                        WeakListManager.getInstance().clearListeners();
                        for (CallStateListener other : others) {
                            other.onCallHangup();
                        }
                    }
                }
        } else if (code == StatusCodes.CODE_RELOGIN_REQUIRED) {

            FileLogger.debug(
                    "Drop login info due to login failed, server request re-relogin"
                    );

            // Clearing first makes the following doLogin restore the entry from a fresh session
            // id.
            UserDataManager.getAccountManager().getLoginEntry().clearLoginInfo();

            // doLogin blocks on binder calls, so it runs on a background task and this callback
            // returns at once.
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    LoginManager.peekInstance().doLogin(true);
                }
            });
        } else if (code == StatusCodes.CODE_LOGIN_OK) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    FileLogger.info("Login success, update login time stamp ...");
                    // Refreshes the entry from the service's session id; its result is not used.
                    LoginManager.peekInstance().loginWithoutRelogin();
                    boolean onTop = PackageHelper.isCurrentAppOnTop();
                    FileLogger.info("Login success, update login time stamp done : " + onTop);
                    if (onTop) {
                        FileLogger.info("Login success. on task top, send vpn state report payload");
                        Object[] networkStatus = NetworkHelper.getNetworkStatus(AppContext.get());
                        // The first status element is read as VPN readiness; a null or empty array
                        // counts as not ready.
                        boolean isVpnReady = networkStatus != null && (networkStatus.length >= 1)
                                ? (Boolean) networkStatus[0] : false;
                        SessionTracker.reportVpnState(true, isVpnReady, networkStatus);
                    }
                }
            });
        } else if (code == StatusCodes.CODE_OFFLINE) {
            BroadcastHelper.notifyOffline("Offline");
        }
    }

    /**
     * An empty message, or any packet that is not a PayloadForceClose, gives null, which
     * notifyEvent treats like an empty message.
     */
    private static PayloadForceClose parseErrorPayload(String errorInfo) {
        if (TextUtils.isEmpty(errorInfo)) {
            return null;
        }
        PushPacket pkt = PushPacket.parse(errorInfo);
        if (!(pkt instanceof PayloadForceClose)) {
            return null;
        }
        return (PayloadForceClose) pkt;
    }

    @Override
    public void notifyMessage(String message) {
        // Each message from the service is applied directly as IDC config.
        UserDataManager.getGlobalConfig().applyIdcConfig(message);
    }

}
