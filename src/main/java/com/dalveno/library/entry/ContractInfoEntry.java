/*
 * Holds a user's contract statistics: contract count, lost arbitration count, real name and
 * certified level. They are taken from the "profile" object of a JSON body and stored as a binary
 * stream of class name, version 1, two ints and two strings. fromJson returns null instead of
 * throwing when the input cannot be used.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class ContractInfoEntry implements Externalizable {
    public int contractCount;
    public int lostArbitrationCount;
    public String realName;
    public String certifiedLevel;

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(getClass().getName());
        objectOutput.writeInt(1);

        objectOutput.writeInt(contractCount);
        objectOutput.writeInt(lostArbitrationCount);
        // realName and certifiedLevel have no default, so an instance not filled by fromJson must
        // set both before writing, because writeUTF rejects null.
        objectOutput.writeUTF(realName);
        objectOutput.writeUTF(certifiedLevel);
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        String className = objectInput.readUTF();
        if (!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }

        int version = objectInput.readInt();
        if (0 >= version) {
            throw new RuntimeException("bad version code from stream: " + version);
        }

        contractCount = objectInput.readInt();
        lostArbitrationCount = objectInput.readInt();
        realName = objectInput.readUTF();
        certifiedLevel = objectInput.readUTF();
    }

    public static ContractInfoEntry fromJson(JSONObject body){
        ContractInfoEntry contractInfoEntry = null;
        try{
            // A null body, or one with no keys, returns null at once.
            if (body == null || body.length() <= 0){
                return null;
            }
            // If "profile" is missing, profile is null and the next line throws. The catch below
            // turns that into a logged null result, so {"x":1} gives null.
            JSONObject profile = body.optJSONObject("profile");
            contractInfoEntry = new ContractInfoEntry();
            // Missing counts read as 0 and missing strings as "", so fromJson never leaves
            // realName or certifiedLevel null.
            contractInfoEntry.contractCount = profile.optInt("historicalContractCount");
            contractInfoEntry.lostArbitrationCount = profile.optInt("historicalLostArbitrationCount") ;
            contractInfoEntry.realName = profile.optString("realName");
            contractInfoEntry.certifiedLevel = profile.optString("certifiedLevel");
        }catch (Throwable th){
            FileLogger.info("[YEE_WALLET] parseUserInfo exception:" + th.getMessage());
            contractInfoEntry = null;
        }
        return contractInfoEntry;
    }
}
