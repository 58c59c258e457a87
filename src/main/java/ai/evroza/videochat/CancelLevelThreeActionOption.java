/*
 * A fixed, enabled and visible "CANCEL" option at level 3 with no type name. Title, subtitle,
 * cancel text, detail and footer come from string resources, while label, note and hint are null.
 */
package ai.evroza.videochat;

import android.content.Context;

public class CancelLevelThreeActionOption implements ActionConfig {
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.uh);
    }

    @Override
    public String getSubtitle(Context context) {
        return context.getString(R.string.tu);
    }

    @Override
    public String getCancelText(Context context) {
        return context.getString(R.string.y2);
    }

    @Override
    public String getDetail(Context context) {
        return context.getString(R.string.wj);
    }

    @Override
    public String getLabel(Context context) {
        return null;
    }

    @Override
    public String getFooter(Context context) {
        return context.getString(R.string.wy);
    }

    @Override
    public String getNote(Context context) {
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
        return 3;
    }

    @Override
    public String getHint(Context context) {
        return null;
    }

    /**
     * Differs from CancelLevelTwoActionOption only here and in getIconRes, which both return 3
     * instead of 2.
     */
    @Override
    public int getLevel() {
        return 3;
    }

    @Override
    public String getAction() {
        return "CANCEL";
    }

    /**
     * getAction is set but the type name is null, so callers that key on both values must handle a
     * missing type.
     */
    @Override
    public String getTypeName() {
        return null;
    }
}
