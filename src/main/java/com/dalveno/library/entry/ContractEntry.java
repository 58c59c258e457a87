package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Only contractId has a default. name, phone, avatar and email start as null, and writeUTF rejects
 * null, so all of them must be set before writeExternal.
 */
public class ContractEntry implements Externalizable {
    public String contractId = "";
    public String name;
    public String phone;
    public String avatar;
    public String email;



    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(getClass().getName());
        objectOutput.writeInt(1);
        objectOutput.writeUTF(contractId);
        objectOutput.writeUTF(name);
        objectOutput.writeUTF(phone);
        objectOutput.writeUTF(avatar);
        objectOutput.writeUTF(email);
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {

        String className = objectInput.readUTF();
        if (!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }

        // Any positive version is read with the same field layout.
        int version = objectInput.readInt();
        if (0 >= version) {
            throw new RuntimeException("bad version code from stream");
        }

        contractId = objectInput.readUTF();

        name = objectInput.readUTF();
        phone = objectInput.readUTF();
        avatar = objectInput.readUTF();
        email = objectInput.readUTF();

    }

}
