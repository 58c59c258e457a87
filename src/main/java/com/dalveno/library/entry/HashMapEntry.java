/*
 * A HashMap that can be written to and read from an object stream through ValueSerializer, with
 * its mutators guarded by a private lock object. The stream holds the class name, version 1 and
 * the entry count. Next come a key type code and a value type code taken from the first entry, and
 * then every key and value encoded with those two codes. Because the codes come from one entry,
 * all keys should share one type and all values another. Only the overridden mutators and the two
 * externalization methods take the lock; get, size and iteration do not.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.ValueSerializer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

public class HashMapEntry<K, V> extends HashMap<K, V> implements Externalizable {

    final Object lock = new Object();

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(this.getClass().getName());
        objectOutput.writeInt(1);
        // Empty-string and null keys are dropped before the count is taken, so they never reach
        // the stream.
        this.remove("");
        this.remove(null);
        synchronized (lock) {
            int size = this.size();
            objectOutput.writeInt(size);
            int keyType = -1;
            int valueType = -1;
            for (K k : this.keySet()) {
                V v = this.get(k);
                try {
                    // The codes are written just before the first pair. readExternal uses the same
                    // -1 test, so the two stay in step, and an empty map writes no codes at all.
                    if (keyType == -1 || valueType == -1) {
                        keyType = ValueSerializer.typeOf(k);
                        valueType = ValueSerializer.typeOf(v);
                        objectOutput.writeInt(keyType);
                        objectOutput.writeInt(valueType);
                    }
                    ValueSerializer.writeValue(objectOutput, k, keyType);
                    ValueSerializer.writeValue(objectOutput, v, valueType);
                } catch (IOException exception) {
                    throw exception;
                }
            }

        }
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {

        String className = objectInput.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }

        int versionCode = objectInput.readInt();
        if (versionCode <= 0) {
            throw new RuntimeException("bad version code from stream: " + versionCode);
        }

        // Existing entries are discarded, so the map ends up holding exactly what the stream
        // holds.
        this.clear();
        synchronized (lock) {
            int size = objectInput.readInt();
            int keyType = -1;
            int valueType = -1;
            for (int i = 0; i < size; i++) {
                K k;
                V v;
                try {
                    if (keyType == -1 || valueType == -1) {
                        keyType = objectInput.readInt();
                        valueType = objectInput.readInt();
                    }
                    k = (K) ValueSerializer.readValue(objectInput, keyType);
                    v = (V) ValueSerializer.readValue(objectInput, valueType);
                } catch (IOException exception) {
                    throw exception;
                }
                // This goes through the overridden put, so a null key or value coming out of
                // ValueSerializer throws IllegalStateException part way through the read.
                this.put(k, v);
            }

        }
    }

    @Override
    public V put(K k, V v) {
        // Null keys and values are refused, unlike in a plain HashMap.
        if (k == null || v == null) {
            throw new IllegalStateException("Not allow put null key or value " + "[key=" + k + ",value=" + v + "]");
        }
        synchronized (lock) {
            return super.put(k, v);
        }
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        synchronized (lock) {
            super.putAll(map);
        }
    }

    @Override
    public boolean remove(Object o, Object o2) {
        synchronized (lock) {
            return super.remove(o, o2);
        }
    }

    @Override
    public V remove(Object o) {
        synchronized (lock) {
            return super.remove(o);
        }
    }

    @Override
    public void clear() {
        synchronized (lock) {
            super.clear();
        }
    }
}
