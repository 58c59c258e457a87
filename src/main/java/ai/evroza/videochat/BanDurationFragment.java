/*
 * Shows a bottom dialog with three pickers for days (0–29), hours (0–23) and minutes (0–59).
 * Confirm checks that at least one picker is above zero, then passes the three values to the
 * target fragment through onActivityResult with request code 10000 and closes. An all-zero choice
 * shows a snackbar and keeps the dialog open, and cancel just closes it. onCreateView builds and
 * labels the pickers, and onStart styles the window once the dialog exists.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dalveno.ui.TextColorNumberPicker;

public class BanDurationFragment extends DialogFragment implements View.OnClickListener {

    private TextColorNumberPicker dayPicker;
    private TextColorNumberPicker hourPicker;
    private TextColorNumberPicker minutePicker;
    private TextView cancelButton;
    private TextView confirmButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dk, container);
        initViews(view);

        // The cast requires the layout root to be a LinearLayout; the listeners set here are the
        // same ones initViews already attached.
        bindClickListeners((LinearLayout) view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();

        Context context = getDialog().getContext();
        // The title divider is looked up by resource name at runtime and may not exist, hence the
        // null check before recolouring it.
        int dividerId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = getDialog().findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(context.getResources().getColor(R.color.el));
        }

        if(window != null) {
            window.setBackgroundDrawableResource(R.color.el);
            // Full width and content height, anchored to the bottom, with the background dimmed to
            // half and a custom window animation.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM | Gravity.END);
            window.setDimAmount(0.5f);
            window.setWindowAnimations(R.style.o8);
        }
    }

    private void initViews(View view) {
        dayPicker = (TextColorNumberPicker) view.findViewById(R.id.ab4);
        hourPicker= (TextColorNumberPicker) view.findViewById(R.id.ab5);
        minutePicker = (TextColorNumberPicker) view.findViewById(R.id.ab6);
        cancelButton = (TextView)view.findViewById(R.id.ng);
        confirmButton = (TextView)view.findViewById(R.id.abk);

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // Each picker starts at 0, with labels built by buildDisplayValues from a singular and a
        // plural suffix string.
        setupPicker(dayPicker, 0, 0, 29, getString(R.string.a9w), getString(R.string.a9x));
        setupPicker(hourPicker, 0, 0, 23, getString(R.string.a9z), getString(R.string.a_0));
        setupPicker(minutePicker, 0, 0, 59, getString(R.string.a_1), getString(R.string.a_2));
    }

    private void bindClickListeners(LinearLayout parentView) {
        TextView confirmButton = (TextView) parentView.findViewById(R.id.abk);
        TextView cancelButton = (TextView) parentView.findViewById(R.id.ng);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Builds one label per value from min to max, appending the singular suffix for values below 2
     * and the plural suffix otherwise; for min 0, max 2 the result is 0+single, 1+single,
     * 2+plural. Returns null when min > max.
     */
    public String[] buildDisplayValues(int min, int max, String labelSingle, String labelPlural) {
        if(min > max) {
            return null;
        }
        int count = max - min + 1;
        String[] displayValues = new String[count];
        for(int i = 0; i < count; i++) {
            int value = min + i;
            if(value < 2) {
                displayValues[i] = value + labelSingle;
            }
            else {
                displayValues[i] = value + labelPlural;
            }
        }
        return(displayValues);
    }

    private void setupPicker(TextColorNumberPicker picker, int value, int min, int max, String labelSingle, String labelPlural) {
        // The label array has max - min + 1 entries, which matches the range set on the next two
        // lines, so each value has exactly one label.
        picker.setDisplayedValues(buildDisplayValues(min, max, labelSingle, labelPlural));
        picker.setMaxValue(max);
        picker.setMinValue(min);
        picker.setValue(value);
        picker.setNumberPickerDividerColor(picker);
        // Blocking focus for the picker's children keeps its inner text field from taking focus,
        // so values change only by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Returns true when any of day, hour or minute is non-zero; for example 0 days, 0 hours, 5
     * minutes passes, while 0/0/0 shows the snackbar and returns false.
     */
    public boolean validateDuration() {
        int day = dayPicker.getValue();
        int hour = hourPicker.getValue();
        int min = minutePicker.getValue();

        if(day > 0 || hour > 0 || min > 0) {
            return(true);
        }
        else {
            SnackbarUtils.showSnackbar(getView()
                    , getString(R.string.a_5), -1);
            return(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.abk:
                // validate duration
                if(validateDuration()) {
                    // The result is sent only after validation passes; an invalid choice falls
                    // through to return with the dialog still open.
                    sendResult();
                    dismiss();
                }
                return;
            case R.id.ng:
                dismiss();
                return;

        }
    }

    protected void sendResult() {
        // With no target fragment the result is dropped silently, though onClick still dismisses
        // the dialog.
        if(getTargetFragment() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("banned_day", dayPicker.getValue());
        intent.putExtra("banned_hour", hourPicker.getValue());
        intent.putExtra("banned_minute", minutePicker.getValue());
        // Calls the target's onActivityResult directly with request code 10000 and RESULT_OK; the
        // extras carry the three picker values as ints.
        getTargetFragment().onActivityResult(10000, Activity.RESULT_OK, intent);
    }

}
