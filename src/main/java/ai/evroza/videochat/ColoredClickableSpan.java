/*
 * Styles a text span as underlined italic sans-serif in a color from a resource id, and forwards
 * clicks to an optional listener.
 */
package ai.evroza.videochat;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ColoredClickableSpan extends ClickableSpan {

    private View.OnClickListener listener;
    private int colorRes;

    public ColoredClickableSpan(int colorRes, View.OnClickListener listener){
        this.listener = listener;

        this.colorRes = colorRes;
    }
    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
        // colorRes is a resource id, resolved through the application context on every draw.
        ds.setColor(AppContext.getContext().getResources().getColor(colorRes));
        ds.setUnderlineText(true);
    }

    @Override
    public void onClick(View widget) {
        // A null listener makes the click do nothing.
        if (listener != null) {
            listener.onClick(widget);
        }
    }
}
