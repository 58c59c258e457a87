/*
 * A horizontal LinearLayout row that builds its children in code once XML inflation finishes: an
 * optional left icon, an optional title, then the main field, optionally with an end icon. The
 * main field is an editable bottom-line edit text or a read-only bottom-line text view. Styling
 * comes from styled attributes read in the two-argument constructor. Focus changes on the inner
 * field swap the icon between its normal and focused resources and recolour the title underline.
 * They are then forwarded to a listener stored by the overridden setOnFocusChangeListener.
 * Accessors delegate to the inner field, so they need onFinishInflate to have run first.
 */
package com.dalveno.ui.account;

import ai.evroza.videochat.AttributeResources;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ScreenUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.material.YcBottomLineEditText;
import com.dalveno.cmp.material.YcBottomLineTextView;

public class LoginEditView extends LinearLayout {

    private Context context;
    private int iconResId;
    private int iconFocusResId;
    private float textSize;
    private int textColor;
    /**
     * Overwritten by getString(6) when attributes are read, which may yield null. The later
     * isEmpty check covers both null and "".
     */
    private String hint = "";
    private int hintColor;
    private boolean hasEndIcon = false;
    private boolean password = false;
    private boolean editable = true;
    private boolean numeric = false;
    private boolean hideIcon = false;
    private boolean hasTitle = false;
    private TextView titleView = null;

    private ImageView iconView;
    private TextView editView;
    private int titleColor;
    private float titleSize;
    private int focusedLineColor;

    /**
     * Receives the inner field's focus events after the internal handling below. It is set through
     * the overridden setOnFocusChangeListener.
     */
    View.OnFocusChangeListener externalFocusListener;
    /**
     * Attached to editView at the end of onFinishInflate. iconView is null when hideIcon is set,
     * and titleView is null unless hasTitle is set, hence the checks.
     */
    View.OnFocusChangeListener internalFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (null != iconView) {
                    iconView.setImageResource(iconFocusResId);
                }
                if (titleView != null) {
                    applyBottomLineColor(titleView, focusedLineColor);
                }
            } else {
                if (null != iconView) {
                    iconView.setImageResource(iconResId);
                }
                if (titleView != null) {
                    applyBottomLineColor(titleView, getColorValue(R.color.mb));
                }
            }

            // Redraws the row after the icon and underline colour change.
            LoginEditView.this.invalidate();

            if (externalFocusListener != null) {
                externalFocusListener.onFocusChange(v, hasFocus);
            }
        }
    };

    /**
     * Reads no attributes: icon ids, text size and colours stay 0, the hint stays "", and the
     * field is editable.
     */
    public LoginEditView(Context context) {
        super(context);
        this.context = context;
    }

    public LoginEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        // Indices 0 to 14 address entries of the styleable array in its declared order. Each read
        // supplies a default used when the attribute is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttributeResources.Styleable.logineditview);
        iconResId = typedArray.getResourceId(9, 0);
        iconFocusResId = typedArray.getResourceId(8, 0);
        textSize = typedArray.getDimension(1, getDimensionValue(R.dimen.l7));
        textColor = typedArray.getColor(3, getColorValue(R.color.eu));
        hint = typedArray.getString(6);
        hintColor = typedArray.getColor(7, getColorValue(R.color.fy));
        hasEndIcon = typedArray.getBoolean(12, false);
        password = typedArray.getBoolean(10, false);
        numeric = typedArray.getBoolean(11, false);
        editable = typedArray.getBoolean(2, true);
        hideIcon = typedArray.getBoolean(4, false);
        hasTitle = typedArray.getBoolean(5, false);
        // Title size and colour are read only when a title is requested. Otherwise they stay 0,
        // and no title view is built to use them.
        if (hasTitle) {
            titleSize = typedArray.getDimension(14, getDimensionValue(R.dimen.l7));
            titleColor = typedArray.getColor(13, getColorValue(R.color.eu));
        }
        focusedLineColor = typedArray.getColor(0, getColorValue(R.color.f9));
        // Recycled only after every read, since the TypedArray must not be used afterwards.
        typedArray.recycle();
    }

    private int getColorValue(int color) {
        return getContext().getResources().getColor(color);
    }

    private float getDimensionValue(int dimensionResID) {
        return getContext().getResources().getDimension(dimensionResID);
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children are added left to right in this order: icon, title, field.
        setOrientation(HORIZONTAL);

        LayoutParams params;
        // hideIcon suppresses both the left icon and all end-icon handling below.
        if (!hideIcon) {
            // left icon
            iconView = new ImageView(context);
            int dimension = ScreenUtils.dpToPx(24);
            params = new LayoutParams(dimension, dimension);
            params.rightMargin = ScreenUtils.dpToPx(32);
            params.gravity = Gravity.CENTER_VERTICAL;
            iconView.setLayoutParams(params);
            // The image is set only for a non-zero resource, but the view is added either way and
            // still takes 24dp plus a 32dp right margin.
            if (0 != iconResId) {
                iconView.setVisibility(VISIBLE);
                iconView.setImageResource(iconResId);
            }
            addView(iconView);
        }

        if (hasTitle) {
            titleView = new YcBottomLineTextView(context);
            titleView.setSingleLine(true);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            titleView.setTextColor(titleColor);
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            params.rightMargin = ScreenUtils.dpToPx(10);
            titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            titleView.setLayoutParams(params);
            addView(titleView);
        }
        // middle editText
        if (editable) {
            // Inflated with a null parent, so the root's XML layout params are dropped; params are
            // set explicitly further down.
            YcBottomLineEditText bottomLineEditText = (YcBottomLineEditText) LayoutInflater.from(context).inflate(R.layout.ie, null);
            // The underline uses focusedLineColor when focused and R.color.mb otherwise, the same
            // normal colour the title uses.
            bottomLineEditText.setLineColors(focusedLineColor, getColorValue(R.color.mb));
            editView = bottomLineEditText;
        } else {
            editView = new YcBottomLineTextView(context);
        }
        if (!hideIcon) {
            editView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        } else {
            editView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        editView.setSingleLine(true);
        // A fully transparent background removes the default field background.
        editView.setBackgroundColor(Color.parseColor("#00000000"));
        editView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        editView.setTextColor(textColor);
        if (!TextUtils.isEmpty(hint)) {
            editView.setHint(hint);
            editView.setHintTextColor(hintColor);
        }
        if (password) {
            editView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        if (numeric) {
            // Phone input type allows digits plus phone symbols, not only plain numbers.
            editView.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        // A read-only field cannot take focus, so the internal focus listener never fires for it.
        if (!editable) {
            editView.setFocusable(false);
            editView.setFocusableInTouchMode(false);
        }
        // MATCH_PARENT width lets the field fill the space left after the icon and title.
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        editView.setLayoutParams(params);
        addView(editView);

        // end icon
        if (!hideIcon) {
            if (hasEndIcon) {
                // The end icon is bounded to a 24dp square and placed as the right compound
                // drawable. Without hasEndIcon, compound drawables are cleared.
                int dimension = ScreenUtils.dpToPx(24);
                Drawable endIconDrawable = getResources().getDrawable(R.drawable.ab1);
                endIconDrawable.setBounds(0, 0, dimension, dimension);
                editView.setCompoundDrawables(null, null, endIconDrawable, null);
            } else {
                editView.setCompoundDrawables(null, null, null, null);
            }
        }

        editView.setOnFocusChangeListener(internalFocusListener);
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        // Only stored, not passed to super, so the row itself registers no focus listener. Events
        // reach this listener solely through internalFocusListener.
        this.externalFocusListener = listener;
    }

    /**
     * Like the accessors below, this needs editView, which is only created in onFinishInflate.
     */
    public CharSequence getEditText() {
        return editView.getText();
    }

    public void setEditTextColor(int color) {
        editView.setTextColor(color);
    }

    public void setEditText(String text) {
        editView.setText(text);
    }

    public void addTextWatcher(TextWatcher textWatcher) {
        editView.addTextChangedListener(textWatcher);
    }

    public TextView getEditTextView() {
        return editView;
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editView.setOnEditorActionListener(listener);
    }

    public void setTitleText(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Needs hasTitle, since titleView is created only then.
     */
    public void setTitleTextOnClickListener(OnClickListener onClickListener) {
        titleView.setOnClickListener(onClickListener);
    }

    /**
     * Touches the row handles colour the line focused on down and normal on up or cancel.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
            applyBottomLineColor(editView, getColorValue(R.color.mb));
            break;

        case MotionEvent.ACTION_DOWN:
            applyBottomLineColor(editView, focusedLineColor);
            break;

        case MotionEvent.ACTION_CANCEL:
            applyBottomLineColor(editView, getColorValue(R.color.mb));
            break;

        default:
            break;
        }
        // If default handling declines ACTION_DOWN, the rest of the gesture is not delivered here.
        // The line is therefore reset to the normal colour at once instead of waiting for UP or
        // CANCEL.
        boolean handled = super.onTouchEvent(event);
        if (!handled && event.getAction() == MotionEvent.ACTION_DOWN) {
            applyBottomLineColor(editView, getColorValue(R.color.mb));
        }
        return handled;
    }

    /**
     * The colour argument is applied only to a YcBottomLineTextView. A YcBottomLineEditText
     * instead has its focused and normal line colour pair set again.
     */
    private void applyBottomLineColor(TextView textView, int color) {
        if (textView != null) {
            if (textView instanceof YcBottomLineTextView) {
                ((YcBottomLineTextView) textView).setBottomLineColor(color);
            } else if (textView instanceof YcBottomLineEditText) {
                ((YcBottomLineEditText) textView).setLineColors(focusedLineColor, getColorValue(R.color.mb));
            }
        }
    }

}
