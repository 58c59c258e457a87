package ai.evroza.videochat;

/**
 * The other side of a chat a transfer goes to: the hid and the name shown for it.
 */
public class ChatPeer {
    public String hid;
    public String name;
}
