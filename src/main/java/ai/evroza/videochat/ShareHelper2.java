/*
 * Shares invite links through a chosen channel and handles invites that come back into the app.
 * Each share entry point runs on the UI thread, shows a progress dialog and does its work on a
 * background thread. There it builds an InviteLink, either from the
 * "yc_android_share_friend_settings" JSON preference (parseShareSetting) or from a server call.
 * shareInviteByChannel then loads the image off the UI thread and posts the per-channel dispatch,
 * callback and analytics to the main thread. A one-element boolean array carries cancellation from
 * the dialog listener into the background work. The backflow side pulls an invite key from an
 * intent or the clipboard, and openInviteGuide / openInviteGuideByKey query it and choose between
 * the guide screen and a snackbar.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import ai.evroza.videochat.GroupInviteApi.InviteLink;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.RichUrlEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoInviteGuideActivity;
import com.dalveno.ui.DalvenoMainActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for sharing invite links and handling invite backflow.
 */
public class ShareHelper2 {

    /**
     * Receives the result of a share attempt.
     */
    public interface ShareCallback {
        /**
         * channel is the same string the caller passed in. success is true only from
         * shareInviteByChannel, once the channel's share UI has been started. Every failure,
         * cancel or finished-activity path reports false, so an implementation must not treat
         * false as an error worth retrying blindly.
         */
        void onShareFinished(String channel, boolean success);
    }

    /**
     * The channel is fixed to "SYSTEM", and referHid serves both as the analytics position and as
     * the key into the settings JSON. A settings link whose URL is an absolute network URL is
     * shared as is; otherwise the wallet manager is asked to produce a signed link from the title,
     * subtitle and image. Must be called on the UI thread, because of the assertion and because
     * the dialog is created here.
     */
    public static void shareYeeCoinToFriend(final Activity activity, final String referHid, final ShareCallback callback, final View parentView) {
        ThreadUtils.ensureUiThread();
        final String channel = "SYSTEM";
        trackInviteShown(referHid, channel);
        if (!checkShareAppInstalled(activity, "SYSTEM")) {
            if (callback != null) {
                callback.onShareFinished(channel, false);
            }
            return;
        }

        // A one-element array lets the dismiss listener and the background work share a mutable
        // flag, since captured locals must be final. A user cancel sets it and reports failure to
        // the callback.
        final boolean[] cancel = new boolean[1];
        // Made cancelable so the back key can abort the wait; the cancel listener below is the
        // only route that sets the cancel flag in this method.
        final Dialog progressDialog = DialogHelper.createProgressDialog(activity, activity.getString(R.string.b8e));
        progressDialog.setCancelable(true);
        // OnCancelListener fires only on a user cancel, not when dialogs are dismissed in code, so
        // the flag is set only by the user. Failure is reported right away, and the background
        // work checks the flag before sharing so a success is not sent afterwards.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel[0] = true;
                if (callback != null) {
                    callback.onShareFinished(channel, false);
                }
            }
        });
        progressDialog.show();

        try {
            // Work goes off the UI thread because shareInviteByChannel asserts a non-UI thread and
            // may download an image.
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    AppPreferences appPrefs = UserDataManager.getAppPreferences();
                    // parseShareSetting returns null only for an empty channel, and the channel
                    // here is "SYSTEM", so a null link means the preferences object itself is not
                    // available.
                    final InviteLink inviteLink = appPrefs != null
                            ? parseShareSetting(channel, appPrefs.getString("yc_android_share_friend_settings"), referHid)
                            : null;
                    if (inviteLink == null) {
                        showInviteFailure(activity, progressDialog, parentView);
                        if (callback != null) {
                            callback.onShareFinished(channel, false);
                        }
                        return;
                    }
                    //try given link directly
                    if (!TextUtils.isEmpty(inviteLink.url) && URLUtil.isNetworkUrl(inviteLink.url)) {
                        // Stops if the user cancelled while the settings were parsed, since the
                        // cancel listener has already reported failure.
                        if (cancel[0]) return;
                        shareInviteByChannel(referHid, inviteLink, inviteLink.url, activity, callback,
                                channel, progressDialog, parentView, null);
                        return;
                    }

                    // get wallet link at server side
                    YeeWalletManager walletManager = UserDataManager.getWalletManager();
                    // Without a wallet manager no link can be signed, so this is treated like a
                    // missing settings link: snackbar plus a false callback.
                    if (walletManager == null) {
                        showInviteFailure(activity, progressDialog, parentView);
                        if (callback != null) {
                            callback.onShareFinished(channel, false);
                        }
                        return;
                    }

                    // Title and subtitle are form-encoded with URLEncoder.encode(String), which
                    // uses the platform default charset and turns spaces into '+'. The listener
                    // receives the signed link, and an empty string counts as failure.
                    walletManager.signWalletRequest(new YeeWalletManager.OnStringResultListener() {
                        @Override
                        public void onStringResult(String link) {
                            // The cancel flag is checked again because the signing round trip can
                            // outlast a user cancel.
                            if (cancel[0]) return;

                            if (!TextUtils.isEmpty(link)) {
                                shareInviteByChannel(referHid, inviteLink, link, activity, callback,
                                        channel, progressDialog, parentView, null);
                                // reportInviteStep asserts a non-UI thread, so this listener has
                                // to be delivered off the main thread; the step is only reported
                                // after a share was dispatched.
                                reportInviteStep();
                            } else {
                                showInviteFailure(activity, progressDialog, parentView);
                                if (callback != null) {
                                    callback.onShareFinished(channel, false);
                                }
                            }

                        }
                    }, activity, null, referHid, URLEncoder.encode(inviteLink.title), URLEncoder.encode(inviteLink.subTitle), inviteLink.imgUrl);
                }
            });
        } catch (Throwable e) {
            // Only logged when debugging is on; the user still gets the failure snackbar and the
            // caller a false result.
            if (DebugFlags.enabled) {
                FileLogger.info("[JING] shareYeeCoinToFriend failed:" + e.getMessage());
            }
            showInviteFailure(activity, progressDialog, parentView);
            if (callback != null) {
                callback.onShareFinished(channel, false);
            }
        }
    }

    /**
     * Package-visible entry to the analytics step; inherits reportShareLinkStep's requirement of a
     * non-UI thread.
     */
    static void reportInviteStep() {
        reportShareLinkStep();
    }

    /**
     * Creates a group (or group call) invite for groupRefId through GroupInviteApi, then
     * dispatches it on the chosen channel. Unlike the other share paths it takes no callback, and
     * it replaces the server title with a fixed resource text. Must be called on the UI thread
     * with a live activity.
     */
    public static void shareInviteLink(Activity activity, View parentView, String channel, String groupRefId, boolean isGroupCall) {
        ThreadUtils.ensureUiThread();
        if (activity == null || activity.isFinishing()) {
            return; // activity no longer existent
        }

        // checkShareAppInstalled shows its own snackbar when it returns false, so nothing more is
        // shown here.
        if (!checkShareAppInstalled(activity, channel)) {
            return;
        }

        final Dialog progressDialog = DialogHelper.createProgressDialog(activity, activity.getString(R.string.b8e));
        progressDialog.show();

        try {
            // The invite API and the avatar lookup run on a separate PriorityThread; all UI
            // changes are posted back to the main thread.
            new PriorityThread(new Runnable() {
                @Override
                public void run() {
                    // shown when the invite can not be prepared for the current user
                    final Runnable notAvailable = new Runnable() {
                        @Override
                        public void run() {
                            if (activity == null || activity.isFinishing()) {
                                return; // activity no longer existent
                            }
                            DialogUtils.dismissDialog(progressDialog);
                            SnackbarUtils.showSnackbar(parentView, R.string.fu, -1);
                        }
                    };

                    InviteLink inviteLink = null;
                    UserProfileManager profileMgr = UserDataManager.getProfileManager();
                    if (profileMgr == null) {
                        // abort due to no profile manager at all
                        ThreadDispatcher.postToMain(notAvailable);
                        return;
                    }

                    LoginEntry myself = profileMgr.getLoginEntry();
                    if (myself == null || !myself.isLoggedIn()) {
                        // abort due to myself is not in login status
                        ThreadDispatcher.postToMain(notAvailable);
                        return;
                    }

                    ContactManager contactMgr = UserDataManager.getContactManager();
                    if (contactMgr == null) {
                        // abort due to no contact manager at all
                        ThreadDispatcher.postToMain(notAvailable);
                        return;
                    }

                    // A group without member hids has no one to invite, so this aborts the same
                    // way as a missing login.
                    String[] inviteTos = contactMgr.getMemberHids(groupRefId);
                    if (inviteTos == null || inviteTos.length == 0) {
                        ThreadDispatcher.postToMain(notAvailable);
                        return;
                    }

                    ContactEntry refContacEntry = contactMgr.getContact(groupRefId);
                    // Falls back to a resource text when the group contact is not known or has an
                    // empty masked name.
                    String contactName = refContacEntry == null ? "" : refContacEntry.getMaskedDisplayName();
                    final String name = TextUtils.isEmpty(contactName)
                            ? activity.getString(R.string.b40) : contactName;

                    try {
                        String lang = LocaleHelper.getPreferredLanguage();
                        // Group calls pass the channel as is. "EVBENEX" asks the API for a
                        // "URL"-channel link, because that channel shares in-app as a rich URL
                        // rather than through an external app. Every other channel is passed
                        // through unchanged.
                        if (isGroupCall) {
                            inviteLink = GroupInviteApi.createGroupCallInvite(myself, lang, channel,
                                    groupRefId, name, inviteTos);
                        } else if ("EVBENEX".equals(channel)) {
                            inviteLink = GroupInviteApi.createGroupInvite(myself, lang, "URL",
                                    groupRefId, name, inviteTos);
                        } else {
                            inviteLink = GroupInviteApi.createGroupInvite(myself, lang, channel,
                                    groupRefId, name, inviteTos);
                        }
                    } catch (ApiException ex) {
                        if (DebugFlags.enabled) {
                            ex.printStackTrace();
                        }
                        if (isShareErrorCode(ex.statusNo)) {
                            showInviteError(activity, ex);
                            return;
                        }
                    } finally {
                        // The finally clause runs on every path, including the early return after
                        // showInviteError, so the dialog is dismissed whichever way the API call
                        // ends.
                        DialogUtils.dismissDialog(progressDialog);
                    }

                    if (inviteLink == null || inviteLink.isIncomplete()) {
                        showInviteFailure(activity, progressDialog, parentView);
                        return;
                    }

                    // The title is overwritten after the API call. URL, SMS and SYSTEM below share
                    // only this title as their whole text, so the invite text comes from this
                    // resource string rather than from the server.
                    if (isGroupCall) {
                        inviteLink.title = activity.getResources().getString(R.string.a2l);
                    } else {
                        inviteLink.title = activity.getResources().getString(R.string.a4v);
                    }

                    // This logs unconditionally, unlike the debug-gated logs elsewhere in this
                    // class.
                    FileLogger.info("RichUrl invite info"
                            + " type: " + inviteLink.type
                            + " id: " + inviteLink.id
                            + " url: " + inviteLink.url
                            + " imgUrl: " + inviteLink.imgUrl
                            + " title: " + inviteLink.title
                            + " subtitle " + inviteLink.subTitle);

                    // The group avatar is used when cached. Otherwise a bundled drawable is used,
                    // and isDefaultImage records that so WeChatShare can tell the two cases apart.
                    Bitmap tmpBitmap = contactMgr.getAvatar(groupRefId);
                    final boolean isDefaultImage = tmpBitmap == null;
                    if (tmpBitmap == null) {
                        tmpBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ak3);
                    }

                    // Final copies are needed because the anonymous Runnable can only capture
                    // effectively final locals.
                    final Bitmap shareImage = tmpBitmap;
                    final InviteLink shareLink = inviteLink;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (activity == null || activity.isFinishing()) {
                                return; // activity no longer existent
                            }
                            DialogUtils.dismissDialog(progressDialog);
                            // WECHAT and FRIEND_CIRCLE both use WeChatShare, with mode 1 and 2;
                            // FACEBOOK and MESSENGER both use FacebookShare with 1 and 2. A
                            // channel matching no branch only dismisses the dialog.
                            if ("WECHAT".equals(channel)) {
                                WeChatShare share = new WeChatShare(activity, parentView, 1);
                                share.setText(shareLink.title, shareLink.subTitle);
                                share.setImage(shareImage, isDefaultImage);
                                share.setUrl(shareLink.url);
                                share.share();
                            } else if ("FACEBOOK".equals(channel)) {
                                FacebookShare share = new FacebookShare(activity, parentView, 1);
                                share.setText(shareLink.title, shareLink.subTitle);
                                share.setExtraInfo(shareLink.imgUrl);
                                share.setUrl(shareLink.url);
                                share.share();
                            } else if ("MESSENGER".equals(channel)) {
                                FacebookShare share = new FacebookShare(activity, parentView, 2);
                                share.setText(shareLink.title, shareLink.subTitle);
                                share.setExtraInfo(shareLink.imgUrl);
                                share.setUrl(shareLink.url);
                                share.share();
                            } else if ("WHATSAPP".equals(channel)) {
                                // WhatsApp gets only the title and subtitle text; neither the URL
                                // nor the image is passed here.
                                WhatsAppShare share = new WhatsAppShare(activity, parentView);
                                share.setText(shareLink.title, shareLink.subTitle);
                                share.share();
                            } else if ("FRIEND_CIRCLE".equals(channel)) {
                                WeChatShare share = new WeChatShare(activity, parentView, 2);
                                share.setText(shareLink.title, shareLink.subTitle);
                                share.setImage(shareImage, isDefaultImage);
                                share.setUrl(shareLink.url);
                                share.share();
                            } else if ("URL".equals(channel)) {
                                // Copies just the title, which after the overwrite above is the
                                // fixed invite text.
                                ClipboardHelper.setClipboardText(AppContext.getContext(),
                                        shareLink.title);
                                SnackbarUtils.showSnackbar(parentView, R.string.b8o, -1);
                            } else if ("SMS".equals(channel)) {
                                // Opens the system-contact picker with the title as the prefilled
                                // text; the "from" extra tells that screen which group screen
                                // launched it.
                                final Bundle args = new Bundle();
                                // "dalveno.extra.from" is 1 from GroupDetailFragment, 2 from
                                // GroupCallInviteFragment, and absent otherwise.
                                if (activity instanceof DalvenoContainerActivity) {
                                    BaseContainerFragment fragment = ((DalvenoContainerActivity) activity).getBaseFragment();
                                    if (fragment instanceof GroupDetailFragment) {
                                        args.putInt("dalveno.extra.from", 1);
                                    } else if (fragment instanceof GroupCallInviteFragment) {
                                        args.putInt("dalveno.extra.from", 2);
                                    }
                                }
                                args.putString("dalveno.extra.data",
                                        shareLink.title);
                                DalvenoContainerActivity.presentFragmentWithAnim(activity,
                                        SysContactFriendFragment.class, args, 1);
                            } else if ("EVBENEX".equals(channel)) {
                                // Builds a rich-URL message for the in-app conversation picker:
                                // text is "[" + label + "] " + group name, with the server image
                                // and URL. The entry is passed as its JSON string form.
                                RichUrlEntry richUrlEntry = new RichUrlEntry();
                                richUrlEntry.text = "[" + activity.getString(R.string.b73) + "] " + name;
                                richUrlEntry.desc = activity.getString(R.string.b50);
                                richUrlEntry.img = shareLink.imgUrl;
                                richUrlEntry.url = shareLink.url;
                                Bundle args = new Bundle();
                                args.putString("share-target-mime-type", "text/richurl-x");
                                args.putBoolean("share-create_msg", true);
                                args.putString("share-target-entry-date",
                                        RichUrlEntry.toJson(richUrlEntry).toString());
                                DalvenoContainerActivity.presentFragmentWithAnim(activity,
                                        ConversationShareFragment.class, args, 1);
                            } else if ("SYSTEM".equals(channel)) {
                                Intent sysIntent = new Intent();
                                sysIntent.setAction(Intent.ACTION_SEND);
                                sysIntent.putExtra(Intent.EXTRA_TEXT, shareLink.title);
                                sysIntent.setType("text/plain");
                                // createChooser forces the app picker each time instead of reusing
                                // a default target.
                                activity.startActivity(Intent.createChooser(sysIntent,
                                        AppContext.getContext().getString(R.string.avk)));
                            }
                        }
                    });

                }
            }).start();

        } catch (final Exception ex) {
            // Reached only if creating or starting the thread throws; work already inside the
            // thread reports its own errors.
            if (DebugFlags.enabled) {
                ex.printStackTrace();
            }

            showInviteFailure(activity, progressDialog, parentView);
        }
    }

    /**
     * Logs the "Step2_ShareLink" step with "NativeLink" when the user's countryCode is 86 and
     * "DynamicLink" for any other value. It is silently skipped without a profile manager or login
     * entry.
     */
    private static void reportShareLinkStep() {
        ThreadUtils.ensureNonUiThread();
        UserProfileManager mgr = UserDataManager.getProfileManager();
        if (mgr == null) {
            return;
        }

        LoginEntry myself = mgr.getLoginEntry();
        if (myself == null) {
            return;
        }
        Analytics.logNetworkEventWithParam("InviteFriendsGetYEE", "Step2_ShareLink",
                86 == myself.countryCode ? "NativeLink" : "DynamicLink");
    }

    /**
     * The UI work is posted to the main thread, so this can be called from the background paths. A
     * finished activity gets neither the dismiss nor the snackbar.
     */
    private static void showInviteFailure(final Activity activity, final Dialog progressDialog, final View parentView) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return; // activity no longer existent
                }
                DialogUtils.dismissDialog(progressDialog);
                SnackbarUtils.showSnackbar(activity, R.string.b8r, -1);
            }
        });
    }

    /**
     * Same as shareInviteWithCallback with no callback.
     */
    public static void shareInviteLink(final Activity activity, final String from, final View parentView, final String channel, final Bundle extras) {
        shareInviteWithCallback(activity, from, parentView, channel, extras, null);
    }

    /**
     * from is the screen position used for analytics and as the settings key. A settings link that
     * has a URL, or any SMS share, goes straight to shareInviteByChannel. Otherwise a link is
     * requested from DynamicLinkHelper first. Must be called on the UI thread.
     */
    public static void shareInviteWithCallback(final Activity activity, final String from, final View parentView, final String channel, final Bundle extras, final ShareCallback callback) {
        ThreadUtils.ensureUiThread();
        // SMS is left out of both the shown and the sent analytics in this flow (see
        // shareInviteByChannel).
        if (!"SMS".equals(channel)) {
            trackInviteShown(from, channel);
        }
        if (activity == null || activity.isFinishing()) {
            // activity no longer existent
            if (callback != null) {
                callback.onShareFinished(channel, false);
            }
            return;
        }

        // No callback is made on this return; checkShareAppInstalled has already shown the
        // not-installed snackbar.
        if (!checkShareAppInstalled(activity, channel)) {
            return;
        }

        final boolean[] cancel = new boolean[1];
        final Dialog progressDialog = DialogHelper.createProgressDialog(activity, activity.getString(R.string.b8e));
        progressDialog.setCancelable(true);
        // A dismiss listener, unlike the cancel listener in shareYeeCoinToFriend, fires for every
        // dismiss, including dismissDialog calls. Any way the dialog goes away therefore stops a
        // pending dynamic-link share before it dispatches.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancel[0] = true;
            }
        });
        progressDialog.show();

        try {
            new PriorityThread(new Runnable() {
                @Override
                public void run() {
                    // shown when the current user can not share an invite
                    final Runnable notAvailable = new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onShareFinished(channel, false);
                            }
                            if (activity == null || activity.isFinishing()) {
                                return; // activity no longer existent
                            }
                            DialogUtils.dismissDialog(progressDialog);
                            SnackbarUtils.showSnackbar(parentView, R.string.fu, -1);
                        }
                    };

                    UserProfileManager profileMgr = UserDataManager.getProfileManager();
                    if (profileMgr == null) {
                        // abort due to no profile manager at all
                        ThreadDispatcher.postToMain(notAvailable);
                        return;
                    }

                    final LoginEntry myself = profileMgr.getLoginEntry();
                    if (myself == null || !myself.isLoggedIn()) {
                        // abort due to myself is not in login status
                        ThreadDispatcher.postToMain(notAvailable);
                        return;
                    }

                    InviteLink inviteLink = null;
                    AppPreferences appPrefs = UserDataManager.getAppPreferences();
                    if (appPrefs != null) {
                        String settings = appPrefs.getString("yc_android_share_friend_settings");
                        inviteLink = parseShareSetting(channel, settings, from);
                    }

                    final InviteLink link = inviteLink;
                    if (link != null) {
                        String url = link.url;
                        // SMS is shared even with an empty URL, because the SMS branch of
                        // shareInviteByChannel adds the URL extra only when it is non-empty. For
                        // example, url "" on SMS still opens the picker with the subtitle.
                        if (!TextUtils.isEmpty(url) || "SMS".equals(channel)) {
                            // When extras is non-null, data is that same Bundle object, so the
                            // report id is written into the caller's bundle.
                            Bundle data = extras;
                            if ("SMS".equals(channel)) {
                                if (data == null) {
                                    data = new Bundle();
                                }
                                data.putString("dalveno.extra.data.share.report_id", link.id);
                            }
                            shareInviteByChannel(from, link, url, activity, callback, channel, progressDialog, parentView, data);
                            return;
                        }
                        // No URL was configured, so the text, image and target hids are packed
                        // into InviteLinkParams to request a generated link.
                        InviteLinkParams params = new InviteLinkParams();
                        params.action = "shareInviteLink";
                        params.title = link.title;
                        params.subTitle = link.subTitle;
                        // getInviteTag may return "" for an unmapped from/channel pair; the params
                        // carry it as is.
                        params.position = getInviteTag(from, channel);
                        // Uses the same local placeholder id as trackInviteSent, so both report a
                        // consistent id when the settings gave none.
                        params.reportId = TextUtils.isEmpty(link.id) ? "report_id_local" : link.id;
                        if (TextUtils.isEmpty(link.imgUrl)) {
                            params.imageUrl = activity.getString(R.string.ayc);
                        } else {
                            params.imageUrl = link.imgUrl;
                        }

                        // add myself hid to params
                        String repHid = profileMgr.getLoginEntry().hid;
                        if (!TextUtils.isEmpty(repHid)) {
                            params.fromId = repHid;
                        }

                        // add the invite target hids to params
                        if (extras != null) {
                            // Only a non-empty "invite_to_hid" array is copied; otherwise toIds
                            // keeps whatever default InviteLinkParams has.
                            String[] inviteTest = extras.getStringArray("invite_to_hid");
                            if (inviteTest != null && inviteTest.length > 0) {
                                params.toIds = inviteTest;
                            }
                        }

                        // Last cancel check before the network request, so a dismissed dialog does
                        // not start a link request.
                        if (cancel[0]) return;

                        // The callback rechecks the cancel flag, then moves to a background thread
                        // because shareInviteByChannel asserts it is not on the UI thread. Here
                        // the original extras are passed, not the bundle with the report id.
                        DynamicLinkHelper.shareInviteLink(activity, params, new DynamicLinkHelper.ShareCallback() {
                            @Override
                            public void onShareLink(final String shareUrl) {
                                if (cancel[0]) return;
                                ThreadDispatcher.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        shareInviteByChannel(from, link, shareUrl, activity, callback, channel, progressDialog, parentView, extras);
                                    }
                                });
                            }
                        });
                    } else {
                        // The link is null only when the preferences are not available or the
                        // channel string is empty; both report failure with the generic snackbar.
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onShareFinished(channel, false);
                                }
                                if (activity == null || activity.isFinishing()) {
                                    return; // activity no longer existent
                                }
                                DialogUtils.dismissDialog(progressDialog);
                                SnackbarUtils.showSnackbar(parentView, R.string.b8r, -1);
                            }
                        });
                    }
                }
            }).start();
        } catch (final Exception ex) {
            // Reached only if the thread could not be started. SMS still falls back to the contact
            // picker with a default formatted text; other channels show the failure snackbar.
            if (DebugFlags.enabled) {
                ex.printStackTrace();
            }
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onShareFinished(channel, false);
                    }
                    if (activity == null || activity.isFinishing()) {
                        return; // activity no longer existent
                    }
                    DialogUtils.dismissDialog(progressDialog);
                    if ("SMS".equals(channel)) {
                        final String defText = activity.getString(
                                R.string.b92, activity.getString(R.string.az1));
                        openShareContainer(activity, defText, extras);
                    } else {
                        SnackbarUtils.showSnackbar(parentView, R.string.b8r, -1);
                    }
                }
            });
        }
    }

    /**
     * Does nothing when the from/channel pair maps to no tag. For example, from
     * "position_add_friend" with "WHATSAPP" logs Invite_send = "Add_friend_whatsapp" and
     * Invite_send_txt = reportId, or "report_id_local" when reportId is empty.
     */
    public static void trackInviteSent(String from, String channel, String reportId) {
        String tag = getInviteTag(from, channel);
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        if (TextUtils.isEmpty(reportId)) {
            reportId = "report_id_local";
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("Invite_send", tag);
        params.put("Invite_send_txt", reportId);
        Analytics.logNetworkEvent("User_invite", params);

        FirebaseAnalyticsTracker.getInstance().setUserProperty("inviteActions",
                "invite_actions", "share");
        Analytics.logAlternateEventWithParam(AppContext.getContext(),
                "invited_friends","invited_friends", "share");
        Analytics.logNetworkEventWithParam("User_invite", "Invite_click","Me_tab");
    }

    /**
     * Same tag gate as trackInviteSent. It logs Invite_click with the tag and then a fixed
     * Invite_show event, besides the user property.
     */
    public static void trackInviteShown(String from, String channel) {
        String tag = getInviteTag(from, channel);
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        Analytics.logNetworkEventWithParam("User_invite", "Invite_click", tag);
        FirebaseAnalyticsTracker.getInstance().setUserProperty("inviteActions",
                "invite_actions", "share");
        Analytics.logAlternateEventWithParam(AppContext.getContext(),
                "invited_friends","invited_friends", "share");
        Analytics.logNetworkEventWithParam("User_invite", "Invite_show","Me_tab");
    }

    /**
     * The empty check comes first because a switch on a null String throws NullPointerException.
     * Unknown positions return "". Some positions depend on the channel too:
     * "position_friend_recommend_card" with "FACEBOOK" matches no inner branch and also returns
     * "".
     */
    public static String getInviteTag(String from, String channel) {
        if (TextUtils.isEmpty(from)) {
            return "";
        }
        String tag = "";
        switch (from) {
            case "position_call_tab":
                tag = "Calltab_sms";
                break;
            case "position_new_user_invite":
                tag = "New_user_invite";
                break;
            case "position_friend_recommend_card":
                // "sms_direct" and "SMS" map to the same tag, so direct and picker-based SMS
                // invites are counted together.
                if ("sms_direct".equals(channel) || "SMS".equals(channel)) {
                    tag = "Card_invite_sms";
                } else if ("WHATSAPP".equals(channel)) {
                    tag = "Card_invite_whatsapp";
                }
                break;
            case "position_friend_recommend_card_call_list":
                tag = "Call_list_invite_sms";
                break;
            case "position_recommend_whatsapp":
                tag = "Card_invite_whatsapp";
                break;
            case "position_add_friend":
                if ("sms_direct".equals(channel) || "SMS".equals(channel)) {
                    tag = "Add_friend_sms";
                } else if ("WHATSAPP".equals(channel)) {
                    tag = "Add_friend_whatsapp";
                } else if ("FACEBOOK".equals(channel)) {
                    tag = "Add_friend_facebook";
                } else if ("MESSENGER".equals(channel)) {
                    tag = "Add_friend_messenger";
                } else if ("SYSTEM".equals(channel)) {
                    tag = "Add_friend_sys";
                }
                break;
            case "position_contact_search":
                tag = "Add_friend_search_sms";
                break;
            case "position_contacts_select":
                tag = "Empty_select_contacts";
                break;
            case "position_add_friend_empty":
                tag = "Empty_add_friend";
                break;
            case "position_contact_empty":
                tag = "Empty_contacts";
                break;
            case "position_me":
                tag = "Me_sys";
                break;
            default:
                break;
        }
        return tag;
    }

    /**
     * Only WECHAT, MESSENGER and WHATSAPP are checked; every other channel returns true. On a
     * failed check it shows a channel-specific snackbar on the activity before returning false.
     */
    public static boolean checkShareAppInstalled(final Activity activity, String channel) {
        if ("WECHAT".equals(channel)) {
            // Uses the WeChat SDK's own installed check rather than a package lookup; the final
            // argument asks the SDK to check the app signature.
            if (!WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", true).isWXAppInstalled()) {
                SnackbarUtils.showSnackbar(activity, R.string.b90, -1);
                return false;
            }
        } else if ("MESSENGER".equals(channel)) {
            // Messenger and WhatsApp are detected by their Android package names.
            boolean installed = PackageHelper.isPackageInstalled(activity, "com.facebook.orca");
            if (!installed) {
                SnackbarUtils.showSnackbar(activity, R.string.b8s, -1);
                return false;
            }
        } else if ("WHATSAPP".equals(channel)) {
            boolean installed = PackageHelper.isPackageInstalled(activity, "com.whatsapp");
            if (!installed) {
                SnackbarUtils.showSnackbar(activity, R.string.b91, -1);
                return false;
            }
        }

        return true;
    }

    private static void shareInviteByChannel(final String from, final InviteLink link, final String url, final Activity activity, final ShareCallback callback, final String channel, final Dialog progressDialog, final View parentView, final Bundle extras) {
        ThreadUtils.ensureNonUiThread();
        Bitmap shareImage = null;
        // description starts as a resource text and becomes link.imgUrl when one is set; FACEBOOK
        // and MESSENGER receive it as extra info.
        String description = activity.getString(R.string.ayc);
        // The bundled drawable is always decoded, so an image is available even when the download
        // fails or the channel needs none.
        Bitmap tmpBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ak3);
        if (!TextUtils.isEmpty(link.imgUrl)) {
            // try to load bitmap for "WHATSAPP", "FRIEND_CIRCLE", "WECHAT"
            description = link.imgUrl;
            // Only these three channels use the bitmap, so only they pay for the cache lookup or
            // download.
            if ("WHATSAPP".equals(channel) || "WECHAT".equals(channel) || "FRIEND_CIRCLE".equals(channel)) {
                Bitmap loadedBitmap = loadInviteBitmap(description);
                if (loadedBitmap != null) {
                    tmpBitmap = loadedBitmap;
                }
            }
        }
        shareImage = tmpBitmap;
        final Bitmap image = shareImage;
        final String desc = description;

        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                // A finished activity reports false and leaves the dialog alone, since it goes
                // away with the activity.
                if (activity == null || activity.isFinishing()) {
                    if (callback != null) {
                        callback.onShareFinished(channel, false);
                    }
                    return;
                }
                DialogUtils.dismissDialog(progressDialog);

                if ("WECHAT".equals(channel)) {
                    WeChatShare share = new WeChatShare(activity, parentView, 1);
                    share.setText(link.title, link.subTitle + url);
                    // Always passes true here, whereas the group path passes whether the default
                    // avatar was used.
                    share.setImage(image, true);
                    share.setUrl(url);
                    share.share();
                } else if ("FACEBOOK".equals(channel)) {
                    FacebookShare share = new FacebookShare(activity, parentView, 1);
                    share.setText(link.title, link.subTitle + url);
                    share.setExtraInfo(desc);
                    share.setUrl(url);
                    share.share();
                } else if ("MESSENGER".equals(channel)) {
                    FacebookShare share = new FacebookShare(activity, parentView, 2);
                    share.setText(link.title, link.subTitle + url);
                    share.setExtraInfo(desc);
                    share.setUrl(url);
                    share.share();
                } else if ("WHATSAPP".equals(channel)) {
                    WhatsAppShare share = new WhatsAppShare(activity, parentView);
                    // WhatsApp receives subTitle + url for both text arguments; the title is not
                    // used.
                    share.setText(link.subTitle + url, link.subTitle + url);
                    share.share();
                } else if ("FRIEND_CIRCLE".equals(channel)) {
                    WeChatShare share = new WeChatShare(activity, parentView, 2);
                    share.setText(link.title, link.subTitle + url);
                    share.setImage(image, true);
                    share.setUrl(url);
                    share.share();
                } else if ("URL".equals(channel)) {
                    ClipboardHelper.setClipboardText(AppContext.getContext(), link.subTitle + url);
                    SnackbarUtils.showSnackbar(parentView, R.string.b8o, -1);
                } else if ("SMS".equals(channel)) {
                    Bundle data = extras;
                    if (data == null) {
                        data = new Bundle();
                    }
                    if (!TextUtils.isEmpty(url)) {
                        data.putString("dalveno.extra.data.share.url", url);
                    }
                    openShareContainer(activity, link.subTitle, data);
                } else if ("SYSTEM".equals(channel)) {
                    Intent sysIntent = new Intent();
                    sysIntent.setAction(Intent.ACTION_SEND);
                    sysIntent.putExtra(Intent.EXTRA_TEXT, link.subTitle + url);
                    sysIntent.setType("text/plain");
                    activity.startActivity(Intent.createChooser(sysIntent,
                            AppContext.getContext().getString(R.string.avk)));
                } else if ("sms_direct".equals(channel)) {
                    final String defText = link.subTitle + url;
                    sendInviteSms(activity, defText, extras);
                }

                // Success means the share UI was started; the outcome inside the target app is not
                // waited for.
                if (callback != null) {
                    callback.onShareFinished(channel, true);
                }

                if (!"SMS".equals(channel)) {
                    trackInviteSent(from, channel, link.id);
                }
            }
        });
    }

    /**
     * Looks in the memory cache, then asks the cache to load the bitmap, and only then downloads.
     * Downloaded bytes are stored only if they look like an image, then reloaded through the cache
     * so the result is the cached bitmap. Returns null without a cache or when every step fails.
     */
    private static Bitmap loadInviteBitmap(String desc) {
        ThreadUtils.ensureNonUiThread();
        if (TextUtils.isEmpty(desc)) {
            return null;
        }
        BitmapCache cache = UserDataManager.getBitmapCache();
        if (cache != null) {
            Bitmap bmp = cache.getMemoryBitmap(desc);
            if (bmp != null) {
                return bmp;
            }

            bmp = cache.loadBitmap(desc);
            if (bmp != null) {
                return bmp;
            }

            byte[] bmpData = NetworkUtils.downloadBytes(desc);
            if (bmpData != null && ImageUtils.isImage(bmpData)) {
                cache.putBitmapData(desc, bmpData, 0, bmpData.length);
                return cache.loadBitmap(desc);
            }
        }

        return null;
    }

    /**
     * Starts from resource-text defaults and overlays the first matching rule. The JSON expected
     * is {"setting_texts": {tag: {"title": {lang: ...}, "desc": {lang: ...}, "url": ...,
     * "image_url": ...}}, "settings": {ref: [{"rule": ..., "setting": {channel: tag}}]}}. Returns
     * null only for an empty channel. On a JSON error it returns the link with whatever was set
     * before the error.
     */
    private static InviteLink parseShareSetting(String from, String settings, String ref) {
        if (TextUtils.isEmpty(from)) {
            return null;
        }
        // Channel names are normalised before the key lookup, so "sms_direct" reads the same "sms"
        // entry as "SMS".
        if ("sms_direct".equals(from)) {
            from = "SMS";
        }
        if ("SYSTEM".equals(from)) {
            from = "system";
        }
        InviteLink link = new InviteLink();
        String defText = getInviteText(from, 0);
        String defDesc = getInviteText(from, 1);
        link.title = defText;
        link.subTitle = defDesc;

        try {
            if (TextUtils.isEmpty(settings)) {
                return link;
            }

            JSONObject obj = new JSONObject(settings);
            JSONObject textObj = obj.optJSONObject("setting_texts");
            if (textObj == null) {
                return link;
            }

            JSONObject settingObj = obj.optJSONObject("settings");
            if (settingObj == null || TextUtils.isEmpty(ref)) {
                return link;
            }

            // ref selects the rule list; a missing or empty list keeps the defaults.
            JSONArray groupSetting = settingObj.optJSONArray(ref);
            if (groupSetting == null || groupSetting.length() <= 0) {
                return link;
            }

            // Rules are tried in order. Ones that fail to match or lack a "setting" object are
            // skipped, and the first rule with a setting decides, hitting the break either way.
            for (int i = 0; i < groupSetting.length(); i++) {
                JSONObject ruleObj = groupSetting.optJSONObject(i);
                if (ruleObj == null) {
                    continue;
                }

                boolean bMatch = false;
                RuleMatcher rule = new RuleMatcher();
                String exp = ruleObj.optString("rule");
                // Whitespace is stripped first, so "[ ]" and "{ }" also count as empty rules that
                // always match; any other expression goes to RuleMatcher.
                if (TextUtils.isEmpty(exp)
                        || "[]".equals(exp.replaceAll("\\s*", ""))
                        || "{}".equals(exp.replaceAll("\\s*", ""))) {
                    bMatch = true;
                } else {
                    bMatch = rule.matches(exp);
                }
                if (!bMatch) {
                    continue;
                }
                JSONObject settings2 = ruleObj.optJSONObject("setting");
                if (settings2 == null) {
                    continue;
                }

                // Locale.US keeps the key stable across device locales. In a Turkish locale
                // "FRIEND_CIRCLE".toLowerCase() would produce dotless i's and miss the
                // "friend_circle" key.
                String settingTag = settings2.optString(from.toLowerCase(Locale.US));
                // A matching rule with no entry for this channel ends the search and keeps the
                // defaults with no id.
                if (TextUtils.isEmpty(settingTag)) {
                    break;
                } else {
                    link.id = settingTag;
                }
                // If the tag has no entry under "setting_texts", the id is still set but title,
                // subtitle, url and image stay at their defaults.
                JSONObject resultObj = textObj.optJSONObject(settingTag);
                if (resultObj != null) {
                    String lang = LocaleHelper.getSystemLanguage();
                    JSONObject titleObj = resultObj.optJSONObject("title");
                    if (titleObj != null) {
                        // optString with a null fallback yields null for a missing language. The
                        // empty check then falls back to "en", and to the resource default if "en"
                        // is also absent.
                        link.title = titleObj.optString(lang, null);
                        if (TextUtils.isEmpty(link.title)) {
                            link.title = titleObj.optString("en", defText);
                        }
                    }
                    JSONObject descObj = resultObj.optJSONObject("desc");
                    if (descObj != null) {
                        link.subTitle = descObj.optString(lang, null);
                        if (TextUtils.isEmpty(link.subTitle)) {
                            link.subTitle = descObj.optString("en", defDesc);
                        }
                    }
                    // optString without a fallback returns "" for a missing key, so url and imgUrl
                    // become empty strings rather than null. The TextUtils.isEmpty checks
                    // downstream rely on that.
                    link.url = resultObj.optString("url");
                    link.imgUrl = resultObj.optString("image_url");
                }

                break;
            }
        } catch (JSONException ex) {
            FileLogger.info("[JING] parse json error:" + ex.getMessage());
        }

        return link;
    }

    /**
     * stringId 0 returns the title text and any other value the description text;
     * parseShareSetting uses 0 and 1.
     */
    private static String getInviteText(String channel, int stringId) {
        Context ctx = AppContext.getContext();
        String text = ctx.getString(R.string.an1);
        if (stringId == 0) {
            text = ctx.getString(R.string.an0);
        }

        return text;
    }

    /**
     * Copies extras into a new bundle so the caller's bundle is left as is. "dalveno.extra.data" is
     * put last, so it overrides the same key from extras.
     */
    public static void openShareContainer(Activity activity, String defText, Bundle extras) {
        final Bundle args = new Bundle();
        if (extras != null) {
            args.putAll(extras);
        }
        args.putString("dalveno.extra.data",
                defText);
        // Always opens the system-contact picker fragment, as the SMS branches of the share paths
        // expect.
        DalvenoContainerActivity.presentFragmentWithAnim(activity,
                SysContactFriendFragment.class, args, 1);
    }

    /**
     * Joins the international numbers for the hids with ';' into one smsto: URI. For example, two
     * hids give "smsto:<n1>;<n2>", and the text goes in "sms_body". An empty or absent hid array
     * sends nothing. Any exception, including a null extras, is printed and swallowed.
     */
    private static void sendInviteSms(Activity activity, String defText, Bundle extras) {
        try {
            String[] hids = extras.getStringArray("invite_to_hid");
            if (hids == null || hids.length <= 0) {
                return;
            }
            StringBuilder msg = new StringBuilder();
            for (int i = 0; i < hids.length; i++) {
                String phoneNumber = PhoneNumberHelper.hidToInternationalNumber(hids[i]);
                msg.append(phoneNumber);
                if (i < hids.length - 1) {
                    msg.append(";");
                }
            }
            Uri targets = Uri.parse("smsto:" + msg.toString());
            Intent sms = new Intent(Intent.ACTION_SENDTO, targets);
            sms.putExtra("sms_body", defText);
            activity.startActivity(sms);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads an invite from two intent shapes. For a URI with the first scheme, it decodes the data
     * string and returns everything after the first '='. For the second scheme, it returns the
     * decoded value of an extra. Returns "" for a null intent or when neither shape yields a
     * value.
     */
    public static String parseInviteFromIntent(Intent intent) {
        if (intent != null) {
            Context appContext = DalvenoApplication.getAppContext();
            String scheme = appContext.getResources().getString(R.string.ayl);
            if (DebugFlags.enabled) {
                FileLogger.info("scheme = " + intent.getScheme());
            }

            if (scheme != null && scheme.equals(intent.getScheme())) {
                String uri = intent.getDataString();
                if (DebugFlags.enabled) {
                    FileLogger.info("Has evbenex scheme = " + uri);
                }
                if (uri != null) {
                    try {
                        // URLDecoder.decode(String) also turns '+' into a space; a malformed
                        // percent escape throws IllegalArgumentException and makes the result "".
                        uri = URLDecoder.decode(uri);
                    } catch (IllegalArgumentException e) {
                        return "";
                    }
                    if (uri.startsWith(appContext.getResources().getString(R.string.aym))) {
                        // With no '=' indexOf returns -1, so start is 0 and the whole decoded URI
                        // is returned. A trailing '=' gives start == end and falls through to the
                        // second check.
                        int start = uri.indexOf("=") + 1;
                        int end = uri.length();
                        if (start < end) {
                            Analytics.logEventWithParam(AppContext.getContext(), "socialShare",
                                    "groupInviteBackflow", "gInviteUJ");
                            return uri.substring(start, end);
                        }
                    }
                }
            }
            // Also reached when the first scheme matched but gave no value, so the two checks are
            // not exclusive.
            String scheme1 = appContext.getResources().getString(R.string.axl);
            if (scheme1 != null && scheme1.equals(intent.getScheme())) {
                Bundle bundle = intent.getExtras();
                String oidKey = appContext.getResources().getString(R.string.axm);

                if (bundle != null && oidKey != null) {
                    String uri = bundle.getString(oidKey);
                    if (DebugFlags.enabled) {
                        FileLogger.info("Found chrome scheme = " + uri);
                    }
                    if (!TextUtils.isEmpty(uri)) {
                        Analytics.logEventWithParam(AppContext.getContext(), "socialShare",
                                "groupInviteBackflow", "gInviteUJ");
                        return URLDecoder.decode(uri);
                    }
                }
            }
        }

        return "";
    }

    /**
     * Must run on the UI thread. A clip that starts with the invite prefix is returned whole, and
     * the clipboard is overwritten with three spaces so the same invite text is not on the
     * clipboard for the next read. Anything else returns "".
     */
    public static String readInviteFromClipboard() {
        ThreadUtils.ensureUiThread();
        Context appContext = DalvenoApplication.getAppContext();

        String clip = ClipboardHelper.getClipboardText(appContext);

        if (DebugFlags.enabled) {
            FileLogger.info("clip = " + clip);
        }
        String match = appContext.getResources().getString(R.string.ayi);
        if (!TextUtils.isEmpty(clip) && clip.startsWith(match)) {
            ClipboardHelper.setClipboardText(appContext, "   ");
            Analytics.logEventWithParam(AppContext.getContext(), "socialShare",
                    "groupInviteBackflow", "gInviteCI");
            return clip;
        }

        return "";
    }

    /**
     * static synchronized shares the class lock with openInviteGuideByKey, but the lock covers
     * only setup and enqueueing, not the queued work. Outcomes: no info shows one snackbar; not
     * valid and not joined another; valid opens the guide screen; not valid but joined a third.
     * The main activity gets the info before any of these checks.
     */
    public static synchronized void openInviteGuide(final Activity activity, final TaskQueue taskQueue,
                                                    final String key, final boolean bKeepShowDialog) {

        // The thread assertion runs only in debug builds; release builds rely on callers to use
        // the UI thread.
        if (DebugFlags.enabled) {
            ThreadUtils.ensureUiThread();
        }

        if (activity == null || activity.isFinishing()) {
            return; // activity no longer existent
        }

        if (taskQueue == null) {
            return;
        }

        final Dialog progressDialog = DialogHelper.createProgressDialog(activity,
                activity.getString(R.string.b5a));
        progressDialog.setCancelable(true);
        DialogUtils.showDialog(progressDialog);
        final long startTime = System.currentTimeMillis();

        taskQueue.enqueue(new TaskCallback() {
            @Override
            public void run() {
                // If not logged in, a login is attempted and the entry is read again, so a login
                // finished by loginWithoutRelogin is seen before giving up.
                LoginEntry loginEty = UserDataManager.getProfileManager().getLoginEntry();
                if (loginEty == null || !loginEty.isLoggedIn()) {
                    final LoginManager loginMgr = LoginManager.peekInstance();
                    loginMgr.loginWithoutRelogin();
                }
                loginEty = UserDataManager.getProfileManager().getLoginEntry();
                if (loginEty == null || !loginEty.isLoggedIn()) {
                    // abort due to myself is not in login status
                    taskQueue.post(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.isFinishing()) {
                                return;
                            }
                            DialogUtils.dismissDialog(progressDialog);
                            SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(),
                                    R.string.fu, -1);
                        }
                    });
                    return;
                }

                GroupInviteApi.InviteInfo tempInfo = null;
                try {
                    // An empty key skips the query; tempInfo stays null, which leads to the
                    // not-found snackbar.
                    if (!TextUtils.isEmpty(key)) {
                        tempInfo = GroupInviteApi.queryAndCheckInvite(loginEty, key);
                    }
                } catch (final ApiException ex) {
                    if (DebugFlags.enabled) {
                        ex.printStackTrace();
                    }
                }

                // The actual time taken should exceed minimum waiting time.
                int waitTime = 0;
                // Keeps the dialog up for at least 2000 ms in total. For example, 700 ms elapsed
                // waits 1300 more; 2500 ms elapsed, or exactly 2000, waits 0.
                if (bKeepShowDialog) {
                    waitTime = (int) (System.currentTimeMillis() - startTime);
                    waitTime = waitTime > 2000 ? 0 : 2000 - waitTime;
                }

                final GroupInviteApi.InviteInfo inviteInfo = tempInfo;
                taskQueue.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return; // activity no longer existent
                        }

                        // The dialog is cancelable, so if the user already closed it the result is
                        // dropped without any UI.
                        if (progressDialog != null && !progressDialog.isShowing()) {
                            // dialog already dismissed by user
                            return;
                        }
                        DialogUtils.dismissDialog(progressDialog);

                        if (inviteInfo == null) {
                            SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(),
                                    R.string.b4w, -1);
                            return;
                        }
                        // The invite info is handed to the main activity before the validity
                        // checks, so it has the info whichever message follows.
                        DalvenoMainActivity callActivity = DalvenoMainActivity.openCallActivity();
                        if (callActivity != null) {
                            callActivity.setInviteInfo(inviteInfo);
                        }
                        if (!inviteInfo.valid && !inviteInfo.isJoined()) {
                            SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(),
                                    R.string.b5_, -1);
                            return;
                        }
                        if (inviteInfo.valid) {
                            Intent intent = new Intent(activity, DalvenoInviteGuideActivity.class);
                            activity.startActivity(intent);
                            ActivityTransition.pageStart(activity);
                        } else {
                            SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(),
                                    R.string.b4u, -1);
                        }
                    }
                }, waitTime);
            }
        });
    }

    /**
     * Same flow and outcomes as openInviteGuide, but the work runs on ThreadDispatcher's
     * background executor and results are posted to the main thread, so no TaskQueue is needed.
     */
    public static synchronized void openInviteGuideByKey(final Activity activity, final String key, final boolean bKeepShowDialog) {

        if (DebugFlags.enabled) {
            ThreadUtils.ensureUiThread();
        }

        if (activity == null || activity.isFinishing()) {
            return; // activity no longer existent
        }

        final Dialog progressDialog = DialogHelper.createProgressDialog(activity,
                activity.getString(R.string.b5a));
        progressDialog.setCancelable(true);
        DialogUtils.showDialog(progressDialog);
        final long startTime = System.currentTimeMillis();

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                LoginEntry loginEty = UserDataManager.getProfileManager().getLoginEntry();
                if (loginEty == null || !loginEty.isLoggedIn()) {
                    final LoginManager loginMgr = LoginManager.peekInstance();
                    loginMgr.loginWithoutRelogin();
                }
                loginEty = UserDataManager.getProfileManager().getLoginEntry();
                if (loginEty == null || !loginEty.isLoggedIn()) {
                    // abort due to myself is not in login status
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.isFinishing()) {
                                return;
                            }
                            DialogUtils.dismissDialog(progressDialog);
                            SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(),
                                    R.string.fu, -1);
                        }
                    });
                    return;
                }

                GroupInviteApi.InviteInfo tempInfo = null;
                try {
                    if (!TextUtils.isEmpty(key)) {
                        tempInfo = GroupInviteApi.queryAndCheckInvite(loginEty, key);
                    }
                } catch (final ApiException ex) {
                    if (DebugFlags.enabled) {
                        ex.printStackTrace();
                    }
                }

                // The actual time taken should exceed minimum waiting time.
                int waitTime = 0;
                // Same 2000 ms minimum display: elapsed 300 ms gives a 1700 ms delay on
                // postToMainDelayed.
                if (bKeepShowDialog) {
                    waitTime = (int) (System.currentTimeMillis() - startTime);
                    waitTime = waitTime > 2000 ? 0 : 2000 - waitTime;
                }

                final GroupInviteApi.InviteInfo inviteInfo = tempInfo;
                ThreadDispatcher.postToMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return; // activity no longer existent
                        }

                        if (progressDialog != null && !progressDialog.isShowing()) {
                            // dialog already dismissed by user
                            return;
                        }
                        DialogUtils.dismissDialog(progressDialog);

                        if (inviteInfo == null) {
                            SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(),
                                    R.string.b4w, -1);
                            return;
                        }
                        DalvenoMainActivity callActivity = DalvenoMainActivity.openCallActivity();
                        if (callActivity != null) {
                            callActivity.setInviteInfo(inviteInfo);
                        }
                        if (!inviteInfo.valid && !inviteInfo.isJoined()) {
                            SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(),
                                    R.string.b5_, -1);
                            return;
                        }
                        if (inviteInfo.valid) {
                            Intent intent = new Intent(activity, DalvenoInviteGuideActivity.class);
                            activity.startActivity(intent);
                            ActivityTransition.pageStart(activity);
                        } else {
                            SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(),
                                    R.string.b4u, -1);
                        }
                    }
                }, waitTime);
            }
        });
    }

    /**
     * -1 and -6 each get their own message, and any other status gets a third. shareInviteLink
     * only calls this when isShareErrorCode is true, so that path never shows the third.
     */
    public static void showInviteError(final Activity activity, final ApiException ex) {
        int errorMsg = 0;
        int code = ex.statusNo;
        if (code == -1) {
            errorMsg = R.string.n1;
        } else if (code == -6) {
            errorMsg = R.string.n9;
        } else {
            errorMsg = R.string.n8;
        }

        SnackbarUtils.showSnackbar(activity, errorMsg, -1);
    }

    /**
     * Gates which ApiExceptions show a specific error in shareInviteLink; all other codes end in
     * the generic failure snackbar.
     */
    public static boolean isShareErrorCode(int code) {
        return code == -1 || code == -6;
    }
}
