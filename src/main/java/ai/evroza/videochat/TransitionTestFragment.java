package ai.evroza.videochat;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Debug menu page standing in for the page transition test page: it shows its name, and a tap leaves it
 * with the page's own close animation.
 */
public class TransitionTestFragment extends BaseContainerFragment implements View.OnClickListener {

    @Override
    public String getPageName() {
        return "debug_transition_test";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView label = new TextView(inflater.getContext());
        label.setGravity(Gravity.CENTER);
        label.setText("page transition");
        label.setOnClickListener(this);
        return label;
    }

    @Override
    public void onClick(View v) {
        presentDefault();
    }
}
