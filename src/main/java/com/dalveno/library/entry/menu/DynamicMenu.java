/*
 * Holds a list of menu entries, each a URL, command or nested sub-menu entry, built either from
 * server JSON through fromJson or from a stream through readExternal. In both the stream and the
 * JSON, each entry carries a type string that picks its concrete class, and sub-menus recurse
 * through the same logic. A JSON entry with an unrecognised type becomes a null slot in menus.
 * writeExternal skips those slots, so the stream never contains a null entry.
 */
package com.dalveno.library.entry.menu;

import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.LocaleHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicMenu implements Externalizable {
    /**
     * Starts at -2, while fromJson stores -1 when the JSON has no lastModify, so a default-built
     * instance and one parsed without the key can be told apart.
     */
    public long lastModify = -2L;
    public BaseMenu[] menus;

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        // Only version 1 is accepted. lastModify is not part of the stream, so an instance
        // restored here keeps its initial -2.
        int version = in.readInt();
        if (version != 1) {
            throw new RuntimeException("bad version code from stream");
        }

        // The writer stores the number of non-null entries, so this array has no null slots. An
        // unknown type tag aborts the whole read with an exception.
        int len = in.readInt();
        menus = new BaseMenu[len];
        for (int i = 0; i < len; i++) {
            String menuType = in.readUTF();
            BaseMenu menu;
            if (BaseMenu.TYPE_URL.equals(menuType)) {
                menu = new UrlMenu();
                menu.readExternal(in);
            } else if (BaseMenu.TYPE_CMD.equals(menuType)) {
                menu = new CmdMenu();
                menu.readExternal(in);
            } else if (BaseMenu.TYPE_SUB_MENU.equals(menuType)) {
                menu = new SubMenu();
                menu.readExternal(in);
            } else {
                throw new RuntimeException("unknown menu type : " + menuType);
            }

            menus[i] = menu;
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(1);

        // The count must be known before any entry is written, because readExternal sizes its
        // array from it. For example, menus of length 3 with one null slot writes 2, then two
        // tagged entries.
        int len = menus == null ? 0 : menus.length;
        int count = 0;
        for (int i = 0; i < len; i++) {
            if (menus[i] != null) {
                count++;
            }
        }
        out.writeInt(count);
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                BaseMenu me = menus[i];
                if (me == null) {
                    continue;
                }
                // The tag goes before each entry so the reader can choose the class before calling
                // that entry's readExternal.
                out.writeUTF(me.getType());
                me.writeExternal(out);
            }
        }
    }

    public static DynamicMenu fromJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        DynamicMenu dm = new DynamicMenu();
        dm.lastModify = obj.optLong("lastModify", -1L);
        dm.menus = parseMenus(obj.optJSONArray("menu"));
        return dm;
    }

    private static BaseMenu[] parseMenus(JSONArray arr) {

        // A missing or non-array "menu" value yields an empty array, never null.
        if (arr == null) {
            return new BaseMenu[0];
        }

        try {
            int size = arr.length();
            BaseMenu[] menus = new BaseMenu[size];
            for (int i = 0; i < size; i++) {
                // getJSONObject and getString throw when an element is not an object or has no
                // type. That drops this whole level to an empty array rather than skipping one
                // entry. A failure in a nested level empties only that sub-menu.
                JSONObject menuObj = arr.getJSONObject(i);
                String type = menuObj.getString("type");
                // A type other than the three known ones leaves menus[i] null.
                if (BaseMenu.TYPE_URL.equals(type)) {
                    menus[i] = parseUrlMenu(menuObj);
                } else if (BaseMenu.TYPE_CMD.equals(type)) {
                    menus[i] = parseCmdMenu(menuObj);
                } else if (BaseMenu.TYPE_SUB_MENU.equals(type)) {
                    menus[i] = parseSubMenu(menuObj);
                }
            }

            return menus;
        } catch (JSONException e) {
            FileLogger.errorWithThrowable("Parse menu failed", e);
        }

        return new BaseMenu[0];
    }

    private static BaseMenu parseUrlMenu(JSONObject menuObj) {

        if (menuObj == null) {
            return null;
        }

        UrlMenu menu = new UrlMenu();
        menu.name = parseName(menuObj);
        menu.url = menuObj.optString("url", "");
        menu.withPosition = menuObj.optInt("withPosition", 0);
        menu.withTimeZone = menuObj.optInt("withTimeZone", 0);
        return menu;
    }

    private static String parseName(JSONObject obj) {
        try {
            JSONObject nameObj = obj.optJSONObject("name");
            if (nameObj != null) {
                // The localised name comes from the most specific matching key. With locale zh_CN,
                // the lookup tries "zh-CN", then "zh", then falls back to "en", and optString
                // gives "" if even that is missing.
                Locale locale = LocaleHelper.resolveLocale(AppContext.getContext());
                if (locale == null) {
                    locale = Locale.getDefault();
                }
                String name = null;
                if (nameObj.has(locale.getLanguage() + "-" + locale.getCountry())) {
                    name = nameObj.optString(locale.getLanguage() + "-" + locale.getCountry());
                } else if (nameObj.has(locale.getLanguage())) {
                    name = nameObj.optString(locale.getLanguage());
                } else {
                    name = nameObj.optString("en");
                }
                return name;
            } else {
                // A plain string name, or no name at all, takes this path, giving "" when the key
                // is absent.
                return obj.optString("name", "");
            }
        } catch (Exception e) {
            return obj.optString("name", "");
        }
    }

    private static BaseMenu parseCmdMenu(JSONObject menuObj) {

        if (menuObj == null) {
            return null;
        }

        CmdMenu menu = new CmdMenu();
        menu.name = parseName(menuObj);
        menu.command = menuObj.optString("cmd", "");
        menu.withPosition = menuObj.optInt("withPosition", 0);
        menu.withTimeZone = menuObj.optInt("withTimeZone", 0);

        return menu;
    }

    private static BaseMenu parseSubMenu(JSONObject menuObj) {

        if (menuObj == null) {
            return null;
        }

        SubMenu menu = new SubMenu();
        menu.name = parseName(menuObj);
        // Children are parsed recursively by the same rules, so a parse failure among them stays
        // within this sub-menu.
        menu.subMenus = parseMenus(menuObj.optJSONArray("subMenu"));
        menu.withPosition = menuObj.optInt("withPosition", 0);
        menu.withTimeZone = menuObj.optInt("withTimeZone", 0);

        return menu;
    }
}
