package ai.evroza.videochat;

/**
 * One line of a conversation notification: the text, when it was sent and who sent it.
 */
public class MessageLine {
    private final CharSequence text;
    private final long time;
    private final CharSequence sender;

    public MessageLine(CharSequence text, long time, CharSequence sender) {
        this.text = text;
        this.time = time;
        this.sender = sender;
    }

    public CharSequence getText() {
        return text;
    }

    public long getTime() {
        return time;
    }

    public CharSequence getSender() {
        return sender;
    }
}
