package com.dalveno.ui;

import ai.evroza.videochat.R;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

/**
 * NumberPicker whose value text and selection divider use the app's accent colour.
 */
public class TextColorNumberPicker extends NumberPicker {

    public TextColorNumberPicker(Context context) {
        super(context);
    }

    public TextColorNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof EditText) {
            ((EditText) child).setTextColor(getResources().getColor(R.color.f9));
        }
    }

    /**
     * The divider drawable is a private field of NumberPicker; a platform without it keeps its own.
     */
    public void setNumberPickerDividerColor(NumberPicker picker) {
        try {
            Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
            field.setAccessible(true);
            field.set(picker, new ColorDrawable(getResources().getColor(R.color.f9)));
            picker.invalidate();
        } catch (Exception ignored) {
        }
    }
}
