/*
 * Enabled, visible ActionConfig with a title and cancel text from string resources, 0 for the icon
 * code and 4 for the level. Every other text, the action and the type name are null.
 */
package ai.evroza.videochat;

import android.content.Context;

public class PendingBuyConfig implements ActionConfig {

    @Override
    public String getTitle(Context context) {
        // The PendingSell configs use a different title resource; PendingBuyAltConfig uses this
        // same one.
        return context.getString(R.string.ts);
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

    @Override
    public int getIconRes() {
        return 0;
    }

    @Override
    public String getHint(Context context) {
        return null;
    }


    @Override
    public String getNote(Context context) {
        return null;
    }

    /**
     * Level 4 is used only by this class and PendingBuyAltConfig, whose values match this class's
     * in every method.
     */
    @Override
    public int getLevel() {
        return 4;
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
