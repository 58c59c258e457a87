// Stand-in for the X5 core's TbsReaderView (the document reader engine is not rebuilt): a plain
// container that opens no document, so callers take their fallback path.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class TbsReaderView extends FrameLayout {

    /** Told about the reader's actions; the stand-in reports none. */
    public interface ReaderCallback {
    }

    protected final ReaderCallback listener;

    public TbsReaderView(Context context, ReaderCallback listener) {
        super(context);
        this.listener = listener;
    }

    /** Whether the reader can show files of this extension: never without the engine. */
    public boolean preOpen(String extension, boolean ignoreValidate) {
        return false;
    }

    public void openFile(Bundle bundle) {
    }

    public void onStop() {
    }
}
