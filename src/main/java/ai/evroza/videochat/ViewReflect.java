/*
 * Probes View and ViewGroup once, in the static initializer, for methods and fields that older
 * platforms lack, and stores the results as final static booleans, Methods and Fields.
 * setLayerType and getLayerType consult those flags so they can be called on any platform: the
 * first does nothing and the second returns 0 when the method is missing. The drawing-cache flag
 * falls back to a fixed bit value when neither field name can be read.
 */
package ai.evroza.videochat;

import android.annotation.TargetApi;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective checks for View and ViewGroup APIs that are missing on older platforms.
 */
public class ViewReflect {

    /**
     * Each flag is true only when findMethod returns a Method for the name and parameter types
     * listed below; being final, they are fixed for the life of the class.
     */
    final static boolean hasSetMotionEventSplitting;
    final static boolean hasIsHardwareAccelerated;
    final static boolean hasSetLayerType;
    final static boolean hasBuildLayer;
    final static boolean hasSetCameraDistance;
    final static boolean hasGetLayerType;
    final static boolean hasGetLayerTypePaint;
    /**
     * Null when ViewGroup has no invalidateChildFast(View, Rect), so it must be checked before
     * invoke.
     */
    final static Method invalidateChildFastMethod;
    /**
     * The bit read from PFLAG_DRAWING_CACHE_VALID or DRAWING_CACHE_VALID, or 0x00008000 when
     * neither can be read.
     */
    final static int drawingCacheValidFlag;
    /**
     * Each may be null when findField does not find it, so readers must check before use.
     */
    final static Field mPrivateFlagsField;
    final static Field mGroupFlagsField;


    static {

        final ClassLoader cl = ClassLoader.getSystemClassLoader();

        final Class<?> View = ClassLoaderUtil.loadClassQuietly(cl, "android.view.View");
        final Class<?> ViewGroup = ClassLoaderUtil.loadClassQuietly(cl, "android.view.ViewGroup");

        hasSetMotionEventSplitting = ClassLoaderUtil.findMethod(
                ViewGroup,
                "setMotionEventSplittingEnabled",
                new Class[]{
                        boolean.class
                }
        ) != null;

        hasIsHardwareAccelerated = ClassLoaderUtil.findMethod(
                View,
                "isHardwareAccelerated",
                new Class[]{}
        ) != null;

        hasSetLayerType = ClassLoaderUtil.findMethod(
                View,
                "setLayerType",
                new Class[]{
                        int.class,
                        Paint.class,
                }
        ) != null;

        hasBuildLayer = ClassLoaderUtil.findMethod(
                View,
                "buildLayer",
                new Class[]{}
        ) != null;

        hasSetCameraDistance = ClassLoaderUtil.findMethod(
                View,
                "setCameraDistance",
                new Class[]{
                        float.class,
                }
        ) != null;

        hasGetLayerType = ClassLoaderUtil.findMethod(
                View,
                "getLayerType",
                new Class[]{}
        ) != null;

        // The overload taking a Paint is probed separately from the no-argument one above, so the
        // two flags can differ.
        hasGetLayerTypePaint = ClassLoaderUtil.findMethod(
                View,
                "getLayerType",
                new Class[]{
                        Paint.class,
                }
        ) != null;

        invalidateChildFastMethod = ClassLoaderUtil.findMethod(
                ViewGroup,
                "invalidateChildFast",
                new Class[]{
                        View.class,
                        Rect.class
                }
        );



        // check for PFLAG_DRAWING_CACHE_VALID or DRAWING_CACHE_VALID flag
        Field drawingCacheValidField = ClassLoaderUtil.findField(View, "PFLAG_DRAWING_CACHE_VALID");
        // The PFLAG_ name is tried first, and the DRAWING_CACHE_VALID name only when it is not
        // found.
        if (drawingCacheValidField == null) {
            drawingCacheValidField = ClassLoaderUtil.findField(View, "DRAWING_CACHE_VALID");
        }

        int cacheValidFlag = 0x00008000;
        try {
            // If both lookups found nothing, the field is null and this call throws
            // NullPointerException, which the catch absorbs, so the 0x00008000 default stays.
            drawingCacheValidField.setAccessible(true);
            cacheValidFlag = drawingCacheValidField.getInt(null);
        } catch (Exception e) {

        }
        drawingCacheValidFlag = cacheValidFlag;


        // check mPrivateFlags field
        mPrivateFlagsField = ClassLoaderUtil.findField(View, "mPrivateFlags");

        // check mGroupFlags field
        mGroupFlagsField = ClassLoaderUtil.findField(ViewGroup, "mGroupFlags");
    }


    /**
     * setLayerType
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setLayerType(View self, int layerType, Paint paint) {
        // Without the method the call does nothing, and the caller gets no signal that the layer
        // type was not applied.
        if (hasSetLayerType) {
            self.setLayerType(layerType, paint);
        }
    }


    /**
     * get LayerType
     *
     * @return default 0x00000000
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static int getLayerType(View self) {
        // The fallback 0 equals View.LAYER_TYPE_NONE, so on older platforms every view reads as
        // having no layer.
        if (hasGetLayerType) {
            return self.getLayerType();
        }
        return 0;
    }

}
