/*
 * Enabled, visible ActionConfig that supplies only a title and cancel text from string resources
 * and returns 2 for both the icon code and the level. Every other text, the action and the type
 * name are null.
 */
package ai.evroza.videochat;

import android.content.Context;

public class ConfirmBuyAltConfig implements ActionConfig {

    /**
     * This title resource differs from the one ConfirmBuyConfig uses. Apart from the title, the
     * two classes return the same values.
     */
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.uo);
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
