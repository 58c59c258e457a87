/*
 * Runs a short-lived activity that takes a serialized share payload and an optional image from its
 * launching intent, initializes the Facebook SDK, and then sends the payload through one of three
 * dialogs. onCreate attaches the image to the payload and calls dispatchShare only from the SDK's
 * init callback. dispatchShare picks a route by type: shareLink and shareMessenger build their
 * content with buildShareContent, while shareInvite builds invite content itself. Success, cancel
 * and failure each show a snackbar, where extraKey, extraValue or extraData override the default
 * strings when non-empty, then finish. The one callbackManager is created before any dialog
 * registers with it, and onActivityResult forwards results to it so those callbacks fire.
 */
package com.evbenex.app.wxapi;

import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.FacebookShare;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.InviteDialog;
import ai.evroza.videochat.ResourceIds;
import com.facebook.FacebookCallback;
import ai.evroza.videochat.SdkLoginException;
import ai.evroza.videochat.MessageContentUtils;
import ai.evroza.videochat.SnackbarUtils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.Serializable;

public class FacebookShareActivity extends Activity {

    /**
     * Created only when a valid payload arrives. It stays null otherwise and after onDestroy,
     * which is why onActivityResult checks it before forwarding.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A touch anywhere on the window's decor view closes the activity. Returning true consumes
        // the event, so nothing else under the decor view handles it.
        getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return true;
            }
        });

        // Only a FacebookShareInfo goes on to sharing. A missing extra is null, fails the
        // instanceof test, and ends in finish() like any other type.
        Serializable shareInfo = getIntent().getSerializableExtra("dalveno.extra_share_info");
        final FacebookShare.FacebookShareInfo info;
        if(shareInfo instanceof FacebookShare.FacebookShareInfo) {
            info = (FacebookShare.FacebookShareInfo)shareInfo;
            // The bitmap arrives as a separate parcelable extra and is written into the payload's
            // image field. It is null when that extra is absent, which leaves the link route in
            // buildShareContent.
            info.image = getIntent().getParcelableExtra("dalveno.extra_share_image");
        } else {
            info = null;
        }

        if(info != null) {
            // Built before SDK init so that every dialog created later in dispatchShare can
            // register against the same manager.
            callbackManager = CallbackManager.Factory.create();
            // Sharing waits for this callback, so no share dialog is constructed before the SDK
            // reports that it is initialized.
            FacebookSdk.sdkInitialize(getApplicationContext(), new FacebookSdk.InitializeCallback() {
                @Override
                public void onInitialized() {
                    dispatchShare(info);
                }
            });
        } else { finish(); }
    }

    /**
     * Exits quietly, with no snackbar, when isBlankContent judges the four main fields blank and
     * extraInfo is empty too. A non-empty extraInfo alone is enough to continue, because it can
     * supply an image URL or an invite preview.
     */
    void dispatchShare(FacebookShare.FacebookShareInfo info) {
        // nothing to share
        if(MessageContentUtils.isBlankContent(info.title, info.description, info.url, info.image) && TextUtils.isEmpty(info.extraInfo)){
            finish();
            return;
        }
        // 1: share dialog, 2: Messenger, 3: app invite
        if (info.type == 1) {
            shareLink(info);
        } else if (info.type == 2) {
            shareMessenger(info);
        } else if (info.type == 3) {
            shareInvite(info);
        }
    }

    private void shareInvite(final FacebookShare.FacebookShareInfo info) {
        // When the invite dialog can't be shown, the user gets the same failure message as onError
        // (extraData or the default failed string), and the activity finishes.
        if(InviteDialog.canShow()){
            // Only url and extraInfo feed the invite; title, description and photo are not used
            // here.
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(info.url)
                    .setPreviewImageUrl(info.extraInfo)
                    .build();
            // The callback must be registered before show(content); results come back through
            // onActivityResult and callbackManager.
            InviteDialog inviteDialog = new InviteDialog(this);
            inviteDialog.registerCallback(callbackManager, new FacebookCallback<InviteDialog.Result>() {
                @Override
                public void onSuccess(InviteDialog.Result result) {
                    if (DebugFlags.enabled) {
                        FileLogger.info("Facebook invite sucess : " + result);
                    }

                    // The same override rule is used in all three routes: a non-empty extraKey
                    // replaces the success text, extraValue the cancel text, and extraData the
                    // failure text.
                    if (TextUtils.isEmpty(info.extraKey)) {
                        SnackbarUtils.showSnackbar(getWindow().getDecorView(), ResourceIds.StringIds.dalveno_share_message_success, -1);
                    } else {
                        SnackbarUtils.showSnackbar(getWindow().getDecorView(), info.extraKey, -1);
                    }
                    finish();
                }

                @Override
                public void onCancel() {
                    if (TextUtils.isEmpty(info.extraValue)) {
                        SnackbarUtils.showSnackbar(getWindow().getDecorView(), ResourceIds.StringIds.dalveno_share_message_user_cancel, -1);
                    } else {
                        SnackbarUtils.showSnackbar(getWindow().getDecorView(), info.extraValue, -1);
                    }
                    finish();
                }

                @Override
                public void onError(SdkLoginException error) {
                    if (DebugFlags.enabled) {
                        FileLogger.errorWithThrowable("Facebook invite error.", error);
                    }
                    if (TextUtils.isEmpty(info.extraData)) {
                        SnackbarUtils.showSnackbar(getWindow().getDecorView(), ResourceIds.StringIds.dalveno_share_message_failed, -1);
                    } else {
                        SnackbarUtils.showSnackbar(getWindow().getDecorView(), info.extraData, -1);
                    }
                    finish();
                }
            });
            inviteDialog.show(content);
        } else {
            if (TextUtils.isEmpty(info.extraData)) {
                SnackbarUtils.showSnackbar(getWindow().getDecorView(), ResourceIds.StringIds.dalveno_share_message_failed, -1);
            } else {
                SnackbarUtils.showSnackbar(getWindow().getDecorView(), info.extraData, -1);
            }
            finish();
        }
    }

    private void shareLink(final FacebookShare.FacebookShareInfo info) {
        ShareDialog shareDialog = new ShareDialog(this);

        // Declared with the raw FacebookCallback type, but the anonymous class is typed on
        // Sharer.Result, matching what ShareDialog reports.
        FacebookCallback callback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                if (TextUtils.isEmpty(info.extraKey)) {
                    SnackbarUtils.showSnackbar(getWindow().getDecorView(), ResourceIds.StringIds.dalveno_share_message_success, -1);
                } else {
                    SnackbarUtils.showSnackbar(getWindow().getDecorView(), info.extraKey, -1);
                }
                finish();
            }

            @Override
            public void onError(SdkLoginException error) {
                if (DebugFlags.enabled) {
                    FileLogger.errorWithThrowable("Facebook share error.", error);
                }
                if (TextUtils.isEmpty(info.extraData)) {
                    SnackbarUtils.showSnackbar(getWindow().getDecorView(), ResourceIds.StringIds.dalveno_share_message_failed, -1);
                } else {
                    SnackbarUtils.showSnackbar(getWindow().getDecorView(), info.extraData, -1);
                }
                finish();
            }

            @Override
            public void onCancel() {
                if (TextUtils.isEmpty(info.extraValue)) {
                    SnackbarUtils.showSnackbar(getWindow().getDecorView(), ResourceIds.StringIds.dalveno_share_message_user_cancel, -1);
                } else {
                    SnackbarUtils.showSnackbar(getWindow().getDecorView(), info.extraValue, -1);
                }
                finish();
            }
        };

        shareDialog.registerCallback(callbackManager, callback);

        // Built after registration because canShow needs the actual content. Photo content and
        // link content can differ in whether they can be shown.
        ShareContent content = buildShareContent(info);

        // AUTOMATIC lets the SDK pick the display mode. If no mode can show this content, the
        // failure path runs and the activity finishes without opening a dialog.
        if(shareDialog.canShow(content, ShareDialog.Mode.AUTOMATIC)) {
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        } else {
            if (TextUtils.isEmpty(info.extraData)) {
                SnackbarUtils.showSnackbar(getWindow().getDecorView(), ResourceIds.StringIds.dalveno_share_message_failed, -1);
            } else {
                SnackbarUtils.showSnackbar(getWindow().getDecorView(), info.extraData, -1);
            }
            finish();
        }
    }

    private void shareMessenger(final FacebookShare.FacebookShareInfo info) {
        MessageDialog messengerDialog = new MessageDialog(this);
        // Registers on the shared callbackManager just like shareLink, so Messenger results also
        // come back through onActivityResult.
        messengerDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                if (TextUtils.isEmpty(info.extraKey)) {
                    SnackbarUtils.showSnackbar(getWindow().getDecorView(), ResourceIds.StringIds.dalveno_share_message_success, -1);
                } else {
                    SnackbarUtils.showSnackbar(getWindow().getDecorView(), info.extraKey, -1);
                }
                finish();
            }

            @Override
            public void onError(SdkLoginException error) {
                if (DebugFlags.enabled) {
                    FileLogger.errorWithThrowable("Messenger send error.", error);
                }
                if (TextUtils.isEmpty(info.extraData)) {
                    SnackbarUtils.showSnackbar(getWindow().getDecorView(), ResourceIds.StringIds.dalveno_share_message_failed, -1);
                } else {
                    SnackbarUtils.showSnackbar(getWindow().getDecorView(), info.extraData, -1);
                }
                finish();
            }

            @Override
            public void onCancel() {
                if (TextUtils.isEmpty(info.extraValue)) {
                    SnackbarUtils.showSnackbar(getWindow().getDecorView(), ResourceIds.StringIds.dalveno_share_message_user_cancel, -1);
                } else {
                    SnackbarUtils.showSnackbar(getWindow().getDecorView(), info.extraValue, -1);
                }
                finish();
            }
        });

        ShareContent content = buildShareContent(info);

        // MessageDialog.canShow takes no mode argument. A false result leads to the same
        // extraData-or-default failure snackbar and finish as onError.
        if(messengerDialog.canShow(content)) {
            messengerDialog.show(content);
        } else {
            if (TextUtils.isEmpty(info.extraData)) {
                SnackbarUtils.showSnackbar(getWindow().getDecorView(), ResourceIds.StringIds.dalveno_share_message_failed, -1);
            } else {
                SnackbarUtils.showSnackbar(getWindow().getDecorView(), info.extraData, -1);
            }
            finish();
        }
    }

    /**
     * Chooses between photo content and link content. In the link branch info.image is never
     * attached, so a bitmap that travels with text or a url is dropped from the post.
     */
    private ShareContent buildShareContent(FacebookShare.FacebookShareInfo info) {
        // In the photo branch only info.image is used; title, description, extraInfo and url
        // are ignored.
        if(MessageContentUtils.hasBitmapOnly(info.title, info.description, info.url, info.image)){
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(info.image)
                    .build();
            return new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();
        }

        // Each field is set only when non-empty. For example, with title "Hi", an empty
        // description and an empty extraInfo, only setContentTitle and, if url is set,
        // setContentUrl run, so empty strings never reach the builder.
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();

        if(!TextUtils.isEmpty(info.title)) {
            builder.setContentTitle(info.title);
        }
        if(!TextUtils.isEmpty(info.description)) {
            builder.setContentDescription(info.description);
        }
        if(!TextUtils.isEmpty(info.extraInfo)){
            // extraInfo is parsed as a URI for the link image here, while shareInvite passes it as
            // the preview image URL.
            builder.setImageUrl(Uri.parse(info.extraInfo));
        }
        if(!TextUtils.isEmpty(info.url)){
            builder.setContentUrl(Uri.parse(info.url));
        }

        return builder.build();
    }

    @Override
    protected void onDestroy() {
        // Clearing the field stops onActivityResult from forwarding after destruction, since it
        // only forwards when the manager is non-null.
        callbackManager = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null when the intent held no usable payload, or after onDestroy. In both cases no
        // callback is waiting for this result.
        if(callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
