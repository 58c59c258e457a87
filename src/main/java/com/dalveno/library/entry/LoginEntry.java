/*
 * Holds the account and device identity used to log in, plus the current login status and its
 * server clock. Identity travels as bytes: toBytes and fromBytes wrap writeExternal and
 * readExternal, whose layout is at version 4, and the reader fills fields missing from older
 * versions with defaults or derived values. status, serverTs and localElapsed are not in that
 * layout; they travel as a separate text line through toStatusString and restoreFromString.
 * isValid, isReady and isLoggedIn form a chain of ever stricter checks, each calling the one
 * before.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.DeviceInfo;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.NumberParseException;
import ai.evroza.videochat.PhoneNumberHelper;
import ai.evroza.videochat.PhoneNumberParser;
import ai.evroza.videochat.PhoneNumberData;
import ai.evroza.videochat.SimulationMode;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;

public class LoginEntry implements Externalizable {

    public String phoneNumber = "";
    /**
     * Written with a length prefix; a null or zero-length array is written as length 0 and read
     * back as null.
     */
    public byte[] authKey = null;
    public byte[] serverKey = null;

    /**
     * -1 marks unset. isValid needs pid and rid at or above 0 and a non-empty hid.
     */
    public long pid = -1;
    public String hid = "";
    // The group the invite card shares; none is set for an account, so the card shares a plain invite.
    public String groupId = "";
    public long rid = -1;
    public String imei = "";
    public String imsi = "";
    public String deviceDesc = "";
    public String extraInfo = "";
    public int extraStatus = 0;
    public long authTs = -1;

    /**
     * Status code from the last setStatus or restoreFromString call. isLoggedIn wants 200, and
     * needsReauth checks for 702, 703 or 403.
     */
    public int status = 0;
    /**
     * Server time in ms, paired with the elapsedRealtime reading taken when it arrived and held in
     * localElapsed; -1 in either means no server time is known.
     */
    public long serverTs = -1;
    public long localElapsed = -1;
    public boolean registered = false;
    public int retryCount = -1;
    public String reserved1 = "";
    public String reserved2 = "";
    public boolean reserved3 = false;

    /**
     * Derived from phoneNumber when reading streams older than version 3, and 0 when that parse
     * fails.
     */
    public int countryCode = 0;
    public long nationalNumber = 0;
    public String regionCode = "ZZ";

    public byte[] toBytes() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The anonymous subclass turns null strings into "", so string fields left null are
            // written as empty instead of reaching writeUTF as null.
            ObjectOutputStream oos = new ObjectOutputStream(out) {
                @Override
                public void writeUTF(String str) throws IOException {
                    super.writeUTF(str == null ? "" : str);
                }
            };
            writeExternal(oos);
            oos.flush();
            oos.close();
            return out.toByteArray();
        } catch (IOException exception) {
            // On an IOException the trace is printed and null is returned, so callers must check
            // for null.
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Expects bytes from toBytes, since ObjectInputStream first reads the stream header that
     * ObjectOutputStream wrote. Any exception, including a class-name or version mismatch, is
     * printed and turns into null.
     */
    public static LoginEntry fromBytes(byte[] bytes) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(in);
            LoginEntry info = new LoginEntry();
            info.readExternal(ois);
            return info;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        String className = objectInput.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }

        int versionCode = objectInput.readInt();
        if (versionCode <= 0) {
            throw new RuntimeException("bad version code from stream: " + versionCode);
        }

        phoneNumber = objectInput.readUTF();

        int authBufLen = objectInput.readInt();
        // A length of 0 or less leaves the key null, matching how writeExternal encodes a missing
        // or empty key.
        if (authBufLen > 0) {
            this.authKey = new byte[authBufLen];
            objectInput.read(this.authKey);
        } else {
            this.authKey = null;
        }

        int serverBufLen = objectInput.readInt();
        if (serverBufLen > 0) {
            this.serverKey = new byte[serverBufLen];
            objectInput.read(this.serverKey);
        } else {
            this.serverKey = null;
        }

        pid = objectInput.readLong();
        hid = objectInput.readUTF();
        rid = objectInput.readLong();
        imei = objectInput.readUTF();
        imsi = objectInput.readUTF();
        deviceDesc = objectInput.readUTF();

        // extra
        if (versionCode >= 2) {
            extraInfo = objectInput.readUTF();
            extraStatus = objectInput.readInt();
            authTs = objectInput.readLong();
        } else {
            extraInfo = "";
            extraStatus = 0;
            authTs = -1;
        }

        // Version 3 added the country code and national number. For older streams they are
        // recovered by parsing phoneNumber with region "ZZ", and set to 0 if the parse throws or
        // yields nothing.
        if (versionCode >= 3) {
            countryCode = objectInput.readInt();
            nationalNumber = objectInput.readLong();
        } else {   // derive from phone number
            PhoneNumberParser util = PhoneNumberHelper.getPhoneNumberUtil();
            PhoneNumberData.PhoneNumber2 phoneNumber2 = null;
            try {
                phoneNumber2 = util.parse(phoneNumber, "ZZ");
            } catch (NumberParseException ignored) {
            }

            if (null == phoneNumber2) {
                countryCode = 0;
                nationalNumber = 0;
            } else {
                countryCode = phoneNumber2.getCountryCode();
                nationalNumber = phoneNumber2.getNationalNumber();
            }
        }

        // Version 4 added regionCode. Older streams take it from
        // PhoneNumberHelper.getRegionForPid, which relies on pid having been read above.
        if (versionCode >= 4) {
            regionCode = objectInput.readUTF();
        } else {
            regionCode = PhoneNumberHelper.getRegionForPid(pid);
        }
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(this.getClass().getName());
        // The writer always emits the newest layout, version 4, with every optional block present,
        // so the reader's version branches only matter for older data.
        objectOutput.writeInt(4);

        // Field order must match readExternal exactly. groupId, status, serverTs, localElapsed,
        // registered, retryCount and the reserved fields are never written.
        objectOutput.writeUTF(phoneNumber);

        if (authKey == null || authKey.length == 0) {
            objectOutput.writeInt(0);
        } else {
            objectOutput.writeInt(authKey.length);
            objectOutput.write(authKey);
        }

        if (serverKey == null || serverKey.length == 0) {
            objectOutput.writeInt(0);
        } else {
            objectOutput.writeInt(serverKey.length);
            objectOutput.write(serverKey);
        }

        objectOutput.writeLong(pid);
        objectOutput.writeUTF(hid);
        objectOutput.writeLong(rid);
        objectOutput.writeUTF(imei);
        objectOutput.writeUTF(imsi);
        objectOutput.writeUTF(deviceDesc);

        // extra
        objectOutput.writeUTF(extraInfo);
        objectOutput.writeInt(extraStatus);
        objectOutput.writeLong(authTs);

        // extra 3
        objectOutput.writeInt(countryCode);
        objectOutput.writeLong(nationalNumber);

        // extra 4
        objectOutput.writeUTF(regionCode);
    }


    /**
     * Checks only the stored identity: a phone number, a server key, non-negative pid and rid, a
     * hid and a device description. imei and imsi are also checked unless
     * SimulationMode.simulateEnabled is set. authKey is not checked. Each failure logs its reason
     * and returns false at once.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(this.phoneNumber)) {
            FileLogger.info("bad phone number");
            return false;
        }
        if (this.serverKey == null) {
            FileLogger.info("bad server key");
            return false;
        }
        if (pid < 0 || TextUtils.isEmpty(hid) || rid < 0) {
            FileLogger.info("bad pid / hid / rid");
            return false;
        }
        if (!SimulationMode.simulateEnabled && TextUtils.isEmpty(this.imei)) {
            FileLogger.info("bad imei");
            return false;
        }
        if (!SimulationMode.simulateEnabled && TextUtils.isEmpty(this.imsi)) {
            FileLogger.info("bad imsi");
            return false;
        }
        if (TextUtils.isEmpty(this.deviceDesc)) {
            FileLogger.info("bad device desc");
            return false;
        }
        return true;
    }


    /**
     * Builds an unregistered entry from a number and region: a random 32-byte authKey, pid and
     * phoneNumber from the parsed number, hid from pid, rid from the wall clock and device ids
     * from DeviceInfo. serverKey is left null, so isValid rejects the result until a server key is
     * stored. Returns null when the number can't be parsed or its digits don't fit in a long.
     */
    public static LoginEntry createRegistration(String phoneNumber, String region, String devDesc) {
        LoginEntry ret = new LoginEntry();
        ret.registered = false;

        // auth keys
        SecureRandom random = new SecureRandom();
        ret.authKey = new byte[32];  // 32 bytes for 256 bit keys
        random.nextBytes(ret.authKey);

        PhoneNumberParser util = PhoneNumberHelper.getPhoneNumberUtil();

        // fill phone number
        PhoneNumberData.PhoneNumber2 phoneNumber2 = null;
        String pidStr = null;
        try {
            phoneNumber2 = util.parse(phoneNumber, region);
            FileLogger.debug(phoneNumber2.toString());
        } catch (Throwable throwable) {
        }
        if (null == phoneNumber2) {
            FileLogger.error("Could not format phone number, registration will fail.");
            return null;
        }

        // pid is the country code followed by the national number as digits. For example, code 1
        // and national number 5550100 give "15550100", pid 15550100 and phoneNumber "+15550100".
        pidStr = "" + phoneNumber2.getCountryCode() + phoneNumber2.getNationalNumber();
        try {
            ret.pid = Long.parseLong(pidStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        ret.phoneNumber = "+" + pidStr;
        ret.countryCode = phoneNumber2.getCountryCode();
        ret.nationalNumber = phoneNumber2.getNationalNumber();
        ret.regionCode = util.getRegionCodeForCountryCode(ret.countryCode);

        // generate hid
        ret.hid = PhoneNumberHelper.pidToHid(ret.pid);

        // set rid
        ret.rid = System.currentTimeMillis();

        // get imei imsi
        ret.imei = DeviceInfo.getImei();
        ret.imsi = DeviceInfo.getImsi();
        ret.deviceDesc = devDesc;

        // fallbacks when the device values are missing
        boolean simulate = SimulationMode.simulateEnabled;
        // An empty imei or imsi is replaced by a fixed placeholder, so the result passes isValid
        // even outside simulation mode.
        if (TextUtils.isEmpty(ret.imei)) {
            ret.imei = "dev-register-imei";
        }
        if (TextUtils.isEmpty(ret.imsi)) {
            ret.imsi = "dev-register-imsi";
        }
        if (TextUtils.isEmpty(ret.imei)) {
            ret.imei = "ac197597-ba38-4332-bd6d-32c9e4d02e4a";
        }
        if (TextUtils.isEmpty(ret.imsi)) {
            ret.imsi = "f84533d6-8a7c-49d0-827a-338e55a75582";
        }

        return ret;
    }


    /**
     * A valid entry counts as ready only once authTs is above 0.
     */
    public boolean isReady() {
        if (!this.isValid()) {
            return false;
        }

        if (serverKey == null || authTs <= 0) {
            return false;
        }

        return true;
    }

    /**
     * Setting rid to -1 makes isValid, and so isReady and isLoggedIn, fail until a new rid is set.
     */
    public void clearRid() {
        this.rid = -1;
        clearLoginInfo();
    }

    public void clearLoginInfo() {
        // A new Exception is passed along with the message, capturing the call stack at this
        // point.
        FileLogger.infoWithThrowable("Login info cleared: rid=" + rid + ", ts: " + this.serverTs, new Exception());
        // status is kept and only the server clock is dropped, which makes getServerTime return -1
        // and isLoggedIn return false.
        this.serverTs = -1;
        this.localElapsed = -1;
    }

    public void setStatus(int status, long serverTs) {
        this.status = status;
        this.serverTs = serverTs;
        // elapsedRealtime counts from boot and is not moved by wall-clock changes, so it anchors
        // serverTs for getServerTime.
        this.localElapsed = SystemClock.elapsedRealtime();
    }

    /**
     * Advances the last server timestamp by the boot-clock time since it arrived. For example,
     * serverTs 1000000, localElapsed 5000 and now 8000 give 1003000. Returns -1 when either anchor
     * is unset.
     */
    public long getServerTime() {
        if (serverTs < 0 || localElapsed < 0) {
            return -1;
        }

        long now = SystemClock.elapsedRealtime();
        long duration = now - this.localElapsed;
        return this.serverTs + duration;
    }

    public boolean isLoggedIn() {
        return this.isReady() && this.status == 200 && this.serverTs > 0;
    }

    public boolean needsReauth() {
        return status == 702 || status == 703 || status == 403;
    }

    /**
     * Produces status|serverTs|localElapsed|offset, where offset is server time minus wall-clock
     * time at the moment of writing. restoreFromString reads this format and uses the offset to
     * check the restored values.
     */
    public String toStatusString() {
        return "" + this.status + "|" + this.serverTs + "|" + this.localElapsed + "|" + (this.getServerTime() - System.currentTimeMillis());
    }


    /**
     * Returns false and changes nothing when the text is empty, has fewer than four parts or any
     * part fails to parse. Otherwise it applies the values and returns true, even if they are then
     * dropped.
     */
    public boolean restoreFromString(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }

        String[] parts = str.split("\\|");
        if (null == parts || parts.length < 4) {
            return false;
        }

        int status;
        long serverTs;
        long localElapsed;
        long delta;

        try {
            status = Integer.parseInt(parts[0]);
        } catch (NumberFormatException e) {
            return false;
        }

        try {
            serverTs = Long.parseLong(parts[1]);
        } catch (NumberFormatException e) {
            return false;
        }

        try {
            localElapsed = Long.parseLong(parts[2]);
        } catch (NumberFormatException e) {
            return false;
        }

        try {
            delta = Long.parseLong(parts[3]);
        } catch (NumberFormatException e) {
            return false;
        }

        this.status = status;
        this.serverTs = serverTs;
        this.localElapsed = localElapsed;

        // The offset recomputed from the restored values must lie within 30000 ms of the saved
        // one. For example, saved 2000 and now 2500 differ by 500 and are kept. A larger gap, such
        // as after a reboot when elapsedRealtime restarts, resets status, serverTs and
        // localElapsed to -1.
        long validDelta = Math.abs((this.getServerTime() - System.currentTimeMillis()) - delta);
        if (validDelta > 30000) {
            FileLogger.info("login info dropped due to time verification failed: " + validDelta);
            this.status = -1;
            this.serverTs = -1;
            this.localElapsed = -1;
        } else {
            FileLogger.info("Login info updated: status=" + this.status + ", serverTS=" + this.serverTs +
                    ", localOffset=" + this.localElapsed + ", serverTime: " + this.getServerTime() + ", currentTime: " + System.currentTimeMillis());
        }

        return true;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LE [");
        sb.append("pN=").append(phoneNumber);
        sb.append(", pid=").append(pid);
        sb.append(", hid=").append(hid);
        sb.append(", rid=").append(rid);
        sb.append(", ei=").append(imei);
        sb.append(", si=").append(imsi);
        sb.append(", d=").append(deviceDesc);
        sb.append(", e=").append(extraInfo);
        sb.append(", eS=").append(extraStatus);
        sb.append(", a=").append(authTs);
        sb.append(", cC=").append(countryCode);
        sb.append(", pC=").append(nationalNumber);
        sb.append(", rC=").append(regionCode);
        sb.append(']');
        return sb.toString();
    }
}
