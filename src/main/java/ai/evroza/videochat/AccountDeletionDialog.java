/*
 * Shows a dialog with a free-text reason field, a live character count and a delete button.
 * Pressing delete reports the typed reason, dismisses the dialog and then notifies the registered
 * DeleteListener. The listener must be set before the user presses the button: with no listener
 * the click is ignored and the dialog stays open.
 */
package ai.evroza.videochat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Dialog that asks for the reason of an account deletion.
 */
public class AccountDeletionDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private TextView countView;
    private EditText inputReason;
    private TextView deleteButton;

    private DeleteListener deleteListener;

    public AccountDeletionDialog(Context context) {
        super(context, R.style.mx);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a0);

        initViews();
        initListeners();
    }

    private void initViews() {
        countView = (TextView) findViewById(R.id.am6);
        inputReason = (EditText) findViewById(R.id.aey);

        // The counter starts at the field's current length, 0 when empty, and the watcher below
        // keeps it up to date after every edit.
        countView.setText(context.getString(R.string.a6, TextUtils.isEmpty(inputReason.getText())? 0 : inputReason.getText().length()));
        inputReason.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged receives the final text, so typing "abc" shows the count for 3.
                countView.setText(context.getString(R.string.a6, s.length()));
            }
        });

        deleteButton = (TextView) findViewById(R.id.a7w);
        deleteButton.setOnClickListener(this);
    }

    private void initListeners() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.a7w) {
            // Without a listener nothing is reported and the dialog is not dismissed, so the
            // button appears to do nothing.
            if (deleteListener != null) {
                // An empty reason is still reported, as an empty string, so every confirmed
                // deletion sends one event.
                WalletReporter.reportToChannel("account_setting", "reason_for_deletion", TextUtils.isEmpty(inputReason.getText()) ? "" : inputReason.getText().toString());
                dismiss();
                // The listener is called after dismiss, so it runs with the dialog already closed.
                deleteListener.onDeleteConfirmed();
            }
        }
    }

    public void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public interface DeleteListener {
        void onDeleteConfirmed();
    }
}
