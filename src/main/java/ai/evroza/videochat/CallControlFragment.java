/*
 * Builds the in-call control panel: a speaker toggle and a camera toggle, both starting enabled,
 * whose clicks reach the base class only while this fragment is current. createContentView
 * inflates the layout, finds both toggles, makes this fragment their click listener and reads
 * whether the call was opened by this side. onViewCreated may then show a snackbar naming the
 * contact who triggered the switch, building the text on a background thread. The mute and
 * call-state callbacks swap the speaker icon and the camera icon and label, and ignore calls that
 * arrive before the views exist. When the application's debug flag is set, a long press on the
 * speaker cycles the denoise level on the remote voice service and sends the change out as a
 * message.
 */
package ai.evroza.videochat;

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
import android.widget.Toast;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;

import java.util.UUID;

public class CallControlFragment extends InCallBaseFragment {

    private LinearLayout speakerLayout;
    private ImageView speakerIcon;
    private TextView speakerLabel;
    private LinearLayout cameraLayout;
    private ImageView cameraIcon;
    private TextView cameraLabel;
    /**
     * Defaults to true when there are no arguments or the key is absent. onViewCreated shows the
     * switch snackbar only when this is false.
     */
    boolean openBySelf = true;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        contentView = (ViewGroup) inflater.inflate(R.layout.j4, container, false);
        speakerLayout = contentView.findViewById(R.id.a65);
        speakerIcon = contentView.findViewById(R.id.a39);
        speakerLabel = contentView.findViewById(R.id.aog);
        speakerLabel.setEnabled(true);
        setSpeakerEnabled(true);
        // Clicks on either toggle go to onClick below, which passes them to the base class only
        // while this fragment is current.
        speakerLayout.setOnClickListener(this);

        cameraLayout = contentView.findViewById(R.id.a69);
        cameraIcon = contentView.findViewById(R.id.a3c);
        cameraLabel = contentView.findViewById(R.id.aos);
        setCameraEnabled(true);
        cameraLayout.setOnClickListener(this);

        Bundle bundle = getArguments();
        openBySelf = bundle != null ? bundle.getBoolean("key.open_by_self", true) : true;

        // The denoise long press is attached only when the debug flag is set, so release builds
        // never reach the remote service from here.
        if(DalvenoApplication.debugEnabled) {
            speakerLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The remote service calls run off the main thread, and every outcome is
                    // reported by a toast.
                    ThreadHelper.execute(new Runnable() {
                        @Override
                        public void run() {
                            VoipService service = PushDispatcher.getRemoteService();

                            // A null service and a dead binder both count as failure and show the
                            // same toast as a RemoteException.
                            if(service != null && service.asBinder().pingBinder()) {
                                try {
                                    // The current level is read with selector 1 and written back
                                    // with the same selector in sendText. For any non-negative
                                    // previous level the next one falls in 1..3: a previous 3
                                    // gives 1 + 0 = 1, and an out-of-range 5 gives 1 + 2 = 3.
                                    int pre_denoise = service.getLevel(1);
                                    // cycle to the next denoise mode (1 -> 2 -> 3 -> 1)
                                    int post_denoise = 1 + (pre_denoise % 3);
                                    int code = service.sendText(1, post_denoise,null);

                                    // The return code of sendText must be positive to count as
                                    // success. Zero or a negative code shows the failure toast,
                                    // and no message is sent.
                                    if (code <= 0) {
                                        ToastUtils.showToast("Denoise mode setting failed!", Toast.LENGTH_LONG);
                                    } else {
                                        String modeMsg = null;
                                        // The text names the new level, then a timestamp, then the
                                        // previous level. The previous level is whatever the
                                        // service returned, so its switch also needs a default
                                        // label.
                                        switch (post_denoise) {
                                            case 1:
                                                modeMsg = "switch denoise mode to : " + "none";
                                                break;
                                            case 2:
                                                modeMsg = "switch denoise mode to : " + "intelligence(\u667a\u80fd\u964d\u566a)";
                                                break;
                                            case 3:
                                                modeMsg = "switch denoise mode to : " + "webrtc(\u666e\u901a\u964d\u566a)";
                                                break;
                                            default:
                                                modeMsg = "switch denoise mode to : " + "unknown mode";
                                                break;
                                        }
                                        modeMsg += " ,time : " + FileFormatter.formatDateTimeWithSeconds(System.currentTimeMillis())
                                                + " , previous mode : ";
                                        switch (pre_denoise) {
                                            case 1:
                                                modeMsg += "none";
                                                break;
                                            case 2:
                                                modeMsg += "intelligence(\u667a\u80fd\u964d\u566a)";
                                                break;
                                            case 3:
                                                modeMsg += "webrtc(\u666e\u901a\u964d\u566a)";
                                                break;
                                            default:
                                                modeMsg += "unknown mode";
                                                break;
                                        }

                                        ToastUtils.showToast(modeMsg, Toast.LENGTH_LONG);

                                        // The same text is also sent through MessageActions. It is
                                        // tagged 5 for direction, subType and type, carries the
                                        // current account's hid as sender and has this call's
                                        // callKey as senderId.
                                        MessageEntry messageEntry = new MessageEntry();
                                        messageEntry.direction = 5;
                                        messageEntry.body = modeMsg;
                                        messageEntry.mimeType = "text/plain";
                                        messageEntry.uuid = UUID.randomUUID().toString();
                                        messageEntry.senderHid = ServiceLocator.getAccountManager().getCurrentAccount().hid;
                                        messageEntry.subType = 5;
                                        messageEntry.timestamp = System.currentTimeMillis();
                                        messageEntry.type = 5;
                                        messageEntry.senderId = callKey;

                                        MessageActions.getInstance().sendMessage(messageEntry);
                                    }
                                } catch (RemoteException e) {
                                    ToastUtils.showToast("Denoise mode setting failed!", Toast.LENGTH_LONG);
                                }
                            } else {
                                ToastUtils.showToast("Denoise mode setting failed!", Toast.LENGTH_LONG);
                            }
                        }
                    });
                    // Returning true consumes the long press, so Android does not also deliver a
                    // click to the speaker toggle.
                    return true;
                }
            });
        }
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // Stays -1 when there are no arguments or no legacy app id. The snackbar also needs
        // MessageTypes.isValidType to accept the value.
        int legacy_appid = -1;
        if(bundle != null) {
            legacy_appid = bundle.getInt("key.legacy_appid",-1);
        }
        final String trigger = bundle != null ? bundle.getString("key.switch_trigger") : null;
        // The switch notice needs three things: a call not opened by this side, a non-empty
        // trigger id and a valid app id.
        if(!openBySelf && !TextUtils.isEmpty(trigger) && MessageTypes.isValidType(legacy_appid)) {
            final String triggerValue = trigger;
            final int appIdValue = legacy_appid;
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    // The contact lookup runs on a background thread. When there is no contact,
                    // the name falls back to the formatted trigger id.
                    ContactEntry trigger_entry = ServiceLocator.getContactManager().getContact(triggerValue);
                    Resources rc = AppContext.getContext().getResources();
                    String rawName = trigger_entry != null ? trigger_entry.getMaskedDisplayName() : IdUtils.formatHid(triggerValue);
                    String msg = null;

                    // Only app ids 4 and 7 have a message string. Any other valid id leaves msg
                    // null, and no snackbar is shown.
                    if (appIdValue == 4) {
                        msg = rc.getString(R.string.azt, rawName);
                    } else if (appIdValue == 7) {
                        msg = rc.getString(R.string.b1y, rawName);
                    }

                    if (!TextUtils.isEmpty(msg)) {
                        TopSnackBarHelper.showSnackBar(contentView, msg, -1);
                    }
                }
            });
        }
        // Enables both toggles again after the base class's onViewCreated has run.
        setSpeakerEnabled(true);
        setCameraEnabled(true);
    }

    @Override
    protected void onMuteStateChanged(boolean mutestate) {
        // Returns early if the callback arrives before createContentView has found the icon.
        if (speakerIcon == null){
            return;
        }
        if (mutestate) {
            speakerIcon.setImageResource(R.drawable.asa);
        } else {
            speakerIcon.setImageResource(R.drawable.as9);
        }
    }

    @Override
    public void onCallStateChanged(boolean closed, boolean started, boolean translated) {
        if (cameraLayout == null || cameraIcon == null || cameraLabel == null){
            return;
        }
        // The flags are checked in priority order: closed beats started, and started beats
        // translated. With none set, a separate icon is used with the same label as the translated
        // case.
        if (closed){
            cameraIcon.setImageResource(R.drawable.aik);
            cameraLabel.setText(R.string.aw5);
        } else if (started){
            cameraIcon.setImageResource(R.drawable.f4);
            cameraLabel.setText(R.string.aw6);
        } else if (translated){
            cameraIcon.setImageResource(R.drawable.as2);
            cameraLabel.setText(R.string.aw_);
        }
        else{
            cameraIcon.setImageResource(R.drawable.as0);
            cameraLabel.setText(R.string.aw_);
        }
    }

    /**
     * Enables or disables the whole speaker toggle. Each view is null-checked, so this can be
     * called before the views are inflated, as createContentView does for the label-less state.
     */
    public void setSpeakerEnabled(boolean p) {
        if (speakerLayout != null){
            speakerLayout.setEnabled(p);
        }
        if (speakerIcon != null){
            speakerIcon.setEnabled(p);
        }
        if (speakerLabel != null){
            speakerLabel.setEnabled(p);
        }
    }

    /**
     * Same as setSpeakerEnabled, for the camera layout, icon and label.
     */
    public void setCameraEnabled(boolean p) {
        if (cameraLayout != null) {
            cameraLayout.setEnabled(p);
        }
        if (cameraIcon != null){
            cameraIcon.setEnabled(p);
        }
        if (cameraLabel != null){
            cameraLabel.setEnabled(p);
        }
    }

    @Override
    public void onClick(View view){
        if (view != null){
            switch (view.getId()){
            }
        }
        // Clicks are dropped unless isCurrentFragment() is true. Otherwise the base class handles
        // them.
        if (!isCurrentFragment()) {
            return;
        }
        super.onClick(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
