/*
 * A CircularDeque that is saved to and restored from a binary stream with the same layout as
 * ArrayListEntry: class name, version 1, element count, then one type code and each element
 * encoded by ValueSerializer. Every overridden mutator and both stream methods take the one
 * private lock, so a save sees no change made through those methods while it copies the elements.
 * readExternal clears the deque, then refills it through add in saved index order.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.CircularDeque;
import ai.evroza.videochat.ValueSerializer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

// 是对一个 CircularQueue<> 的持久化存储,同时对访问加锁
public class CyclicQueueEntry<E> extends CircularDeque<E> implements Externalizable {

    /**
     * Private here, unlike the package-visible lock in ArrayListEntry, so only this class's own
     * methods synchronise on it.
     */
    private final Object lock = new Object();

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(getClass().getName());
        objectOutput.writeInt(1);

        synchronized (lock) {
            int size = this.size();
            objectOutput.writeInt(size);
            if(0 < size) {
                // The type code is taken from element 0 and used for every element, so the deque
                // is expected to hold one kind of value.
                int typeCode = ValueSerializer.typeOf(get(0));
                objectOutput.writeInt(typeCode);
                // Elements are written by index from 0 to size-1 while the lock is held, so a poll
                // made through this class cannot shift them mid-write.
                for(int i = 0; i < size; i++) {
                    ValueSerializer.writeValue(objectOutput, get(i), typeCode);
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

        // clear takes the lock itself before the block below, so the old contents are gone even if
        // the stream then fails.
        this.clear();

        synchronized (lock) {
            int size = objectInput.readInt();
            if(0 < size) {
                int typeCode = objectInput.readInt();
                for (int i = 0; i < size; i++) {
                    E element = (E) ValueSerializer.readValue(objectInput, typeCode);
                    // add re-enters the same lock, which Java monitors allow.
                    this.add(element);
                }
            }
        }
    }

    @Override
    public void add(E object) {
        synchronized (lock) {
            super.add(object);
        }
    }

    @Override
    public void addFirst(E object) {
        synchronized (lock) {
            super.addFirst(object);
        }
    }

    @Override
    public void addLast(E object) {
        synchronized (lock) {
            super.addLast(object);
        }
    }

    @Override
    public void addAll(E[] objectArray) {
        synchronized (lock) {
            super.addAll(objectArray);
        }
    }

    @Override
    public E removeAt(int i) {
        synchronized (lock) {
            return super.removeAt(i);
        }
    }

    @Override
    public E poll() {
        synchronized (lock) {
            return super.poll();
        }
    }

    @Override
    public E pollFirst() {
        synchronized (lock) {
            return super.pollFirst();
        }
    }

    @Override
    public E pollLast() {
        synchronized (lock) {
            return super.pollLast();
        }
    }

    @Override
    public E set(int i, E element) {
        synchronized (lock) {
            return super.set(i, element);
        }
    }

    @Override
    public void clear() {
        synchronized (lock) {
            super.clear();
        }
    }

    @Override
    public void setItems(E[] objectArray) {
        synchronized (lock) {
            super.setItems(objectArray);
        }
    }

    @Override
    public void swapWith(final CircularDeque<E> otherInstance) {
        // Only this instance's lock is held during the swap; otherInstance is not locked by this
        // method.
        synchronized (lock) {
            super.swapWith(otherInstance);
        }
    }



}
