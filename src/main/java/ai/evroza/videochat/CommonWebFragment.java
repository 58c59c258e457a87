package ai.evroza.videochat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class CommonWebFragment extends BaseWebFragment implements View.OnClickListener
{
    protected boolean reportOpen = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fires on every onCreate, so a recreated fragment reports the open again.
        ReportHelper.reportEvent(getActivity(), 2,
                "yc_webview", "wv_ui_actions", "open_web", null, null, null);
    }

    @Override
    protected void onViewReady(LayoutInflater inflater, ViewGroup container, WebView webView)
    {
        WebSettings webSettings = webView.getSettings();
        webSettings.setSavePassword(false);
        // -1 is WebSettings.LOAD_DEFAULT, the web view's normal cache behaviour.
        webSettings.setCacheMode(-1);

        // enable to download file
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                final Uri uri = Uri.parse(url);
                if (null == uri)
                {
                    return;
                }

                // check host name
                String hostName = uri.getHost();
                // The leading dot lets a suffix such as ".hostco.example" match both
                // "hostco.example" and "a.hostco.example". A null host yields ".null" here, but
                // the null check below still rejects it.
                String dotHost = "." + hostName;
                if (null == hostName ||
                        !(dotHost.endsWith(".hostco.cdn.example") ||
                                dotHost.endsWith(".hostco.example") ||
                                dotHost.endsWith(".chatapp.example") ||
                                UrlWhitelist.getInstance().isHostAllowed(hostName) ||
                                dotHost.endsWith(".oss.pgyer.com") ||
                                dotHost.endsWith(".cloudfront.net")))
                {
                    // A rejected download goes through the base error path with code -2 and the
                    // url, rather than being dropped silently.
                    onReceivedError(-2, "Not allow download file.", url);
                    return;
                }

                Intent download = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(download);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });

        Bundle args = getArguments();
        // With no arguments the url stays empty and is passed to loadUrlWithHeaders as is. The
        // menu and the nav bar both default to shown.
        String url = "";
        if (null != args)
        {
            url = args.getString("web_url");
            showShareMenu(args.getBoolean("web_enable_menu", true));
            showNavBar(args.getBoolean("web_enable_nav_bar", true));
        }

        // UI-action urls are never loaded. If parsing fails, nothing is dispatched, but the host
        // is still closed.
        if (null != url && url.startsWith("evbenex://ui/")) {
            UiAction action = UiAction.parse(url);
            if (null != action) {
                action.dispatch(getActivity());
            }
            finishHost();
        } else {
            loadUrlWithHeaders(url, HostWhitelist.getHeaders());
        }

        if (null != titleBar)
        {
            titleBar.setNavigationIcon(R.drawable.ah1);
            titleBar.setNavigationOnClickListener(this);
        }
    }

    @Override
    protected boolean shouldInterceptUrl(WebView view, String url) {
        // Clearing the component and the selector and adding the browsable category makes the
        // parsed intent resolve by its action and data to browsable activities, rather than to an
        // explicit component named in the url.
        if (url.startsWith("intent://") || url.startsWith("g42iminvite://") || url.startsWith("g42imoctopusinvitecall://")) {
            try {
                Intent intent = Intent.parseUri(url, 0);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);
            } catch (Throwable throwable) {
                throwable.printStackTrace();

            }
            // Returns true even when the launch failed, so the web view never tries to load these
            // schemes itself.
            return true;
        }

        // open market links in an external app
        if (url.startsWith("market://")) {
            Intent mailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(mailIntent);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return true;
        }

        // Urls not caught above get the base class's handling.
        return super.shouldInterceptUrl(view, url);
    }

    @Override
    public void onClick(View v) {
        finishHost();
    }

    @Override
    protected String getStartUrl() {
        return "webCommon";
    }
}
