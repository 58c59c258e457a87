/*
 * A search record holding conversation and message ids, a type and its entry.
 */
package ai.evroza.videochat;

public class FtsRecord {
    public String convId;
    public String msgId;
    public int type;
    public FtsSearchEntry entry;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof FtsRecord)) return false;
        FtsRecord other = (FtsRecord) obj;
        if (other.type != type) return false;
        // Distinct records are equal only when both are type 4 with matching entry.data ids, so
        // both must carry an entry with data.
        if(other.type == type && type == 4
            && entry.data.id == other.entry.data.id)
            return true;
        return false;
    }
}
