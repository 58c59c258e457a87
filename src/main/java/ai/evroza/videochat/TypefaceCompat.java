package ai.evroza.videochat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

/**
 * Picks one font-loading implementation by API level when the class loads. Created typefaces are
 * cached by resource package, id and style.
 */
public class TypefaceCompat {

    interface TypefaceImpl {
        Typeface createFromFileRequest(Context context, FontResourceParser.FontFamilyFiles info, Resources resources, int style);

        Typeface createFromResourceFile(Context context, Resources resources, int id, String path,
                                        int style);

        Typeface createFromFontInfos(Context context, CancellationSignal cancellationSignal,
                                     FontLoader.FontInfo[] fonts, int style);
    }

    private static TypefaceImpl impl;

    static {
        // Checked from the highest API down. On API 24 or 25, the API 21 path is used when
        // FontProviderApi24.isAvailable() is false.
        if (Build.VERSION.SDK_INT >= 26) {
            impl = new FontProviderApi26();
        } else if (Build.VERSION.SDK_INT >= 24 && FontProviderApi24.isAvailable()) {
            impl = new FontProviderApi24();
        } else if (Build.VERSION.SDK_INT >= 21) {
            impl = new ProviderTypefaceLoader();
        } else {
            impl = new FontProviderTypefaces();
        }
    }

    private static final LruCache3<String, Typeface> cache = new LruCache3<>(16);

    public static Typeface getCachedTypeface(Resources resources, int id, int i) {
        return cache.get(createCacheKey(resources, id, i));
    }

    /**
     * For example, package "app", id 2131230720 and style 1 give "app-2131230720-1".
     */
    private static String createCacheKey(Resources resources, int id, int value) {
        return resources.getResourcePackageName(id) + "-" + id + "-" + value;
    }


    public static Typeface createFromRequest(Context context, FontResourceParser.FontFamilyResult request, Resources resources, int id,
                                             int style, FontCallbacks.FontResultCallback cb, Handler handler, boolean isBlockingFetch) {
        Typeface typeface;
        if (request instanceof FontResourceParser.ProviderFontFamily) {
            FontResourceParser.ProviderFontFamily providerFontFamily = (FontResourceParser.ProviderFontFamily) request;

            // In blocking-fetch mode, blocking follows the family's fetch strategy, with strategy
            // 0 meaning block. Otherwise the call blocks only when no callback is given.
            boolean isBlocking = isBlockingFetch ? providerFontFamily.getFetchStrategy() == 0 : cb == null;

            // The family's timeout applies only in blocking-fetch mode. In every other case -1 is
            // passed.
            int timeout = isBlockingFetch ? providerFontFamily.getFetchTimeout() : -1;
            typeface = FontLoader.requestTypeface(context, providerFontFamily.getRequest(), cb, handler, isBlocking, timeout, style);
        } else {
            typeface = impl.createFromFileRequest(context, (FontResourceParser.FontFamilyFiles) request, resources, style);
            // File-based families report to the callback synchronously. A null result is reported
            // as failure code -3.
            if (cb != null) {
                if (typeface != null) {
                    cb.onTypefaceRetrieved(typeface, handler);
                } else {
                    cb.onTypefaceRequestFailed(-3, handler);
                }
            }
        }
        // Null results are not cached, so the next request tries again.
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

    /**
     * Results from this path are not put in the cache.
     */
    public static Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontLoader.FontInfo[] fonts, int style) {
        return impl.createFromFontInfos(context, cancellationSignal, fonts, style);
    }
}
