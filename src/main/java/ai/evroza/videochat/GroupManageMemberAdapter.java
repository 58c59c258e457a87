/*
 * Shows the members of one group, with optional check boxes for choosing members and a debounced
 * text search. Member ids are loaded off the main thread from the contact manager and reordered,
 * then swapped into allItems and allIds on the main thread. getIdAt, getCount and getView read
 * either that list or searchResults, depending on searchMode. Each row binds the cached name and
 * avatar first, fetches whatever is missing in the background, and binds a result only while the
 * row still shows the same id. destroy unregisters the listener and shuts down the worker pool
 * when the list goes away.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.PinnedHeaderListView;
import com.dalveno.cmp.RoundCornerView;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupManageMemberAdapter extends AbstractListAdapter implements ResultCallback, AbsListView.OnScrollListener {
	private ContactManager contactService = null;
	private LoginEntry loginEntry = null;
	private SessionManager sessionManager;
	private ContactEntry groupEntry = null;

	private Activity activity = null;
	private String groupId = null;

	private boolean searchMode = false;
	private List<String> searchResults = new ArrayList<String>();
	private String searchText;
	/**
	 * Maps a contact account to the field index that matched, as returned by
	 * SearchIndex.searchContacts; bindName uses it to decide where the highlight goes.
	 */
	private Map<String, Integer> searchHighlights = new HashMap<String, Integer>();
	private Runnable searchRunnable;
	private SearchIndex searchIndex;
	private ForegroundColorSpan highlightSpan;
	/**
	 * The search text that the current results belong to, used for highlighting; searchText
	 * instead tracks the latest typed text.
	 */
	private String searchKey;

	/**
	 * Holds the same ids as allItems, as an array, so they can be handed to the search index.
	 */
	private String[] allIds = new String[0];
	private List<String> allItems = new ArrayList<String>();

	private List<String> selectedItems = new ArrayList<String>();
	private boolean pendingLoad =false;

	private final GroupManageFragment listener;
	private LayoutInflater inflater;

	public GroupManageMemberAdapter(Activity activity, String groupId, GroupManageFragment listener) {
		this.activity = activity;
		this.groupId = groupId;
		this.inflater = LayoutInflater.from(this.activity);
		this.listener = listener;


		this.loadContacts();


	}

	@Override
	public void onResult(int resultCode, int requestCode, String[] params) {
		// For result code 32, the list is redrawn once for each named id it currently shows, and
		// ids not shown cause no redraw. Any other code reloads the whole member list.
		if (resultCode == 32) {
			if (params != null) {
				final List<String> names = Arrays.asList(params);
				ThreadDispatcher.postToMain(new Runnable() {
					public void run() {
						// The posted work runs later, so the activity may have closed in the
						// meantime.
						if (activity == null || activity.isFinishing()) {
							return;
						}
						for(String name : names) {
							int pos = -1;
							if(searchMode) {
								pos = searchResults.indexOf(name);
							} else {
								pos = allItems.indexOf(name);
							}
							if(pos > -1) {
								notifyDataSetChanged();
							}
						}
					}
				});
			}
		} else {
			this.reload();
		}
	}

	/**
	 * Runs the avatar loads from getView, apart from ThreadDispatcher, which runs the name loads.
	 */
	final WorkerPool executor = new WorkerPool(new CircularDeque<Runnable>(), 0, 2, 0, 1);
	private ListDialog bitmapTask = null;
	private LoadingDialog callTask = null;

	/**
	 * Keeps the listener from being registered more than once; reconnect clears it.
	 */
	private boolean loadRequested = false;

	private void loadContacts() {
		ThreadDispatcher.execute(new Runnable() {

			@Override
			public void run() {
				if (loginEntry == null) {
					loginEntry = SessionManager.getInstance().getLoginEntry();
				}
				if (sessionManager == null) {
					sessionManager = SessionManager.getInstance();
				}
				final ContactManager service = ServiceLocator.getContactManager();
				// Registration happens only on the first load that finds a service, guarded by
				// loadRequested.
				if (service != null && !loadRequested) {
					service.registerListener(GroupManageMemberAdapter.this, 57);
					loadRequested = true;
				}
				String[] array = service != null ? service.getGroupMemberArray(groupId) : null;
				final ArrayList<String> list = new ArrayList<String>();
				// Skips the logged-in user. For example, ids [me, A, owner, B, C] with B in the
				// group's aliases become [A, owner, B, C] here, and the reordering below turns
				// that into [B, A, C].
				if(array != null && array.length > 0) {
					for(int i = 0; i < array.length; i ++) {
						if(loginEntry.hid.equals(array[i])) {
							continue;
						}
						list.add(array[i]);
					}
				}
				final ContactEntry group = service != null ? service.getContact(groupId) : null;
				contactService = service;
				groupEntry = group;
				// Without a group entry the owner stays in the list and the service's order is
				// kept.
				if (group != null) {
					// admins first, then the other members; the owner is left out
					List<String> members = new ArrayList<String>();
					List<String> admins = new ArrayList<String>();
					for(String mid : list) {
						if(group.owner.equals(mid)) {
							continue;
						}
						if(!group.aliases.contains(mid)) {
							members.add(mid);
						} else {
							admins.add(mid);
						}
					}
					list.clear();
					list.addAll(admins);
					list.addAll(members);
				}
				FileLogger.info("list.size:" + list.size());
				ThreadDispatcher.postToMain(new Runnable() {

					@Override
					public void run() {
						// allItems is replaced only on the main thread, so getView never reads a
						// list that is still being built.
						if (activity != null && !activity.isFinishing()) {
							allItems = list;
							allIds = list.toArray(new String[list.size()]);
							if(listener != null) {
								// The empty view shows only when the loaded list has no entries.
								listener.emptyView.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
							}
							// An index built earlier would otherwise go on searching the old ids;
							// if none exists yet, search builds one from allIds.
							if(searchIndex != null) {
								searchIndex.updateContactIds(allIds);
							}
							notifyDataSetChanged();
							listener.hideLoading5();
						}
					}

				});
			}
		});
	}


	public void reload() {
		this.loadContacts();
	}

	@Override
	public Object getItem(int position) {
		return getIdAt(position);
	}

	public static class ContactViewHolder {
	    public View rootView;
	    public TextView nameView;
	    public TextView titleView;
	    public TextView highlightView;
	    public RoundCornerView avatarView;
		public TextView subtitleView;
		public View contactLayout;
		public View searchLayout;
		public CheckBox selectCheckBox;
		public ImageView roleIcon;

		public String boundId;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private void setVisibilityIfChanged(View view, int visibility) {
		if (view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Can be null when the position is outside the list of the current mode.
		final String id = getIdAt(position);
		ContactViewHolder mHolder;
		// Only a freshly inflated row builds a holder; a recycled row reuses the holder stored in
		// its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.i5, parent, false);

			mHolder = new ContactViewHolder();
			mHolder.rootView = convertView;
			mHolder.nameView = (TextView)convertView.findViewById(R.id.tf);
			mHolder.titleView = (TextView)convertView.findViewById(R.id.th);
			mHolder.highlightView = (TextView)convertView.findViewById(R.id.tj);
			mHolder.avatarView = (RoundCornerView)convertView.findViewById(R.id.ta);
			mHolder.subtitleView = (TextView)convertView.findViewById(R.id.tb);

			mHolder.contactLayout = convertView.findViewById(R.id.te);
			mHolder.searchLayout = convertView.findViewById(R.id.ti);
			mHolder.selectCheckBox = (CheckBox) convertView.findViewById(R.id.t9);

			mHolder.roleIcon  = (ImageView) convertView.findViewById(R.id.a1z);

			convertView.setTag(mHolder);
		} else {
			mHolder = (ContactViewHolder)convertView.getTag();
		}

		// In search mode bindName writes titleView and highlightView in the search layout;
		// otherwise it writes nameView in the contact layout.
		if (searchMode) {
			this.setVisibilityIfChanged(mHolder.searchLayout, View.VISIBLE);
			setVisibilityIfChanged(mHolder.contactLayout, View.GONE);
		} else {
			this.setVisibilityIfChanged(mHolder.searchLayout, View.GONE);
			this.setVisibilityIfChanged(mHolder.contactLayout, View.VISIBLE);
		}

		// Records which id this row shows. The background loads compare against it before binding,
		// since a recycled row may have moved on to another id.
		mHolder.boundId = id;

		// In selection mode the box reflects selectedItems. It is hidden on the user's own row, on
		// the owner's row, and on other admins' rows when the user is an admin.
		if(selectionMode) {
			setVisibilityIfChanged(mHolder.roleIcon, View.GONE);
			mHolder.selectCheckBox.setVisibility(View.VISIBLE);
			if(selectedItems.contains(id)) {
				mHolder.selectCheckBox.setChecked(true);
			} else {
				mHolder.selectCheckBox.setChecked(false);
			}
			if(loginEntry != null && id.equals(loginEntry.hid)) {
				mHolder.selectCheckBox.setVisibility(View.GONE);
				mHolder.roleIcon.setVisibility(View.GONE);
			} else if(groupEntry != null && groupEntry.owner.equals(id)) {
				mHolder.selectCheckBox.setVisibility(View.GONE);
				mHolder.roleIcon.setVisibility(View.GONE);
			} else if(loginEntry != null && groupEntry != null && groupEntry.aliases.contains(loginEntry.hid) && groupEntry.aliases.contains(id)) {//管理员不能操作管理员
				mHolder.selectCheckBox.setVisibility(View.GONE);
				mHolder.roleIcon.setVisibility(View.GONE);

			}
		} else {
			mHolder.selectCheckBox.setVisibility(View.GONE);

		}
		// These are cached lookups that may return null; whatever is null is fetched below.
		ContactEntry contact = this.contactService.getContactDirect(id);

		Bitmap bitmap = this.contactService.getCachedRadiusThumb(id);

		bindName(mHolder, contact, position, searchKey);
		bindAvatar(mHolder, bitmap);

		final boolean loadName = contact == null;
		final boolean loadBitmap = bitmap == null;

		// Captured so that a late name bind highlights with the key in force when the row was
		// bound.
		final String key = this.searchKey;

		// load what is missing in the background and bind it if the row still shows the same id
		if (loadName) {
			// The holder is captured so the main-thread callback can check boundId on the same row
			// object.
			final ContactViewHolder holderCopy = mHolder;
			ThreadDispatcher.execute(new Runnable() {
				@Override
				public void run() {
					ContactEntry data = null;
					if (loadName) {
						data = contactService.getContact(id);
					}

					if (loadName && data != null) {
						final ContactEntry loadedEntry = data;
						ThreadDispatcher.postToMain(new Runnable() {
							@Override
							public void run() {
								if (!id.equals(holderCopy.boundId)) {
									return;
								}
								if (loadName && loadedEntry != null) {
									bindName(holderCopy, loadedEntry, position,
											key);
								}
							}
						});
					}
				}
			});
		}

		// Avatars go to the worker pool, and the same boundId check drops results for rows that
		// now show another contact.
		if (loadBitmap) {
			final ContactViewHolder holderCopy = mHolder;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					Bitmap data = null;
					if (loadBitmap) {
						data = contactService.getRadiusThumb(id);
					}

					if (loadBitmap && data != null) {
						final Bitmap bitmapCopy = data;
						ThreadDispatcher.postToMain(new Runnable() {
							@Override
							public void run() {
								if (!id.equals(holderCopy.boundId)) {
									return;
								}
								if (loadBitmap && bitmapCopy != null) {
									bindAvatar(holderCopy, bitmapCopy);
								}
							}
						});
					}
				}
			});
		}

		return convertView;
	}

	/**
	 * Unregisters from the contact manager, stops the worker pool and dismisses both dialogs.
	 */
	public void destroy() {
		if (this.contactService != null) {
			this.contactService.unregisterListener(this);
		}
		this.executor.shutdown();
		DialogUtils.dismissDialog(bitmapTask);
		bitmapTask = null;
		DialogUtils.dismissDialog(callTask);
	}

	private void bindName(ContactViewHolder holder, ContactEntry contact, int position,
			String key) {
		// The name stays null when the contact is missing, which clears the row's texts below.
		String name = null;
		if (contact != null) {
			name = contact.getMaskedDisplayName();

			//查找
			if (searchMode) {
				SpannableString highlightName = null;
				int matchField = -1;
				if (this.searchHighlights != null && this.searchIndex != null) {
					Integer value = this.searchHighlights.get(contact.account);
					if (value != null) {
						matchField = value;
						// The span is made once from a color resource and reused for every row.
						if (highlightSpan == null) {
							highlightSpan = new ForegroundColorSpan(
									activity.getResources().getColor(
											R.color.cz));
						}
						highlightName = this.searchIndex.highlightMatch(
								this.activity, contact, key, matchField,
								highlightSpan);
					}
				}
				if (highlightName != null) {
					// Field 5 puts the highlight in the title and hides the second line. Any other
					// field keeps the plain name as the title and shows the highlighted match
					// beneath it.
					if (5 == matchField) {
						holder.titleView.setText(highlightName);
						this.setVisibilityIfChanged(holder.highlightView,
								View.GONE);
					} else {
						holder.titleView.setText(name);
						holder.highlightView.setText(highlightName);
						this.setVisibilityIfChanged(holder.highlightView,
								View.VISIBLE);
					}
				} else {
					holder.titleView.setText(name);
					this.setVisibilityIfChanged(holder.highlightView, View.GONE);
				}
				bindRoleIcon(contact, holder.roleIcon);
			} else {
				// The group's own id gets a fixed string. For anyone else, once the group and its
				// remark map are loaded, a non-empty custom name wins, then the group's remark for
				// that account, and then the masked display name. For example, an empty custom
				// name with remark "Sam" shows "Sam".
				if(groupId.equals(contact.account)) {
					name = AppContext.getContext().getString(R.string.a3v);
				} else {
					String remark = "";
					if (groupEntry != null && groupEntry.remarkMap != null) {
						if (TextUtils.isEmpty(contact.customName)) {
							remark = groupEntry.remarkMap.get(contact.account);
						} else {
							remark = contact.customName;
						}
					}
					if (!TextUtils.isEmpty(remark)) {
						name = remark;
					}
				}

				holder.nameView.setText(name);

				this.setVisibilityIfChanged(holder.highlightView, View.GONE);

				bindRoleIcon(contact, holder.roleIcon);

			}
		} else {
			holder.nameView.setText(name);
			holder.titleView.setText(name);
			this.setVisibilityIfChanged(holder.highlightView, View.GONE);
			// Clearing the icon keeps a recycled row from showing a stale role.
			holder.roleIcon.setImageResource(0);
			holder.roleIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Owner and admin icons are hidden in selection mode, and plain members get none. With no
	 * group entry the icon is left as it was.
	 */
	private void bindRoleIcon(ContactEntry contact, ImageView roleIcon) {
	    if(groupEntry != null) {
		    boolean isCreator = groupEntry.owner.equals(contact.account);
			boolean isAdmin = groupEntry.aliases.contains(contact.account);
			if(isCreator) {
				roleIcon.setImageResource(R.drawable.ajz);
				if(selectionMode) {
				   roleIcon.setVisibility(View.GONE);
				} else {
				   roleIcon.setVisibility(View.VISIBLE);
				}
			} else if(isAdmin) {
				roleIcon.setImageResource(R.drawable.ajw);
				if(selectionMode) {
					roleIcon.setVisibility(View.GONE);
				} else {
					roleIcon.setVisibility(View.VISIBLE);
				}
			} else {
				roleIcon.setImageResource(0);
				roleIcon.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reads only the cache and returns "" when the contact is not cached there.
	 */
	public String getNameAt(int position) {
		String id = this.getIdAt(position);
		ContactEntry contact = this.contactService.getContactDirect(id);
		if (contact != null) {
			return contact.getMaskedDisplayName();
		}
		return "";
	}

	/**
	 * Returns null for positions outside the list of the current mode.
	 */
	public String getIdAt(int position) {
		if (this.searchMode) {
			if (position >= 0 && position < this.searchResults.size()) {
				return this.searchResults.get(position);
			}
		} else {
			if (position >= 0 && position < this.allItems.size()) {
				return this.allItems.get(position);
			}
		}
		return null;
	}

	@Override
	public int getCount() {
		if (this.searchMode) {
			return this.searchResults.size();
		}
		return this.allItems.size();
	}

	public int getSelectedCount() {
		return selectedItems.size();
	}

	private void bindAvatar(ContactViewHolder holder, Bitmap bitmap) {
		holder.avatarView.setBitmap(bitmap);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Lets the pinned header follow the first visible row.
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Read by getView and bindRoleIcon and changed through setSelectionMode.
	 */
	private boolean selectionMode = false;

	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
		// Leaving selection mode drops every chosen id, so entering it again starts empty.
		if(!this.selectionMode) {
			this.selectedItems.clear();
		}
		this.notifyDataSetChanged();
	}

	public boolean isSearching() {
		return this.searchMode;
	}

	/**
	 * Each non-empty call cancels the pending run and schedules it 300 ms later, so typing "a" and
	 * then "ab" within that time runs one search for "ab". The runnable is built once and reads
	 * searchText when it runs. Empty text cancels any pending run and leaves search mode at once.
	 */
	public void search(String text) {
		final boolean emptyText = TextUtils.isEmpty(text);
		this.searchText = SearchIndex.normalize(text);
		if (!emptyText) {
			if(searchRunnable==null){
				searchRunnable=new Runnable() {
					@Override
					public void run() {
						// The index is built lazily from the current ids on the first search;
						// loadContacts keeps it up to date after that.
						if(searchIndex==null){
							searchIndex=new SearchIndex();
							searchIndex.updateContactIds(allIds);
						}
						final String doSearchKey=searchText;
						// The map's keys come back in insertion order, which becomes the row
						// order; its values are the matched fields used for highlighting.
						final LinkedHashMap<String, Integer> doSearchResults= searchIndex.searchContacts(doSearchKey, 1, 2, 3, 4, 5, 6);
						final List<String> results = new ArrayList<String>();
						for (String contactId : doSearchResults.keySet()) {
							results.add(contactId);

						}
						ThreadDispatcher.postToMain(new Runnable() {
							@Override
							public void run() {
								// The text was cleared while the search ran, so the results are
								// dropped instead of being shown.
								if (TextUtils.isEmpty(GroupManageMemberAdapter.this.searchText)){
									searchMode=false;
									if(GroupManageMemberAdapter.this.searchResults!=null) {
										searchResults.clear();
									}
									if(GroupManageMemberAdapter.this.searchHighlights!=null) {
										searchHighlights.clear();
									}
									notifyDataSetChanged();
								}else {
									// Results are published only if the text is unchanged, and
									// results and highlights are swapped together so rows never
									// mix two searches.
									if (GroupManageMemberAdapter.this.searchText.equals(doSearchKey)){
										searchKey = doSearchKey;
										searchResults = results;
										searchHighlights = doSearchResults;
										searchMode = true;
										notifyDataSetChanged();
									}else{
										// the text changed while searching, run again with the new text
										ThreadDispatcher.getInternalHandler().post(searchRunnable);
									}
								}

							}
						});
					}
				};
			}
			ThreadDispatcher.getInternalHandler().removeCallbacks(searchRunnable);
			ThreadDispatcher.getInternalHandler().postDelayed(searchRunnable, 300);

		}else{
			ThreadDispatcher.getInternalHandler().removeCallbacks(searchRunnable);
			searchMode=false;
			if(GroupManageMemberAdapter.this.searchResults!=null) {
				searchResults.clear();
			}
			if(GroupManageMemberAdapter.this.searchHighlights!=null) {
				searchHighlights.clear();
			}
			notifyDataSetChanged();
		}

	}

	/**
	 * Unregisters in the background and clears loadRequested, so the next load registers the
	 * listener again.
	 */
	public void reconnect() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				ContactManager service = contactService;
				if (service == null) {
					service = ServiceLocator.getContactManager();
				}
				if (service != null) {
					service.unregisterListener(GroupManageMemberAdapter.this);
					GroupManageMemberAdapter.this.loadRequested = false;
				}
			}
		});
		// Also cleared at once on the calling thread when a service has been loaded, without
		// waiting for the background run.
		if (this.contactService != null) {
			this.loadRequested = false;
		}
	}

}
