/*
 * Variant of the cascading dialog whose top list comes only from the given strings and whose list
 * area shrinks to fit short lists. Its loadItems runs from the parent's setup after the
 * half-screen height has been applied, so the height chosen here replaces it.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.res.Resources;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

import ai.evroza.videochat.ConfigListParser.ConfigItem;

public class CompactCascadingListDialog extends CascadingListDialog {

	public CompactCascadingListDialog(Context context, String[] items) {
		super(context, items);
	}

	@Override
	protected void loadItems() {
		// There is no resource fallback: without items the top list stays empty and the
		// half-screen height stays.
		List<ConfigItem> list = new LinkedList<ConfigItem>();
		if (items != null && items.length > 0) {
			list = ConfigListParser.parseList(AppContext.get(), items);
		}

		if (list == null || list.isEmpty()) {
			return;
		}

		ItemListAdapter adapter = new ItemListAdapter(list);
		listViews.get(0).setAdapter(adapter);

		FrameLayout fl = (FrameLayout) findViewById(R.id.su);

		int screenHeight = DisplayUtils.getScreenHeight();
		int screenHeightHalf = screenHeight / 2;
		if (items != null && items.length > 0) {
			int itemHeight = 48;
			// Estimates 48 per item scaled by xdpi/160; e.g. 6 items at xdpi 320 give 576 pixels,
			// under half of a 1920-pixel screen, so the area wraps its content.
			int listViewHeight = Math.round((items.length * itemHeight) * (Resources.getSystem().getDisplayMetrics().xdpi / 160f));
			if (listViewHeight < screenHeightHalf) {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				fl.setLayoutParams(layoutParams);
			} else {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenHeightHalf);
				fl.setLayoutParams(layoutParams);
			}
		}
	}
}
