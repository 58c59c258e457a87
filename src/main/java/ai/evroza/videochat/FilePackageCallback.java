/*
 * Callback for file-package events tied to a remote user: status with a type and error code, state
 * updates carrying a long sn, validity changes, and byte progress.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.FilePackageEntry;

public interface FilePackageCallback {
    public void onPackageStatus(String remoteUser, FilePackageEntry pe, int type, int err);
    public void onPackageUpdate(String remoteUser, FilePackageEntry pkEntry, int state, long sn);
    public void onPackageChanged(String remoteUser, FilePackageEntry pkEntry, boolean valid, boolean starting);
    public void onPackageProgress(String remoteUser, FilePackageEntry pkEntry, int rx, long len);
}
