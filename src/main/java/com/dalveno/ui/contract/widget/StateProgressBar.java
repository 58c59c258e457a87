/*
 * Draws a horizontal step indicator: one circle per state joined by a base line, with optional
 * time labels above, state labels below, and one note under a chosen state. The first curState
 * circles, and the line up to the current circle, are drawn again in the active color. setStates
 * fixes stateCount, preferredHeight and the labels; setTimes and setStatesComplete add extra label
 * sets; setCurState swaps completed labels in for earlier steps. updateOffsets recomputes the
 * shared geometry (stepSpacing, startOffset, endOffset) on size changes and when states or times
 * change. Every draw method places step i at x = circleRadius + i*(2*circleRadius + stepSpacing) +
 * startOffset.
 */
package com.dalveno.ui.contract.widget;

import ai.evroza.videochat.AttributeResources;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StateProgressBar extends View {

	private Paint donePaint, activePaint;
	private TextPaint statePaint, notePaint, timePaint;
	/* 设置颜色 */
	private int completedColor = Color.BLUE;
	private int activeColor = Color.RED;
	private int stateTextColor = Color.GRAY;
	private int noteColor = Color.GRAY;
	private int noteTextSize = 30;
	private int noteSpacing = 30;
	private int timeColor = Color.GRAY;
	private int timeTextSize = 0;
	private int timeSpacing = 30;
	private int stateTextSize = 30;
	private int stateSpacing = 0;
	/* 设置测量界面数据的基本类 */
	private int stateCount = 4; // 总共有多少状态
	private float viewWidth; // 控件宽度
	private float stepSpacing = 0; // 状态之间的间距
	private float lineWidth = 8; // 状态之间线的粗细
	private float circleRadius = 15;
	/**
	 * The labels actually drawn: a copy of defaultStates whose leading entries setCurState
	 * replaces from completeStates.
	 */
	private List<String> states = new ArrayList<>();
	private List<String> defaultStates = new ArrayList<>();
	private List<String> completeStates = new ArrayList<>();
	private List<String> timeTexts = new ArrayList<>();
	private float startOffset = 0f;
	private float endOffset = 0f;

	/* 设置界面数据的基本类 */
	private int curState = 1;
	private float progressScale = 1;
	private int preferredHeight = 200;
	private int notePosition = 0;
	private String noteText = "";

	public StateProgressBar(final Context context) {
		this(context, null);
	}

	public StateProgressBar(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StateProgressBar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, AttributeResources.Styleable.StateProgressBar);
		completedColor = typedArray.getColor(1, Color.BLUE);
		activeColor = typedArray.getColor(2, Color.RED);
		stateTextColor = typedArray.getColor(9, Color.GRAY);
		stateTextSize = typedArray.getDimensionPixelSize(10, 30);
		stateSpacing = typedArray.getDimensionPixelSize(5, 30);
		// Sizes are read as pixels, so the fallbacks 15 and 8 are raw pixel values.
		circleRadius = typedArray.getDimensionPixelSize(4, 15);
		lineWidth = typedArray.getDimensionPixelSize(3, 8);
		noteColor = typedArray.getColor(7, Color.GRAY);
		noteTextSize = typedArray.getDimensionPixelSize(8, 30);
		noteSpacing = typedArray.getDimensionPixelSize(0, 30);
		timeTextSize = typedArray.getDimensionPixelSize(12, 0);
		timeColor = typedArray.getColor(11, Color.GRAY);
		timeSpacing = typedArray.getDimensionPixelSize(6, 0);
		typedArray.recycle();
		initPaints();
	}

	private void initPaints() {
		// 初始化默认画笔
		donePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		donePaint.setStyle(Paint.Style.FILL);
		donePaint.setColor(completedColor);
		donePaint.setStrokeWidth(lineWidth);

		activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		activePaint.setStyle(Paint.Style.FILL);
		activePaint.setColor(activeColor);
		activePaint.setStrokeWidth(lineWidth);

		statePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		statePaint.setTextAlign(Paint.Align.LEFT);
		statePaint.setColor(stateTextColor);
		statePaint.setTextSize(stateTextSize);

		notePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		notePaint.setTextAlign(Paint.Align.LEFT);
		notePaint.setColor(noteColor);
		notePaint.setTextSize(noteTextSize);

		timePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		timePaint.setTextAlign(Paint.Align.LEFT);
		timePaint.setColor(timeColor);
		timePaint.setTextSize(timeTextSize);

		// Stacks the circle diameter, the three text sizes, their spacings and 10 px. With radius
		// 15, stateSpacing 30, note 30+30, time 0+0 and state text 30, the height is
		// 30+30+60+0+30+10 = 160.
		preferredHeight = (int) (circleRadius * 2 + stateSpacing + noteTextSize + noteSpacing + timeTextSize + timeSpacing + stateTextSize + 10);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		// An AT_MOST width always becomes 400 px. The height is the given size only when the width
		// alone is AT_MOST; in every other case, including an exact height, it is preferredHeight.
		if (wSpecMode == MeasureSpec.AT_MOST && hSpecMode == MeasureSpec.AT_MOST) {
			setMeasuredDimension(400, preferredHeight);
		} else if (wSpecMode == MeasureSpec.AT_MOST) {
			setMeasuredDimension(400, hSpecSize);
		} else if (hSpecMode == MeasureSpec.AT_MOST) {
			setMeasuredDimension(wSpecSize, preferredHeight);
		} else {
			setMeasuredDimension(wSpecSize, preferredHeight);
		}
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		updateOffsets();
	}

	private void updateOffsets() {
		// With no states the offsets keep their previous values, and only stepSpacing is
		// recomputed.
		if (states.size() > 0) {
			float headStateOffset = states.size() > 0 ? statePaint.measureText(states.get(0)) / 2 - circleRadius : 0f;
			float headTimeOffset = timeTexts.size() > 0 ? timePaint.measureText(timeTexts.get(0)) / 2 - circleRadius : 0f;
			float headStateCompleteOffset = completeStates.size() > 0 ? statePaint.measureText(completeStates.get(0)) / 2 - circleRadius : 0f;
			// How far the widest first label overhangs its circle on the left: half the label
			// width minus the radius, taken over the state, time and completed labels and clamped
			// to 0. For example, a 100 px label with radius 15 shifts every step right by 35 px.
			startOffset = Math.max(headStateOffset, Math.max(headTimeOffset, headStateCompleteOffset));
			endOffset = states.size() == stateCount ? statePaint.measureText(states.get(stateCount - 1)) / 2 - circleRadius : 0f;
			startOffset = startOffset > 0 ? startOffset : 0;
			endOffset = endOffset > 0 ? endOffset : 0;
		}
		// Width left after all circle diameters and both offsets, divided among the gaps. With
		// width 400, 4 states, radius 15 and no offsets, this is (400 - 120) / 3 ≈ 93.3.
		stepSpacing = (viewWidth - circleRadius * 2 * stateCount - startOffset - endOffset) / (stateCount - 1);
	}

	/* 设置当前状态 */
	public void setCurState(final int curState) {
		// Stored before the range checks, so an out-of-range value still reaches drawProgressLine,
		// which then draws nothing.
		this.curState = curState;
		if (curState > stateCount) {
			return;
		}
		if (curState < 0) {
			return;
		}
		// The loop runs up to and including this index, so every state before the current one gets
		// its completed label. For example, curState 3 replaces indices 0 and 1, while curState 1
		// gives -1 and replaces none.
		int completedStateCounts = curState - 2;
		states.clear();
		states.addAll(defaultStates);
		if (completedStateCounts >= 0 && completeStates.size() >= completedStateCounts && states.size() >= completedStateCounts) {
			for (int i = 0; i <= completedStateCounts; i++) {
				if (states.size() > i && completeStates.size() > i) {
					states.set(i, completeStates.get(i));
				}
			}
		}
		invalidate();
	}

	/**
	 * 展示提示文本
	 */
	public void setNote(final int position, final String note) {
		// Positions are 1-based and limited to 2 through stateCount-1; drawStateTexts matches them
		// against i+1.
		if (position <= 1 || position >= stateCount) {
			return;
		}
		if (TextUtils.isEmpty(note)) {
			return;
		}
		this.notePosition = position;
		this.noteText = note;
		invalidate();
	}

	/**
	 * 清空提示文本
	 */
	public void clearNote() {
		this.notePosition = 0;
		this.noteText = "";
		invalidate();

	}

	/* 设置状态默认文本 */
	public void setStates(final String... states) {
		if (states == null) {
			return;
		}
		this.states.clear();
		this.defaultStates.clear();
		this.states.addAll(Arrays.asList(states));
		this.defaultStates.addAll(Arrays.asList(states));
		// Must run before updateOffsets, since stepSpacing divides by the stateCount that
		// updateHeight sets.
		updateHeight();
		updateOffsets();
		invalidate();
	}

	/* 设置状态默认文本 */
	public void setStates(final int... states) {
		if (states == null) {
			return;
		}
		String[] stateStrings = new String[states.length];
		for (int i = 0; i < states.length; i++) {
			// Each int is used as a string resource id.
			stateStrings[i] = getContext().getString(states[i]);
		}
		setStates(stateStrings);
	}

	/* 设置时间文本 */
	public void setTimes(final int... times) {
		if (times == null) {
			return;
		}
		String[] timeStrings = new String[times.length];
		for (int i = 0; i < times.length; i++) {
			timeStrings[i] = getContext().getString(times[i]);
		}
		setTimes(timeStrings);
	}

	/* 设置时间文本 */
	public void setTimes(final String... times) {
		if (times == null) {
			return;
		}
		this.timeTexts.clear();
		this.timeTexts.addAll(Arrays.asList(times));
		updateHeight();
		updateOffsets();
		invalidate();
	}

	/* 设置状态完成时的文本 */
	public void setStatesComplete(final int... stateStrings) {
		if (stateStrings == null) {
			return;
		}
		String[] states = new String[stateStrings.length];
		for (int i = 0; i < stateStrings.length; i++) {
			states[i] = getContext().getString(stateStrings[i]);
		}
		setStatesComplete(states);
	}

	public void setStatesComplete(final String... stateStrings) {
		if (stateStrings == null) {
			return;
		}
		// Neither redraws nor recomputes offsets. The new labels appear at the next setCurState
		// and affect startOffset at the next updateOffsets.
		this.completeStates.clear();
		this.completeStates.addAll(Arrays.asList(stateStrings));
	}

	private void updateHeight() {
		// stateCount follows the number of state labels; the number of time labels is not checked
		// against it.
		stateCount = states.size();
		preferredHeight = (int) (circleRadius * 2 + stateSpacing + noteTextSize + noteSpacing + timeTextSize + timeSpacing + stateTextSize + 10);
	}

	private void drawStateTexts(final Canvas canvas) {
		if (states.size() <= 0) {
			return;
		}
		// Height reserved above the circles for time labels. It is 0 only when the time text size
		// is 0 and there are no time labels; otherwise it is timeSpacing + timeTextSize + 5.
		float timeHeight = timeTextSize == 0 && timeTexts.size() <= 0 ? 0 : timeSpacing + timeTextSize + 5;
		for (int i = 0; i < stateCount; i++) {
			float cx = circleRadius + i * (circleRadius * 2 + stepSpacing) + startOffset;
			float cy = (circleRadius + timeHeight);
			String drawText = states.get(i);
			float textWidth = statePaint.measureText(drawText);
			float textLeft = cx - textWidth / 2;
			// The baseline sits below the circle and stateSpacing, offset by the font's top so the
			// glyph tops start there.
			float textTop = (circleRadius * 2 + stateSpacing + Math.abs(statePaint.getFontMetrics().top));

			statePaint.clearShadowLayer();
			canvas.drawText(drawText, (int) textLeft, textTop + timeHeight, statePaint);

			if (i + 1 == notePosition) {
				float noteWidth = notePaint.measureText(noteText);
				float noteLeft = cx - noteWidth / 2;
				// The note baseline sits below one full state-text line plus noteSpacing, raised
				// by 10 px.
				float noteTop = (circleRadius * 2 + stateSpacing + noteSpacing + Math.abs(statePaint.getFontMetrics().descent - statePaint.getFontMetrics().ascent) + Math.abs(notePaint.getFontMetrics().top)) - 10;
				notePaint.clearShadowLayer();
				canvas.drawText(noteText, (int) noteLeft, noteTop + timeHeight, notePaint);
			}

			// Time labels are drawn at the top edge, and the last state never gets one even if a
			// label exists for it.
			if (timeTexts.size() > i && i < stateCount - 1) {
				String timeText = timeTexts.get(i);
				float timeWidth = timePaint.measureText(timeText);
				float timeLeft = cx - timeWidth / 2;
				float timeTop = Math.abs(timePaint.getFontMetrics().top);
				canvas.drawText(timeText, (int) timeLeft, timeTop, timePaint);
			}
		}
	}

	private void drawCircles(final Canvas canvas) {
		float timeHeight = timeTextSize == 0 && timeTexts.size() <= 0 ? 0 : timeSpacing + timeTextSize + 5;
		for (int i = 0; i < stateCount; i++) {
			float cx = circleRadius + i * (circleRadius * 2 + stepSpacing) + startOffset;
			float cy = circleRadius + timeHeight;
			canvas.drawCircle(cx, cy, circleRadius, donePaint);
		}
	}

	private void drawBaseLine(final Canvas canvas) {
		float startX = circleRadius + startOffset; // 开始点x坐标
		float timeHeight = timeTextSize == 0 && timeTexts.size() <= 0 ? 0 : timeSpacing + timeTextSize + 5;
		float startY = circleRadius - lineWidth / 3 + timeHeight; // 直线的y坐标
		// Ends at the centre of the last circle.
		float stopX = (2 * circleRadius + stepSpacing) * (stateCount - 1) + circleRadius + startOffset;
		float stopY = circleRadius - lineWidth / 3 + timeHeight; // 直线的y坐标
		canvas.drawLine(startX, startY, stopX, stopY, donePaint);
	}

	private void drawProgressLine(final Canvas canvas) {
		if (curState < 1 || curState > stateCount) {
			return;
		}
		float timeHeight = timeTextSize == 0 && timeTexts.size() <= 0 ? 0 : timeSpacing + timeTextSize + 5;
		float startX = circleRadius + startOffset;
		float startY = circleRadius - lineWidth / 3 + timeHeight;
		// progressScale multiplies the whole x, including startOffset. At 1 the line ends at the
		// centre of the current circle.
		float stopX = ((circleRadius * 2 + stepSpacing) * (curState - 1) + circleRadius + startOffset) * progressScale;
		float stopY = circleRadius - lineWidth / 3 + timeHeight;
		canvas.drawLine(startX, startY, stopX, stopY, activePaint);
		// Circles 0 through curState-1 get the active color.
		for (int i = 0; i < curState; i++) {
			drawProgressCircle(canvas, i);
		}
	}

	private void drawProgressCircle(final Canvas canvas, final int i) {
		float timeHeight = timeTextSize == 0 && timeTexts.size() <= 0 ? 0 : timeSpacing + timeTextSize + 5;
		float cx = circleRadius + i * (circleRadius * 2 + stepSpacing) + startOffset;
		float cy = (circleRadius + timeHeight);
		canvas.drawCircle(cx, cy, circleRadius, activePaint);
	}

	private void drawProgress(final Canvas canvas) {
		drawProgressLine(canvas);
	}

	private void drawBase(final Canvas canvas) {
		drawCircles(canvas);
		drawBaseLine(canvas);
		drawProgress(canvas);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		drawBase(canvas);
		drawStateTexts(canvas);
		// Progress is drawn a second time after the labels, so the active line and circles end up
		// above the text.
		drawProgress(canvas);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// After detaching, state labels disappear until setStates is called again. stateCount is
		// not reset, so the base circles and lines are still drawn.
		states.clear();
		completeStates.clear();
		defaultStates.clear();
	}
}
