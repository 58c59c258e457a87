/*
 * Reads a typed value from a TypedArray only when the XML element being parsed writes the named
 * attribute in the Android namespace. Otherwise it returns the default, or null for string and raw
 * values, so a value the array resolves solely from a theme or style is ignored.
 * obtainStyledAttributes builds the array, and each field must be the index of the named attribute
 * within the ids passed to it.
 */
package ai.evroza.videochat;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import org.xmlpull.v1.XmlPullParser;

public class AttributeReader {

    /**
     * Checks only the Android namespace URI, so an attribute written under any other namespace
     * counts as absent.
     */
    public static boolean hasAttribute(XmlPullParser parser, String name) {
        return parser.getAttributeValue("http://schemas.android.com/apk/res/android", name) != null;
    }

    /**
     * For example, android:alpha="0.5" gives 0.5, while an element without android:alpha gives
     * defaultValue whatever the array holds.
     */
    public static float getFloatAttribute(TypedArray array, XmlPullParser parser, String name, int field, float defaultValue) {
        if (!hasAttribute(parser, name)) return defaultValue;
        return array.getFloat(field, defaultValue);
    }

    public static boolean getBooleanAttribute(TypedArray array, XmlPullParser parser, String name, int field, boolean defaultValue) {
        if (!hasAttribute(parser, name)) return defaultValue;
        return array.getBoolean(field, defaultValue);
    }

    public static int getIntAttribute(TypedArray array, XmlPullParser parser, String name, int field, int defaultValue) {
        if (!hasAttribute(parser, name)) return defaultValue;
        return array.getInt(field, defaultValue);
    }

    public static int getColorAttribute(TypedArray array, XmlPullParser parser, String name, int field, int defaultValue) {
        if (!hasAttribute(parser, name)) return defaultValue;
        return array.getColor(field, defaultValue);
    }

    public static int getResourceIdAttribute(TypedArray array, XmlPullParser parser, String name, int field, int defaultValue) {
        if (!hasAttribute(parser, name)) return defaultValue;
        return array.getResourceId(field, defaultValue);
    }

    public static String getStringAttribute(TypedArray array, XmlPullParser parser, String name, int field) {
        if (!hasAttribute(parser, name)) return null;
        return array.getString(field);
    }

    public static TypedValue peekAttributeValue(TypedArray array, XmlPullParser parser, String name, int field) {
        if (!hasAttribute(parser, name)) return null;
        return array.peekValue(field);
    }

    /**
     * With a theme, attributes resolve against it using no default style attribute or resource;
     * without one, Resources.obtainAttributes resolves them with no theme lookup. The caller
     * should recycle the returned array.
     */
    public static TypedArray obtainStyledAttributes(Resources R, Resources.Theme theme, AttributeSet attrs, int[] ids) {
        if (theme != null) {
            return theme.obtainStyledAttributes(attrs, ids, 0, 0);
        } else {
            return R.obtainAttributes(attrs, ids);
        }
    }
}
