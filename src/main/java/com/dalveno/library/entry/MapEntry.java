/*
 * Holds string properties in insertion order and saves them through Externalizable. The stream is
 * the class name, version 1, the pair count, then each key and its value. readExternal checks the
 * name and a positive version and then puts each pair into the map.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.LinkedHashMap;

public class MapEntry implements Externalizable {

    public final LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();

    public MapEntry() {
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        String className = objectInput.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }

        // check version
        int versionCode = objectInput.readInt();
        if (versionCode <= 0) {
            throw new RuntimeException("bad version code from stream: " + versionCode);
        }

        // The map is not cleared first, so reading into a used entry merges the two, and a key
        // read again overwrites the earlier value.
        synchronized (properties) {
            int len = objectInput.readInt();
            for (int i = 0; i < len; i++) {
                String key;
                String val;
                try {
                    key = objectInput.readUTF();
                    val = objectInput.readUTF();
                } catch (IOException exception) {
                    throw exception;
                }
                properties.put(key, val);
            }

        }

    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(this.getClass().getName());
        objectOutput.writeInt(1);

        synchronized (properties) {
            // Dropping empty and null keys before taking the size keeps the count equal to the
            // number of pairs written after it.
            properties.remove("");
            properties.remove(null);

            objectOutput.writeInt(properties.size());
            for (String key : properties.keySet()) {
                objectOutput.writeUTF(key);
                objectOutput.writeUTF(properties.get(key));
            }
        }
    }
}
