package ai.evroza.videochat;

/**
 * The search result items of FtsSearchEntry (ConvItem, NameItem, ContactItem, AliasItem,
 * MessageItem ...) under the name the result holders use.
 */
public class FtsItems extends FtsSearchEntry {
}
