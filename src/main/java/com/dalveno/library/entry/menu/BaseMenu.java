/*
 * Common base for the three menu entry kinds; getType supplies the tag that selects the concrete
 * class when a stream is read.
 */
package com.dalveno.library.entry.menu;

import java.io.Externalizable;

public abstract class BaseMenu implements Externalizable {

    static String TYPE_URL = "url";
    static String TYPE_CMD = "cmd";
    static String TYPE_SUB_MENU = "subMenu";

    public abstract String getType();

    public abstract String getName();
}
