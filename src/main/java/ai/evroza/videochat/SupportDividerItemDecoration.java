package ai.evroza.videochat;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * The list divider of the recycler pages; the drawing is the support library's.
 */
public class SupportDividerItemDecoration extends DividerItemDecoration {

    public SupportDividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
