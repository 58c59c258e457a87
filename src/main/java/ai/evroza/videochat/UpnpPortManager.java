/*
 * Keeps a UDP port forwarded on a UPnP internet gateway for one local port, and reports the
 * resulting external address and port to a listener. mapPort records the local port and, on Wi-Fi
 * only, runs establishMapping on a new thread. That thread discovers gateways, picks a connected
 * one, chooses or reuses an external port, adds the mapping and stores the result. Shared state is
 * guarded by the instance lock, and the slow network steps keep comparing their port with
 * localPort so that a newer mapPort call supersedes them. After a success, a check every 15
 * minutes verifies the mapping, and network events (after register) schedule a refresh that remaps
 * or repairs it.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

@SuppressLint("DefaultLocale")
public class UpnpPortManager {

    /**
     * Called after a mapping is stored, on the background thread that made it, with the local
     * address and port and the gateway's external address and port.
     */
    public interface PortMapListener {
        void onPortMapped(String localAddr, int localPort, String outAddr, int outPort);
    }

    private PortMapListener listener;
    /**
     * -1 means no external port is chosen. tryMapPort passes the old value to establishMapping as
     * the preferred port, so a remap tries to keep the same external port.
     */
    private int externalPort = -1;
    /**
     * The port last passed to tryMapPort. clearState never resets it, so later refreshes can redo
     * the mapping for it, and in-flight work compares against it to detect that it has been
     * superseded.
     */
    private int localPort = -1;
    private String localAddress = null;
    private String externalAddress = null;

    private GatewayDevice gateway;

    /**
     * Becomes true only once establishMapping has stored a complete mapping; clearState resets it.
     */
    private boolean mapped = false;
    /**
     * True while a tryMapPort attempt runs; network events that arrive during it cancel the
     * pending refresh instead of posting a new one.
     */
    private boolean probing = false;

    private NetworkMonitor.NetworkListener networkListener = new NetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkChanged(NetworkInfo info) {
            // The network counts as usable only if it is both connected and available.
            boolean available = info.isConnected() && info.isAvailable();
            UpnpPortManager.this.onNetworkChanged(available);
        }
    };

    private void onNetworkChanged(boolean available) {
        FileLogger.info("Network status changed, connectivity: " + available);

        // When offline or already probing, only the pending refresh is dropped. Otherwise the
        // refresh is re-posted, so a burst of events collapses into one run 5000 ms after the last
        // event.
        if (!available || isProbing()) {
            ThreadHelper.getInternalHandler().removeCallbacks(refreshTask);

        } else {
            ThreadHelper.getInternalHandler().removeCallbacks(refreshTask);
            ThreadHelper.getInternalHandler().postDelayed(refreshTask, 5000);
        }
    }

    private synchronized boolean isProbing() {
        return probing;
    }

    private synchronized void setProbing(boolean probing) {
        this.probing = probing;
    }

    /**
     * Any throwable from the refresh is logged and swallowed, so a failing gateway call ends only
     * that worker thread.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // make sure refreshTask not run at main thread
            new Thread() {
                @Override
                public void run() {
                    try {
                        refreshAfterNetwork();
                    } catch (Throwable th) {
                        FileLogger.infoWithThrowable("failed refresh upnp", th);
                    }
                }
            }.start();
        }
    };

    /**
     * Network events drive refreshes only after register. unregister stops them but leaves any
     * gateway mapping in place.
     */
    public void register() {
        NetworkMonitor.addListener(networkListener);
    }

    public void unregister() {
        NetworkMonitor.removeListener(networkListener);
    }

    // ==== Get/Set methods ================
    private synchronized int getLocalPort() {
        return this.localPort;
    }


    private synchronized boolean isMapped() {
        return mapped;
    }

    /**
     * Returns at once; the outcome is reported only through the listener or the getters.
     */
    public void mapPort(int port) {
        tryMapPort(port, true);
    }

    /**
     * Records the port even when the port is negative or the network is not Wi-Fi, so a later
     * refresh can retry. The old external port is captured before clearState wipes it. With async
     * false (the refresh path), the whole mapping runs on the caller's thread while holding the
     * lock.
     */
    private synchronized void tryMapPort(final int port, boolean async) {
        this.localPort = port;
        final int extPort = this.externalPort;

        if (port < 0) {
            return;
        }

        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("Network unavailable");
            return;
        }

        if (!NetworkMonitor.isWifi()) {
            FileLogger.info("network type, 2G: " + NetworkMonitor.is2G()
                    + ", 3G: " + NetworkMonitor.is3G());
            return;
        }

        clearState();

        // Probing is cleared after establishMapping returns, whether or not the mapping succeeded.
        setProbing(true);
        if (async) {
            try {
                Thread th = new Thread() {
                    @Override
                    public void run() {
                        establishMapping(port, extPort);
                        setProbing(false);
                    }
                };

                th.start();
            } catch (Throwable t) {
                FileLogger.infoWithThrowable("failed to create thread to probe upnp", t);
            }
        } else {
            establishMapping(port, extPort);
            setProbing(false);
        }
    }

    /**
     * Does the gateway work without holding the lock and checks isPortCurrent between steps, so a
     * concurrent mapPort with another port stops this attempt. p is the preferred external port;
     * zero or less means search upward from port.
     */
    private void establishMapping(int port, int p) {
        // abort whenever the local port has changed in the meantime
        if (!isPortCurrent(port)) {
            FileLogger.info("doHeavyStart port changed 1");
            return;
        }

        Map<InetAddress, GatewayDevice> map = discoverGateways();
        if (map == null || map.isEmpty()) {
            FileLogger.info("without gateway device for UPNP!");
            return;
        }

        if (!isPortCurrent(port)) {
            FileLogger.info("doHeavyStart port changed 2");
            return;
        }

        // The first discovered gateway that reports itself connected.
        GatewayDevice gd = pickGateway(map.values());
        if (gd == null) {
            return;
        }

        FileLogger.info("Available gate way device is " +  gd.getDeviceName());

        String lAddr = gd.getLocalAddress().getHostAddress();
        if (TextUtils.isEmpty(lAddr)) {
            return;
        }

        if (!isPortCurrent(port)) {
            FileLogger.info("doHeavyStart port changed 3");
            return;
        }

        // Deletes the entry this code last saved for this gateway's UDN, so a stale mapping from
        // an earlier run does not keep the port busy.
        removeStoredMapping(gd);

        // Example: p = -1 and port 5000, with 5000 and 5001 already mapped on the gateway, gives
        // external port 5002.
        int mppt = p <= 0 ? findFreeExternalPort(gd, port): p;
        if (mppt < 0) {
            FileLogger.info("no avilable external port!");
            return;
        }

        if (!addPortMapping(gd, port, mppt, lAddr)) {
            FileLogger.info("add port mapping failed!");
            return;
        }

        // The local port changed while the mapping was being added, so the new entry is removed
        // rather than left pointing at an old port.
        if (!isPortCurrent(port)) {
            FileLogger.info("delete legacy port mapping");
            deletePortMapping(gd, mppt);
            return;
        }

        String extAddr = fetchExternalAddress(gd);
        FileLogger.info("available external address is " + extAddr);
        if (TextUtils.isEmpty(extAddr)) {
            return;
        }

        // The last check and the state update share the lock, so the stored mapping always belongs
        // to the current localPort.
        synchronized (this) {
            if (!isPortCurrent(port)) {
                FileLogger.info("doHeavyStart port changed 4");
                return;
            }

            FileLogger.info("Add port mapping success! "
                    + "InternalAddress: " + lAddr + ":" + port
                    + ", ExternalAddress: " + extAddr + ":" + mppt
                    + ", udn: " + gd.getUdn());

            // Update internal and external address
            this.externalAddress = extAddr;
            this.externalPort = mppt;
            this.localAddress = lAddr;
            this.gateway = gd;
            this.mapped = true;
        }

        // Periodic verification starts only after a successful mapping.
        scheduleCheck();

        // return callback for registering external address
        notifyListener(port, mppt, lAddr, extAddr);
    }

    /**
     * The gateway UDN is the key in the preferences store; with no UDN or no stored port there is
     * nothing to delete.
     */
    private void removeStoredMapping(GatewayDevice gw) {
        String key = gw.getUdn();
        if (TextUtils.isEmpty(key)) {
            return;
        }

        int port = loadStoredPort(key);
        if (port < 0) {
            return;
        }

        deletePortMapping(gw, port);
    }

    /**
     * Returns -1 when the UDN is empty, the store service is absent or no value is saved.
     */
    private int loadStoredPort(String udn) {
        if (TextUtils.isEmpty(udn)) {
            return -1;
        }
        CachingPreferences store = ServiceLocator.getService("dalveno.svc.upnp");
        if (store == null) {
            return -1;
        }

        return store.getInt(udn, -1);
    }

    /**
     * Saves only non-negative ports under a non-empty UDN; addPortMapping calls this after success
     * so the entry can be deleted on a later run.
     */
    private void saveStoredPort(String udn, int port) {
        if (TextUtils.isEmpty(udn) || port < 0) {
            return;
        }

        CachingPreferences store = ServiceLocator.getService("dalveno.svc.upnp");
        if (store == null) {
            return;
        }

        store.putInt(udn, port);
    }

    /**
     * Every exception turns into false. The stored port is forgotten only after the gateway
     * confirms the deletion.
     */
    private boolean deletePortMapping(GatewayDevice gd, int port) {
        boolean res;
        try {
            res = gd.deletePortMapping(port, "UDP");
        } catch (IOException e) {
            e.printStackTrace();
            res = false;
        } catch (SAXException e) {
            e.printStackTrace();
            res = false;
        } catch (Throwable ex) {
            ex.printStackTrace();
            res = false;
        }

        if (res) {
            removeStoredPort(gd.getUdn());
        }

        return res;
    }

    private void removeStoredPort(String udn) {
        if (TextUtils.isEmpty(udn)) {
            return;
        }

        CachingPreferences store = ServiceLocator.getService("dalveno.svc.upnp");
        if (store == null) {
            return;
        }

        store.remove(udn);
    }

    /**
     * A null gateway or any exception counts as not connected.
     */
    private boolean isGatewayConnected(GatewayDevice gd) {
        if (gd == null) {
            return false;
        }

        boolean res;

        try {
            res = gd.isConnected();
        } catch (IOException e) {
            res = false;
            e.printStackTrace();
        } catch (SAXException e) {
            res = false;
            e.printStackTrace();
        } catch (Throwable ex) {
            res = false;
            ex.printStackTrace();
        }

        return res;
    }

    /**
     * Any exception yields null, which establishMapping treats like an empty address.
     */
    private String fetchExternalAddress(GatewayDevice gd) {
        String res;

        try {
            res = gd.getExternalIPAddress();
        } catch (IOException e) {
            res = null;
            e.printStackTrace();
        } catch (SAXException e) {
            res = null;
            e.printStackTrace();
        } catch (Throwable ex) {
            res = null;
            ex.printStackTrace();
        }

        return res;
    }

    /**
     * Tries candidates upward from the local port, one gateway query each, until queryMapping
     * returns null. A failed query also returns null, which ends the search at that candidate.
     * Returns -1 if the local port changes during the search.
     */
    private int findFreeExternalPort(GatewayDevice gd, int port) {
        int extPort = port;
        boolean exist;
        do {
            if (!isPortCurrent(port)) {
                return -1;
            }

            exist =  (queryMapping(gd, extPort) == null);

            if (!exist) {
                extPort++;
            }
        } while (!exist);
        return extPort;
    }

    /**
     * The listener is read once into a local variable, so a concurrent setListener cannot null it
     * between the check and the call. Nothing is reported for a superseded port.
     */
    private void notifyListener(int port, int extPort, String lAdd, String extAddr) {
        PortMapListener l = listener;

        if (!isPortCurrent(port)) {
            return;
        }

        if (l != null) {
            l.onPortMapped(lAdd, port, extAddr, extPort);
        }
    }

    /**
     * Compares with the latest requested port; the long-running steps use this to detect that they
     * have been superseded.
     */
    private synchronized boolean isPortCurrent(int port) {
        return this.localPort == port;
    }

    // ==== UPNP check mapping ================
    private Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            checkMapping();
        }
    };

    /**
     * Runs under the lock, including the gateway query in verifyMapping. When the mapping is lost,
     * onNetworkChanged posts a refresh in 5 s if connected, or cancels the pending one if not.
     */
    private synchronized void checkMapping() {
        if (!this.mapped) {
            return;
        }

        if (!NetworkMonitor.isWifi()) {
            return;
        }

        boolean valid = verifyMapping();
        if (valid) {
            return;
        }

        FileLogger.info("upnp lost. recreate it now.");
        onNetworkChanged(NetworkMonitor.isConnected());
    }

    private ScheduledFuture<?> checkFuture = null;

    /**
     * Cancels any earlier schedule first, so only one periodic check exists.
     */
    private synchronized void scheduleCheck() {
        FileLogger.info("schedule check port mapping " + System.currentTimeMillis());

        if (checkFuture != null) {
            checkFuture.cancel(true);
        }

        checkFuture = ThreadHelper.scheduleAtFixedRate(checkTask, 15, 15, TimeUnit.MINUTES);
    }

    private synchronized void cancelScheduledCheck() {
        FileLogger.info("stop schedule check port mapping " + System.currentTimeMillis());

        if (checkFuture != null) {
            checkFuture.cancel(true);
            checkFuture = null;
        }
    }

    /**
     * localPort is kept, so while registered, a later network change still remaps it; call
     * unregister to prevent that.
     */
    public  void stop() {
        // only delete mapping in background
        doStop(true);
    }

    /**
     * Copies the gateway and external port before clearState wipes them, and deletes the entry
     * using those copies. When nothing is mapped, only the probing flag is cleared.
     */
    private synchronized void doStop(boolean cleanup) {
        setProbing(false);

        if (!this.mapped) {
            FileLogger.info("DalvenoUPNPManager not initialized!");
            return;
        }

        final GatewayDevice gw = this.gateway;
        final int extPort = this.externalPort;
        final String desc = null;
        this.clearState();

        cancelScheduledCheck();

        if (cleanup) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    removeMapping(gw, desc, extPort);
                }
            });
        } else {
            removeMapping(gw, desc, extPort);
        }
    }

    /**
     * Skips the deletion when the network is down or the gateway does not answer as connected. The
     * entry then stays on the gateway until removeStoredMapping finds it on a later
     * establishMapping.
     */
    private synchronized void removeMapping(GatewayDevice gw, String description, int extPort) {
        if (!NetworkMonitor.isConnected()
                || !this.isGatewayConnected(gw)) {
            FileLogger.info("Gateway device not connected!");
            return;
        }

        this.deletePortMapping(gw, extPort);
        FileLogger.info("DalvenoUPNPManager stopped!");
    }

    /**
     * The mapping is valid only if the gateway still holds a UDP entry on our external port that
     * points at our local address and port.
     */
    private synchronized boolean verifyMapping() {
        if (!mapped) {
            FileLogger.info("UPNP connector not initialized!");
            return false;
        }

        GatewayDevice gd = this.gateway;
        int eport = this.externalPort;
        int iport = this.localPort;
        String intlAddress = this.localAddress;
        PortMappingEntry pme = queryMapping(gd, eport);
        return matchesMapping(pme, intlAddress, iport);
    }

    /**
     * Leaves localPort and probing untouched; only the mapping result is reset.
     */
    private synchronized void clearState() {
        this.externalAddress = null;
        this.localAddress = null;
        this.externalPort = -1;
        this.gateway = null;
        this.mapped = false;
    }

    private boolean matchesMapping(PortMappingEntry pme, String internalAddress, int internalPort) {
        if (pme == null || internalPort < 0) {
            return false;
        }

        if (internalPort != pme.getInternalPort()) {
            return false;
        }
        if (!internalAddress.equals(pme.getInternalAddress())) {
            return false;
        }
        return true;
    }

    /**
     * Fills a fresh entry from the gateway. Returns null for a negative port, when there is no
     * entry, or when the call throws.
     */
    private PortMappingEntry queryMapping(GatewayDevice gd, int eport) {
        if (eport < 0) {
            return null;
        }

        PortMappingEntry pme = new PortMappingEntry();
        boolean  res = false;
        try {
            res = gd.getPortMappingEntry(eport, "UDP", pme);
        } catch (Throwable ignore) {
        }

        return res ? pme : null;
    }

    /**
     * Runs on the refresh worker thread under the lock. There is nothing to do without a requested
     * port. With no mapping yet it makes a full synchronous attempt; otherwise it repairs the
     * existing mapping.
     */
    private synchronized void refreshAfterNetwork() {

        FileLogger.info("refresh upnp state afetr network connected");

        int lPort = getLocalPort();
        if (lPort < 0) {
            FileLogger.info("local port unavailable " +lPort);
            return;
        }

        if (!isMapped()) {
            FileLogger.info("upnp not initialized!");
            tryMapPort(lPort, false);
            return;
        }

        reapplyMapping();
    }

    /**
     * re-apply port mapping with pre generated local/external port-pair
     */
    private synchronized void reapplyMapping() {

        if (!NetworkMonitor.isWifi()) {
            FileLogger.info("network type, 2G:" + NetworkMonitor.is2G()
                    + ", 3G: " + NetworkMonitor.is3G());
            return;
        }


        // Takes a snapshot of the stored mapping so that every step below uses the same values.
        String lAddr = this.localAddress;
        int lPort = this.localPort;
        int extPort = this.externalPort;
        GatewayDevice gd = this.gateway;
        String extAddr = externalAddress;

        if (lPort < 0) {
            FileLogger.info("unavailable local port");
            return;
        }

        if (!isPortCurrent(lPort)) {
            FileLogger.info("port changed");
            return;
        }

        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("Network unavailable");
            return;
        }

        // If the gateway still answers, it is kept and its entry is repaired. Otherwise
        // establishMapping starts over, with the old external port as the preferred one when it is
        // positive.
        boolean gwAvailable = isGatewayConnected(gd);
        FileLogger.info("external port available " + (extPort > 0)
                + ", gate way available " + gwAvailable);

        if (gwAvailable) {

            // A negative external port means no port is known yet, so a search starts from the
            // local port.
            if (extPort < 0) {
                if (!isPortCurrent(lPort)) {
                    return;
                }

                extPort = findFreeExternalPort(gd, lPort);
            }

            FileLogger.info("choose external port " + extPort);

            if (!isPortCurrent(lPort)) {
                return;
            }

            PortMappingEntry pme = queryMapping(gd, extPort);
            boolean portUsed = (pme != null);
            boolean myPme = matchesMapping(pme, lAddr, lPort);
            boolean pmeAdded;

            FileLogger.info("port already use: " + portUsed + ", my port mapping " + myPme);

            // There are three cases. If the entry is already ours, nothing is added. If the port
            // is free, the mapping is added on it. If another mapping holds the port, a free port
            // is searched from the local port; for example, 5000 taken by another host leads to
            // 5001 if that is free.
            if (myPme) {
                pmeAdded = true;
            } else if (!portUsed){
                pmeAdded = addPortMapping(gd, lPort, extPort, lAddr);
            } else {
                extPort = findFreeExternalPort(gd, lPort);
                pmeAdded = addPortMapping(gd, lPort, extPort, lAddr);
            }

            // On failure the state is cleared, so mapped becomes false and the next refresh makes
            // a fresh attempt; any entry on extPort is also deleted.
            if (!pmeAdded) {
                FileLogger.info("add port mapping failed!");
                clearState();
                deletePortMapping(gd, extPort);
                return;
            }

            FileLogger.info("add port mapping success " + "localAddr " + lAddr + ":" + lPort
                    + ", " + "externalAddr " + extAddr + ":" +extPort);

            if (!isPortCurrent(lPort)) {
                FileLogger.info("delete legacy port mapping");
                deletePortMapping(gd, extPort);
                return;
            }

            // Only the external port can change here; the addresses and the gateway stay as
            // stored.
            this.externalPort = extPort;

            notifyListener(lPort, extPort, lAddr, extAddr);
        } else {
            establishMapping(lPort, extPort);
        }
    }

    /**
     * Both getters read without the lock and return null or -1 unless a mapping is stored.
     */
    public String getExternalAddress() {
        if (!mapped) {
            return null;
        }

        return externalAddress;
    }

    public int getExternalPort() {
        if (!mapped) {
            return -1;
        }

        return externalPort;
    }

    // ==== UPNP methods ================
    public void setListener(PortMapListener listener) {
        this.listener = listener;
    }

    /**
     * Any discovery failure returns null, which establishMapping treats as finding no gateway.
     */
    private Map<InetAddress, GatewayDevice> discoverGateways() {
        GatewayDiscovery gatewayDiscovery = new GatewayDiscovery();

        try {
            return gatewayDiscovery.discover();
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (org.xml.sax.SAXException e) {
            e.printStackTrace();
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param gateways the gateList discovered from network
     * @return null or the actual device.
     */
    private GatewayDevice pickGateway(Collection<GatewayDevice> gateways) {
        if (gateways == null || gateways.isEmpty()) {
            return null;
        }

        boolean connected;
        // Devices whose connection check throws are skipped, and the search moves on to the next
        // one.
        for (GatewayDevice gd : gateways) {
            try {
                connected = gd.isConnected();
                if (connected) {
                    return gd;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Maps external UDP port ePort to intlAddr:iPort, with a description built from the address
     * and the external port. On success, ePort is saved under the gateway UDN so a later run can
     * delete it.
     */
    private boolean addPortMapping(GatewayDevice gd, int iPort, int ePort, String intlAddr) {
        boolean ok;
        try {
            ok = gd.addPortMapping(iPort, ePort, intlAddr, "UDP",
                    "VoxLink" + "@" + intlAddr + ":" + ePort);
        } catch (IOException e) {
            ok = false;
            e.printStackTrace();
        } catch (SAXException e) {
            ok = false;
            e.printStackTrace();
        } catch (Throwable ex) {
            ok = false;
            ex.printStackTrace();
        }

        if (ok) {
            saveStoredPort(gd.getUdn(), ePort);
        }

        return ok;
    }
}
