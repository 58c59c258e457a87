/*
 * Defines the push channel API and holds the single instance, a PushManagerImpl created when the
 * class loads and returned by getInstance. The sendPacket overloads fill in defaults, retries 3,
 * no response data, no listener and a bufferSize of 32, and end in the abstract six-argument form.
 * sendHeartbeat sends retries 5 with no data.
 */
package ai.evroza.videochat;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.dalveno.library.entry.AppStatDetailEntry;
import com.dalveno.library.entry.LoginEntry;

import java.net.InetSocketAddress;

abstract public class PushManager {

    public static boolean pushEnabled;

    static PushManager instance = new PushManagerImpl();

    public int sendHeartbeat() {
        return sendPacket(5, null, null, null, null);
    }

    public int sendPacket(byte[] data) {
        return sendPacket(3, data);
    }

    public int sendPacket(int retries, byte[] data) {
        return sendPacket(retries, data, null, null, null);
    }

    public int sendPacket(int retries, byte[] data, byte[] respData) {
        return sendPacket(retries, data, respData, null, null);
    }

    public int sendPacket(int retries, byte[] data, byte[] respData, SendResultListener listener, Object caller) {
        return sendPacket(retries, data, respData, listener, caller, 32);
    }

    public abstract int sendPacket(int retries, byte[] data, byte[] respData, SendResultListener listener, Object caller, long bufferSize);

    public abstract void setLogin(LoginEntry entry, DalvenoServiceCallback callback);

    public static synchronized PushManager getInstance() {
        return instance;
    }

    public abstract boolean startPush();

    public abstract void stopPush();

    public abstract boolean isRunning();

    public abstract boolean isConnected();

    public abstract InetSocketAddress getServerAddress();

    public abstract void setTestServer(boolean isTestForced, String forceApplyTestServer);

    public abstract AppStatDetailEntry[] getAppStats(long limitBytes);

    /**
     * True only when this app is on top, the keyguard is not restricting input and the screen is
     * interactive; a missing KeyguardManager counts as unlocked and a missing PowerManager as
     * screen off.
     */
    public boolean isUserActive() {
        Context context = AppContext.getContext();
        if(!PackageHelper.isCurrentAppOnTop()) {
            return false;
        } else {
            KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
            boolean inKeyguardRestrictedInputMode = km != null && km.inKeyguardRestrictedInputMode();
            if(inKeyguardRestrictedInputMode) {
                return false;
            } else {
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                // isInteractive from API 20, KITKAT_WATCH, and isScreenOn before it.
                boolean screenOn = pm != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH?pm.isScreenOn():pm.isInteractive());
                return screenOn;
            }
        }
    }
}
