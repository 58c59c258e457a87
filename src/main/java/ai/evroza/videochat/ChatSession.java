/*
 * Persists per-id patch and tar file paths and an overdue flag in a Preferences store, building
 * each key from a fixed prefix, a field tag and the id.
 */
package ai.evroza.videochat;

/**
 * Stores per-id file paths and an overdue flag in Preferences under "dalveno.fileData." keys.
 */
public class ChatSession {

    private final Preferences store;
    ChatSession(Preferences context){

        store = context;

    }

    /**
     * Catches any Throwable from initialization so a failure is logged and reported through
     * ServiceLocator instead of reaching the caller.
     */
    public void load() {
        try {
            initData();
        } catch (Throwable th) {
            Logger.errorWithThrowable("failed to load video data", th);
            ServiceLocator.logLoadError(th);
        }
    }

    private void initData(){

        //noop
    }

    public boolean setPatchPath(String id, String path) {
        return this.store.put("dalveno.fileData.patch_path-" + id, path);
    }

    /**
     * Returns null when no path has been stored for this id.
     */
    public String getPatchPath(String id) {
        return this.store.get("dalveno.fileData.patch_path-" + id, (String) null);
    }

    public boolean setTarPath(String id, String path) {
        return this.store.put("dalveno.fileData.tar_path-" + id, path);
    }

    public String getTarPath(String id) {
        return this.store.get("dalveno.fileData.tar_path-" + id, (String) null);
    }

    public boolean isOverdue(String id) {
        return this.store.putBoolean("dalveno.fileData.overdue-" + id, true);
    }

    public boolean isOverdueStored(String id) {
        return this.store.getBoolean("dalveno.fileData.overdue-" + id, false);
    }

    public void release() {

    }
}
