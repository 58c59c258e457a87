package ai.evroza.videochat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The app's alert dialog: an optional title, a message or a custom view, and up to three buttons
 * (negative on the left, neutral, positive on the right). A button press runs its listener and
 * then dismisses the dialog, unless the button was set not to. Button styles: 1 plain, 2 accent,
 * 3 warning.
 */
public class AppDialog extends Dialog {

    public static final int STYLE_NORMAL = 1;
    public static final int STYLE_ACCENT = 2;
    public static final int STYLE_WARNING = 3;

    private static final int COLOR_TEXT = 0xFF222222;
    private static final int COLOR_SUBTEXT = 0xFF555555;
    private static final int COLOR_ACCENT = 0xFF1E88E5;
    private static final int COLOR_WARNING = 0xFFE53935;
    private static final int COLOR_LINK = 0xFF1565C0;

    /**
     * Told once when the dialog goes away, however it was closed.
     */
    public interface DismissCallback {
        void onDismissed();
    }

    private final LinearLayout rootView;
    private final TextView titleView;
    private final TextView messageView;
    private final ScrollView messageScroll;
    private final FrameLayout customContainer;
    private final LinearLayout buttonBar;
    private final Button negativeButton;
    private final Button neutralButton;
    private final Button positiveButton;
    private DismissCallback dismissCallback;
    private OnDismissListener outerDismissListener;

    public AppDialog(Context context) {
        this(context, 0);
    }

    public AppDialog(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (20 * density);

        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(Color.WHITE);
        rootView.setMinimumWidth((int) (280 * density));

        titleView = new TextView(context);
        titleView.setTextColor(COLOR_TEXT);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setPadding(pad, pad, pad, 0);
        titleView.setVisibility(View.GONE);
        rootView.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        messageScroll = new ScrollView(context);
        messageView = new TextView(context);
        messageView.setTextColor(COLOR_SUBTEXT);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setPadding(pad, pad, pad, pad / 2);
        messageScroll.addView(messageView);
        messageScroll.setVisibility(View.GONE);
        rootView.addView(messageScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        customContainer = new FrameLayout(context);
        customContainer.setVisibility(View.GONE);
        rootView.addView(customContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setGravity(Gravity.END);
        buttonBar.setPadding(pad / 2, 0, pad / 2, pad / 4);
        negativeButton = newButton(context, DialogInterface.BUTTON_NEGATIVE);
        neutralButton = newButton(context, DialogInterface.BUTTON_NEUTRAL);
        positiveButton = newButton(context, DialogInterface.BUTTON_POSITIVE);
        buttonBar.setVisibility(View.GONE);
        rootView.addView(buttonBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(rootView);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (outerDismissListener != null) {
                    outerDismissListener.onDismiss(dialog);
                }
                if (dismissCallback != null) {
                    dismissCallback.onDismissed();
                }
            }
        });
    }

    public AppDialog(Context context, CharSequence message) {
        this(context);
        setMessage(message);
    }

    public AppDialog(Context context, View contentView) {
        this(context);
        setCustomView(contentView);
    }

    private Button newButton(Context context, int which) {
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setTag(which);
        button.setVisibility(View.GONE);
        button.setAllCaps(false);
        applyStyle(button, which == DialogInterface.BUTTON_POSITIVE ? STYLE_ACCENT : STYLE_NORMAL);
        buttonBar.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    private static void applyStyle(Button button, int style) {
        switch (style) {
            case STYLE_ACCENT:
                button.setTextColor(COLOR_ACCENT);
                break;
            case STYLE_WARNING:
                button.setTextColor(COLOR_WARNING);
                break;
            case 4:
                button.setTextColor(COLOR_LINK);
                break;
            default:
                button.setTextColor(COLOR_SUBTEXT);
                break;
        }
    }

    private void bindButton(final Button button, CharSequence text, final OnClickListener listener, final boolean dismiss) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        buttonBar.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(AppDialog.this, (Integer) button.getTag());
                }
                if (dismiss) {
                    DialogUtils.dismissDialog(AppDialog.this);
                }
            }
        });
    }

    private CharSequence text(int res) {
        return res == 0 ? "" : getContext().getText(res);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(int titleRes) {
        setTitle(text(titleRes));
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
        messageScroll.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    public void setMessage(int messageRes) {
        setMessage(text(messageRes));
    }

    public void setMessageRes(int messageRes) {
        setMessage(messageRes);
    }

    public void setMessageText(CharSequence message) {
        setMessage(message);
    }

    /**
     * The plain text followed by the highlighted text, each in its own colour resource.
     */
    public void setHighlightedMessage(String plain, String highlighted, int plainColorRes, int highlightColorRes) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        appendColored(text, plain, plainColorRes);
        appendColored(text, highlighted, highlightColorRes);
        setMessage(text);
    }

    private void appendColored(SpannableStringBuilder text, String part, int colorRes) {
        if (TextUtils.isEmpty(part)) {
            return;
        }
        int start = text.length();
        text.append(part);
        text.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(colorRes)), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void setContentText(int messageRes) {
        setMessage(messageRes);
    }

    /**
     * Gravity of the message text and of the title.
     */
    public void setMessageStyle(int messageGravity, int titleGravity) {
        messageView.setGravity(messageGravity);
        titleView.setGravity(titleGravity);
    }

    public TextView getMessageView() {
        return messageView;
    }

    /**
     * Shows the view below the message, in place of any view set before.
     */
    public void setCustomView(View view) {
        customContainer.removeAllViews();
        if (view == null) {
            customContainer.setVisibility(View.GONE);
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        customContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        customContainer.setVisibility(View.VISIBLE);
    }

    public void setView(View view) {
        setCustomView(view);
    }

    public void setPositiveButton(CharSequence text, OnClickListener listener) {
        bindButton(positiveButton, text, listener, true);
    }

    public void setPositiveButton(int textRes, OnClickListener listener) {
        setPositiveButton(text(textRes), listener);
    }

    public void setPositiveButton(int textRes, OnClickListener listener, int style) {
        setPositiveButton(textRes, listener);
        applyStyle(positiveButton, style);
    }

    public void setPositiveButton(CharSequence text, OnClickListener listener, int style) {
        setPositiveButton(text, listener);
        applyStyle(positiveButton, style);
    }

    public void setPositiveButton(int textRes, OnClickListener listener, boolean dismiss) {
        bindButton(positiveButton, text(textRes), listener, dismiss);
    }

    public void setPositiveButton(CharSequence text, OnClickListener listener, boolean dismiss) {
        bindButton(positiveButton, text, listener, dismiss);
    }

    public void setStyledPositiveButton(int textRes, OnClickListener listener, int style) {
        setPositiveButton(textRes, listener, style);
    }

    public void setPositiveButtonWithStyle(int textRes, OnClickListener listener, int style) {
        setPositiveButton(textRes, listener, style);
    }

    public void setPositiveButtonRes(int textRes, OnClickListener listener) {
        setPositiveButton(textRes, listener);
    }

    public void setNegativeButton(CharSequence text, OnClickListener listener) {
        bindButton(negativeButton, text, listener, true);
    }

    public void setNegativeButton(int textRes, OnClickListener listener) {
        setNegativeButton(text(textRes), listener);
    }

    public void setNegativeButton(int textRes, OnClickListener listener, int style) {
        setNegativeButton(textRes, listener);
        applyStyle(negativeButton, style);
    }

    public void setNegativeButton(CharSequence text, OnClickListener listener, int style) {
        setNegativeButton(text, listener);
        applyStyle(negativeButton, style);
    }

    public void setNegativeButton(int textRes, OnClickListener listener, boolean dismiss) {
        bindButton(negativeButton, text(textRes), listener, dismiss);
    }

    public void setNegativeButton(CharSequence text, OnClickListener listener, boolean dismiss) {
        bindButton(negativeButton, text, listener, dismiss);
    }

    public void setNegativeButtonWithStyle(int textRes, OnClickListener listener, int style) {
        setNegativeButton(textRes, listener, style);
    }

    public void setNegativeButtonRes(int textRes, OnClickListener listener) {
        setNegativeButton(textRes, listener);
    }

    public void setNeutralButton(CharSequence text, OnClickListener listener) {
        bindButton(neutralButton, text, listener, true);
    }

    public void setNeutralButton(int textRes, OnClickListener listener) {
        setNeutralButton(text(textRes), listener);
    }

    /**
     * With dismiss false the dialog stays open after the press; the listener closes it.
     */
    public void setNeutralButton(int textRes, OnClickListener listener, boolean dismiss) {
        bindButton(neutralButton, text(textRes), listener, dismiss);
    }

    /**
     * The only button: the positive one, alone in the bar.
     */
    public void setSingleButton(int textRes, OnClickListener listener) {
        negativeButton.setVisibility(View.GONE);
        neutralButton.setVisibility(View.GONE);
        setPositiveButton(textRes, listener);
    }

    public void setButton(int textRes, OnClickListener listener) {
        setSingleButton(textRes, listener);
    }

    public void setButton(int textRes, OnClickListener listener, int style) {
        setSingleButton(textRes, listener);
        applyStyle(positiveButton, style);
    }

    public void setButton(int textRes, OnClickListener listener, boolean dismiss) {
        negativeButton.setVisibility(View.GONE);
        neutralButton.setVisibility(View.GONE);
        setPositiveButton(textRes, listener, dismiss);
    }

    public void setConfirmButton(int textRes, OnClickListener listener) {
        setPositiveButton(textRes, listener, STYLE_ACCENT);
    }

    public void setWarningButton(int textRes, OnClickListener listener) {
        setPositiveButton(textRes, listener, STYLE_WARNING);
    }

    public void setDangerButton(int textRes, OnClickListener listener) {
        setWarningButton(textRes, listener);
    }

    public void setLinkButton(int textRes, OnClickListener listener) {
        setNeutralButton(textRes, listener);
        applyStyle(neutralButton, 4);
    }

    public void setCancelButton(int textRes, OnClickListener listener) {
        setNegativeButton(textRes, listener);
    }

    public void setLeftButton(CharSequence text, OnClickListener listener) {
        setNegativeButton(text, listener);
    }

    public void setRightButton(CharSequence text, OnClickListener listener) {
        setPositiveButton(text, listener);
    }

    /**
     * Styles of the negative (left) and positive (right) buttons.
     */
    public void setButtonStyle(int negativeStyle, int positiveStyle) {
        applyStyle(negativeButton, negativeStyle);
        applyStyle(positiveButton, positiveStyle);
    }

    public void setButtonStyles(int negativeStyle, int positiveStyle) {
        setButtonStyle(negativeStyle, positiveStyle);
    }

    public void setButtonColors(int negativeStyle, int positiveStyle) {
        setButtonStyle(negativeStyle, positiveStyle);
    }

    public void setButtonMode(int negativeStyle, int positiveStyle) {
        setButtonStyle(negativeStyle, positiveStyle);
    }

    public void setStyle(int negativeStyle, int positiveStyle) {
        setButtonStyle(negativeStyle, positiveStyle);
    }

    public Button getPositiveButton() {
        return positiveButton;
    }

    public Button getConfirmButton() {
        return positiveButton;
    }

    public void configureButtons(int negativeStyle, int positiveStyle) {
        setButtonStyle(negativeStyle, positiveStyle);
    }

    public Button getNegativeButton() {
        return negativeButton;
    }

    public void setDismissCallback(DismissCallback callback) {
        this.dismissCallback = callback;
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        this.outerDismissListener = listener;
    }
}
