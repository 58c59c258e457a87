/*
 * An ArrayList that writes itself to and reads itself from a binary stream, and runs its
 * structural changes through a private lock object. The stream layout is the class name, version 1
 * and the element count. When the count is positive, one type code follows, then each element
 * encoded by ValueSerializer. The single-element add methods refuse null, and readExternal
 * restores elements one at a time through add, so the same check applies to restored elements.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.ValueSerializer;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

// 不保护 element 的访问
public class ArrayListEntry<E> extends ArrayList<E> implements Externalizable {

    /**
     * Shared by the overridden mutators and by both stream methods, so a write sees no add or
     * remove made through those methods while it runs.
     */
    final Object lock = new Object();

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(getClass().getName());
        objectOutput.writeInt(1);

        synchronized (lock) {
            int size = this.size();
            objectOutput.writeInt(size);
            if(0 < size) {
                // The type code comes from the first element alone and is reused for every
                // element, so the list is expected to hold values of one kind. A size of 0 writes
                // no type code.
                int typeCode = ValueSerializer.typeOf(get(0));
                objectOutput.writeInt(typeCode);
                for(E element : this) {
                    ValueSerializer.writeValue(objectOutput, element, typeCode);
                }
            }
        }
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        String className = objectInput.readUTF();
        if(!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }

        int version = objectInput.readInt();
        if(0 >= version) {
            throw new RuntimeException("bad version code from stream: " + version);
        }

        // clear runs before the block below and takes the lock on its own, so the previous
        // contents are dropped even if reading the count then fails.
        this.clear();

        synchronized (lock) {
            int size = objectInput.readInt();
            if(0 < size) {
                int typeCode = objectInput.readInt();
                for (int i = 0; i < size; i++) {
                    // Each element goes through add, so a null returned for an element raises
                    // IllegalStateException and stops the read partway.
                    E element = (E) ValueSerializer.readValue(objectInput, typeCode);
                    this.add(element);
                }
            }
        }
    }

    @Override
    public boolean add(E object) {
        if(object == null){
            throw new IllegalStateException("Not allow add null into list");
        }
        synchronized (lock) {
            return super.add(object);
        }
    }

    /**
     * Inserts at index 0. Java monitors are reentrant, so calling add from inside the synchronized
     * block does not deadlock.
     */
    public void prepend(E object){
        if(object == null){
            throw new IllegalStateException("Not allow add null into list");
        }
        synchronized (lock){
            // An empty list takes the plain append path; for it, add(0, x) would give the same
            // result.
            if(this.isEmpty()){
                this.add(object);
            } else {
                this.add(0, object);
            }
        }
    }

    @Override
    public void add(int i, E object) {
        if(object == null){
            throw new IllegalStateException("Not allow add null into list");
        }
        synchronized (lock) {
            super.add(i, object);
        }
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        synchronized (lock) {
            return super.addAll(collection);
        }
    }

    @Override
    public boolean addAll(int i, Collection<? extends E> collection) {
        synchronized (lock) {
            return super.addAll(i, collection);
        }
    }

    @Override
    public boolean remove(Object object) {
        synchronized (lock) {
            return super.remove(object);
        }
    }

    @Override
    public E remove(int i) {
        synchronized (lock) {
            return super.remove(i);
        }
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        synchronized (lock) {
            return super.removeAll(collection);
        }
    }

    /**
     * removeIf exists only from API level 24 (Build.VERSION_CODES.N); the annotation marks that
     * for the lint check.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean removeIf(Predicate<? super E> filter) {
        synchronized (lock) {
            return super.removeIf(filter);
        }
    }

    @Override
    public void clear() {
        synchronized (lock) {
            super.clear();
        }
    }

}
