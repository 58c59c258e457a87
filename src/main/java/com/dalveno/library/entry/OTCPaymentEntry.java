/*
 * Describes one payment method and converts it from JSON and to and from a binary stream. fromJson
 * routes the JSON "account" and "address" values to different fields depending on paymentType. The
 * stream form writes every field in a fixed order after a class-name and version header, and
 * readExternal accepts only version 1.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class OTCPaymentEntry implements Externalizable {

    public long paymentId;
    public String paymentType;
    /**
     * The three legacy fields are never set by fromJson; they only pass through the stream.
     */
    @Deprecated public String legacyValue;
    @Deprecated public int legacyCode;
    @Deprecated public int legacyFlag;
    public String paymentName;
    // extra values
    public String account;
    public String qrCode;
    public String bankAccount;
    public String bankName;
    public String bankAddress;
    public String remittanceAddress;
    /**
     * fromJson never fills this array; it is carried only through the stream.
     */
    public String[] extraValues;


    public OTCPaymentEntry() {

    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String clsName = in.readUTF();
        if (!this.getClass().getName().equals(clsName)) {
            throw new ClassNotFoundException("expect: " + (this.getClass().getName()) + ", got: "
                    + clsName);
        }

        int verCode = in.readInt();
        // Only version 1 is accepted, unlike the other entries, which accept any positive version.
        if (verCode <= 0 || verCode > 1) {
            throw new RuntimeException("bad version code from stream: " + verCode);
        }

        this.paymentId = in.readLong();
        this.paymentType = in.readUTF();
        this.legacyValue = in.readUTF();
        this.legacyCode = in.readInt();
        this.legacyFlag = in.readInt();

        this.paymentName = in.readUTF();
        //! extra-values
        this.account = in.readUTF();
        this.qrCode = in.readUTF();
        this.bankAccount = in.readUTF();
        this.bankName = in.readUTF();
        this.bankAddress = in.readUTF();
        this.remittanceAddress = in.readUTF();

        // The array is allocated with length count on the first pass of the loop, so a count of 0
        // leaves extraValues null.
        int count = in.readInt();
        for (int i = 0; i < count; ++i) {
            if (null == extraValues) {
                extraValues = new String[count];
            }
            extraValues[i] = in.readUTF();
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        out.writeInt(1);

        out.writeLong(this.paymentId);
        out.writeUTF(null == paymentType ? "" : paymentType);
        out.writeUTF(null == legacyValue ? "" : legacyValue);

        out.writeInt(this.legacyCode);
        out.writeInt(this.legacyFlag);

        out.writeUTF(null == this.paymentName ? "" : this.paymentName);
        //! extra-values
        out.writeUTF(null == this.account ? "" : this.account);
        out.writeUTF(null == this.qrCode ? "" : this.qrCode);
        out.writeUTF(null == this.bankAccount ? "" : this.bankAccount);
        out.writeUTF(null == this.bankName ? "" : this.bankName);
        out.writeUTF(null == this.bankAddress ? "" : this.bankAddress);
        out.writeUTF(null == this.remittanceAddress ? "" : this.remittanceAddress);

        // A null array and an empty array are both written as count 0 and read back as null.
        int count = (null == extraValues || extraValues.length <= 0 ? 0 : extraValues.length);
        out.writeInt(count);
        if (count > 0) {
            for (String s : this.extraValues) {
                out.writeUTF(s);
            }
        }
    }

    public static OTCPaymentEntry fromJson(JSONObject json) {
        if (null == json) {
            return null;
        }

        OTCPaymentEntry entry = new OTCPaymentEntry();
        // The JSON key "id" maps to paymentId, which is 0 when the key is missing.
        entry.paymentId = json.optLong("id");
        entry.paymentType = json.optString("paymentType");
        // payment name
        entry.paymentName = json.optString("name");
        //! extra-fields
        if ("BANK".equals(entry.paymentType)) {
            entry.bankAccount = json.optString("account");
        }
        entry.account = json.optString("account");
        entry.qrCode = json.optString("qrcode");
        entry.bankName = json.optString("bankName");
        // "address" goes to bankAddress for BANK, to remittanceAddress for WU or SWIFT, and is
        // dropped for any other type.
        if ("BANK".equals(entry.paymentType)) {
            entry.bankAddress = json.optString("address");
        } else if ("WU".equals(entry.paymentType) || "SWIFT".equals(entry.paymentType)) {
            entry.remittanceAddress = json.optString("address");
        }
        return entry;
    }
}
