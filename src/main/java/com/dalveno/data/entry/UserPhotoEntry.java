/*
 * Holds one photo's position, url and md5 and streams just those three values with no class name
 * or version, relying on an enclosing stream such as UserPhotoListEntry's for the header.
 */
package com.dalveno.data.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Comparator;

public class UserPhotoEntry implements Externalizable {
    public int order;
    public String url;
    public String md5;

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        this.order = in.readInt();
        this.url = in.readUTF();
        this.md5 = in.readUTF();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(order);
        out.writeUTF(url);
        out.writeUTF(md5);
    }
    
    static class IdComparator implements Comparator {
        @Override
        public int compare(Object a, Object b) {
            return compareById((UserPhotoEntry) a, (UserPhotoEntry) b);
        }

        /**
         * Returns 1 when a's order is greater and -1 otherwise, equal orders included, so sorting
         * yields ascending order; orders 3 and 1 give 1.
         */
        public int compareById(UserPhotoEntry a, UserPhotoEntry b) {
            if (a.order > b.order) {
                return 1;
            } else {
                return -1;
            }
        }
    }
}
