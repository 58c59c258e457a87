/*
 * Holds a probe's host and socket; connected means non-null and connected.
 */
package ai.evroza.videochat;

import java.net.Socket;

public class ProbeResult {
    Socket socket = null;

    String host = null;

    public boolean isSocketConnected() {
        return socket != null && socket.isConnected();
    }
}
