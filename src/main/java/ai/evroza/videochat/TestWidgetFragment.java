/*
 * Inflates a widget showcase and immediately starts spinning two PointProgressViews and animating
 * a ContactFaceView. Nothing in this class stops them, and the click handler reads the view id
 * without using it.
 */
package ai.evroza.videochat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.cmp.ContactFaceView;
import com.dalveno.cmp.PointProgressView;

public class TestWidgetFragment extends BaseContainerFragment implements View.OnClickListener {
    @Override
    public String getFragmentName() {
        return "TestUiWidget";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike the identifier and wallet screens, this inflates against the container without
        // attaching, so the root's layout params come from it.
        View rootView = inflater.inflate(R.layout.fn, container, false);

        PointProgressView simplePointProgressView = (PointProgressView) rootView.findViewById(R.id.v);
        simplePointProgressView.startSpinning();

        PointProgressView pointProgressView = (PointProgressView) rootView.findViewById(R.id.w);
        pointProgressView.startSpinning();

        ContactFaceView faceImage = (ContactFaceView) rootView.findViewById(R.id.h);
        faceImage.startAnimation();
        return rootView;
    }

    @Override
    public void onClick(View v) {

        // The id is read and discarded. onCreateView also registers no view with this listener.
        v.getId();
    }
}
