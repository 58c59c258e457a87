/*
 * Backs a RecyclerView that lists a group's member ids under one header row and lets the user pick
 * members. loadContacts gathers the login entry, contact manager and group entry on a worker
 * thread, registers the adapter as a contact listener once, and builds a new row list. It posts
 * that list to the main thread, where it replaces items and updates the owning fragment's empty
 * text and edit menu item. onResult, reload and setSelectionMode all re-run that load, while
 * toggling members only rebinds.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.List;

public class GroupMembersAdapter extends RecyclerView.Adapter<GroupMembersViewHolder>
implements ContactEventListener 
{
	private Activity activity;
	private GroupBlackListFragment headerView;
	private String groupId;
	
	private AccountManager2 manager;
	private ContactManager listener;
	private boolean registered;
	
	/**
	 * Ids picked in selection mode; getSelectedMembers hands out this same list, and it is emptied
	 * when selection mode ends.
	 */
	List<String> selectedMembers = new ArrayList<String>();
	/**
	 * A HeaderItem at position 0 followed by one ContactItem per member id, or empty when there
	 * are none; replaced whole on the main thread.
	 */
	private List<GroupMemberListItem> items = new ArrayList<GroupMemberListItem>();
	private LayoutInflater inflater;
	
	LoginEntry loginEntry;
	ContactEntry groupEntry;
	
	final TaskExecutor executor = new TaskExecutor(
			new CellAdapter<Runnable>(), 
			0, 2, 0, 1);
	
	private ListDialog pendingTask = null;
	private ProgressDialog2 pendingRequest = null;
	
	public boolean canManage = false;
	
	boolean selectionMode = false;
	
	public GroupMembersAdapter(Activity activity, 
			GroupBlackListFragment headerView,
			String groupId) 
	{
		this.activity = activity;
		this.headerView = headerView;
		this.groupId = groupId;
		inflater = LayoutInflater.from(activity);
		// Loading starts here, so the adapter reports no rows until the worker posts its list.
		loadContacts();
	}
	
	public void onResult(int resultId, int resultCode, String[] result) {
		reload();
	}
	
	private void loadContacts() {
        ThreadHelper.execute(new Runnable() {
			@Override
			public void run() {
				if (loginEntry == null) {
					loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
				}
				if (manager == null) {
					manager = ServiceLocator.getAccountManager();
				}
				
				final ContactManager listener = ServiceLocator.getContactManager();
				// The registered flag keeps repeated loads from adding the listener more than
				// once.
				if (listener != null && !registered) {
                	listener.registerListener(GroupMembersAdapter.this, 27);
					registered = true;
                }
				
				final List<GroupMemberListItem> items = new ArrayList<GroupMemberListItem>();
				final ContactEntry groupEntry = listener != null ? listener.getContact(groupId) : null;
				boolean isCurrentUser = ArrayUtils.isCurrentUser(groupId);
				canManage = isCurrentUser || ArrayUtils.isCurrentUserContact(groupId);
				
				// Sized to nicknames so toArray fills it in place; without a group entry it stays
				// empty and no rows are built.
				String[] nicknames = new String[groupEntry != null ? groupEntry.nicknames.size() : 0];
				if (groupEntry != null) {
					groupEntry.nicknames.toArray(nicknames);
				}
				
            	// add members into list
				if (nicknames != null && nicknames.length > 0) {
					HeaderItem header = new HeaderItem();
					// With 3 members and 1 picked, selection mode titles the header with string
					// a3s plus (1), and normal mode with a2j plus (3).
					if (selectionMode) {
						header.title = AppContext.getContext()
								.getString(R.string.a3s) + "(" + selectedMembers.size() + ")";
					} else {
						header.title = AppContext.getContext()
								.getString(R.string.a2j) + "(" + nicknames.length + ")";
					}
					items.add(header);
					
					for (String memberId : nicknames) {
						ContactItem member = new ContactItem();
						member.contactId = memberId;
						items.add(member);
					}
				}
				
				// Computed on the worker and captured as finals so the main-thread block applies
				// this load's values.
				final boolean hasInvitation = nicknames.length > 0;
				final boolean deleteMenuVisible = getSelectedCount() > 0;
				
				ThreadHelper.postToMain(new Runnable() {
					@Override
					public void run() {
						if (activity == null 
								|| activity.isFinishing()) {
							return;
						}
						
						GroupMembersAdapter.this.groupEntry = groupEntry;
						GroupMembersAdapter.this.listener = listener;
						
						GroupMembersAdapter.this.items = items;
						GroupMembersAdapter.this.notifyDataSetChanged();
						
						// Empty text shows only when there are no rows; in selection mode the edit
						// item needs at least one pick, otherwise it needs manage rights and at
						// least one member.
						if (headerView != null) {
							headerView.emptyText.setVisibility(GroupMembersAdapter.this.getItemCount() > 0 ? View.GONE : View.VISIBLE);
							
							if (selectionMode) {
								headerView.editItem.setVisible(deleteMenuVisible);
							} else {
								headerView.editItem.setVisible(canManage && hasInvitation);
							}
						}
					}
				});
			}
		});
    }
	
	public void reload() {
		loadContacts();
	}
	
	public void release() {
		executor.shutdown();
		
		DialogUtil.dismissDialog(pendingTask);
		pendingTask = null;
		DialogUtil.dismissDialog(pendingRequest);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public GroupMembersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return GroupMembersViewHolder.createViewHolder(
				activity, headerView, 
				GroupMembersAdapter.this, listener, parent, viewType, inflater);
	}

	@Override
	public void onBindViewHolder(GroupMembersViewHolder holder, int position) {
		GroupMemberListItem item = items.get(position);
		holder.itemView.bind(item, position);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
	
	@Override
	public int getItemViewType(int position) {
		return items.get(position).type;
	}
	
	public int getSelectedCount() {
		return selectedMembers.size();
	}
	
	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
		
		// Leaving selection mode drops all picks; the reload then rebuilds the header title and
		// menu state for the new mode.
		if (!this.selectionMode) {
			selectedMembers.clear();
		}
		loadContacts();
	}
	
	public List<String> getSelectedMembers() {
		return selectedMembers;
	}
	
	public void onItemClicked(int position) {
		// The row must be a ContactItem, so position 0, the header, fails the cast; taps on the
		// user's own id are ignored.
		ContactItem item = (ContactItem) items.get(position);
		
		String memberId = item.contactId;
		if (loginEntry != null 
				&& memberId.equals(loginEntry.hid)) {
			return;
		}
		toggleMember(memberId);
	}
	
	public void toggleMember(String memberId) {
		if (selectedMembers.contains(memberId)) {
			selectedMembers.remove(memberId);
		} else {
			selectedMembers.add(memberId);
		}
		// The header count is not refreshed here; it changes only on the next load.
		notifyDataSetChanged();
	}
	
	public void openMemberChat(int position) {
		ContactItem item = (ContactItem) items.get(position);
		
		final String memberId = item.contactId;
		// Nothing opens without a group id; the user's own row opens MeEditorFragment, and any
		// other row opens that member's profile with the group id under group.id.
		if (TextUtils.isEmpty(groupId)) {
			return;
		}
		
        if (loginEntry != null && memberId.equals(loginEntry.hid)) {
            DalvenoContainerActivity.presentFragmentWithAnim(activity, MeEditorFragment.class, null, 1);
        } else {
        	Bundle bundle = new Bundle();
            bundle.putString("group.id", groupId);
            
            String returnName = "Group";
            
        	ProfileFragment.openProfile(activity,
        			memberId,
        			false, 
        			returnName, 
        			bundle, 1);
        }
		
	}
	
	public void unregister() {
		ThreadHelper.execute(new Runnable() {
			
			@Override
			public void run() {
				// If no load has published a manager yet, the current one from ServiceLocator is
				// unregistered instead.
				ContactStore listener2 = listener;
                if (listener2 == null) {
                    // fall back to the current contact store
                    listener2 = ServiceLocator.getContactManager();
                }
                if (listener2 != null) {
					listener2.unregisterListener(GroupMembersAdapter.this);
					registered = false;
				}
			}
		});
        
        // Cleared at once on the calling thread when a manager is cached, so a load started
        // afterwards sees it false.
        if (listener != null) {
            registered = false;
        }
	}

}
