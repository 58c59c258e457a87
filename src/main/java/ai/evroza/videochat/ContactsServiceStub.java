package ai.evroza.videochat;

import android.os.Binder;

/** Binder base of the "dalveno.contact" service; the service takes no calls, its binder only shows it is alive. */
public class ContactsServiceStub extends Binder {
}
