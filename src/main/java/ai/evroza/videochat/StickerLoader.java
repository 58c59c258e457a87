package ai.evroza.videochat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the emoji list of the sticker panel: smileys and people, then gestures, hearts and
 * common symbols.
 */
public final class StickerLoader {
    private static final int[][] RANGES = {
            {0x1F600, 0x1F64F},
            {0x1F910, 0x1F92F},
            {0x1F44A, 0x1F450},
            {0x1F490, 0x1F49F},
            {0x1F525, 0x1F52B},
            {0x1F380, 0x1F393},
    };

    private static EmojiItem[] cache;

    private StickerLoader() {
    }

    public static synchronized EmojiItem[] loadEmojis(Context context) {
        if (cache == null) {
            List<EmojiItem> items = new ArrayList<>();
            for (int[] range : RANGES) {
                for (int cp = range[0]; cp <= range[1]; cp++) {
                    items.add(EmojiItem.fromCodePoint(cp));
                }
            }
            items.add(EmojiItem.fromCodePoint(0x2764));
            items.add(EmojiItem.fromCodePoint(0x2B50));
            items.add(EmojiItem.fromCodePoint(0x2705));
            cache = items.toArray(new EmojiItem[0]);
        }
        return cache;
    }
}
