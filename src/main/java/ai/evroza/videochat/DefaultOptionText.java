/*
 * Fixed ActionConfig answers for a single option. Labels and texts come from string resources, and
 * the option is reported as disabled and hidden with fixed icon and level values.
 */
package ai.evroza.videochat;

import android.content.Context;

/**
 * Fixed option config. Callers must accept null from getFooter, getNote and getHint, since those
 * have no text here.
 */
public class DefaultOptionText implements ActionConfig{

    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.tm);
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
    public String getAction() {
        // getAction returns "DENY" while getTypeName returns "ACCEPT". Callers that read one of
        // these will not see the other's value.
        return "DENY";
    }

    @Override
    public String getTypeName() {
        return "ACCEPT";
    }

    @Override
    public String getSubtitle(Context context) {
        return context.getString(R.string.yv);
    }

    @Override
    public String getHint(Context context) {
        return null;
    }

    @Override
    public String getDetail(Context context) {
        return context.getString(R.string.ww);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.yu);
    }

    @Override
    public String getCancelText(Context context) {
        return context.getString(R.string.y2);
    }

    /**
     * Both flags are false, so any caller that respects them will neither show nor enable this
     * option.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public int getIconRes() {
        // This is the literal 1, not an R.drawable reference.
        return 1;
    }

    @Override
    public int getLevel() {
        return 1;
    }
}
