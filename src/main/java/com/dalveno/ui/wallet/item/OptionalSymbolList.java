/*
 * Holds the ordered OptionalSymbolItem list for the coin picker. It is built from a
 * WalletCoinsEntry or by newEmpty. It is saved with the same class-name and version header as the
 * items, and each element is written by its own writeExternal, so every item's header sits nested
 * inside one stream.
 */
package com.dalveno.ui.wallet.item;

import com.dalveno.library.entry.WalletCoinEntry;
import com.dalveno.library.entry.WalletCoinsEntry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class OptionalSymbolList implements Externalizable {

	public List<OptionalSymbolItem> items;

	public OptionalSymbolList() {

	}

	@Override
	public void writeExternal(ObjectOutput objectOutput) throws IOException {
		objectOutput.writeUTF(getClass().getName());
		objectOutput.writeInt(1);
		// A null list is written as count 0.
		int count = 0;
		if (null != items) {
			count = items.size();
		}
		objectOutput.writeInt(count);
		for (int i = 0; i < count; ++i) {
			OptionalSymbolItem item = items.get(i);
			// Each item writes its own header, which its readExternal checks on the way back in.
			item.writeExternal(objectOutput);
		}
	}

	@Override
	public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
		String k = objectInput.readUTF();
		if (false == getClass().getName().equals(k)) {
			throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + k);
		}
		int version = objectInput.readInt();
		if (version <= 0) {
			throw new RuntimeException("bad version code from stream: " + version);
		}
		int count = objectInput.readInt();
		// With a count of zero or less, items stays null instead of becoming an empty list. So a
		// list saved empty or null reads back as null.
		if (count > 0) {
			items = new ArrayList<OptionalSymbolItem>();
		}
		for (int i = 0; i < count; ++i) {
			OptionalSymbolItem item = new OptionalSymbolItem();
			item.readExternal(objectInput);
			items.add(item);
		}
	}

	public static OptionalSymbolList fromCoinsEntry(WalletCoinsEntry coinsEntry) {
		// A null entry or an empty coins list returns null, not an empty list; callers that need a
		// non-null list use newEmpty.
		if (null == coinsEntry || coinsEntry.coins.size() == 0) {
			return null;
		}
		OptionalSymbolList list = new OptionalSymbolList();
		list.items = new ArrayList<OptionalSymbolItem>();
		for (WalletCoinEntry coinEntry : coinsEntry.coins) {
			OptionalSymbolItem item = OptionalSymbolItem.fromCoinEntry(coinEntry);
			// Null coin entries are skipped, so the list can be shorter than coins.
			if (null != item) {
				list.items.add(item);
			}
		}
		return list;
	}

	public static OptionalSymbolList newEmpty() {
		OptionalSymbolList list = new OptionalSymbolList();
		list.items = new ArrayList<OptionalSymbolItem>();
		return list;
	}

}
