/*
 * Enabled, visible ActionConfig that supplies a title, cancel text and label from string resources
 * and returns 3 for both the icon code and the level. Subtitle, hint, note, detail, footer, action
 * and type name are null.
 */
package ai.evroza.videochat;

import android.content.Context;

public class ReceiveSellConfig implements ActionConfig {

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.u5);
    }

    @Override
    public String getSubtitle(Context context) {
        return null;
    }

    @Override
    public String getCancelText(Context context) {
        return context.getString(R.string.y3);
    }

    /**
     * Besides the two Ack configs, only ReceiveSellConfig and ReceiveBuyConfig return a label.
     */
    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.x5);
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
     * ReceiveBuyConfig returns the same values as this class except that it uses 2 for the icon
     * code and the level.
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
        return null;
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

    @Override
    public String getTypeName() {
        return null;
    }

    @Override
    public String getFooter(Context context) {
        return null;
    }
}
