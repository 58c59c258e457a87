package ai.evroza.videochat;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the Alipay authorisation page: the outside sign-in service is not part of this
 * build, so the page only says that linking is unavailable and closes. FacebookBindFragment
 * shows the same page for Facebook.
 */
public class AlipayAuthFragment extends BaseFragment3 {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return standInView(this, "Alipay");
    }

    @Override
    public String getPageName() {
        return "alipayAuth";
    }

    static View standInView(final BaseFragment3 page, String serviceName) {
        LinearLayout root = new LinearLayout(page.getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.WHITE);
        int pad = (int) (24 * page.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView message = new TextView(page.getActivity());
        message.setTextColor(0xFF222222);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        message.setGravity(Gravity.CENTER);
        message.setText(serviceName + " linking is not available in this build.");
        root.addView(message, new LinearLayout.LayoutParams(-1, -2));

        Button close = new Button(page.getActivity());
        close.setText(android.R.string.ok);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page.presentDefault();
            }
        });
        root.addView(close, new LinearLayout.LayoutParams(-2, -2));
        return root;
    }
}
