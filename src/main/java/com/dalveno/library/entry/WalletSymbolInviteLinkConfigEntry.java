/*
 * Holds an invite link and its rules text, read from JSON and externalized as just those two
 * strings. It has none of the class-name and version header the other entries write, so its stream
 * form depends on this exact order.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class WalletSymbolInviteLinkConfigEntry implements Externalizable {

    public String inviteLink;
    public String rules;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(inviteLink);
        out.writeUTF(rules);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        inviteLink = in.readUTF();
        rules = in.readUTF();
    }

    public static WalletSymbolInviteLinkConfigEntry fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        WalletSymbolInviteLinkConfigEntry entry = new WalletSymbolInviteLinkConfigEntry();
        // Missing keys give empty strings, so both fields are non-null after fromJson.
        entry.inviteLink = jsonObject.optString("inviteLink");
        entry.rules = jsonObject.optString("rules");
        return entry;
    }
}
