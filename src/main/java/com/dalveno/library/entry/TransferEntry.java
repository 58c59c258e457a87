/*
 * Carries the details of a transfer message and writes them to a binary stream as the class name,
 * version 1, then message, type, token, currency and amount. readExternal checks the name and
 * version and reads the five strings back in that same order.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TransferEntry implements Externalizable {
    /**
     * Only message starts non-null. The other fields must be set before writeExternal, because
     * writeUTF does not accept null.
     */
    public String message = "";
    public String type;
    public String token;
    public String currency;
    public String amount;


    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1);
        out.writeUTF(message);
        out.writeUTF(type);
        out.writeUTF(token);
        out.writeUTF(currency);
        out.writeUTF(amount);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String className = in.readUTF();
        if(!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() +
                    ", got: " + className);
        }

        // Any positive version is accepted and read with the single five-string layout.
        int version = in.readInt();
        if(version <= 0) {
            throw new RuntimeException("bad version code from stream");
        }

        // Fields are read back in exactly the order writeExternal wrote them; reordering either
        // side shifts every value into the wrong field.
        message = in.readUTF();
        type = in.readUTF();
        token = in.readUTF();
        currency = in.readUTF();
        amount = in.readUTF();
    }
}
