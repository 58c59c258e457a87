// Stand-in for the X5 core's TbsReaderView (the document reader engine is not rebuilt): a plain
// container that opens no document, so callers take their fallback path.
package ai.evroza.videochat;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class BaseReaderView extends FrameLayout {

    /** Told about the reader's actions; the stand-in reports none. */
    public interface ReaderViewListener {
    }

    protected final ReaderViewListener listener;

    public BaseReaderView(Context context, ReaderViewListener listener) {
        super(context);
        this.listener = listener;
    }

    /** Whether the reader can show files of this extension: never without the engine. */
    public boolean openFile(String extension, boolean ignoreValidate) {
        return false;
    }

    public void openWithBundle(Bundle bundle) {
    }

    public void closeFile() {
    }
}
