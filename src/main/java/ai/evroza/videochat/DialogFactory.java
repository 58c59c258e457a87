/*
 * Static helpers that build ConfirmDialog and CustomDialog instances with preset buttons, texts
 * and handlers. Most of them show the dialog before returning it, so callers get a dialog that is
 * already visible. showTwoButtonDialog, showOneButtonDialog and showLayoutDialog only configure
 * the dialog, so the caller must call show() itself. showCheckboxDialog keeps the positive button
 * disabled until a checkbox is ticked. showImageDialog shows a full-screen dialog at once and
 * fills its image from a background thread.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;

public class DialogFactory {
    public static ConfirmDialog showAlert(Activity activity, String text, DialogInterface.OnClickListener handler) {
        // The message text is the only content; the negative button uses the bb string and has no
        // handler, and handler goes to the neutral button with the kt string.
        ConfirmDialog dialog = new ConfirmDialog(activity, text );
        dialog.setNegativeButton(R.string.bb, null);
        dialog.setNeutralButton(R.string.kt, handler);
        dialog.show();
        return dialog;
    }

    public static ConfirmDialog showAlertWithResources(Activity activity,
                                                   String text,
                                                   int msgId,
                                                   int btnId,
                                                   DialogInterface.OnClickListener handler) {
        ConfirmDialog dialog = new ConfirmDialog(activity, text );
        // Both button labels are resource ids chosen by the caller; the negative button gets no
        // handler and only handler is attached, on the neutral button.
        dialog.setNegativeButton(msgId, null);
        dialog.setNeutralButton(btnId, handler);
        dialog.show();
        return dialog;
    }

    public static ConfirmDialog showConfirmWithButtons(Activity activity, String text, int negativeTextId, int neutralTextId, DialogInterface.OnClickListener handler) {
        // Only delegates; the negative id becomes the label of the button without a handler.
        return showAlertWithResources(activity, text, negativeTextId, neutralTextId, handler);
    }

    public static ConfirmDialog showTextAlert(Activity activity,
                                          String msg,
                                          String confirmText,
                                          String leftText,
                                          DialogInterface.OnClickListener handler) {
        ConfirmDialog dialog = new ConfirmDialog(activity, msg );
        // Same layout as showAlertWithResources but with literal texts: confirmText labels the
        // negative button, which has no handler, and leftText labels the neutral button, which
        // runs handler.
        dialog.setNegativeButton(confirmText, null);
        dialog.setNeutralButton(leftText, handler);
        dialog.show();
        return dialog;
    }

    public static ConfirmDialog showSingleButtonDialog(Activity activity, String title, DialogInterface.OnClickListener handler) {
        ConfirmDialog dialog = new ConfirmDialog(activity, title );
        // A single positive button labelled with the b_ string runs handler.
        dialog.setPositiveButton(R.string.b_, handler);
        dialog.show();
        return dialog;
    }

    public static ConfirmDialog showConfirm(Activity activity, String msg, DialogInterface.OnClickListener cancelHandler, DialogInterface.OnClickListener okHandler) {
        // Only delegates, passing both handlers through in the same order.
        return showConfirmDialog(activity, msg, cancelHandler, okHandler);
    }

    public static ConfirmDialog showConfirmDialog(Activity activity, String msg, DialogInterface.OnClickListener cancelHandler, DialogInterface.OnClickListener okHandler) {
        ConfirmDialog dialog = new ConfirmDialog(activity, msg );
        // The first handler is attached to the positive button with the w9 string and the second
        // to the negative button with the w_ string.
        dialog.setPositiveButton(R.string.w9, cancelHandler);
        dialog.setNegativeButton(R.string.w_, okHandler);
        dialog.show();
        return dialog;
    }

    public static ConfirmDialog showMessageDialog(Activity activity, String title, String msg, DialogInterface.OnClickListener okHandler) {
        ConfirmDialog dialog = new ConfirmDialog(activity, title );
        // msg is used as the label of the only button and title as the dialog's main text.
        dialog.setPositiveButton(msg, okHandler);
        dialog.show();
        return dialog;
    }

    public static ConfirmDialog showTitledDialog(Activity activity, String title, String msg, int okBtn,
                                             int cancelBtn,
                                             DialogInterface.OnClickListener cancelHandler,
                                             DialogInterface.OnClickListener okHandler) {
        ConfirmDialog dialog = new ConfirmDialog(activity, msg );
        // okBtn and okHandler go to the negative button and cancelBtn and cancelHandler to the
        // positive one; the title is set in addition to the message body.
        dialog.setNegativeButton(okBtn, okHandler);
        dialog.setPositiveButton(cancelBtn, cancelHandler);
        dialog.setTitle(title);
        dialog.show();
        return dialog;
    }


    public static ConfirmDialog showCheckboxDialog(Activity activity, String title, String msg, String bottomText, String cancelText, String okText, DialogInterface.OnClickListener cancelHandler, DialogInterface.OnClickListener okHandler) {
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        if (!TextUtils.isEmpty(bottomText)) {
            // With bottom text present, the custom checkbox layout is attached before
            // findViewById, because the checkbox lives inside that view.
            View view = activity.getLayoutInflater().inflate(R.layout.cy, null);
            dialog.setCustomView(view);

            // The positive button starts disabled, and only a ticked checkbox enables it.
            dialog.getPositiveButton().setEnabled(false);

            final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.nt);
            checkBox.setChecked(false);
            checkBox.setText(bottomText);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each click reads the new checked state, swaps the check drawable to match
                    // and mirrors that state on the positive button, so unticking disables it
                    // again.
                    if (view instanceof CheckBox) {
                        CheckBox checkBox = (CheckBox) view;
                        if (checkBox.isChecked()) {
                            checkBox.setButtonDrawable(R.drawable.atd);
                            checkBox.setChecked(true);
                            dialog.getPositiveButton().setEnabled(true);
                        } else {
                            checkBox.setButtonDrawable(R.drawable.atf);
                            checkBox.setChecked(false);
                            dialog.getPositiveButton().setEnabled(false);
                        }
                    }
                }
            });

        }

        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        if (!TextUtils.isEmpty(msg)) {
            dialog.setMessage(msg);
        }

        // The cancel button appears only with cancel text, while the positive button is always
        // added even when okText is empty.
        if (!TextUtils.isEmpty(cancelText)) {
            dialog.setNegativeButton(cancelText, cancelHandler);
        }
        dialog.setPositiveButton(okText, okHandler);
        dialog.show();
        return dialog;
    }

    public static CustomDialog showImageDialog(Activity activity, final String signUpTime1, final DonateConfig donateConfig, final OtcDealOperateFragment.ImageClickCallback imageClickCallback) {
        final CustomDialog dialog = new CustomDialog(activity, R.style.mx);
        dialog.setContentView(R.layout.cw);
        // The dialog is shown before the image is loaded, so the loading view is visible while the
        // bitmap is fetched.
        dialog.show();

        final View imageContainer = dialog.findViewById(R.id.as9);

        final View loadingView = dialog.findViewById(R.id.amd);

        final ImageView imageView = (ImageView) dialog.findViewById(R.id.a47);
        // Tapping the image itself closes the dialog.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        loadingView.setVisibility(View.VISIBLE);
        // The bitmap is fetched off the main thread, and the view updates are posted back to the
        // main thread because Android views may only be changed there.
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = donateConfig.getSignUpNotifyAlarmIdFor(signUpTime1);
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.setVisibility(View.INVISIBLE);
                        // A null bitmap falls back to a bundled drawable, so the loading view
                        // never stays up with an empty image.
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        } else {
                            imageView.setImageResource(R.drawable.ae7);
                        }
                    }
                });
            }
        }).start();

        // Tapping the container forwards the image view to the optional callback instead of
        // closing.
        imageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imageClickCallback != null) {
                    imageClickCallback.onImageClick(imageView);
                }
            }
        });

        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        // A transparent background and match-parent sizes make the dialog cover the whole screen
        // with the image centred.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        return dialog;
    }

    public static ConfirmDialog showTwoButtonDialog(Activity act, String message, String okText, String cancelText,
                                                final DialogInterface.OnClickListener autoDismissSuccessListener,
                                                final DialogInterface.OnClickListener errorAutoListener, ConfirmDialog.DismissCallback dismissCallback) {
        final ConfirmDialog dialog = new ConfirmDialog(act, message);
        // Each button dismisses first and then calls its listener, whose handler is invoked
        // without a null check.
        dialog.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                autoDismissSuccessListener.onClick(dialog, which);
            }
        });
        dialog.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                errorAutoListener.onClick(dialog, which);
            }
        });
        dialog.setDismissCallback(dismissCallback);
        // The dialog cannot be cancelled with the back key, so it closes only through its buttons,
        // and it is returned unshown.
        dialog.setCancelable(false);

        return dialog;
    }

    public static ConfirmDialog showOneButtonDialog(Activity act, String message, String okText, final DialogInterface.OnClickListener autoDismissSuccessListener, ConfirmDialog.DismissCallback dismissCallback) {
        final ConfirmDialog dialog = new ConfirmDialog(act, message);
        dialog.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Unlike the two-button variant, the listener here may be null.
                if (autoDismissSuccessListener != null) {
                    autoDismissSuccessListener.onClick(dialog, which);
                }
            }
        });
        dialog.setDismissCallback(dismissCallback);
        dialog.setCancelable(false);

        return dialog;
    }

    public static ConfirmDialog showLayoutDialog(Activity act) {
        final ConfirmDialog dialog = new ConfirmDialog(act);
        // Only the content layout is set; no buttons or handlers are attached, and the caller must
        // show the dialog.
        dialog.setContentView(R.layout.d3);
        dialog.setCancelable(false);
        return dialog;
    }
}
