package ai.evroza.videochat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the Facebook binding page (outside sign-in service); the same page as
 * AlipayAuthFragment's.
 */
public class FacebookBindFragment extends BaseFragment3 {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return AlipayAuthFragment.standInView(this, "Facebook");
    }

    @Override
    public String getPageName() {
        return "facebookBind";
    }
}
