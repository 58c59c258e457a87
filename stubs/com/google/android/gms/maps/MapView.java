// Stand-in for Google Maps' MapView (maps rendering, not rebuilt): a blank frame; no map is ever ready, as there is no Play services map renderer here.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private OnMapReadyCallback mPendingCallback;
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

    public void onCreate(Bundle savedInstanceState) {
        mCreated = true;
    }

    public void onResume() {
        mResumed = true;
    }

    public void onStart() {
    }

    public void onStop() {
        mResumed = false;
    }

    /** The pending callback is dropped. */
    public void onDestroy() {
        mCreated = false;
        mPendingCallback = null;
    }

    public void onLowMemory() {
    }

    /** Keeps the callback; it is never called, as no map can be loaded here. */
    public void getMapAsync(OnMapReadyCallback callback) {
        mPendingCallback = callback;
    }

    public boolean isCreated() {
        return mCreated;
    }

    public boolean isResumed() {
        return mResumed;
    }
}
