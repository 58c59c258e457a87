/*
 * Offers ways to invite people to a group call, using the group id taken from the fragment
 * arguments. The page closes at once if that id is missing or empty. Each share tile is filled in
 * and wired in onCreateView, and onClick routes a tap to one of three places: a share helper with
 * a channel tag, a contact picker, or a QR code page. Each tap is also logged as an analytics
 * event. The contact picker's result is handed back to the caller before the page closes. Closing
 * always goes through presentDefault, which also calls pageFinish unless finishSilently has
 * cleared finishOnClose.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;

public class GroupCallInviteFragment extends BaseContainerFragment implements View.OnClickListener
{
    private View rootView;
    private View inviteFriendsButton;
    private View messengerButton;
    private View facebookButton;
    private View whatsappButton;
    private View wechatButton;
    private View momentsButton;
    private View smsButton;
    private View qrCodeButton;
    private View copyLinkButton;
    private View systemShareButton;

    /**
     * When true, presentDefault also calls ActivityTransition.pageFinish. finishSilently sets it
     * to false before closing, and nothing sets it back, so it stays false for the rest of this
     * fragment's life.
     */
    private boolean finishOnClose=true;
    /**
     * Read from the arguments in onCreateView. Every share call, the contact picker and the QR
     * page receive this value.
     */
    private String groupId;
    @Override
    protected void attachPage(DalvenoContainerActivity activity, AppBarLayout abl, YCTitleBar tb)
    {
        tb.setTitle(R.string.b3b);
        tb.setNavigationIcon(R.drawable.ah1);
        // The navigation icon closes the page through presentDefault, so pageFinish also runs
        // unless finishOnClose has already been cleared.
        tb.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                presentDefault();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false, so the framework attaches the returned view to the container.
        rootView= inflater.inflate(R.layout.ol,container,false);
        inviteFriendsButton = rootView.findViewById(R.id.ayg);
        messengerButton = rootView.findViewById(R.id.a_f);
        facebookButton = rootView.findViewById(R.id.xm);
        whatsappButton = rootView.findViewById(R.id.avx);
        wechatButton = rootView.findViewById(R.id.avw);
        momentsButton = rootView.findViewById(R.id.a_m);
        smsButton = rootView.findViewById(R.id.aix);
        qrCodeButton = rootView.findViewById(R.id.ael);
        copyLinkButton = rootView.findViewById(R.id.a5g);
        systemShareButton = rootView.findViewById(R.id.aky);
        // Each tile layout must contain the child ids cn and alx, because setupShareItem casts and
        // uses those children without a null check.
        setupShareItem(inviteFriendsButton, R.string.b3f, R.drawable.al9);
        setupShareItem(messengerButton, R.string.azp, R.drawable.ala);
        setupShareItem(facebookButton, R.string.azo, R.drawable.al7);
        setupShareItem(whatsappButton, R.string.azq, R.drawable.alk);
        setupShareItem(wechatButton, R.string.b4m, R.drawable.ali);
        setupShareItem(momentsButton, R.string.b4n, R.drawable.alc);
        setupShareItem(smsButton, R.string.b4l, R.drawable.alh);
        setupShareItem(qrCodeButton, R.string.b4k, R.drawable.alf);
        setupShareItem(copyLinkButton, R.string.b4j, R.drawable.al5);
        setupShareItem(systemShareButton, R.string.avn, R.drawable.il);
        // All tiles share this one listener, and onClick tells them apart by object identity.
        inviteFriendsButton.setOnClickListener(this);
        messengerButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        whatsappButton.setOnClickListener(this);
        wechatButton.setOnClickListener(this);
        momentsButton.setOnClickListener(this);
        smsButton.setOnClickListener(this);
        qrCodeButton.setOnClickListener(this);
        copyLinkButton.setOnClickListener(this);
        systemShareButton.setOnClickListener(this);

        Bundle bundle = getArguments();
        // Without arguments the page closes immediately, but it still returns the inflated view
        // because onCreateView must return one.
        if(bundle==null){
            finishSilently();
            return rootView;
        }

        // With the "" default, a missing key and an empty value both fall into the same isEmpty
        // check below.
        groupId = bundle.getString("dalveno.extra.group_id", "");
        if(TextUtils.isEmpty(groupId)){
            finishSilently();
            return rootView;
        }

        return rootView;
    }

    private void setupShareItem(View v, int titleResId, int iconResId)
    {
        ((ImageView)v.findViewById(R.id.cn)).setImageResource(iconResId);
        ((TextView)v.findViewById(R.id.alx)).setText(titleResId);
    }

    @Override
    public void onClick(View view)
    {
        // Branches compare the tapped view by reference against the stored tiles, so a view that
        // matches none of them does nothing. Apart from the invite and QR branches, each branch
        // passes a different channel string and groupId to shareInviteLink, then logs its own
        // event value.
        if(view == inviteFriendsButton){
            openGroupInvite();
            Analytics.logEventWithParam(
                    AppContext.getContext(),
                    "socialShare",
                    "groupCallInvite", "gCallInviteYee");

        }else if(view == messengerButton){
            ShareHelper2.shareInviteLink(activity, view, "MESSENGER", groupId, true);
            Analytics.logEventWithParam(
                    AppContext.getContext(),
                    "socialShare",
                    "groupCallInvite", "gCallInviteMsg");

        }else if(view == facebookButton){
            ShareHelper2.shareInviteLink(activity, view, "FACEBOOK", groupId, true);
            Analytics.logEventWithParam(
                    AppContext.getContext(),
                    "socialShare",
                    "groupCallInvite", "gCallInviteFb");

        }else if(view == whatsappButton){
            ShareHelper2.shareInviteLink(activity, view, "WHATSAPP", groupId, true);
            Analytics.logEventWithParam(
                    AppContext.getContext(),
                    "socialShare",
                    "groupCallInvite", "gCallInviteWa");

        }else if(view == wechatButton){
            ShareHelper2.shareInviteLink(activity, view, "WECHAT", groupId, true);
            Analytics.logEventWithParam(
                    AppContext.getContext(),
                    "socialShare",
                    "groupCallInvite", "gCallInviteWc");

        }else if(view == momentsButton){
            ShareHelper2.shareInviteLink(activity, view, "FRIEND_CIRCLE", groupId, true);
            Analytics.logEventWithParam(
                    AppContext.getContext(),
                    "socialShare",
                    "groupCallInvite", "gCallInviteMom");

        }else if(view == smsButton){
            // If the permission request returns true, the tap stops here. The SMS share is then
            // retried in onRequestPermissionsResult, and the request code 1 used here must match
            // the one checked there.
            if(PermissionHelper.requestReadContactsPermission(this, 1)){
                return;
            }
            ShareHelper2.shareInviteLink(activity, view, "SMS", groupId, true);
            Analytics.logEventWithParam(
                    AppContext.getContext(),
                    "socialShare",
                    "groupCallInvite", "gCallInviteSms");

        }else if(view == qrCodeButton){
            openQrCode();
            Analytics.logEventWithParam(
                    AppContext.getContext(),
                    "socialShare",
                    "groupCallInvite", "gCallInviteQrc");

        }else if(view == copyLinkButton){
            ShareHelper2.shareInviteLink(activity, view, "URL", groupId, true);
            Analytics.logEventWithParam(
                    AppContext.getContext(),
                    "socialShare",
                    "groupCallInvite", "gCallInviteCl");

        }else if(view == systemShareButton){
            ShareHelper2.shareInviteLink(activity, view, "SYSTEM", groupId, true);
            Analytics.logEventWithParam(
                    AppContext.getContext(),
                    "socialShare",
                    "groupCallInvite", "gCallInviteSys");
        }
    }

    /**
     * Opens the contact picker with INVITE_ACTIVITY_REQUEST_CODE from this fragment, so its result
     * comes back to onActivityResult below.
     */
    private void openGroupInvite()
    {
        Bundle bundle = new Bundle();
        bundle.putString("evbenex.extra_groupid", groupId);
        bundle.putInt("evbenex.extra_from", 258);
        bundle.putInt("present_flags", 2);
        DalvenoContainerActivity.presentFragmentFromFragmentWithAnim(this, ContactSelectFragment.class, bundle, INVITE_ACTIVITY_REQUEST_CODE, 1);
    }

    /**
     * Opened from the activity rather than from this fragment and with no request code, so no
     * result returns here.
     */
    private void openQrCode()
    {
        Bundle bundle = new Bundle();
        bundle.putString("dalveno.hid", groupId);
        bundle.putString("dalveno.type", "calldetailsgroup");
        DalvenoContainerActivity.presentFragmentWithAnim(activity, AccountQrCodeFragment.class, bundle, 1);
    }

    /**
     * 0x1100 is 4352. openGroupInvite and the case in onActivityResult must use this same
     * constant.
     */
    private static final int INVITE_ACTIVITY_REQUEST_CODE = 0x1100;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        DalvenoContainerActivity activity = this.activity;
        // Only an OK result that carries data is handled. A cancelled picker leaves this page
        // open.
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            switch (requestCode)
            {
                case INVITE_ACTIVITY_REQUEST_CODE:
                    // A non-empty id array is passed to the caller under the same key. A null or
                    // empty array is not passed on, but the page still closes below.
                    String[] eachIdArray = data.getStringArrayExtra("dalveno.extra.group_members");
                    boolean isBlackList = data.getBooleanExtra("evbenex.group.black.list", false);
                    if (eachIdArray != null && eachIdArray.length > 0)
                    {
                        Intent view = new Intent();
                        view.putExtra("dalveno.extra.group_members", eachIdArray);
                        this.setResultWithIntent(Activity.RESULT_OK, view);
                    }
                    if(isBlackList)
                    {
                        // The snackbar is anchored to a view on this page and is shown just before
                        // finishSilently closes it.
                        ToastUtil.showSnackbar(inviteFriendsButton, R.string.a2n, Snackbar.LENGTH_SHORT);
                    }
                    finishSilently();
                    break;
            }
        }
    }

    /**
     * The flag must be cleared before presentDefault runs, because presentDefault reads it to
     * decide whether to call pageFinish.
     */
    private void finishSilently()
    {
        finishOnClose=false;
        presentDefault();
    }

    @Override
    public void presentDefault()
    {
        // The base class close runs first, and pageFinish runs only after it.
        super.presentDefault();
        if(finishOnClose)
            ActivityTransition.pageFinish(activity);
    }

    @Override
    public boolean allowsBack()
    {
        return false;
    }

    @Override
    public void  onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the one passed in onClick for SMS. Only the first grant result is
        // checked. If the permission is denied, nothing happens.
        if(requestCode==1){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ShareHelper2.shareInviteLink(activity, smsButton, "SMS", groupId, true);
            }
        }
    }

    @Override
    public String getPageName()
    {
        // The same string is used as the analytics parameter key in onClick.
        return "groupCallInvite";
    }
}
