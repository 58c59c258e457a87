package ai.evroza.videochat;

/**
 * The custom views' attribute sets, read by index through obtainStyledAttributes. Each set lists
 * its attributes in the order the views read them; the attributes are declared in that order in
 * res/values/core_ui.xml, so their ids ascend as obtainStyledAttributes needs.
 */
public class AttributeResources {

    private static int mode = 0;

    /**
     * The display mode of attribute-driven decorations; 1 hides the banner page indicators.
     */
    public static int getMode() {
        return mode;
    }

    public static final class Styleable {

        public static final int[] AlphaImageView = {
                R.attr.alphaImageView_duration
        };

        public static final int[] dalveno = {
                R.attr.blade_backgroundColor,
                R.attr.blade_normalColor,
                R.attr.blade_selectedColor,
                R.attr.blade_textSize
        };

        public static final int[] ContactFaceView = {
                R.attr.contactFaceView_image,
                R.attr.contactFaceView_radius,
                R.attr.contactFaceView_ringFillColor,
                R.attr.contactFaceView_fillColor,
                R.attr.contactFaceView_ringWidth,
                R.attr.contactFaceView_clickable,
                R.attr.contactFaceView_duration
        };

        public static final int[] EmoRainLayout = {
                R.attr.emoRainLayout_mirrored,
                R.attr.emoRainLayout_dropCount,
                R.attr.emoRainLayout_repeatCount
        };

        public static final int[] LinearGifView = {
                R.attr.linearGifView_firstResId,
                R.attr.linearGifView_cycleDuration,
                R.attr.linearGifView_secondResId
        };

        public static final int[] PageTopBar = {
                R.attr.pageTopBar_centerTopDrawableResId,
                R.attr.pageTopBar_centerBottomDrawableResId,
                R.attr.pageTopBar_centerBottomText,
                R.attr.pageTopBar_centerBottomTextColor,
                R.attr.pageTopBar_centerBottomTextStyle,
                R.attr.pageTopBar_centerText,
                R.attr.pageTopBar_centerTextColor,
                R.attr.pageTopBar_centerLeftMargin,
                R.attr.pageTopBar_centerRightMargin,
                R.attr.pageTopBar_centerPaddingStart,
                R.attr.pageTopBar_centerPaddingEnd,
                R.attr.pageTopBar_centerTopTextSize,
                R.attr.pageTopBar_centerTopText,
                R.attr.pageTopBar_centerTopTextColor,
                R.attr.pageTopBar_centerTopTextStyle,
                R.attr.pageTopBar_barLayoutModeIdx,
                R.attr.pageTopBar_leftText,
                R.attr.pageTopBar_leftTextColor,
                R.attr.pageTopBar_leftDrawableResId,
                R.attr.pageTopBar_leftPaddingStart,
                R.attr.pageTopBar_leftPaddingEnd,
                R.attr.pageTopBar_leftTextSize,
                R.attr.pageTopBar_rightText,
                R.attr.pageTopBar_rightTextColor,
                R.attr.pageTopBar_rightDrawableResId,
                R.attr.pageTopBar_rightPaddingStart,
                R.attr.pageTopBar_rightPaddingEnd,
                R.attr.pageTopBar_rightTextSize,
                R.attr.pageTopBar_hasLeftView,
                R.attr.pageTopBar_hasUnread,
                R.attr.pageTopBar_hasRightView,
                R.attr.pageTopBar_hasUndo,
                R.attr.pageTopBar_backgroundResId,
                R.attr.pageTopBar_barHeight,
                R.attr.pageTopBar_undoDrawableResId,
                R.attr.pageTopBar_undoPaddingStart,
                R.attr.pageTopBar_undoPaddingEnd
        };

        public static final int[] RoundCornerView = {
                R.attr.roundCornerView_borderColor,
                R.attr.roundCornerView_outerRadius,
                R.attr.roundCornerView_borderHalfWidth
        };

        public static final int[] YCMaxHeightScrollView = {
                R.attr.yCMaxHeightScrollView_maxHeight
        };

        public static final int[] YCRoundCornerBackgroundTextView = {
                R.attr.yCRoundCornerBackgroundTextView_cornerColor
        };

        public static final int[] logineditview = {
                R.attr.loginEdit_focusedLineColor,
                R.attr.loginEdit_textSize,
                R.attr.loginEdit_editable,
                R.attr.loginEdit_textColor,
                R.attr.loginEdit_hideIcon,
                R.attr.loginEdit_hasTitle,
                R.attr.loginEdit_hint,
                R.attr.loginEdit_hintColor,
                R.attr.loginEdit_iconFocusResId,
                R.attr.loginEdit_iconResId,
                R.attr.loginEdit_password,
                R.attr.loginEdit_numeric,
                R.attr.loginEdit_hasEndIcon,
                R.attr.loginEdit_titleColor,
                R.attr.loginEdit_titleSize
        };

        public static final int[] CollapsibleTextView = {
                R.attr.collapsibleTextView_maxLineCount
        };

        public static final int[] FlexTextView = {
                R.attr.flexTextView_collapsedLines
        };

        public static final int[] StateProgressBar = {
                R.attr.stateProgressBar_noteSpacing,
                R.attr.stateProgressBar_completedColor,
                R.attr.stateProgressBar_activeColor,
                R.attr.stateProgressBar_lineWidth,
                R.attr.stateProgressBar_circleRadius,
                R.attr.stateProgressBar_stateSpacing,
                R.attr.stateProgressBar_timeSpacing,
                R.attr.stateProgressBar_noteColor,
                R.attr.stateProgressBar_noteTextSize,
                R.attr.stateProgressBar_stateTextColor,
                R.attr.stateProgressBar_stateTextSize,
                R.attr.stateProgressBar_timeColor,
                R.attr.stateProgressBar_timeTextSize
        };

        public static final int[] AutoAlignTextView = {
                R.attr.autoAlignTextView_maxTextSize,
                R.attr.autoAlignTextView_minTextSize
        };

        public static final int[] OTCEditText = {
                R.attr.oTCEditText_behindSymbol,
                R.attr.oTCEditText_hintStr,
                R.attr.oTCEditText_editTextStr,
                R.attr.oTCEditText_editable,
                R.attr.oTCEditText_frontSymbol,
                R.attr.oTCEditText_inputType,
                R.attr.oTCEditText_titleStr
        };

        public static final int[] WalletXNumberKeyboardView = {
                R.attr.walletXNumberKeyboardView_keyBackgroundColor,
                R.attr.walletXNumberKeyboardView_iconDrawable,
                R.attr.walletXNumberKeyboardView_keyIconHeight,
                R.attr.walletXNumberKeyboardView_keyIconWidth
        };

        public static final int[] SnackbarLayout = {
                android.R.attr.maxWidth,
                R.attr.snackbarLayout_elevation,
                R.attr.snackbarLayout_maxInlineActionWidth
        };

        public static final int[] YcCircularProgressBar = {
                R.attr.ycCircularProgressBar_secondaryProgressEnabled,
                R.attr.ycCircularProgressBar_maxProgress,
                R.attr.ycCircularProgressBar_progress,
                R.attr.ycCircularProgressBar_progressColor,
                R.attr.ycCircularProgressBar_secondaryProgress,
                R.attr.ycCircularProgressBar_secondaryColor,
                R.attr.ycCircularProgressBar_strokeWidth
        };
    }
}
