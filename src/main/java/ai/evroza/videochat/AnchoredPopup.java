package ai.evroza.videochat;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.view.Gravity;
import android.view.View;

/**
 * Shows a menu in a popup next to an anchor view, at a point given in screen coordinates. The
 * popup is the support library's MenuPopupHelper.
 */
public class AnchoredPopup {

    private final Context context;
    private final View anchor;
    private MenuBuilder menu;
    private int gravity = Gravity.NO_GRAVITY;
    private boolean forceShowIcon = false;
    private MenuPopupHelper helper;

    public AnchoredPopup(Context context, View anchor) {
        this.context = context;
        this.anchor = anchor;
    }

    public void setMenu(MenuBuilder menu) {
        this.menu = menu;
    }

    public void setAdapter(MenuBuilder menu) {
        setMenu(menu);
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setAnchorGravity(int gravity) {
        setGravity(gravity);
    }

    public void setForceShowIcon(boolean forceShowIcon) {
        this.forceShowIcon = forceShowIcon;
    }

    /**
     * The popup always takes focus and closes on an outside tap, so these only keep the
     * callers' settings readable.
     */
    public void setFocusable(boolean focusable) {
    }

    public void setDismissOnOutside(boolean dismiss) {
    }

    public void setAnimationStyle(int style) {
    }

    /**
     * Shows the menu with its top-left corner at the screen point (x, y). Nothing shows without
     * a menu or an anchor.
     */
    public void show(int x, int y) {
        if (menu == null || anchor == null) {
            return;
        }
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        helper = new MenuPopupHelper(context, menu, anchor);
        helper.setGravity(gravity);
        helper.setForceShowIcon(forceShowIcon);
        helper.show(x - location[0], y - location[1] - anchor.getHeight());
    }

    public void showAt(int x, int y) {
        show(x, y);
    }

    public void setOffset(int x, int y) {
        show(x, y);
    }

    public void dismiss() {
        if (helper != null) {
            helper.dismiss();
        }
    }
}
