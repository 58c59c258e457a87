/*
 * A menu entry holding a command string and two int flags, serialised as version 1. It writes no
 * class name or type tag itself; the containing list writes the tag that selects this class on
 * reading.
 */
package com.dalveno.library.entry.menu;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CmdMenu extends BaseMenu {


    public String name = "";
    public String command = "";
    public int withPosition = 0;
    public int withTimeZone = 0;

    @Override
    public String getType() {
        return TYPE_CMD;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        int version = in.readInt();
        // Only version 1 is readable, and the fields that follow must stay in the same order
        // writeExternal writes them.
        if (version != 1) {
            throw new RuntimeException("bad version code from stream");
        }

        name = in.readUTF();
        command = in.readUTF();
        withPosition = in.readInt();
        withTimeZone = in.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(1);
        out.writeUTF(name);
        out.writeUTF(command);
        out.writeInt(withPosition);
        out.writeInt(withTimeZone);
    }


}
