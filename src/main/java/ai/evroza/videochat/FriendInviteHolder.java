/*
 * Card with three fixed actions: scanning a QR code, inviting friends through a share flow, and
 * sharing a group. The constructor finds the three option views and gives each an icon, label and
 * click listener from a fixed list. For invite and scan, onClick first offers the request to the
 * host through handleRequest; if the host declines, the action runs at once, otherwise the host
 * can run it later through onAction with the same code. Group sharing builds a dialog, loads the
 * group id on a worker thread and shows it on the main thread.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.List;

public class FriendInviteHolder extends BaseCardHolder<CardModelType6,ChatHost> implements View.OnClickListener {

    /**
     * Holds the most recently created group share dialog.
     */
    private InviteGroupFragment                    shareDialog;
    private List<OptionItem>                    options;
    private View                                groupShareView;
    private View                                inviteView;
    private View                                scanView;
    private Activity                            activity;
    private ChatHost                            host;

    public FriendInviteHolder(Activity activity, ChatHost host, ViewGroup parent, LayoutInflater inflater, int resId) {
        super(activity, host, parent, inflater, resId);
        this.activity = activity;
        this.host = host;
        scanView = itemView.findViewById(R.id.ags);
        inviteView = itemView.findViewById(R.id.bg);
        groupShareView = itemView.findViewById(R.id.aii);
        initOptions();
        // The list index ties each view to its icon and text: scan uses option 0, invite 1 and
        // group share 2.
        bindOption(scanView, options.get(0));
        bindOption(inviteView, options.get(1));
        bindOption(groupShareView, options.get(2));
    }

    private void bindOption(View view, OptionItem option) {
        ImageView iconView = (ImageView) view.findViewById(R.id.avd);
        TextView  textView = (TextView) view.findViewById(R.id.ave);
        // If either child view or the option is missing, the view gets no icon, text or click
        // listener, so taps on it do nothing.
        if (iconView != null && textView != null && option != null) {
            iconView.setImageResource(option.iconRes);
            textView.setText(option.textRes);
            view.setOnClickListener(this);
        }
    }

    private void initOptions() {
        options = new ArrayList<>();
        OptionItem option1 = new OptionItem(R.drawable.g6, R.string.s9);
        OptionItem option2 = new OptionItem(R.drawable.g5, R.string.s8);
        OptionItem option3 = new OptionItem(R.drawable.g7, R.string.s_);

        options.add(option1);
        options.add(option2);
        options.add(option3);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.bg:
                // the host may take over the request and call onAction later
                if (!host.handleRequest(this, 2)) {
                    inviteFriends();
                }
                break;
            case R.id.ags:
                // Request code 16 means scanning here and in onAction, as 2 means inviting.
                if (!host.handleRequest(this, 16)) {
                    scanQrCode();
                }
                break;
            case R.id.aii:
                // Group share bypasses the host and always opens the dialog directly.
                showGroupShareDialog();
                break;
        }
    }

    private void showGroupShareDialog() {
        final InviteGroupFragment dialog = new InviteGroupFragment();
        shareDialog = dialog;
        dialog.setInviteCallback(host);
        // The group id is read from the account config off the main thread; only the show call is
        // posted back to the main thread.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString("extra_group_id", ServiceLocator.getAccountManager().getGlobalConfig().groupId);
                dialog.setArguments(bundle);
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug("showGroupShareDialog" + (activity instanceof DalvenoContainerActivity));
                        // Only a DalvenoContainerActivity provides the fragment manager used here;
                        // in any other activity nothing is shown.
                        if (activity instanceof DalvenoContainerActivity) {
                            dialog.show(((DalvenoContainerActivity) activity).getSupportFragmentManager(), "GroupShareDialog");
                        }
                    }
                });
            }
        });
    }

    public void inviteFriends() {
        // Starts the share flow anchored on inviteView; the callback logs the success analytics
        // only when the share reports success.
        ShareHelper2.shareInviteWithCallback(activity, "position_add_friend", inviteView, "SMS", null, new ShareHelper2.ShareCallback() {
            @Override
            public void onShareFinished(String sharedAppName, boolean success) {
                if (success) {
                    //新加好友的邀请好友成功数
                    Analytics.logAlternateEventWithParam(AppContext.get(), "newcontactadd", "newcontactadd_invite_success", "newcontactadd_invite_system");
                    //邀请朋友的数量（用户属性）
                    ActionTracker.getInstance().setUserProperty("inviteActions", "invite_actions", "friend");
                    //累计邀请朋友的数量
                    Analytics.logAlternateEventWithParam(AppContext.get(), "invited_friends", "invited_friends", "friend");
                }
            }
        });
        // This event is logged on every call, right after the share flow starts and before its
        // result is known.
        Analytics.logEventWithParam(AppContext.get(), "socialShare", "addFriendsPage", "addFriendsPageContacts");
    }

    @Override
    public void onAction(int requestCode) {
        // Called by the host after it took over a request from onClick; codes match those passed
        // to handleRequest there, and others are ignored.
        switch (requestCode) {
            case 2:
                inviteFriends();
                break;
            case 16:
                scanQrCode();
                break;
        }
    }

    private void scanQrCode() {
        QrScannerLauncher.launch(activity);
        //累计扫描二维码的数量
        Analytics.logAlternateEventWithParam(AppContext.get(), "QRcode", "scanQRcode", "Addfriends");
    }

    @Override
    public void bindItem(CardModelType6 item, int position) {
    }

    /**
     * Icon drawable and label string resource ids for one option view.
     */
    public class OptionItem {
        int iconRes;
        int textRes;

        public OptionItem(int iconRes, int textRes) {
            this.iconRes = iconRes;
            this.textRes = textRes;
        }
    }
}
