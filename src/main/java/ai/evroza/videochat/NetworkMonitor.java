/*
 * Caches the active network's NetworkInfo, answers connection-type questions and relays
 * connectivity broadcasts to weakly held listeners. init must run first: it stores the
 * ConnectivityManager, seeds the cache and registers NetworkReceiver. The receiver refreshes the
 * cache on each broadcast and notifies listeners, at once the first time and after a 2-second
 * debounce later. Most checks come in two forms. The plain one asks the system again through
 * getNetworkInfo, and the Cached one reuses the stored value through getCachedNetworkInfo. The
 * static networkInfo field is shared by both paths and by the receiver.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.WeakHashMap;

public class NetworkMonitor {
    private static boolean debug = DebugFlags.enabled;
    static ConnectivityManager connectivityManager;
    /**
     * Last NetworkInfo seen; written by init, by both getters and by NetworkReceiver.
     */
    static NetworkInfo networkInfo;
    /**
     * Keys are held weakly, so unreferenced listeners drop out; the values are always null. Access
     * is guarded by locking the map.
     */
    static WeakHashMap<NetworkListener, Object> listeners = new WeakHashMap<>();
    static NetworkReceiver receiver = new NetworkReceiver();
    /**
     * True until the first broadcast, which reaches listeners without the debounce delay.
     */
    static boolean firstChange = true;

    public NetworkMonitor() {
    }

    static synchronized void init(Context context) {
        // The manager is stored before the receiver is registered, because onReceive calls it
        // without a null check.
        connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        networkInfo = connectivityManager.getActiveNetworkInfo();
        BroadcastHelper.register(receiver, "android.net.conn.CONNECTIVITY_CHANGE");
    }

    public static synchronized NetworkInfo getNetworkInfo() {
        NetworkInfo info = null;

        try {
            // If init has not run, connectivityManager is still null; this throws, and the
            // exception is caught.
            info = connectivityManager.getActiveNetworkInfo();
        } catch (Throwable t) {
            ;
        }

        // A null answer, meaning no active network or a failed call, keeps the previous value.
        // Once anything has been seen, callers get the last known info rather than null.
        if (info != null) {
            networkInfo = info;
        }

        return networkInfo;
    }

    public static synchronized NetworkInfo getCachedNetworkInfo() {
        NetworkInfo info = networkInfo;
        // Only an empty cache triggers a system query, and the result is stored even when it is
        // null.
        if(info == null) {
            try {
                info = connectivityManager.getActiveNetworkInfo();
            } catch (Throwable t) {

            }
            networkInfo = info;
        }
        return info;
    }

    /**
     * The map holds the listener weakly, so the caller must keep its own reference for callbacks
     * to continue.
     */
    public static void addListener(NetworkListener listener) {
        synchronized(listeners) {
            listeners.put(listener, null);
        }
    }

    /**
     * Removing a listener that was never added, or has already been dropped, does nothing.
     */
    public static void removeListener(NetworkListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    public static boolean isConnected() {
        NetworkInfo info = getNetworkInfo();
        // Because getNetworkInfo keeps the last non-null info, this reflects the flags of that
        // object.
        return info != null && info.isConnected() && info.isAvailable();
    }

    public static boolean isCachedConnected() {
        // Uses the cached info without asking the system, unless nothing is cached yet.
        NetworkInfo info = getCachedNetworkInfo();
        return info != null && info.isConnected() && info.isAvailable();
    }

    public static boolean isWifi() {
        NetworkInfo info = getNetworkInfo();
        // Only TYPE_WIFI counts. Ethernet and other non-mobile types give false here and "Unknown"
        // from getNetworkType.
        return info != null && info.isConnected() && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isCachedWifi() {
        NetworkInfo info = getCachedNetworkInfo();
        return info != null && info.isConnected() && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean is2G() {
        NetworkInfo info = getNetworkInfo();
        // The subtype is examined only for a connected, available mobile network; anything else is
        // not 2G.
        if(info != null && info.isConnected() && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int type = info.getSubtype();
            // Only the six listed subtypes, NETWORK_TYPE_UNKNOWN included, count as 2G. The 3G and
            // 4G cases and any unlisted value fall through to false.
            switch(type) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return true;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isCached2G() {
        // Same classification as is2G, applied to the cached info.
        NetworkInfo info = getCachedNetworkInfo();
        if(info != null && info.isConnected() && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int type = info.getSubtype();
            switch(type) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return true;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Mirror of is2G: every mobile subtype outside the 2G group counts as 3G, unlisted values
     * included. NETWORK_TYPE_LTE also returns true here.
     */
    public static boolean is3G() {
        NetworkInfo info = getNetworkInfo();
        if(info != null && info.isConnected() && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int type = info.getSubtype();
            // Example: a connected HSPA network gives true here and false from is2G.
            switch(type) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                default:
                    return true;
            }
        } else {
            return false;
        }
    }

    public static boolean isCached3G() {
        // Same classification as is3G, applied to the cached info, so LTE is true here as well.
        NetworkInfo info = getCachedNetworkInfo();
        if(info != null && info.isConnected() && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int type = info.getSubtype();
            switch(type) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                default:
                    return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Only NETWORK_TYPE_LTE counts as 4G.
     */
    public static boolean is4G() {
        NetworkInfo info = getNetworkInfo();
        return info != null && info.isConnected() && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_MOBILE ? info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE : false;
    }

    public static boolean isCached4G() {
        // Same test as is4G, applied to the cached info.
        NetworkInfo info = getCachedNetworkInfo();
        return info != null && info.isConnected() && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_MOBILE ? info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE : false;
    }

    public static boolean isProxy() {
        NetworkInfo info = getNetworkInfo();
        // Only a mobile network can report a proxy, and then the system default proxy host must be
        // set and its port must be positive. The connection state is not checked.
        return info == null?false:(info.getType() == ConnectivityManager.TYPE_MOBILE?Proxy.getDefaultHost() != null && Proxy.getDefaultPort() > 0:false);
    }

    public static String getLocalIp(String interface0) {
        try {
            Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaceEnumeration.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
                // Interfaces are scanned in the order the system lists them; the first qualifying
                // one with an IPv4 address wins.
                if (!networkInterface.isLoopback() && !networkInterface.isVirtual() && networkInterface.isUp()) {
                    String interfaceName = networkInterface.getName();
                    if(TextUtils.isEmpty(interfaceName)) {
                        continue;
                    }
                    if(interfaceName.startsWith("usbnet")) {
                        FileLogger.info("ignroe interface: " + interfaceName);
                        continue;
                    }
                    Enumeration<InetAddress> addressEnumeration = networkInterface.getInetAddresses();
                    while (addressEnumeration.hasMoreElements()) {
                        InetAddress address = addressEnumeration.nextElement();
                        // IPv6 and loopback addresses are passed over; the first remaining IPv4
                        // address is returned as dotted text.
                        if (address != null && !address.isLoopbackAddress() && address instanceof Inet4Address) {
                            return address.getHostAddress();
                        }
                    }
                }

            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        // Returns an empty string, not null, when no address qualifies or the interface list
        // cannot be read.
        return "";
    }

    /**
     * Order matters: 4G must be checked before 3G, because is3G also returns true for NETWORK_TYPE_LTE.
     * A connected mobile network always gets 4G, 3G or 2G. "Unknown" means a connected network
     * that is neither Wi-Fi nor mobile, or a change between the separate queries.
     */
    public static String getNetworkType() {
        if(!isConnected()) {
            return "NoNetwork";
        } else if(isWifi()) {
            return "wifi";
        } else if(is4G()) {
            return "4G";
        } else if(is3G()) {
            return "3G";
        } else {
            return is2G()?"2G":"Unknown";
        }
    }

    /**
     * Pings the app's own server host (the API host setting), blocking up to 3 s: 0 when it
     * answers, 1 when it does not or the check fails.
     */
    public static int pingTest() {
        try {
            String host = android.net.Uri.parse(HostConfig.getApiUrl()).getHost();
            // The host is taken from the configured API URL. Any exception, such as an
            // unresolvable name, is reported as 1.
            return InetAddress.getByName(host).isReachable(3000) ? 0 : 1;
        } catch (Exception e) {
            FileLogger.error("[rm] acme ping failed!!!");
            return 1;
        }
    }

    public interface NetworkListener {
        void onNetworkChanged(NetworkInfo info);
    }

    /**
     * One shared receiver both handles the broadcast and serves as the debounced Runnable, so
     * removeCallbacks(this) can cancel a pending run.
     */
    static class NetworkReceiver implements BroadcastHelper.IntentListener, Runnable {
        int counter;

        private NetworkReceiver() {
            this.counter = 0;
        }

        @Override
        public void onReceive(Intent intent) {
            NetworkInfo info = (NetworkInfo)intent.getParcelableExtra("networkInfo");
            // The live active network is preferred over the broadcast's networkInfo extra. When
            // both are null, the cache is left unchanged.
            NetworkInfo nwinfo = NetworkMonitor.connectivityManager.getActiveNetworkInfo();
            if(nwinfo != null) {
                NetworkMonitor.networkInfo = nwinfo;
            } else if(info != null) {
                NetworkMonitor.networkInfo = info;
            }
            // The first change is reported at once, later ones are debounced by 2 seconds
            if(NetworkMonitor.firstChange) {
                NetworkMonitor.firstChange = false;
                // This first run happens on the thread that delivered the broadcast; later runs
                // come from the internal handler.
                this.run();
            } else {
                // Each new broadcast cancels the pending run and reschedules it, so a burst
                // collapses into one notification 2 seconds after the last change. Example:
                // broadcasts 5 s and 6 s after the first give one run at 8 s.
                Handler handler = ThreadDispatcher.getInternalHandler();
                handler.removeCallbacks(this);
                handler.postDelayed(this, 2000L);
            }

        }

        @Override
        public void run() {
            // Read once, so every listener in this round gets the same object even if another
            // broadcast lands meanwhile.
            final NetworkInfo info = NetworkMonitor.networkInfo;
            // Logged on every run, whether or not debug is on.
            FileLogger.info("network changed to: " + info);
            synchronized (NetworkMonitor.listeners) {
                Iterator<NetworkMonitor.NetworkListener> iterator = NetworkMonitor.listeners.keySet().iterator();

                while(iterator.hasNext()) {
                    final NetworkMonitor.NetworkListener invoker = iterator.next();
                    if(invoker != null) {
                        // Each callback is queued on ThreadDispatcher, so the map lock is held
                        // only while scheduling, not while listeners run.
                        ThreadDispatcher.execute(new Runnable() {
                            @Override
                            public void run() {
                                invoker.onNetworkChanged(info);
                            }
                        });
                    }
                }

            }
        }
    }
}
