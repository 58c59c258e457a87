/*
 * A minimal enabled, visible option at level 3. Only the title and cancel text are resolved from
 * resources; every other text getter, along with action and type name, returns null.
 */
package ai.evroza.videochat;

import android.content.Context;

public class DefaultActionOption implements ActionConfig {
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.uo);
    }

    @Override
    public String getSubtitle(Context context) {
        return null;
    }

    /**
     * Uses cancel resource y3, as do the appeal acknowledge options, CancelOnlyActionOption and
     * DisabledActionOption; the other options here use y2.
     */
    @Override
    public String getCancelText(Context context) {
        return context.getString(R.string.y3);
    }

    @Override
    public String getDetail(Context context) {
        return null;
    }

    @Override
    public String getLabel(Context context) {
        return null;
    }

    @Override
    public String getFooter(Context context) {
        return null;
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

    /**
     * The plain integer 3, equal to getLevel.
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
    public int getLevel() {
        return 3;
    }

    /**
     * With both action and type name null, nothing in this object marks it as APPEAL or CANCEL.
     */
    @Override
    public String getAction() {
        return null;
    }

    @Override
    public String getTypeName() {
        return null;
    }
}
