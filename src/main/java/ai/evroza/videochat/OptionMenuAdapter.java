package ai.evroza.videochat;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;

/**
 * The items of a popup menu; the menu itself is the support library's MenuBuilder.
 */
public class OptionMenuAdapter extends MenuBuilder {

    /**
     * Told when an item is chosen and when the menu changes mode.
     */
    public interface PopupMenuCallback {
        boolean onMenuItemSelected(OptionMenuAdapter menu, MenuItem item);

        void onMenuModeChange(OptionMenuAdapter menu);
    }

    public OptionMenuAdapter(Context context) {
        super(context);
    }

    public void setCallback(final PopupMenuCallback callback) {
        super.setCallback(callback == null ? null : new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                return callback.onMenuItemSelected(OptionMenuAdapter.this, item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
                callback.onMenuModeChange(OptionMenuAdapter.this);
            }
        });
    }
}
