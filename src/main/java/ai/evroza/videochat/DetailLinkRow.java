package ai.evroza.videochat;

import java.util.ArrayList;
import java.util.List;

/**
 * A detail row that can also carry alternative lines (for a bch address: the legacy form and the
 * cash-address form, each with its caption) for the row's toggle to switch between.
 */
public class DetailLinkRow extends DetailItem {
    public String coinType;
    public String key;
    public int kind;
    public final List<DetailLine> lines = new ArrayList<>();

    public DetailLinkRow(int type) {
        super(type);
    }

    public static class DetailLine {
        public final String text;
        public final String subText;

        public DetailLine(String text, String subText) {
            this.text = text;
            this.subText = subText;
        }
    }
}
