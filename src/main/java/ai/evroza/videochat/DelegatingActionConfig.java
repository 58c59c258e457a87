/*
 * ActionConfig that forwards each call to a replaceable delegate set through setDelegate, so one
 * instance can stand for any of the fixed configs in this package. With no delegate, or a null
 * context for the text getters, it returns fallback values instead of calling through. The
 * fallbacks are: disabled and hidden, icon code 1, level 0, empty strings for title, subtitle,
 * hint, cancel text, action and type name, and null for detail, label, footer and note.
 */
package ai.evroza.videochat;

import android.content.Context;

public class DelegatingActionConfig implements ActionConfig {

    /**
     * Null until setDelegate is called; passing null to setDelegate restores the fallback values.
     */
    private ActionConfig delegate;

    public void setDelegate(ActionConfig config) {
        delegate = config;
    }

    @Override
    public boolean isEnabled() {
        if (delegate == null) {
            return false;
        }
        return delegate.isEnabled();
    }

    @Override
    public boolean isVisible() {
        if (delegate == null) {
            return false;
        }
        return delegate.isVisible();
    }

    @Override
    public String getTitle(Context context) {
        // A null context is caught here as well, so the delegate is never called with a null
        // context.
        if (delegate == null || context == null) {
            return "";
        }
        return delegate.getTitle(context);
    }

    @Override
    public String getSubtitle(Context context) {
        if (delegate == null || context == null) {
            return "";
        }
        return delegate.getSubtitle(context);
    }

    /**
     * Even with a delegate set, the result is null for every shown config, because each returns
     * null for the hint.
     */
    @Override
    public  String getHint(Context context) {
        if (delegate == null || context == null) {
            return "";
        }
        return delegate.getHint(context);
    }

    @Override
    public String getCancelText(Context context) {
        if (delegate == null || context == null) {
            return "";
        }
        return delegate.getCancelText(context);
    }

    @Override
    public int getIconRes() {
        // Icon code 1 is used only as this fallback; the shown configs return 0, 2 or 3.
        if (delegate == null) {
            return 1;
        }
        return delegate.getIconRes();
    }

    @Override
    public int getLevel() {
        // The fallback level 0 equals the level of the Disabled and PendingSell configs.
        if (delegate == null) {
            return 0;
        }
        return delegate.getLevel();
    }

    @Override
    public String getAction() {
        // The fallback is an empty string, whereas every shown config returns null for the action.
        if (delegate == null) {
            return "";
        }
        return delegate.getAction();
    }

    @Override
    public String getTypeName() {
        if (delegate == null) {
            return "";
        }
        return delegate.getTypeName();
    }

    @Override
    public String getDetail(Context context) {
        // Detail, label, footer and note fall back to null rather than to the empty string the
        // other text getters use.
        if (delegate == null || context == null) {
            return null;
        }
        return delegate.getDetail(context);
    }

    @Override
    public String getLabel(Context context) {
        if (delegate == null || context == null) {
            return null;
        }
        return delegate.getLabel(context);
    }

    @Override
    public String getFooter(Context context) {
        if (delegate == null || context == null) {
            return null;
        }
        return delegate.getFooter(context);
    }


    @Override
    public String getNote(Context context) {
        if (delegate == null || context == null) {
            return null;
        }
        return delegate.getNote(context);
    }

}
