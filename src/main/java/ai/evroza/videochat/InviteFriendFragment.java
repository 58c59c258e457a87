/*
 * Shows a bottom dialog that lists invite channels in a three-column grid and shares an invite
 * through the one the user taps. onCreateView reads the user id from the arguments, keeps only the
 * InviteTarget entries whose app is installed or that need no app, and wires InviteAdapter to
 * inviteListener. A tap reaches onInvite through the cell's tag; onInvite starts the share, logs
 * the click analytics and dismisses. onRequestPermissionsResult handles request code 100 by
 * starting an SMS share once the permission is granted, and onStart styles the window as a
 * full-width panel at the bottom.
 */
package ai.evroza.videochat;

import android.support.v4.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

public class InviteFriendFragment extends DialogFragment {

    private String userId;

    public void setInviteCallback(AddFriendAdapter inviteCallback) {
        this.inviteCallback = inviteCallback;
    }

    private AddFriendAdapter inviteCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // get userId first
        Bundle extras = getArguments();
        if(extras != null) {
            // A missing key yields an empty string; with no arguments at all userId stays null.
            userId = extras.getString("extra_user_id", "");
        }

        // check installed app
        List<InviteTarget> inviteTargets = new LinkedList<>();
        for(InviteTarget inviteTarget : InviteTarget.values()) {
            // A target with a null packageName (OTHER) is always listed; WHATSAPP is listed only
            // when its package is installed.
            if(inviteTarget.packageName == null || PackageHelper.isPackageInstalled(getActivity(), inviteTarget.packageName)) {
                inviteTargets.add(inviteTarget);
            }
        }

        // adapt view
        View contentView = inflater.inflate(R.layout.ct, container);
        // init and bind list
        RecyclerView listView = (RecyclerView)contentView.findViewById(R.id.a5q);
        InviteAdapter inviteAdapter = new InviteAdapter(inviteTargets);
        // inviteListener is a field initializer, so it already exists when onCreateView runs.
        inviteAdapter.setInviteListener(inviteListener);
        listView.setAdapter(inviteAdapter);
        // Three columns, with rows added downward.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);

        // Logged each time the view is created, not only on the first show.
        trackInviteShown();
        return contentView;
    }

    private void trackInviteShown() {
        Analytics.logNetworkEventWithParam("User_invite","Invite_show","Add_friend");
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if(window != null) {
            // Full width and content height, anchored to the bottom, with the background dimmed to
            // half and a custom window animation.
            window.setBackgroundDrawableResource(R.color.el);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM | Gravity.END);
            window.setDimAmount(0.5f);
            window.setWindowAnimations(R.style.o8);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 100 with the first permission granted starts the SMS share; a denial
        // or an empty result does nothing.
        if(requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The success event is logged only if the callback reports isShared true, while the
            // socialShare event below is logged as soon as the share is started, whatever its
            // outcome.
            InviteShareHelper.shareInviteWithCallback(getActivity(),"position_add_friend", getView(), "SMS", null, new InviteShareHelper.ShareCallback() {
                @Override
                public void onShareFinished(String channel, boolean isShared) {
                    if(isShared) {
                        // 短信邀请事件(MESSAGE)
                        Analytics.logAlternateEventWithParam(AppContext.getContext(), "newcontactadd","newcontactadd_invite_success"
                                , "newcontactadd_invite_messenger");
                    }
                }
            });
            Analytics.logEventWithParam(AppContext.getContext(), "socialShare","addFriendsPage","addFriendsPageMessenger");
        }
    }

    InviteAdapter.InviteListener inviteListener = new InviteAdapter.InviteListener() {

        @Override
        public void onInvite(View view, InviteTarget inviteTarget) {
            FileLogger.info(inviteTarget.name() + "");

            // Each branch starts the share for its channel and logs the click events at once; the
            // success event is logged later, inside the callback.
            switch (inviteTarget) {
                case WHATSAPP:
                    InviteShareHelper.shareInviteWithCallback(getActivity(),"position_add_friend", view, "WHATSAPP", null, new InviteShareHelper.ShareCallback() {
                        @Override
                        public void onShareFinished(String channel, boolean isShared) {
                            if(isShared) {
                                // WhatsApp邀请事件(WHATSAPP)
                                Analytics.logAlternateEventWithParam(AppContext.getContext(), "newcontactadd","newcontactadd_invite_success"
                                        , "newcontactadd_invite_whatsapp");
                            }
                        }
                    });
                    Analytics.logEventWithParam(AppContext.getContext(), "socialShare","addFriendsPage","addFriendsPageWhatsapp");

                    FirebaseAnalyticsTracker.getInstance().setUserProperty("inviteActions"
                            ,"invite_actions"
                            ,"share");
                    Analytics.logAlternateEventWithParam(AppContext.getContext(),"invited_friends","invited_friends"
                            ,"share");
                    Analytics.logNetworkEventWithParam("User_invite","Invite_click","Add_friend");
                    break;
                case OTHER:
                    InviteShareHelper.shareInviteWithCallback(getActivity(),"position_add_friend", view, "SYSTEM", null, new InviteShareHelper.ShareCallback() {
                        @Override
                        public void onShareFinished(String channel, boolean isShared) {
                            if(isShared) {
                                // 其它分享渠道(SYSTEM)
                                Analytics.logAlternateEventWithParam(AppContext.getContext(), "newcontactadd","newcontactadd_invite_success"
                                        , "newcontactadd_invite_system");
                            }
                        }
                    });
                    Analytics.logNetworkEventWithParam("GroupAction","ShareLink","System");

                    FirebaseAnalyticsTracker.getInstance().setUserProperty("inviteActions"
                            ,"invite_actions"
                            ,"share");
                    Analytics.logAlternateEventWithParam(AppContext.getContext(),"invited_friends","invited_friends"
                            ,"share");
                    Analytics.logNetworkEventWithParam("User_invite","Invite_click","Add_friend");
                    break;
            }
            // The dialog closes after either branch, before the share callback has reported
            // anything.
            dismiss();
        }
    };

    /**
     * Turns each target into a grid cell and stores the target in the cell's tag, so one shared
     * click handler can tell which target was tapped.
     */
    static class InviteAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        interface InviteListener {
            void onInvite(View view, InviteTarget inviteTarget);
        }

        private List<InviteTarget> items;
        private InviteListener inviteListener = null;

        public InviteAdapter(List<InviteTarget> items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindInviteViewHolder((InviteViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createInviteViewHolder(parent, viewType);
        }

        public InviteViewHolder createInviteViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cs, parent, false);
            InviteViewHolder inviteViewHolder = new InviteViewHolder(itemView);
            // The adapter itself listens to every cell; the tapped target is recovered from the
            // tag set in bindInviteViewHolder.
            itemView.setOnClickListener(this);
            return inviteViewHolder;
        }

        public void bindInviteViewHolder(InviteViewHolder holder, int position) {
            holder.label.setText(items.get(position).labelRes);
            holder.icon.setImageResource(items.get(position).iconRes);
            // The tag is rewritten on every bind, so a recycled cell always reports the target it
            // currently shows.
            holder.itemView.setTag(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class InviteViewHolder extends RecyclerView.ViewHolder {

            public ImageView icon;
            public TextView label;

            public InviteViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView)itemView.findViewById(R.id.a26);
                label = (TextView)itemView.findViewById(R.id.alx);
            }
        }

        @Override
        public void onClick(View v) {
            // With no listener set, taps are ignored and the dialog stays open.
            if(inviteListener != null) {
                inviteListener.onInvite(v, (InviteTarget)v.getTag());
            }
        }

        public void setInviteListener(InviteListener inviteListener) {
            this.inviteListener = inviteListener;
        }
    }

    /**
     * Each entry holds a code, an icon, a label and an optional package name; a null package means
     * the entry is offered whether or not any particular app is installed.
     */
    public enum InviteTarget {

        WHATSAPP(3, R.drawable.ip, R.string.azq,
                "com.whatsapp"),
        OTHER(9, R.drawable.il, R.string.b8n,
                null);

        private final int code;
        private final int iconRes;
        private final int labelRes;
        private final String packageName;

        InviteTarget(int code, int iconRes, int labelRes, String packageName) {
            this.code = code;
            this.iconRes = iconRes;
            this.labelRes = labelRes;
            this.packageName = packageName;
        }

    }
}
