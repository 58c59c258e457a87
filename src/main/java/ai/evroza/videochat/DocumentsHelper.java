/*
 * Calls DocumentsContract.isDocumentUri and getDocumentId through Method objects found once in the
 * static initializer, so the class loads even where DocumentsContract does not exist. When the
 * class or a method is missing, or the call fails with one of the caught reflection exceptions,
 * isDocumentUri answers false and getDocumentId answers null.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.net.Uri;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DocumentsHelper {

    private static Method isDocumentUriMethod;
    private static Method getDocumentIdMethod;

    static {
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        Class<?> docContracts = null;

        // load android.provider.DocumentsContract
        try {
            // A missing class is only printed; both Method fields then stay null.
            docContracts = cl.loadClass("android.provider.DocumentsContract");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // DocumentsContract.isDocumentUri(context,uri)
        if (docContracts != null) {
            isDocumentUriMethod = ClassLoaderUtil.findMethod(docContracts, "isDocumentUri", Context.class, Uri.class);

            // DocumentsContract.getDocumentId(uri)
            getDocumentIdMethod = ClassLoaderUtil.findMethod(docContracts, "getDocumentId", Uri.class);
        }

    }

    public static boolean isDocumentUri(Context context, Uri uri) {

        if (isDocumentUriMethod != null) {
            try {
                // Both targets are static methods, so invoke gets a null receiver; a result that
                // is not a Boolean falls through to false.
                Object result = isDocumentUriMethod.invoke(null, context, uri);
                if (result instanceof Boolean) {
                    return (boolean) result;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return false;
    }


    public static String getDocumentId(Uri documentUri) {

        if (getDocumentIdMethod != null) {
            try {
                // A non-null result is returned through toString; a null result or a caught
                // failure gives null.
                Object result = getDocumentIdMethod.invoke(null, documentUri);
                if (result != null) {
                    return result.toString();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
