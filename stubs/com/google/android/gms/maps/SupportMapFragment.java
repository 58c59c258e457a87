// Stand-in for Google Maps' SupportMapFragment (maps rendering, not rebuilt): a blank frame; no map is ever ready, as there is no Play services map renderer here.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private Object mPendingCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Keeps the callback; it is never called, as no map can be loaded here. */
    public void getMapAsync(Object callback) {
        mPendingCallback = callback;
    }

    @Override
    public void onDestroy() {
        mPendingCallback = null;
        super.onDestroy();
    }
}
