/*
 * Declares an empty abstract adapter base that adds nothing to BaseAdapter.
 */
package ai.evroza.videochat;

import android.widget.BaseAdapter;

public abstract class AbstractListAdapter extends BaseAdapter {

}
