/*
 * Holds the content for a share: subclasses read these package-private fields, which are set here
 * or by their own setters. setText stores text as title and subject as description.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

public abstract class ShareContent2 {

    Activity activity;
    View view;

    String title;
    String description;
    String url;
    Bitmap image;
    String extraKey;
    String extraValue;
    String extraData;
    boolean compressThumb = false;


    public ShareContent2(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public void setText(String text, String subject) {
        this.title = text;
        this.description = subject;
    }

    public void setImage(Bitmap image, boolean compressThumb) {
        this.image = image;
        this.compressThumb = compressThumb;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
