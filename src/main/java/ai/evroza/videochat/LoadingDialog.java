/*
 * Shows a progress dialog with its own layout, whose message line is hidden whenever the message
 * is empty. The views only exist after onCreate, so setMessage stores the text and onCreate
 * applies it; a message set before show() therefore still appears.
 */
package ai.evroza.videochat;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalveno.ui.CircularProgressView;

public class LoadingDialog extends ProgressDialog {

    private TextView messageText;
    private CircularProgressView progressView;
    private CharSequence message;

    public LoadingDialog(Context context) {
        super(context, R.style.nn);
    }

    private void initViews() {

        setContentView(R.layout.q6);
        messageText = (TextView) findViewById(R.id.a_0);
        progressView = (CircularProgressView) findViewById(R.id.ae8);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // Applies any message stored by an earlier setMessage call; null or empty hides the text
        // line.
        if (TextUtils.isEmpty(message)) {
            messageText.setVisibility(View.GONE);
        } else {
            messageText.setText(message);
            messageText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        this.message = message;
        // Before onCreate the view is still null, so the text is only kept for onCreate to apply.
        if (this.messageText != null) {
            if (TextUtils.isEmpty(this.message)) {
                messageText.setVisibility(View.GONE);
            } else {
                messageText.setText(this.message);
                messageText.setVisibility(View.VISIBLE);
            }
        }
    }
}
