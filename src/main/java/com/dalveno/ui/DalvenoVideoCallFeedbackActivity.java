/*
 * Collects feedback after a video call: the "extra.type" intent value picks one of three option
 * sets, each a pair of index-aligned arrays of label resources and numeric codes, and the first
 * that many of five layout checkboxes get those labels and are made visible. Submit is enabled
 * once any box is checked or the comment is non-empty. Submitting gathers the codes of the checked
 * boxes, reports them with the type and comment on a background thread, shows a thank-you
 * snackbar, may queue a one-time chat message, and finishes. Cancel only finishes. Lifecycle
 * callbacks drive session and page timers under one fixed tag.
 */
package com.dalveno.ui;

import ai.evroza.videochat.AccountUtils;
import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.AppSettings;
import ai.evroza.videochat.LocaleUtils;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ScreenUtils;
import ai.evroza.videochat.SessionTracker;
import ai.evroza.videochat.SnackbarUtils;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.UserDataManager;
import ai.evroza.videochat.VideoReporter;
import ai.evroza.videochat.ViewUtils2;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;

import com.dalveno.library.entry.MessageEntry;
import com.dalveno.video.DalvenoVideoGuideActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DalvenoVideoCallFeedbackActivity extends Activity implements TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Raw value of "extra.type". It is reported unchanged even when it matched no case and the
     * type-one arrays were used.
     */
    private int feedbackType;
    private CheckBox checkBox1;
    private CheckBox checkBox2;
    private CheckBox checkBox3;
    private CheckBox checkBox4;
    private CheckBox checkBox5;
    private EditText commentEdit;
    private Button submitButton;
    private Button cancelButton;
    private ScrollView scrollView;
    /**
     * The first textIds.length of the five boxes, so checkBoxes[i], textIds[i] and values[i]
     * describe the same option.
     */
    private CheckBox[] checkBoxes;
    private int[] textIds;
    private int[] values;
    
    /**
     * Label arrays are index-aligned with the value arrays below: the label at index i goes on box
     * i, and the value at the same index is the code reported when that box is checked.
     */
    private static final int[] typeOneTextIds = {R.string.b_f, R.string.b_g, R.string.b_h, R.string.b_i, R.string.b_j};
    private static final int[] typeTwoTextIds = {R.string.b_k, R.string.b_g};
    private static final int[] typeThreeTextIds = {R.string.b_k, R.string.b_g, R.string.b_j};
    private static final int[] typeOneValues = {1, 2, 3, 4, 5};
    /**
     * Type two and type three reuse code 2 with the same label as type one's second option, and
     * type three also reuses 5.
     */
    private static final int[] typeTwoValues = {6, 2};
    private static final int[] typeThreeValues = {6, 2, 5};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleUtils.wrapContext(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Keeps the screen open when the user taps outside its window. The method exists only
            // from API 11, hence the version check.
            setFinishOnTouchOutside(false);
        }
        // Defaults to 1 when the extra is absent.
        feedbackType = getIntent().getIntExtra("extra.type", 1);
        switch (feedbackType) {
        case 1:
            textIds = typeOneTextIds;
            values = typeOneValues;
            break;
        case 2:
            textIds = typeTwoTextIds;
            values = typeTwoValues;
            break;
        case 3:
            textIds = typeThreeTextIds;
            values = typeThreeValues;
            break;
        // Any other value falls back to the type-one set, so an extra of 7 shows five options and
        // still reports type 7.
        default:
            textIds = typeOneTextIds;
            values = typeOneValues;
            break;
        }
        // Must run after textIds and values are chosen, because initViews sizes and labels the
        // boxes from them.
        setContentView(R.layout.d0);
        initViews();
    }
    
    /**
     * All three overloads apply a zero top inset to the content frame before inflating, so every
     * way of setting content gets the same treatment.
     */
    @Override
    public void setContentView(int layoutResID) {
        // adjust top inset
        ViewUtils2.applyTopInset(findViewById(android.R.id.content), 0);
        // set real content view
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        // adjust top inset
        ViewUtils2.applyTopInset(findViewById(android.R.id.content), 0);
        // set real content view
        super.setContentView(view);
    }
 
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // adjust top inset
        ViewUtils2.applyTopInset(findViewById(android.R.id.content), 0);
        // set real content view
        super.setContentView(view, params);
    }

    private void initViews() {
        scrollView = (ScrollView) findViewById(R.id.ah6);

        checkBox1 = (CheckBox) findViewById(R.id.nn);
        checkBox2 = (CheckBox) findViewById(R.id.no);
        checkBox3 = (CheckBox) findViewById(R.id.np);
        checkBox4 = (CheckBox) findViewById(R.id.nq);
        checkBox5 = (CheckBox) findViewById(R.id.nr);
        
        checkBox1.setOnCheckedChangeListener(this);
        checkBox2.setOnCheckedChangeListener(this);
        checkBox3.setOnCheckedChangeListener(this);
        checkBox4.setOnCheckedChangeListener(this);
        checkBox5.setOnCheckedChangeListener(this);
        commentEdit = (EditText) findViewById(R.id.xr);
        commentEdit.addTextChangedListener(this);

        // Layout order of the boxes. Only the first len entries are copied, so len must be at most
        // 5; the sets have 5, 2 and 3 entries.
        CheckBox[] checkboxes = new CheckBox[] { checkBox1, checkBox2, checkBox3, checkBox4, checkBox5 };
        CheckBox checkBox = null;
        int len = textIds.length;
        checkBoxes = new CheckBox[len];

        for (int i = 0; i < len; i++) {
            checkBoxes[i] = checkboxes[i];
            checkBox = checkBoxes[i];
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setText(textIds[i]);
        }

        submitButton = (Button) findViewById(R.id.lq);
        submitButton.setOnClickListener(this);

        cancelButton = (Button) findViewById(R.id.kr);
        cancelButton.setOnClickListener(this);
        // With fewer than three options the scroll area is shrunk to 60dp per option, e.g. type
        // two gives 2 × 60dp = 120dp in pixels. Type three keeps the layout's height.
        if (len < 3) {
            int contentHeight = len * ScreenUtils.dpToPx(60);
            if (scrollView != null) {
                // The cast requires the scroll view's parent to be a LinearLayout.
                android.widget.LinearLayout.LayoutParams sLp = (android.widget.LinearLayout.LayoutParams) scrollView.getLayoutParams();
                sLp.height = contentHeight;
            }
        }
        // Sets the starting state: with nothing checked and an empty comment, submit begins
        // disabled.
        updateSubmitState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Session start and end, and the page timer, all use the same tag, so the four lifecycle
        // calls pair up.
        SessionTracker.getInstance().startSession(getFeedbackTag());
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionTracker.getInstance().startPageTimer(getFeedbackTag());
    }

    @Override
    protected void onPause() {
        super.onPause();
        SessionTracker.getInstance().endPageTimer(getFeedbackTag());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Schedules the session end rather than ending it at once.
        SessionTracker.getInstance().scheduleSessionEnd(getFeedbackTag());
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.kr:
            // cancel
            DalvenoVideoGuideActivity activity = DalvenoVideoGuideActivity.makeWindowTransparent();
            if (activity != null && !activity.isFinishing()) {
                activity.resetStatusBar();
            }
            finish();
            break;
        case R.id.lq:
            //submit
            final String comment = commentEdit.getText().toString();
            List<Integer> valuesList = new ArrayList<Integer>();
            // Checked state is read position by position, e.g. for type three with boxes 0 and 2
            // checked, valuesList becomes [6, 5].
            for (int i = 0; i < checkBoxes.length; i++) {
                if (checkBoxes[i].isChecked()) {
                    valuesList.add(values[i]);
                }
            }
            final int[] selectedValues = new int[valuesList.size()];
            for (int i = 0; i < valuesList.size(); i++) {
                selectedValues[i] = valuesList.get(i);
            }
            // The report runs off the UI thread and uses only the captured type, codes and
            // comment.
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    VideoReporter.reportSuggestion(feedbackType, selectedValues, comment);
                }
            });
            // The snackbar is anchored to the guide screen's content when it is still open, since
            // this screen finishes right after; otherwise it falls back to this screen's scroll view.
            DalvenoVideoGuideActivity activity2 = DalvenoVideoGuideActivity.makeWindowTransparent();
            showThankYouAndSendMessage(activity2 != null && !activity2.isFinishing()
                    ? activity2.findViewById(android.R.id.content) : scrollView);
            if (activity2 != null && !activity2.isFinishing()) {
                activity2.resetStatusBar();
            }
            finish();
            break;

        default:
            break;
        }
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateSubmitState();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateSubmitState();
    }

    /**
     * Guards calls that arrive before initViews has found the submit button.
     */
    private void updateSubmitState() {
        if (submitButton == null) {
            return;
        }

        // Tests all five boxes, not only the visible ones, plus the comment; any one of them
        // enables submit.
        if (checkBox1.isChecked() || checkBox2.isChecked() || checkBox3.isChecked() || checkBox4.isChecked() || checkBox5.isChecked()
                || !TextUtils.isEmpty(commentEdit.getText())) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    /**
     * Static, so it uses only the passed anchor view and application-wide state, never this
     * activity.
     */
    private static void showThankYouAndSendMessage(View v) {
        SnackbarUtils.showSnackbar(v, R.string.ba1, -1);
        AppSettings appSettings = UserDataManager.getUserSettings();
        // Without settings, only the snackbar is shown.
        if (appSettings == null) {
            return;
        }
        if (appSettings.isSendInviteVipGroupMessage()) {
            // The flag is cleared on the calling thread before the send is queued, so a later
            // submit does not queue a second message.
            appSettings.setSendInviteVipGroupMessage(false);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    String currentUserId = AccountUtils.getCurrentUserId();
                    Context appContext = AppContext.getAppContext();
                    // The body is a format string filled with a second string resource.
                    String body = appContext.getString(R.string.b_z, appContext.getString(R.string.azf));
                    MessageEntry messageEntry = new MessageEntry();
                    messageEntry.direction = 5;
                    messageEntry.body = body;
                    messageEntry.mimeType = "text/plain";
                    messageEntry.uuid = UUID.randomUUID().toString();
                    // The current user is both sender fields and, in sendMessage below, the
                    // recipient key.
                    messageEntry.senderHid = currentUserId;
                    messageEntry.subType = 5;
                    messageEntry.timestamp = System.currentTimeMillis();
                    messageEntry.type = 5;
                    messageEntry.senderId = currentUserId;

                    UserDataManager.getChatManager().sendMessage(currentUserId, messageEntry);
                }
            });
        }
    }

    /**
     * Constant tag shared by all four lifecycle callbacks.
     */
    private String getFeedbackTag() {
        return "videoCallFeedBack";
    }
}
