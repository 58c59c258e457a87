/*
 * Holds a place as an address, a name and a latitude and longitude pair, and saves it through
 * Externalizable. The stream is the class name, version 1, the two strings, then the two doubles.
 * readExternal rejects a different class name or a non-positive version and reads the fields back
 * in the same order.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class LocationEntry implements Externalizable {

    public String address = "";
    public String name = "";
    public double latitude;
    public double longitude;

    public LocationEntry() {
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(this.getClass().getName());
        objectOutput.writeInt(1);

        try {
            objectOutput.writeUTF(address);
            objectOutput.writeUTF(name);
            objectOutput.writeDouble(latitude);
            objectOutput.writeDouble(longitude);
        } catch (IOException exception) {
            throw exception;
        }
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        String className = objectInput.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }

        int versionCode = objectInput.readInt();
        // Any positive version is read with this one layout, so the field order in both methods
        // must match.
        if (versionCode <= 0) {
            throw new RuntimeException("bad version code from stream");
        }
        try {
            this.address = objectInput.readUTF();
            this.name = objectInput.readUTF();
            this.latitude = objectInput.readDouble();
            this.longitude = objectInput.readDouble();
        } catch (IOException exception) {
            throw exception;
        }
    }
}
