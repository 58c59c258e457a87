/*
 * Tracks one package download, with its progress counters, status, error code, file path, url and
 * package version, and streams it in the layout the class comment gives.
 */
package com.dalveno.data.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Stream layout: class name, version 2, then packageId, filePath, the counters, url and the package version.
 */
public class StoreDownloadEntry implements Externalizable {

    public String packageId;
    public int downloaded;
    public int total;
    public int status;
    public String filePath;
    public boolean finished = false;
    public int errorCode;
    public String url = "";
    public int version;
    
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String className = in.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }
        // Versions 1 and 2 are readable; a version 1 stream stops after errorCode, leaving url and
        // the version field as the object holds them, "" and 0 for a new instance.
        final int version = in.readInt();
        if (version > 0 && version <= 2) {
            packageId = in.readUTF();
            filePath = in.readUTF();
            downloaded = in.readInt();
            total = in.readInt();
            status = in.readInt();
            finished = in.readBoolean();
            errorCode = in.readInt();
            if (version == 2) {
                url = in.readUTF();
                this.version = in.readInt();
            }
        } else {
            throw new RuntimeException("bad version code from stream: " + version);
        }
        
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName()); // write meta info
        final int version = 2; // version 2 adds url and the package version
        out.writeInt(version);
        // packageId and filePath must be non-null because writeUTF cannot take null; only url is
        // replaced by "" when null.
        out.writeUTF(packageId);
        out.writeUTF(filePath);
        out.writeInt(downloaded);
        out.writeInt(total);
        out.writeInt(status);
        out.writeBoolean(finished);
        out.writeInt(errorCode);
        out.writeUTF(url == null ? "" : url);
        // this.version is the package version, not the stream format version written above.
        out.writeInt(this.version);
    }
}
