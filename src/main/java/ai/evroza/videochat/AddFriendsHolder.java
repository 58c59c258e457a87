/*
 * Renders the add-friends card: a title plus four invite buttons, with this holder as the click
 * listener for every view. Three of the buttons launch an invite through
 * ShareHelper2.shareInviteWithCallback, each with its own channel string. Each of these logs a tap
 * event at once and logs a success event only when the share callback reports success. The SMS
 * invite can be deferred: host.attachHolder(this, 2) may take over, and the send then happens
 * later in onAction. facebookButton instead opens the host's invite dialog.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AddFriendsHolder extends BaseCardHolder<CardModelType5,ChatHost> implements View.OnClickListener {

    public TextView titleView;

    public TextView whatsappButton;
    public TextView smsButton;
    public TextView facebookButton;
    public TextView messengerButton;

    private Activity activity;
    private ChatHost host;

    /**
     * The activity and host are kept because the share calls and the SMS deferral need them later.
     * onClick tells the buttons apart by comparing the clicked view by identity with these fields.
     */
    public AddFriendsHolder(Activity activity,
                            ChatHost host,
                            ViewGroup parent,
                            LayoutInflater inflater,
                            int layoutId) {
        super(activity, host, parent, inflater, layoutId);
        this.activity = activity;
        this.host = host;
        titleView = (TextView) itemView.findViewById(R.id.amr);
        titleView.setOnClickListener(this);
        whatsappButton = (TextView) itemView.findViewById(R.id.a31);
        whatsappButton.setOnClickListener(this);
        smsButton = (TextView) itemView.findViewById(R.id.a30);
        smsButton.setOnClickListener(this);
        facebookButton = (TextView) itemView.findViewById(R.id.a2y);
        facebookButton.setOnClickListener(this);
        messengerButton = (TextView) itemView.findViewById(R.id.a2z);
        messengerButton.setOnClickListener(this);

    }

    @Override
    public void bindItem(CardModelType5 item, int position) {
        // The item and position are ignored, so every bound card shows the same title string.
        titleView.setText(context.getString(R.string.ayk));
    }

    @Override
    public void onClick(View v) {

        if (whatsappButton == v) {
            // The tap event below is logged as soon as the share is launched, whatever its
            // outcome. The success event can only come from this callback.
            ShareHelper2.shareInviteWithCallback(activity,
                    "position_add_friend",
                    v,
                    "WHATSAPP",
                    null,
                    new ShareHelper2.ShareCallback() {
                        @Override
                        public void onShareFinished(String type,boolean success) {
                            if (success)
                                Analytics.logAlternateEventWithParam(AppContext.getContext(),"newcontactadd","newcontactadd_invite_success","newcontactadd_invite_whatsapp");
                        }
                    }
            );
            Analytics.logEventWithParam(AppContext.getContext(),"socialShare","addFriendsPage","addFriendsPageWhatsapp");
        } else if (smsButton == v) {
            // the host may first need to ask for permission; it calls back onAction(2)
            if (host.attachHolder(this, 2)) {
                // A true result means the host will later call onAction(2), which runs
                // inviteBySms, so nothing is sent here. A false result sends the SMS invite at
                // once.
                return;
            }
            inviteBySms();
        } else if (facebookButton == v) {
            // This path does not use ShareHelper2, so it gets no success callback and only the tap
            // event is logged.
            host.getHost().showInviteDialog();
            Analytics.logEventWithParam(AppContext.getContext(),"socialShare","addFriendsPage","addFriendsPageFacebook");
        } else if (messengerButton == v) {
            ShareHelper2.shareInviteWithCallback(activity,
                    "position_add_friend",
                    v,
                    "MESSENGER",
                    null,
                    new ShareHelper2.ShareCallback() {
                        @Override
                        public void onShareFinished(String type,boolean success) {
                            if (success)
                                Analytics.logAlternateEventWithParam(AppContext.getContext(),"newcontactadd","newcontactadd_invite_success","newcontactadd_invite_messenger");
                        }
                    }
            );
            Analytics.logEventWithParam(AppContext.getContext(),"socialShare","addFriendsPage","addFriendsPageMessenger");
        }

    }

    /**
     * smsButton is passed as the anchor view rather than a clicked view, because this method is
     * also reached from onAction, where no view is at hand.
     */
    public void inviteBySms() {
        ShareHelper2.shareInviteWithCallback(activity,
                "position_add_friend",
                smsButton,
                "SMS",
                null,
                new ShareHelper2.ShareCallback() {
                    @Override
                    public void onShareFinished(String type,boolean success) {
                        if (success)
                            Analytics.logAlternateEventWithParam(AppContext.getContext(),"newcontactadd","newcontactadd_invite_success","newcontactadd_invite_system");
                    }
                }
        );
        Analytics.logEventWithParam(AppContext.getContext(),"socialShare","addFriendsPage","addFriendsPageContacts");
    }

    @Override
    public void onAction(int action) {
        // Only action 2 is handled; any other action value is ignored.
        if (action == 2) {
            inviteBySms();
        }
    }

}
