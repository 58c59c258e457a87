/*
 * Lets the user choose an ID name and saves it to their account. The submit button is enabled only
 * while the field holds text, and the field is capped at 20 characters. submit shows a toast if
 * the name is empty or fails ContactService.isValidYcid; otherwise it asks for confirmation. After
 * confirmation, updateProfile shows a non-cancelable progress dialog and runs saveName on a
 * background thread. It then dismisses the dialog and re-enables the title bar on the main thread,
 * even if saving throws.
 */
package ai.evroza.videochat;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

public class IdentityFragment extends BaseContainerFragment {
    private LinearLayout rootLayout;
    EditText nameInput;

    private AppDialog confirmDialog;
    private Dialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.setStatusBarColor(getResources().getColor(R.color.fi));
        titleBar.setVisibility(View.GONE);

        View root = inflater.inflate(R.layout.l5, container, false);

        rootLayout = (LinearLayout) root.findViewById(R.id.a_);
        View iconCloseLayout = root.findViewById(R.id.cq);
        iconCloseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLoading();
            }
        });

        // The button is final so the text watcher below can enable and disable it as the text
        // changes.
        final Button submitButton = (Button) root.findViewById(R.id.vo);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        nameInput = (EditText) root.findViewById(R.id.w2);
        nameInput.requestFocus();
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Because the length filter caps input at 20 characters, an empty field is the
                // case that normally disables the button here.
                if (TextUtils.isEmpty(s) || s.length() > 20) {
                    submitButton.setEnabled(false);
                    submitButton.setTextColor(getResources().getColor(R.color.fy));
                } else {
                    submitButton.setEnabled(true);
                    submitButton.setTextColor(getResources().getColor(R.color.ew));
                }
            }
        });

        nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        KeyboardUtil.showKeyboard(nameInput);

        return root;
    }

    @Override
    protected int getPresentType() {
        return -1;
    }

    private void submit() {
        final String name = nameInput.getText().toString();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show(rootLayout, R.string.b9o, -1);
        } else {
            // The message is built before validation and shown in the confirmation dialog along
            // with the chosen name.
            String message = getResources().getString(R.string.b__) + "\n\n" + getResources().getString(R.string.b_8) + ": " + name;
            if (!ContactService.isValidYcid(name)) {
                ToastUtil.show(rootLayout, R.string.b9p, -1);
            } else {
                // Any earlier confirmation dialog is dismissed first, so repeated taps do not
                // stack dialogs.
                DialogUtil.dismissDialog(confirmDialog);
                confirmDialog = new AppDialog(activity, message);
                confirmDialog.setNegativeButton(R.string.bb, null);
                confirmDialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateProfile(name);
                    }
                });
                confirmDialog.show();
            }
        }
    }

    protected void updateProfile(final String name) {
        // The title bar's positive action stays disabled until the posted runnable in the finally
        // block re-enables it.
        titleBar.setPositiveEnable(false);
        DialogUtil.dismissDialog(progressDialog);
        progressDialog = showProgressDialog();

        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                try {
                    saveName(name);

                } finally {
                    // The finally block runs whether saveName returns or throws, so the dialog and
                    // title bar are always restored.
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!isActivityGone()) {
                                    DialogUtil.dismissDialog(progressDialog);
                                }
                            } catch (Throwable th) {
                                Logger.infoWithThrowable("error dismiss dialog", th);
                            }
                            titleBar.setPositiveEnable(true);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on the background thread. The server returns the new ID, which is then written into the
     * locally stored own contact.
     */
    protected void saveName(final String finalName) {
        LoginEntry entry = ServiceLocator.getAccountManager().getLoginEntry();
        try {
            String ycid = ContactService.updateYcid(entry, finalName);
            ContactEntry profile = ServiceLocator.getAccountManager().getMyContact();
            profile.ycid = ycid;
            ServiceLocator.getAccountManager().updateMyContact(profile);

            ToastUtil.show(rootLayout, R.string.b9t, -1);
            presentDefault();

        } catch (ApiException e) {
            e.printStackTrace();
            // Only statuses -18, -3 and -2 produce a message; other ApiException statuses fail
            // without one. Other exception types propagate to the finally block in updateProfile.
            switch (e.statusNo) {
                case -18:
                    ToastUtil.show(rootLayout, R.string.b9n, -1);
                    break;
                case -3:
                    ToastUtil.show(rootLayout, R.string.b9r, -1);
                    break;
                case -2:
                    ToastUtil.show(rootLayout, R.string.b9s, -1);
                    break;
            }
        }
    }

    public Dialog showProgressDialog() {
        final ProgressDialog progressDialog = new ProgressDialog2(activity);
        progressDialog.setMessage(getString(R.string.b9w));
        // The dialog cannot be cancelled, so it stays up until the save finishes.
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both dialogs are dismissed and cleared so none outlives the view.
        DialogUtil.dismissDialog(confirmDialog);
        confirmDialog = null;
        DialogUtil.dismissDialog(progressDialog);
        progressDialog = null;
    }

    @Override
    public String getPageName() {
        return "userProfileIden";
    }
}
