package ai.evroza.videochat;

import android.view.MenuItem;
import android.view.View;

/**
 * Action views and expand listeners of toolbar menu items (search boxes).
 */
public class MenuUtil {

    /**
     * Told when a collapsible action view opens or closes; returning false keeps it as it is.
     */
    public interface OnActionExpandListener {
        boolean onMenuItemActionExpand(MenuItem item);

        boolean onMenuItemActionCollapse(MenuItem item);
    }

    public interface MenuItemCallback extends OnActionExpandListener {
    }

    public interface ExpandListener {
        boolean onExpand(MenuItem item);

        boolean onCollapse(MenuItem item);
    }

    public static View getActionView(MenuItem item) {
        return item == null ? null : item.getActionView();
    }

    public static MenuItem setOnActionExpandListener(MenuItem item, final OnActionExpandListener listener) {
        if (item == null) {
            return null;
        }
        return item.setOnActionExpandListener(listener == null ? null : new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return listener.onMenuItemActionExpand(menuItem);
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return listener.onMenuItemActionCollapse(menuItem);
            }
        });
    }

    public static MenuItem setOnActionExpandListener(MenuItem item, final ExpandListener listener) {
        if (item == null) {
            return null;
        }
        return item.setOnActionExpandListener(listener == null ? null : new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return listener.onExpand(menuItem);
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return listener.onCollapse(menuItem);
            }
        });
    }
}
