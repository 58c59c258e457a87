/*
 * Shows the string passed under "pure_text" in a single TextView below a title bar whose back
 * navigation closes the page.
 */
package ai.evroza.videochat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * show pure text
 */

public class PureTextFragment extends BaseContainerFragment {

    private TextView textView;
    private String text;
    private boolean closeOnBack = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                presentDefault();
            }
        });
        // The text is read once from the arguments and not refreshed afterwards.
        this.text = getArgs().getString("pure_text");
        final View contentView = inflater.inflate(R.layout.lp, container, false);
        textView = (TextView) contentView.findViewById(R.id.aeg);
        textView.setText(this.text);
        return contentView;
    }

    @Override
    public void hideLoading() {
        presentDefault();
    }

    @Override
    public void presentDefault() {
        super.presentDefault();
        // closeOnBack is never set to false in this class, so both back navigation and hideLoading
        // always finish the page.
        if(closeOnBack) {
            ActivityTransition.pageFinish(activity);
        }
    }

    @Override
    public String getPageName() {
        return "pureText";
    }
}
