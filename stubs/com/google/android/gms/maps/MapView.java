// Stand-in for Google Maps' MapView (maps rendering, not rebuilt): a blank frame; no map is ever ready, as there is no Play services map renderer here.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private Object mPendingCallback;
    private boolean mCreated;
    private boolean mResumed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** onCreate. */
    public void a(Bundle savedInstanceState) {
        mCreated = true;
    }

    /** onResume. */
    public void a() {
        mResumed = true;
    }

    /** onStart. */
    public void b() {
    }

    /** onStop. */
    public void c() {
        mResumed = false;
    }

    /** onDestroy: the pending callback is dropped. */
    public void d() {
        mCreated = false;
        mPendingCallback = null;
    }

    /** onLowMemory. */
    public void e() {
    }

    /** Keeps the callback; it is never called, as no map can be loaded here. */
    public void getMapAsync(Object callback) {
        mPendingCallback = callback;
    }

    public boolean isCreated() {
        return mCreated;
    }

    public boolean isResumed() {
        return mResumed;
    }
}
