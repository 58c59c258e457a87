/*
 * A support Toolbar with helpers for a positive action button, a subtitle that can slide open, and
 * a two-line scrolling title. The subtitle TextView is created by the Toolbar itself, so
 * findSubtitleView sets a marker subtitle and searches the children for it. Menu clicks go through
 * one internal listener installed with the base class: the positive item's id is routed to
 * positiveClickListener, every other item to the listener passed to setOnMenuItemClickListener.
 * The positive item is created lazily by getPositiveItem, which every setPositive* method calls.
 */
package com.dalveno.cmp;

import ai.evroza.videochat.R;
import ai.evroza.videochat.ScrollingTitle;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalveno.ui.conversation.bars.YCTitleBarMenuDialBtn;

public class YCTitleBar extends Toolbar {
    /**
     * Caller's listener for all items other than the positive one; called by internalMenuListener.
     */
    private OnMenuItemClickListener menuListener;
    /**
     * Installed once into the base Toolbar; routes clicks to the two caller listeners.
     */
    private OnMenuItemClickListener internalMenuListener;
    private View.OnClickListener positiveClickListener;
    /**
     * Toolbar's own subtitle TextView, cached after findSubtitleView finds it.
     */
    private TextView subtitleView;

    public YCTitleBar(Context context) {
        super(context);
    }

    public YCTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YCTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private MenuItem getPositiveItem() {
        Menu menu = getMenu();

        // With more than one item the whole menu is cleared, so only the positive item remains
        // afterwards.
        if(menu != null && menu.size() > 1) {
            menu.clear();
        }

        MenuItem item = menu.findItem(R.id.b0x);

        if( item == null ) {
            // Added with order 1, an empty title and always shown as an action, until a
            // setPositive* call supplies text or an icon.
            item = menu.add(Menu.NONE, R.id.b0x, 1, R.string.ab);

            item.setTitle("");

            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return item;
    }

    public void setTitles(CharSequence title, CharSequence subtitle) {
        // Nothing happens unless both texts are non-empty.
        if(TextUtils.isEmpty(title) || TextUtils.isEmpty(subtitle)) {
            return;
        }

        if(null == subtitleView) {
            // Creates and locates the subtitle view, leaving it showing the marker text until
            // titleHelper sets it up.
            findSubtitleView();
        }

        if(null == subtitleView) {
            return;
        }

        // The title and subtitle strings are passed to titleHelper along with this bar.
        titleHelper.setup(subtitleView, subtitle.toString(), title.toString(), this);
    }

    public void setAnimatedSubtitle(CharSequence subtitle, boolean animate) {
        // Animates only the first time a subtitle appears; once subtitleView is cached, later
        // calls just set the text.
        if(animate && subtitleView == null && !TextUtils.isEmpty(subtitle)) {
            // set layout height to 0 before invoke setSubtitle()
            findSubtitleView();

            if(null != subtitleView) {
                ViewGroup.LayoutParams lp = subtitleView.getLayoutParams();
                // Height 0 before the text is set keeps the subtitle from appearing at full size
                // before the animation starts.
                lp.height = 0;
                subtitleView.setLayoutParams(lp);
            }

            super.setSubtitle(subtitle);

            if(null != subtitleView) {
                // do animation
                subtitleView.clearAnimation();

                Animation textBarExpandAnimation = new Animation() {
                    // Target height is one line of text plus vertical padding; for example 42px
                    // text with 6px padding top and bottom gives 54.
                    int titleHeight = (int)(subtitleView.getTextSize() + subtitleView.getPaddingBottom() + subtitleView.getPaddingTop());
                    boolean restored = false;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        ViewGroup.LayoutParams lp = subtitleView.getLayoutParams();

                        if(interpolatedTime < 1f) {
                            // Height grows with the interpolated time; with a 54px target, time
                            // 0.5 gives 27px.
                            lp.height = (int) (titleHeight * interpolatedTime);
                            subtitleView.setLayoutParams(lp);
                        } else if(interpolatedTime >= 1f && !restored) { // animation is done
                            // set layout height to wrap content
                            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            // Once finished the height returns to WRAP_CONTENT so the view sizes
                            // itself to its text.
                            subtitleView.setLayoutParams(lp);

                            // set the text again to update its height, and makes it take a effect
                            setSubtitle(subtitleView.getText());

                            // restored makes the final step run once even if the last frame
                            // repeats.
                            restored = true;
                        }
                    }
                };

                // 500 ms with an accelerate-decelerate curve.
                textBarExpandAnimation.setDuration(500);
                textBarExpandAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

                subtitleView.startAnimation(textBarExpandAnimation);

                // do marquee running
                subtitleView.setSelected(true);
                // Selection is what lets a marquee run; together with single line and a repeat
                // limit of -1 the text scrolls without end.
                subtitleView.setSingleLine(true);
                subtitleView.setMarqueeRepeatLimit(-1);
                subtitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            }
        } else {
            super.setSubtitle(subtitle);
        }
    }

    void findSubtitleView() {
        if(null != subtitleView) {
            return;
        }

        // Eight spaces serve as a marker: the Toolbar creates its subtitle TextView, and the child
        // whose text equals the marker is taken as that view.
        super.setSubtitle("        ");

        int N = getChildCount();

        for(int i = 0; i < N; i ++) {
            View child = getChildAt(i);

            if(child instanceof TextView) {
                TextView tv = (TextView)child;
                String tag = "        ";
                if(tag.equals(tv.getText())) {
                    subtitleView = tv;
                    break;
                }
            }
        }
    }

    public void setPositiveText(int resid) {
        getPositiveItem().setTitle(resid);
    }

    public void setPositiveText(CharSequence positiveText) {
        getPositiveItem().setTitle(positiveText);
    }

    public void setPositiveIcon(int resid) {
        getPositiveItem().setIcon(resid);
    }

    public void setPositiveIcon(Drawable icon) {
        getPositiveItem().setIcon(icon);
    }

    public void setPositiveEnable(boolean enabled) {
        getPositiveItem().setEnabled(enabled);
    }

    public void loadMenu(int menuRes) {
        inflateMenu(menuRes);
    }

    @Override
    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        // Installs the routing listener first, so the caller's listener is reached through it
        // instead of being set directly on the base class.
        ensureMenuListener();
        this.menuListener = listener;

        // Item b1's action view, when it is a YCTitleBarMenuDialBtn, also gets the caller's
        // listener, since that button handles its own clicks.
        if(getMenu().findItem(R.id.b1) != null &&
                getMenu().findItem(R.id.b1).getActionView() instanceof YCTitleBarMenuDialBtn) {
            ((YCTitleBarMenuDialBtn)getMenu().findItem(R.id.b1).
                    getActionView()).setOnMenuItemClickListener(listener);
        }
    }

    private void ensureMenuListener() {
        if(null == internalMenuListener) {
            internalMenuListener = new OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if(null != menuItem && menuItem.getItemId() == R.id.b0x) {
                        if(null != positiveClickListener) {
                            positiveClickListener.onClick(menuItem.getActionView());
                        }

                        // The positive item's click is always reported as handled, even with no
                        // listener set.
                        return true;
                    } else {
                        if(null != menuListener) {
                            return menuListener.onMenuItemClick(menuItem);
                        } else {
                            return false;
                        }
                    }
                }
            };

            super.setOnMenuItemClickListener(internalMenuListener);
        }
    }

    public void setPositiveClickListener(View.OnClickListener listener) {
        // The positive item's clicks only arrive through internalMenuListener, so it must be
        // installed first.
        ensureMenuListener();

        this.positiveClickListener = listener;
    }

    public void setNavigationEnable(boolean enable) {
        int N = getChildCount();

        for(int i = 0; i < N; i++) {
            View child = getChildAt(i);

            // Only the first ImageButton child is affected; INVISIBLE keeps its space, so the
            // title does not shift.
            if(child instanceof ImageButton) {
                if(enable) {
                    child.setVisibility(View.VISIBLE);
                } else {
                    child.setVisibility(View.INVISIBLE);
                }

                break;
            }
        }
    }

    private ScrollingTitle titleHelper = new ScrollingTitle();
}
