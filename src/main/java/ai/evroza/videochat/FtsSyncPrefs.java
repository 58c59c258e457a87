/*
 * Wraps a CachingPreferences store with typed accessors for one global index-synced flag and a
 * per-hid conversation-name state integer, each under a fixed key string.
 */
package ai.evroza.videochat;

public class FtsSyncPrefs {

    private CachingPreferences store;

    FtsSyncPrefs(CachingPreferences store) {
        this.store = store;
    }

    private void prepare() {
    }

    //
    //============================= public operations =============================
    //
    public void loadData() {
        // Any Throwable from prepare is logged and swallowed, so loadData never throws.
        try {
            prepare();
        } catch (Throwable t) {
            FileLogger.errorWithThrowable("[JING] failed to load fts data", t);
        }
    }

    public boolean setConvNameState(String hid, int state) {
        return store.putInt("KEY.KEY_CONV_NAME" + hid, state);
    }

    public boolean setIndexSynced(boolean synced) { return store.putBoolean("KEY.KEY_INDEX_SYNC12", synced); }

    public boolean isIndexSynced() {
        FileLogger.info("KEY.KEY_INDEX_SYNC12");
        return store.getBoolean("KEY.KEY_INDEX_SYNC12", false);
    }

    public int getConvNameState(String hid) {
        // The hid is appended directly to the key prefix with no separator; a hid with no stored
        // value reads as 0.
        return store.getInt("KEY.KEY_CONV_NAME" + hid, 0);
    }
}
