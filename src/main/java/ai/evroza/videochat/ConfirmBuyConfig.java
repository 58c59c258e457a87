/*
 * Enabled, visible ActionConfig that supplies only a title and cancel text from string resources
 * and returns 2 for both the icon code and the level. Every other text, the action and the type
 * name are null.
 */
package ai.evroza.videochat;

import android.content.Context;

public class ConfirmBuyConfig implements ActionConfig {

    /**
     * ConfirmSellConfig uses the same title resource. The two classes differ only in icon code and
     * level, which are 2 here and 3 there.
     */
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.ui);
    }

    @Override
    public String getSubtitle(Context context) {
        return null;
    }

    @Override
    public String getCancelText(Context context) {
        return context.getString(R.string.y3);
    }

    @Override
    public String getLabel(Context context) {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * ConfirmBuyAltConfig returns the same icon code and level but a different title resource.
     */
    @Override
    public int getIconRes() {
        return 2;
    }

    @Override
    public String getHint(Context context) {
        return null;
    }


    @Override
    public String getNote(Context context) {
        return null;
    }

    @Override
    public int getLevel() {
        return 2;
    }

    @Override
    public String getAction() {
        return null;
    }

    @Override
    public String getDetail(Context context) {
        return null;
    }

    @Override
    public String getTypeName() {
        return null;
    }

    @Override
    public String getFooter(Context context) {
        return null;
    }
}
