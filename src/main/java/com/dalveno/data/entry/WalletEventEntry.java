/*
 * Holds a set of event name strings, with duplicates dropped by the CopyOnWriteArraySet, and
 * streams it as the class name, version 1, a count and the names.
 */
package com.dalveno.data.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.CopyOnWriteArraySet;

public class WalletEventEntry implements Externalizable {
    
    public CopyOnWriteArraySet<String> eventNames = new CopyOnWriteArraySet<String>();
    
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String className = in.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }
        final int version = in.readInt();
        if (version > 0 && version <= 1) {
            int size = in.readInt();
            // A count of zero or less leaves the set as it is; otherwise a null set is recreated
            // first, and the names are added to whatever it already holds.
            if (size > 0) {
                if (eventNames == null) {
                    eventNames = new CopyOnWriteArraySet<String>();
                }
                for (int i = 0; i < size; i++) {
                    String name = in.readUTF();
                    eventNames.add(name);
                }
            }
        } else {
            throw new RuntimeException("bad version code from stream: " + version);
        }
        
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        final int version = 1;
        out.writeInt(version);
        // A null set is written as a count of 0 with no names, which readExternal reads back as an
        // empty set for a new instance.
        int size = (eventNames == null ? 0 : eventNames.size());
        out.writeInt(size);
        if (size > 0) {
            for (String name : eventNames) {
                out.writeUTF(name);
            }
        }
    }

}
