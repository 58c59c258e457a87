// Stand-in for WCDB's Cursor (com.tencent.wcdb.Cursor; its native library cannot load here), under the name the app's search index uses: an android.database.Cursor.
package ai.evroza.videochat;

public interface Cursor extends android.database.Cursor {
}
