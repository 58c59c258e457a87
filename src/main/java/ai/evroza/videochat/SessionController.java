package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.library.entry.WeatherEntry;
import com.dalveno.ui.DalvenoCallActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The control panel of the call page for one session state (outgoing, incoming, in call with
 * audio, drawing or video). It shows the peer's local time and weather and hands the buttons on
 * to DalvenoCallActivity.
 */
public abstract class SessionController extends Fragment implements View.OnClickListener {

    protected String peerHid;
    protected String senderHid;
    protected boolean fromOctopus;
    protected String octopusId;
    protected int appId = -1;
    protected SimpleDateFormat peerTimeFormat;
    protected WeatherEntry peerWeather;
    protected boolean released;

    protected TextView infoText;
    protected Button primaryButton;
    protected Button secondaryButton;
    protected Button muteButton;
    protected Button speakerButton;
    protected boolean muted;
    protected boolean handsFree;

    public void setPeers(String peerHid, String senderHid, boolean fromOctopus, String octopusId) {
        this.peerHid = peerHid;
        this.senderHid = senderHid;
        this.fromOctopus = fromOctopus;
        this.octopusId = octopusId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
        refresh();
    }

    public void setPeerTimeFormat(SimpleDateFormat format) {
        this.peerTimeFormat = format;
        refresh();
        // the panels it hosts, shown before the peer's time came
        for (Fragment panel : isAdded() ? getChildFragmentManager().getFragments() : new java.util.ArrayList<Fragment>()) {
            if (panel instanceof CallFragmentBase && panel.getView() != null) {
                ((CallFragmentBase) panel).onLocalTimeFormatGot(format);
            }
        }
    }

    public void setPeerWeather(WeatherEntry weather) {
        this.peerWeather = weather;
        refresh();
    }

    /** The old controller is released before the next one is shown. */
    public void release() {
        released = true;
    }

    public void onAudioLevels(long appId, double[] audioLevels) {
    }

    public void onProgress(long elapsedTime, int appId, float quality) {
    }

    public Rect getButtonRect() {
        final Rect rect = new Rect();
        if (primaryButton != null) {
            primaryButton.getGlobalVisibleRect(rect);
        }
        return rect;
    }

    protected DalvenoCallActivity getCallActivity() {
        return getActivity() instanceof DalvenoCallActivity ? (DalvenoCallActivity) getActivity() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.call_session_controls, container, false);
        infoText = (TextView) view.findViewById(R.id.call_ctrl_info);
        primaryButton = (Button) view.findViewById(R.id.call_ctrl_primary);
        secondaryButton = (Button) view.findViewById(R.id.call_ctrl_secondary);
        muteButton = (Button) view.findViewById(R.id.call_ctrl_mute);
        speakerButton = (Button) view.findViewById(R.id.call_ctrl_speaker);
        primaryButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        setupButtons();
        refresh();
        return view;
    }

    /** A column at the page's bottom: an empty host for each of the panels, then the controls, if any. */
    protected static LinearLayout hostColumn(Context context, int[] hostIds, View controls) {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        for (int id : hostIds) {
            FrameLayout host = new FrameLayout(context);
            host.setId(id);
            page.addView(host);
        }
        if (controls != null) {
            page.addView(controls);
        }
        return page;
    }

    /** Sets the labels and visibility of the four buttons. */
    protected abstract void setupButtons();

    protected void onPrimary(DalvenoCallActivity activity) {
        activity.endInCall();
    }

    protected void onSecondary(DalvenoCallActivity activity) {
    }

    @Override
    public void onClick(View v) {
        final DalvenoCallActivity activity = getCallActivity();
        if (activity == null || released) {
            return;
        }
        if (v == primaryButton) {
            onPrimary(activity);
        } else if (v == secondaryButton) {
            onSecondary(activity);
        } else if (v == muteButton) {
            if (activity.setMicMuted(!muted)) {
                muted = !muted;
                refresh();
            }
        } else if (v == speakerButton) {
            handsFree = !handsFree;
            activity.setHandsFreeMode(handsFree);
            refresh();
        }
    }

    protected void refresh() {
        if (infoText == null) {
            return;
        }
        final StringBuilder info = new StringBuilder();
        if (peerTimeFormat != null) {
            info.append(peerTimeFormat.format(new Date()));
        }
        if (peerWeather != null) {
            if (info.length() > 0) {
                info.append("  ");
            }
            info.append(peerWeather.status == null ? "" : peerWeather.status).append(' ').append(peerWeather.temperature).append('\u00b0');
        }
        infoText.setText(info);
        if (muteButton != null) {
            muteButton.setText(muted ? R.string.call_ctrl_unmute : R.string.call_ctrl_mute);
            muteButton.setSelected(muted);
        }
        if (speakerButton != null) {
            speakerButton.setText(handsFree ? R.string.call_ctrl_earpiece : R.string.call_ctrl_speaker);
            speakerButton.setSelected(handsFree);
        }
    }
}
