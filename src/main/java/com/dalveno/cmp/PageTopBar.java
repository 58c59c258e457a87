package com.dalveno.cmp;

import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.AttributeResources;
import ai.evroza.videochat.DisplayUtils;
import ai.evroza.videochat.R;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.ui.call.paint.CircleView;

/**
 * Title bar built in code from styled attributes: a fixed-height frame holding optional left,
 * right, center, unread and undo views, followed by a thin divider. Which child views exist is
 * fixed at inflation by the attribute flags. Setters for side views that were not created are
 * ignored; center setters depend on the layout mode.
 */
public class PageTopBar extends LinearLayout {
	enum BarLayoutMode {
		NONE(0), ONE(2), TWO(2), BOTH(3);

		BarLayoutMode(int value) {}
	}
	/**
	 * These defaults are resolved once, when the class loads, through the application context.
	 * They do not follow later changes to resources or display metrics.
	 */
	private static final float defaultLeftTextSize  = AppContext.get().getResources().getDimensionPixelSize(R.dimen.d9); 
	private static final float defaultCenterTextSize  = AppContext.get().getResources().getDimensionPixelSize(R.dimen.d_); 
	private static final float defaultCenterTopTextSize = DisplayUtils.spToPx(20); 
	private static final float defaultCenterBottomTextSize = DisplayUtils.spToPx(12);
	private static final int defaultCenterLeftMargin = DisplayUtils.dpToPx(70);
	private static final int defaultCenterRightMargin = DisplayUtils.dpToPx(70);
	private static final int defaultSidePadding = DisplayUtils.dpToPx(12);
	private static final ColorStateList defaultTextColor = AppContext.get().getResources().getColorStateList(R.color.dh);
	private static final int defaultBarHeight = DisplayUtils.dpToPx(55);
	private static final int defaultGapSize = DisplayUtils.dpToPx(10);
	/**
	 * Indexed by the layout-mode attribute value: 0 NONE, 1 ONE, 2 TWO, 3 BOTH. Keep this order in
	 * step with the attribute values; any other value throws ArrayIndexOutOfBoundsException in
	 * readAttributes.
	 */
	private static final BarLayoutMode[] barLayoutModes = new BarLayoutMode[] {BarLayoutMode.NONE, BarLayoutMode.ONE, BarLayoutMode.TWO, BarLayoutMode.BOTH};
	
	private Animation expandAnimation;
	private Animation collapseAnimation;
	private float leftTextSize;
	private ColorStateList leftTextColor;
	private int leftPaddingStart;
	private int leftPaddingEnd;
	private int leftDrawableResId;
	
	private float rightTextSize;
	private ColorStateList rightTextColor;
	private int rightPaddingStart;
	private int rightPaddingEnd;
	private int rightDrawableResId;
	
	private float centerTextSize;
	private ColorStateList centerTextColor;
	private int centerPaddingStart;
	private int centerPaddingEnd;
	private int centerLeftMargin;
	private int centerRightMargin;
	
	private float centerTopTextSize;
	private ColorStateList centerTopTextColor;
	private float centerBottomTextSize;
	private ColorStateList centerBottomTextColor;
	private int centerTopDrawableResId;
	private int centerBottomDrawableResId;
	
	private int undoDrawableResId;
	private int undoPaddingStart;
	private int undoPaddingEnd;
	
	private FrameLayout contentFrame;
	
	private boolean hasLeftView = false;
	private TextView leftTextView;
	private String leftText = null;
	
	private boolean hasRightView = false;
	private TextView rightTextView;
	private String rightText = null;
	
	private boolean hasUnread = false;
	private TextView unreadTextView;
	private int unreadCount = 0;

	private BarLayoutMode barLayoutMode;
	private TextView centerTextView;
	private String centerText = null;
	private View centerCustomView;
	
	private ViewGroup centerStackContainer;
	private TextView centerTopTextView;
	private TextView centerBottomTextView;
	private CircleView centerBottomLightView;
	private String centerTopText = null;
	private String centerBottomText = null;
	private Animation lightAnimation;
	private View topExpandView;
	
	private boolean hasUndo = false;
	private TextView undoTextView;
	private int barHeight;
	private int backgroundResId;
	
	private int lastCenterWidth = 0;
	private int lastRightWidth = 0;
	private int lastCenterTextWidth = 0;
	
	private int lastTopCenterWidth = 0;
	private int lastTopRightWidth = 0;
	private int lastTopCenterTextWidth = 0;
	
	private int extraMargin = 0;
	
	private Boolean unusedBoxA = null;
	private Boolean unusedBoxB = null;
	private Boolean unusedBoxC = null;
	private int unusedIndexA = -1;
	private int unusedIndexB = -1;
	private int unusedStateA = 0;
	private boolean unusedFlagA = false;
	private boolean unusedFlagB = false;
	private boolean unusedFlagC = false;
	
	/**
	 * Attributes are read here into fields, because the child views are only built later in
	 * onFinishInflate from those fields.
	 */
	public PageTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}
	
	/**
	 * onFinishInflate, which builds every child view, runs only for inflation from XML. A bar made
	 * with this constructor has no child views until that method is called.
	 */
	public PageTopBar(Context context) {
		this(context, null);
	}

	/**
	 * Optional groups are read only when their flag is set. Otherwise their fields keep zero or
	 * null and the matching views are never created.
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, AttributeResources.Styleable.PageTopBar);
		hasLeftView = styledAttrs.getBoolean(28, false);
		if(hasLeftView) {
			leftText = styledAttrs.getString(16);
			leftTextColor = styledAttrs.getColorStateList(17);
			if(null == leftTextColor) {
				leftTextColor = defaultTextColor;
			}
			leftTextSize = styledAttrs.getDimension(21, defaultLeftTextSize);
			leftPaddingStart = styledAttrs.getDimensionPixelSize(19, defaultSidePadding);
			leftPaddingEnd = styledAttrs.getDimensionPixelSize(20, defaultSidePadding);
			leftDrawableResId = styledAttrs.getResourceId(18, 0);
		}
		
		hasRightView = styledAttrs.getBoolean(30, false);
		if(hasRightView) {
			rightText = styledAttrs.getString(22);
			rightTextColor = styledAttrs.getColorStateList(23);
			if(null == rightTextColor) {
				rightTextColor = defaultTextColor;
			}
			rightTextSize = styledAttrs.getDimension(27, defaultLeftTextSize);
			rightPaddingEnd = styledAttrs.getDimensionPixelSize(26, defaultSidePadding);
			rightPaddingStart = styledAttrs.getDimensionPixelSize(25, 0);
			rightDrawableResId = styledAttrs.getResourceId(24, 0);
		}
		
		
		// Falls back to ONE, a single center title, when the attribute is absent.
		int barLayoutModeIdx = styledAttrs.getInt(15, 1);
		barLayoutMode = barLayoutModes[barLayoutModeIdx];
		if(barLayoutMode == BarLayoutMode.ONE) {
			readCenterSingleAttributes(styledAttrs);
		} else if(barLayoutMode == BarLayoutMode.TWO) {
			readCenterStackAttributes(styledAttrs);
		} else if(barLayoutMode == BarLayoutMode.BOTH) {
			readCenterSingleAttributes(styledAttrs);
			readCenterStackAttributes(styledAttrs);
		}
		
		hasUnread = styledAttrs.getBoolean(29, false);
		hasUndo = styledAttrs.getBoolean(31, false);
		if(hasUndo) {
			undoDrawableResId = styledAttrs.getResourceId(34, 0);
			undoPaddingStart = styledAttrs.getDimensionPixelSize(35, 0);
			undoPaddingEnd = styledAttrs.getDimensionPixelSize(36, 0); 
		}
		barHeight = styledAttrs.getDimensionPixelSize(33, defaultBarHeight);
		backgroundResId = styledAttrs.getResourceId(32, 0);
		// Must stay after the last read, since the TypedArray cannot be used once recycled.
		styledAttrs.recycle();
	}

	private void readCenterStackAttributes(TypedArray styledAttrs) {
		centerTopText = styledAttrs.getString(12);
		centerTopTextColor = styledAttrs.getColorStateList(13);
		if(null == centerTopTextColor) {
			centerTopTextColor = defaultTextColor;
		}
		centerTopTextSize = styledAttrs.getDimension(11, defaultCenterTopTextSize);
		
		centerBottomText = styledAttrs.getString(2);
		centerBottomTextColor = styledAttrs.getColorStateList(3);
		if(null == centerBottomTextColor) {
			centerBottomTextColor = defaultTextColor;
		}
		centerBottomTextSize = styledAttrs.getDimension(11, defaultCenterBottomTextSize);
		
		centerPaddingStart = styledAttrs.getDimensionPixelSize(9, 0);
		centerPaddingEnd = styledAttrs.getDimensionPixelSize(10, 0);
		centerTopDrawableResId = styledAttrs.getResourceId(0, 0);
		centerBottomDrawableResId = styledAttrs.getResourceId(1, 0);
	}

	/**
	 * The center margins default to 70dp on each side. Once the side views have been measured,
	 * updateCenterLayout replaces them.
	 */
	private void readCenterSingleAttributes(TypedArray styledAttrs) {
		centerText = styledAttrs.getString(5);
		centerTextColor = styledAttrs.getColorStateList(6);
		if(null == centerTextColor) {
			centerTextColor = defaultTextColor;
		}
		centerTextSize = styledAttrs.getDimension(11, defaultCenterTextSize);
		centerPaddingStart = styledAttrs.getDimensionPixelSize(9, 0);
		centerPaddingEnd = styledAttrs.getDimensionPixelSize(10, 0);
		centerLeftMargin = styledAttrs.getDimensionPixelSize(7, defaultCenterLeftMargin);
		centerRightMargin = styledAttrs.getDimensionPixelSize(8, defaultCenterRightMargin);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setOrientation(LinearLayout.VERTICAL);
		contentFrame = new FrameLayout(getContext());
		LayoutParams contentFrameParams = new LayoutParams(LayoutParams.MATCH_PARENT, barHeight);
		contentFrame.setBackgroundResource(backgroundResId);
		
		
		// In this vertical layout the bar frame is added first and the divider second, so the
		// divider sits below the bar.
		addView(contentFrame, contentFrameParams);
		View divider = new View(getContext());
		LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dividerParams.height =  getResources().getDimensionPixelOffset(R.dimen.d6);
		divider.setBackgroundResource(R.color.c4);
		addView(divider, dividerParams);
		
		if(hasLeftView){
			leftTextView = new TextView(getContext());
			leftTextView.setText(this.leftText);
			leftTextView.setTextColor(leftTextColor);
			leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftTextSize);
			leftTextView.setPadding(leftPaddingStart, 0, leftPaddingEnd, 0);
			leftTextView.setCompoundDrawablesWithIntrinsicBounds(leftDrawableResId, 0, 0, 0);
			leftTextView.setCompoundDrawablePadding(DisplayUtils.dpToPx(4));
			leftTextView.setSingleLine();
			leftTextView.setEllipsize(TruncateAt.END);
			FrameLayout.LayoutParams leftTextViewParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			leftTextViewParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			leftTextView.setGravity(Gravity.CENTER_VERTICAL);
			contentFrame.addView(leftTextView, leftTextViewParams);
		}	
		
		if(hasRightView) {
			rightTextView = new TextView(getContext());
			rightTextView.setText(rightText);
			rightTextView.setTextColor(rightTextColor);
			rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rightTextSize);
			rightTextView.setPadding(rightPaddingStart, 0, rightPaddingEnd, 0);
			rightTextView.setCompoundDrawablesWithIntrinsicBounds(rightDrawableResId, 0, 0, 0);
			rightTextView.setCompoundDrawablePadding(DisplayUtils.dpToPx(4));
			rightTextView.setSingleLine();
			rightTextView.setEllipsize(TruncateAt.END);
			FrameLayout.LayoutParams rightTextViewParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			rightTextViewParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			rightTextView.setGravity(Gravity.CENTER_VERTICAL);
			contentFrame.addView(rightTextView, rightTextViewParams);
		}
		
		if(barLayoutMode == BarLayoutMode.ONE) {
			addCenterSingle(contentFrame);
			
		} else if(barLayoutMode == BarLayoutMode.TWO) {
			addCenterStack(contentFrame);
			
		} else if(barLayoutMode == BarLayoutMode.BOTH) {
			addCenterSingle(contentFrame);
			addCenterStack(contentFrame);
			// In BOTH mode only the single title shows at first. updateCenterLayout acts on the
			// single title whenever it is visible, and on the stack only otherwise.
			centerStackContainer.setVisibility(View.GONE);
		}
		
		if(hasUnread) {
			unreadTextView = new TextView(getContext());
			// Starts hidden. setUnreadNumber changes only its text, not its visibility.
			unreadTextView.setVisibility(View.GONE);
			unreadTextView.setPadding(DisplayUtils.dpToPx(4), 0, DisplayUtils.dpToPx(4), 0);
			unreadTextView.setSingleLine();
			unreadTextView.setTextColor(Color.WHITE);
			unreadTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			unreadTextView.getPaint().setFakeBoldText(true);
			unreadTextView.setBackgroundResource(R.drawable.atp);
			FrameLayout.LayoutParams unreadTextViewParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			unreadTextViewParams.gravity = Gravity.RIGHT|Gravity.TOP;
			unreadTextViewParams.topMargin = DisplayUtils.dpToPx(15);
			unreadTextViewParams.rightMargin = DisplayUtils.dpToPx(6);
			contentFrame.addView(unreadTextView, unreadTextViewParams);
		}
		
		if(hasUndo){
			undoTextView = new TextView(getContext());
			undoTextView.setCompoundDrawablesWithIntrinsicBounds(undoDrawableResId, 0, 0, 0);
			undoTextView.setPadding(undoPaddingStart, 0, undoPaddingEnd, 0);
			FrameLayout.LayoutParams undoTextViewParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			// Placed 50dp from the left edge, regardless of the left view's measured width.
			undoTextViewParams.leftMargin = DisplayUtils.dpToPx(50);
			undoTextViewParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			contentFrame.addView(undoTextView, undoTextViewParams);
		}
	}

	/**
	 * Builds the two-line center: a vertical container holding the top title, then a row with the
	 * green status light and the subtitle. The container is kept in centerStackContainer, which
	 * updateCenterLayout and setCenterBottomListener rely on.
	 */
	private void addCenterStack(FrameLayout contentFrame) {
		LinearLayout centerStackContiner = new LinearLayout(getContext());
		centerStackContiner.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams centerStackContinerParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		centerStackContinerParams.gravity = Gravity.CENTER_VERTICAL|Gravity.CENTER;
		centerStackContiner.setGravity(Gravity.CENTER);
		contentFrame.addView(centerStackContiner, centerStackContinerParams);
		this.centerStackContainer = centerStackContiner;
		
		centerTopTextView = new TextView(getContext());
		centerTopTextView.setText(centerTopText);
		centerTopTextView.setTextColor(this.centerTopTextColor);
		centerTopTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, centerTopTextSize);
		centerTopTextView.setSingleLine(true);
		centerTopTextView.setEllipsize(TruncateAt.END);
		LinearLayout.LayoutParams centerTopTextViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		centerTopTextViewParams.gravity = Gravity.CENTER;
		centerStackContiner.addView(centerTopTextView, centerTopTextViewParams);
		
		LinearLayout centerBottomLinearLayout = new LinearLayout(getContext());
		centerBottomLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams centerBottomLinearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		centerBottomLinearLayoutParams.gravity = Gravity.CENTER;
		centerBottomLinearLayoutParams.topMargin = DisplayUtils.dpToPx(2);
		centerStackContiner.addView(centerBottomLinearLayout, centerBottomLinearLayoutParams);
		
		centerBottomLightView = new CircleView(getContext());
		centerBottomLightView.setCircleColor(Color.GREEN);
		centerBottomLightView.setCircleWidth(DisplayUtils.dpToPx(7));
		LinearLayout.LayoutParams centerBottomLightViewParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(10),DisplayUtils.dpToPx(10) );
		centerBottomLightViewParams.rightMargin = DisplayUtils.dpToPx(5);
		centerBottomLightViewParams.topMargin = DisplayUtils.dpToPx(1);
		centerBottomLightViewParams.gravity = Gravity.CENTER;
		centerBottomLinearLayout.addView(centerBottomLightView, centerBottomLightViewParams);
		
		this.centerBottomTextView = new TextView(getContext());
		centerBottomTextView.setText(centerBottomText);
		centerBottomTextView.setTextColor(centerBottomTextColor);
		centerBottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, centerBottomTextSize);
		centerBottomTextView.setCompoundDrawablePadding(DisplayUtils.dpToPx(3));
		centerBottomTextView.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams centerBottomTextViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		centerBottomTextViewParams.gravity = Gravity.CENTER;
		centerBottomLinearLayout.addView(centerBottomTextView, centerBottomTextViewParams);
	}

	private void addCenterSingle(FrameLayout contentFrame) {
		centerTextView = new TextView(getContext());
		centerTextView.setText(centerText);
		centerTextView.setTextColor(centerTextColor);
		centerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, centerTextSize);
		centerTextView.setEllipsize(TruncateAt.END);
		centerTextView.setPadding(centerPaddingStart, 0, centerPaddingEnd, 0);
		centerTextView.setSingleLine(true);
		centerTextView.setEllipsize(TruncateAt.END);
		FrameLayout.LayoutParams centerTextViewParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		centerTextViewParams.gravity = Gravity.CENTER;
		centerTextViewParams.leftMargin = centerLeftMargin;
		centerTextViewParams.rightMargin = centerRightMargin;
		contentFrame.addView(centerTextView, centerTextViewParams);
	}
	
	
	/**
	 * Needs contentFrame, so this is only valid after onFinishInflate. Each call adds another
	 * child centered in the frame; a custom view set earlier stays attached.
	 */
	public void setCenterCustomView(View v) {
		this.centerCustomView = v;
		FrameLayout.LayoutParams pars = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pars.gravity = Gravity.CENTER;
		this.contentFrame.addView( centerCustomView, pars);
	}
	
	public View getCenterCustomView(){
		return centerCustomView;
	}

	public void setCenterCustomViewVisibility(int visible){
		if(centerCustomView != null){
			setVisibilityIfChanged(centerCustomView, visible);
		}
	}
	
	/**
	 * Only usable in TWO or BOTH mode, where the light view exists. The blink animation is loaded
	 * once and reused on later calls.
	 */
	public void setCenterBottomLightVisibility(int visible){
		centerBottomLightView.setVisibility(visible);
		if(visible == View.VISIBLE){
			if(lightAnimation == null){
				lightAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.ad);
			}
			centerBottomLightView.setAnimation(lightAnimation);
			lightAnimation.start();
		}else {
			centerBottomLightView.clearAnimation();
		}
	}

	private OnGlobalLayoutListener globalLayoutListener;
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		registerLayoutListener();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Listener removal and animation cleanup run before the superclass detaches.
		unregisterLayoutListener();
		clearAnimations();
		super.onDetachedFromWindow();
	}
	
	private void registerLayoutListener() {
		// Guards against registering twice if attach runs again without a detach. When no observer
		// is available the field is reset, so the next attach tries again.
		if(globalLayoutListener == null) {
			globalLayoutListener = new OnGlobalLayoutListener(){
				@Override
				public void onGlobalLayout() {
					updateCenterLayout();
				}
			};
			if(getViewTreeObserver() != null) {
				getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
			} else {
				globalLayoutListener = null;
			}
		}
	}
	
	private void unregisterLayoutListener() {
		if(globalLayoutListener != null) {
			if(getViewTreeObserver() != null) {
				getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
			}
			// Cleared so the next attach registers a fresh listener.
			globalLayoutListener = null;
		}
	}
	
	/**
	 * Re-positions the visible center title after each global layout so it does not overlap the
	 * side views. The title is centered when the bar width, minus the wider side view and
	 * extraMargin taken on both sides, still fits the title plus one text size of slack. Otherwise
	 * it sits just after the left view. Example at 3x density (gap 30px): bar 1080, left 150,
	 * right 100, title 400, text size 48, extraMargin 0. Then 1080 - 300 = 780 >= 448, so both
	 * margins become 180.
	 */
	private void updateCenterLayout() {
		int marginSize = defaultGapSize;
		int topbarWidth = getWidth();
		int leftContentWidth = 0;
		if(null != leftTextView) {
			leftContentWidth = leftTextView.getWidth();
		}
		int rightContentWidth = 0;
		if(null != rightTextView) {
			rightContentWidth = rightTextView.getWidth();
		}
		if(centerTextView != null && centerTextView.getVisibility() == View.VISIBLE) {
			int textviewWidth = centerTextView.getWidth();
			
			
			// setLayoutParams below requests another layout, which fires this listener again.
			// Returning when no width has changed ends that cycle.
			if(leftContentWidth == lastCenterWidth && rightContentWidth == lastRightWidth && textviewWidth == lastCenterTextWidth) {
				return;
			}
			
			
			// Reserving the wider side on both sides keeps the title centered on the bar, not on
			// the gap between the side views.
			int sideSpace = (leftContentWidth > rightContentWidth ? leftContentWidth : rightContentWidth);
			
			if(topbarWidth - sideSpace * 2 - extraMargin * 2 >= textviewWidth + centerTextView.getTextSize()) {
				//centered
				FrameLayout.LayoutParams centerTextViewParams = (FrameLayout.LayoutParams)centerTextView.getLayoutParams();
				centerTextViewParams.leftMargin = sideSpace + marginSize + extraMargin;
				centerTextViewParams.rightMargin = sideSpace + marginSize + extraMargin;
				centerTextViewParams.gravity = Gravity.CENTER;
				centerTextView.setLayoutParams(centerTextViewParams);
			} else {
				FrameLayout.LayoutParams centerTextViewParams = (FrameLayout.LayoutParams)centerTextView.getLayoutParams();
				// Left-aligned just after the left view. With no left view, sideSpace equals the
				// right width, so that much is reserved on the left as well.
				centerTextViewParams.leftMargin = (leftContentWidth != 0 ? leftContentWidth: sideSpace) + marginSize + extraMargin;
				centerTextViewParams.rightMargin = rightContentWidth + extraMargin;
				centerTextViewParams.gravity = Gravity.CENTER_VERTICAL;
				centerTextView.setLayoutParams(centerTextViewParams);
			}
			lastCenterTextWidth = textviewWidth;
			lastCenterWidth = leftContentWidth;
			lastRightWidth = rightContentWidth;
			
		} else if(centerStackContainer != null && centerStackContainer.getVisibility() == View.VISIBLE) {
			// Stack mode measures only the top title; the subtitle row follows the container's
			// center gravity.
			int textviewWidth = centerTopTextView.getWidth();
			
			if(leftContentWidth == lastTopCenterWidth && rightContentWidth == lastTopRightWidth && textviewWidth == lastTopCenterTextWidth) {
				return;
			}
			
			int sideSpace = (leftContentWidth > rightContentWidth ? leftContentWidth : rightContentWidth);
			
			if(topbarWidth - sideSpace * 2 - extraMargin * 2 >= textviewWidth + centerTopTextView.getTextSize()) {
				//centered
				LinearLayout.LayoutParams centerTextViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				centerTextViewParams.leftMargin = sideSpace + marginSize + extraMargin;
				centerTextViewParams.rightMargin = sideSpace + marginSize + extraMargin;
				centerTextViewParams.gravity = Gravity.CENTER;
				centerTopTextView.setLayoutParams(centerTextViewParams);
			} else {
				LinearLayout.LayoutParams centerTextViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				centerTextViewParams.leftMargin = (leftContentWidth != 0 ? leftContentWidth: sideSpace) + marginSize + extraMargin;
				centerTextViewParams.rightMargin = rightContentWidth + extraMargin;
				centerTextViewParams.gravity = Gravity.CENTER_VERTICAL;
				centerTopTextView.setLayoutParams(centerTextViewParams);
			}
			lastTopCenterTextWidth = textviewWidth;
			lastTopCenterWidth = leftContentWidth;
			lastTopRightWidth = rightContentWidth;
		}
	}
	

	
	
	/**
	 * Extra inset applied on both sides in updateCenterLayout. Because the cached widths
	 * short-circuit that method, it only takes effect on a later layout in which some width has
	 * changed.
	 */
	public void setExtarMargin(int margin) {
		this.extraMargin = margin;
	}
	
	public void setLeftViewOnClickListener(OnClickListener listener) {
		if(hasLeftView) {
			leftTextView.setOnClickListener(listener);
		}
	}
	
	public void setRightViewOnClickListener(OnClickListener listener) {
		if(hasRightView) {
			rightTextView.setOnClickListener(listener);
		}
	}
	
	public TextView getRightTextView() {
		return hasRightView ? rightTextView : null;
	}
	
	public void setUndoViewOnClickListener(OnClickListener listener) {
		if(hasUndo) {
			undoTextView.setOnClickListener(listener);
		}
	}
	
	public void setLeftViewText(CharSequence text) {
		if(hasLeftView) {
			leftTextView.setText(text);
		}
	}
	
	public void setLeftViewText(int resId) {
		if(hasLeftView) {
			leftTextView.setText(resId);
		}
	}
	
	public TextView getLeftTextView() {
		return hasLeftView ? leftTextView : null;
	}
	
	/**
	 * Ignored in NONE and TWO mode, which have no single title.
	 */
	public void setCenterViewText(CharSequence text) {
		switch (barLayoutMode) {
		case ONE:
			centerTextView.setText(text);
			break;
		case BOTH:
			centerTextView.setText(text);
			break;
		default:
			break;
		}
	}
	
	public void setCenterViewText(int resId) {
		switch (barLayoutMode) {
		case ONE:
			centerTextView.setText(resId);
			break;
		case BOTH:
			centerTextView.setText(resId);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Ignored unless a stack exists, that is in TWO or BOTH mode.
	 */
	public void setCenterTopViewText(CharSequence text) {
		switch (barLayoutMode) {
		case TWO:
			centerTopTextView.setText(text);
			break;
		case BOTH:
			centerTopTextView.setText(text);
			break;
		default:
			break;
		}
	}
	
	public void setCenterTopViewText(int redId) {
		switch (barLayoutMode) {
		case TWO:
			centerTopTextView.setText(redId);
			break;
		case BOTH:
			centerTopTextView.setText(redId);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Checked for null rather than by mode; the subtitle view exists only in TWO or BOTH mode.
	 */
	public void setCenterBottomViewClickListener(OnClickListener listener) { 
		if(null != centerBottomTextView) {
			centerBottomTextView.setOnClickListener(listener);
		}
	}
	
	public void setCenterBottomViewTextColor(ColorStateList textColor) {
		if(null != centerBottomTextView) {
			centerBottomTextView.setTextColor(textColor);
		}
	}
	
	public void setCenterBottomViewDrawable(Drawable drawable) {
		if(null != centerBottomTextView) {
			centerBottomTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
		}
	}
	
	public void setCenterBottomViewText(CharSequence text) {
		switch (barLayoutMode) {
		case TWO:
			centerBottomTextView.setText(text);
			break;
		case BOTH:
			centerBottomTextView.setText(text);
			break;
		default:
			break;
		}
	}
	
	public void setCenterBottomViewText(int redId) {
		switch (barLayoutMode) {
		case TWO:
			centerBottomTextView.setText(redId);
			break;
		case BOTH:
			centerBottomTextView.setText(redId);
			break;
		default:
			break;
		}
	}
	
	/**
	 * A count of zero or less clears the badge text.
	 */
	public void setUnreadNumber(int unreadCount) {
		if(hasUnread) {
			this.unreadCount = unreadCount;
			if(this.unreadCount <= 0) {
				unreadTextView.setText(null);
			} else {
				unreadTextView.setText(String.valueOf(unreadCount));
			}
		}
	}
	
	public void setRightViewText(CharSequence text) {
		if(hasRightView) {
			rightTextView.setText(text);
		}
	}
	
	public void setRightViewText(int resId) {
		if(hasRightView) {
			rightTextView.setText(resId);
		}
	}
	
	public void setRightViewTextColor(ColorStateList textColor) {
		if(hasRightView) {
			rightTextView.setTextColor(textColor);
		}
	}
	
	public void setLeftViewVisibility(int visibility) {
		if(hasLeftView) {
			setVisibilityIfChanged(leftTextView, visibility);
		}
	}
	
	public void setRightViewVisibility(int visibility) {
		if(hasRightView) {
			setVisibilityIfChanged(rightTextView, visibility);
		}
	}
	
	private void clearAnimations() {
		if(null != animatedView) {
			animatedView.clearAnimation();
		}
		expandAnimation = null;
		collapseAnimation = null;
	}

	private OnClickListener topExpandListener;
	private View animatedView;
	public void setTopExpandViewListener(OnClickListener listener) {
		this.topExpandListener = listener;
		if(null != topExpandView) {
			topExpandView.setOnClickListener(topExpandListener);
		}
	}
	
	/**
	 * The listener goes on the whole stack container, so a tap on either line triggers it.
	 */
	public void setCenterBottomListener(OnClickListener listener) {
		switch (barLayoutMode) {
		case BOTH:
			centerStackContainer.setOnClickListener(listener);
			break;
		case TWO:
			centerStackContainer.setOnClickListener(listener);
			break;
		default:
			break;
		}
	}
	
	private void setVisibilityIfChanged(View view, int visibility) {
		if(view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}
	
	public void setLeftViewEnabled(boolean enabled) {
		if(hasLeftView) {
			setEnabledIfChanged(leftTextView, enabled);
		}
	}
	
	public void setRightViewEnabled(boolean enabled) {
		if(hasRightView) {
			setEnabledIfChanged(rightTextView, enabled);
		}
	}
	
	private void setEnabledIfChanged(View view, boolean enabled) {
		if(view.isEnabled() && !enabled) {
			view.setEnabled(enabled);
		} else if(!view.isEnabled() && enabled){
			view.setEnabled(enabled);
		}
	}
	
	public void setLeftViewDrawable(int drawableResId) {
		if(hasLeftView) {
			setDrawableResource(leftTextView, drawableResId);
		}
	}
	
	public void setRightViewDrawable(int drawableResId) {
		if(hasRightView) {
			setDrawableResource(rightTextView, drawableResId);
		}
	}
	
	/**
	 * The bitmap becomes the left compound drawable at its intrinsic size, and any other compound
	 * drawables on the view are removed.
	 */
	public void setRightViewBitmap(Bitmap bitmap) {
		if(hasRightView) {
			BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
			rightTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		}
	}
	
	/**
	 * Places the resource on the left at its intrinsic size and clears the other three sides. An
	 * id of 0 removes all compound drawables.
	 */
	private void setDrawableResource(TextView textView, int drawableResId) {
		textView.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, 0, 0);
	}
	
	/**
	 * Lets one caller react to bar size changes; setting a new listener replaces the old one.
	 */
	public static interface OnSizeChangedListener{
		public void onSizeChanged(int w, int h, int oldw, int oldh);
	}
	OnSizeChangedListener onSizeChangedListener = null;
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(onSizeChangedListener!=null){
			onSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
		}
	}
	public void setOnSizeChangedListener(OnSizeChangedListener listener){
		this.onSizeChangedListener = listener;
	}
	
}
