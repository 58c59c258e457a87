package com.dalveno.library.entry;

import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Appeal or arbitration message for an OTC order, externalized with a class-name header and
 * version code 1.
 */
public class OTCMsgArbitrateEntry implements Externalizable {

    public String arbitrateId; //申诉或仲裁id
    public String arbitrateUserId;
    /**
     * BigInteger holds order numbers of any length without overflow.
     */
    public BigInteger orderNumber; //订单编号
    public String currency; //订单交易法币
    public BigDecimal price; //单价
    public String remark;//备注
    public String imageUrl;//截图
    public String extraInfo; //其他
    public String arbitrateStatus;
    public String ownerName;
    public String evidence;

    public OTCMsgArbitrateEntry() {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1);
        out.writeUTF(arbitrateId == null ? "" : arbitrateId);
        out.writeUTF(arbitrateUserId == null ? "" : arbitrateUserId);
        // Null values are written as "". Strings read back as "", while orderNumber and price stay
        // null because empty text is not parsed.
        out.writeUTF(orderNumber == null ? "" : orderNumber.toString());
        out.writeUTF(currency == null ? "" : currency);
        out.writeUTF(price == null ? "" : price.toString());
        out.writeUTF(remark == null ? "" : remark);
        out.writeUTF(imageUrl == null ? "" : imageUrl);
        out.writeUTF(extraInfo == null ? "" : extraInfo);
        out.writeUTF(arbitrateStatus == null ? "" : arbitrateStatus);
        out.writeUTF(ownerName == null ? "" : ownerName);
        out.writeUTF(evidence == null ? "" : evidence);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String name = in.readUTF();
        String clazz = getClass().getName();
        if (!clazz.equals(name)) {
            throw new ClassNotFoundException("expect: " + clazz + ", got: " + name);
        }
        int version = in.readInt();
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream: " + version);
        }
        arbitrateId = in.readUTF();
        arbitrateUserId = in.readUTF();
        try {
            // Reading before parsing keeps the stream aligned. A value that fails to parse is
            // logged, and the field keeps its previous value.
            String temp = in.readUTF();
            if (!TextUtils.isEmpty(temp)) {
                orderNumber = new BigInteger(temp);
            }
        } catch (Throwable e) {
            logError(e);
        }
        currency = in.readUTF();
        try {
            String temp = in.readUTF();
            if (!TextUtils.isEmpty(temp)) {
                // BigDecimal keeps the written scale, so "12.30" reads back with scale 2.
                price = new BigDecimal(temp);
            }
        } catch (Throwable e) {
            logError(e);
        }
        remark = in.readUTF();
        imageUrl = in.readUTF();
        extraInfo = in.readUTF();
        arbitrateStatus = in.readUTF();
        ownerName = in.readUTF();
        evidence = in.readUTF();
    }

    private static void logError(Throwable e) {
        if (DebugFlags.enabled) {
            e.printStackTrace();
            FileLogger.info("[YEE_WALLET] " + e);
        }
    }
}
