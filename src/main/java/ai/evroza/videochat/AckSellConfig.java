/*
 * Fixed ActionConfig that takes its title, subtitle, cancel text, label and note from string
 * resources and returns 3 for both the icon code and the level. Hint, action, detail and footer
 * are null, and the type name is the constant ACKNOWLEDGE.
 */
package ai.evroza.videochat;

import android.content.Context;

public class AckSellConfig implements ActionConfig {

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.ug);
    }

    @Override
    public String getSubtitle(Context context) {
        return context.getString(R.string.ue);
    }

    @Override
    public String getCancelText(Context context) {
        return context.getString(R.string.y3);
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.yn);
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
     * Icon code and level are 3 here and 2 in AckBuyConfig. Every string resource is the same in
     * both classes, so a text change must be made in both.
     */
    @Override
    public int getIconRes() {
        return 3;
    }

    @Override
    public String getHint(Context context) {
        return null;
    }

    @Override
    public String getNote(Context context) {
        return context.getString(R.string.x1);
    }

    @Override
    public int getLevel() {
        return 3;
    }

    @Override
    public String getAction() {
        return null;
    }

    @Override
    public String getDetail(Context context) {
        return null;
    }

    /**
     * AckBuyConfig and this class are the only configs shown that return a non-null type name.
     */
    @Override
    public String getTypeName() {
        return "ACKNOWLEDGE";
    }

    @Override
    public String getFooter(Context context) {
        return null;
    }
}
