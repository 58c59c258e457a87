/*
 * Builds the service's named components and hands them out by name. registerServices creates each
 * component, keeps it in the binders map for getService and publishes most of them in
 * KeyValueStore so other classes can find them. getService returns nothing until registerServices
 * has run.
 */
package ai.evroza.videochat;

import android.os.IBinder;

import com.dalveno.svc.DalvenoService;

import java.util.concurrent.ConcurrentHashMap;

public class ServicePortal extends DalvenoServicePortal.DalvenoServicePortalStub {
    DalvenoService service = null;
    ConcurrentHashMap<String, IBinder> binders = new ConcurrentHashMap<String, IBinder>();
    AliveTracker aliveTracker = null;

    public ServicePortal(DalvenoService service) {
        this.service = service;
    }

    public void registerServices() {
        FileLogger.info("init svc portal ...");
        KeyValueStore store = KeyValueStore.getInstance();
        if (store == null) {
            // Creates the shared store when none exists yet, so the puts below have a target.
            KeyValueStore.ensureInstance();
            store = KeyValueStore.getInstance();
        }

        // Stored before the other components are built, so any of them that look up
        // "dalveno.alive_tracker" already find it.
        aliveTracker = new AliveTracker(service);
        store.put("dalveno.alive_tracker", aliveTracker);

        binders.put("dalveno.proxy", new ProxyManager(service));
        // Each entry is read back from the map, so the store holds the same instance that
        // getService returns.
        store.put("dalveno.proxy", binders.get("dalveno.proxy"));

        binders.put("dalveno.events", new DebugLogPortal(service));
        store.put("dalveno.events", binders.get("dalveno.events"));

        binders.put("dalveno.push", new PushServiceStub(service));
        store.put("dalveno.push", binders.get("dalveno.push"));

        binders.put("dalveno.datagram", new NetworkEngineStub(service));
        store.put("dalveno.datagram", binders.get("dalveno.datagram"));

        binders.put("dalveno.notification", new NotificationPortal(service));
        store.put("dalveno.notification", binders.get("dalveno.notification"));

        binders.put("dalveno.preference.global", new PreferenceStore(service));
        store.put("dalveno.preference.global", binders.get("dalveno.preference.global"));

        binders.put("dalveno.connection", new PushSessionManager(service));
        store.put("dalveno.connection", binders.get("dalveno.connection"));

        // The voip entry reuses a shared singleton rather than creating a new instance.
        binders.put("dalveno.voip", VoipServiceStub.getInstance());
        store.put("dalveno.voip", binders.get("dalveno.voip"));

        binders.put("dalveno.contact", new ContactsSync(service));
        store.put("dalveno.contact", binders.get("dalveno.contact"));

        // This entry goes only into the binders map, so it is reachable through getService but not
        // through KeyValueStore.
        binders.put("dalveno.debug", new DeviceConfigStub(service));
    }

    @Override
    public IBinder getService(String name) {
        // Returns null for names that were never registered; a null name throws, since
        // ConcurrentHashMap rejects null keys.
        return binders.get(name);
    }
}
