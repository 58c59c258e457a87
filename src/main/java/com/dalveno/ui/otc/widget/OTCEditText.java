/*
 * Labeled input field that switches between a display row and an EditText. In display mode a
 * TextView shows the current value between optional front and behind symbols, or a hint in another
 * color when the value is empty. Tapping the row, its icon or the root view, or focusing the
 * EditText, switches to edit mode: the shown text is copied into the EditText, the cursor moves to
 * the end and the soft keyboard is requested. Losing focus switches back and redraws the display.
 * editTextStr is the shared value, kept in step with the EditText by the TextWatcher callbacks and
 * reported to an optional listener.
 */
package com.dalveno.ui.otc.widget;

import ai.evroza.videochat.AttributeResources;
import ai.evroza.videochat.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OTCEditText extends LinearLayout implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener{

    // 支持编辑模式切换
    // 支持带icon的编辑模式
    private Context context;

    private TextView titleView;
    private EditText editText;
    private View rootView;

    private TextView displayText;
    private ImageView iconView;
    private TextView frontSymbolView;
    private TextView behindSymbolView;

    private LinearLayout editContainer;
    private ImageView rightIconView;

    /**
     * Optional; while null, typing does not update displayText until the next refreshDisplay.
     */
    private OnTextChangedListener textChangedListener;

    private String titleStr;
    private String editTextStr;
    private String hintStr;
    private String frontSymbol;
    private String behindSymbol;
    private int inputType;

    /**
     * True while displayText holds hintStr rather than the value; decides whether edit mode copies
     * it as text or as hint.
     */
    private boolean showingHint;
    /**
     * Boxed flag from the styled attribute, default true; when false, setEditMode(true) falls
     * through to display mode.
     */
    private Boolean editable;

    public OTCEditText(Context context) {
        this(context, null);
    }

    public OTCEditText(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public OTCEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        // Attributes are read by index into the styleable array; by default the input type is 0
        // and the field is editable.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttributeResources.Styleable.OTCEditText);
        titleStr = typedArray.getString(6);
        editTextStr = typedArray.getString(2);
        hintStr = typedArray.getString(1);
        frontSymbol = typedArray.getString(4);
        behindSymbol = typedArray.getString(0);
        editable = typedArray.getBoolean(3, true);
        inputType = typedArray.getInt(5, 0);
        typedArray.recycle();

        initViews();
    }

    private void initViews() {
        // Inflates into this layout itself; the child lookups below rely on that layout's ids.
        rootView = inflate(getContext(), R.layout.ry, this);
        rootView.setOnClickListener(this);
        titleView = (TextView) rootView.findViewById(R.id.at0);
        editText = (EditText) rootView.findViewById(R.id.w2);
        editText.setVisibility(GONE);
        editContainer = (LinearLayout) rootView.findViewById(R.id.a6x);
        editContainer.setOnClickListener(this);
        displayText = (TextView) rootView.findViewById(R.id.am1);
        iconView = (ImageView) rootView.findViewById(R.id.a3o);
        frontSymbolView = (TextView) rootView.findViewById(R.id.aqr);
        behindSymbolView = (TextView) rootView.findViewById(R.id.apo);
        rightIconView = (ImageView) rootView.findViewById(R.id.a3t);

        if (!TextUtils.isEmpty(frontSymbol)) {
            frontSymbolView.setText(frontSymbol);
        }
        if (!TextUtils.isEmpty(behindSymbol)) {
            behindSymbolView.setText(behindSymbol);
        }
        titleView.setText(titleStr);
        editText.setText(editTextStr);

        iconView.setOnClickListener(this);
        editText.addTextChangedListener(this);
        editText.setOnFocusChangeListener(this);

        // 0 selects multi-line text and 1 decimal numbers; any other value keeps the EditText's
        // default input type.
        if (inputType == 0) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else if (inputType == 1) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        // Builds the display first so showingHint is set before setEditMode(false) hides the
        // EditText.
        refreshDisplay();
        setEditMode(false);
    }

    private void setEditMode(boolean editOrDisplayMode) {
        if (editOrDisplayMode && editable) {
            String text = displayText.getText().toString();
            // When the hint is shown, it becomes the EditText hint, so the field stays empty
            // instead of holding the hint text.
            if (!showingHint) {
                editText.setText(text);
            } else {
                editText.setHint(text);
            }
            editText.setVisibility(VISIBLE);
            editContainer.setVisibility(GONE);
            editText.requestFocus();
            // The cursor goes to 0 first, then to the end when there is text; after typing 12.5 it
            // sits at index 4.
            editText.setSelection(0);

            String edit = editText.getText().toString();
            if (!TextUtils.isEmpty(edit) && edit.length() > 0) {
                editText.setSelection(edit.length());
            }
            showSoftKeyboard(editText);
        } else {
            editText.setVisibility(GONE);
            editContainer.setVisibility(VISIBLE);
            refreshDisplay();
        }
    }

    private void showSoftKeyboard(View editText) {

        InputMethodManager inputMethodManager = (InputMethodManager) editText.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != inputMethodManager) {
            inputMethodManager.showSoftInput(editText, 1);
        }
    }

    private void refreshDisplay() {
        // Shows the value unless it is empty and a hint exists; with both empty or null the value
        // branch runs, showing empty text plus the symbols. Example: value "" and hint "Price"
        // shows Price in the hint color with both symbols hidden.
        if (!TextUtils.isEmpty(editTextStr)
                || TextUtils.isEmpty(hintStr)) {
            displayText.setText(editTextStr);
            displayText.setTextColor(context.getResources().getColor(R.color.kj));
            showingHint = false;
            frontSymbolView.setVisibility(VISIBLE);
            behindSymbolView.setVisibility(VISIBLE);
        } else {
            displayText.setText(hintStr);
            displayText.setTextColor(context.getResources().getColor(R.color.km));
            showingHint = true;
            frontSymbolView.setVisibility(GONE);
            behindSymbolView.setVisibility(GONE);
        }
    }

    public interface OnTextChangedListener {

         void onTextChanged2(OTCEditText editText, String text);
    }

    public void setTitleStr(String titleStr) {
        this.titleStr = titleStr;
        titleView.setText(this.titleStr);
    }

    public void setFrontSymbol(String frontSymbol) {
        this.frontSymbol = frontSymbol;
        frontSymbolView.setText(this.frontSymbol);
    }

    public void setBehindSymbol(String behindSymbol) {
        this.behindSymbol = behindSymbol;
        behindSymbolView.setText(this.behindSymbol);
    }

    /**
     * Setting the EditText text fires the TextWatcher callbacks, so editTextStr is synced again
     * and a registered listener is notified before the display refresh.
     */
    public void setEditTextStr(String editTextStr) {
        this.editTextStr = editTextStr;
        editText.setText(this.editTextStr);
        refreshDisplay();
    }

    public void setTitleRifgtIcon(int resId) {
        rightIconView.setImageResource(resId);
    }

    /**
     * Wraps the given listener so it is called with the clicked right icon view.
     */
    public void setTitleRifgtIconClickListener(final View.OnClickListener listener) {
        rightIconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        this.textChangedListener = listener;
    }

    public String getEditTextStr() {
        return this.editTextStr;
    }

    @Override
    public void onClick(View v) {
        // Only the display container, the icon and the root switch to edit mode; any other view is
        // ignored.
        if (v == editContainer || v == iconView || v == rootView) {
            setEditMode(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (this.textChangedListener != null) {
            // Mirrors each edit into the display text and passes the new value to the listener.
            editTextStr = editText.getText().toString();
            String text = editTextStr;
            displayText.setText(editTextStr);
            textChangedListener.onTextChanged2(this, text);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs whether or not a listener is set, so getEditTextStr returns the latest typed text.
        editTextStr = editText.getText().toString();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus enters edit mode; losing it returns to display mode and redraws the value
        // or hint.
        if (hasFocus) {
            setEditMode(true);
            editText.setTextIsSelectable(true);
        } else {
            setEditMode(false);
        }
    }

    /**
     * Replaces this view's own click handling on the root and the container, so taps there no
     * longer enter edit mode; the icon still does.
     */
    public void setOnEditClickListener(OnClickListener listener) {

        this.rootView.setOnClickListener(listener);
        editContainer.setOnClickListener(listener);
    }
}
