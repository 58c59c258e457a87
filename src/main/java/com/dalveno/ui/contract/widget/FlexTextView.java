/*
 * A TextView that switches between a collapsed line limit and unlimited lines and ellipsizes at
 * the end. The collapsed limit comes from styleable index 0 and defaults to 3. setFlexStatus(true)
 * applies unlimited lines and false applies the collapsed limit; getFlexStatus reports the last
 * choice.
 */
package com.dalveno.ui.contract.widget;

import ai.evroza.videochat.AttributeResources;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

public class FlexTextView extends AppCompatTextView {
	private int collapsedLines = 3;
	private int expandedLines = Integer.MAX_VALUE;
	/**
	 * Starts true, but the constructor never applies either limit, so until setFlexStatus is first
	 * called the view keeps its styled max lines.
	 */
	private boolean flexStatus = true;

	public FlexTextView(final Context context) {
		this(context, null);
	}

	public FlexTextView(final Context context, final AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public FlexTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, AttributeResources.Styleable.FlexTextView);
		collapsedLines = typedArray.getInt(0, 3);
		typedArray.recycle();
		setEllipsize(TextUtils.TruncateAt.END);

	}

	/**
	 * The limit is applied before the flag is recorded, so getFlexStatus reports the mode last
	 * passed in.
	 */
	public void setFlexStatus(final boolean enabledMode) {
		if (enabledMode) {
			setMaxLines(expandedLines);
		} else {
			setMaxLines(collapsedLines);
		}
		flexStatus = enabledMode;
	}

	@Override
	public int getMaxLines() {
		return super.getMaxLines();
	}

	public boolean getFlexStatus() {
		return flexStatus;
	}
}
