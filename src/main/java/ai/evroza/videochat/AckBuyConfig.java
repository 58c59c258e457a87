/*
 * Fixed ActionConfig that takes its title, subtitle, cancel text, label and note from string
 * resources and returns 2 for both the icon code and the level. Hint, action, detail and footer
 * are null, and the type name is the constant ACKNOWLEDGE.
 */
package ai.evroza.videochat;

import android.content.Context;

public class AckBuyConfig implements ActionConfig {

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
     * This icon code and the level are both 2. AckSellConfig returns the same values as this class
     * except that it uses 3 for both.
     */
    @Override
    public int getIconRes() {
        return 2;
    }

    @Override
    public String getHint(Context context) {
        return null;
    }

    /**
     * Among the configs in this package, only AckBuyConfig and AckSellConfig return a note.
     */
    @Override
    public String getNote(Context context) {
        return context.getString(R.string.x1);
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
        return "ACKNOWLEDGE";
    }

    @Override
    public String getFooter(Context context) {
        return null;
    }
}
