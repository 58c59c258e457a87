/*
 * Shares text and an optional image to WhatsApp with an ACTION_SEND intent aimed at its package,
 * after checking that the package resolves. Unlike the other share classes it does not extend
 * ShareContent2 and keeps its own fields.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

public class WhatsAppShare {

    Activity activity;
    View view;

    String text;
    String subject;
    Bitmap image;

    public WhatsAppShare(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public void setText(String text, String subject) {
        this.text = text;
        this.subject = subject;
    }

    public void share() {
        if (MessageContentUtils.isBlankContent(text, subject, null, image)) {
            return;
        }

        if (! isWhatsAppInstalled()) {
            SnackbarUtils.showSnackbar(view, R.string.dalveno_share_message_whatsapp_not_installed, -1);
            return;
        }

        final Intent whatsAppIntent = new Intent(Intent.ACTION_SEND);
        whatsAppIntent.setPackage("com.whatsapp");

        if (image != null && ! image.isRecycled()) {
            whatsAppIntent.setType("image/*");
            // The bitmap is first written to the media store so the intent can carry a Uri instead
            // of the bitmap itself.
            String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), image, null, null);
            whatsAppIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        } else {
            whatsAppIntent.setType("text/plain");
        }

        // Text and subject are attached in both cases, so an image share still carries them.
        whatsAppIntent.putExtra(Intent.EXTRA_TEXT, text);
        whatsAppIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(whatsAppIntent);
    }

    private boolean isWhatsAppInstalled() {
        try {
            PackageManager packageManager = activity.getPackageManager();
            if (packageManager == null) {
                return false;
            }

            // An intent with only the package set is resolved against default activities; any
            // exception counts as not installed.
            Intent whatsapp = new Intent();
            whatsapp.setPackage("com.whatsapp");
            return packageManager.resolveActivity(whatsapp, PackageManager.MATCH_DEFAULT_ONLY) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
