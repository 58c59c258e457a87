/*
 * Shows the network connection state and offers follow-up actions, chosen by the "scenerio"
 * argument. Scenario 0 makes a one-off check of the proxy setting and the connection state, and
 * scenario 1 starts a remote probe through the connection binder service. Probe results arrive on
 * probeCallback, possibly off the main thread, and are matched against SPECS, falling back to
 * DEFAULT_SPEC. They are then posted to the main thread, where applySpec picks a panel mode and
 * applyPanelState sets the icon, texts and buttons. Button clicks go through onClick to
 * executeAction, which opens settings, shows confirmation dialogs, sends a report or restarts a
 * probe. probeStartTime serves as the sequence number that ties each callback to the latest probe.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import pl.droidsonroids.gif.GifDrawable;

public class NetworkConnFragment extends BaseFragment implements View.OnClickListener {

    // UI shown for a probe state; a negative type or stage and a zero status match any value
    static class UiSpec {

        /**
         * These are the match keys read by matches. applySpec ignores them and uses only the
         * display and button fields below.
         */
        final int probeType;
        final int probeStage;
        final int probeStatus;

        // icon and message texts
        final int iconRes;
        final int messageRes;
        final int detailRes;

        // action panel buttons
        final int primaryTextRes;
        /**
         * Action codes are the executeAction cases. onClick runs a stored code only when it is
         * above 0.
         */
        final int primaryAction;
        final int secondaryTextRes;
        final int secondaryAction;

        // single button, used when no panel buttons are set
        final int singleTextRes;
        /**
         * Shown through panel mode 3, whose button becomes primaryButton, so singleAction ends up
         * stored as primaryAction.
         */
        final int singleAction;

        public UiSpec(int probeType, int probeStage, int probeStatus,
                      int iconRes, int messageRes, int detailRes,
                      int primaryTextRes, int primaryAction,
                      int secondaryTextRes, int secondaryAction,
                      int singleTextRes, int singleAction) {
            this.probeType = probeType;
            this.probeStage = probeStage;
            this.probeStatus = probeStatus;
            this.iconRes = iconRes;
            this.messageRes = messageRes;
            this.detailRes = detailRes;
            this.primaryTextRes = primaryTextRes;
            this.primaryAction = primaryAction;
            this.secondaryTextRes = secondaryTextRes;
            this.secondaryAction = secondaryAction;
            this.singleTextRes = singleTextRes;
            this.singleAction = singleAction;
        }

        /**
         * Example: the entry (-1, 7, -2) matches type 2, stage 7, status -2 for any type, but not
         * status 1. DEFAULT_SPEC (-1, -1, 0) matches every input.
         */
        public boolean matches(int probeType, int probeStage, int probeStatus) {
            if (this.probeType >= 0 && this.probeType != probeType) {
                return false;
            }
            if (this.probeStage >= 0 && this.probeStage != probeStage) {
                return false;
            }
            if (this.probeStatus != 0 && this.probeStatus != probeStatus) {
                return false;
            }
            return true;
        }
    }

    /**
     * Lookup table for probe results, scanned in index order by probeCallback while holding a lock
     * on the table. Each stage from 0 to 6 has one entry with a wildcard status, stage 8 has one
     * entry for status -4, and each stage 7 entry has its own status. So at most one entry matches
     * any input, and the insertion order does not change which entry is found.
     */
    final static CellAdapter<UiSpec> SPECS = new CellAdapter<>();
    static {
        // Stages 0 to 6 share the icon that applyPanelState tries to load as a GIF and the same
        // detail text, with no button texts, so applySpec picks mode 0 while the probe is running.
        SPECS.addFirst(new UiSpec(-1, 0, 0,
                R.drawable.aby, R.string.f0, R.string.en,
                0, 0,
                0, 0,
                0, 0));

        SPECS.addFirst(new UiSpec(-1, 1, 0,
                R.drawable.aby, R.string.ev, R.string.en,
                0, 0,
                0, 0,
                0, 0));

        SPECS.addFirst(new UiSpec(-1, 2, 0,
                R.drawable.aby, R.string.et, R.string.en,
                0, 0,
                0, 0,
                0, 0));

        SPECS.addFirst(new UiSpec(-1, 3, 0,
                R.drawable.aby, R.string.eu, R.string.en,
                0, 0,
                0, 0,
                0, 0));

        SPECS.addFirst(new UiSpec(-1, 4, 0,
                R.drawable.aby, R.string.ew, R.string.en,
                0, 0,
                0, 0,
                0, 0));

        SPECS.addFirst(new UiSpec(-1, 5, 0,
                R.drawable.aby, R.string.ex, R.string.en,
                0, 0,
                0, 0,
                0, 0));

        SPECS.addFirst(new UiSpec(-1, 6, 0,
                R.drawable.aby, R.string.ey, R.string.en,
                0, 0,
                0, 0,
                0, 0));

        SPECS.addFirst(new UiSpec(-1, 8, -4,
                R.drawable.aby, R.string.ez, 0,
                0, 0,
                0, 0,
                0, 0));

        // Stage 7 is the final stage. Statuses 1 and 2 get a single bottom button, leading to the
        // confirmation dialogs of actions 6 and 5.
        SPECS.addFirst(new UiSpec(-1, 7, 1,
                R.drawable.abx, R.string.fa, R.string.eo,
                0, 0,
                0, 0,
                R.string.ec, 6));

        SPECS.addFirst(new UiSpec(-1, 7, 2,
                R.drawable.abx, R.string.fb, R.string.ep,
                0, 0,
                0, 0,
                R.string.eb, 5));

        // These failing statuses get two buttons: action 3 opens the report dialog and action 4
        // resends the last probe type.
        SPECS.addFirst(new UiSpec(-1, 7, -1,
                R.drawable.abz, R.string.f3, R.string.eg,
                R.string.ed, 3,
                R.string.ea, 4,
                0, 0));

        // Statuses -2 and -3 offer only action 2, which opens the system settings app.
        SPECS.addFirst(new UiSpec(-1, 7, -2,
                R.drawable.abz, R.string.f5, R.string.ei,
                R.string.e_, 2,
                0, 0,
                0, 0));

        SPECS.addFirst(new UiSpec(-1, 7, -3,
                R.drawable.abz, R.string.f4, R.string.eh,
                R.string.e_, 2,
                0, 0,
                0, 0));

        SPECS.addFirst(new UiSpec(-1, 7, -5,
                R.drawable.abz, R.string.f6, R.string.ej,
                R.string.ed, 3,
                R.string.ea, 4,
                0, 0));

        SPECS.addFirst(new UiSpec(-1, 7, -6,
                R.drawable.abz, R.string.f1, R.string.ee,
                R.string.ed, 3,
                R.string.ea, 4,
                0, 0));

        SPECS.addFirst(new UiSpec(-1, 7, -7,
                R.drawable.abz, R.string.f8, R.string.el,
                R.string.ed, 3,
                R.string.ea, 4,
                0, 0));

        SPECS.addFirst(new UiSpec(-1, 7, -8,
                R.drawable.abz, R.string.f9, R.string.em,
                R.string.ed, 3,
                R.string.ea, 4,
                0, 0));
    }

    /**
     * Fallback when nothing in SPECS matches. It is also the waiting look applied before each
     * scenario and each new probe. Because it has no button texts, applySpec picks mode 0 for it.
     */
    final static UiSpec DEFAULT_SPEC = new UiSpec(-1, -1, 0,
                    R.drawable.aby, R.string.f_, R.string.en,
                    0, 0,
                    0, 0,
                    0, 0);

    /**
     * Looked up in onCreateView, only for scenarios 0 and 1.
     */
    FrameLayout rootLayout;
    LinearLayout actionPanel;
    ImageView iconView;
    TextView messageView;
    TextView subMessageView;

    int scenario;
    /**
     * Uptime in ms when the latest probe was sent, passed to the service as the probe's sequence
     * number. reportProbeResult drops any result whose seq differs, so only the newest probe
     * updates the screen.
     */
    long probeStartTime;
    /**
     * Type of the latest probe. Action 4 resends with this value without changing it, so a retry
     * repeats the same kind of probe.
     */
    int probeType;
    int probeStage;
    int probeStatus;
    String probeDetail;

    /**
     * Starts at 0, so a first request for mode 0 skips setActionPanelMode and leaves the action
     * panel as inflated.
     */
    int panelMode; // 0 - hidden, 1 - one button, 2 - two buttons, 3 - single bottom button

    /**
     * Point at the panel children that the current mode uses as buttons, or are null when the mode
     * has none. applyPanelState writes texts and actions only through non-null ones.
     */
    TextView primaryButton;
    TextView secondaryButton;
    /**
     * A value of -1 means no action. applyPanelState sets these, every call to setActionPanelMode
     * resets them, and onClick acts only on values above 0.
     */
    int primaryAction = -1;
    int secondaryAction = -1;
    View.OnClickListener primaryClickListener = null;
    View.OnClickListener secondaryClickListener = null;

    /**
     * Set when a probe reaches stage 7 or when settings are launched. onPause then calls
     * presentDefault, and onResume clears the flag again.
     */
    boolean finished = false;
    /**
     * At most one dialog is tracked. Each dialog action dismisses the previous one first, the
     * button callbacks clear this field, and onPause dismisses it.
     */
    AppDialog dialog = null;

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout titleBarLayout, YCTitleBar titleBar) {
        // Reads the same argument key as onCreateView. Value 1 gets one title, and every other
        // value, including a missing argument (-1), gets the other.
        int scenario = getArguments().getInt("scenerio", -1);
        if (scenario != 1) {
            titleBar.setTitle(R.string.ja);
        } else {
            titleBar.setTitle(R.string.jb);
        }
        // Navigation calls presentDefault in both scenarios.
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
        titleBar.setNavigationIcon(R.drawable.apl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = container.getContext();
        // Only scenarios 0 and 1 build a view. Any other value is logged, presentDefault is called
        // and no view is returned.
        int scenario = getArguments().getInt("scenerio", -1);
        switch (scenario) {
            case 0:
            case 1:
                rootLayout = (FrameLayout) inflater.inflate(R.layout.eh, container, false);
                actionPanel = (LinearLayout) rootLayout.findViewById(R.id.aa);
                iconView = (ImageView) rootLayout.findViewById(R.id.a2d);
                messageView = (TextView) rootLayout.findViewById(R.id.aom);
                subMessageView = (TextView) rootLayout.findViewById(R.id.aol);
                // The views must be looked up before this call, because showScenario immediately
                // applies DEFAULT_SPEC through them.
                showScenario(scenario);
                return rootLayout;

            default:
                Logger.info("bad request: " + scenario);
                presentDefault();
                return null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting on every resume means onPause reacts only to a completion or settings launch
        // that happened while this screen was resumed.
        finished = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any open dialog is dismissed and forgotten before the finished check.
        DialogUtil.dismissDialog(dialog); dialog = null;

        if (finished) {
            presentDefault();
        }
    }

    @Override
    public void onClick(View v) {
        // Identity checks against the current mode's buttons decide which action runs. A click on
        // a view that is no longer registered as primary or secondary does nothing.
        switch (v.getId()) {
            default: {

                if (v == primaryButton) {
                    if (primaryClickListener != null) primaryClickListener.onClick(v);
                    else if (primaryAction > 0) executeAction(primaryAction);

                } else if (v == secondaryButton) {
                    if (secondaryClickListener != null) secondaryClickListener.onClick(v);
                    else if (secondaryAction > 0) executeAction(secondaryAction);
                }
            }
        }
    }

    /**
     * Brings the screen to the given mode and content. It returns false, leaving the content
     * untouched, only for an unknown mode. The icon and texts are cached in each view's tag as
     * resource ids, so repeating the same ids does no work. Example: the (-1, 7, -1) entry arrives
     * as mode 2 with actions 3 and 4, which stores 3 as primaryAction and 4 as secondaryAction.
     */
    boolean applyPanelState(int panelMode, int iconRes, int messageRes, int detailRes, int primaryRes, int primaryAction, int secondaryRes, int secondaryAction) {
        ThreadUtils.ensureUiThread();

        // update panel mode
        if (panelMode != this.panelMode) {
            Logger.info("need switch panel mode: " + this.panelMode + " --> " + panelMode);
            if (!setActionPanelMode(panelMode)) {
                return false;
            }
        }

        // adjust UI as need
        if (iconView != null) {
            Object tag = iconView.getTag();
            // Returns -1 when no icon was set yet, so the first call with a resource id always
            // loads it.
            int currIconRes = ((tag instanceof Integer) ? ((Integer) tag) : -1);
            if (iconRes != currIconRes) {
                Context ctx = getContext();
                if (ctx == null) ctx = AppContext.get();

                // check if as gif
                Drawable iconDr = null;
                // Only this icon is decoded as an animated GIF. If decoding throws, iconDr stays
                // null and the plain drawable load below is used.
                if (iconRes == R.drawable.aby) {
                    try {
                        iconDr = new GifDrawable(ctx.getResources(), iconRes);
                    } catch (Throwable t) {
                        Logger.infoWithThrowable("failed to load as gif: " + iconRes, t);
                    }
                }

                // otherwise as normal image
                if (iconDr == null) {
                    iconDr = ctx.getResources().getDrawable(iconRes);
                }

                // final set
                iconView.setImageDrawable(iconDr);
                // Stores the id so the next call with the same icon skips reloading it.
                iconView.setTag(iconRes);
            }
        }
        if (messageView != null) {
            setTextResource(messageView, messageRes);
        }
        if (subMessageView != null) {
            setTextResource(subMessageView, detailRes);
        }
        // In mode 0 both buttons are null, so the passed action codes are not stored and stay at
        // -1.
        if (primaryButton != null) {
            setTextResource(primaryButton, primaryRes);
            this.primaryAction = primaryAction;
        }
        if (secondaryButton != null) {
            setTextResource(secondaryButton, secondaryRes);
            this.secondaryAction = secondaryAction;
        }
        // Makes mode 3's button visible on every call, not only when setActionPanelMode runs after
        // a mode change.
        if (panelMode == 3) {
            primaryButton.setVisibility(View.VISIBLE);
        }

        return true;
    }

    /**
     * Each visible mode shows the panel and wires one or two of the looked-up children as buttons,
     * with this fragment as click listener, and hides the unused ones. Mode 0 hides the whole
     * panel. Both actions are reset to -1 before the switch, even for an unknown mode, which
     * returns false and keeps the old panelMode.
     */
    boolean setActionPanelMode(int panelMode) {
        ThreadUtils.ensureUiThread();
        View primaryButtonChild = actionPanel.findViewById(R.id.m8);
        View secondaryButtonChild = actionPanel.findViewById(R.id.m9);
        View actionRow = actionPanel.findViewById(R.id.m_);
        View continueButtonChild = actionPanel.findViewById(R.id.ma);

        primaryAction = -1;
        secondaryAction = -1;
        switch (panelMode) {
            case 0: {
                this.panelMode = panelMode;

                // set action panel display mode
                setViewVisibility(actionPanel, View.GONE);

                // unregister actions
                primaryButton = null;
                secondaryButton = null;
            }
            return true;

            case 1: {
                this.panelMode = panelMode;

                // set action panel display mode
                setViewVisibility(actionPanel, View.VISIBLE);

                // set actions
                (primaryButton = (TextView) primaryButtonChild).setVisibility(View.VISIBLE);
                primaryButton.setOnClickListener(this);
                secondaryButton = null;

                // hide unneeded
                setViewVisibility(actionRow, View.GONE);
                setViewVisibility(secondaryButtonChild, View.GONE);
                setViewVisibility(continueButtonChild, View.GONE);
            }
            return true;

            case 2: {
                this.panelMode = panelMode;

                // set action panel display mode
                setViewVisibility(actionPanel, View.VISIBLE);

                // config primary and secondary action
                (primaryButton = (TextView) secondaryButtonChild).setVisibility(View.VISIBLE);
                primaryButton.setOnClickListener(this);
                (secondaryButton = (TextView) actionRow).setVisibility(View.VISIBLE);
                secondaryButton.setOnClickListener(this);

                // hide unneeded
                setViewVisibility(primaryButtonChild, View.GONE);
                setViewVisibility(continueButtonChild, View.GONE);
            }
            return true;

            case 3: {
                this.panelMode = panelMode;

                // set action panel display mode
                setViewVisibility(actionPanel, View.VISIBLE);

                // set actions
                (primaryButton = (TextView) continueButtonChild).setVisibility(View.VISIBLE);
                primaryButton.setOnClickListener(this);
                secondaryButton = null;

                // hide unneeded
                setViewVisibility(actionRow, View.GONE);
                setViewVisibility(primaryButtonChild, View.GONE);
                setViewVisibility(secondaryButtonChild, View.GONE);
            }
            return true;

            default:
                Logger.info("bad action panel mode: " + panelMode);
                return false;
        }
    }

    /**
     * Skips a null view and leaves the view alone when its visibility already matches.
     */
    static void setViewVisibility(View v, int sgn) {
        if (v != null && v.getVisibility() != sgn) {
            v.setVisibility(sgn);
        }
    }

    /**
     * Sets text by resource id and caches that id in the view's tag. An id of 0 or less clears the
     * text. Example: with two calls using the same id, the second finds the id in the tag and does
     * nothing.
     */
    static void setTextResource(TextView tv, int rid) {
        if (tv == null) return;

        Object tag = tv.getTag();
        int lastResId = ((tag instanceof Integer) ? ((Integer) tag) : -1);
        if (rid != lastResId) {
            Context ctx = tv.getContext();
            if (ctx == null) ctx = AppContext.get();

            if (rid > 0) {
                tv.setText(rid);
            } else {
                tv.setText("");
            }

            tv.setTag(rid);
        }
    }

    void showScenario(int scenario) {
        // The waiting look is applied first and stays until a background result posts its own
        // spec. An unknown scenario gets only this look and leaves the scenario field unchanged.
        applySpec(DEFAULT_SPEC);
        switch (scenario) {
            case 0: {
                this.scenario = scenario;
                launchConnectionPrefs();
            }
            return;

            case 1: {
                this.scenario = scenario;
                launchConnectivityProbe();
            }
            return;
        }
    }

    /**
     * Reads the proxy flag and calls the binder service on the IO thread, then posts the chosen
     * spec to the main thread for applySpec.
     */
    private void launchConnectionPrefs() {
        Logger.info("launched for network connection preferences");
        ThreadHelper.executeIo(new Runnable() {
            @Override
            public void run() {
                final boolean onProxy = IdcConfig.getInstance().proxy;
                RemoteConnectionService connectionStub = RemoteConnectionService.Stub.asInterface(BinderLookup.getBinder("dalveno.connection"));
                boolean _isProxyConnected_ = false;
                // If the call throws, including when no service interface is returned, the
                // connection counts as not connected.
                try {
                    _isProxyConnected_ = connectionStub.isConnected();
                } catch (Throwable t) { /*IGNORE*/ }
                final boolean isProxyConnected = _isProxyConnected_;
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // The two flags give four outcomes. Connected with a proxy offers action
                        // 5, and connected without a proxy offers action 6, both as a single
                        // bottom button. Not connected gives the same one-button spec with action
                        // 2 whether or not a proxy is set.
                        UiSpec spec = (onProxy
                                ? (isProxyConnected
                                ? new UiSpec(-1, -1, 0,
                                R.drawable.abx, R.string.fb, R.string.ep,
                                0, 0,
                                0, 0,
                                R.string.eb, 5)
                                : new UiSpec(-1, -1, 0,
                                R.drawable.abz, R.string.f5, R.string.ei,
                                R.string.e_, 2,
                                0, 0,
                                0, 0))
                                : (isProxyConnected
                                ? new UiSpec(-1, -1, 0,
                                R.drawable.abx, R.string.fa, R.string.eo,
                                0, 0,
                                0, 0,
                                R.string.ec, 6)
                                : new UiSpec(-1, -1, 0,
                                R.drawable.abz, R.string.f5, R.string.ei,
                                R.string.e_, 2,
                                0, 0,
                                0, 0)));

                        applySpec(spec);
                    }
                });
            }
        });
    }

    /**
     * Sends a type 2 probe from the IO thread. Results come back later through probeCallback,
     * tagged with probeStartTime.
     */
    private void launchConnectivityProbe() {
        Logger.info("launched for network connectivity probing");
        ThreadHelper.executeIo(new Runnable() {
            @Override
            public void run() {
                LoginEntry entry = ServiceLocator.getAccountManager().getLoginEntry();
                boolean sent = false;
                RemoteConnectionService connectionStub = RemoteConnectionService.Stub.asInterface(BinderLookup.getBinder("dalveno.connection"));
                // Set before sending, so a callback that arrives quickly already sees the current
                // sequence number.
                probeStartTime = SystemClock.uptimeMillis();
                probeType = 2;
                try {
                    // Without a login entry, the probe is sent with -1 and null in place of the
                    // account fields.
                    sent = (entry != null ? connectionStub.sendMessage(probeStartTime, probeType, probeCallback, entry.countryCode, entry.hid) : connectionStub.sendMessage(probeStartTime, probeType, probeCallback, -1, null));
                } catch (Throwable t) {
                    Logger.infoWithThrowable("failed to probe idc", t);
                }

                // When the send returns false or throws, the failure spec with actions 3 and 4 is
                // shown on the main thread.
                if (!sent) {
                    final UiSpec spec = new UiSpec(-1, 7, -8,
                            R.drawable.abz, R.string.f3, R.string.eg,
                            R.string.ed, 3,
                            R.string.ea, 4,
                            0, 0);
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            applySpec(spec);
                        }
                    });
                }
            }
        });
    }

    /**
     * Called by the service for each progress report of a probe. It stores the values, picks the
     * first matching SPECS entry or DEFAULT_SPEC, marks stage 7 as finished and posts applySpec.
     * Example: a seq equal to probeStartTime with stage 7 and status -2 matches the entry offering
     * action 2, while a seq left over from an earlier probe returns at once.
     */
    final ServiceProbeCallback probeCallback = new ServiceProbeCallback.Stub() {
        @Override
        public void reportProbeResult(long seq, int probeType, int probeStage, int probeTStatus, String probeDetail) {
            if (probeStartTime != seq) return;

            // record input data
            NetworkConnFragment.this.probeType = probeType;
            NetworkConnFragment.this.probeStage = probeStage;
            NetworkConnFragment.this.probeStatus = probeTStatus;
            NetworkConnFragment.this.probeDetail = probeDetail;

            // scan and get target ui spec
            UiSpec targetSpec = null;
            synchronized (SPECS) {
                for (int i=0; i<SPECS.size(); ++i) {
                    UiSpec spec = SPECS.get(i);
                    if (spec.matches(probeType, probeStage, probeTStatus)) {
                        targetSpec = spec;
                        break;
                    }
                }
            }

            // Example: stage 7 with status 3, or stage 8 with any status other than -4, has no
            // entry and ends up here.
            if (targetSpec == null) {
                Logger.info("Error! no matching ui spec found, default used. type:" + probeType +
                        ", stage:" + probeStage + ", status:" + probeTStatus);
                targetSpec = DEFAULT_SPEC;
            }

            // check if finished
            if (probeStage == 7) {
                finished = true;
                if (probeStatus > 0) {
                    Logger.info("probe finished success with result: " + probeStatus);
                }
            }

            // ok now we should adjust UI component if need
            final UiSpec finalSpec = targetSpec;
            // Checked again inside the posted task, because the fragment can be destroyed before
            // the main thread runs it.
            if (!isDestroyed()) {
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) return;
                        applySpec(finalSpec);
                    }
                });
            }
        }
    };

    /**
     * Picks the panel mode from which button texts are set. Primary and secondary together give
     * mode 2, primary alone gives mode 1, a single text gives mode 3, and no text gives mode 0.
     * Example: the (-1, 7, 1) entry has only a single text, so it becomes mode 3 with action 6 on
     * the bottom button.
     */
    void applySpec(UiSpec spec) {
        ThreadUtils.ensureUiThread();
        if (spec.primaryTextRes > 0 && spec.secondaryTextRes > 0) {
            applyPanelState(2, spec.iconRes, spec.messageRes, spec.detailRes, spec.primaryTextRes, spec.primaryAction, spec.secondaryTextRes, spec.secondaryAction);
        } else if (spec.primaryTextRes > 0) {
            applyPanelState(1, spec.iconRes, spec.messageRes, spec.detailRes, spec.primaryTextRes, spec.primaryAction, 0, 0);
        } else if (spec.singleTextRes > 0) {
            applyPanelState(3, spec.iconRes, spec.messageRes, spec.detailRes, spec.singleTextRes, spec.singleAction, 0, 0);
        } else {
            applyPanelState(0, spec.iconRes, spec.messageRes, spec.detailRes, 0, 0, 0, 0);
        }
    }

    /**
     * Codes come from the UiSpec action fields. Codes 5 and 6 only ask for confirmation, then call
     * this method again with 7 or 8.
     */
    void executeAction(int actionCode) {
        Logger.info("user executed action: " + actionCode);
        switch (actionCode) {
            case 1: { // present default
                presentDefault();
            }
            return;

            case 2: { // launch system settings
                // Set before leaving, so the onPause caused by the settings app opening calls
                // presentDefault.
                finished = true;
                Context ctx = AppContext.get();
                Intent settingsIntent = ctx.getPackageManager().getLaunchIntentForPackage("com.android.settings");
                if (settingsIntent != null) {
                    // Required because the activity is started from the application context rather
                    // than from an activity.
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(settingsIntent);
                } else {
                    Logger.error("failed to find system settings");
                }
            }
            return;

            case 3: { // report connectivity
                // Each dialog case dismisses any previous dialog first, so only one is tracked.
                DialogUtil.dismissDialog(dialog); dialog = null;
                String content = getResources().getString(R.string.es);
                dialog = new AppDialog(getContext(), content);
                dialog.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NetworkConnFragment.this.dialog = null;
                    }
                }, 3);
                dialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ToastUtils.showToast(AppContext.getContext().getString(R.string.om), 1);
                        // The report runs on a background task. The second toast is shown whenever
                        // a reporter is found, even if report throws, since the exception is
                        // caught before it.
                        new BackgroundTask(new Runnable() {
                            @Override
                            public void run() {
                                CallReporter reporter = DebugLogPortal.getReporter(BinderLookup.getBinder("dalveno.events"));
                                if (reporter != null) {
                                    try { reporter.report("connectivity"); } catch (Exception e) { e.printStackTrace(); }
                                    ToastUtils.showToast(AppContext.getContext().getString(R.string.oj), 1);
                                }
                            }
                        }).start();
                        NetworkConnFragment.this.dialog = null;
                    }
                }, 3);
                dialog.show();
            }
            return;

            case 4: { // retry previous probe operation
                // Unlike codes 7 and 8, this case does not reassign probeType, so the previous
                // type is sent again under a new sequence number, which also discards late results
                // from the old probe.
                applySpec(DEFAULT_SPEC);
                Logger.info("retry previous probe: " + probeType);
                ThreadHelper.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        LoginEntry entry = ServiceLocator.getAccountManager().getLoginEntry();
                        boolean sent = false;
                        RemoteConnectionService connectionStub = RemoteConnectionService.Stub.asInterface(BinderLookup.getBinder("dalveno.connection"));
                        probeStartTime = SystemClock.uptimeMillis();
                        try {
                            sent = (entry != null ? connectionStub.sendMessage(probeStartTime, probeType, probeCallback, entry.countryCode, entry.hid) : connectionStub.sendMessage(probeStartTime, probeType, probeCallback, -1, null));
                        } catch (Throwable t) {
                            Logger.infoWithThrowable("failed to probe idc", t);
                        }

                        if (!sent) {
                            final UiSpec spec = new UiSpec(-1, 7, -8,
                                    R.drawable.abz, R.string.f3, R.string.eg,
                                    R.string.ed, 3,
                                    R.string.ea, 4,
                                    0, 0);
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    applySpec(spec);
                                }
                            });
                        }
                    }
                });
            }
            return;

            case 5: { // confirm, then probe with type 5
                DialogUtil.dismissDialog(dialog); dialog = null;
                String content = getResources().getString(R.string.eq);
                dialog = new AppDialog(getContext(), content);
                dialog.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NetworkConnFragment.this.dialog = null;
                    }
                }, 3);
                dialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NetworkConnFragment.this.executeAction(7);
                        NetworkConnFragment.this.dialog = null;
                    }
                }, 3);
                dialog.show();
            }
            return;

            case 6: { // confirm, then probe with type 4
                DialogUtil.dismissDialog(dialog); dialog = null;
                String content = getResources().getString(R.string.er);
                dialog = new AppDialog(getContext(), content);
                dialog.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NetworkConnFragment.this.dialog = null;
                    }
                }, 3);
                dialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NetworkConnFragment.this.executeAction(8);
                        NetworkConnFragment.this.dialog = null;
                    }
                }, 3);
                dialog.show();
            }
            return;

            case 7: { // probe with type 5
                // The waiting look is shown before the new probe. As in the other probe paths, a
                // failed send replaces it with the failure spec.
                applySpec(DEFAULT_SPEC);
                ThreadHelper.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        LoginEntry entry = ServiceLocator.getAccountManager().getLoginEntry();
                        boolean sent = false;
                        RemoteConnectionService connectionStub = RemoteConnectionService.Stub.asInterface(BinderLookup.getBinder("dalveno.connection"));
                        probeStartTime = SystemClock.uptimeMillis();
                        probeType = 5;
                        try {
                            sent = (entry != null ? connectionStub.sendMessage(probeStartTime, probeType, probeCallback, entry.countryCode, entry.hid) : connectionStub.sendMessage(probeStartTime, probeType, probeCallback, -1, null));
                        } catch (Throwable t) {
                            Logger.infoWithThrowable("failed to probe idc", t);
                        }

                        if (!sent) {
                            final UiSpec spec = new UiSpec(-1, 7, -8,
                                    R.drawable.abz, R.string.f3, R.string.eg,
                                    R.string.ed, 3,
                                    R.string.ea, 4,
                                    0, 0);
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    applySpec(spec);
                                }
                            });
                        }
                    }
                });
            }
            return;

            case 8: { // probe with type 4
                // Same flow as code 7, with probe type 4 stored before sending so that a later
                // retry through code 4 repeats type 4.
                applySpec(DEFAULT_SPEC);
                ThreadHelper.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        LoginEntry entry = ServiceLocator.getAccountManager().getLoginEntry();
                        boolean sent = false;
                        RemoteConnectionService connectionStub = RemoteConnectionService.Stub.asInterface(BinderLookup.getBinder("dalveno.connection"));
                        probeStartTime = SystemClock.uptimeMillis();
                        probeType = 4;
                        try {
                            sent = (entry != null ? connectionStub.sendMessage(probeStartTime, probeType, probeCallback, entry.countryCode, entry.hid) : connectionStub.sendMessage(probeStartTime, probeType, probeCallback, -1, null));
                        } catch (Throwable t) {
                            Logger.infoWithThrowable("failed to probe idc", t);
                        }

                        if (!sent) {
                            final UiSpec spec = new UiSpec(-1, 7, -8,
                                    R.drawable.abz, R.string.f3, R.string.eg,
                                    R.string.ed, 3,
                                    R.string.ea, 4,
                                    0, 0);
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    applySpec(spec);
                                }
                            });
                        }
                    }
                });
            }
            return;

            default:
                Logger.info("unexpected action code: " + actionCode);
                return;
        }
    }

    @Override
    public String getPageName() {
        return "networkConn";
    }

    @Override
    protected int getPresentType() {
        return 3;
    }
}
