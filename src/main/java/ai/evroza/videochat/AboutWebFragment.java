/*
 * Configures a web view, from the base web fragment, to show the page passed in the "web_url"
 * argument, loaded with the headers from HostWhitelist. A download opens in an external viewer
 * only when its host falls under the fixed domain suffix or passes UrlWhitelist. Mailto links open
 * a mail composer. The navigation icon and isExternalHost both close the host.
 */
package ai.evroza.videochat;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AboutWebFragment extends BaseWebFragment implements View.OnClickListener
{
    @Override
    protected void onViewReady(LayoutInflater inflater, ViewGroup container, WebView webView)
    {
        // A text zoom of 100 keeps the page at its own font size whatever the system font scale
        // is, and saved passwords are turned off for this view.
        WebSettings webSettings = webView.getSettings();
        webSettings.setTextZoom(100);
        webSettings.setSavePassword(false);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                final Uri uri = Uri.parse(url);
                if (null == uri) {
                    return;
                }
                String hostName = uri.getHost();
                // Putting a dot in front of the host makes the bare domain and its subdomains
                // match, but not a look-alike. For example, "chatapp.example" becomes
                // ".chatapp.example" and matches, while "evilchatapp.example" becomes
                // ".evilchatapp.example" and does not. A rejected or host-less url is dropped
                // silently.
                if (null == hostName ||
                        !(("." + hostName).endsWith(".chatapp.example") || UrlWhitelist.getInstance().isHostAllowed(hostName))) {
                    return;
                }
                Intent download = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    // A failed launch, such as no app handling the url, is only printed, so the
                    // download attempt ends without any error shown to the user.
                    startActivity(download);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });

        // Arguments are read without a null check here, so this fragment must be created with an
        // arguments bundle.
        String url = getArguments().getString("web_url");
        loadUrlWithHeaders(url, HostWhitelist.getHeaders());
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(this);

    }

    @Override
    protected boolean shouldInterceptUrl(WebView view, String url) {
        // handle mailto protocol url
        if (null != url && url.startsWith("mailto:")) {
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            startActivity(mailIntent);
            // Returning true tells the base class the url is handled, so the web view does not try
            // to load the mailto url itself.
            return true;
        }

        return super.shouldInterceptUrl(view, url);
    }

    @Override
    public boolean isExternalHost() {
        // Closes the host as a side effect before answering true.
        finishHost();
        return true;
    }

    @Override
    public void onClick(View v) {
        finishHost();
    }

    @Override
    protected String getStartUrl() {
        return "webAboutSub";
    }

    @Override
    protected boolean shouldReportIllegalUrl() {
        return false;
    }
}
