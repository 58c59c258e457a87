package ai.evroza.videochat;

/**
 * One emoji of the emoji panel, held as its text.
 */
public class EmojiItem {
    private final String emoji;

    public EmojiItem(String emoji) {
        this.emoji = emoji;
    }

    public static EmojiItem fromCodePoint(int codePoint) {
        return new EmojiItem(new String(Character.toChars(codePoint)));
    }

    public String getEmoji() {
        return emoji;
    }

    public String getText() {
        return emoji;
    }

    @Override
    public String toString() {
        return emoji;
    }
}
