/*
 * Keeps an ordered list of card names and writes it to an object stream as version 1, a count,
 * then each name; reading clears the list first, so it replaces rather than appends.
 */
package com.dalveno.data.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class ContactCardListEntry implements Externalizable{

    private List<String> cardNames = new ArrayList<>();

    @Override
    public void readExternal(ObjectInput input) throws IOException {
        int v = input.readInt();
        if (v != 1) {
            throw new RuntimeException("bad version code from stream");
        }

        cardNames.clear();
        int cardSize = input.readInt();
        for (int i = 0; i < cardSize; i++) {
            String card = input.readUTF();
            cardNames.add(card);
        }
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeInt(1);

        int cardSize = cardNames.size();
        output.writeInt(cardSize);
        for (String card : cardNames) {
            output.writeUTF(card);
        }
    }

    /**
     * Removes the first match, if any, then appends, so [a, b, c] with a becomes [b, c, a], and an
     * absent name is simply added.
     */
    public void moveToEnd(String userCode) {
        cardNames.remove(userCode);
        cardNames.add(userCode);
    }
}
