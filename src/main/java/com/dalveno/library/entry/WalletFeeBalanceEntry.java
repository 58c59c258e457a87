/*
 * Models a fee estimate, a raw JSON object of speeds and a default speed currency, plus two nested
 * types: LevelEntry, with nine optional BigInteger levels keyed "1" to "9", and EstimateEntry,
 * with two strings. parse builds the outer object from JSON and uses parseEstimate for its
 * "estimate" sub-object. parseLevel builds a LevelEntry on its own and is not called by parse.
 * Each of the three types writes its class name, version 1, then its fields in a fixed order, and
 * its readExternal must read that same order. The outer record embeds EstimateEntry's full record
 * behind a presence flag.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigInteger;

import org.json.JSONObject;

public class WalletFeeBalanceEntry implements Externalizable {

    /**
     * Null when the JSON has no "estimate" object; the serialized form then carries only a false
     * flag.
     */
    public EstimateEntry estimate;
    /**
     * Kept as raw JSON; it is stored as its string form and re-parsed on read.
     */
    public JSONObject speeds;
    public String speedCurrency;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1); // 版本号
        // The flag tells readExternal whether an EstimateEntry record follows, since null cannot
        // be written directly.
        boolean valid = this.estimate != null;
        out.writeBoolean(valid);
        if (valid){
            this.estimate.writeExternal(out);
        }
        // Null speeds are written as "", which readExternal treats as "no speeds" and leaves null.
        String temp = "";
        if (this.speeds!=null){
            temp = this.speeds.toString();
        }
        out.writeUTF(temp);
        // speedCurrency must be non-null here, because writeUTF takes no null; parse fills it with
        // optString, which gives "" for a missing key.
        out.writeUTF(this.speedCurrency);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String className = in.readUTF();
        if (!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }
        int versionCode = in.readInt();
        if (versionCode <= 0) {
            throw new RuntimeException("bad version code from stream: " + versionCode);
        }
        boolean valid = in.readBoolean();
        if (valid){
            this.estimate = new EstimateEntry();
            // The nested record is read inline from the same stream and consumes its own class
            // name and version before its fields.
            this.estimate.readExternal(in);
        }
        String temp;
        temp = in.readUTF();
        // An empty string leaves speeds null. Text that fails to parse also leaves it null and is
        // logged only when debug logging is on. Reading continues, so speedCurrency still lines
        // up.
        if (!TextUtils.isEmpty(temp)){
            try {
                this.speeds = new JSONObject(temp);
            }catch (Throwable e){
                if (DebugFlags.enabled) {
                    FileLogger.info("[YEE_WALLET]" + e.getMessage());
                }
            }
        }
        this.speedCurrency = in.readUTF();

    }


    public static WalletFeeBalanceEntry parse(JSONObject jsonObject){
        if (jsonObject==null){
            return null;
        }
        try {
            WalletFeeBalanceEntry result =  new WalletFeeBalanceEntry();
            // A missing "estimate" key gives a null estimate rather than an empty one.
            result.estimate = WalletFeeBalanceEntry.parseEstimate(jsonObject.optJSONObject("estimate"));
            result.speeds = jsonObject.optJSONObject("speeds");
            result.speedCurrency = jsonObject.optString("speed_currency_default");
            return result;
        }catch (Throwable e){
            FileLogger.info("[YEE_WALLET] "+e.getMessage());
        }
        return null;
    }

    /**
     * No try block is needed, because optString returns "" for missing keys and never throws here.
     */
    private static EstimateEntry parseEstimate(JSONObject jsonObject){
        if (jsonObject==null){
            return null;
        }
        EstimateEntry entity = new EstimateEntry();
        entity.safeSpeed = jsonObject.optString("safespeed");
        entity.timeCost = jsonObject.optString("timecost");
        return entity;
    }

    /**
     * Maps keys "1" to "9" onto level1 to level9; a missing or empty key leaves its level null.
     * For example, {"1":"100","3":"25"} gives level1 = 100, level3 = 25 and every other level
     * null. A value such as "1.5" makes BigInteger throw, and the catch returns null, discarding
     * any levels already parsed.
     */
    public static LevelEntry parseLevel(JSONObject jsonObject){
        if (jsonObject==null){
            return null;
        }
        try {
            LevelEntry entry = new LevelEntry();
            String temp;
            temp = jsonObject.optString("1");
            if(!TextUtils.isEmpty(temp)){
                entry.level1 = new BigInteger(temp);
            }
            temp = jsonObject.optString("2");
            if(!TextUtils.isEmpty(temp)){
                entry.level2 = new BigInteger(temp);
            }
            temp = jsonObject.optString("3");
            if(!TextUtils.isEmpty(temp)){
                entry.level3 = new BigInteger(temp);
            }
            temp = jsonObject.optString("4");
            if(!TextUtils.isEmpty(temp)){
                entry.level4 = new BigInteger(temp);
            }
            temp = jsonObject.optString("5");
            if(!TextUtils.isEmpty(temp)){
                entry.level5 = new BigInteger(temp);
            }
            temp = jsonObject.optString("6");
            if(!TextUtils.isEmpty(temp)){
                entry.level6 = new BigInteger(temp);
            }
            temp = jsonObject.optString("7");
            if(!TextUtils.isEmpty(temp)){
                entry.level7 = new BigInteger(temp);
            }
            temp = jsonObject.optString("8");
            if(!TextUtils.isEmpty(temp)){
                entry.level8 = new BigInteger(temp);
            }
            temp = jsonObject.optString("9");
            if(!TextUtils.isEmpty(temp)){
                entry.level9 = new BigInteger(temp);
            }
            return entry;
        }catch (Throwable e){

        }
        return null;
    }


    /**
     * Nine optional integer levels, each stored as its decimal string when serialized.
     */
    public static class LevelEntry implements Externalizable{
        public BigInteger level1;
        public BigInteger level2;
        public BigInteger level3;
        public BigInteger level4;
        public BigInteger level5;
        public BigInteger level6;
        public BigInteger level7;
        public BigInteger level8;
        public BigInteger level9;


        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeUTF(LevelEntry.class.getName());
            out.writeInt(1); // 版本号
            String temp;
            // A null level is written as "" and read back as null; other levels use
            // BigInteger.toString, which is decimal, so readExternal can rebuild them with new
            // BigInteger.
            temp = this.level1!=null?this.level1.toString():"";
            out.writeUTF(temp);
            temp = this.level2!=null?this.level2.toString():"";
            out.writeUTF(temp);
            temp = this.level3!=null?this.level3.toString():"";
            out.writeUTF(temp);
            temp = this.level4!=null?this.level4.toString():"";
            out.writeUTF(temp);
            temp = this.level5!=null?this.level5.toString():"";
            out.writeUTF(temp);
            temp = this.level6!=null?this.level6.toString():"";
            out.writeUTF(temp);
            temp = this.level7!=null?this.level7.toString():"";
            out.writeUTF(temp);
            temp = this.level8!=null?this.level8.toString():"";
            out.writeUTF(temp);
            temp = this.level9!=null?this.level9.toString():"";
            out.writeUTF(temp);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            String className = in.readUTF();
            if (!getClass().getName().equals(className)) {
                throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
            }
            int versionCode = in.readInt();
            if (versionCode <= 0) {
                throw new RuntimeException("bad version code from stream: " + versionCode);
            }

            // Levels are read in the order 1 to 9 to match writeExternal. A non-numeric string
            // throws NumberFormatException out of this method, because nothing here catches it.
            String temp = in.readUTF();
            if (!TextUtils.isEmpty(temp)){
                this.level1 = new BigInteger(temp);
            }
            temp = in.readUTF();
            if (!TextUtils.isEmpty(temp)){
                this.level2 = new BigInteger(temp);
            }
            temp = in.readUTF();
            if (!TextUtils.isEmpty(temp)){
                this.level3 = new BigInteger(temp);
            }
            temp = in.readUTF();
            if (!TextUtils.isEmpty(temp)){
                this.level4 = new BigInteger(temp);
            }
            temp = in.readUTF();
            if (!TextUtils.isEmpty(temp)){
                this.level5 = new BigInteger(temp);
            }
            temp = in.readUTF();
            if (!TextUtils.isEmpty(temp)){
                this.level6 = new BigInteger(temp);
            }
            temp = in.readUTF();
            if (!TextUtils.isEmpty(temp)){
                this.level7 = new BigInteger(temp);
            }
            temp = in.readUTF();
            if (!TextUtils.isEmpty(temp)){
                this.level8 = new BigInteger(temp);
            }
            temp = in.readUTF();
            if (!TextUtils.isEmpty(temp)){
                this.level9 = new BigInteger(temp);
            }
        }
    }

    /**
     * Two strings filled by parseEstimate and carried inside WalletFeeBalanceEntry's record.
     */
    public static class EstimateEntry implements Externalizable{
        public String safeSpeed;
        public String timeCost;


        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeUTF(EstimateEntry.class.getName());
            out.writeInt(1); // 版本号
            // Both fields must be non-null, because writeUTF takes no null. parseEstimate sets
            // them with optString, so parsed entries meet this.
            out.writeUTF(this.safeSpeed);
            out.writeUTF(this.timeCost);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            String className = in.readUTF();
            if (!getClass().getName().equals(className)) {
                throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
            }
            int versionCode = in.readInt();
            if (versionCode <= 0) {
                throw new RuntimeException("bad version code from stream: " + versionCode);
            }
            // Read in the same order as written: safeSpeed, then timeCost.
            this.safeSpeed = in.readUTF();
            this.timeCost = in.readUTF();
        }
    }
}
