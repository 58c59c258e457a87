/*
 * A menu entry holding a URL and two int flags, serialised as version 1 after the type tag its
 * container writes. Its layout matches CmdMenu field for field, with url in place of command, so
 * only the tag tells the two apart.
 */
package com.dalveno.library.entry.menu;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class UrlMenu extends BaseMenu {


    public String name = "";
    public String url = "";
    public int withPosition = 0;
    public int withTimeZone = 0;

    @Override
    public String getType() {
        return TYPE_URL;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        int version = in.readInt();
        // Any other version throws, and the field order below must stay aligned with
        // writeExternal.
        if (version != 1) {
            throw new RuntimeException("bad version code from stream");
        }

        name = in.readUTF();
        url = in.readUTF();
        withPosition = in.readInt();
        withTimeZone = in.readInt();

    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(1);
        out.writeUTF(name);
        out.writeUTF(url);
        out.writeInt(withPosition);
        out.writeInt(withTimeZone);
    }
}
