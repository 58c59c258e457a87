/*
 * Rewrites a message's body so each @mention span shows a display name for the mentioned contact,
 * and tests whether an '@' in typed text starts a mention. resolveReferences checks that the
 * metadata JSON holds a non-empty "ref" array, then walks the mentions in order, copying the text
 * between spans and inserting a name for each. Names come from ContactStore, with the sender's
 * remark map and ArrayUtils.maskContactName as fallbacks. An invalid span, an exception or a JSON
 * error returns the original entry unchanged; otherwise a new MessageEntry copies the fields and
 * carries the rewritten body.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RichUrlMessageUtils {
    public RichUrlMessageUtils() {
    }

    /**
     * The input is not modified; the caller gets back either the same object or a new entry.
     */
    public static MessageEntry resolveReferences(MessageEntry messageEntry) {
        if(messageEntry != null && !TextUtils.isEmpty(messageEntry.body) && !TextUtils.isEmpty(messageEntry.metaJson)) {
            if(!messageEntry.hasMentions()) {
                return messageEntry;
            } else {
                try {
                    JSONArray refs;
                    // For "text/richurl-x" the metadata is an array whose second element holds
                    // "ref"; other types keep "ref" at the top level of an object. The "ref" array
                    // only decides whether to rewrite; the mention positions come from
                    // messageEntry.mentions.
                    if(messageEntry.mimeType.equals("text/richurl-x")) {
                        JSONArray metaArray = new JSONArray(messageEntry.metaJson);
                        JSONObject metaObject = (JSONObject)metaArray.get(1);
                        refs = metaObject.optJSONArray("ref");
                    } else {
                        JSONObject object = new JSONObject(messageEntry.metaJson);
                        refs = object.optJSONArray("ref");
                    }

                    if(refs != null && refs.length() > 0) {
                        List<MessageEntry.MentionEntry> mentions = messageEntry.mentions;
                        if(mentions != null && mentions.size() > 0) {
                            ContactStore contactStore = ServiceLocator.getContactManager();
                            if(contactStore == null) {
                                return messageEntry;
                            } else {
                                // Offsets are applied to the body after ResourceUtils.formatText,
                                // so mention starts and lengths must refer to that text.
                                String body = ResourceUtils.formatText(AppContext.get(), messageEntry.body).toString();
                                StringBuilder builder = new StringBuilder();
                                ContactEntry sender = contactStore.getContact(messageEntry.senderId);
                                boolean isStartInvalid = false;
                                // newStart marks the end of the previous span, where the next
                                // stretch of plain text begins.
                                int newStart = 0;

                                try {
                                    for(int index = 0; index < mentions.size(); ++index) {
                                        MessageEntry.MentionEntry mention = mentions.get(index);
                                        // a mention starting past the text ends the scan and keeps what was built
                                        if(body.length() <= mention.start) {
                                            break;
                                        }

                                        int start = mention.start;
                                        // Starts must increase and spans must not overlap. A span
                                        // at offset 0 also counts as invalid because newStart
                                        // begins at 0, and the original entry is returned.
                                        if(start > body.length() || newStart >= start) {
                                            isStartInvalid = true;
                                            break;
                                        }

                                        // For the body "hi @Ann ok" with one mention at 3 of
                                        // length 4, "hi " is copied, newStart becomes 7, the name
                                        // is inserted, and the last-mention step adds " ok".
                                        builder.append(body.substring(newStart, start));
                                        newStart = mention.start + mention.length;
                                        // A span that runs past the end stops the scan and keeps
                                        // only the text before it, with no name and no tail.
                                        if(body.length() < newStart) {
                                            break;
                                        }

                                        if(start > 0 && newStart >= 0) {
                                            // The direct lookup is tried first, and the ordinary
                                            // getContact only when it finds nothing.
                                            ContactEntry mentioned = contactStore.getContactDirect(mention.hid);

                                            if(mentioned == null) {
                                                mentioned = contactStore.getContact(mention.hid);
                                            }

                                            String atName4Display = "";
                                            if(mentioned != null) {
                                                // Hids that IdUtils classifies as 802 or 803 numbers
                                                // show the fixed R.string.a3v text instead of a
                                                // contact name.
                                                if(IdUtils.isNumber802Or803(mention.hid)) {
                                                    atName4Display = AppContext.get().getString(R.string.a3v);
                                                } else {
                                                    // Names are chosen in this order: the contact's
                                                    // custom name, then the sender's remark for that
                                                    // hid, then the masked name.
                                                    if(!TextUtils.isEmpty(mentioned.customName)) {
                                                        atName4Display = mentioned.customName;
                                                    } else if(sender != null && sender.remarkMap != null) {
                                                        atName4Display = sender.remarkMap.get(mention.hid);
                                                    }

                                                    if(TextUtils.isEmpty(atName4Display)) {
                                                        atName4Display = ArrayUtils.maskContactName(mention.hid, mentioned);
                                                    }
                                                }
                                            }

                                            // When no contact is found the name stays empty, so
                                            // the span's text disappears from the body; the null
                                            // check stops a null masked name from being appended.
                                            if (null != atName4Display) {
                                                builder.append(atName4Display);
                                            }
                                        }

                                        // The text after the last span is added only here, so a
                                        // break earlier in the loop leaves the tail out.
                                        if(index == mentions.size() - 1) {
                                            if(newStart < body.length()) {
                                                String newBody = body.substring(newStart, body.length());
                                                builder.append(newBody);
                                            }

                                            isStartInvalid = false;
                                            break;
                                        }
                                    }
                                } catch (Exception ex) {
                                    // Any runtime error during the walk, such as an out-of-range
                                    // substring, returns the original entry.
                                    isStartInvalid = true;
                                    FileLogger.info("GOT something exception, e.msg:" + ex.getMessage());
                                }

                                if(isStartInvalid) {
                                    return messageEntry;
                                } else {
                                    // The copy is given the same mentions list object as the
                                    // original, and any MessageEntry field not listed here is not
                                    // carried over.
                                    MessageEntry newEntry = new MessageEntry();
                                    newEntry.uuid = messageEntry.uuid;
                                    newEntry.body = builder.toString();
                                    newEntry.recipientHid = messageEntry.recipientHid;
                                    newEntry.conversationId = messageEntry.conversationId;
                                    newEntry.senderId = messageEntry.senderId;
                                    newEntry.direction = messageEntry.direction;
                                    newEntry.type = messageEntry.type;
                                    newEntry.timestamp = messageEntry.timestamp;
                                    newEntry.duration = messageEntry.duration;
                                    newEntry.senderHid = messageEntry.senderHid;
                                    newEntry.mimeType = messageEntry.mimeType;
                                    newEntry.originalJson = messageEntry.originalJson;
                                    newEntry.metaJson = messageEntry.metaJson;
                                    newEntry.subType = messageEntry.subType;
                                    newEntry.flags = messageEntry.flags;
                                    newEntry.notifyFlag = messageEntry.notifyFlag;
                                    newEntry.hasAd = messageEntry.hasAd;
                                    newEntry.receiptTime = messageEntry.receiptTime;
                                    newEntry.sendStartTime = messageEntry.sendStartTime;
                                    newEntry.sendEndTime = messageEntry.sendEndTime;
                                    newEntry.deliverStartTime = messageEntry.deliverStartTime;
                                    newEntry.deliverEndTime = messageEntry.deliverEndTime;
                                    newEntry.readStartTime = messageEntry.readStartTime;
                                    newEntry.readEndTime = messageEntry.readEndTime;
                                    newEntry.expireTime = messageEntry.expireTime;
                                    newEntry.hasEliminateFlag = messageEntry.hasEliminateFlag;
                                    newEntry.recallTime = messageEntry.recallTime;
                                    newEntry.hasUnknownFlag = messageEntry.hasUnknownFlag;
                                    newEntry.mentions = messageEntry.mentions;
                                    newEntry.hasEliminate = messageEntry.hasEliminate;
                                    newEntry.eliminate = messageEntry.eliminate;
                                    newEntry.extraProperties = messageEntry.extraProperties;
                                    return newEntry;
                                }
                            }
                        } else {
                            return messageEntry;
                        }
                    } else {
                        return messageEntry;
                    }
                } catch (JSONException ex) {
                    // Malformed metadata leaves the message unchanged; the error is logged only in
                    // debug builds.
                    if(DebugFlags.DEBUG) {
                        FileLogger.info("ALEX" + ex.getMessage());
                    }

                    return messageEntry;
                }
            }
        } else {
            return messageEntry;
        }
    }

    public static boolean isMentionAt(String text, int position) {
        char[] chars = text.toCharArray();
        if(chars.length > position && position >= 0) {
            if(text.startsWith("@") && text.length() == 1) {
                return true;
            } else if(position > 0 && text.length() >= 2 && '@' == chars[position]) {
                if (isWhitespace(chars[(position - 1)])) {
                    return true;
                }
                return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only these four ASCII codes count as whitespace; other Unicode spaces return false.
     */
    public static boolean isWhitespace(char ch) {
        return ch == 32 || ch == 10 || ch == 13 || ch == 9;
    }
}
