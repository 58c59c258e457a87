/*
 * Shows a bottom dialog of ways to share a group invite link and sends the link through the one
 * the user taps. onCreateView reads the group id from the arguments, keeps the ShareTarget entries
 * that need no app or whose app is installed, and wires ShareAdapter to shareListener. onShare
 * passes the channel name and group id to InviteShareHelper, logs analytics and dismisses. The
 * MESSAGE path may first request a permission with code 100, and onRequestPermissionsResult then
 * finishes that SMS share once it is granted.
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

public class InviteGroupFragment extends DialogFragment {

    /**
     * All entries except WHATSAPP have a null package name and are always listed; WHATSAPP appears
     * only when its package is installed.
     */
    public enum ShareTarget {

        EVBENEX(0, R.drawable.iq, R.string.ab,
                null),
        WHATSAPP(3, R.drawable.ip, R.string.azq,
                "com.whatsapp"),
        COPY_LINK(6, R.drawable.ii, R.string.b4j,
                null),
        MESSAGE(7, R.drawable.in, R.string.b4l,
                null),
        SYSTEM(8, R.drawable.il, R.string.b8n,
                null);

        private final int code;
        private final int iconRes;
        private final int labelRes;
        private final String packageName;

        ShareTarget(int code, int iconRes, int labelRes, String packageName) {
            this.code = code;
            this.iconRes = iconRes;
            this.labelRes = labelRes;
            this.packageName = packageName;
        }

    }

    String groupId;

    private ChatHost inviteCallback;

    /**
     * The card list that opened this dialog (FriendInviteHolder).
     */
    public void setInviteCallback(ChatHost inviteCallback) {
        this.inviteCallback = inviteCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // get groupId first
        Bundle extras = getArguments();
        if(extras != null) {
            // A missing key yields an empty string; with no arguments groupId stays null, and that
            // value is passed to every share call.
            groupId = extras.getString("extra_group_id", "");
        }

        // check installed app
        List<ShareTarget> shareTargets = new LinkedList<ShareTarget>();
        for(ShareTarget shareTarget : ShareTarget.values()) {
            if(shareTarget.packageName == null || PackageHelper.isPackageInstalled(getActivity(), shareTarget.packageName)) {
                shareTargets.add(shareTarget);
            }
        }

        // adapt view
        View contentView = inflater.inflate(R.layout.ct, container);
        // init and bind list
        RecyclerView listView = (RecyclerView)contentView.findViewById(R.id.a5q);
        ShareAdapter shareAdapter = new ShareAdapter(shareTargets);
        shareAdapter.setShareListener(shareListener);
        listView.setAdapter(shareAdapter);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if(window != null) {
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
        if(requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Runs the SMS share that the MESSAGE tap deferred; unlike the tap path, it logs no
            // analytics and does not dismiss.
            InviteShareHelper.shareInviteLink(getActivity(), getView(), "SMS", groupId, false);
        }
    }

    ShareAdapter.ShareListener shareListener = new ShareAdapter.ShareListener() {

        @Override
        public void onShare(View view, ShareTarget shareTarget) {
            FileLogger.info(shareTarget.name() + "");

            switch (shareTarget) {
                case COPY_LINK:
                    // Every share call passes the same activity, group id and false; only the
                    // channel name differs, here "URL" for copying the link.
                    InviteShareHelper.shareInviteLink(getActivity(), view, "URL", groupId, false);

                    Analytics.logEventWithParam(AppContext.getContext(),"socialShare","groupInvite","gInviteCl");
                    Analytics.logNetworkEventWithParam("GroupAction","ShareLink","CopyLink");
                    break;
                case EVBENEX:
                    InviteShareHelper.shareInviteLink(getActivity(), view, "EVBENEX", groupId, false);

                    Analytics.logNetworkEventWithParam("GroupAction","ShareLink","EvbeNex");
                    break;
                case WHATSAPP:
                    InviteShareHelper.shareInviteLink(getActivity(), view, "WHATSAPP", groupId, false);

                    Analytics.logEventWithParam(AppContext.getContext(),"socialShare","groupInvite","gInviteWa");
                    Analytics.logNetworkEventWithParam("GroupAction","ShareLink","WhatsApp");
                    break;
                case MESSAGE: {
                    // When this returns true the tap stops here: no share, no invite analytics and
                    // no dismiss. The SMS share then runs in onRequestPermissionsResult with code
                    // 100 once the permission is granted.
                    if(PermissionChecker3.requestReadContactsPermission(InviteGroupFragment.this
                            , 100)) {
                        return;
                    }
                    InviteShareHelper.shareInviteLink(getActivity(), view, "SMS", groupId, false);
                    Analytics.logNetworkEventWithParam("GroupAction","ShareLink","SMS");
                    break;
                }
                case SYSTEM:
                    InviteShareHelper.shareInviteLink(getActivity(), view, "SYSTEM", groupId, false);
                    Analytics.logNetworkEventWithParam("GroupAction","ShareLink","System");
                    break;
            }

            // Reached for every channel except the early return above, so the invite property and
            // event are recorded on each completed tap.
            FirebaseAnalyticsTracker.getInstance().setUserProperty("inviteActions"
                    ,"invite_actions"
                    ,"group");
            Analytics.logAlternateEventWithParam(AppContext.getContext(),"invited_friends","invited_friends"
                    ,"group");
            dismiss();
        }
    };

    /**
     * Turns each target into a grid cell and stores the target in the cell's tag, so one shared
     * click handler can tell which target was tapped.
     */
    static class ShareAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        interface ShareListener {
            void onShare(View view, ShareTarget shareTarget);
        }

        private List<ShareTarget> items;
        private ShareListener shareListener = null;

        public ShareAdapter(List<ShareTarget> items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindShareViewHolder((ShareViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createShareViewHolder(parent, viewType);
        }

        public ShareViewHolder createShareViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cs, parent, false);
            ShareViewHolder shareViewHolder = new ShareViewHolder(itemView);
            itemView.setOnClickListener(this);
            return shareViewHolder;
        }

        public void bindShareViewHolder(ShareViewHolder holder, int position) {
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

        public class ShareViewHolder extends RecyclerView.ViewHolder {

            public ImageView icon;
            public TextView label;

            public ShareViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView)itemView.findViewById(R.id.a26);
                label = (TextView)itemView.findViewById(R.id.alx);
            }
        }

        @Override
        public void onClick(View v) {
            // With no listener set, taps are ignored and the dialog stays open.
            if(shareListener != null) {
                shareListener.onShare(v, (ShareTarget)v.getTag());
            }
        }

        public void setShareListener(ShareListener shareListener) {
            this.shareListener = shareListener;
        }
    }
}
