/*
 * Represents one coin in the wallet's optional-coin list and keeps two switch states: the one the
 * user has picked (enabled) and the one last confirmed by the server. An item is built from a
 * WalletCoinEntry by fromCoinEntry and saved by hand through Externalizable, with a class-name and
 * version header. applyToggle must run off the UI thread; it sends a pending change to the server
 * and then sets both flags to the result.
 */
package com.dalveno.ui.wallet.item;

import ai.evroza.videochat.YeeWalletApi;
import ai.evroza.videochat.ApiException;
import ai.evroza.videochat.ThreadUtils;
import ai.evroza.videochat.WalletApi;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WalletCoinEntry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class OptionalSymbolItem implements Externalizable {

	public String	symbol;
	public String	fullName;
	public String	iconUrl;
	/**
	 * The state the user has chosen; it can differ from committedEnabled until applyToggle runs.
	 */
	public boolean	enabled;
	public boolean	committedEnabled;	// the real flag on server
	public String	remark;

	public OptionalSymbolItem() {

	}

	@Override
	public void writeExternal(ObjectOutput objectOutput) throws IOException {
		// The header is the class name, then version 1. readExternal checks both before it reads
		// the fields, so writes and reads must stay in the same order.
		objectOutput.writeUTF(getClass().getName());
		objectOutput.writeInt(1);
		objectOutput.writeUTF(symbol);
		objectOutput.writeUTF(fullName);
		objectOutput.writeUTF(iconUrl);
		objectOutput.writeBoolean(enabled);
		objectOutput.writeBoolean(committedEnabled);
		// Only remark is guarded, so an item with a null remark reads back with an empty string.
		objectOutput.writeUTF(remark == null ? "" : remark);
	}

	@Override
	public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
		String k = objectInput.readUTF();
		if (false == getClass().getName().equals(k)) {
			throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + k);
		}
		int version = objectInput.readInt();
		// Any positive version is accepted, and the fields are read in the version-1 layout.
		if (version <= 0) {
			throw new RuntimeException("bad version code from stream: " + version);
		}
		symbol = objectInput.readUTF();
		fullName = objectInput.readUTF();
		iconUrl = objectInput.readUTF();
		enabled = objectInput.readBoolean();
		committedEnabled = objectInput.readBoolean();
		remark = objectInput.readUTF();
	}

	// threadlize it if need to call it on ui-thread
	public void applyToggle(LoginEntry loginEntry) {
		ThreadUtils.ensureNonUiThread();
		// There is nothing to send when the chosen state already matches the server.
		if (enabled == committedEnabled) {
			// done
			return;
		}
		try {
			// Sends 1 to enable and 0 to disable. A returned status of 1 or -1 counts as enabled,
			// the same rule fromCoinEntry uses; any other status counts as disabled.
			int status = YeeWalletApi.switchCoin(loginEntry, fullName, enabled ? 1 : 0);
			if (status == 1 || status == -1) {
				enabled = true;
				committedEnabled = true;
			} else {
				enabled = false;
				committedEnabled = false;
			}
		} catch (ApiException e) {
			// On failure the user's choice is undone. For example, enabled true and committed
			// false becomes false and false, which is the state before the toggle.
			enabled = !enabled;
			committedEnabled = enabled;
		}
	}

	public static OptionalSymbolItem fromCoinEntry(WalletCoinEntry coinEntry) {
		if (null == coinEntry) {
			return null;
		}
		OptionalSymbolItem item = new OptionalSymbolItem();
		item.symbol = coinEntry.symbol;
		item.fullName = coinEntry.name;
		item.iconUrl = coinEntry.icon;
		// A switcher of 1 or -1 means enabled, so 0 gives a disabled item. remark is left null.
		item.enabled = (1 == coinEntry.switcher || -1 == coinEntry.switcher);
		item.committedEnabled = item.enabled;
		return item;
	}

}
