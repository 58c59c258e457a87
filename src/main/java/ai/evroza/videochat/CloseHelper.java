package ai.evroza.videochat;

import java.net.DatagramSocket;

public class CloseHelper {
    public static void closeQuietly(DatagramSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
