/*
 * ActionConfig that is visible but disabled, with a title and cancel text from string resources
 * and 0 for both the icon code and the level. Every other text, the action and the type name are
 * null.
 */
package ai.evroza.videochat;

import android.content.Context;

public class DisabledSellConfig implements ActionConfig {

    @Override
    public String getTitle(Context context) {
        // This title resource differs from DisabledBuyConfig's; every other value is the same in
        // both classes.
        return context.getString(R.string.wx);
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

    /**
     * Among the configs shown, only this class and DisabledBuyConfig return false here.
     */
    @Override
    public boolean isEnabled() {
        return false;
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

    @Override
    public int getLevel() {
        return 0;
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
