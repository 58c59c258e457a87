/*
 * Row views for a group-member list share this base. The constructor inflates the layout id vType
 * into the container without attaching it, and keeps the activity, fragment, adapter and contact
 * manager that subclasses use. Subclasses find their child views in itemView and fill them in
 * bind.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseItemView {
    public View itemView;

    protected final Activity activity;
    protected final GroupBlackListFragment host;
    protected GroupMembersAdapter callback;
    protected ContactManager contactManager;
    protected LayoutInflater inflater;
    public ViewGroup parent;

    public BaseItemView(Activity act, GroupBlackListFragment par, GroupMembersAdapter mainAdapter, ContactManager cMgr,
                        ViewGroup container, int type, LayoutInflater lif, int vType) {
        this.activity = act;
        this.callback = mainAdapter;
        this.host = par;
        this.contactManager= cMgr;
        this.inflater = lif;
        this.parent = container;
        this.itemView = this.inflater.inflate(vType, this.parent, false);
    }

    /**
     * Calls setVisibility only when the value differs, and ignores a null view, so a layout
     * without that child still binds.
     */
    protected void setVisibilityIfChanged(View vw, int visible) {
        if (vw != null && vw.getVisibility() != visible)
            vw.setVisibility(visible);
    }

    public abstract void bind(GroupMemberListItem item, int position);
}
