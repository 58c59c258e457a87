/*
 * Holds a total count and a list of WalletContractEntry items. parseContracts builds it from a
 * JSON object, and writeExternal/readExternal save and restore it through Java Externalizable. The
 * record is the class name, version 1, totalCount, the list length, and then each element's own
 * record written by WalletContractEntry.writeExternal. readExternal must read these in the same
 * order.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletContractsEntry implements Externalizable{
    public int totalCount; // 总个数
    public List<WalletContractEntry> contracts;


    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1); // 版本号
        out.writeInt(this.totalCount);
        // A null list is written as length 0, the same as an empty list.
        int len = this.contracts == null ? 0 : this.contracts.size();
        out.writeInt(len);
        for (int i =0 ;i<len; i++){
            this.contracts.get(i).writeExternal(out);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String className = in.readUTF();
        // A stream holding another class's record fails here, before any field is read.
        if (!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }
        int versionCode = in.readInt();
        // Any positive version is accepted, and the value is not used after this check.
        if (versionCode <= 0) {
            throw new RuntimeException("bad version code from stream: " + versionCode);
        }
        this.totalCount = in.readInt();
        int len = in.readInt();
        // When the length is 0, contracts is not assigned, so a fresh object keeps a null list
        // rather than an empty one.
        if (len>0) {
            this.contracts = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                WalletContractEntry entry = new WalletContractEntry();
                entry.readExternal(in);
                this.contracts.add(entry);
            }
        }
    }

    public static WalletContractsEntry parseContracts(JSONObject jsonObject){
        // An empty JSON object returns null, not an entry with a zero count.
        if (jsonObject==null||jsonObject.length()<=0){
            return null;
        }
        try {
            WalletContractsEntry result = new WalletContractsEntry();
            result.totalCount = jsonObject.optInt("totalCount");
            JSONArray list = jsonObject.optJSONArray("list");
            // With no "list" array, or an empty one, the result keeps the parsed totalCount and a
            // null contracts list.
            if (list==null||list.length()<=0){
                return result;
            }
            result.contracts = new ArrayList<>();
            for (int i = 0 ;i<list.length(); i++){
                WalletContractEntry temp = WalletContractEntry.fromJson(list.optJSONObject(i));
                // Elements for which fromJson returns null are dropped, so contracts.size() can be
                // smaller than the array length and is never tied to totalCount.
                if (temp!=null) {
                    result.contracts.add(temp);
                }
            }
            return result;
        }catch (Throwable e){
            FileLogger.info("[YEE_WALLET] parseContractsInfo exception:"+e.getMessage());
        }
        return null;
    }

}
