/*
 * Watches the system contacts provider and tells the UI service when contacts change.
 * ContactsObserver receives each change and reschedules one shared ContactsChangeNotifier one
 * second ahead, so a burst of changes collapses into a single notification. When the notifier
 * runs, it either re-posts itself a minute later, while the current session reports any state
 * other than 1, or sends the contacts-changed action to the UI service. On Android O and later, if
 * the direct service start fails, it falls back to the job-based service.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.provider.ContactsContract;

import com.dalveno.svc.DalvenoUiJobIntentService;
import com.dalveno.svc.DalvenoUiService;

public class ContactsSync extends ContactsServiceStub {
    /**
     * Created lazily by the observer and reused afterwards, so removeCallbacks can always cancel
     * the one pending run.
     */
    ContactsChangeNotifier notifier = null;
    class ContactsChangeNotifier implements Runnable {
        private ContactsChangeNotifier() {}

        @Override
        public void run() {
            try {
                CallStateMachine session = SessionManager.getSession();
                // A live session in any state other than 1 postpones the update, while no session
                // at all lets it go out at once.
                if (session != null && session.getCurrentStateId() != 1) {
                    FileLogger.debug("In calling, delay 1 minute to retry...");
                    // Clearing the pending copy before re-posting keeps at most one retry queued
                    // when a fresh change and a retry overlap.
                    ThreadDispatcher.getInternalHandler().removeCallbacks(notifier);
                    ThreadDispatcher.postToInternalDelayed(this, 60000);
                } else {
                    FileLogger.debug("Contacts changed. notify ui to update...");
                    Context ctx = AppContext.get();
                    Intent intent = new Intent(ctx, DalvenoUiService.class);
                    intent.setPackage(PackageHelper.getPackageName2());
                    intent.setAction("dalveno.actions.ACTION_SYSTEM_CONTACTS_CHANGED");
                    boolean started = ServiceStarter.startServiceSafely(ctx, intent);
                    // Only on Android O or later, where background service starts can be refused,
                    // does a failed start hand the same action to the job-based service; below O
                    // nothing more is tried.
                    if (!started && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        FileLogger.info("[startService] failed, try JobIntentService");
                        Intent jobIntent = new Intent(ctx, DalvenoUiJobIntentService.class);
                        jobIntent.setPackage(PackageHelper.getPackageName2());
                        jobIntent.setAction("dalveno.actions.ACTION_SYSTEM_CONTACTS_CHANGED");
                        DalvenoUiJobIntentService.enqueueWork(ctx, jobIntent);
                    }
                }
            } catch (Throwable e) {
                // Any failure is logged and swallowed so the shared internal handler keeps
                // processing other work.
                FileLogger.infoWithThrowable("handle contacts change error", e);
            }
        }
    }

    class ContactsObserver extends ContentObserver {
        public ContactsObserver() {
            // With a null Handler, onChange is delivered on a binder thread, which is why the real
            // work is posted to the internal handler.
            super(null);
        }

        /**
         * Synchronized so concurrent callbacks create only one notifier. Each call pushes the
         * pending run to one second after the latest change, e.g. changes at 0 ms and 600 ms yield
         * a single run at 1600 ms.
         */
        @Override
        public synchronized void onChange(boolean selfChange) {
            if (notifier == null) {
                notifier = new ContactsChangeNotifier();
            }
            ThreadDispatcher.getInternalHandler().removeCallbacks(notifier);
            ThreadDispatcher.getInternalHandler().postDelayed(notifier, 1000);
        }
    }

    /**
     * Field initializers run before the constructor body, so the observer is already non-null when
     * it is registered.
     */
    ContactsObserver observer = new ContactsObserver();

    public ContactsSync(Context context) {
        try {
            // The true flag also reports changes on every URI beneath the contacts URI, not only
            // the URI itself.
            AppContext.get().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
        } catch (Throwable e) {
            // If registration throws, the error is logged and no change callbacks will ever arrive
            // for this instance.
            FileLogger.errorWithThrowable("it seems user blocks us from accessing contacts", e);
        }
    }
}
