/*
 * Describes which token symbols, payment methods and currencies OTC trading supports, and which
 * payment methods each currency allows. fromJson builds it from server JSON with every collection
 * non-null. writeExternal and readExternal move it through a versioned stream as four
 * length-prefixed sections in fixed order: currency keys, symbols, payment methods, then the
 * currency-to-payments map. The map is a LinkedHashMap, so its entries are written and rebuilt in
 * insertion order.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OTCSupportCurrencyEntry implements Externalizable {
    private static final String JKEY_SYMBOLS = "symbols";
    private static final String JKEY_PAYMENT = "payment";
    private static final String JKEY_CURRENCIES = "currencies";
    public List<String> currencyKeys;// CNY, USD
    public List<String> symbols;// ZT, ETH
    public List<String> paymentMethods;// alipay, bank etc.
    /**
     * After a stream read or fromJson, every value in the map is a list, possibly empty, never
     * null.
     */
    public LinkedHashMap<String, List<String>> currencyPayments;// currency :[alipay, bank]
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        int verCode = 1;
        out.writeInt(verCode);
        // content region
        int tmp = 0;
        // A null list writes count 0 and no elements.
        tmp = currencyKeys == null ? 0 : currencyKeys.size();
        out.writeInt(tmp);
        for (int i = 0; i < tmp; i++) {
            out.writeUTF(currencyKeys.get(i));
        }
        tmp = symbols == null ? 0 : symbols.size();
        out.writeInt(tmp);
        for (int i = 0; i < tmp; i++) {
            out.writeUTF(symbols.get(i));
        }
        tmp = paymentMethods == null ? 0 : paymentMethods.size();
        out.writeInt(tmp);
        for (int i = 0; i < tmp; i++) {
            out.writeUTF(paymentMethods.get(i));
        }
        tmp = currencyPayments == null ? 0 : currencyPayments.size();
        out.writeInt(tmp);
        if (currencyPayments != null) {
            // Each map entry is written as the currency key, the value count, then the values; a
            // null value list writes count 0.
            Iterator<Map.Entry<String, List<String>>> iter = currencyPayments.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<String, List<String>> entry = iter.next();
                String currency = entry.getKey();
                List<String> payments = entry.getValue();
                out.writeUTF(currency);
                int inTmp = payments == null ? 0 : payments.size();
                out.writeInt(inTmp);
                for (int j = 0; j < inTmp; j++) {
                    out.writeUTF(payments.get(j));
                }
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        String clsName = in.readUTF();
        if (!this.getClass().getName().equals(clsName)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + clsName);
        }
        
        int readVerCode = in.readInt();
        // Any positive version is accepted.
        if (readVerCode <= 0) {
            throw new RuntimeException("bad version code from stream: " + readVerCode);
        }
        
        int tmp = 0;
        tmp = in.readInt();
        // Each list is created only for a positive count, so an empty section leaves a fresh
        // instance's field null, while fromJson always sets empty lists; code reading either
        // source must handle both.
        if (tmp > 0) {
            currencyKeys = new ArrayList<String>();
        }
        for (int i = 0; i < tmp; i++) {
            String ele = in.readUTF();
            currencyKeys.add(ele);
        }
        tmp = in.readInt();
        if (tmp > 0) {
            symbols = new ArrayList<String>();
        }
        for (int i = 0; i < tmp; i++) {
            String ele = in.readUTF();
            symbols.add(ele);
        }
        tmp = in.readInt();
        if (tmp > 0) {
            paymentMethods = new ArrayList<String>();
        }
        for (int i = 0; i < tmp; i++) {
            String ele = in.readUTF();
            paymentMethods.add(ele);
        }
        tmp = in.readInt();
        if (tmp > 0) {
            currencyPayments = new LinkedHashMap<String, List<String>>();
        }
        for (int i = 0; i < tmp; i++) {
            String ele = in.readUTF();
            // Every key gets a list, empty when its stored count is 0.
            List<String> eleVal = new ArrayList<String>();
            int inTmp = in.readInt();
            if (inTmp > 0) {
                for (int j = 0; j < inTmp; j++) {
                    eleVal.add(in.readUTF());
                }
            }
            // put on a duplicate key replaces the earlier list but keeps the key's original
            // position.
            currencyPayments.put(ele, eleVal);
        }
    }
    
    public static OTCSupportCurrencyEntry fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        // Any throwable during parsing is logged with its message and makes the whole result null.
        try {
            OTCSupportCurrencyEntry entry = new OTCSupportCurrencyEntry();
            JSONArray symbols = json.optJSONArray(JKEY_SYMBOLS);
            JSONArray paymentsList = json.optJSONArray(JKEY_PAYMENT);
            JSONObject currencies = json.optJSONObject(JKEY_CURRENCIES);
            entry.symbols = new ArrayList<String>();
            entry.currencyKeys = new ArrayList<String>();
            entry.paymentMethods = new ArrayList<String>();
            entry.currencyPayments = new LinkedHashMap<String, List<String>>();
            if (symbols != null) {
                for (int i = 0; i < symbols.length(); i++) {
                    String sym = symbols.optString(i);
                    // Empty strings are dropped from symbols and payment methods, so list sizes
                    // can be smaller than the array lengths.
                    if (!TextUtils.isEmpty(sym)) {
                        entry.symbols.add(sym);
                    }
                }
            }
            if (paymentsList != null) {
                for (int i = 0; i < paymentsList.length(); i++) {
                    String tag = paymentsList.optString(i);
                    if (!TextUtils.isEmpty(tag)) {
                        entry.paymentMethods.add(tag);
                    }
                }
            }
            if (currencies != null) {
            	Iterator keys =  currencies.keys();  
            	while(keys.hasNext()) {  
            	   String key = keys.next().toString();
            	   // An empty key is left out of currencyKeys but still gets a map entry below if
            	   // its value is an array.
            	   if (!TextUtils.isEmpty(key)) {
            	        entry.currencyKeys.add(key);
            	   }
            	   Object value = currencies.get(key);
            	   // Keys whose value is not an array stay in currencyKeys without a map entry;
            	   // for example {"CNY":["bank"],"USD":"x"} gives currencyKeys [CNY, USD] but a
            	   // map holding only CNY.
            	   if (value instanceof JSONArray) {
            	       List<String> pments = new ArrayList<String>();
            	       JSONArray pmentsTmp = (JSONArray)value;
            	       for (int j = 0; j < pmentsTmp.length(); j++) {
                           String tag = pmentsTmp.optString(j);
                           if (!TextUtils.isEmpty(tag)) {
                               pments.add(tag);
                           }
            	       }
            	       entry.currencyPayments.put(key, pments);
            	   }
            	}
            }
            return entry;
        } catch (Throwable e) {
            FileLogger.info("YEE_WALLET" + e.getMessage());
            return null;
        }
    }
}
