/*
 * Builds a row of conversation menu buttons from a DynamicMenu found in the input settings map,
 * and acts on taps. setup must run after inflation and before any click, since onClick and
 * handleMenuItem use the stored activity and input handler. Each button carries its menu object as
 * the view tag. onClick reads it back and either opens a popup listing a SubMenu's children or
 * passes it to handleMenuItem, which sends a command or opens a URL. The popup width comes from
 * measureContentWidth, and its position is settled in a global layout listener once the content
 * has a size.
 */
package com.dalveno.ui.conversation.bars;

import ai.evroza.videochat.R;
import ai.evroza.videochat.AccountUtils;
import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.Analytics;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.InputBar;
import ai.evroza.videochat.ConversationInputHandler;
import ai.evroza.videochat.ScreenUtils;
import ai.evroza.videochat.SubscriptionHelper;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.UiAction;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.dalveno.library.entry.menu.BaseMenu;
import com.dalveno.library.entry.menu.CmdMenu;
import com.dalveno.library.entry.menu.DynamicMenu;
import com.dalveno.library.entry.menu.SubMenu;
import com.dalveno.library.entry.menu.UrlMenu;
import com.dalveno.ui.conversation.ConversationActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * DynamicMenu bar
 */
public class DynamicMenuBar extends LinearLayout implements InputBar, View.OnClickListener {

    /**
     * Set by setup; supplies the peer account, the conversation id and the context for popups and
     * actions.
     */
    ConversationActivity activity;

    ImageButton toggleButton;

    LinearLayout menuContainer;

    ConversationInputHandler inputController;

    /**
     * Time in ms of the last accepted click, shared by the toggle button and every menu button for
     * the 300 ms debounce in onClick.
     */
    long lastClickTime = 0;

    public DynamicMenuBar(Context context) {
        super(context);
    }

    public DynamicMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicMenuBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Both views must exist in the inflated layout; onClick tells the toggle button apart by
        // identity.
        toggleButton = (ImageButton) findViewById(R.id.ey);
        menuContainer = (LinearLayout) findViewById(R.id.vy);

        // set click listener
        toggleButton.setOnClickListener(this);
        menuContainer.setOnClickListener(this);
    }

    @Override
    public void setup(ConversationActivity activity, ConversationInputHandler inputController, Object inputSettings) {
        this.activity = activity;
        this.inputController = inputController;

        // Anything but a Map, including null, returns before the container is cleared, so buttons
        // from an earlier setup stay while the new activity and handler are still stored.
        if (inputSettings == null || !(inputSettings instanceof Map)) {
            return;
        }

        Map map = (Map) inputSettings;

        DynamicMenu dynamicMenu;
        BaseMenu menu;
        View menuView;
        TextView textView;
        View clickView;
        View clickImg;
        int dynamicLength;

        menuContainer.removeAllViews();

        // Without this key the container is left empty.
        if (map.containsKey("config_key_dynamic_menu")) {

            // The value must be a DynamicMenu with a non-null menus array, or the cast or the
            // length read fails.
            dynamicMenu = (DynamicMenu) map.get("config_key_dynamic_menu");
            dynamicLength = dynamicMenu.menus.length;

            if (dynamicLength > 0) {

                LayoutInflater inflater = LayoutInflater.from(activity);

                // Width 0 with weight 1 makes the buttons share the row equally, so three menus
                // each take a third; the same params object is passed to every addView.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
                params.weight = 1.0f;
                params.gravity = Gravity.CENTER;

                // More than two entries use the R.dimen.di text size and one or two use
                // R.dimen.dh; the count includes null entries, which are skipped below.
                int textSizeId =dynamicLength > 2 ? R.dimen.di : R.dimen.dh;
                float textSize = activity.getResources().getDimension(textSizeId);

                for (int i = 0; i < dynamicLength; i++) {

                    menu = dynamicMenu.menus[i];
                    if (menu == null) {
                        continue;
                    }

                    menuView = inflater.inflate(R.layout.bs,null);
                    textView = (TextView) menuView.findViewById(R.id.vz);
                    textView.setText(menu.getName());
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    clickView = menuView.findViewById(R.id.vw);
                    // The tag is how onClick, hasSubMenu and handleMenuItem find the menu behind a
                    // tap.
                    clickView.setTag(menu);
                    // set on click listener
                    clickView.setOnClickListener(this);
                    clickImg = menuView.findViewById(R.id.vx);
                    // The arrow image marks buttons that open a popup of sub items.
                    if (menu instanceof SubMenu) {
                        clickImg.setVisibility(View.VISIBLE);
                    } else {
                        clickImg.setVisibility(View.GONE);
                    }

                    // add to container
                    menuContainer.addView(menuView,params);
                }
            }
        }
    }

    @Override
    public void show() {
        FileLogger.info("InputBar: " + this + " is now shown");
        setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        FileLogger.info("InputBar: " + this + " is now hidden");
        setVisibility(View.GONE);
    }

    @Override
    public EmojiconEditText getInputEdit() {
        return null;
    }

    @Override
    public void onClick(View v) {
        // Clicks less than 300 ms after the last accepted one are dropped and do not move
        // lastClickTime: after a click at 1000 ms, one at 1200 is ignored and one at 1350 is
        // accepted.
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 300) {
            FileLogger.info("Click fast : " + this);
            return;
        }
        lastClickTime = time;

        if (v == toggleButton) {
            // Any open input panel is hidden before the dynamic menu panel is toggled.
            inputController.executeAction(ConversationInputHandler.InputAction.INPUTACTION_HIDE_ANY_INPUT_PANEL,this);
            inputController.executeAction(ConversationInputHandler.InputAction.INPUTACTION_TOGGLE_DYNAMIC_MENU_INPUT_PANEL,this);
        } else if (v.getId() == R.id.vw) {
            if (hasSubMenu(v)) {
                showSubMenu(activity, v);
            } else {
                handleMenuItem(v);
            }
        }
    }

    void handleMenuItem(View menuView) {
        if (menuView == null) {
            return;
        }

        Object menuObj = menuView.getTag();
        // A missing tag, or one that is not a BaseMenu, does nothing; an empty popup row has a
        // null tag and ends here.
        if (!(menuObj instanceof BaseMenu)) {
            return;
        }

        BaseMenu menu = (BaseMenu) menuObj;
        CmdMenu cmdMenu;
        UrlMenu urlMenu;
        if (menu instanceof CmdMenu) {
            cmdMenu = (CmdMenu) menu;
            // Empty commands are ignored; otherwise the command is sent to the peer's account.
            if (!TextUtils.isEmpty(cmdMenu.command)) {
                SubscriptionHelper.sendSubscriptionCmd(activity.peerInfo.account, cmdMenu.command);
            }
        } else if (menu instanceof UrlMenu) {
            urlMenu = (UrlMenu) menu;
            boolean isTeamChat = AccountUtils.isTeamMember(activity.mConversationId);
            if (urlMenu != null && !TextUtils.isEmpty(urlMenu.url) && urlMenu.url.startsWith("evbenex://ui/")) {
                UiAction action = UiAction.parse(urlMenu.url);
                HashMap<String, String> params = new HashMap<String, String>();
                // In a team chat the tap is logged with its URL, and the looking-friend screen
                // also gets an extra naming the team chat as its origin.
                if (isTeamChat) {
                    Analytics.logAlternateEventWithParam(AppContext.getContext(),"yeecallteam" ,"yeecallteam_menu_tap", urlMenu.url);

                    if (urlMenu.url.equals("evbenex://ui/lookingfriend")) {
                        params.put("evbenex_extra_from", "evbenex_extra_from-yeecallteam");
                    }
                }

                // When UiAction.parse returns null, nothing is opened.
                if (action != null) {
                    action.dispatch(activity, params);
                }
            } else {
                SubscriptionHelper.openUrlMenu(activity, activity.peerInfo.account, activity.peerInfo.name, urlMenu);
            }
        }
    }

    boolean hasSubMenu(View v) {
        if (v == null) {
            return false;
        }

        boolean result = (v.getTag() instanceof SubMenu);
        FileLogger.info("has sub menu : " + result);
        return result;
    }


    void showSubMenu(final Context context, final View target) {
        // collect sub menu items
        SubMenu parentMenu = (SubMenu) target.getTag();
        final SubMenu subMenu = parentMenu;

        // A null or empty sub menu list is logged and no popup opens.
        final int itemCount = subMenu.subMenus == null ? 0 : subMenu.subMenus.length;
        if (itemCount == 0) {
            FileLogger.info("Sub menu is empty");
            return;
        }

        final View contentView = LayoutInflater.from(context).inflate(R.layout.gs, null);

        // The popup is focusable and closes on outside touches; the empty BitmapDrawable gives it
        // a background, which older platform versions need before an outside touch dismisses a
        // PopupWindow.
        final PopupWindow popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);

        // set anim
        popupWindow.setAnimationStyle(R.style.oh);

        // set contentView
        popupWindow.setContentView(contentView);

        // set list view content
        ListView listView = (ListView) contentView.findViewById(R.id.ak9);
        listView.setAdapter(new BaseAdapter() {
            LayoutInflater inflater = LayoutInflater.from(context);

            // One listener serves every row: it closes the popup and runs the row's own menu, read
            // from the row's tag. A nested SubMenu in the list reaches handleMenuItem, which does
            // nothing for it.
            View.OnClickListener itemClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    handleMenuItem(v);
                }
            };

            @Override
            public int getCount() {
                return itemCount;
            }

            @Override
            public Object getItem(int position) {
                return getMenu(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                convertView = inflater.inflate(R.layout.gt,parent,false);

                BaseMenu menu = getMenu(position);

                // convertView is TextView, so we use convertView instead of getting its label
                EmojiconTextView textView = (EmojiconTextView) convertView;
                // A null entry in the array shows an empty row whose tag is null.
                textView.setText(menu == null ? "" : menu.getName());
                textView.setTag(menu);
                textView.setOnClickListener(itemClickListener);

                return convertView;

            }

            public BaseMenu getMenu(int position) {
                return subMenu.subMenus[position];
            }

        });

        //设置菜单列表的内容宽度
        int minWidth = context.getResources().getDimensionPixelSize(R.dimen.dg);
        int maxWidth = context.getResources().getDimensionPixelSize(R.dimen.df);
        // The list width is the widest row, clamped between the R.dimen.dg and R.dimen.df sizes,
        // and it is set before the popup is shown.
        int maxContentWidth = measureContentWidth(context, listView.getAdapter(), minWidth, maxWidth);

        // set list view width
        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        lp.width = maxContentWidth;
        listView.setLayoutParams(lp);

        // The target's screen position is captured once here and reused by every layout callback.
        final int[] location = new int[2];
        target.getLocationOnScreen(location);
        final int screenWidth = ScreenUtils.getScreenWidth();
        final int screenHeight = ScreenUtils.getScreenHeight();
        // Runs after each layout of the popup content, because the content's size is known only
        // then.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // let's decide we should show this popup on which position
                // content width
                int contentWidth =  contentView.getWidth();
                // content height
                int contentHeight =  contentView.getHeight();
                FileLogger.info("Dynamic menu. Menu content width : " + contentWidth + " ,menu content height : " + contentHeight);

                // time to get its width and height
                int x = location[0] + (target.getWidth() / 2) - contentWidth / 2;
                int offset = 0;
                int y = location[1] - contentHeight + offset;

                // out of left
                int padding = ScreenUtils.dpToPx(8);
                if (x < padding) {
                    x = padding;
                } else if (x + contentWidth > screenWidth - padding) {
                    x = screenWidth - contentWidth - padding;
                }

                // out of top/ out of bottom
                int maxHeight = screenHeight * 2 / 3;
                if (contentHeight > maxHeight) {
                    y = location[1] - maxHeight + offset;
                } else {
                    maxHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
                }

                // show or update popup
                if (popupWindow.isShowing()) {
                    // Later layout passes move and resize the popup that is already shown.
                    popupWindow.update(x, y, LinearLayout.LayoutParams.WRAP_CONTENT, maxHeight);
                } else {
                    // A pass that runs before the popup is on screen shows it at the computed
                    // position.
                    popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
                    popupWindow.setHeight(maxHeight);
                    popupWindow.showAtLocation(target, Gravity.NO_GRAVITY, x, y);
                }

                // The listener stays until the content is taller than 10 px, so early passes
                // without a real height keep repositioning; API levels before 16 only have
                // removeGlobalOnLayoutListener.
                if (contentHeight > 10) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });

        final RotateAnimation aEnter = new RotateAnimation(0f, 180f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        final RotateAnimation aExit = new RotateAnimation(0f, -180f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        ImageView img = (ImageView) target.findViewById(R.id.vx);
        final ImageView arrowView = img;
        Animation.AnimationListener animListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // check activity destroyed
                        ConversationActivity act = activity;
                        if (act != null && !act.isFinishing() ) {
                            if (animation == aEnter) {
                                arrowView.clearAnimation();
                            } else if (animation == aExit) {
                                arrowView.clearAnimation();
                            }
                        }
                    }
                });
            }
        };

        // Shows the popup at the target's top-left so its content gets laid out; the layout
        // listener above then moves it to the computed position.
        popupWindow.showAtLocation(target, Gravity.NO_GRAVITY, location[0], location[1]);
    }

    /**
     * Measures each adapter row with no size limit and returns the widest, kept between minWidth
     * and maxWidth. Example: rows of 120 and 180 px with min 150 and max 300 give 180; rows of 100
     * give 150; a 320 px row returns 300 at once without measuring the rest.
     */
    private int measureContentWidth(Context context, ListAdapter listAdapter, int minWidth, int maxWidth) {
        int widthHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);


        int maxWidth_ = 0;
        View item = null;
        int itemType = 0;

        final int count = listAdapter.getCount();
        int itemViewType = 0;
        ViewGroup parentView = null;
        for (int i = 0; i < count; i++) {

            itemViewType = listAdapter.getItemViewType(i);
            if (itemViewType != itemType) {  //Compares itemViewType with the item type from the previous view.
                item = null;
                itemType = itemViewType;     //If not equal - the data type change.
            }

            // One FrameLayout serves as parent for every getView call, so rows inflated against a
            // parent get layout params from it.
            if (parentView == null) {
                parentView = new FrameLayout(context);
            }

            item = listAdapter.getView(i, item, parentView);

            item.measure(widthHeight, heightMeasureSpec);

            int contentWidth = item.getMeasuredWidth();
            FileLogger.info("Dynamic. item width : " + contentWidth +  " ,parent width : " + parentView.getMeasuredWidth());

            // check max width
            if (contentWidth >= maxWidth) {
                return maxWidth;
            }

            // calculate width
            if (contentWidth > maxWidth_) {
                maxWidth_ = contentWidth;
            }
        }

        if (maxWidth_ < minWidth) {
            maxWidth_ = minWidth;
        }

        return maxWidth_;
    }
}
