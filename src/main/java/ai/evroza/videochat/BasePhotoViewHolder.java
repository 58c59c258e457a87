/*
 * Base for photo list rows: the constructor inflates the given layout into itemView and keeps the
 * activity, host fragment, uploader and data passed in. Subclasses fill the row in bind and can
 * call showOptionsMenu to build a popup menu positioned against a view.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BasePhotoViewHolder{
    protected WorkerPool dataItem = null;
    String key;
    BaseContainerFragment host;
    public View itemView;
    protected int viewType;
    ViewGroup parent;
    UserPhotoUploader uploader;
    Activity activity;
    LayoutInflater inflater;
    public BasePhotoViewHolder(Activity activity, BaseContainerFragment host, UserPhotoUploader uploader, WorkerPool dataItem, String key, ViewGroup parent, int layout, int viewType) {
        this.activity = activity;
        this.host = host;
        this.uploader = uploader;
        this.dataItem = dataItem;
        this.key = key;
        this.parent = parent;
        inflater = activity.getLayoutInflater();
        // Passing parent with false lets the inflater use the parent's layout parameters without
        // adding the view to it.
        itemView = inflater.inflate(layout, this.parent, false);
        this.viewType = viewType;
    }

    public abstract void bind(ListItem listItem, int position);

    protected void showOptionsMenu(View anchor, int[] ids, OptionMenuAdapter.PopupMenuCallback callback) {
        OptionMenuAdapter menu = new OptionMenuAdapter(activity);
        menu.setCallback(callback);
        Resources r = AppContext.getInstance().getResources();

        for (int i = 0; i < ids.length; i ++) {
            // Each id serves as both the menu item id and the string resource for its title, so
            // callbacks can compare getItemId() against the same R.string values.
            menu.add(0, ids[i], 0, r.getString(ids[i]));
        }
        AnchoredPopup popupMenu = new AnchoredPopup(activity, anchor);
        popupMenu.setMenu(menu);
        popupMenu.setAnchorGravity(Gravity.NO_GRAVITY);
        popupMenu.setFocusable(true);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // The offset puts the popup near the anchor's right edge and a little above its vertical
        // middle. For an anchor at (100, 400) that is 200 wide and 60 tall, if dpToPx(8) gives 16
        // and dpToPx(3) gives 6, the offset is x = 100 + 200 - 16 = 284 and y = 400 - 30 + 6 =
        // 376.
        popupMenu.setOffset(location[0] + anchor.getWidth() - ScreenUtils.dpToPx(8), location[1] - anchor.getHeight() / 2 + ScreenUtils.dpToPx(3));
    }
}
