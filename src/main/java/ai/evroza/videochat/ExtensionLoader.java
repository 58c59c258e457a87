package ai.evroza.videochat;

import android.content.Context;

/**
 * Prepares the sticker panel's extension data (the emoji table) once per process, off the UI
 * thread, before the panel builds its pages.
 */
public final class ExtensionLoader {
    private static boolean started = false;

    private ExtensionLoader() {
    }

    public static synchronized void init(final Context appContext) {
        if (started || appContext == null) {
            return;
        }
        started = true;
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                StickerLoader.loadEmojis(appContext);
            }
        });
    }
}
