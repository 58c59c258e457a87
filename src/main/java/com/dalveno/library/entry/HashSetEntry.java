/*
 * A HashSet that serializes itself through ValueSerializer and guards its add and remove methods
 * with a private lock object. The stream holds the class name, version 1 and the element count.
 * Only when the count is positive, it then holds one type code taken from the first element,
 * followed by every element encoded with that code. readExternal mirrors this: it clears the set
 * and reads the code only for a positive count, so an empty set round-trips as the count alone.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.ValueSerializer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.HashSet;

public class HashSetEntry<E> extends HashSet<E> implements Externalizable {

    /**
     * Taken by the overridden add, addAll, remove, removeAll and clear and by both stream methods;
     * contains, size and iteration run without it.
     */
    final Object lock = new Object();

    @Override public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(this.getClass().getName());
        objectOutput.writeInt(1);
        synchronized (lock) {
            int size = this.size();
            objectOutput.writeInt(size);
            if (size > 0) {
                int type = -1;
                for (E e : this) {
                    try {
                        if (type == -1) {
                            // The code from the first element is reused for the rest, so all
                            // elements should share one type.
                            type = ValueSerializer.typeOf(e);
                            objectOutput.writeInt(type);
                        }
                        ValueSerializer.writeValue(objectOutput, e, type);
                    } catch (IOException exception) {
                        throw exception;
                    }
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

        this.clear();
        synchronized (lock) {
            int size = objectInput.readInt();
            if (size > 0) {
                int type = objectInput.readInt();
                for (int i = 0; i < size; i++) {
                    E e;
                    try {
                        e = (E) ValueSerializer.readValue(objectInput, type);
                    } catch (IOException exception) {
                        throw exception;
                    }
                    this.add(e);
                }
            }
        }
    }

    /**
     * Unlike HashMapEntry, the set neither rejects nulls nor strips empty strings before writing.
     */
    @Override
    public boolean add(E e) {
        synchronized (lock) {
            return super.add(e);
        }
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        synchronized (lock) {
            return super.addAll(collection);
        }
    }

    @Override
    public boolean remove(Object o) {
        synchronized (lock) {
            return super.remove(o);
        }
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        synchronized (lock) {
            return super.removeAll(collection);
        }
    }

    @Override
    public void clear() {
        synchronized (lock) {
            super.clear();
        }
    }
}
