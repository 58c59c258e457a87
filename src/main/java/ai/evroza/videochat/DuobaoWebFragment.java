/*
 * Web fragment that, on creation, sends DalvenoUiService an enter-function action tagged
 * "fi_duobao". On Android O and later it falls back to a JobIntentService when that start fails.
 * View setup wires back and close buttons, optionally clears all cookies, registers a
 * DuobaoJsInterface under the name "Android", and loads "web_url". It closes the host when that
 * url is empty.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.dalveno.svc.DalvenoUiJobIntentService;
import com.dalveno.svc.DalvenoUiService;
import com.dalveno.webview.jsinterface.DuobaoJsInterface;

/***
 *  夺宝webview fragment
 */
public class DuobaoWebFragment extends BaseWebFragment {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Context context = AppContext.getAppContext();
        Intent i = new Intent(context, DalvenoUiService.class);
        i.setAction("dalveno.actions.ENTER_FUNCTION_TAG");
        i.putExtra("fun_id", "fi_duobao");
        // Returns when the start succeeded, or on versions before O, where a failed start is not
        // retried. From O on, a refused start is retried as queued job work.
        if (ServiceStarter.startServiceSafely(context, i) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        FileLogger.info("[startService] failed, try JobIntentService");
        // The job gets the same action and extra, so the receiving side sees an identical request.
        i = new Intent(context, DalvenoUiJobIntentService.class);
        i.setAction("dalveno.actions.ENTER_FUNCTION_TAG");
        i.putExtra("fun_id", "fi_duobao");
        DalvenoUiJobIntentService.enqueueWork(context, i);
    }

    @Override
    protected void onViewReady(LayoutInflater inflater, ViewGroup container, WebView webView)
    {
        super.onViewReady(inflater, container, webView);

        if (null != titleBar) {
            titleBar.setNavigationIcon(R.drawable.ah1);
            titleBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null == webView) {
                        return;
                    }
                    // Back steps through the page history first and closes the host only when
                    // there is nothing left to go back to.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finishHost();
                    }
                }
            });

            // The positive icon closes the host at once, whatever history the page has.
            titleBar.setPositiveIcon(R.drawable.apl);
            titleBar.setPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishHost();
                }
            });
        }

        Bundle bd = getArguments();
        // A missing bundle or a missing flag leaves cookies untouched.
        boolean clearCookie = null != bd && bd.getBoolean("extra_clear_cookie");
        if (clearCookie) {
            initConfig();
        }

        String url = "";
        if (null != bd)
        {
            url = bd.getString("web_url");
        }
        // Covers both a null and an empty url. The host closes before the script bridge or any
        // page is set up.
        if (TextUtils.isEmpty(url)) {
            finishHost();
            return;
        }
        // Registered before loadUrl, so scripts on the first loaded page already see the "Android"
        // object.
        webView.addJavascriptInterface(new DuobaoJsInterface(getActivity(), this), "Android");
        // Loaded without the HostWhitelist headers that the other web fragments pass.
        webView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initConfig() {
        // CookieManager is shared across the app, so this removes every cookie, not only this
        // site's.
        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    protected String getStartUrl() {
        return "webDuobao";
    }
}
