// Stand-in for WCDB's Cursor (its native library cannot load here): an android.database.Cursor.
package com.tencent.wcdb;

public interface Cursor extends android.database.Cursor {
}
