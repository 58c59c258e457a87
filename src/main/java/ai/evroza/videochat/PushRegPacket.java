/*
 * Builds and reads the "PushReg" registration packet sent at login. newLoginPacket picks one of
 * two builders using the shared static useLoginBlock flag. The legacy builder derives a check
 * token from the phone number, the registration id and the server key. The block builder also
 * stamps a timestamp, digests the certificate and packs an RSA-encrypted login block, whose
 * plaintext SHA-1 goes out as "hash". buildBody writes the registration fields, a nested "info"
 * object of device and network details, and random padding. The same flag also decides whether
 * buildBody includes "ts" and "hash", and whether PushRegResPacket.verifyLogin checks the reply
 * hash.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.dalveno.library.entry.LoginEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRegPacket extends PushPacket {
    /**
     * Read by newLoginPacket, buildBody and PushRegResPacket.verifyLogin. It must keep the same
     * value between building a login packet and verifying its reply, so that both sides use the
     * same scheme.
     */
    public static boolean useLoginBlock = true;
    final static Random random = new Random();

    /**
     * putValue keeps every number, so the default -1 is still written as "rid":-1.
     */
    public long registrationId = -1L;
    public String checkToken = null;
    public String key = null;
    public String publicKey = null;
    public int version = 2;
    /**
     * Taken from the default locale when the packet is constructed. Both login builders overwrite
     * it with the preferred language.
     */
    public String locale = Locale.getDefault().toString();
    public String network = null;
    public String apn = null;
    public String bssid = null;
    public Long timestamp = null;
    public String packageName = AppInfo.getPackageName2();
    public String reason = null;

    public String hash = null;
    public String model = Build.MODEL;
    public String manufacturer = Build.MANUFACTURER;
    public String os = "android";
    public int osVersion = Build.VERSION.SDK_INT;
    public String clientVersion = null;
    public String extPushType = null;
    public String sim = null;
    public String phone = null;

    static PushPacket fromJson(String jsonText, JSONObject obj) {
        PushRegPacket packet = new PushRegPacket();
        packet.rawText = jsonText;
        packet.payload = obj;
        try {
            packet.readFrom(obj);
            return packet;

        } catch (Exception e) {
            return null;
        }
    }

    public PushRegPacket() {
        super("PushReg");
        includeMeta = false;
    }

    /**
     * model, apn and bssid are URL-encoded before they go into "info", so a model of "Pixel 7" is
     * sent as "Pixel+7". The other info strings go in unchanged. "ts" and "hash" are included only
     * while useLoginBlock is set. The padding holds 0 to 127 characters, so the body length
     * changes from one build to the next even when the fields are the same.
     */
    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject m = new JSONObject();
        putValue(m, "rid", registrationId);
        putValue(m, "ck", checkToken); //checkToken
        putValue(m, "key", key);
        putValue(m, "pub", publicKey);
        putValue(m, "ver", version);
        putValue(m, "loc", locale);
        putValue(m, "net", network);

        if (useLoginBlock) {
            putValue(m, "ts", timestamp);
            putValue(m, "hash", hash);
        }

        // device info
        JSONObject info = new JSONObject();
        putValue(info, "sim", sim);
        putValue(info, "phone", phone);

        if (!TextUtils.isEmpty(model)) {
            putValue(info, "model", URLEncoder.encode(model));
        }
        putValue(info, "os", os);
        putValue(info, "osver", osVersion);
        putValue(info, "clientver", clientVersion);
        if (!TextUtils.isEmpty(apn)) {
            putValue(info, "apn", URLEncoder.encode(apn));
        }
        if (!TextUtils.isEmpty(bssid)) {
            putValue(info, "bssid", URLEncoder.encode(bssid));
        }
        putValue(info, "pkg", packageName);
        putValue(info, "reason", reason);
        // Read from HttpPolicy at build time rather than from a field, and readFrom does not read
        // it back.
        putValue(info, "channel", HttpPolicy.getChannel());
        putValue(info, "extPushType", extPushType);
        putValue(info, "manufacturer", manufacturer);
        putValue(m, "info", info);

        // random padding
        putValue(m, "padding", buildPadding());
        return m;
    }

    protected String buildPadding() {
        // nextInt(128) gives a length from 0 to 127, and each character is 32 plus a value from 0
        // to 25.
        int paddingLen = random.nextInt(128);

        StringBuilder sb = new StringBuilder(paddingLen);
        for (int i = 0; i < paddingLen; i++) {
            // printable ascii chars from white space (32) up to '9' (57)
            sb.append((char) (32 + random.nextInt(26)));
        }
        return sb.toString();
    }

    /**
     * Missing numbers read as 0 and missing strings as empty. The exceptions are osver, which
     * defaults to -1, and apn, bssid, pkg and reason, which stay null. A missing "ts" makes
     * timestamp 0 rather than null. Values that were sent URL-encoded, such as model, come back
     * still encoded.
     */
    @Override
    protected void readFrom(JSONObject obj) throws JSONException {
        super.readFrom(obj);
        body = obj.optJSONObject("m");
        if (body != null) {
            registrationId = body.optLong("rid");
            checkToken = body.optString("ck");
            key = body.optString("key");
            publicKey = body.optString("pub");
            version = body.optInt("ver");
            locale = body.optString("loc");
            network = body.optString("net");
            timestamp = body.optLong("ts");
            hash = body.optString("hash");

            JSONObject info = body.optJSONObject("info");
            if (info != null) {
                sim = info.optString("sim");
                phone = info.optString("phone");
                model = info.optString("model");
                manufacturer = info.optString("manufacturer");
                os = info.optString("os");
                osVersion = info.optInt("osver", -1);
                clientVersion = info.optString("clientver");
                apn = info.optString("apn", null);
                bssid = info.optString("bssid", null);
                packageName = info.optString("pkg", null);
                extPushType = info.optString("extPushType");
                reason = info.optString("reason", null);
            }
        }
    }

    public static PushRegPacket createSample() {
        PushRegPacket sample = new PushRegPacket();
        PushPacket.fillSample(sample);
        sample.sim = DeviceInfo.getSimInfo();
        sample.phone = DeviceInfo.getPhoneInfo();
        // The sample check token is the SHA-1 of the sim and phone strings joined together.
        sample.checkToken = DigestUtil.sha1Utf8(sample.sim + sample.phone);
        sample.key = null;
        sample.publicKey = null;
        return sample;
    }

    /**
     * When the block is off, only entry is used, and the certificate, timestamp, extra info, push
     * type and reason are ignored.
     */
    public static PushRegPacket newLoginPacket(LoginEntry entry, byte[] extraServerInfo, Certificate certificate, long ts, String extPushType, String reason) {
        if (useLoginBlock) {
            return buildLoginPacket(entry, extraServerInfo, certificate, ts, extPushType, reason);
        } else {
            return newLegacyPacket(entry);
        }
    }

    // Registration packet for login
    private static PushRegPacket newLegacyPacket(LoginEntry entry) {
        PushRegPacket loginPacket = new PushRegPacket();
        loginPacket.from = entry.phoneNumber;
        loginPacket.registrationId = entry.rid;
        loginPacket.version = 1;
        loginPacket.locale = LocaleHelper.getPreferredLanguage();
        if (BuildFlags.versionPrefixEnabled) {
            loginPacket.clientVersion = "3.0." + AppInfo.getVersionName();
        } else {
            loginPacket.clientVersion = AppInfo.getVersionName();
        }
        // device net info
        NetworkInfo activeinfo = NetworkMonitor.getNetworkInfo();
        // apn starts as the active network's extra info. On Wi-Fi it falls back to the SSID when
        // that is empty. An error while reading Wi-Fi info is printed and leaves bssid unset.
        loginPacket.apn = activeinfo != null ? activeinfo.getExtraInfo() : null;
        if (NetworkMonitor.isWifi()) {
            loginPacket.network = "wifi";
            try {
                WifiManager wifi = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                loginPacket.bssid = wifiInfo.getBSSID();
                if (TextUtils.isEmpty(loginPacket.apn)) {
                    loginPacket.apn = wifiInfo.getSSID();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        } else if (NetworkMonitor.is3G()) {
            loginPacket.network = "3g";
        } else if (NetworkMonitor.is2G()) {
            loginPacket.network = "2g";
        } else {
            loginPacket.network = "unknown";
        }
        // ckToken
        byte[] ckBytes = DigestUtil.sha1StringBytes(loginPacket.from + loginPacket.registrationId);
        // XORs the digest of the phone number plus the registration id with the server key, byte
        // by byte, up to the shorter of the two. The first 8 and last 8 XOR bytes are read as two
        // longs and added with Java's wrapping long arithmetic. The token is the hex of all XOR
        // bytes, a space, and then that decimal sum. Both copies need at least 8 XOR bytes.
        int minLen = Math.min(entry.serverKey.length, ckBytes.length);
        byte[] xorBytes = new byte[minLen];
        for (int i = 0; i < minLen; i++) {
            xorBytes[i] = (byte) (ckBytes[i] ^ entry.serverKey[i]);
        }
        byte[] vHeadBytes = new byte[8];
        System.arraycopy(xorBytes, 0, vHeadBytes, 0, 8);
        byte[] vTailBytes = new byte[8];
        System.arraycopy(xorBytes, xorBytes.length - 8, vTailBytes, 0, 8);
        long vSum = HexCodec.bytesToLong(vHeadBytes) + HexCodec.bytesToLong(vTailBytes);
        loginPacket.checkToken = HexCodec.toHexString(xorBytes) + " " + vSum;

        return loginPacket;
    }

    // Registration packet for login
    private static PushRegPacket buildLoginPacket(LoginEntry entry, byte[] extraServerInfo, Certificate certificate, long ts, String extPushType, String reason) {
        PushRegPacket loginPacket = new PushRegPacket();
        // Masking with ~0L keeps every bit, so the value is ts shifted into the upper 32 bits and
        // OR'd with the server time in whole seconds. For example, ts 3 and a server time of 5000
        // ms give (3 << 32) | 5 = 12884901893.
        loginPacket.timestamp = ((ts & ~0L) << 32) | (entry.getServerTime() / 1000L & ~0L);
        loginPacket.from = entry.phoneNumber;
        loginPacket.registrationId = entry.rid;
        loginPacket.version = 2;
        loginPacket.locale = LocaleHelper.getPreferredLanguage();
        if (BuildFlags.versionPrefixEnabled) {
            loginPacket.clientVersion = "3.0." + AppInfo.getVersionName();
        } else {
            loginPacket.clientVersion = AppInfo.getVersionName();
        }
        loginPacket.extPushType = extPushType;
        // Encoded here, so buildBody sends the reason URL-encoded. An empty reason becomes null
        // and is left out.
        loginPacket.reason = TextUtils.isEmpty(reason) ? null : URLEncoder.encode(reason);
        // device net info
        NetworkInfo activeInfo = NetworkMonitor.getNetworkInfo();
        loginPacket.apn = activeInfo != null ? activeInfo.getExtraInfo() : null;
        if (NetworkMonitor.isWifi()) {
            loginPacket.network = "wifi";
            try {
                WifiManager wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                loginPacket.bssid = wifiInfo.getBSSID();
                if (TextUtils.isEmpty(loginPacket.apn)) {
                    loginPacket.apn = wifiInfo.getSSID();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (NetworkMonitor.is3G()) {
            loginPacket.network = "3g";
        } else if (NetworkMonitor.is2G()) {
            loginPacket.network = "2g";
        } else {
            loginPacket.network = "unknown";
        }
        // ckToken
        String serverTimeStamp = loginPacket.timestamp + "";
        // This token mixes in the timestamp. One digest covers the hex server key plus the
        // timestamp's decimal text. The other covers the phone number, the registration id and
        // that same text, and the two digests are XORed. Unlike the legacy token, the second group
        // of 8 bytes is bytes 8 to 15, right after the head, not the last 8.
        byte[] ckBytes = DigestUtil.sha1StringBytes(HexCodec.toHexString(entry.serverKey) + serverTimeStamp);
        byte[] ctBytes = DigestUtil.sha1StringBytes(loginPacket.from + loginPacket.registrationId + serverTimeStamp);
        int minLen = Math.min(ckBytes.length, ctBytes.length);
        byte[] xorBytes = new byte[minLen];
        for (int i = 0; i < minLen; i++) {
            xorBytes[i] = (byte) (ctBytes[i] ^ ckBytes[i]);
        }
        byte[] vHeadBytes = new byte[8];
        System.arraycopy(xorBytes, 0, vHeadBytes, 0, vHeadBytes.length);
        byte[] vTailBytes = new byte[8];
        System.arraycopy(xorBytes, vHeadBytes.length, vTailBytes, 0, vTailBytes.length);
        long vSum = HexCodec.bytesToLong(vHeadBytes) + HexCodec.bytesToLong(vTailBytes);
        loginPacket.checkToken = HexCodec.toHexString(xorBytes) + " " + vSum;
        // certificate digest
        try {
            // publicKey carries the SHA-1 of the certificate's encoded form, not the key itself.
            // An encoding failure leaves it null.
            loginPacket.publicKey = DigestUtil.sha1Bytes(certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            loginPacket.publicKey = null;
        }

        // Login block
        DataOutputStream dos = null;
        // The block is laid out in order as follows. First the 8-byte timestamp. Then the
        // international number and the registration id in modified UTF-8, each behind a 2-byte
        // length. Then a 2-byte length and the digest of the hex server key, registration id and
        // timestamp. Last, a 2-byte length and extraServerInfo. An IOException is ignored and
        // leaves whatever was already written.
        ByteArrayOutputStream loginBaos = new ByteArrayOutputStream(1024);
        dos = new DataOutputStream(loginBaos);
        try {
            dos.writeLong(loginPacket.timestamp);
            dos.writeUTF(IdUtils.hidToInternationalNumber(entry.hid));
            dos.writeUTF(loginPacket.registrationId + "");
            // ckToken
            byte[] ckTokenBytes = DigestUtil.sha1StringBytes(HexCodec.toHexString(entry.serverKey) + loginPacket.registrationId + loginPacket.timestamp);
            dos.writeShort(ckTokenBytes.length);
            dos.write(ckTokenBytes);
            dos.writeShort(extraServerInfo.length);
            dos.write(extraServerInfo);
            dos.flush();
        } catch (IOException ignored) {
        } finally {
            AppContext.closeQuietly(dos);
        }

        byte[] loginPlainBytes = loginBaos.toByteArray();
        // The hash covers the plaintext, not the ciphertext, and is set even if the encryption
        // below fails.
        loginPacket.hash = DigestUtil.sha1Bytes(loginPlainBytes);

        byte[] loginCipherBytes;
        try {
            // RSA with PKCS#1 v1.5 padding accepts at most the key's byte length minus 11 bytes.
            // An oversized block or an unusable certificate key is logged and leaves loginBlock
            // null.
            final String RSA = "RSA/ECB/PKCS1Padding";
            Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
            loginCipherBytes = cipher.doFinal(loginPlainBytes);
        } catch (Throwable e) {
            FileLogger.errorWithThrowable("unable to prepare login block", e);
            loginCipherBytes = null;
        }
        loginPacket.loginBlock = loginCipherBytes;

        return loginPacket;
    }

}
