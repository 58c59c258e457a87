/*
 * Lists a group's member ids in a ListView with optional multi-select and a debounced search.
 * loadMembers fetches the member array, group entry and permission flags on a worker thread,
 * registers the adapter as a contact listener once, and publishes memberIds, disabled and listener
 * on the main thread. getView reads from memberIds or searchResults depending on searching, binds
 * the cached name and avatar, and fetches missing ones in the background, dropping results if the
 * row was rebound. search posts a delayed SearchIndex query and applies its results only if the
 * query is unchanged by then.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalveno.cmp.PinnedHeaderListView;
import com.dalveno.cmp.RoundCornerView;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemberSelectAdapter extends AbstractListAdapter
implements ContactEventListener, AbsListView.OnScrollListener
{

	private Activity activity;
	private String groupId;
	
	private AccountManager2 manager;
	private ContactStore listener;
	private boolean registered;
	
	private LayoutInflater inflater;

	/**
	 * Member ids shown outside search, empty until the first load publishes; replaced whole, never
	 * edited in place.
	 */
	private String[] memberIds = new String[0];
	private List<String> selected = new ArrayList<String>();
	/**
	 * Ids shown checked and locked in select mode: the group owner plus the entry's nicknames,
	 * rebuilt by each load.
	 */
	private List<String> disabled = new ArrayList<String>();

	private LoginEntry loginEntry;
	private ContactEntry groupEntry;
	
	/**
	 * While searching is true, getCount, getMemberId and isDisabled read searchResults instead of
	 * memberIds.
	 */
	private boolean searching = false;
	private String searchQuery;
	private List<String> searchResults = new ArrayList<String>();
	/**
	 * Maps each result id to the number searchContacts returned for it, which bindName passes on
	 * to the highlighter.
	 */
	private Map<String, Integer> searchPositions = new HashMap<String, Integer>();
	
	/**
	 * Built on the first search from memberIds and kept in step by each later load.
	 */
	private SearchIndex highlighter;
	private ForegroundColorSpan highlightSpan;
	private String highlightKeyword;
	/**
	 * Created once and reused, so removeCallbacks can cancel the pending search before the next
	 * one is posted.
	 */
	private Runnable searchRunnable;
	
	/**
	 * Runs the avatar fetches queued by getView; release shuts it down.
	 */
	final TaskExecutor executor = new TaskExecutor(
			new CellAdapter<Runnable>(), 
			0, 2, 0, 1);
	
	/**
	 * True when ArrayUtils.isCurrentUserContact accepts groupId; ids in the group entry's aliases
	 * then cannot be checked or toggled.
	 */
	private boolean showAdmin = false;
	
	private ListDialog task = null;
	private ProgressDialog2 request = null;
	
	boolean canEdit = false;
	
	public MemberSelectAdapter(Activity activity, 
			String groupId) 
	{
		this.activity = activity;
		this.groupId = groupId;
		inflater = LayoutInflater.from(activity);
		
		// Loading starts here, so getCount is 0 until the worker posts the member array.
		loadMembers();
	}
	
	public void onResult(int resultId, int resultCode, String[] result) {
		reload();
	}
	
	private void loadMembers() {
        ThreadHelper.execute(new Runnable() {
			@Override
			public void run() {
				if (loginEntry == null) {
					loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
				}
				if (manager == null) {
					manager = ServiceLocator.getAccountManager();
				}
				
				final ContactStore listener = ServiceLocator.getContactManager();
				// registered stops repeated loads from adding the listener again.
				if (listener != null && !registered) {
                	listener.registerListener(MemberSelectAdapter.this, 27);
					registered = true;
                }
				
				boolean isCurrentUser = ArrayUtils.isCurrentUser(groupId);
				canEdit = isCurrentUser || ArrayUtils.isCurrentUserContact(groupId);
				showAdmin = ArrayUtils.isCurrentUserContact(groupId);
				
				// A null member array becomes an empty one when published.
				final String[] groupMembers = listener != null ? listener.getGroupMemberArray(groupId) : null;
				List<String> groupMembersList = new ArrayList<String>();
				if (groupMembers != null && groupMembers.length > 0) {
					for (String groupMember : groupMembers) {
						groupMembersList.add(groupMember);
					}
				}
				
				final List<String> disabled2 = new ArrayList<String>();
				
				ContactEntry groupEntry = null;
				if (listener != null) {
					groupEntry = listener.getContact(groupId);
				}
				
				// Without a group entry nothing is disabled.
				if (groupEntry != null) {
					disabled2.add(groupEntry.owner);
					disabled2.addAll(groupEntry.nicknames);
				}
				
				Logger.info("list.size:" + groupMembersList.size());
				
				final ContactEntry groupEntry2 = groupEntry;
				ThreadHelper.postToMain(new Runnable() {
					@Override
					public void run() {
						// Results arriving after the activity has begun finishing are dropped.
						if (activity == null 
								|| activity.isFinishing()) {
							return;
						}
						
						MemberSelectAdapter.this.groupEntry = groupEntry2;
						MemberSelectAdapter.this.listener = listener;
						MemberSelectAdapter.this.disabled = disabled2;
						
						MemberSelectAdapter.this.memberIds = groupMembers != null ? groupMembers : new String[0];
						// Keeps an existing search index on the new ids so later searches cover
						// the current members.
						if (MemberSelectAdapter.this.highlighter != null) {
			                MemberSelectAdapter.this.highlighter.updateContactIds(MemberSelectAdapter.this.memberIds);
			            }
						notifyDataSetChanged();
					}
				});
			}
		});
    }
	
	public void reload() {
		loadMembers();
	}

	/**
	 * View holder of the contact item.
	 */
	public static class ViewHolder {
		public View rootView;
		public TextView nameView;
		public TextView subtitleView;
		public TextView matchView;
		public RoundCornerView avatar;
		public TextView remarkView;
		public View normalIndicator;
		public View searchIndicator;
		public CheckBox checkBox;
		/**
		 * Id the row was last bound to; background fetches compare it before writing, so a
		 * recycled row does not take another member's name or avatar.
		 */
		public String boundKey;
	}
	
	private void setVisibilityIfChanged(View view, int visibility) {
		if (view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int position2 = position;
		final String memberId = getMemberId(position);
		final ViewHolder holder;
		// A new row inflates layout h7 and caches its child views in a ViewHolder tag; a recycled
		// row reuses that holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.h7, parent,
					false);
			holder = new ViewHolder();
			holder.rootView = convertView;
			holder.nameView = (TextView) convertView.findViewById(R.id.tf);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.th);
			holder.matchView = (TextView) convertView.findViewById(R.id.tj);
			holder.avatar = (RoundCornerView) convertView
					.findViewById(R.id.ta);
			holder.remarkView = (TextView) convertView.findViewById(R.id.tb);
			holder.normalIndicator = convertView.findViewById(R.id.te);
			holder.searchIndicator = convertView.findViewById(R.id.ti);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.t9);
		
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (searching) {
			setVisibilityIfChanged(holder.searchIndicator, View.VISIBLE);
			setVisibilityIfChanged(holder.normalIndicator, View.GONE);
		} else {
			setVisibilityIfChanged(holder.searchIndicator, View.GONE);
			setVisibilityIfChanged(holder.normalIndicator, View.VISIBLE);
		}
		
		holder.boundKey = memberId;
		
		// The checkbox shows the selection, and disabled ids stay checked and locked. It is hidden
		// on the user's own row, the owner's row and, with showAdmin, any alias row.
		if (selectMode) {
			holder.checkBox.setVisibility(View.VISIBLE);
			if (selected.contains(memberId)) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
			
			if (disabled.contains(memberId)) {
				holder.checkBox.setEnabled(false);
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setEnabled(true);
			}
			
			if (loginEntry != null 
					&& memberId.equals(loginEntry.hid)) {
				holder.checkBox.setVisibility(View.GONE);
			}  else if (groupEntry != null 
					&& groupEntry.owner.equals(memberId)) {
				holder.checkBox.setVisibility(View.GONE);
			} else if (showAdmin 
					&& groupEntry != null
					&& groupEntry.aliases.contains(memberId)) {
				holder.checkBox.setVisibility(View.GONE);
			}
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		
		// Relies on listener, which the first load publishes; a null contact or thumb from these
		// lookups triggers a background fetch below.
		ContactEntry contact = listener.getContactDirect(memberId);
		Bitmap thumb = listener.getCachedRadiusThumb(memberId);
		
		final String keyword = highlightKeyword;
		
		bindName(holder, contact, position2, keyword);
		bindAvatar(holder, thumb);
		
		final boolean missing = contact == null;
		final boolean missingRadiusThumb = thumb == null;
	
		// The name is fetched on ThreadHelper's worker and applied only if holderCopy is still
		// bound to memberId.
		if (missing) {
			final ViewHolder holderCopy = holder;
	        
	        ThreadHelper.execute(new Runnable() {
				@Override
				public void run() {
					final ContactEntry contact = missing ? listener.getContact(memberId) : null;
					if (missing && contact != null) {
	                    ThreadHelper.postToMain(new Runnable() {
							@Override
							public void run() {
								if (!memberId.equals(holderCopy.boundKey)) {
									return;
								}
								
								if (missing && contact != null) {
									bindName(holderCopy, contact, position2, keyword);
								}
							}
						});
					}
				}
	      	});
		}
		
		// Thumbnails go through this adapter's executor rather than ThreadHelper, with the same
		// rebinding check.
		if (missingRadiusThumb) {
			final ViewHolder holderCopy = holder;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					final Bitmap radiusThumb = 
							missingRadiusThumb ? 
							listener.getRadiusThumb(memberId) : 
							null;
							
					if (missingRadiusThumb && radiusThumb != null) {
	                    ThreadHelper.postToMain(new Runnable() {
							@Override
							public void run() {
								if (!memberId.equals(holderCopy.boundKey)) {
									return;
								}
								
								if (missingRadiusThumb && radiusThumb != null) {
									bindAvatar(holderCopy, radiusThumb);
								}
							}
						});
					}
				}
			});
		}
		return convertView;
	}
	
	public void release() {
		executor.shutdown();
		
		DialogUtil.dismissDialog(task);
		task = null;
		DialogUtil.dismissDialog(request);
	}
	
	/**
	 * Outside search the name is customName, else the group's remark for the account, else the
	 * masked display name. In search the name goes to subtitleView. A result whose number is 5
	 * shows its highlighted text there; any other number shows the plain name there and the
	 * highlight in matchView.
	 */
	private void bindName(ViewHolder holder, ContactEntry contact, int position, String keyword) {
		
		if (contact != null) {
			String displayName = contact.getMaskedDisplayName();
			
			if (searching) {
				SpannableString highlightDisplayText = null;
				int position2 = -1;
				if (searchPositions != null && highlighter != null) {
					Integer num = searchPositions.get(contact.account);
					if (num == null) {
						highlightDisplayText = null;
					} else {
						position2 = num.intValue();
						// The span is built once from color cz and shared by all rows.
						if (highlightSpan == null) {
							int highlightColor = activity.getResources()
									.getColor(R.color.cz);
							highlightSpan = new ForegroundColorSpan(
									highlightColor);
						}

						highlightDisplayText = highlighter.highlightMatch(activity, contact, keyword, position2,
								MemberSelectAdapter.this.highlightSpan);
					}
				}
				
				if (highlightDisplayText != null) {
					
					if (5 == position2) {
						holder.subtitleView.setText(highlightDisplayText);
						setVisibilityIfChanged(holder.matchView, View.GONE);
					} else {
						holder.subtitleView.setText(displayName);
						holder.matchView.setText(highlightDisplayText);
						setVisibilityIfChanged(holder.matchView, View.VISIBLE);
					}
				} else {
					holder.subtitleView.setText(displayName);
					setVisibilityIfChanged(holder.matchView, View.GONE);
				}
				
			} else {
				
				String nickname = "";
				if (!TextUtils.isEmpty(contact.customName)) {
					nickname = contact.customName;
				} else if (groupEntry != null 
						&& groupEntry.remarkMap != null) {
					nickname = groupEntry.remarkMap.get(contact.account);
				}
				
				if (TextUtils.isEmpty(nickname)) {
					nickname = displayName;
				}
				
				holder.nameView.setText(nickname);
				setVisibilityIfChanged(holder.matchView, View.GONE);
			}
			
		} else {
			// With no contact the remark lookup is skipped too, so the name view gets null text
			// and shows empty until the background fetch rebinds.
			String nickname = null;
			
			if (groupEntry != null 
					&& groupEntry.remarkMap != null
					&& contact != null) {
				if (TextUtils.isEmpty(contact.customName)) {
					nickname = groupEntry.remarkMap.get(contact.account);
				} else {
					nickname = contact.customName;
				}
			}
			
			holder.nameView.setText(nickname);
			setVisibilityIfChanged(holder.matchView, View.GONE);
		}
		
	}
	
	
	@Override
	public Object getItem(int position) {
		return getMemberId(position);
	}

	/**
	 * Positions outside the active list return null.
	 */
	public String getMemberId(int position) {
		if (searching) {
			if (position >= 0 && position < searchResults.size()) {
				return searchResults.get(position);
			}
		} else {
			if (position >= 0 && position < memberIds.length) {
				return memberIds[position];
			}
		}
		return null;
	}

	@Override
	public int getCount() {
		if (searching) {
			return searchResults.size();
		} else {
			return memberIds.length;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public int getSelectedCount() {
		return selected.size();
	}
	
	/**
	 * Position is one-based here: position 1 checks the first id, so position must be at least 1.
	 */
	public boolean isDisabled(int position) {
		String key = null;
		if (searching) {
			key = searchResults.get(position - 1);
		} else {
			key = memberIds[position - 1];
		}
		return disabled.contains(key);
	}

	private void bindAvatar(final ViewHolder holder, final Bitmap avatar) {
		holder.avatar.setBitmap(avatar);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only a PinnedHeaderListView is told the first visible row, through configureHeaderView.
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}
	}
	
	private boolean selectMode = false;
	
	/**
	 * Leaving select mode clears all picks; this only rebinds and does not reload.
	 */
	public void setSelectionMode(boolean selectionMode) {
		this.selectMode = selectionMode;
		
		if (!this.selectMode) {
			selected.clear();
		}
		notifyDataSetChanged();
	}
	
	public boolean isSearching() {
		return searching;
	}
	
	public List<String> getSelectedMembers() {
		return selected;
	}
	
	/**
	 * Empty text cancels any pending search and shows the full list at once. Otherwise the
	 * normalized query is stored and the search runs 300 ms after the latest call, so typing three
	 * letters quickly gives one search, not three.
	 */
	public void search(String text) {
		boolean empty = TextUtils.isEmpty(text);
		
		searchQuery = SearchIndex.normalize(text);
		
		if (!empty) {
			if (searchRunnable == null) {
				searchRunnable = new Runnable() {
					public void run() {
						if (highlighter == null) {
                            highlighter = new SearchIndex();
                            highlighter.updateContactIds(memberIds);
                        }
						
						final String fullQuery = searchQuery;
						// The result map keeps its insertion order, so the id list follows the
						// order searchContacts produced.
						final LinkedHashMap<String, Integer> result = highlighter.searchContacts(fullQuery, 1, 2,
	                            3, 4, 5, 6);
						
						final List<String> searchResultList = new ArrayList<String>();
						Set<String> accounts = result.keySet();
						for (String account : accounts) {
							searchResultList.add(account);
						}
						
						ThreadHelper.postToMain(new Runnable() {
							
							@Override
							public void run() {
								// The stored query decides the outcome: if it was cleared
								// meanwhile, search ends; if unchanged, these results are
								// published; if changed, the runnable is reposted for the newer
								// query.
								if (TextUtils.isEmpty(searchQuery)) {
									searching = false;
									if (searchResults != null) {
										searchResults.clear();
									}
									if (searchPositions != null) {
										searchPositions.clear();
									}
									notifyDataSetChanged();
								} else {
									if (searchQuery.equals(fullQuery)) {
										highlightKeyword = fullQuery;
										searchResults = searchResultList;
										searchPositions = result;
										searching = true;
										notifyDataSetChanged();
									} else {
										// the query changed meanwhile, search again
										ThreadHelper.getInternalHandler().post(searchRunnable);
									}
								}
							}
						});
					}
				};
			}
			
			ThreadHelper.getInternalHandler().removeCallbacks(searchRunnable);
	        ThreadHelper.getInternalHandler().postDelayed(searchRunnable, 300);
		} else {
			ThreadHelper.getInternalHandler().removeCallbacks(searchRunnable);
			this.searching = false;
			if (searchResults != null) {
				searchResults.clear();
			}
			if (searchPositions != null) {
				searchPositions.clear();
			}
            notifyDataSetChanged();
		}
	}
	
	public void toggleSelectAt(int position) {
		// The user's own id and, with showAdmin, alias ids are skipped.
		String memberId = getMemberId(position);
		if (loginEntry != null 
				&& memberId.equals(loginEntry.hid)) {
			return;
		}
		
		if (showAdmin && groupEntry != null && groupEntry.aliases.contains(memberId)) {
			return;
		}
		
		toggleMember(memberId);
	}
	
	public void toggleMember(String memberId) {
		if (selected.contains(memberId)) {
			selected.remove(memberId);
		} else {
			selected.add(memberId);
		}
		notifyDataSetChanged();
	}
	
	public void openMemberChat(int position) {
		final String memberId = getMemberId(position);
		// Nothing opens without a group id; the user's own row opens MeEditorFragment, and any
		// other row opens the member's profile with group.id in the bundle.
		if (TextUtils.isEmpty(groupId)) {
			return;
		}
		
        if (loginEntry != null 
        		&& memberId.equals(loginEntry.hid)) {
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
	
	public void notifyListener() {
		// Unregisters on a worker thread from the cached store, or from the current one if none
		// was published. registered is cleared at once when a store is cached, so the next load
		// registers again.
		ThreadHelper.execute(new Runnable() {
			
			@Override
			public void run() {
				ContactStore listener2 = listener;
                if (listener2 == null) {
                    // fall back to the current contact store
                    listener2 = ServiceLocator.getContactManager();
                }
                if (listener2 != null) {
					listener2.unregisterListener(MemberSelectAdapter.this);
				}
			}
		});
        
        if (listener != null) {
            registered = false;
        }
	}
}
