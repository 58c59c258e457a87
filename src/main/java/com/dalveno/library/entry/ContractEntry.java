/*
 * Carries a contract message with its type, token, amount and symbol, all as strings. It is stored
 * as a binary stream of class name, version 1, then the five strings; amount is kept as text, not
 * as a number.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Only message has a default. type, token, amount and symbol start as null, and writeUTF rejects
 * null, so all of them must be set before writeExternal.
 */
public class ContractEntry implements Externalizable {
    public String message = "";
    public String type;
    public String token;
    public String amount;
    public String symbol;



    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(getClass().getName());
        objectOutput.writeInt(1);
        // message is written first and read first; the other four follow in the order type, token,
        // amount, symbol on both sides.
        objectOutput.writeUTF(message);
        objectOutput.writeUTF(type);
        objectOutput.writeUTF(token);
        objectOutput.writeUTF(amount);
        objectOutput.writeUTF(symbol);
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {

        String className = objectInput.readUTF();
        if (!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }

        int version = objectInput.readInt();
        // Any positive version is accepted and read with this five-string layout.
        if (0 >= version) {
            throw new RuntimeException("bad version code from stream");
        }

        message = objectInput.readUTF();

        type = objectInput.readUTF();
        token = objectInput.readUTF();
        amount = objectInput.readUTF();
        symbol = objectInput.readUTF();

    }

}
