/*
 * Builds the in-call control panel for a voice call, including a small peer info tile that flips
 * between the peer's local time and weather. createContentView wires the buttons to onClick. For
 * ordinary calls it also starts initLocalIcon, which reads the saved display mode off the main
 * thread and posts applyLocalIcon back to it. Time and weather arrive later through
 * onLocalTimeFormatGot and onWeatherGot; each sets a ready flag and asks refreshLocalTime or
 * refreshWeather to switch the tile. The switchable flag serializes switches, and the mode kept in
 * the call activity records the face shown: 0 for neither yet, 1 for local time, 2 for weather.
 */
package ai.evroza.videochat;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.WeatherEntry;
import com.dalveno.ui.DalvenoCallActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

public class InCallInfoFragment extends InCallBaseFragment {

    private LinearLayout speakerLayout;
    private LinearLayout stateLayout;

    private ImageView speakerIcon;
    private TextView speakerText;
    private ImageView stateIcon;
    private TextView stateText;
    /**
     * Whether the page was opened directly rather than by switching from another in-call app. Read
     * from the arguments in createContentView with a default of true, and checked in onViewCreated
     * to decide whether to show the switch snack bar.
     */
    boolean openedBySelf = true;
    /**
     * List dialog owned by this fragment. unbindCall and onDestroyView both clear it and dismiss
     * it.
     */
    ListDialog dialog = null;
    private ConfirmDialog popup = null;

    /**
     * True for the contact types checked in createContentView. In that case the time/weather tile
     * views are never looked up, and every tile method returns early on this flag or on a
     * readiness flag.
     */
    private boolean useAltLayout = false;
    private View clickableView;
    private TextView localTimeText;
    private LinearLayout iconSwitchLayout;
    private View localTimeLayout;
    private TextView infoText;
    private View weatherLayout;
    private ImageView weatherIcon;
    /**
     * Animates the face being left. The switch methods retarget it to the local time, weather or
     * initial icon layout before each start.
     */
    private AnimatorSet primaryAnimator;
    /**
     * Animates the face being shown. It is always targeted at the incoming local time or weather
     * layout.
     */
    private AnimatorSet secondaryAnimator;


    /**
     * Guard against overlapping tile switches. changeLocalTimeLayout and changeWeatherLayout clear
     * it before posting a switch. It is set again either after the 1000 ms flip settles or right
     * away when the face is replaced without animation.
     */
    private boolean switchable = true;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup dependency, Bundle savedInstanceState) {
        contentView = (ViewGroup)inflater.inflate(R.layout.ey, dependency, false);

        // The tile is hidden and replaced by a group-details entry when either contact type check
        // on callKey matches.
        useAltLayout = (ContactTypeChecks.isTypeOneOrTwo(callKey) || ContactTypeChecks.isTypeThree(callKey));

        View videoFunction = contentView.findViewById(R.id.a68);
        View videoFunctionIcon = contentView.findViewById(R.id.a3b);
        videoFunctionIcon.setEnabled(true);
        View videoFunctionText = contentView.findViewById(R.id.aoj);
        videoFunctionText.setEnabled(true);
        videoFunction.setOnClickListener(this);

        speakerLayout = (LinearLayout)contentView.findViewById(R.id.a65);
        speakerIcon = (ImageView)contentView.findViewById(R.id.a39);
        speakerText = (TextView)contentView.findViewById(R.id.aog);
        speakerText.setEnabled(true);

        // Set before the click listener so the speaker row starts enabled. onViewCreated repeats
        // this after the view exists.
        setSpeakerEnabled(true);
        speakerLayout.setOnClickListener(this);

        stateLayout = (LinearLayout)contentView.findViewById(R.id.a69);
        stateIcon = (ImageView)contentView.findViewById(R.id.a3c);
        stateText = (TextView)contentView.findViewById(R.id.aos);
        setStateEnabled(true);
        stateLayout.setOnClickListener(this);

        LinearLayout customLayout = (LinearLayout)contentView.findViewById(R.id.a66);
        View customIcon = contentView.findViewById(R.id.a3_);
        customIcon.setEnabled(true);
        View customText = contentView.findViewById(R.id.aoh);
        customText.setEnabled(true);
        customLayout.setEnabled(true);
        customLayout.setOnClickListener(this);

        LinearLayout moreLayout = (LinearLayout)contentView.findViewById(R.id.a67);
        View moreIcon = contentView.findViewById(R.id.a3a);
        moreIcon.setEnabled(true);
        View moreText = contentView.findViewById(R.id.aoi);
        moreText.setEnabled(true);
        moreLayout.setEnabled(true);
        moreLayout.setOnClickListener(this);

        clickableView = contentView.findViewById(R.id.a64);
        clickableView.setOnClickListener(this);
        // Only one of the two header variants is shown. Here the clickable tile is hidden and the
        // group entry made visible, so none of the tile fields below are assigned in this branch.
        if(useAltLayout) {
            LinearLayout infoAltLayout = (LinearLayout)contentView.findViewById(R.id.a63);
            clickableView.setVisibility(View.GONE);
            infoAltLayout.setVisibility(View.VISIBLE);
            View groupChatIcon = contentView.findViewById(R.id.aob);
            groupChatIcon.setEnabled(true);
            View groupChatText = contentView.findViewById(R.id.a37);
            groupChatText.setEnabled(true);
            infoAltLayout.setEnabled(true);
            infoAltLayout.setOnClickListener(this);

        } else {
            localTimeLayout = contentView.findViewById(R.id.a7n);
            iconSwitchLayout = (LinearLayout)contentView.findViewById(R.id.a6v);
            weatherIcon = (ImageView) contentView.findViewById(R.id.a4h);
            weatherLayout = contentView.findViewById(R.id.avf);
            localTimeText = (TextView) contentView.findViewById(R.id.aou);
            infoText = (TextView) contentView.findViewById(R.id.aof);

            // Loaded once per view. The switch methods only change the target of these animator
            // sets, so the same pair is reused for every flip.
            primaryAnimator = ( AnimatorSet) AnimatorInflater.loadAnimator(callActivity,
                    R.animator.a);
            secondaryAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(callActivity,
                    R.animator.b);
            // A larger camera distance flattens the perspective of rotation animations on these
            // views. With density 2.0 this gives 32000 pixels.
            float scale = getResources().getDisplayMetrics().density * 16000;
            iconSwitchLayout.setCameraDistance(scale);
            localTimeLayout.setCameraDistance(scale);
            weatherLayout.setCameraDistance(scale);

            // Started only after the animators and views above are assigned, because the posted
            // applyLocalIcon may run the flip methods that use them.
            initLocalIcon();
        }

        {
            Bundle arguments = getArguments();
            // Missing arguments count as opened by self, so no switch snack bar is shown.
            openedBySelf = (arguments != null) ? arguments.getBoolean("key.open_by_self", true) : true;
        }

        videoFunction.setVisibility(View.VISIBLE);

        // Debug-only long press on the speaker row cycles the remote noise-suppression level. The
        // remote binder calls run on a background thread.
        if(DalvenoApplication.debugEnabled) {
            speakerLayout.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    ThreadDispatcher.execute(new Runnable() {
                        @Override
                        public void run() {
                            VoipService mRemoteService = PushDispatcher.getRemoteService();
                            // Fails early when the service is not bound or its binder process is
                            // gone, so the remote calls below are not attempted.
                            if (mRemoteService == null || !mRemoteService.asBinder().pingBinder()) {
                                StyledToastUtils.showToast("Denoise mode setting failed!", 1);
                                return;
                            }
                            try {
                                int preDenoiseMode = mRemoteService.getLevel(1);
                                // cycle through modes 1 -> 2 -> 3 -> 1
                                int denoiseMode = preDenoiseMode % 3 + 1;
                                // A result of zero or less is treated as a failure, and nothing is
                                // reported or logged to the chat.
                                int result = mRemoteService.sendText(1, denoiseMode, (String) null);
                                if (result <= 0) {
                                    StyledToastUtils.showToast("Denoise mode setting failed!", 1);
                                    return;
                                }
                                // Builds a message naming the new and the previous level. Any
                                // value outside 1 to 3 is shown as unknown.
                                String showText = "";
                                switch (denoiseMode) {
                                    case 1:
                                        showText += "switch denoise mode to : " + "none";
                                        break;
                                    case 2:
                                        showText += "switch denoise mode to : " + "intelligence(智能降噪)";
                                        break;
                                    case 3:
                                        showText += "switch denoise mode to : " + "webrtc(普通降噪)";
                                        break;
                                    default:
                                        showText += "switch denoise mode to : " + "unknown mode";
                                        break;
                                }
                                showText += " ,time : " + DateTimeUtils.formatDateTimeWithSeconds(System.currentTimeMillis()) + " , previous mode : ";
                                switch (preDenoiseMode) {
                                    case 1:
                                        showText += "none";
                                        break;
                                    case 2:
                                        showText += "intelligence(智能降噪)";
                                        break;
                                    case 3:
                                        showText += "webrtc(普通降噪)";
                                        break;
                                    default:
                                        showText += "unknown mode";
                                        break;
                                }
                                StyledToastUtils.showToast(showText, 1);
                                // The same text is also sent as a local message entry keyed by
                                // callKey, so the level change is recorded in the conversation.
                                MessageEntry messageEntry = new MessageEntry();
                                messageEntry.direction = 5;
                                messageEntry.body = showText;
                                messageEntry.mimeType = "text/plain";
                                messageEntry.uuid = UUID.randomUUID().toString();
                                messageEntry.senderHid = UserDataManager.getAccountManager().getGlobalConfig().hid;
                                messageEntry.subType = 5;
                                messageEntry.timestamp = System.currentTimeMillis();
                                messageEntry.type = 5;
                                messageEntry.senderId = callKey;
                                MessageActions.getInstance().sendMessage(messageEntry);
                            } catch (RemoteException e) {
                                StyledToastUtils.showToast("Denoise mode setting failed!", 1);
                            }
                        }
                    });
                    // Returning true consumes the long press, so no normal click follows it.
                    return true;
                }
            });
        }
        return contentView;
    }


    /**
     * Restores the tile to its last mode. The mode is read on a worker thread, and the view
     * changes are posted back to the main thread.
     */
    private void initLocalIcon()
    {
        // This runs on a background thread. The icon setup itself is posted to the main thread.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {

                    // Skips the work when the call activity has gone away before the worker ran.
                    if(!isActivityAlive()) {
                        return;
                    }
                try {
                    final int state = callActivity.getWeatherMode();
                    if(DebugFlags.enabled) {
                        FileLogger.info("[JING] in call mCurrentLocalIcon:" + state);
                    }
                    // A nonzero saved mode means a face was already chosen earlier in the call. It
                    // is stored again and passed with noStartUpEvent set, so the startup path in
                    // applyLocalIcon is skipped.
                    if(state != 0) {
                        callActivity.setWeatherMode(state);
                        postApplyLocalIcon(state, true);
                    } else {
                        int iconMode = callActivity.getWeatherMode();
                        postApplyLocalIcon(iconMode, false);
                    }

                }catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });
    }




    /**
     * Moves applyLocalIcon onto the main thread and drops it if the activity is no longer alive by
     * the time it runs.
     */
    private void postApplyLocalIcon(final int iconMode, final boolean noStartUpEvent) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if(!isActivityAlive()) {
                    return;
                }
                applyLocalIcon(iconMode, noStartUpEvent);
            }
        });
    }

    /**
     * Marks each source as ready if the activity already holds its data, then schedules the
     * matching tile switches.
     */
    private void applyLocalIcon(int iconMode, boolean noStartUpEvent){
        // A non-empty peer time starts the once-a-minute label refresh through
        // updateLocalTimeText.
        if(!TextUtils.isEmpty(callActivity.getPeerLocalTime())) {
            localTimeReady = true;
            updateLocalTimeText();
        }

            // Caches the activity's weather in the weather field that the switch methods read. It
            // is ready only when not null.
            weather = callActivity.getPeerWeather();
            if(DebugFlags.enabled) {
                FileLogger.info("[JING] in call startup state:" + callActivity.getStartupState());
                FileLogger.info("[JING] in call init Locatime:" + callActivity.getPeerLocalTime());
                FileLogger.info("[JING] in call init Weather:" + weather);
            }
            if(weather != null) {
                weatherReady = true;
            }




        // On the startup event (state 3) with no earlier mode, local time is shown first. Weather
        // is requested 100 ms later; because the first switch clears switchable, refreshWeather
        // then defers its own switch by 3000 ms.
        if(!noStartUpEvent && callActivity.getStartupState() == 3) {
            refreshLocalTime();
            ThreadDispatcher.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshWeather();
                }
            }, 100);

        } else {
            // Otherwise each face is refreshed unless it is the one already saved. For example,
            // mode 2 refreshes only weather, mode 1 only local time, and mode 0 both.
            if(iconMode != 2) {
            refreshLocalTime();
        }

            if(iconMode != 1) {
                refreshWeather();

            }
        }

    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        // Shows a snack bar naming who triggered the switch into this page, but only when the page
        // was not opened by self, a trigger id is present, and the legacy app id passes the type
        // check.
        super.onViewCreated(root, savedInstanceState);
        Bundle arguments = getArguments();
        int legacyAppId = (arguments != null) ? arguments.getInt("key.legacy_appid", -1) : -1;
        String switchTrigger = (arguments != null) ? arguments.getString("key.switch_trigger") : null;
        if (!this.openedBySelf && !TextUtils.isEmpty(switchTrigger) && MessageTypes.isValidType(legacyAppId)) {
            final String triggerHid = switchTrigger;
            final int appId = legacyAppId;
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    // Contact lookup runs on a worker thread. When no contact is found, the name
                    // falls back to the id formatted as an international number.
                    ContactEntry contactEntry = UserDataManager.getContactManager().getContact(triggerHid);
                    Resources resources = AppContext.get().getResources();
                    String formatedName = (contactEntry != null) ? contactEntry.getMaskedDisplayName() : PhoneNumberHelper.hidToInternationalNumber(triggerHid);
                    String text = null;
                    // Only app ids 4 and 7 have a message string. Any other valid id leaves text
                    // null, and no snack bar is shown.
                    if (appId == 4) {
                        text = resources.getString(R.string.azt, formatedName);
                    } else if (appId == 7) {
                        text = resources.getString(R.string.b1y, formatedName);
                    }
                    if (!TextUtils.isEmpty(text)) {
                        TopSnackBarHelper.showSnackBar(contentView, text, -1);
                    }
                }
            });
        }
        setSpeakerEnabled(true);
        setStateEnabled(true);

    }

    @Override
    protected void onMuteStateChanged(boolean muteEnabled) {
        ImageView icon = speakerIcon;
        if(icon == null) {
            return;
        }
        if(muteEnabled) {
            icon.setImageResource(R.drawable.asa);
        } else {
            icon.setImageResource(R.drawable.as9);
        }
    }

    @Override
    public void onCallStateChanged(final boolean connected, final boolean connecting, boolean on_hold) {
        if(stateLayout != null && stateIcon != null && stateText != null) {
            if(connected) {
                stateIcon.setImageResource(R.drawable.aik);
                stateText.setText(R.string.aw5);
            }
            else if(connecting){
                stateIcon.setImageResource(R.drawable.f4);
                stateText.setText(R.string.aw6);
            }
            else if(on_hold) {
                stateIcon.setImageResource(R.drawable.as2);
                stateText.setText(R.string.aw_);
            }
            else {
                stateIcon.setImageResource(R.drawable.as0);
                stateText.setText(R.string.aw_);
            }
        }
    }



    /**
     * Each view is null-checked, so a call made before the views exist, or for a view that was not
     * found, leaves those views unchanged.
     */
    public void setSpeakerEnabled(boolean enabled) {
        if(speakerLayout != null) {
            speakerLayout.setEnabled(enabled);
        }
        if(speakerIcon != null) {
            speakerIcon.setEnabled(enabled);
        }
        if(speakerText != null) {
            speakerText.setEnabled(enabled);
        }
    }

    public void setStateEnabled(boolean enabled) {
        if(stateLayout != null) {
            stateLayout.setEnabled(enabled);
        }
        if(stateIcon != null) {
            stateIcon.setEnabled(enabled);
        }
        if(stateText != null) {
            stateText.setEnabled(enabled);
        }
    }

    @Override
    public void onClick(View view) {
        final int viewId = (view != null) ? view.getId() : -1;
        final DalvenoCallActivity activity = callActivity;
        // Every action, including the base-class fallback, is dropped once the activity is no
        // longer alive.
        if (!isActivityAlive()) {
            return;
        }
        if (viewId == R.id.a66) {
            // Opens the in-call app with id 4 in drawing mode and saves the tile mode before
            // leaving this page.
            Bundle args = new Bundle();
            args.putString("key_open_type", "open_type_drawing");

            // Each branch that leaves this page (doodle, video, more) also calls saveWeatherMode.
            activity.switchApp(4, true, args);
            activity.saveWeatherMode();
            if(activity != null && !activity.isFinishing()) {
                activity.reportClickEvent(1);
            }
            ActionTracker.getInstance().setUserProperty("callType", "call_type", "doodle");
            Analytics.logAlternateEventWithParam(AppContext.get(), "call_type", "call_type", "doodle");


        } else if (viewId == R.id.a68) {
            if (isDetached()) {
                return;
            }
            if (!isActivityAlive()) {
                return;
            }
            // A true return means a camera permission request was started with code 16.
            // onRequestPermissionsResult then switches to video if the permission is granted.
            if (PermissionChecker3.requestCameraFragment(this, 16)) {
                return;
            }
            activity.switchToVideo();
            activity.saveWeatherMode();
            ActionTracker.getInstance().setUserProperty("callType", "call_type", "video");
            ActionTracker.getInstance().setUserProperty("usedFunctions", "used_functions", "video");
            Analytics.logAlternateEventWithParam(AppContext.get(), "call_type", "call_type", "video");
            Analytics.logAlternateEventWithParam(AppContext.get(), "used_functions", "used_functions", "video");

        } else if (viewId == R.id.a67) {
            // Runs on a worker thread and reads the activity again there, so a detached fragment
            // does nothing.
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && getActivity() instanceof DalvenoCallActivity) {
                        ((DalvenoCallActivity) getActivity()).saveWeatherMode();
                        ((DalvenoCallActivity) getActivity()).closeCallPage();
                    }
                }
            });

        } else if (viewId == R.id.a63) {
            GroupCallDetailFragment.showGroupCallDetails(getActivity(), callKey, 1, 1);

        } else if (viewId == R.id.a64) {
            // The tile toggles only after both the peer time and the weather have arrived.
            if(!localTimeReady || !weatherReady) {
                return;
            }
            // Mode 1 means local time is shown, so a tap flips to weather. Mode 2 flips back to
            // local time. Mode 0 ignores the tap.
            if (activity.getWeatherMode() == 1) {
                changeWeatherLayout(true);
                Analytics.logNetworkEventWithParam("CallAction_1v1", "VoiceCallAction", "Weather");
            } else if (activity.getWeatherMode() == 2) {
                changeLocalTimeLayout(true);
                Analytics.logNetworkEventWithParam("CallAction_1v1", "VoiceCallAction", "Localtime");
            }
        } else {
            super.onClick(view);

        }
    }

    @Override
    public void unbindCall() {
        super.unbindCall();
        Dialog current = this.dialog;
        this.dialog = null;
        if (current != null && current.isShowing()) {
            try {
                current.dismiss();
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(contentView != null) {
            // Stops the once-a-minute time refresh. Otherwise updateTimeTask would keep
            // rescheduling itself on the detached view.
            contentView.removeCallbacks(updateTimeTask);
        }
        DialogUtils.dismissDialog(this.dialog);
        this.dialog = null;
        DialogUtils.dismissDialog(this.popup);
        this.popup = null;


        // Cancels any flip in progress and clears view animations, so no animation keeps running
        // against the destroyed views.
        if(primaryAnimator != null && primaryAnimator.isRunning()) {
            primaryAnimator.cancel();
        }
        if(secondaryAnimator != null && secondaryAnimator.isRunning()) {
            secondaryAnimator.cancel();
        }
        if(iconSwitchLayout != null) {
            iconSwitchLayout.clearAnimation();
        }
        if(localTimeLayout != null) {
            localTimeLayout.clearAnimation();
        }
        if(weatherLayout != null) {
            weatherLayout.clearAnimation();
        }

    }


    /**
     * Opens the in-call app with id 4 in camera drawing mode. The switch is delayed by 200 ms and
     * uses the activity captured when this method was called.
     */
    private void openCameraDrawing() {
        FileLogger.info("Presentation Mode:  openDrawingCallWithCamera");
        final DalvenoCallActivity activity =  callActivity;
        if(activity == null || activity.isFinishing()) {
            return;
        }

        ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run() {


                Bundle args = new Bundle();
                args.putString("key_open_type", "open_type_camera");

                activity.switchApp(4, true, args);

            }
        }, 200);
    }

    /**
     * Same as openCameraDrawing, but opens the drawing in picture mode.
     */
    private void openPictureDrawing() {
        FileLogger.info("Presentation Mode:  openDrawingCallWithPic");
        final DalvenoCallActivity activity =  callActivity;
        if(activity == null || activity.isFinishing()) {
            return;
        }

        ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run() {


                Bundle args = new Bundle();
                args.putString("key_open_type", "open_type_picture");

                activity.switchApp(4, true, args);

            }
        }, 200);
    }




    /**
     * Starts the full-screen preview chooser with request code 1. onActivityResult then calls
     * onPictureResult. Memory is trimmed first, on the calling thread.
     */
    private void launchPictureChooser() {
        if(getActivity().isFinishing()) {
            return;
        }
        UserDataManager.trimMemory();
        System.gc();
        Intent intent = PictureUtils.createFullScreenPreviewIntent(contentView);
        if(intent != null) {
            try {
                BaseCallActivity.putAnimExtras(intent, 2, 2);
                startActivityForResult(intent, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the alternate full-screen preview with request code 2, which onActivityResult handles
     * as a camera result. Memory is trimmed on a worker thread here.
     */
    private void launchCamera() {
        if(getActivity().isFinishing()) {
            return;
        }
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                UserDataManager.trimMemory();
                System.gc();
            }
        });


        Intent intent = PictureUtils.createFullScreenPreviewAltIntent(contentView);
        if(intent != null) {
            try {
                BaseCallActivity.putAnimExtras(intent, 2, 2);
                startActivityForResult(intent, 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than RESULT_OK, which is -1, is ignored and also skips the base class
        // handler.
        if (resultCode != -1) {
            return;
        }
        switch (requestCode) {
            case 1:
                onPictureResult();
                return;
            case 2:
                onCameraResult();
                // falls through to the base handler as well
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                return;
        }
    }

    private void onCameraResult() {
        // A drawing is opened only if a temp file path exists after the camera returns.
        final String filePath = PictureUtils.getTempFilePath(false);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                UserDataManager.trimMemory();
                System.gc();
            }
        });
        if (!TextUtils.isEmpty(filePath)) {
            openCameraDrawing();
        }
    }

    private void onPictureResult() {
        // As in onCameraResult, but for the picture chooser, so the drawing opens in picture mode.
        final String filePath = PictureUtils.getTempFilePath(false);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                UserDataManager.trimMemory();
                System.gc();
            }
        });
        if (!TextUtils.isEmpty(filePath)) {
            openPictureDrawing();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // A grant, where grantResults[0] equals PERMISSION_GRANTED (0), leads on to the
                // storage request with code 3. When no request was needed, the camera is launched
                // directly. Otherwise case 3 launches it once storage is granted.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    boolean requested = PermissionChecker3.requestWriteExternalStorageFragment(this, 3);
                    if (!requested) {
                        launchCamera();
                        return;
                    }
                    return;
                }
                return;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    launchPictureChooser();
                    return;
                }
                return;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    launchCamera();
                }
                break;
            case 16:
                // Completes the video switch deferred by the camera permission request in onClick.
                // The same detach and liveness checks run again because the answer comes later.
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    if (isDetached()) {
                        return;
                    }
                    if (!isActivityAlive()) {
                        return;
                    }
                    callActivity.switchToVideo();
                }
                break;
        }
    }


    /**
     * Shows the peer's current time and schedules itself again at the start of the next minute.
     * For example, at 10:15:42.300 the target is 10:16:00.000 and the delay is 17700 ms.
     */
    private void updateLocalTimeText() {

        if(!isActivityAlive()) {
            return;
        }
        if(useAltLayout) {
            return;

        }
        localTimeText.setText(callActivity.getPeerLocalTime());
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        cal.add(Calendar.MINUTE, 1);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        long delay = cal.getTimeInMillis() - now;
        // Removes any pending update first, so repeated calls keep only one scheduled refresh.
        contentView.removeCallbacks(updateTimeTask);
        contentView.postDelayed(updateTimeTask, delay);

    }

    /**
     * Switches the tile to local time. isClick true flips immediately from weather. isClick false
     * picks the path from the stored mode.
     */
    private void changeLocalTimeLayout(boolean isClick)
    {
        if(useAltLayout) {
            return;
        }
        if(!switchable) {

            return;
        }

        if(!localTimeReady) {
            return;
        }

        if(!isActivityAlive()) {
            return;
        }
        // Cleared before posting, so a second request that arrives before the flip completes is
        // rejected or deferred by refreshLocalTime.
        switchable = false;
            if (isClick)
            {
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {

                        if(!isActivityAlive()) {
                            return;
                        }

                        switchLocalTimeIconByAnim(true);
                    }
                });
            }
            else
            {


                if(callActivity == null) {
                    return;
                }
                if(DebugFlags.enabled) {
                    FileLogger.info("[JING] in call changeLocalTimeLayout CurrentLocalIcon:" + callActivity.getWeatherMode());
                }
                // Mode 0 means the initial icon layout is still shown, so it flips from that
                // layout after 1000 ms.
                if (callActivity.getWeatherMode() == 0)
                {
                    ThreadDispatcher.postToMainDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if(!isActivityAlive()) {
                                return;
                            }

                            switchLocalTimeIconByAnim(false);
                        }
                    }, 1000);
                }
                else if (callActivity.getWeatherMode() == 2)
                {
                    // From weather, waits 2000 ms and flips from the weather layout if the initial
                    // layout is already gone, or from the initial layout if it is still visible.
                    ThreadDispatcher.postToMainDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if(!isActivityAlive()) {
                                return;
                            }
                            switchLocalTimeIconByAnim(iconSwitchLayout.getVisibility() != View.VISIBLE);
                        }
                    }, 2000);
                }
                else if (callActivity.getWeatherMode() == 1)
                {
                    // Local time is already the current face, so the views are set directly
                    // without animation and switchable is restored right away.
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {


                            if(!isActivityAlive()) {
                                return;
                            }

                            infoText.setText(R.string.aw7);
                            iconSwitchLayout.setVisibility(View.GONE);
                            localTimeLayout.setVisibility(View.VISIBLE);
                            if(callActivity != null) {
                                callActivity.setWeatherMode(1);
                            }
                            switchable = true;
                        }
                    });

                }

            }

    }

    /**
     * Runs on the UI thread only. It animates the outgoing face out and the local time in, records
     * mode 1, and locks the tile for the 1000 ms flip.
     */
    private void switchLocalTimeIconByAnim(boolean isFlip)
    {
        ThreadHelper.ensureUiThread();
        setInfoClickable(false);
        if(DebugFlags.enabled) {
            FileLogger.info("[JING] in call switchLocalTimeIconByAnim");
        }
        if (isFlip)
        {
            // isFlip true means the weather face is being replaced. Otherwise the initial icon
            // layout is.
            primaryAnimator.setTarget(weatherLayout);
        }
        else
        {
            primaryAnimator.setTarget(iconSwitchLayout);
        }
        secondaryAnimator.setTarget(localTimeLayout);
        primaryAnimator.start();
        secondaryAnimator.start();

        infoText.setText(R.string.aw7);
        localTimeLayout.setVisibility(View.VISIBLE);
        //当前显示的为localTime
        if(callActivity != null) {
            callActivity.setWeatherMode(1);
        }

        // After the flip, taps and switching are allowed again, and the initial icon layout is
        // hidden for good.
        ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                setInfoClickable(true);
                switchable = true;
                iconSwitchLayout.setVisibility(View.GONE);
            }
        }, 1000);


    }

    /**
     * Mirror of changeLocalTimeLayout for the weather face. It also needs a non-null weather
     * entry, because the icon and temperature text are read from it.
     */
    private void changeWeatherLayout(boolean isClick)
    {
        if(!switchable) {

            return;
        }

        if(!weatherReady) {
            return;
        }

        if(weather == null ) {
            return;

        }

        if(!isActivityAlive()) {
            return;
        }

        switchable = false;
            if (isClick) {
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if(!isActivityAlive()) {
                            return;
                        }
                        switchWeatherIconByAnim(true);
                    }
                });

            } else {
                if(callActivity == null) {
                    return;
                }
                if(DebugFlags.enabled) {
                    FileLogger.info("[JING] in call changeWeatherLayout CurrentLocalIcon:" + callActivity.getWeatherMode());
                }
                // Sets the weather icon before the 1000 ms flip from the initial layout, so the
                // incoming face already shows it.
                if (callActivity.getWeatherMode() == 0) {
                    weatherIcon.setImageResource(IconResolver.resolveBadgeRes(weather.code));
                    ThreadDispatcher.postToMainDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if(!isActivityAlive()) {
                                return;
                            }

                            switchWeatherIconByAnim(false);
                        }
                    }, 1000);
                } else if (callActivity.getWeatherMode() == 1) {
                    ThreadDispatcher.postToMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityAlive()) {
                                return;
                            }
                            switchWeatherIconByAnim(iconSwitchLayout.getVisibility() != View.VISIBLE);

                        }
                    }, 2000);
                } else if (callActivity.getWeatherMode() == 2) {
                    // Weather is already the current face, so the icon and text are refreshed in
                    // place and the tile is unlocked at once.
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {


                            if (!isActivityAlive()) {
                                return;
                            }


                            weatherIcon.setImageResource(IconResolver.resolveBadgeRes(weather.code));
                            // Temperature text is the high, then the low, each followed by a
                            // degree sign. For example, 25 and 18 give "25°/18°".
                            String infoStr = String.valueOf(weather.highTemperature).concat("\u00B0/").concat(String.valueOf(weather.lowTemperature)).concat("\u00B0");

                            infoText.setText(infoStr);
                            iconSwitchLayout.setVisibility(View.GONE);
                            weatherLayout.setVisibility(View.VISIBLE);
                            switchable = true;
                            setInfoClickable(true);
                            if (callActivity != null) {
                                callActivity.setWeatherMode(2);
                            }
                        }
                    });
                }
            }


    }

    /**
     * Counterpart of switchLocalTimeIconByAnim. It flips to the weather face, fills its icon and
     * temperatures, records mode 2, and locks the tile for 1000 ms.
     */
    private void switchWeatherIconByAnim(boolean isFlip)
    {
        ThreadHelper.ensureUiThread();
        if(DebugFlags.enabled) {
            FileLogger.info("[JING] in call switchWeatherIconByAnim");
        }
        setInfoClickable(false);
        if (isFlip)
        {
            primaryAnimator.setTarget(localTimeLayout);
        }
        else
        {
            primaryAnimator.setTarget(iconSwitchLayout);
        }
        secondaryAnimator.setTarget(weatherLayout);
        primaryAnimator.start();
        secondaryAnimator.start();

        weatherIcon.setImageResource(IconResolver.resolveBadgeRes(weather.code));
        String infoStr = String.valueOf(weather.highTemperature).concat("\u00B0/").concat(String.valueOf(weather.lowTemperature)).concat("\u00B0");
        infoText.setText(infoStr);
        weatherLayout.setVisibility(View.VISIBLE);
        //当前为weather
        if(callActivity != null) {
            callActivity.setWeatherMode(2);
        }

        ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                setInfoClickable(true);
                switchable = true;
                iconSwitchLayout.setVisibility(View.GONE);
            }
        }, 1000);


    }

    /**
     * If a switch is in progress, retries changeLocalTimeLayout once after 3000 ms instead of
     * dropping the request. A retry that still finds the tile locked is rejected there.
     */
    private void refreshLocalTime() {
        if(!switchable) {
            ThreadDispatcher.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    changeLocalTimeLayout(false);
                }
            }, 3000);

        } else {
            changeLocalTimeLayout(false);
        }

    }

    /**
     * Same deferral as refreshLocalTime, applied to the weather face.
     */
    private void refreshWeather() {
        if(!switchable) {
            ThreadDispatcher.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    changeWeatherLayout(false);
                }
            }, 3000);

        } else {
            changeWeatherLayout(false);
        }
    }

    /**
     * Blocks taps on the tile during flips. Only the ordinary layout assigns the clickable view,
     * so callers are limited to that layout.
     */
    public void setInfoClickable(boolean clickable) {

        clickableView.setClickable(clickable);
    }

    /**
     * Each run reschedules itself through updateLocalTimeText, giving one label update per minute
     * until onDestroyView removes it.
     */
    Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            updateLocalTimeText();
        }
    };

    @Override
    public void onLocalTimeFormatGot(SimpleDateFormat timeFormat) {
        if(DebugFlags.enabled) {
            FileLogger.info("[JING] in call onLocalTimeFormatGot:" + timeFormat);
        }
        localTimeReady = true;
        updateLocalTimeText();
        refreshLocalTime();

    }

    @Override
    public void onWeatherGot(WeatherEntry weatherEntry) {
        if(weatherEntry == null) {
            return;
        }
        if(DebugFlags.enabled) {
            FileLogger.info("[JING] in call onWeatherGot:" + weatherEntry);
        }
        weather = weatherEntry;
        weatherReady = true;
        refreshWeather();
    }
}
