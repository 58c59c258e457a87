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
 * Serialized as a class-name header, a positive version int, then the fields in writeExternal
 * order. Every String field must be non-null before writing, because writeUTF rejects null.
 */
public class OtcContractEntry implements Externalizable {

    /**
     * 合约地址
     */
    public String contractAddress;
    /**
     * 令牌简称
     */
    public String tokenSymbol;
    /**
     * 令牌全称
     */
    public String tokenName;
    /**
     * 数量
     */
    public BigInteger amountValue;
    /**
     * 币种符号
     */
    public String currency;
    /**
     * 结算类型
     */
    public String settlementType;
    /**
     * 支付方式
     */
    public String paymentMethod;
    /**
     *  用户的备注
     */
    public String remark;
    /**
     *  单价
     */
    public BigDecimal priceValue;
    /**
     * 交易对方
     */
    public String counterpartyName;
    /**
     * 卖方账户地址
     */
    public String sellerAddress;
    /**
     * 买方账户地址
     */
    public String buyerAddress;
    /**
     * 合约状态
     */
    public String contractStatus;
    /**
     * 其他信息
     */
    public String extraInfo;
    /**
     * 创建时间
     */
    public long createTime;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        final Class<?> clazz = getClass();
        out.writeUTF(clazz.getName());
        // Readers accept any positive version and read the same layout, so a new field needs a
        // version bump and a version check on read.
        final int version = 1;
        out.writeInt(version);
        // The write order differs from the declaration order. readExternal must mirror this
        // sequence exactly.
        out.writeUTF(contractAddress);
        out.writeUTF(tokenSymbol);
        out.writeUTF(tokenName);
        out.writeLong(createTime);
        out.writeUTF(sellerAddress);
        out.writeUTF(buyerAddress);
        out.writeUTF(counterpartyName);
        out.writeUTF(contractStatus);
        out.writeUTF(remark);
        out.writeUTF(paymentMethod);
        out.writeUTF(settlementType);
        out.writeUTF(currency);
        // The big numbers travel as decimal text, with "" standing for null. For example, 1500 is
        // written as "1500".
        out.writeUTF(amountValue == null ? "" : amountValue.toString());
        out.writeUTF(priceValue == null ? "" : priceValue.toString());
        out.writeUTF(extraInfo);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        final Class<?> clazz = getClass();
        String className = in.readUTF();
        if (! clazz.getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + clazz.getName() + ", got: " + className);
        }
        final int version = in.readInt();
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream");
        }
        contractAddress = in.readUTF();
        tokenSymbol = in.readUTF();
        tokenName = in.readUTF();
        createTime = in.readLong();
        sellerAddress = in.readUTF();
        buyerAddress = in.readUTF();
        counterpartyName = in.readUTF();
        contractStatus = in.readUTF();
        remark = in.readUTF();
        paymentMethod = in.readUTF();
        settlementType = in.readUTF();
        currency = in.readUTF();
        String tmp;
        // When the text is empty, the field keeps its current value, which is null on a fresh
        // instance.
        tmp = in.readUTF();
        if (!TextUtils.isEmpty(tmp)) {
            try {
                amountValue = new BigInteger(tmp);
            } catch (Throwable throwable) {
                logError(throwable);
            }
        }
        tmp = in.readUTF();
        if (!TextUtils.isEmpty(tmp)) {
            try {
                priceValue = new BigDecimal(tmp);
            } catch (Throwable throwable) {
                logError(throwable);
            }
        }

        extraInfo = in.readUTF();
    }

    private static void logError(Throwable throwable) {
        if (DebugFlags.enabled) {
            FileLogger.info("[YEE_WALLET] " + throwable.getMessage());
        }
    }
}
