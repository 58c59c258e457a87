/*
 * Hosts the fragment shown below the conversation input bar and controls its visibility and
 * height. showPanel shows or hides the view, taking the height from the stored soft-input panel
 * height, then changes the panel type if needed and notifies the listener. setPanelType builds a
 * new fragment for each concrete type, passing the conversation id in its arguments, and
 * showFragment swaps it into the container with a fade. The listener hears about visibility and
 * type changes, and isVoiceLocked inspects the voice fragment's state.
 */
package com.dalveno.ui.conversation;

import ai.evroza.videochat.UserPreferences;
import ai.evroza.videochat.ConversationInputHandler;
import ai.evroza.videochat.Logger;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ServiceLocator;
import ai.evroza.videochat.ThreadHelper;
import ai.evroza.videochat.ThreadUtils;
import ai.evroza.videochat.StickerPanelFragment;
import ai.evroza.videochat.ChatActionsFragment;
import ai.evroza.videochat.ConversationStickerPanelFragment;
import ai.evroza.videochat.VoiceInputFragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalveno.ui.conversation.panels.VoiceInputPanelUI;

public class ConversationInputPanel extends FrameLayout {

    /**
     * Each constant carries a fixed int through getValue; INPUTPANEL_TYPE_ANY stands for no
     * specific content, and INPUTPANEL_TYPE_NORMAL has no case in setPanelType.
     */
    public static enum PanelType {
        INPUTPANEL_TYPE_ANY(0)
        , INPUTPANEL_TYPE_QUICKLY_SEND_PICTURE(1)
        , INPUTPANEL_TYPE_EMOJI_MANAGE_INPUT(2)
        , INPUTPANEL_TYPE_VOICE_MESSAGE_INPUT(3)
        , INPUTPANEL_TYPE_NORMAL(4)
        , INPUTPANEL_TYPE_MORE(5);

        private final int value;

        PanelType(int val) {
            this.value = val;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * listener for some listenable UI events
     * */
    public static interface PanelListener {

        /**
         * notification when visibility changed (hide or show)
         * */
        public void onPanelVisibilityChanged(ConversationInputPanel host, boolean shown);

        /**
         * notification when the panel type changed
         * */
        public void onPanelTypeChanged(ConversationInputPanel host, PanelType newType);

    }

    public static boolean enabled = true;

    /**
     * Current content type, set by showFragment and the concrete cases of setPanelType; it is null
     * until the first typed fragment is shown.
     */
    PanelType panelType;

    Fragment fragment;
    ConversationActivity activity;
    PanelListener listener = null;
    /**
     * Source of the stored panel height; it is loaded on a worker thread in initHost, so it may
     * still be null when showPanel first runs.
     */
    UserPreferences heightProvider = null;

    /**
     * Kept so that switching to another panel type can call clearPicker and removeTipViews on
     * them.
     */
    private ConversationStickerPanelFragment pictureFragment;
    private StickerPanelFragment emojiFragment = null;
    /**
     * Last requested visibility; the deferred show checks it, so a hide that arrives in the
     * meantime wins.
     */
    private boolean showRequested = false;

    public ConversationInputPanel(Context context) {
        super(context);
        initHost(context);
    }

    public ConversationInputPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHost(context);
    }

    public ConversationInputPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHost(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConversationInputPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initHost(context);
    }

    /**
     * Only a ConversationActivity context is kept; any other context is logged and leaves activity
     * null until bindActivity sets it.
     */
    void initHost(Context context) {
        if (context != null && context instanceof ConversationActivity) {
            this.activity = (ConversationActivity) context;
        } else {
            Logger.error("it seems that InputPanel attached to a wrong host activity: " + context);
        }

        if (heightProvider == null) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    heightProvider = ServiceLocator.getUserSettings();
                }
            });

        }
    }

    public void bindActivity(ConversationActivity hostActivity, ConversationInputHandler inputHost) {
        this.activity = hostActivity;
        // Starts hidden with type ANY; because panelType is still null, this also runs
        // setPanelType(ANY), which notifies a listener if one is already set.
        showPanel(0, false, PanelType.INPUTPANEL_TYPE_ANY);
    }

    /**
     * Always returns true; the height applied comes from heightProvider's stored soft-input panel
     * height.
     */
    public boolean showPanel(int panelHeight, boolean show, PanelType newPanelType) {
        ThreadUtils.ensureUiThread();

        Logger.info("show input panel: " + show + ", type: " + newPanelType);
        showRequested = show;

        if (show) {
            // The height is reset only when the panel goes from not visible to visible, so a show
            // on a visible panel keeps its size.
            if (getVisibility() != View.VISIBLE) {
                final UserPreferences settings = heightProvider;
                if (settings != null) {
                    int panelHeightInSettings = settings.getSoftInputPanelHeight();
                    ViewGroup.LayoutParams params = getLayoutParams();
                    params.height = panelHeightInSettings;
                    Logger.info("reset panel height: " + params.height);
                    setVisibility(View.VISIBLE);
                } else {
                    // Settings are not loaded yet, so they are loaded on a worker thread and the
                    // height change and show are posted back to the main thread.
                    ThreadHelper.execute(new Runnable() {
                        @Override
                        public void run() {

                            heightProvider = ServiceLocator.getUserSettings();
                            final UserPreferences sd = heightProvider;
                            if (sd != null) {
                                ThreadHelper.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A hide requested while the settings were loading cancels
                                        // this deferred show.
                                        if (!showRequested) {
                                            return;
                                        }
                                        int panelHeightInSettings = sd.getSoftInputPanelHeight();
                                        ViewGroup.LayoutParams params = getLayoutParams();
                                        params.height = panelHeightInSettings;
                                        Logger.info("reset panel height: " + params.height);
                                        try {
                                            setVisibility(View.VISIBLE);
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                    }
                                });

                            }

                        }
                    });
                }
            }
        } else {
            if (getVisibility() != View.GONE) {
                setVisibility(View.GONE);
            }
        }

        // For ANY, setPanelType leaves panelType unchanged, so every showPanel with ANY runs it
        // again.
        if (panelType != newPanelType) {
            setPanelType(newPanelType);
        }

        // The listener hears every call, even when the visibility did not change.
        if (this.listener != null) {
            this.listener.onPanelVisibilityChanged(this, show);
        }

        return true;
    }

    public boolean isPanelVisible() {
        return getVisibility() == View.VISIBLE;
    }

    public PanelType getInputPanelType() {
        return this.panelType;
    }

    /**
     * Each concrete type creates a fresh fragment, shows it, notifies the listener and cleans up
     * the other fragments; ANY only cleans up and notifies. Always returns true.
     */
    public boolean setPanelType(PanelType newType) {
        switch (newType) {
            case INPUTPANEL_TYPE_ANY:
                if (this.emojiFragment != null) {
                    this.emojiFragment.removeTipViews();
                }
                if (listener != null) {
                    listener.onPanelTypeChanged(this, newType);
                }
                if (pictureFragment != null) {
                    pictureFragment.clearPicker();
                }
                break;
            case INPUTPANEL_TYPE_QUICKLY_SEND_PICTURE:
                // A new fragment is made every time, carrying the conversation id, and it replaces
                // the previous one in the container.
                pictureFragment = new ConversationStickerPanelFragment();
                Bundle args = new Bundle();
                args.putString("extras.key.HID", activity.mConversationId);
                pictureFragment.setArguments(args);
                showFragment(pictureFragment, newType);
                if (listener != null) {
                    listener.onPanelTypeChanged(this, newType);
                }
                if (this.emojiFragment != null) {
                    this.emojiFragment.removeTipViews();
                }
                this.panelType = newType;
                break;
            case INPUTPANEL_TYPE_EMOJI_MANAGE_INPUT:
                Bundle arguments = new Bundle();
                arguments.putString("args.PEER_ACCOUNT", activity.mConversationId);
                arguments.putBoolean("args.HIDE_GIFFY_ENTRANCE", activity.mShowGiphyEntrance);
                this.emojiFragment = new StickerPanelFragment();
                StickerPanelFragment panel = this.emojiFragment;
                panel.setArguments(arguments);
                showFragment(panel, newType);
                if (listener != null) {
                    listener.onPanelTypeChanged(this, newType);
                }
                // Only the emoji panel sets a fixed opaque background color here; the other types
                // leave the background as it is.
                setBackgroundColor(0xFFEDEEF0);
                if (pictureFragment != null) {
                    pictureFragment.clearPicker();
                }
                this.panelType = newType;
                break;
            case INPUTPANEL_TYPE_VOICE_MESSAGE_INPUT:
                Fragment f = new VoiceInputFragment();
                Bundle arg = new Bundle();
                arg.putString("audio.key.HID", activity.mConversationId);
                f.setArguments(arg);
                showFragment(f, newType);
                if (listener != null) {
                    listener.onPanelTypeChanged(this, newType);
                }
                if (this.emojiFragment != null) {
                    this.emojiFragment.removeTipViews();
                }
                if (pictureFragment != null) {
                    pictureFragment.clearPicker();
                }
                this.panelType = newType;
                break;
            case INPUTPANEL_TYPE_MORE:
                // Only this type checks for a missing activity, returning without any change.
                if (activity == null) {
                    return true;
                }
                ChatActionsFragment chatFragment = new ChatActionsFragment();
                // The camera handler is assigned directly on the fragment before it is shown.
                chatFragment.cameraHandler = this.activity.mPanelHelper;
                Bundle argument = new Bundle();
                argument.putString("extras.key.peer", this.activity.mConversationId);
                chatFragment.setArguments(argument);
                showFragment(chatFragment, newType);

                if (listener != null) {
                    listener.onPanelTypeChanged(this, newType);
                }
                if (this.emojiFragment != null) {
                    this.emojiFragment.removeTipViews();
                }
                if (pictureFragment != null) {
                    pictureFragment.clearPicker();
                }
                this.panelType = newType;
                break;
            default:
                break;
        }
        return true;
    }

    void showFragment(Fragment fragment, PanelType panelType) {

        ThreadUtils.ensureUiThread();

        if (fragment == null) {
            return;
        }

        // fragment and panelType are updated together, which lets isVoiceLocked cast fragment to
        // VoiceInputFragment when the type is voice input.
        this.fragment = fragment;
        this.panelType = panelType;

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // Replaces whatever fragment is in the container; commitAllowingStateLoss lets the commit
        // go through even after the activity state is saved, though that change can then be lost
        // on restore.
        transaction.replace(R.id.a2o, fragment);
        // fade transition
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commitAllowingStateLoss();
    }

    /**
     * A null argument keeps the current listener; the previous listener is returned either way.
     */
    public PanelListener setListener(PanelListener newListener) {
        PanelListener old = this.listener;

        if (newListener != null) {
            this.listener = newListener;
        }

        return old;
    }

    public boolean isVoiceLocked() {
        // True only when the voice panel is shown and its UI reports LOCKED; a null UI gives
        // false.
        if (this.fragment != null && getInputPanelType() == PanelType.INPUTPANEL_TYPE_VOICE_MESSAGE_INPUT) {
            VoiceInputFragment voiceFragment = (VoiceInputFragment) fragment;
            VoiceInputPanelUI panel = voiceFragment.getInputPanel();

            if (panel != null && panel.getStatus() == VoiceInputPanelUI.State.LOCKED) {
                return true;
            }
        }
        return false;
    }

}
