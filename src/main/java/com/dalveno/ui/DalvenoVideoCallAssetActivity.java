/*
 * Shows a short dialog after a call with the duration and data traffic for the network type used,
 * and buttons for share or rating, confirm and feedback. onCreate fills the stats layout that
 * matches the network-type extra and starts an 8-second timer that finishes the activity unless a
 * click has cleared autoFinish. Each click records its choice or reports call quality on a
 * background thread, then finishes. SessionTracker hears about each lifecycle step under one page
 * name, and a call rate other than -1 is logged once in onDestroy.
 */
package com.dalveno.ui;

import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.Analytics;
import ai.evroza.videochat.CallIntentHelper;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.LocaleHelper;
import ai.evroza.videochat.R;
import ai.evroza.videochat.SessionTracker;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.VideoReporter;
import ai.evroza.videochat.ActivityTransition;
import ai.evroza.videochat.ViewUtils2;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DalvenoVideoCallAssetActivity extends Activity implements View.OnClickListener {

    /**
     * Key of the int extra that selects the stats layout. A missing extra reads as -1, and a value
     * matching none of the three network constants leaves every stats layout hidden.
     */
    public static String extraNetworkType = "evbenex_call_extra_network_type";

    /**
     * Values compared with selectedOption when the share button is clicked.
     */
    static int RATE_UNSET = 0;
    static int RATE_FACEBOOK = 1;
    static int RATE_GOOGLE_PLAY = 2;
    static int RATE_FEEDBACK = 3;

    // views
    ImageView closeIcon;
    LinearLayout callStatsLayout;
    LinearLayout callRatingLayout;
    Button confirmButton;
    Button feedbackButton;
    private TextView shareButton;

    /**
     * Cleared by any click, which stops the 8-second timer from finishing the activity.
     */
    boolean autoFinish = true;
    
    // state
    long startTime = -1;
    int callRate = -1; // hold for server
    int selectedOption = 0; // 1 for facebook, 2 for google play, 3 for feedback

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleHelper.wrapContext(this);

        // for API >= 11, always finish on touch outside
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setFinishOnTouchOutside exists only from API 11, so older versions skip it.
            setFinishOnTouchOutside(true);
        }

        setContentView(R.layout.cz);

        callStatsLayout = (LinearLayout) findViewById(R.id.n1);
        callRatingLayout = (LinearLayout) findViewById(R.id.n0);

        shareButton = (TextView) findViewById(R.id.aeu);
        shareButton.setOnClickListener(this);

        closeIcon = (ImageView) findViewById(R.id.aet);
        closeIcon.setOnClickListener(this);

        confirmButton = (Button) findViewById(R.id.l9);
        confirmButton.setOnClickListener(this);

        feedbackButton = (Button) findViewById(R.id.kr);
        feedbackButton.setOnClickListener(this);

        // set texts
        String duration = getIntent().getStringExtra("evbenex_call_extra_duration");
        String hostTraffic = getIntent().getStringExtra("evbenex_call_extra_mobile_traffics");
        String peerTraffic = getIntent().getStringExtra("evbenex_call_extra_wifi_traffics");
        int networkType = getIntent().getIntExtra(extraNetworkType, -1);

        // Mobile and Wi-Fi share the n3 layout and differ in the traffic string and icon they
        // show. The mixed case uses the n2 layout and shows both traffic values.
        if (networkType == CallIntentHelper.NETWORK_MOBILE) {
            findViewById(R.id.n3).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.n5)).setText(duration);

            TextView view = (TextView) findViewById(R.id.my);
            view.setText(hostTraffic);
            view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.aus), null, null, null);
        } else if (networkType == CallIntentHelper.NETWORK_WIFI) {
            findViewById(R.id.n3).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.n5)).setText(duration);

            TextView view = (TextView) findViewById(R.id.my);
            view.setText(peerTraffic);
            view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.auw), null, null, null);
        } else if (networkType == CallIntentHelper.NETWORK_MIXED) {
            findViewById(R.id.n2).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.n4)).setText(duration);

            TextView view = (TextView) findViewById(R.id.n7);
            view.setText(peerTraffic);
            view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.auw), null, null, null);

            view = (TextView) findViewById(R.id.ml);
            view.setText(hostTraffic);
            view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.aus), null, null, null);
        }

        // time out
        ThreadDispatcher.postToInternalDelayed(new Runnable() {
            @Override
            public void run() {
                if (autoFinish && !isFinishing()) {
                    if (CallIntentHelper.debug) {
                        FileLogger.info("finishing...");
                    }
                    finish();
                } else {
                    if (CallIntentHelper.debug) {
                        FileLogger.info("canceling...");
                    }
                }
            }
        }, 8000);

        ActivityTransition.pageStartUp(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // does not call super, so no state is saved
    }

    @Override
    public void setContentView(int layoutResID) {
        // Before a layout is set, the content frame's visibility is set to 0, View.VISIBLE. All
        // three overloads do the same.
        ViewUtils2.setViewVisibility(findViewById(android.R.id.content), 0);
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        ViewUtils2.setViewVisibility(findViewById(android.R.id.content), 0);
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewUtils2.setViewVisibility(findViewById(android.R.id.content), 0);
        super.setContentView(view, params);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart/onStop and onResume/onPause call SessionTracker in pairs, all with the page name
        // from getPageName.
        SessionTracker.getInstance().startSession(getPageName());
    }

    @Override
    protected void onResume() {
        super.onResume();

        SessionTracker.getInstance().startPageTimer(getPageName());
    }

    @Override
    protected void onPause() {
        super.onPause();

        SessionTracker.getInstance().endPageTimer(getPageName());
    }

    @Override
    protected void onStop() {
        super.onStop();

        SessionTracker.getInstance().scheduleSessionEnd(getPageName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // -1 means no rating was recorded, so nothing is logged.
        if (callRate != -1) {
            postCallRate(callRate);
        }
    }

    private void postCallRate(int rate) {
        if (CallIntentHelper.debug) {
            FileLogger.info("Post result to server, rate = " + callRate);
        }

        // The rate is passed as the numeric value of the "callRate" event.
        Analytics.logEventWithDuration(AppContext.getContext(), "callRate", rate);
    }

    @Override
    public void onClick(View view) {

        // Any click cancels the auto-finish, even a click on a view no case handles.
        this.autoFinish = false;
        switch (view.getId()) {
            // The close icon goes through onBackPressed.
            case R.id.aet:
                onBackPressed();
                break;
            case R.id.aeu:
                // The share button saves and logs only the option that selectedOption names. With
                // the default 0, no branch matches and the click only finishes the activity.
                if (selectedOption == RATE_FACEBOOK) {
                    // like us!
                    CallIntentHelper.saveFacebookLiked(this, true);

                    Analytics.logEventWithParam(AppContext.getContext(), "socialShare", "CallRating", "CallRatingFacebookLike");
                } else if (selectedOption == RATE_FEEDBACK) {
                    // feedback!
                    CallIntentHelper.saveFeedbacked(this, true);

                    Analytics.logEventWithParam(AppContext.getContext(), "socialShare", "CallRating", "CallRatingFeedback");
                } else if (selectedOption == RATE_GOOGLE_PLAY) {
                    // google play rating
                    CallIntentHelper.saveGoogleRated(this, true);

                    Analytics.logEventWithParam(AppContext.getContext(), "socialShare", "CallRating", "CallRatingGooglePlayRate");
                }

                finish();
                break;
            case R.id.l9:
                // The confirm button reports good quality on a background thread and finishes at
                // once, without waiting for the report.
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        VideoReporter.reportQuality(true);
                    }
                });

                finish();
                break;
            case R.id.kr:
                // start feedback activity
                startActivity(new Intent(this, DalvenoVideoCallFeedbackActivity.class));

                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        VideoReporter.reportQuality(false);
                    }
                });

                finish();
                break;
        }
    }

    private String getPageName() {
        return "videoCallAsset";
    }
}
