package ai.evroza.videochat;

import com.dalveno.library.entry.LoginEntry;

/**
 * Uploads the pending periodic reports of the logged-in account (sticker use counters and the
 * wallet event channels) on a worker thread.
 */
public class ReportRunner {

    private ReportRunner() {
    }

    public static void runAllReports(final LoginEntry loginEntry, AppPreferences preferences) {
        if (loginEntry == null || !loginEntry.isReady()) {
            return;
        }
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                StickerManager stickerManager = UserDataManager.getStickerManager();
                if (stickerManager != null) {
                    stickerManager.reportPending(System.currentTimeMillis());
                }
                WalletReporter.uploadPending();
            }
        });
    }
}
