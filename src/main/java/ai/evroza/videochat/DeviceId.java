/*
 * Provides the app's network configuration by building a trust store from bundled CA certificates
 * and from pinned certificates kept in a preference store, checking certificates against it, and
 * creating OkHttp clients whose trusted-host traffic goes through a local SOCKS proxy service
 * using that trust store. A static initializer loads the trust store on a background thread and
 * sets the shared loaded flag; code that needs the store calls waitForPolicy, which polls that
 * flag. Adding or removing a pinned certificate rewrites the fingerprint index, rebuilds the trust
 * store and drops the cached proxy client of every live instance, which are tracked through weak
 * references. It also derives and persists a device id and reads a channel name, and rewriteUrl
 * appends both to trusted-host URLs.
 */
package ai.evroza.videochat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.dalveno.library.entry.IndexEntry;

import okhttp3.ConnectionPool;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class DeviceId extends DefaultNetConfig {
    // Debug flag
    static public boolean debugEnabled;
    // Channel
    private static String cachedChannel = "";
    /**
     * Null until getDeviceId first finds or generates a value longer than five characters; after
     * that it holds the trimmed id for the rest of the process.
     */
    private static String cachedDeviceId;

    /**
     * Built once at class initialization, so the channel read here is fixed in this string for the
     * process lifetime; cachedChannel is declared above, so it is already initialized when
     * getChannel runs.
     */
    static private final String userAgent = "Orbix-android.1/" + AppInfo.getPackageName2() + "."
        + AppInfo.getVersionName() + "/" + getChannel();

    /**
     * Guards loaded; the initializer thread, waitForPolicy and reloadTrustStore read and write
     * loaded under this lock, while loadTrustStore additionally holds the class monitor.
     */
    final static Object lock = new Object();
    /**
     * Set to true when a load attempt finishes, even if it threw, so waitForPolicy does not block
     * forever after a failed load; reloadTrustStore clears it to force a rebuild.
     */
    static boolean loaded = false;

    /**
     * Cached only after a successful lookup; while it is null, every getPolicyStore call repeats
     * the timed lookup.
     */
    static CachingPreferences policyStore;
    /**
     * Replaced together with trustStore at the end of a successful loadTrustStore, and stays null
     * if no load has succeeded yet.
     */
    static SSLContext sslContext;
    static KeyStore trustStore;

    /**
     * Weak references let reloadTrustStore reset the clients of live instances without keeping
     * those instances from being collected.
     */
    final static CircularDeque<WeakReference<DeviceId>> instances = new CircularDeque<>(16);
    /**
     * Resolved lazily by getProxyService and dropped whenever its binder stops answering a ping.
     */
    LocalProxy proxyService = null;
    /**
     * Client for trusted hosts routed through the local proxy; nulling it makes the next
     * openConnection rebuild it with the current proxy port and SSL context.
     */
    OkHttpClient httpClient = null;
    OkHttpClient thirdPartyClient = null;
    /**
     * Shared by every client this instance builds: at most 6 idle connections, each kept alive for
     * 1 minute.
     */
    final ConnectionPool connectionPool = new ConnectionPool(4 + 2, 1, TimeUnit.MINUTES);
    /**
     * Passed to the proxy service's getLevel to obtain the SOCKS port; setProxyId keeps it in the
     * range 0 to 9.
     */
    int proxyId = 0;

    static {
        // Loading runs off the class-initializing thread; loaded is set in finally, so waiters are
        // released even when loading throws and sslContext and trustStore stay null.
        new Thread() {
            @Override
            public void run() {
                final StopwatchGroup watch = new StopwatchGroup(1);
                try {
                    watch.start(0);
                    loadTrustStore();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                } finally {
                    synchronized (lock) {
                        loaded = true;
                    }
                    FileLogger.info("http policy loaded in " + watch.elapsed(0) + "");
                }
            }
        }.start();
    }

    /**
     * Prunes cleared references before registering this instance, walking backwards so removeAt
     * does not shift indices still to be visited.
     */
    public DeviceId() {
        super();
        synchronized (instances) {
            for (int i = instances.size() - 1; i >= 0; i--) {
                WeakReference<DeviceId> ref = instances.get(i);
                if (ref == null || ref.get() == null) {
                    instances.removeAt(i);
                }
            }
            instances.add(new WeakReference<>(this));
        }
    }

    /**
     * Polls every 100 ms with no timeout, so a caller blocks for as long as a load or reload is in
     * progress; only the first read of loaded is taken outside the lock.
     */
    static void waitForPolicy() {
        boolean ready = loaded;
        while (!ready) {
            // do busy waiting for policy ready ...
            try {
                Thread.sleep(100L);
            } catch (Throwable e) {
                // ignored
            }
            synchronized (lock) {
                ready = loaded;
            }
        }
    }

    /**
     * Returns the parsed certificate only if it passes verifyCertificate against the bundled CAs;
     * null or empty input returns null without waiting, and every failure is turned into null.
     */
    public static Certificate parseCertificate(byte[] cert) {
        if (cert == null || cert.length == 0) {
            return null;
        }
        waitForPolicy();
        try {
            return verifyCertificate(cert);
        } catch (Throwable ex) {
            // ignored
        }
        return null;
    }

    /**
     * Parses one certificate, then requires two checks: its signature must verify against the
     * public key of one of the two bundled CA entries, stopping at the first success, and a PKIX
     * validation of a one-element path with those CAs as trust anchors must pass. A failed PKIX
     * validation throws out of this method, and parseCertificate turns that into null.
     */
    static Certificate verifyCertificate(byte[] bytes) throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, CertPathValidatorException, CertificateException {
        ByteArrayInputStream cin = new ByteArrayInputStream(bytes);
        final CertificateFactory CF = CertificateFactory.getInstance("");
        Certificate cc = CF.generateCertificate(cin);
        if (cc == null || !(cc instanceof X509Certificate)) {
            return null;
        }
        X509Certificate certificate = (X509Certificate)cc;
        CircularDeque<X509Certificate> ca = new CircularDeque<>(2);
        // Taken once into a local, so a concurrent reload that swaps trustStore cannot change the
        // store partway through this method.
        KeyStore store = trustStore;
        if (store == null) {
            return null;
        }
        Certificate caTemp = store.getCertificate("evbenex-ca");
        if (caTemp != null && caTemp instanceof X509Certificate) {
            ca.add((X509Certificate)caTemp);
        }
        caTemp = store.getCertificate("shadow-ca");
        if (caTemp != null && caTemp instanceof X509Certificate) {
            ca.add((X509Certificate)caTemp);
        }
        // Neither CA alias is present when both bundled assets failed to load, and then no
        // certificate can be accepted.
        if (ca.isEmpty()) {
            return null;
        }
        boolean verified = false;
        for (int i = 0; i < ca.size(); i++) {
            X509Certificate c = ca.get(i);
            try {
                certificate.verify(c.getPublicKey());
                verified = true;
            } catch (Throwable e) {
                // ignored
            }
            if (verified) {
                break;
            }
        }
        if (!verified) {
            return null;
        }
        // extended check
        CertPathValidator validator = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
        // The path holds only the certificate under test; its issuer has to be one of the anchors
        // built below.
        CertPath certPath = CertificateFactory.getInstance("").generateCertPath(Arrays.asList(cc));
        Set<TrustAnchor> trustAnchors = new HashSet<>();
        for (int i = 0; i < ca.size(); i++) {
            X509Certificate c = ca.get(i);
            trustAnchors.add(new TrustAnchor(c, null));
        }
        PKIXParameters params = new PKIXParameters(trustAnchors);
        // Revocation is off, so validation needs no CRL or OCSP lookups.
        params.setRevocationEnabled(false);
        // The added checker does nothing in check, so it adds no constraints of its own.
        params.addCertPathChecker(new NoOpPathChecker());
        validator.validate(certPath, params);

        return cc;
    }

    /**
     * Builds a new KeyStore and publishes it with a matching SSLContext; it returns false without
     * doing anything while loaded is true, so a rebuild needs loaded cleared first, as
     * reloadTrustStore does. The class monitor serializes loads with the index methods that lock
     * on the same monitor.
     */
    static boolean loadTrustStore() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        synchronized (DeviceId.class) {
            synchronized (lock) {
                if (loaded) {
                    return false;
                }
            }
            final AssetManager assets = AppContext.getContext().getAssets();
            final CertificateFactory certCF = CertificateFactory.getInstance("");
            final KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null arguments initializes an empty keystore, which must happen before
            // setCertificateEntry can be called.
            store.load(null, null);

            // install internal ca certificate
            Certificate ca = loadAssetCertificate(assets, certCF, "certs/evbenex-ca.crt");
            // A missing or unreadable asset yields null and its alias is left out; the store is
            // still built from whatever did load.
            if (ca != null) {
                store.setCertificateEntry("evbenex-ca", ca);
            }

            ca = loadAssetCertificate(assets, certCF, "certs/shadow-ca.crt");
            if (ca != null) {
                store.setCertificateEntry("shadow-ca", ca);
            }

            ca = loadAssetCertificate(assets, certCF, "certs/shadow-i1.crt");
            if (ca != null) {
                store.setCertificateEntry("shadow-i1", ca);
            }

            ca = loadAssetCertificate(assets, certCF, "certs/shadow-i2.crt");
            if (ca != null) {
                store.setCertificateEntry("shadow-i2", ca);
            }

            // install internal push server's certificate
            ca = loadAssetCertificate(assets, certCF, "certs/evbenex-push-1.crt");
            if (ca != null) {
                store.setCertificateEntry("evbenex-push-main", ca);
            }
            ca = loadAssetCertificate(assets, certCF, "certs/evbenex-push-2.crt");
            if (ca != null) {
                store.setCertificateEntry("evbenex-push-alternative", ca);
            }

            // install internal external host's certificate
            Certificate[] certs = loadAssetCertificates(assets, certCF, "certs/thirdparties.crt");
            // A bundle may hold several certificates; they are stored as externals-0, externals-1
            // and so on, in the order loadAssetCertificates returns them.
            if (certs != null && certs.length > 0) {
                for (int i = 0; i < certs.length; i++) {
                    store.setCertificateEntry("externals-" + i, certs[i]);
                }
            }

            // SELF-CARE, try to remove bad certificate
            try {
                // Every fingerprint in the stored index is looked up; those whose stored bytes
                // parse are added with the fingerprint as alias, and the rest are removed from the
                // index, which is saved once. Example: index {a, b} with b's bytes missing adds a
                // and saves the index as {a}.
                IndexEntry entry = loadIndexEntry();
                if (entry != null && !entry.tags.isEmpty()) {
                    CircularDeque<String> badTags = new CircularDeque<>(8);
                    for (String tag : entry.tags) {
                        Certificate certificate = loadCertificateByFingerprint(certCF, tag);
                        if (certificate != null) {
                            store.setCertificateEntry("" + tag, certificate);
                        } else {
                            badTags.add(tag);
                        }
                    }
                    if (!badTags.isEmpty()) {
                        for (int i = 0; i < badTags.size(); i++) {
                            String tag = badTags.get(i);
                            entry.tags.remove(tag);
                        }
                        saveIndexEntry(entry);
                    }
                }
            } catch (Throwable e) {
                // A failure in the pinned-certificate step is swallowed, so the bundled
                // certificates are still published.
                if (DebugFlags.enabled) {
                    e.printStackTrace();
                }
            }

            // The trust managers use only the entries of this store as anchors, so connections
            // made with this context do not fall back to the system CA set.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);

            // Published only after the store is fully built, so readers never see a partly filled
            // store.
            DeviceId.sslContext = sslContext;
            DeviceId.trustStore = store;
            return true;
        }
    }

    /**
     * Prefers the encrypted asset path.bin, decrypted by CertDecryptor with the public key of the
     * app's signing certificate; when there is no signing certificate, or decryption or parsing
     * fails, it falls back to the plain asset at path and returns null if that fails too.
     */
    static Certificate loadAssetCertificate(AssetManager am, CertificateFactory certCF, String assetPath) {
        InputStream f = null;
        // try to get signature
        Certificate cert = AppInfo.getSigningCertificate();
        Certificate certificate = null;
        if (cert != null) {
            // priority to encrypted version
            try {
                f = am.open(assetPath + ".bin");
                PublicKey pk = cert.getPublicKey();
                boolean ok = false;
                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try {
                    CertDecryptor.decrypt(f, f.available(), buffer, pk);
                    ok = true;
                } catch (Throwable e) {
                    FileLogger.error("ERROR, ERROR! could not decrypt certification, program is modified by third party, will not working");
                    try {
                        FileLogger.error("The APK is resigned with: " + DigestUtil.sha1Signature(AppInfo.getPackageName2())
                                        + ", decode cert: " + DigestUtil.sha1Bytes(cert.getEncoded())
                        );
                    } catch (CertificateEncodingException ex) {
                        // ignored
                    }
                } finally {
                    AppContext.closeQuietly(f);
                }
                if (ok) {
                    certificate = certCF.generateCertificate(new ByteArrayInputStream(buffer.toByteArray()));
                }
            } catch (Throwable e) {
                // Logs only when the .bin asset was opened, so a missing encrypted asset is passed
                // over silently.
                if (DebugFlags.enabled && f != null) {
                    FileLogger.infoWithThrowable("error loading: " + assetPath + ".bin, ignored", e);
                }
            } finally {
                AppContext.closeQuietly(f);
            }
        }
        if (certificate != null) {
            // decrypted
            return certificate;
        }
        // fallback to read plain-text version if the encrypted version is error
        try {
            // The same stream variable is reused for the plain asset, which is parsed directly
            // from the stream.
            f = am.open(assetPath);
            certificate = certCF.generateCertificate(f);
        } catch (Throwable e) {
            if (DebugFlags.enabled) {
                FileLogger.infoWithThrowable("error loading: " + assetPath + ", ignored", e);
            }
        } finally {
            AppContext.closeQuietly(f);
        }
        return certificate;
    }

    /**
     * Unlike the single-certificate loader there is no plain-asset fallback: any failure,
     * including a missing signing certificate, is logged and yields null; on success every
     * certificate in the decrypted data is returned.
     */
    static Certificate[] loadAssetCertificates(AssetManager am, CertificateFactory certCF, String assetPath) {
        InputStream f = null;
        try {
            f = am.open(assetPath + ".bin");
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            CertDecryptor.decrypt(f, f.available(), buffer, AppInfo.getSigningCertificate().getPublicKey());
            Collection<? extends Certificate> collection = certCF.generateCertificates(new ByteArrayInputStream(buffer.toByteArray()));
            Certificate[] certArray = collection.toArray(new Certificate[collection.size()]);
            return certArray;
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("error loading: " + assetPath, e);
            return null;
        } finally {
            AppContext.closeQuietly(f);
        }
    }

    /**
     * Compares the string exactly against the stored index without lowercasing it, while stored
     * fingerprints are lowercase; for example "AB12" does not match a stored "ab12". An empty
     * value throws, and a missing or empty index gives false.
     */
    public static boolean isFingerprintTrusted(String hex) throws CertificateException {
        if (TextUtils.isEmpty(hex)) {
            throw new CertificateException("Illegal fingerprint : " + hex);
        }
        synchronized (DeviceId.class) {
            IndexEntry indexEntry = loadIndexEntry();
            if (indexEntry == null || indexEntry.tags.isEmpty()) {
                return false;
            }
            if (indexEntry.tags.contains(hex)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Digests the DER encoding with DigestUtil.sha1Bytes and lowercases the result, matching the
     * form addCertificate stores; returns null for a null certificate or when encoding fails.
     */
    public static String fingerprintOf(Certificate cert) {
        if (cert == null) {
            return null;
        }
        String sha1 = null;
        try {
            sha1 = DigestUtil.sha1Bytes(cert.getEncoded());
        } catch (CertificateEncodingException e) {
            // ignored
        }
        if (TextUtils.isEmpty(sha1)) {
            return null;
        }
        // Locale.US keeps the case mapping independent of the device locale, for example of
        // Turkish dotted and dotless i.
        sha1 = sha1.toLowerCase(Locale.US);
        return sha1;
    }

    /**
     * Returns a copy, so callers cannot change the stored index through it; null means the store
     * is unavailable or no index has been saved.
     */
    public static LinkedHashSet<String> getTrustedFingerprints() {
        synchronized (DeviceId.class) {
            IndexEntry indexEntry = loadIndexEntry();
            if (indexEntry == null) {
                return null;
            }
            return new LinkedHashSet<>(indexEntry.tags);
        }
    }

    /**
     * The index is a single Externalizable object under a fixed key; null means the store is
     * unavailable or nothing is saved.
     */
    static IndexEntry loadIndexEntry() {
        CachingPreferences ks = getPolicyStore();
        if (ks == null) {
            return null;
        }
        IndexEntry indexEntry = (IndexEntry) ks.get("obj.http.polic.cert.index", (Externalizable) null);
        return indexEntry;
    }

    /**
     * Passing null deletes the index key instead of writing it.
     */
    static boolean saveIndexEntry(IndexEntry indexEntry) {
        CachingPreferences ks = getPolicyStore();
        if (ks == null) {
            return false;
        }
        if (indexEntry == null) {
            // remove entry
            return ks.remove("obj.http.polic.cert.index");
        }
        boolean putOK = ks.put("obj.http.polic.cert.index", indexEntry);
        return putOK;
    }

    /**
     * If the stored bytes do not parse, their key is deleted but the fingerprint stays in the
     * index; loadTrustStore then drops it from the index because this returns null.
     */
    public static Certificate loadCertificateByFingerprint(CertificateFactory certCF, String fingerprint) {
        CachingPreferences ks = getPolicyStore();
        if (ks == null || TextUtils.isEmpty(fingerprint)) {
            return null;
        }
        final byte[] bytes = loadCertificateBytes(fingerprint);
        if (bytes == null) {
            return null;
        }
        Certificate certificate = null;
        try {
            certificate = certCF.generateCertificate(new ByteArrayInputStream(bytes));
        } catch (Throwable ex) {
            //remove bad certificate
            ks.remove("prog.http.polic.cert.prefix-" + fingerprint);
            return null;
        }
        return certificate;
    }

    public static byte[] loadCertificateBytes(String fingerprint) {
        CachingPreferences ks = getPolicyStore();
        if (ks == null || TextUtils.isEmpty(fingerprint)) {
            return null;
        }
        // Keys are always built from the lowercased fingerprint, so lookups are case-insensitive.
        fingerprint = fingerprint.toLowerCase(Locale.US);
        final byte[] bytes = ks.get("prog.http.polic.cert.prefix-" + fingerprint, (byte[]) null);
        return bytes;
    }

    /**
     * Stores the DER bytes under the lowercased fingerprint, adds the fingerprint to the index
     * under the class lock, then rebuilds the trust store. The bytes are not parsed here, and
     * invalid data is removed at the next load. If saving the index fails it returns false, and
     * the bytes remain stored without an index entry.
     */
    public static boolean addCertificate(String fingerprint, byte[] der) {
        waitForPolicy();
        CachingPreferences ks = getPolicyStore();
        if (ks == null || TextUtils.isEmpty(fingerprint)) {
            return false;
        }
        fingerprint = fingerprint.toLowerCase(Locale.US);
        boolean saved = ks.put("prog.http.polic.cert.prefix-" + fingerprint, der);
        if (!saved) {
            return false;
        }
        // update index entry
        synchronized (DeviceId.class) {
            IndexEntry indexEntry = loadIndexEntry();
            if (indexEntry == null) {
                indexEntry = new IndexEntry();
            }
            indexEntry.tags.add(fingerprint);
            saved = saveIndexEntry(indexEntry);
        }
        if (!saved) {
            return false;
        }
        reloadTrustStore();
        return true;
    }

    /**
     * For each fingerprint, lowercased, it removes the tag from the index, saving after each one,
     * and deletes the stored bytes. The trust store is rebuilt only when at least one bytes key
     * was actually removed, and that is also what the method returns.
     */
    public static boolean removeCertificates(String ... fingerprints) {
        CachingPreferences ks = getPolicyStore();
        if (ks == null || fingerprints == null || fingerprints.length == 0) {
            return false;
        }
        boolean removed = false;
        IndexEntry indexEntry = null;
        synchronized (DeviceId.class) {
            indexEntry = loadIndexEntry();
            for (String fingerprint : fingerprints) {
                fingerprint = fingerprint.toLowerCase(Locale.US);
                if (indexEntry != null) {
                    indexEntry.tags.remove(fingerprint);
                    saveIndexEntry(indexEntry);
                }
                final boolean re = ks.remove("prog.http.polic.cert.prefix-" + fingerprint);
                if (re) {
                    removed = true;
                }
            }
        }
        if (removed) {
            reloadTrustStore();
        }
        return removed;
    }

    /**
     * Clears loaded so loadTrustStore rebuilds and waitForPolicy callers block meanwhile, then
     * drops the proxy client of each live instance so its next connection uses the new SSL
     * context; cleared references are pruned. Errors are swallowed, and loaded is restored in
     * finally.
     */
    static void reloadTrustStore() {
        try {
            synchronized (lock) {
                loaded = false;
            }
            loadTrustStore();
            synchronized (instances) {
                for (int i = instances.size() - 1; i >= 0; i--) {
                    WeakReference<DeviceId> ref = instances.get(i);
                    DeviceId net = null;
                    if (ref != null && (net = ref.get()) != null) {
                        net.resetHttpClient();
                    } else {
                        instances.removeAt(i);
                    }
                }
            }
        } catch (Throwable e) {
            // ignored
        } finally {
            synchronized (lock) {
                loaded = true;
            }
        }
    }

    /**
     * Only the main process and the voice process get a store; each picks a different settings
     * source. The lookup is retried every 10 ms for up to about 3 s, so any other process waits
     * that long and gets null, and because null is not cached it waits again on every call.
     */
    static CachingPreferences getPolicyStore() {
        // optimistic
        if (policyStore != null) {
            return policyStore;
        }

        String processName = ProcessUtils.getCurrentProcessName();

        CachingPreferences ks = null;
        long started = SystemClock.elapsedRealtime();
        while (ks == null && SystemClock.elapsedRealtime() - started <= 3000L) {
            try {
                if (TextUtils.equals(processName, "ai.evroza.videochat")) {
                    ks = ServiceLocator.getMainSettings("yc.http.policy.cert");
                } else if (TextUtils.equals(processName, "ai.evroza.videochat.voice")) {
                    ks = ServiceLocator.getServiceSettings("yc.http.policy.cert");
                }
            } catch (Throwable e) {
                if (DebugFlags.enabled) {
                    e.printStackTrace();
                }
            }
            if (ks != null) {
                break;
            }
            SystemClock.sleep(10);
        }
        policyStore = ks;
        return ks;
    }

    @Override
    public Certificate getCertificate(String alias) {
        synchronized (DeviceId.class) {
            if (trustStore != null) {
                try {
                    return trustStore.getCertificate(alias);
                } catch (KeyStoreException e) {
                    FileLogger.errorWithThrowable("failed get certificate: " + alias, e);
                }
            }
        }
        return null;
    }

    /**
     * Drops only the proxy client; the third-party client is kept.
     */
    public synchronized void resetHttpClient() {
        httpClient = null;
    }

    @Override
    public synchronized boolean isExpired(String localFile, long timestamp) {
        long now = System.currentTimeMillis();
        if (timestamp > now || now - timestamp > 60 * 1000L) {
            return true;
        }
        return false;
    }

    @Override
    public String getHostOverride(String url) {
        // remove "&", "?" query params
        url = removeQueryParam(url, "");
        url = removeQueryParam(url, "");
        return url;
    }

    /**
     * Remove the query param and its value from a URL.
     * @param url The original url.
     * @param qname The query param.
     * @return the url without the query param and its value.
     */
    private String removeQueryParam(String url, String qname) {
        // Rescans the whole URL while any removal happened, so repeated occurrences all go.
        // Example with name k: "a?k=1&b=2&k=3" becomes "a?b=2&k=3", then "a?b=2", and the next
        // pass finds nothing.
        boolean excused = true;
        while (excused) {
            String firstParamPrefix = "?" + qname + "=";
            int posFirst = url.indexOf(firstParamPrefix);
            excused = false;
            if (posFirst >= 0) {
                excused = true;
                int posSecond = url.indexOf("&", posFirst + 1);
                if (posSecond >= 0) {
                    // Keeps the question mark, so the following parameter becomes the first one.
                    url = url.substring(0, posFirst) + "?" + url.substring(posSecond + 1);
                } else {
                    // With no later parameter, everything from the question mark onward is
                    // dropped.
                    url = url.substring(0, posFirst);
                }
            }
            String laterParamPrefix = "&" + qname + "=";
            int posFirst2 = url.indexOf(laterParamPrefix);
            if (posFirst2 >= 0) {
                excused = true;
                int posSecond2 = url.indexOf("&", posFirst2 + 1);
                if (posSecond2 >= 0) {
                    url = url.substring(0, posFirst2) + "&" + url.substring(posSecond2 + 1);
                } else {
                    url = url.substring(0, posFirst2);
                }
            }
        }
        return url;
    }

    @Override
    public int getRetryCount() {
        return 60 * 1000;
    }

    @Override
    public int getReadTimeout() {
        // Uses 45 s when NetworkMonitor reports 2G or the check throws, and 15 s otherwise.
        try {
            if (NetworkMonitor.isCached2G()) {
                return 45 * 1000;
            }
        } catch (Exception ex) {
            // ignored
            return 45 * 1000;
        }
        return 15 * 1000;
    }

    @Override
    public String getProxyHost() {
        // Returns the string composed into userAgent at class initialization.
        return userAgent;
    }

    @Override
    public URL rewriteUrl(String url) {
        // Returns null for empty or malformed input and the parsed URL unchanged for untrusted
        // hosts. For trusted hosts it appends the device id and channel, first adding a question
        // mark if the URL has none, or an ampersand if it already has a query. Example: a URL
        // ending in "/p" gets a question mark, one ending in "?x=1" gets an ampersand, and one
        // ending in a question mark gets nothing extra.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        URL u1 = null;
        boolean trustedHost = false;
        try {
            u1 = new URL(url);
            trustedHost = HostConfig.isTrustedHost(u1.getHost());
        } catch (MalformedURLException e) {
            FileLogger.errorWithThrowable("wrong original url: " + url, e);
            return null; // Abort
        }

        if (!trustedHost) {
            return u1; // Use the old one
        }
        if (url.indexOf("?") == -1) {
            url += "?";
        } else if(! url.endsWith("?")) {
            url += "&";
        }
        final StringBuilder builder = new StringBuilder(url);
        builder.append("").append(getDeviceId()).append("&")
              .append("").append(getChannel());
        try {
            return new URL(builder.toString());
        } catch (Throwable ex) {
            FileLogger.errorWithThrowable("wrong url: " + builder, ex);
            return null;
        }
    }

    /**
     * Drops both cached clients when no proxy service is held or its binder does not answer a
     * ping, so openConnection rebuilds them; it returns whether the proxy is alive.
     */
    synchronized boolean resetIfProxyDead() {
        if (proxyService == null) {
            httpClient = null;
            thirdPartyClient = null;
            return false;
        }
        if (!proxyService.asBinder().pingBinder()) {
            httpClient = null;
            thirdPartyClient = null;
            return false;
        }
        return true;
    }

    /**
     * Reuses the held service while its binder answers; otherwise it resolves it again through
     * ServiceBinder and may return null.
     */
    synchronized LocalProxy getProxyService() {
        if (proxyService != null && proxyService.asBinder().pingBinder()) {
            return proxyService;
        }
        proxyService = null;
        ServiceBinder svcBinder = ServiceBinder.getInstance();
        if (svcBinder != null) {
            proxyService = LocalProxy.Stub.asInterface(svcBinder.resolveBinder(""));
        }
        return proxyService;
    }

    /**
     * Values from 0 to 9 are accepted and clear the proxy client, so the next connection asks for
     * the new id's port; other values are only logged.
     */
    public synchronized void setProxyId(int proxyId) {
        if (proxyId >= 0 && proxyId < 10) {
            FileLogger.info("set local proxy: " + this.proxyId + " --> " + proxyId + ", reset http client: " + httpClient);
            this.proxyId = proxyId;
            this.httpClient = null;
        } else {
            FileLogger.info("bad proxy id: " + proxyId);
            return;
        }
    }

    @Override
    public synchronized URLConnection openConnection(URL url) {
        // Picks a client by host. Trusted hosts use the cached proxy client, which is built only
        // when the proxy service resolves and returns a positive port; otherwise a new direct
        // client is built for this call alone. Other hosts use the third-party client with default
        // settings. All share this instance's connection pool.
        String host = url.getHost();
        resetIfProxyDead();
        if (this.httpClient == null) {
            LocalProxy proxyService = getProxyService();
            if (proxyService != null) {
                int port;
                try {
                    // The proxy id is sent to the service to obtain the local SOCKS port; a
                    // failure gives -1, and then no proxy client is built.
                    port = proxyService.getLevel(proxyId);
                } catch (Throwable e) {
                    port = -1;
                    FileLogger.info("failed to resolve: " + host);
                }
                if (port > 0) {
                    InetAddress localAddr = null;
                    try {
                        localAddr = InetAddress.getByAddress("", new byte[]{});
                    } catch (UnknownHostException e) {
                        FileLogger.info("failed to get local host " + e.getMessage());
                    }
                    FileLogger.info("local host ip address : " + ((localAddr == null) ? "null" : localAddr));
                    InetAddress local = null;
                    try {
                        local = InetAddress.getByAddress("localhost", new byte[]{});
                    } catch (UnknownHostException e) {
                        FileLogger.info("[test local ip] failed to get local host " + e.getMessage());
                    }
                    FileLogger.info("[test local ip] local host ip address : " + ((local == null) ? "null" : local));

                    // Falls back to InetAddress.getLocalHost when the first lookup produced no
                    // address; if that also fails, the socket address is built with a null
                    // address.
                    if (localAddr == null) {
                        FileLogger.info("local host ip is null, back to another method.");
                        try {
                            localAddr = InetAddress.getLocalHost();
                        } catch (UnknownHostException e) {
                            // do nothing
                        }
                    }
                    SSLContext sslContext;
                    synchronized (DeviceId.class) {
                        sslContext = DeviceId.sslContext;
                    }
                    // Before the first load finishes the context is still null, so it waits for
                    // the load and reads it again under the class lock.
                    if (sslContext == null) {
                        waitForPolicy();
                        synchronized (DeviceId.class) {
                            sslContext = DeviceId.sslContext;
                        }
                    }
                    SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                    Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(localAddr, port));
                    this.httpClient = new OkHttpClient.Builder()
                            .dns(new Dns(){
                                @Override
                                public List<InetAddress> lookup(String hostName) throws UnknownHostException {
                                    String ipString = null;
                                    try {
                                        final LocalProxy proxyService = getProxyService();
                                        ipString = proxyService.lookup(hostName);
                                    } catch (Throwable e) {
                                        // ignored
                                    }
                                    InetAddress address = InetAddress.getByAddress(hostName, !TextUtils.isEmpty(ipString) ? HexCodec.hexToBytes(ipString) : null);
                                    FileLogger.info("resolve host: " + hostName + "" + address);
                                    final ArrayList<InetAddress> answer = new ArrayList<InetAddress>(8);
                                    answer.add(address);
                                    return answer;
                                }
                            })
                            .connectionPool(connectionPool)
                            .proxy(proxy)
                            .followRedirects(false)
                            .followSslRedirects(true)
                            .sslSocketFactory(sslSocketFactory)
                            .build();
                }
                FileLogger.info("create talvo client : " + this.httpClient + ", proxy port: " + port);
            }
        }
        // Created once per instance, and again after resetIfProxyDead drops it.
        if (this.thirdPartyClient == null) {
            this.thirdPartyClient = new OkHttpClient.Builder()
                    .connectionPool(connectionPool)
                    .build();
            FileLogger.info("create third party client : " + this.thirdPartyClient);
        }
        OkHttpClient client = null;
        if (HostConfig.isTrustedHost(host)) {
            client = this.httpClient;
            if (client == null) {
                // This fallback client is not cached, so each call without a proxy client builds a
                // new one.
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .connectionPool(connectionPool)
                        .followRedirects(false)
                        .followSslRedirects(true);
                // Without a loaded trust store the platform's default socket factory is used.
                if (sslContext != null) {
                    builder.sslSocketFactory(sslContext.getSocketFactory());
                }
                client = builder.build();
            }
        } else {
            client = thirdPartyClient;
        }

        if (client == null) {
            FileLogger.error("client not found, this is an error. re-create okHttpClient now");
            client = new OkHttpClient.Builder().build();
        }
        // OkUrlFactory wraps the chosen client so callers get a standard URLConnection.
        return new OkUrlFactory(client).open(url);
    }

    /**
     * Loads the stored device id; if none is stored, generates a new one and stores it.
     * @return The device ID.
     */
    public static String getDeviceId() {
        // Uses the cached id; otherwise it reads a stored one, or generates and stores a new one.
        // Values of five characters or fewer count as missing, both in the cache and in stored
        // data.
        if (TextUtils.isEmpty(cachedDeviceId) || cachedDeviceId.length() <= 5) {
            Context context = AppContext.getContext();
            String previousId = readStoredId(context);
            if (!TextUtils.isEmpty(previousId) && previousId.length() > 5) {
                cachedDeviceId = previousId;
            } else {
                previousId = generateId(context);
                if (!TextUtils.isEmpty(previousId) && previousId.length() > 5) {
                    storeId(context, previousId);
                    cachedDeviceId = previousId;
                }
            }
            // Trims whatever was cached, so whitespace around a stored value is not carried into
            // URLs.
            cachedDeviceId = cachedDeviceId.trim();
        }
        return cachedDeviceId;
    }

    /**
     * Try to load the stored device ID from shared preferences,
     * {@link android.provider.Settings.System} or a file in the app directory.
     * @param context Context request context
     * @return Empty string or null for failed, or device ID.
     */
    private static String readStoredId(Context context) {
        // Checks shared preferences, then Settings.System, then a file in the app directory,
        // returning the first non-empty value. The file is read with a single read call into a
        // buffer sized from its length and decoded with the platform charset; a missing file is
        // logged and gives an empty string.
        String result = "";
        SharedPreferences preferences = context.getSharedPreferences("", Context.MODE_MULTI_PROCESS);
        if (preferences != null) {
            result = preferences.getString("", "");
        }
        if (!TextUtils.isEmpty(result)) {
            return result;
        }
        result = Settings.System.getString(context.getContentResolver(), "");
        if (!TextUtils.isEmpty(result)) {
            return result;
        }
        File file = new File(StorageDirs.getAppDir(), "");
        FileInputStream fos = null;
        try {
            fos = new FileInputStream(file);
            // File.length returns 0 for a missing file, and a negative cast result is clamped to 0
            // so the array allocation cannot fail.
            int bufferSize = (int) file.length();
            if (bufferSize < 0) {
                bufferSize = 0;
            }
            byte[] array = new byte[bufferSize];
            int length = fos.read(array);
            if (length > 0) {
                String text = new String(array);
                result = text;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            AppContext.closeQuietly(fos);
        }
        return result;
    }

    /**
     * Writing Settings.System may throw and is only logged; the finally block still writes shared
     * preferences and the file, so a later read can succeed from either. It returns true whenever
     * it completes.
     */
    private static boolean storeId(Context context, String id) {
        ContentResolver cr = context.getContentResolver();
        try {
            Settings.System.putString(cr, "", id);
        } catch (Exception e) {
            if (DebugFlags.enabled) {
                FileLogger.errorWithThrowable("Writing settings error!!", e);
            }
        } finally {
            SharedPreferences preferences = context.getSharedPreferences("", Context.MODE_MULTI_PROCESS);
            if (preferences != null) {
                preferences.edit().putString("", id).commit();
            }
            FileOutputStream fos = null;
            try {
                File file = new File(StorageDirs.getAppDir(), "");
                if (!file.exists()) {
                    file.mkdirs();
                }
                fos = (new FileOutputStream(new File(file, ""), false));
                fos.write(id.getBytes());
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                AppContext.closeQuietly(fos);
            }
        }
        return true;
    }

    /**
     * Hashes a random UUID concatenated with the formatted current time using SHA-1, then encodes
     * the digest with Base64Utils; no device hardware identifier is involved.
     */
    private static String generateId(Context context) {
        String id;
        String time = TimeZoneInfo.formatNow();
        String uuid = UUID.randomUUID().toString();
        final String content = uuid+time;
        byte[] bytes = content.getBytes();
        byte[] sha1Bytes = DigestUtil.sha1Raw(bytes);
        id = Base64Utils.encode(sha1Bytes, 11);
        return id;
    }

    /**
     * Caches the first non-empty channel; when the read gives nothing it returns "none" without
     * caching it, so the next call reads the asset again.
     */
    public static String getChannel() {
        if (TextUtils.isEmpty(cachedChannel)) {
            cachedChannel = readChannel(AppContext.getContext()).trim();
            if (TextUtils.isEmpty(cachedChannel)) {
                return "none";
            }
        }
        return cachedChannel;
    }

    /**
     * Load the channel info from assets directory.
     * @param context The context for getting the assets.
     * @return empty string for failed or the channel info as the result.
     */
    private static String readChannel(Context context) {
        // Reads only the first line of the channel.txt asset, trimmed; any failure, or an empty
        // file, gives an empty string.
        String result = "";
        BufferedReader br = null;
        try {
           br = new BufferedReader(new InputStreamReader(context.getResources().getAssets().open("channel.txt")));
           String channel = br.readLine();
           if (channel != null) {
              channel = channel.trim();
           }
           result = TextUtils.isEmpty(channel) ? "" : channel;
        } catch (Exception e) {
            if (DebugFlags.enabled) {
                FileLogger.errorWithThrowable("Failed to get the channel info.", e);
            }
        } finally {
            AppContext.closeQuietly(br);
        }
        return result;
    }

    /**
     * Does nothing in init or check and reports forward checking as supported, so it adds no
     * constraints to the PKIX validation in verifyCertificate.
     */
    static class NoOpPathChecker extends PKIXCertPathChecker {
        private NoOpPathChecker() {}
        @Override
        public void init(boolean forward) {}
        @Override
        public boolean isForwardCheckingSupported() {return true;}
        @Override
        public Set<String> getSupportedExtensions() {
            return null;
        }
        @Override
        public void check(Certificate cert, Collection<String> unresolvedCritExts) {}
    };
}
