/*
 * Creates typefaces from font resources and caches the results. A static block picks one
 * TypefaceImpl for the running API level. The create methods pass file-based requests to that
 * implementation, while provider requests go to FontsContractCompat.getFontSync. Each non-null
 * typeface they create is stored in a 16-entry LruCache under a key made of package name, resource
 * id and style, and getCachedTypeface reads it back with the same key. createFromFontInfo goes
 * straight to the implementation and does not cache.
 */
package ai.evroza.videochat;

import android.support.v4.content.res.FontResourcesParserCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.provider.FontsContractCompat;
import android.support.v4.util.LruCache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

public class TypefaceCompat {

    interface TypefaceImpl {
        Typeface createFromFileRequest(Context context, FontResourcesParserCompat.FontFamilyFilesResourceEntry info, Resources resources, int style);

        Typeface createFromResourceFile(Context context, Resources resources, int id, String path,
                                        int style);

        Typeface createFromFontInfos(Context context, CancellationSignal cancellationSignal,
                                     FontsContractCompat.FontInfo[] fonts, int style);
    }

    private static TypefaceImpl impl;

    static {
        // Checked from newest to oldest: API 26 and up, then API 24 and up when FontProviderApi24
        // reports that it is available, then API 21 and up, and the last class for anything older.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            impl = new FontProviderApi26();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && FontProviderApi24.isAvailable()) {
            impl = new FontProviderApi24();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            impl = new ProviderTypefaceLoader();
        } else {
            impl = new FontProviderTypefaces();
        }
    }

    private static final LruCache<String, Typeface> cache = new LruCache<>(16);

    public static Typeface getCachedTypeface(Resources resources, int id, int i) {
        return cache.get(createCacheKey(resources, id, i));
    }

    private static String createCacheKey(Resources resources, int id, int value) {
        // For example, a resource in package app with id 42 and style 1 gets the key app-42-1, so
        // the same font in another style is a separate entry.
        return resources.getResourcePackageName(id) + "-" + id + "-" + value;
    }


    public static Typeface createFromRequest(Context context, FontResourcesParserCompat.FamilyResourceEntry request, Resources resources, int id,
                                             int style, ResourcesCompat.FontCallback cb, Handler handler, boolean isBlockingFetch) {
        Typeface typeface;
        if (request instanceof FontResourcesParserCompat.ProviderResourceEntry) {
            FontResourcesParserCompat.ProviderResourceEntry providerFontFamily = (FontResourcesParserCompat.ProviderResourceEntry) request;

            // With isBlockingFetch, the provider's fetch strategy decides and strategy 0 blocks;
            // without it, the call blocks only when no callback is given.
            boolean isBlocking = isBlockingFetch ? providerFontFamily.getFetchStrategy() == 0 : cb == null;

            // The provider's timeout applies only to a blocking fetch; -1 is passed otherwise.
            int timeout = isBlockingFetch ? providerFontFamily.getTimeout() : -1;
            typeface = FontsContractCompat.getFontSync(context, providerFontFamily.getRequest(), cb, handler, isBlocking, timeout, style);
        } else {
            // Any request that is not a provider entry is cast to FontFamilyFilesResourceEntry, so
            // any other type throws ClassCastException here.
            typeface = impl.createFromFileRequest(context, (FontResourcesParserCompat.FontFamilyFilesResourceEntry) request, resources, style);
            if (cb != null) {
                if (typeface != null) {
                    cb.callbackSuccessAsync(typeface, handler);
                } else {
                    // A failed file load reports code -3 through the callback on the given
                    // handler.
                    cb.callbackFailAsync(-3, handler);
                }
            }
        }
        // Only successful loads are cached, so a failed load is tried again on the next call.
        if (typeface != null) {
            cache.put(createCacheKey(resources, id, style), typeface);
        }
        return typeface;
    }

    public static Typeface createFromResource(Context context, Resources resources, int id, String path, int style) {
        Typeface typeface = impl.createFromResourceFile(context, resources, id, path, style);
        if (typeface != null) {
            String key = createCacheKey(resources, id, style);
            cache.put(key, typeface);
        }
        return typeface;
    }

    public static Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontsContractCompat.FontInfo[] fonts, int style) {
        return impl.createFromFontInfos(context, cancellationSignal, fonts, style);
    }
}
