/*
 * Provides a dial button for the conversation title bar: a FrameLayout holding the dial icon and a
 * count badge that starts hidden. A tap on the icon becomes a call to the
 * Toolbar.OnMenuItemClickListener given through setOnMenuItemClickListener, with a MenuItem whose
 * id is R.id.b1, so a listener written for toolbar menu items can handle it by id. setAlert drives
 * the badge on its own, apart from clicks.
 */
package com.dalveno.ui.conversation.bars;

import ai.evroza.videochat.R;
import ai.evroza.videochat.ViewAccessibility;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class YCTitleBarMenuDialBtn extends FrameLayout {

    ImageView dialIcon;

    TextView alertView;

    /**
     * Null until setOnMenuItemClickListener is called; taps before that do nothing.
     */
    Toolbar.OnMenuItemClickListener menuItemClickListener;

    /**
     * The shorter constructors chain into the three-argument one, passing null attributes and -1
     * as defStyleAttr, so every path inflates the same layout.
     */
    public YCTitleBarMenuDialBtn(Context context) {
        this(context, null);
    }

    public YCTitleBarMenuDialBtn(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public YCTitleBarMenuDialBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attaches the layout to this view; both children looked up below must be in it.
        LayoutInflater.from(context).inflate(R.layout.bu, this, true);

        dialIcon = (ImageView) findViewById(R.id.uu);
        alertView = (TextView) findViewById(R.id.bz);
        // The badge stays hidden until setAlert receives a positive number.
        alertView.setVisibility(GONE);

        // The icon gets its accessibility description from R.string.aw2, since an ImageView has no
        // text to read out.
        String directDialString = getResources().getString(R.string.aw2);
        ViewAccessibility.setDescription(dialIcon, directDialString);

        // Only the icon has a click listener here; the badge and the frame around it do not.
        dialIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                preformClick();
            }
        });

    }

    /**
     * Can also be called directly to act as if the icon had been tapped. It does nothing while no
     * listener is set, and it builds a new MenuItem on every call.
     */
    public void preformClick() {
        if (menuItemClickListener != null) {
            // Only getItemId carries information. The getters return null, 0 or false, isVisible
            // and isEnabled report false, and the setters change nothing and return null. The
            // listener should therefore switch on the id and not chain calls on the item.
            menuItemClickListener.onMenuItemClick(new MenuItem() {
                @Override
                public int getItemId() {
                    return R.id.b1;
                }

                @Override
                public int getGroupId() {
                    return 0;
                }

                @Override
                public int getOrder() {
                    return 0;
                }

                @Override
                public MenuItem setTitle(CharSequence title) {
                    return null;
                }

                @Override
                public MenuItem setTitle(int title) {
                    return null;
                }

                @Override
                public CharSequence getTitle() {
                    return null;
                }

                @Override
                public MenuItem setTitleCondensed(CharSequence title) {
                    return null;
                }

                @Override
                public CharSequence getTitleCondensed() {
                    return null;
                }

                @Override
                public MenuItem setIcon(Drawable icon) {
                    return null;
                }

                @Override
                public MenuItem setIcon(int iconRes) {
                    return null;
                }

                @Override
                public Drawable getIcon() {
                    return null;
                }

                @Override
                public MenuItem setIntent(Intent intent) {
                    return null;
                }

                @Override
                public Intent getIntent() {
                    return null;
                }

                @Override
                public MenuItem setShortcut(char numericChar, char alphaChar) {
                    return null;
                }

                @Override
                public MenuItem setNumericShortcut(char numericChar) {
                    return null;
                }

                @Override
                public char getNumericShortcut() {
                    return 0;
                }

                @Override
                public MenuItem setAlphabeticShortcut(char alphaChar) {
                    return null;
                }

                @Override
                public char getAlphabeticShortcut() {
                    return 0;
                }

                @Override
                public MenuItem setCheckable(boolean checkable) {
                    return null;
                }

                @Override
                public boolean isCheckable() {
                    return false;
                }

                @Override
                public MenuItem setChecked(boolean checked) {
                    return null;
                }

                @Override
                public boolean isChecked() {
                    return false;
                }

                @Override
                public MenuItem setVisible(boolean visible) {
                    return null;
                }

                @Override
                public boolean isVisible() {
                    return false;
                }

                @Override
                public MenuItem setEnabled(boolean enabled) {
                    return null;
                }

                @Override
                public boolean isEnabled() {
                    return false;
                }

                @Override
                public boolean hasSubMenu() {
                    return false;
                }

                @Override
                public SubMenu getSubMenu() {
                    return null;
                }

                @Override
                public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
                    return null;
                }

                @Override
                public ContextMenu.ContextMenuInfo getMenuInfo() {
                    return null;
                }

                @Override
                public void setShowAsAction(int actionEnum) {
                }

                @Override
                public MenuItem setShowAsActionFlags(int actionEnum) {
                    return null;
                }

                @Override
                public MenuItem setActionView(View view) {
                    return null;
                }

                @Override
                public MenuItem setActionView(int resId) {
                    return null;
                }

                @Override
                public View getActionView() {
                    return null;
                }

                @Override
                public MenuItem setActionProvider(ActionProvider actionProvider) {
                    return null;
                }

                @Override
                public ActionProvider getActionProvider() {
                    return null;
                }

                @Override
                public boolean expandActionView() {
                    return false;
                }

                @Override
                public boolean collapseActionView() {
                    return false;
                }

                @Override
                public boolean isActionViewExpanded() {
                    return false;
                }

                @Override
                public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
                    return null;
                }
            });
        }

    }

    /**
     * Display dial btn.
     * @param number the alert number, values < 1 indicates dismiss
     */
    public void setAlert(int number) {
        // Examples: 5 shows 5, 99 shows 99, 100 or more shows 99+, and 0 or a negative number
        // hides the badge.
        if (number > 0) {
            alertView.setVisibility(VISIBLE);
            alertView.setText(number < 100 ? String.valueOf(number) : "99+");
        } else {
            alertView.setVisibility(GONE);
        }
    }

    /**
     * Replaces any earlier listener; passing null makes taps do nothing.
     */
    public void setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

}
