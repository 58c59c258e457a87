/*
 * Shows text in an inner TextView capped at a configurable number of lines, with a second TextView
 * acting as a toggle between the capped and the full view. Both setText and a toggle click set
 * textChanged. The next onLayout consumes that flag and posts a task to the main thread. The task
 * reads the laid-out line count and sets the max lines, the toggle's visibility and the toggle's
 * label from expandState: 2 is capped, 1 is full, and 0 means the text fits, so the toggle is
 * hidden.
 */
package com.dalveno.ui.contract.widget;

import ai.evroza.videochat.AttributeResources;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ThreadDispatcher;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CollapsibleTextView extends LinearLayout implements View.OnClickListener {
	private Context context;
	private View rootView;
	private TextView contentView, toggleView;
	/**
	 * Starts collapsed. Once a layout finds the text fits, the state becomes 0 until the next
	 * setText, which sets it back to collapsed; an expanded or collapsed choice is kept.
	 */
	private int expandState = 2;
	/**
	 * Cleared by the first onLayout after a change, so the line-count check runs once per setText
	 * or click rather than on every layout pass.
	 */
	private boolean textChanged;

	private int maxLineCount = 3;

	public CollapsibleTextView(final Context context) {
		this(context, null);
	}

	public CollapsibleTextView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CollapsibleTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		TypedArray typedArray = context.obtainStyledAttributes(attrs, AttributeResources.Styleable.CollapsibleTextView);
		// The limit comes from index 0 of the styleable and is 3 when the attribute is absent.
		maxLineCount = typedArray.getInteger(0, 3);
		typedArray.recycle();
		initViews();
	}

	private void initViews() {
		// The layout is inflated with this view as its parent, so rootView refers to this view.
		rootView = inflate(getContext(), R.layout.rx, this);
		contentView = (TextView) rootView.findViewById(R.id.aqe);
		toggleView = (TextView) rootView.findViewById(R.id.arg);
		toggleView.setOnClickListener(this);
	}

	public final void setText(final CharSequence text) {
		textChanged = true;
		if (expandState == 0) {
			expandState = 2;
		}
		contentView.setText(text);
	}

	@Override
	public void onClick(final View v) {
		textChanged = true;
		// Only states 1 and 2 toggle. In state 0 the toggle is hidden, and a click only sets
		// textChanged without requesting a layout.
		if (expandState == 2) {
			expandState = 1;
			requestLayout();
		} else if (expandState == 1) {
			expandState = 2;
			requestLayout();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (textChanged) {
			textChanged = false;
			// Posted rather than run inline so that getLineCount reflects the finished layout.
			// Because textChanged is already false, a later layout pass caused by setMaxLines does
			// not post again.
			ThreadDispatcher.postToMain(new Runnable() {
				@Override
				public void run() {
					if (null == contentView || null == toggleView) {
						return;
					}
					if (contentView.getLineCount() <= maxLineCount) {
						expandState = 0;
						contentView.setMaxLines(Integer.MAX_VALUE);
						toggleView.setVisibility(GONE);
					} else {
						switch (expandState) {
							case 1:
								contentView.setMaxLines(Integer.MAX_VALUE);
								toggleView.setVisibility(VISIBLE);
								toggleView.setText(context.getString(R.string.y5));
								break;
							case 2:
								contentView.setMaxLines(maxLineCount);
								toggleView.setVisibility(VISIBLE);
								toggleView.setText(context.getString(R.string.y7));
								break;
							default:
								expandState = 0;
								contentView.setMaxLines(Integer.MAX_VALUE);
								toggleView.setVisibility(GONE);
								break;
						}
					}
				}
			});
		}
	}

	public int getMaxLineCount() {
		return maxLineCount;
	}

	/**
	 * Takes effect only when a later setText or click sets textChanged and a layout follows.
	 */
	public void setMaxLineCount(int maxLineCount) {
		this.maxLineCount = maxLineCount;
	}
}
