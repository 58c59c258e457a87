package ai.evroza.videochat;

import java.nio.charset.StandardCharsets;

public class UrlUtils extends UrlBuilder {
    public static final TicketHelper ticketHelper = new TicketHelper();

    /** Signs with a login token instead of the server key. */
    public static class TicketHelper {
        public String computeTicket(long time, String token) {
            return UrlCodec.encodeXor(time, token == null ? null : token.getBytes(StandardCharsets.UTF_8));
        }

        public String computeTicket(long time, long pid, String token) {
            return UrlCodec.encodeXorPair(time, pid, token == null ? null : token.getBytes(StandardCharsets.UTF_8));
        }
    }
}
