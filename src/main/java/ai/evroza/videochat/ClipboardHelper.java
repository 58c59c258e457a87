package ai.evroza.videochat;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ClipboardHelper
{
    static Method getTextMethod;
    static Method setTextMethod;

    /**
     * Tries android.content.ClipboardManager, then android.text.ClipboardManager. If neither loads
     * or a method lookup fails, that method stays null and the matching helper does nothing.
     */
    static
    {
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        Class<?> clazz = null;
        try
        {
            clazz = cl.loadClass("android.content.ClipboardManager");
        }
        catch (Exception e)
        {// loadClass(name) name incorrect will cause ClassNotFoundException
        }

        if (clazz == null)
        {
            try
            {
                clazz = cl.loadClass("android.text.ClipboardManager");
            }
            catch (ClassNotFoundException e)
            {
                // no clipboard manager class available
            }
        }

        if (clazz != null)
        {
            try
            {
                getTextMethod = ClassLoaderUtil.findMethod(clazz, "getText", new Class[0]);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                setTextMethod = ClassLoaderUtil.findMethod(clazz, "setText", CharSequence.class);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reflection failures are printed and swallowed; the caller gets no signal.
     */
    public static void setClipboardText(Context ctx, CharSequence text)
    {
        if (setTextMethod != null)
        {
            Object clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            try
            {
                setTextMethod.invoke(clipboard, text);
            }
            catch (IllegalArgumentException e1)
            {
                e1.printStackTrace();
            }
            catch (IllegalAccessException e1)
            {
                e1.printStackTrace();
            }
            catch (InvocationTargetException e1)
            {
                e1.printStackTrace();
            }
        }
    }

    public static String getClipboardText(Context ctx)
    {
        if (getTextMethod != null)
        {
            Object clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            Object result = null;
            try
            {
                result = getTextMethod.invoke(clipboard);
                // Only a String result is returned; any other CharSequence type, or a failure,
                // yields null.
                if (result instanceof String)
                    return (String) result;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }
}
