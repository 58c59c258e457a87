/*
 * Holds a file message's name, url, size, id, origin flag and path. writeExternal stores them
 * behind a class-name and version header, and readExternal checks that header before reading the
 * fields back in the same order. copy makes a field-by-field duplicate.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class FileMessageMetaEntry implements Externalizable {

  public String  filename             = "";
  public String  url                  = "";
  public long    size                 = 0;
  public String  fid                  = "";
  public boolean origin               = false;
  public String  path                 = "";


    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        // The class name leads the record so readExternal can refuse a stream written for another
        // type.
        objectOutput.writeUTF(getClass().getName());
        objectOutput.writeInt(1);
        objectOutput.writeUTF(filename);
        objectOutput.writeUTF(url);
        objectOutput.writeLong(size);
        objectOutput.writeUTF(fid);
        objectOutput.writeBoolean(origin);
        objectOutput.writeUTF(path);
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        String className = objectInput.readUTF();
        // A mismatched name throws ClassNotFoundException before any field is changed.
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }

        int version = objectInput.readInt();
        // Any version of 1 or more is read with the same six fields.
        if (version < 1) {
            throw new RuntimeException("bad version code from stream");
        }

        filename = objectInput.readUTF();
        url = objectInput.readUTF();
        size = objectInput.readLong();
        fid = objectInput.readUTF();
        origin = objectInput.readBoolean();
        path = objectInput.readUTF();

    }

    @Override
    public String toString() {
        return "FileMessageMetaEntry{" +
                "filename='" + filename + '\'' +
                ", url='" + url + '\'' +
                ", size=" + size +
                ", fid='" + fid + '\'' +
                ", origin=" + origin +
                ", path='" + path + '\'' +
                '}';
    }


    /**
     * Assigns each of the six fields from meta to a new instance. The strings are shared, which is
     * harmless because Java strings are immutable.
     */
    public static FileMessageMetaEntry copy(FileMessageMetaEntry meta){
        FileMessageMetaEntry copy = new FileMessageMetaEntry();
        copy.path = meta.path;
        copy.origin = meta.origin;
        copy.filename = meta.filename;
        copy.fid = meta.fid;
        copy.size = meta.size;
        copy.url = meta.url;

        return  copy;
    }
}
