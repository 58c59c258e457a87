// Stand-in for AndroidPdfViewer's DefaultScrollHandle: a small label that shows the current page.
package ai.evroza.videochat;

import android.content.Context;
import android.widget.TextView;

public class PdfScrollHandle extends TextView {
    public PdfScrollHandle(Context context) {
        super(context);
    }
}
