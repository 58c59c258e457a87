/*
 * A menu entry that holds child entries and serialises them recursively. Its stream carries
 * version 1, then name, withPosition and withTimeZone, then a count followed by each child with
 * its type tag in front. This is the same tagged-list layout DynamicMenu uses for the top level.
 */
package com.dalveno.library.entry.menu;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SubMenu extends BaseMenu {

    public String name = "";
    public BaseMenu[] subMenus = null;
    public int withPosition = 0;
    public int withTimeZone = 0;

    @Override
    public String getType() {
        return TYPE_SUB_MENU;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        int version = in.readInt();
        if (version != 1) {
            throw new RuntimeException("bad version code from stream");
        }

        // The scalars come before the children, matching writeExternal; changing the order in one
        // method without the other misaligns every later read.
        name = in.readUTF();
        withPosition = in.readInt();
        withTimeZone = in.readInt();
        int len = in.readInt();
        subMenus = new BaseMenu[len];
        for (int i = 0; i < len; i++) {
            String menuType = in.readUTF();
            BaseMenu submenu;
            if (BaseMenu.TYPE_URL.equals(menuType)) {
                submenu = new UrlMenu();
                submenu.readExternal(in);
            } else if (BaseMenu.TYPE_CMD.equals(menuType)) {
                submenu = new CmdMenu();
                submenu.readExternal(in);
            } else if (BaseMenu.TYPE_SUB_MENU.equals(menuType)) {
                submenu = new SubMenu();
                submenu.readExternal(in);
            } else {
                // An unknown tag throws instead of being skipped, because without that child's
                // layout the reader cannot tell where the next entry starts.
                throw new RuntimeException("unknown menu type : " + menuType);
            }

            subMenus[i] = submenu;
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(1);
        out.writeUTF(name);
        out.writeInt(withPosition);
        out.writeInt(withTimeZone);

        // subMenus may be null, as it is by default. That writes a count of 0, which reads back as
        // an empty array, not null.
        int len = subMenus == null ? 0 : subMenus.length;
        int count = 0;
        for (int i = 0; i < len; i++) {
            if (subMenus[i] != null) {
                count++;
            }
        }
        out.writeInt(count);
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                BaseMenu me = subMenus[i];
                if (me == null) {
                    continue;
                }
                out.writeUTF(me.getType());
                me.writeExternal(out);
            }
        }
    }
}
