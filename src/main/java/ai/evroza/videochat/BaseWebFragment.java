/*
 * Hosts a Cordova-style web engine inside a support-library fragment and adds app chrome around
 * it: title bar, progress bar, error view, navigation bar, floating share button and a share
 * popup. setupWebView builds the config, bridge and engine in a fixed order, then installs the
 * inner WebClient and ChromeClient, whose callbacks drive the shared flags hasError and
 * pageFinished and the overridable hooks. Lifecycle, permission and activity-result callbacks are
 * forwarded to the bridge and engine first, then handled locally. Page file inputs that ask for
 * the in-app image picker go through a chooser dialog, runtime permission checks and a camera or
 * gallery activity, and the result returns to the stored page callback in onActivityResult.
 */
package ai.evroza.videochat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;
import com.dalveno.app.DalvenoApplication;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.RichUrlEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.webview.cordova.YCJSBridge;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for web screens; subclasses must supply getStartUrl and may override the empty
 * hooks (onViewReady, onPageStart, onPageError, onPageFinishedHook, onTitleReceived, onHostBound)
 * and the policy methods that decide interception, progress display and illegal-URL reporting.
 */
public abstract class BaseWebFragment extends Fragment {

    /**
     * Set either by bindHost or lazily from getActivity() in onAttach, onCreate and onCreateView;
     * it stays null when the activity is not a FragmentHostActivity, and most UI code below
     * dereferences it without a null check.
     */
    public FragmentHostActivity hostActivity;
    /**
     * Taken from the host's view with id an2 when present; every title-bar method checks it for
     * null, so a host without that view simply gets no title or share-menu updates.
     */
    public YCTitleBar titleBar;

    protected FrameLayout contentContainer;
    protected ProgressBar progressBar;
    protected ViewGroup rootView;

    private AppConfig config;
    private BridgeHandler bridgeHandler;
    private WebEngine webEngine;
    private ArrayList<Plugin> plugins;
    /**
     * Re-read from the "KeepRunning" config entry on each loadUrl call and pushed into the engine
     * in onResume, so a new value only takes effect on the next resume.
     */
    private boolean keepRunning = true;

    private ViewGroup errorView;
    /**
     * True while the error view replaces the WebView; set only in onWebError and cleared only in
     * clearError, and read by title, FAB, menu and back-navigation logic.
     */
    private boolean hasError = false;
    private boolean enableWebTitle = false;
    protected boolean enableFab = false;
    private String lastTitle = "";

    private ImageView backButton;
    private ImageView forwardButton;
    private ImageView refreshButton;
    private ViewGroup navBar;

    private FloatingActionMenu fabMenu;

    /**
     * Created lazily once by showShareMenu and reused for every later show, so the menu item keeps
     * a single listener.
     */
    View.OnClickListener menuClickListener = null;

    /**
     * Single-URI callback from the older openFileChooser path, while filePathCallbacks holds the
     * array callback from onShowFileChooser; each must be answered exactly once and then nulled,
     * either in onActivityResult or clearFileCallbacks.
     */
    private ValueCallback<Uri> filePathCallback;
    private ValueCallback<Uri[]> filePathCallbacks;
    private ListDialog imageChooserDialog;
    /**
     * Path of the file the camera is asked to write; lastImagePath keeps the previous capture so
     * launchCamera can delete it before starting the next one.
     */
    private String cameraImagePath;
    private String lastImagePath;

    public String bannerId = "";
    private Thread deleteThread;

    /**
     * Becomes true at the first onPageFinished and is not reset afterwards; until then the share
     * popup opens in its reduced error form.
     */
    private boolean pageFinished = false;

    /**
     * Replaced on every shareRichUrl call, so only the most recent caller is told, in
     * onActivityResult with request code 3, whether the share succeeded.
     */
    private OnValueChangedListener shareCallback = null;
    /**
     * Suffix fetched once from HostWhitelist and cached, so appendUserAgent and updateUserAgent
     * compare against the same string.
     */
    private String userAgentSuffix = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (hostActivity == null) {
            Activity activity = getActivity();
            if (activity != null && (activity instanceof FragmentHostActivity)) {
                hostActivity = (FragmentHostActivity) activity;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (hostActivity == null) {
            Activity activity1 = getActivity();
            if (activity1 != null && (activity1 instanceof FragmentHostActivity)) {
                hostActivity = (FragmentHostActivity) activity1;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (hostActivity == null) {
            Activity activity = getActivity();
            if (activity != null && (activity instanceof FragmentHostActivity)) {
                hostActivity = (FragmentHostActivity) activity;
            }
        }

        if (hostActivity != null) {
            YCTitleBar temp = hostActivity.findViewById(R.id.an2);
            if (temp != null) {
                titleBar = temp;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        if (hostActivity == null) {
            Activity activity = getActivity();
            if (activity != null && (activity instanceof FragmentHostActivity)) {
                hostActivity = (FragmentHostActivity) activity;
            }
        }

        if (titleBar == null && hostActivity != null) {
            YCTitleBar temp = hostActivity.findViewById(R.id.an2);
            if (temp != null) {
                titleBar = temp;
            }
        }

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        rootView = (ViewGroup) inflater.inflate(getLayoutRes(), container, false);
        initViews(inflater, rootView, savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            enableWebTitle = bundle.getBoolean("web_enable_title", false);
            enableFab = bundle.getBoolean("web_enable_fab", false);
            bannerId = bundle.getString("web.extra.banner_id", "");
        }

        return rootView;
    }

    private void initViews(LayoutInflater inflater, ViewGroup rootView, Bundle savedInstanceState) {

        contentContainer = rootView.findViewById(R.id.avg);
        progressBar = rootView.findViewById(R.id.avs);
        setupWebView(rootView, savedInstanceState);
        onViewReady(inflater, rootView, getWebView());
    }

    /**
     * Overridable placement of the WebView; bringChildToFront keeps the progress bar drawn over
     * the page instead of hidden beneath the newly added child.
     */
    protected void addWebView(WebView webView) {
        contentContainer.addView(webView);
        contentContainer.bringChildToFront(progressBar);
    }

    /**
     * Final so subclasses cannot skip it; setting hostActivity here makes the lazy lookups in the
     * lifecycle methods skip their getActivity() casts.
     */
    public final void bindHost(FragmentHostActivity host, YCTitleBar titleBar) {
        this.hostActivity = host;
        this.titleBar = titleBar;
        onHostBound(host, titleBar);
    }

    protected void onViewReady(LayoutInflater inflater, ViewGroup rootView, WebView webView) {

    }

    private void setupWebView(ViewGroup rootView, Bundle savedInstanceState) {
        // Order matters: config must exist before createEngine reads it, the bridge must exist
        // before init receives it, and saved Cordova state is restored into the bridge before the
        // engine is built.
        initConfig();
        bridgeHandler = createBridge();
        // Restore Cordova if need.
        if (savedInstanceState != null) {
            bridgeHandler.restoreState(savedInstanceState);
        }

        webEngine = createEngine();
        // Full-size layout params so the web view fills the FrameLayout container.
        webEngine.getView().setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        addWebView(getWebView());
        // The view background is only changed when the config actually contains the key; the
        // Color.BLACK default is then never used.
        if (config.contains("BackgroundColor")) {
            int backgroundColor = config.getInt("BackgroundColor", Color.BLACK);
            webEngine.getView().setBackgroundColor(backgroundColor);
        }

        webEngine.getView().requestFocusFromTouch();

        // Guarded so an engine that reports itself already initialized is not given the bridge,
        // plugins and config a second time.
        if (!webEngine.isInitialized()) {
            webEngine.init(bridgeHandler, plugins, config);
        }
        // The YCJSBridge plugin is given this fragment so its calls can reach back into the page
        // host; any other plugin type under that name is left untouched.
        BridgePlugin plugin = webEngine.getConfigHandler().getPlugin("YCJSBridge");
        if (plugin instanceof YCJSBridge) {
            ((YCJSBridge) plugin).setWebHost(this);
        }

        bridgeHandler.setConfigHandler(webEngine.getConfigHandler());

        // Lower-cased with Locale.ENGLISH so the comparison does not change under locales with
        // special case rules; only the value "media" routes hardware volume keys to the music
        // stream.
        String volumeStream = config.getString("DefaultVolumeStream", "").toLowerCase(Locale.ENGLISH);
        if ("media".equals(volumeStream)) {
            hostActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        View parentView = webEngine.getView();
        // Client replacement and settings apply only when the engine's view is a CustomWebView;
        // the casts assume the engine wraps a SystemWebViewEngine and would throw otherwise.
        if (parentView instanceof CustomWebView) {
            CustomWebView webView = (CustomWebView) parentView;
            webView.setWebViewClient(new WebClient(this, (SystemWebViewEngine) webEngine.getEngine()));
            webView.setWebChromeClient(new ChromeClient(this, (SystemWebViewEngine) webEngine.getEngine()));
            WebSettings webSettings = webView.getSettings();
            // The suffix is appended once here; updateUserAgent re-checks it on every page start
            // in case the user-agent string is reset.
            appendUserAgent(webSettings);

            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptEnabled(true);

            // Mixed-content mode exists from Lollipop onward; compatibility mode lets a secure
            // page load some insecure subresources under the WebView's own rules.
            if (DeviceInfo.isLollipopOrLater()) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            // These setters exist from Jelly Bean; false keeps pages loaded from file URLs from
            // reading other files or other origins.
            if (DeviceInfo.isJellyBeanOrLater()) {
                webSettings.setAllowFileAccessFromFileURLs(false);
                webSettings.setAllowUniversalAccessFromFileURLs(false);
            }

            webView.setHorizontalScrollbarOverlay(true);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.setHorizontalScrollBarEnabled(true);
        }
    }

    private void initConfig() {
        // Runs during onCreateView, so getActivity() is expected to be non-null; the launching
        // intent's extras are applied on top of the built config, and plugins come from the same
        // builder so they match that config.
        Activity activity = getActivity();
        ConfigBuilder configBuilder = new ConfigBuilder();
        configBuilder.setActivity(activity);
        this.config = configBuilder.build();
        Bundle extras = activity.getIntent().getExtras();
        config.applyExtras(extras);

        this.plugins = configBuilder.getPlugins();
    }

    /**
     * Create a BridgeHandler.
     */
    private BridgeHandler createBridge() {
        // Anonymous subclass that forwards every bridge call to onBridgeCall, letting subclasses
        // extend the handled methods by overriding it.
        return new BridgeHandler(hostActivity) {
            @Override
            public Object onCall(String method, Object args) {
                return BaseWebFragment.this.onBridgeCall(method, args);
            }
        };
    }

    /**
     * Create an Engine
     */
    private WebEngine createEngine() {
        // EngineFactory wraps a WebView created for the host activity with the config already
        // built in initConfig.
        return new EngineFactory(EngineFactory.createWebView(hostActivity, config));
    }

    public Object onBridgeCall(String method, Object data) {
        // Handles "onReceivedError" with a JSON payload carrying errorCode, description and url,
        // and "exit", which finishes the host; a malformed payload is only printed, and every call
        // returns null.
        if ("onReceivedError".equals(method)) {
            JSONObject error = (JSONObject) data;
            try {
                onReceivedError(error.getInt("errorCode"), error.getString("description"), error.getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("exit".equals(method)) {
            hostActivity.finish();
        }
        return null;
    }

    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // Routes bridge-reported errors through the same onWebError path as WebView errors, using
        // the current WebView.
        onWebError(getWebView(), errorCode, description, failingUrl);
    }

    public void loadUrl(String url) {
        // Re-reads KeepRunning before each load so onResume can pass the current value to the
        // engine; any load failure is logged rather than thrown to the caller.
        keepRunning = config.getBoolean("KeepRunning", true);

        try {
            webEngine.loadUrl(url, true);
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("Load url error : " + url, e);
        }
    }

    public void loadUrlWithHeaders(String url, Map<String, String> headers) {
        // Same as loadUrl but forwards extra request headers to the engine.
        keepRunning = config.getBoolean("KeepRunning", true);

        try {
            webEngine.loadUrl(url, true, headers);
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("Load url error : " + url, e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the WebView is paused here; the engine itself is stopped in onStop.
        WebView webView = getWebView();
        if (webView != null) {
            webView.onPause();
        }
    }

    public void handleIntent(Intent intent) {
        // Ignored when called before setupWebView has created the engine.
        if (webEngine != null) {
            webEngine.onNewIntent(intent);
        }
    }

    protected abstract String getStartUrl();

    @Override
    public void onResume() {
        super.onResume();

        // A null engine means onCreateView has not built the view yet, so there is nothing to
        // resume.
        if (webEngine == null) {
            return;
        }

        // Focus moves to the window's decor view before the engine is told its keep-running
        // setting and the WebView resumes.
        hostActivity.getWindow().getDecorView().requestFocus();
        webEngine.setKeepRunning(keepRunning);

        WebView webView = getWebView();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (webEngine == null) {
            return;
        }

        // Engine stop and start mirror the fragment's visibility, paired with onStart below.
        webEngine.stop();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (webEngine == null) {
            return;
        }

        webEngine.start();
    }

    @Override
    public void onDestroy() {
        // Clearing handler first means a delete thread that finishes after destruction finds no
        // handler and does not relaunch the camera.
        super.onDestroy();

        deleteThread = null;
        handler = null;
        DialogUtils.dismissDialog(imageChooserDialog);

        // Engine and WebView are torn down in separate try blocks so a failure in one still lets
        // the other be released.
        try {
            if (webEngine != null) {
                webEngine.destroy();
            }
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("CordovaWebView destroy error", e);
        }
        try {
            WebView webView = getWebView();
            if (webView != null) {
                webView.freeMemory();
                webView.destroy();
            }
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("webView destroy error", e);
        }
    }

    public void handleRequest(Intent intent, int requestCode, Bundle bundle) {
        // Only the request code is passed to the bridge; the intent and bundle are not used.
        bridgeHandler.onRequest(requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 3) {
            if (shareCallback != null) {
                // The share callback hears about both success and failure before the success
                // snackbar and event report.
                shareCallback.onChanged(Activity.RESULT_OK == resultCode);
            }
            if (Activity.RESULT_OK == resultCode) {
                SnackbarUtils.showSnackbar(contentContainer, R.string.avu, Snackbar.LENGTH_SHORT);
                ReportHelper.reportEvent(getActivity(), 2, "yc_webview", "wv_ui_actions", "share_friend_success", null, null, null);
            }
        } else if (4 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                SnackbarUtils.showSnackbar(contentContainer, R.string.avu, Snackbar.LENGTH_SHORT);
            }
        } else if (requestCode == 1
                || requestCode == 2) {
            // No page input is waiting, for example after clearFileCallbacks already answered it,
            // so the result is dropped.
            if (filePathCallback == null && filePathCallbacks == null) {
                return;
            }

            // A cancelled picker still answers the page with null, otherwise its file input would
            // stay pending.
            if (resultCode != Activity.RESULT_OK) {
                clearFileCallbacks();
                return;
            }

            Uri result = null;
            switch (requestCode) {
                // The camera wrote its image to the file named in EXTRA_OUTPUT, so the URI is
                // rebuilt from cameraImagePath instead of the returned intent; remembering it in
                // lastImagePath lets the next capture delete it first.
                case 2:
                    if (!TextUtils.isEmpty(cameraImagePath)) {
                        result = Uri.fromFile(new File(cameraImagePath));
                        lastImagePath = cameraImagePath;
                    }
                    break;
                case 1:
                    if (intent != null) {
                        result = intent.getData();
                    }
                    break;
            }

            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(result);
                filePathCallback = null;
            }

            if (filePathCallbacks != null) {
                // The array callback receives a one-element array; when no URI was obtained that
                // element is null.
                filePathCallbacks.onReceiveValue(new Uri[]{result});
                filePathCallbacks = null;
            }

        }
    }

    public void handlePluginResult(int requestCode, int resultCode, Intent intent) {
        // Forwards activity results meant for bridge plugins; onActivityResult above does not call
        // this.
        this.bridgeHandler.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves the bridge state that setupWebView restores from the same bundle when the fragment
        // is recreated.
        bridgeHandler.saveState(bundle);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (webEngine == null) {
            return;
        }

        ConfigHandler configHandler = webEngine.getConfigHandler();
        if (configHandler != null) {
            configHandler.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        try {
            // The bridge sees every permission result first so plugin requests are answered; the
            // switch then handles this fragment's own codes 64 (camera), 32 (read storage) and
            // 1024 (write storage).
            bridgeHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (JSONException exception) {
            FileLogger.infoWithThrowable(
                    "JSONException: Parameters fed into the method are not valid", exception
            );
        }
        switch (requestCode) {
            case 64:
                // An empty grantResults array, which arrives when the request is interrupted,
                // counts as a denial and answers the page with null.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // After the camera grant the storage permission is still needed; when that
                    // starts another request the method returns and the 1024 result below launches
                    // the camera, so launchCamera runs only once both are granted.
                    boolean ret = requestPermissionWithRationale(hostActivity, this, 1024,
                            true, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            R.string.aj2, R.string.aj1, R.string.a8z, R.string.aj0);
                    if (ret == true) {
                        return;
                    }
                    launchCamera();
                } else {
                    clearFileCallbacks();
                }
                break;
            case 32:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchGallery();
                } else {
                    clearFileCallbacks();
                }
                break;
            case 1024:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else {
                    clearFileCallbacks();
                }
                break;
            default:
                break;
        }
    }

    public FragmentHostActivity getHostActivity() {
        return hostActivity;
    }

    public WebView getWebView() {
        // Null before the engine exists or when its view is not a WebView, so callers must check.
        if (webEngine != null && webEngine.getView() instanceof WebView) {
            return (WebView) webEngine.getView();
        }
        return null;
    }

    protected void appendUserAgent(final WebSettings webSettings) {
        // Appends unconditionally, so it is meant to run once per WebView at setup; the fetched
        // suffix is cached for updateUserAgent.
        String originalUa = webSettings.getUserAgentString();
        if (TextUtils.isEmpty(userAgentSuffix)) {
            userAgentSuffix = HostWhitelist.getUserAgentSuffix();
        }
        webSettings.setUserAgentString(originalUa + userAgentSuffix);
    }

    private void updateUserAgent(final WebView webView) {
        // Appends only when the suffix is set and missing; for example a string already ending in
        // the suffix is left as is, so repeated page starts never duplicate it.
        final WebSettings webSettings = webView.getSettings();
        if (!TextUtils.isEmpty(userAgentSuffix)) {
            String ua = webSettings.getUserAgentString();
            if (!TextUtils.isEmpty(ua) && !ua.contains(userAgentSuffix)) {
                webSettings.setUserAgentString(ua + userAgentSuffix);
            }
        }
        FileLogger.info("Set Or Update User Agent : " + webSettings.getUserAgentString());
    }

    public void showShareMenu(boolean show) {
        if (titleBar == null) {
            return;
        }
        // The listener reads hasError and pageFinished at click time, so the popup reflects the
        // page state when tapped rather than when the menu was shown.
        if (show) {
            if (menuClickListener == null) {
                menuClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMoreMenu(view, hasError || !pageFinished);
                    }
                };
            }
            Menu menu = titleBar.getMenu();
            // The menu resource is inflated only when the avv item is missing, so repeated calls
            // do not add duplicate items.
            if (menu == null || menu.findItem(R.id.avv) == null) {
                titleBar.inflateMenu(R.menu.n);
                menu = titleBar.getMenu();
            }
            View menuView = menu.findItem(R.id.avv).getActionView();
            menuView.setOnClickListener(menuClickListener);
            menuView.setVisibility(View.VISIBLE);
        } else {
            Menu menu = titleBar.getMenu();
            if (menu != null && menu.findItem(R.id.avv) != null) {
                View menuView = menu.findItem(R.id.avv).getActionView();
                menuView.setVisibility(View.GONE);
            }
        }
    }

    public void showFab(boolean show) {
        if (show) {
            // The ViewStub can be inflated only once, so the FAB is built on first show and
            // afterwards only its visibility changes.
            if (fabMenu == null) {
                ViewStub fabStub = rootView.findViewById(R.id.avk);
                fabMenu = (FloatingActionMenu) fabStub.inflate();
                fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {

                    long lastClickTime = 0;

                    @Override
                    public void onClick(View view) {
                        // Debounce: only lastClickTime of accepted clicks counts; with a click
                        // accepted at 1000 ms, one at 1500 ms is ignored (500 < 700) and one at
                        // 1800 ms is accepted.
                        if (SystemClock.elapsedRealtime() - lastClickTime < 700) {
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();
                        String shareUrl = getWebView().getUrl();
                        if (TextUtils.isEmpty(shareUrl)) {
                            SnackbarUtils.showSnackbar(contentContainer, R.string.b8r, Snackbar.LENGTH_LONG);
                        } else {
                            shareNews(shareUrl, getWebView().getTitle());
                        }
                        // The hook runs after every accepted click, whether the share started or
                        // the empty-URL snackbar was shown.
                        onWebReady();
                    }
                });
            }
            fabMenu.setVisibility(View.VISIBLE);
        } else if (fabMenu != null) {
            fabMenu.setVisibility(View.GONE);
        }
    }


    public void showNavBar(boolean show) {
        // Skipped while the host is finishing or detached; hiding leaves the bar in place for a
        // later show.
        if (isHostFinishing()) {
            return;
        }
        if (show) {
            createNavBar();
        } else if (navBar != null) {
            navBar.setVisibility(View.GONE);
        }
    }

    private void createNavBar() {
        // The bar is built and added to rootView once; one listener tells the three buttons apart
        // by identity.
        if (navBar == null) {
            LayoutInflater inflater = LayoutInflater.from(hostActivity);
            navBar = (ViewGroup) inflater.inflate(R.layout.kr, rootView, false);

            backButton = navBar.findViewById(R.id.avm);
            forwardButton = navBar.findViewById(R.id.avl);
            refreshButton = navBar.findViewById(R.id.avu);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebView webView = getWebView();
                    if (webView == null) {
                        return;
                    }
                    if (v == backButton) {
                        goBack();
                    } else if (v == forwardButton) {
                        if (webView.canGoForward()) {
                            webView.goForward();
                        }
                    } else if (v == refreshButton) {
                        reload();
                    }
                }
            };

            backButton.setOnClickListener(listener);
            forwardButton.setOnClickListener(listener);
            refreshButton.setOnClickListener(listener);

            rootView.addView(navBar);
        }
        navBar.setVisibility(View.VISIBLE);
    }

    // Goes back in the web history if possible
    protected void goBack() {
        WebView webView = getWebView();
        if (webView == null) {
            return;
        }
        // After going back from an error page, reloadTask is posted 500 ms later to drop the error
        // view; onWebError removes that task if a new error arrives first.
        if (webView.canGoBack()) {
            webView.goBack();
            if (hasError) {
                ThreadDispatcher.getMainHandler().postDelayed(reloadTask, 500);
            }
        }
    }

    /**
     * Only clears the error view, and only if hasError is still true when it runs; it does not
     * reload the page.
     */
    private Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            WebView webView = getWebView();
            if (webView != null && hasError) {
                clearError(webView);
            }
        }
    };

    // If Can't go forward, button will get disabled
    protected void updateNavButtons() {
        // Works only while the bar is visible; the forward check casts the engine view to
        // CustomWebView.
        if (navBar != null && navBar.getVisibility() == View.VISIBLE) {
            backButton.setEnabled(webEngine.canGoBack());
            forwardButton.setEnabled(((CustomWebView) webEngine.getView()).canGoForward());
        }
    }

    private void showMoreMenu(View anchor, boolean fromError) {
        // When fromError is true both share items are hidden and the open-browser item's a9x child
        // stays in its layout default state; copy and refresh items always show theirs.
        if (isHostFinishing()) {
            return;
        }
        ViewGroup menuView = (ViewGroup) LayoutInflater.from(hostActivity).inflate(R.layout.ks, null, false);

        View shareFriendItem = menuView.findViewById(R.id.avp);
        if (fromError) {
            shareFriendItem.setVisibility(View.GONE);
        } else {
            final ImageView iconView = shareFriendItem.findViewById(R.id.a9y);
            iconView.setImageResource(R.drawable.ar_);
            final TextView titleView = shareFriendItem.findViewById(R.id.a9z);
            titleView.setText(R.string.avk);
        }

        View openBrowserItem = menuView.findViewById(R.id.avn);
        ImageView iconView = openBrowserItem.findViewById(R.id.a9y);
        iconView.setImageResource(R.drawable.ard);
        TextView titleView = openBrowserItem.findViewById(R.id.a9z);
        titleView.setText(R.string.avl);
        if (!fromError) {
            openBrowserItem.findViewById(R.id.a9x).setVisibility(View.VISIBLE);
        }

        View copyLinkItem = menuView.findViewById(R.id.avo);
        iconView = copyLinkItem.findViewById(R.id.a9y);
        iconView.setImageResource(R.drawable.ar9);
        titleView = copyLinkItem.findViewById(R.id.a9z);
        titleView.setText(R.string.avj);
        copyLinkItem.findViewById(R.id.a9x).setVisibility(View.VISIBLE);

        View refreshItem = menuView.findViewById(R.id.avq);
        iconView = refreshItem.findViewById(R.id.a9y);
        iconView.setImageResource(R.drawable.are);
        titleView = refreshItem.findViewById(R.id.a9z);
        titleView.setText(R.string.avm);
        refreshItem.findViewById(R.id.a9x).setVisibility(View.VISIBLE);

        View shareSnsItem = menuView.findViewById(R.id.avr);
        if (fromError) {
            shareSnsItem.setVisibility(View.GONE);
        } else {
            iconView = shareSnsItem.findViewById(R.id.a9y);
            iconView.setImageResource(R.drawable.arf);
            titleView = shareSnsItem.findViewById(R.id.a9z);
            titleView.setText(R.string.avn);
            shareSnsItem.findViewById(R.id.a9x).setVisibility(View.VISIBLE);
        }

        // Focusable popup; a background drawable is set so touches outside dismiss it, which older
        // platform versions require.
        final PopupWindow popWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        popWindow.setOutsideTouchable(true);
        popWindow.setAnimationStyle(R.style.om);
        popWindow.setContentView(menuView);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a WebView the click returns early and the popup stays open; every other
                // path ends in dismiss.
                WebView webView = getWebView();
                if (webView == null) {
                    return;
                }
                int clickId = view.getId();
                if (R.id.avp == clickId) {
                    // Passes the page title, the URL as both description and link, and an empty
                    // image, so shareRichUrl lets resolveShareImage choose one.
                    shareRichUrl(webView.getTitle(), webView.getUrl(), "", webView.getUrl(), null, false);
                    ReportHelper.reportEvent(getActivity(), 2, "yc_webview", "wv_ui_actions", "share_friend", null, null, null);
                } else if (R.id.avn == clickId) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        hostActivity.startActivity(intent);
                    } catch (Throwable ignored) {
                        ignored.printStackTrace();
                    }
                } else if (R.id.avo == clickId) {
                    ClipboardHelper.setClipboardText(hostActivity, webView.getUrl());
                    SnackbarUtils.showSnackbar(contentContainer, R.string.b8o, Snackbar.LENGTH_SHORT);
                } else if (R.id.avq == clickId) {
                    reload();
                } else if (R.id.avr == clickId) {
                    // The SNS share uses an empty image URL and hostHtml false, so showShareDialog
                    // derives the image from the page URL.
                    final String shareUrl = webView.getUrl();
                    final String shareImageUrl = "";
                    showShareDialog(webView.getTitle(),
                            shareUrl,
                            shareImageUrl,
                            shareUrl,
                            hostActivity.getString(R.string.azh, shareUrl),
                            false);
                    ReportHelper.reportEvent(getActivity(), 2, "yc_webview", "wv_ui_actions", "share_sns", null, null, null);

                }

                popWindow.dismiss();
            }
        };
        shareFriendItem.setOnClickListener(onClickListener);
        openBrowserItem.setOnClickListener(onClickListener);
        copyLinkItem.setOnClickListener(onClickListener);
        refreshItem.setOnClickListener(onClickListener);
        shareSnsItem.setOnClickListener(onClickListener);
        popWindow.showAsDropDown(anchor);
    }

    public void shareRichUrl(final String title, final String desc, final String imgUrl, final String url, final OnValueChangedListener callback,
                             final boolean imgInDesc) {
        final BaseWebFragment fragment = this;
        // Posted to the main thread, and skipped if the fragment is no longer alive by then; the
        // share screen's result returns to onActivityResult with request code 3.
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!ActivityState.isFragmentAlive(fragment)) {
                    return;
                }

                RichUrlEntry entry = new RichUrlEntry();
                entry.msg = url;
                entry.text = title;
                // An empty description falls back to the URL; imgInDesc true takes imgUrl
                // verbatim, otherwise an empty image is replaced by resolveShareImage.
                entry.desc = !TextUtils.isEmpty(desc) ? desc : url;
                entry.url = url;
                if (imgInDesc) {
                    entry.img = imgUrl;
                } else {
                    entry.img = resolveShareImage(imgUrl, url);
                }
                Bundle bundle = new Bundle();
                shareCallback = callback;
                bundle.putString("share-target-mime-type", "text/richurl-x");
                bundle.putBoolean("share-create_msg", true);
                bundle.putString("share-target-entry-date", RichUrlEntry.toJsonArray(entry).toString());
                DalvenoContainerActivity.presentFragmentFromFragmentWithAnim(BaseWebFragment.this, ConversationShareFragment.class,
                        bundle, 3, 1);
                // The banner event is reported only when the fragment arguments supplied a banner
                // id.
                if (!TextUtils.isEmpty(bannerId)) {
                    ReportHelper.reportEvent(AppContext.getContext(), 2, "bannersEvbeNexTab", "bannerWebShare", bannerId, null, null, null);
                }
            }
        });
    }

    protected void shareNews(final String shareUrl, final String shareTitle) {
        final BaseWebFragment fragment = this;
        // Builds a JSON payload with title and link for the share screen; a JSON error is printed
        // and the share still opens with whatever fields were set, returning later with request
        // code 4.
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!ActivityState.isFragmentAlive(fragment)) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("share-target-mime-type", "application/news");
                bundle.putBoolean("share-create_msg", true);
                JSONObject jObject = new JSONObject();
                try {
                    jObject.put("title", shareTitle);
                    jObject.put("link", shareUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                bundle.putString("share-target-entry-date", jObject.toString());

                DalvenoContainerActivity.presentFragmentFromFragmentWithAnim(BaseWebFragment.this, ConversationShareFragment.class,
                        bundle, 4, 1);
            }
        });
    }

    public void showShareDialog(String title, String desc, String imageUrl, String shortUrl, String sharedStr, boolean hostHtml) {
        SharePopupController controller = new SharePopupController(hostActivity, this, rootView);
        // With hostHtml true the image is passed through unchanged; otherwise an empty image is
        // filled from the short URL.
        imageUrl = !hostHtml ? resolveShareImage(imageUrl, shortUrl) : imageUrl;
        controller.setShareData(title, desc, imageUrl, shortUrl, sharedStr, hostHtml);
        controller.show();
    }

    private String resolveShareImage(String imageUrl, String shortUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            Uri shortUri = null;
            if (!TextUtils.isEmpty(shortUrl)) {
                try {
                    shortUri = Uri.parse(shortUrl);
                } catch (Throwable e) {
                    FileLogger.info("[YC-WV] uri parse error : " + shortUrl);
                }
            }
            String host = shortUri == null ? "" : shortUri.getHost();
            String scheme = shortUri == null ? "" : shortUri.getScheme();
            // No usable host (empty, relative or unparseable link) or a URI building failure falls
            // back to the azg string resource.
            if (TextUtils.isEmpty(host)) {
                imageUrl = hostActivity.getString(R.string.azg);
            } else {
                try {
                    URI uri = new URI(scheme, host, "/favicon.ico", null);
                    imageUrl = uri.toString();
                } catch (URISyntaxException e) {
                    imageUrl = hostActivity.getString(R.string.azg);
                }
            }
        }
        FileLogger.info("Share image url : " + imageUrl);
        return imageUrl;
    }

    protected void onPageStart(WebView webView, String url, Bitmap bitmap) {

    }

    private void updateProgress(WebView webView, int progress) {
        // When a subclass declines progress display the bar is hidden; otherwise 100 hides it and
        // any other value shows it, so progress 35 makes it visible at 35.
        if (!shouldShowProgress(webView, progress)) {
            if (progressBar.getVisibility() != View.GONE) {
                progressBar.setVisibility(View.GONE);
            }
            return;
        }
        if (progress == 100) {
            progressBar.setVisibility(View.GONE);
        } else {
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(progress);
        }
    }

    /**
     * Policy hooks: shouldShowProgress controls the bar, and shouldInterceptUrl returning true
     * makes WebClient consume the navigation before any other check.
     */
    protected boolean shouldShowProgress(WebView webView, int progress) {
        return true;
    }

    protected boolean shouldInterceptUrl(WebView webView, String url) {
        return false;
    }

    protected void onWebReady() {

    }

    public synchronized void reload() {
        // Synchronized with onWebError and clearError; the error view is removed first, but the
        // WebView stays hidden until onPageFinished sees hasError false and shows it.
        WebView webView = getWebView();
        if (webView == null) {
            return;
        }
        if (hasError) {
            clearError(webView);
        }

        webView.reload();
    }

    protected void finishHost() {
        // The host is finished only if not already finishing, yet the page-exit animation call
        // runs in every case, even with a null host.
        FragmentHostActivity host = hostActivity;
        if (host != null && !host.isFinishing()) {
            host.finish();
        }
        PageAnimation.pageFinish(host);
    }
    protected boolean isHostFinishing() {
        // Also true once the fragment is detached and getActivity() returns null.
        Activity activity = getActivity();
        return activity == null || activity.isFinishing();
    }

    private synchronized void onWebError(final WebView webView,
                                         final int errorCode,
                                         final String description,
                                         final String failingUrl) {
        // The local hasError only decides whether to show the error view here; the field is set
        // further down once the view is in place.
        FileLogger.info("[YC-WV]receiverWebError [" + errorCode + "], url : " + failingUrl);
        if (isHostFinishing()) {
            return;
        }
        boolean hasNetwork = NetworkMonitor.isCachedConnected();
        boolean hasError = false;
        // bad url or host lookup failure
        switch (errorCode) {
            case -12:
            case -2:
                hasError = true;
                break;
            default:
                break;
        }
        // Other error codes show the error view only when the cached network state says offline.
        if (hasError || !hasNetwork) {
            // A pending reloadTask from an earlier back navigation is cancelled so it cannot clear
            // this new error.
            ThreadDispatcher.getMainHandler().removeCallbacks(reloadTask);
            showFab(false);
            // The error view is inflated once and its variant, retry or offline, stays fixed until
            // clearError removes it; in the retry variant tapping the icon calls reload.
            if (errorView == null) {
                LayoutInflater inflater = LayoutInflater.from(hostActivity);
                errorView = (ViewGroup) inflater.inflate(R.layout.kp, contentContainer, false);
                ImageView iconView = errorView.findViewById(R.id.avi);
                TextView titleView = errorView.findViewById(R.id.avj);
                TextView messageView = errorView.findViewById(R.id.avh);
                if (hasNetwork) {
                    iconView.setImageResource(R.drawable.jq);
                    titleView.setText(R.string.avg);
                    messageView.setText(R.string.avo);
                    iconView.setTag(webView);
                    iconView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            reload();
                        }
                    });
                } else {
                    iconView.setImageResource(R.drawable.arc);
                    titleView.setText(R.string.a8e);
                    messageView.setText(R.string.avi);
                    iconView.setOnClickListener(null);
                }
                contentContainer.addView(errorView);
            }
            webView.setVisibility(View.GONE);
            this.hasError = true;
        }
        // The subclass hook runs for every reported error while the host is alive, even when no
        // error view was shown.
        onPageError(webView, errorCode, description, failingUrl);
    }

    /**
     * When true, WebClient reports any finished page that is neither a network nor an asset URL as
     * error -2, which onWebError always turns into the error view.
     */
    protected boolean shouldReportIllegalUrl() {
        return true;
    }

    protected void onPageError(final WebView webView,
                               final int errorCode,
                               final String description,
                               final String failingUrl) {

    }

    protected synchronized void clearError(WebView webView) {
        // Only removes the error view and resets the flag; making the WebView visible again is
        // left to onPageFinished.
        hasError = false;
        if (errorView != null) {
            contentContainer.removeView(errorView);
            errorView = null;
        }
    }

    protected void updateTitle(String title) {
        if (titleBar == null) {
            return;
        }

        // While an error is shown the title is blanked; a null title is always passed through, and
        // other titles are set only when they differ from lastTitle.
        if (hasError) {
            titleBar.setTitle("");
            return;
        }

        if (title == null) {
            lastTitle = title;
            titleBar.setTitle(title);
            return;
        }

        if (!title.equals(lastTitle)) {
            lastTitle = title;
            titleBar.setTitle(title);
        }
    }

    protected boolean shouldAllowJsDialog(WebView webView,
                                          String url,
                                          String message,
                                          final JsResult result) {
        // Debug builds and debug mode allow every page's JS dialogs; otherwise the URL host,
        // lower-cased with Locale.ENGLISH, must be the hard-coded domain, one of its subdomains,
        // or allowed by UrlWhitelist.
        if (DalvenoApplication.debugEnabled || FragmentHostActivity.debugMode) {
            return true;
        }

        Uri uri = Uri.parse(url);
        if (uri == null) {
            return false;
        }
        String host = uri.getHost();
        // URLs without a host, such as relative or some local URLs, get their dialogs cancelled.
        if (host == null) {
            return false;
        }

        host = host.toLowerCase(Locale.ENGLISH);
        if (host.equals("videochat.example")
                || host.endsWith(".videochat.example")
                || UrlWhitelist.getInstance().isHostAllowed(host)) {
            return true;
        }

        return false;
    }

    private void clearFileCallbacks() {
        // Answers any waiting page input with null and nulls the fields, so the page's input
        // completes and a later result cannot answer it twice.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        if (filePathCallbacks != null) {
            filePathCallbacks.onReceiveValue(null);
            filePathCallbacks = null;
        }
    }

    public void showImageChooser() {
        // Item 0 is the camera and item 1 the gallery; outside touches are disabled, so the dialog
        // ends only through an item or the back key, and back answers the page with null.
        imageChooserDialog = new ListDialog(hostActivity);
        String camera = getString(R.string.ra);
        String gallery = getString(R.string.r_);
        List<String> items = new ArrayList<>();
        items.add(camera);
        items.add(gallery);
        imageChooserDialog.setItems(items);
        imageChooserDialog.setCanceledOnTouchOutside(false);
        imageChooserDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    DialogUtils.dismissDialog(imageChooserDialog);
                    clearFileCallbacks();
                    return true;
                }
                return false;
            }
        });
        imageChooserDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    // The dialog is dismissed only while the host is alive; permission handling
                    // continues either way.
                    if (!isHostFinishing()) {
                        DialogUtils.dismissDialog(imageChooserDialog);
                        imageChooserDialog = null;
                    }

                    // Camera needs CAMERA (code 64) then write storage (code 1024); a true return
                    // means a request or explanation is in progress and onRequestPermissionsResult
                    // resumes the flow, so launchCamera runs here only when both are already
                    // granted.
                    boolean ret = requestPermissionWithRationale(hostActivity, BaseWebFragment.this, 64, true, Manifest.permission.CAMERA,
                            R.string.aj4, R.string.aj3, R.string.a8z, R.string.aiw);
                    if (ret == true) {
                        return;
                    }
                    ret = requestPermissionWithRationale(hostActivity, BaseWebFragment.this, 1024, true, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            R.string.aj2, R.string.aj1, R.string.a8z, R.string.aj0);
                    if (ret == true) {
                        return;
                    }
                    launchCamera();
                } else if (position == 1) {
                    if (!isHostFinishing()) {
                        DialogUtils.dismissDialog(imageChooserDialog);
                        imageChooserDialog = null;
                    }
                    // The gallery needs only read storage, requested with code 32 and resumed in
                    // onRequestPermissionsResult.
                    boolean ret = requestPermissionWithRationale(hostActivity, BaseWebFragment.this, 32, true, Manifest.permission.READ_EXTERNAL_STORAGE,
                            R.string.aj2, R.string.aj1, R.string.a8z, R.string.aj0);
                    if (ret == true) {
                        return;
                    }
                    launchGallery();
                }
            }
        });
        imageChooserDialog.show();
    }

    private void launchCamera() {
        // Two passes: with a previous capture the file is deleted off the main thread,
        // lastImagePath is cleared, and the handler calls launchCamera again, which then takes the
        // else branch and starts the camera.
        if (!TextUtils.isEmpty(lastImagePath)) {
            // remove the previous capture first, then come back here via the handler
            deleteThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    File lastFile = new File(lastImagePath);
                    if (lastFile != null) {
                        lastFile.delete();
                    }
                    lastImagePath = "";
                    Handler h = handler;
                    if (h != null) {
                        h.sendEmptyMessage(1);
                    }
                }
            });
            deleteThread.start();
        } else {
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A random name per capture keeps files from colliding in the app's external pictures
            // directory.
            String token = String.valueOf(UUID.randomUUID());
            File file = new File(hostActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), token + "_upload.png");
            // From API 24 handing a file URI to another app throws, so a FileProvider content URI
            // with read permission is used; the authority must match the provider the app
            // declares.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                captureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(hostActivity, "ai.evroza.videochat.fileprovider", file);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
            } else {
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            }
            // Recorded before launching so onActivityResult with code 2 can build the result from
            // it.
            cameraImagePath = file.getAbsolutePath();
            startActivityForResult(captureIntent, 2);
        }
    }

    /**
     * Any message relaunches the camera on the thread that created the fragment; it is nulled in
     * onDestroy so a late delete thread does nothing.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            launchCamera();
        }
    };

    private void launchGallery() {
        // The chosen URI comes back in the result intent's data under request code 1.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Image Chooser"), 1);
    }

    private boolean requestPermissionWithRationale(final Activity activity,
                                                   final Fragment fragment, final int requestCode,
                                                   final boolean useFragment, final String permission,
                                                   final int alertTitle, final int alertMessage,
                                                   final int alertPositiveButton,
                                                   final int alertNegativeButton) {
        try {
            // Returns true on Marshmallow and later when the permission is missing, meaning the
            // caller must stop and wait; false means granted, an older platform, or a failed
            // check, and the caller proceeds directly.
            if (DeviceInfo.isMarshmallowOrLater()
                    && PermissionChecker.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // Any pending page file callback stays open while asking, so a later grant can
                // still deliver the picked image. A denial answers it with null.
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The rationale flag is false both before the first request and after the
                        // user blocked further prompts, so the stored first-time flag tells the
                        // two apart.
                        boolean showRationale = PermissionHelper.shouldShowRationale(activity, permission);
                        FileLogger.info("showRationale:" + showRationale);
                        SharedPreferences preferences = activity.getSharedPreferences("request.permission-", Context.MODE_MULTI_PROCESS);
                        boolean isFirstTime = preferences.getBoolean("request.permission-" + permission, true);
                        if ((isFirstTime) || showRationale) {
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }
                            // With useFragment true the result arrives in this fragment's
                            // onRequestPermissionsResult; otherwise it goes to the activity.
                            if (useFragment) {
                                requestPermissions(new String[]{permission}, requestCode);
                            } else {
                                PermissionHelper.requestPermissions(activity, new String[]{permission}, requestCode);
                            }
                            // The first-time flag is cleared only after a request was made, so the
                            // next blocked check shows the explanation dialog instead.
                            if (preferences != null && isFirstTime) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("request.permission-" + permission, false);
                                editor.commit();
                            }
                        } else {
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity == null || activity.isFinishing()) {
                                        return;
                                    }
                                    // On this path the page input is answered with null before the
                                    // dialog, since no permission result will follow to resume the
                                    // flow.
                                    clearFileCallbacks();
                                    ConfirmDialog dialog = new ConfirmDialog(activity);
                                    dialog.setTitle(alertTitle);
                                    dialog.setMessage(alertMessage);
                                    dialog.setStyle(1, 2);
                                    // Both buttons broadcast the same action with the permission
                                    // name and code; the positive button sets reject true, while
                                    // the negative one first opens the app's system settings page
                                    // and sends reject false.
                                    dialog.setPositiveButton(alertPositiveButton, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent intent = new Intent("user_cancel_request_permission_dialog");
                                            intent.putExtra("request_permission_name", permission);
                                            intent.putExtra("request_permission_code", requestCode);
                                            intent.putExtra("request_permission_reject", true);
                                            BroadcastHelper.send(intent);
                                        }
                                    });
                                    dialog.setNegativeButton(alertNegativeButton, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.parse("package:" + PackageHelper.getPackageName2()));
                                            try {
                                                activity.startActivity(intent);
                                            } catch (Exception e) {
                                            }
                                            Intent userCacelIntent = new Intent("user_cancel_request_permission_dialog");
                                            userCacelIntent.putExtra("request_permission_name", permission);
                                            userCacelIntent.putExtra("request_permission_code", requestCode);
                                            userCacelIntent.putExtra("request_permission_reject", false);
                                            BroadcastHelper.send(userCacelIntent);
                                        }
                                    });
                                    dialog.show();
                                }
                            });
                        }
                    }
                });
                return true;
            }
        } catch (Exception ex) {
            FileLogger.info("check permission-" + permission + " failed:" + ex.getMessage());
        }
        return false;
    }

    /**
     * Empty hooks for subclasses; onHostBound runs from bindHost after the host and title bar are
     * stored.
     */
    protected void onHostBound(FragmentHostActivity host, YCTitleBar titleBar) {

    }

    protected void onPageFinishedHook(WebView webView, String url) {

    }

    protected void onTitleReceived(WebView webView, String title) {

    }

    protected boolean shouldReportIllegalUrl2Placeholder() {
        return true;
    }

    /**
     * Default answers for subclass queries; isExternalHost is false unless overridden.
     */
    public boolean isExternalHost() {
        return false;
    }

    /**
     * The layout must provide the avg container and avs progress bar used by initViews, and an avk
     * ViewStub if showFab is used.
     */
    protected int getLayoutRes() {
        return R.layout.gb;
    }

    // Web Client
    class WebClient extends WebClientBase {
        private BaseWebFragment host;

        public WebClient(BaseWebFragment host, SystemWebViewEngine parentEngine) {
            super(parentEngine);
            this.host = host;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The user-agent suffix is checked before the base class starts the page; the FAB is
            // hidden during each load and reappears from ChromeClient once progress and title
            // allow.
            updateUserAgent(view);
            super.onPageStarted(view, url, favicon);
            updateNavButtons();
            if (enableFab) {
                showFab(false);
            }
            onPageStart(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Non-network, non-asset pages are reported as error -2 before the visibility check,
            // so such a page ends with the error view instead of being shown.
            if (shouldReportIllegalUrl() && !URLUtil.isNetworkUrl(url) && !URLUtil.isAssetUrl(url)) {
                onWebError(view, -2, "Illegal url", url);
            }

            FileLogger.info("[YC-WV] onPageFinished. url : " + url + " ,hasError : " + hasError);
            if (!hasError) {
                view.setVisibility(View.VISIBLE);
            }
            pageFinished = true;
            super.onPageFinished(view, url);

            updateNavButtons();
            onPageFinishedHook(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Subclass interception wins; URLs that URLUtil rejects are treated as app schemes,
            // opened only if UrlWhitelist allows the scheme, and always consumed so the WebView
            // never tries to load them.
            if (shouldInterceptUrl(view, url)) {
                return true;
            }
            if (!URLUtil.isValidUrl(url)) {
                if (DebugFlags.enabled) {
                    FileLogger.info("web invalid url : " + url);
                }
                // if not valid url, check if it is scheme
                if (UrlWhitelist.getInstance().isSchemeAllowed(url)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } catch (Throwable ignore) {

                    }
                } else if (DebugFlags.enabled) {
                    FileLogger.info("web invalid url. not allow scheme : " + url);
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The decision on the certificate error is left to the base class; this override only
            // adds a log line.
            super.onReceivedSslError(view, handler, error);
            FileLogger.info("[YC-WV]onReceivedSslError : " + (error == null ? "" : error.toString()));
        }
    }

    // Chrome Client
    class ChromeClient extends ChromeClientBase {
        private BaseWebFragment host;

        public ChromeClient(BaseWebFragment host, SystemWebViewEngine parentEngine) {
            super(parentEngine);
            this.host = host;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Only a chooser whose first accept type contains "evbenex_image" opens the in-app
            // camera/gallery dialog. Returning true means this side now owns the callback, so it
            // must receive a value, null included, or the page's file input never completes.
            boolean isAppImageRequest = fileChooserParams == null ? false : fileChooserParams.getAcceptTypes() == null ? false : fileChooserParams.getAcceptTypes()[0].contains("evbenex_image");
            if (isAppImageRequest) {
                BaseWebFragment.this.filePathCallbacks = filePathCallback;
                showImageChooser();
            } else {
                super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }
            return true;
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            // Older-platform chooser path; only an accept type containing the in-app marker opens
            // the image chooser, storing the single-URI callback for onActivityResult.
            boolean isAppImageRequest = acceptType == null ? false : acceptType.contains("evbenex_image");
            if (isAppImageRequest) {
                BaseWebFragment.this.filePathCallback = uploadMsg;
                showImageChooser();
            } else {
                super.openFileChooser(uploadMsg, acceptType, capture);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            FileLogger.info("[YC-WV] onReceivedTitle : " + title + " ,enable web title : " + enableWebTitle + " ,hasError : " + hasError);
            super.onReceivedTitle(view, title);
            // The title is read from the view, not the callback argument; updateTitle runs before
            // the FAB check, so a freshly set title counts toward showing the FAB.
            if (enableWebTitle) {
                updateTitle(view.getTitle());
            }
            CharSequence oldTitle = titleBar == null ? "" : titleBar.getTitle();
            if (enableFab && !hasError && !TextUtils.isEmpty(oldTitle)) {
                showFab(true);
            }
            onTitleReceived(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            updateProgress(view, newProgress);
            CharSequence title = titleBar == null ? "" : titleBar.getTitle();
            FileLogger.info("[YC-WV] onProgressChanged : " + title + " ,enable fab : " + enableFab + " ,hasError : " + hasError + " ,newProgress : " + newProgress);
            // The FAB appears only past 10 percent progress with no error and a non-empty title,
            // so progress 5 keeps it hidden while 15 with a title shows it.
            if (enableFab && !hasError && newProgress > 10 && !TextUtils.isEmpty(title)) {
                showFab(true);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning false lets the WebView show its default dialog; cancel plus true
            // suppresses it for disallowed pages.
            if (!shouldAllowJsDialog(view, url, message, result)) {
                result.cancel();
                return true;
            }

            return false;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            if (!shouldAllowJsDialog(view, url, message, result)) {
                result.cancel();
                return true;
            }

            return false;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // The bridge gets first claim on prompt() calls, which Cordova uses as a JS-to-native
            // channel; a non-null reply confirms the prompt without showing any UI.
            String handledRet = parentEngine.bridge.handlePrompt(url, message, defaultValue);
            if (handledRet != null) {
                result.confirm(handledRet);
                return true;
            }
            if (!shouldAllowJsDialog(view, url, message, result)) {
                result.cancel();
                return true;
            }
            return false;
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // Only API 17 and earlier: the first SurfaceView child of the full-screen view is set
            // to draw on top of the window and the view gets a black background.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 || view == null) {
                return;
            }
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                if (viewGroup.getChildAt(i) instanceof SurfaceView) {
                    ((SurfaceView) viewGroup.getChildAt(i)).setZOrderOnTop(true);
                    view.setBackgroundColor(Color.BLACK);
                    break;
                }
            }
        }
    }

}
