// Stand-in for Google Maps' SupportMapFragment (maps rendering, not rebuilt): a blank frame; the map handle it hands back draws nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private OnMapReadyCallback mPendingCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Calls back on the main thread with a map handle, as the map is ready at once here. */
    public void getMapAsync(OnMapReadyCallback callback) {
        mPendingCallback = callback;
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mPendingCallback != null) {
                    mPendingCallback.onMapReady(new GoogleMap());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        mPendingCallback = null;
        super.onDestroy();
    }
}
