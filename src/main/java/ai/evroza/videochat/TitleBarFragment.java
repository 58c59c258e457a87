package ai.evroza.videochat;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;

/**
 * A container page that sets up its title bar in configureTitleBar and reads its arguments in
 * readArguments before the view is made.
 */
public abstract class TitleBarFragment extends BaseContainerFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments(getArguments());
    }

    @Override
    protected void initTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        configureTitleBar(activity, appBarLayout, titleBar);
    }

    protected void configureTitleBar(DalvenoContainerActivity root, AppBarLayout app, YCTitleBar titleBar) {
    }

    public void readArguments(Bundle bundle) {
    }
}
