package ai.evroza.videochat;

import android.content.Context;

/**
 * Fixed option config. Callers must accept null from g(Context), h(Context) and c(Context), since
 * those have no text here.
 */
public class DefaultOptionText implements ActionConfig{

    @Override
    public String f(Context context) {
        return context.getString(R.string.tm);
    }

    @Override
    public String g(Context context) {
        return null;
    }

    @Override
    public String h(Context context) {
        return null;
    }

    /**
     * Returned as literal tokens rather than resource strings, so they stay the same in every
     * locale.
     */
    @Override
    public String e() {
        return "DENY";
    }

    @Override
    public String f() {
        return "ACCEPT";
    }

    /**
     * Text for the remaining slots is resolved through the given context on every call.
     */
    @Override
    public String b(Context context) {
        return context.getString(R.string.yv);
    }

    @Override
    public String c(Context context) {
        return null;
    }

    @Override
    public String e(Context context) {
        return context.getString(R.string.ww);
    }

    @Override
    public String a(Context context) {
        return context.getString(R.string.yu);
    }

    @Override
    public String d(Context context) {
        return context.getString(R.string.y2);
    }

    @Override
    public boolean a() {
        return false;
    }

    @Override
    public boolean b() {
        return false;
    }

    @Override
    public int c() {
        return 1;
    }

    @Override
    public int d() {
        return 1;
    }
}
