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

import com.alipay.sdk.app.AuthTask;
import com.dalveno.library.entry.LoginEntry;

import java.util.Map;

/**
 * The Alipay authorisation page (action authAliPay): the server's authorisation data is handed to
 * the Alipay SDK, whose result goes back to the server; the page says how it ended. OK closes it.
 * FacebookBindFragment shows the same page for Facebook.
 */
public class AlipayAuthFragment extends BaseContainerFragment {
    private TextView message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = pageView(this, R.string.routing_alipay_linking);
        message = (TextView) ((ViewGroup) root).getChildAt(0);
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                int shown = R.string.routing_alipay_failed;
                try {
                    LoginEntry login = ServiceLocator.getAccountManager().getLoginEntry();
                    YeeWalletApi.AlipayAuthData data = YeeWalletApi.getAlipayAuthData(login);
                    if (data != null && activity != null) {
                        // 9000: the user authorised the app in Alipay; the server checks the result
                        Map<String, String> result = new AuthTask(activity).authV2(data.param, true);
                        if ("9000".equals(result.get("resultStatus"))
                                && YeeWalletApi.postAuthResult(login, "alipay", result.get("result"))) {
                            shown = R.string.c;
                        }
                    }
                } catch (ApiException e) {
                    FileLogger.info("alipay auth error = " + e.toString());
                    shown = R.string.b;
                }
                final int text = shown;
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        message.setText(text);
                    }
                });
            }
        });
        return root;
    }

    @Override
    public String getPageName() {
        return "alipayAuth";
    }

    /** A message (the first child, which the page updates) and OK, which closes the page. */
    static View pageView(final BaseContainerFragment page, int text) {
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
        message.setText(text);
        root.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button close = new Button(page.getActivity());
        close.setText(android.R.string.ok);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page.presentDefault();
            }
        });
        root.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }
}
