/*
 * Contract for a push provider: an availability check, token registration and removal, and a name.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.LoginEntry;

public interface PushService {

    boolean isAvailable();

    boolean register(LoginEntry loginEntry);

    boolean unregister(LoginEntry loginEntry);

    String getName();
}
