/*
 * Lists the phone's address-book contacts, marking which numbers the contact manager already knows
 * and offering add-friend, invite or share-link actions on each row. loadSystemContacts reads the
 * contacts on a PriorityThread and puts known numbers before unknown ones, each group sorted by
 * alias. It then swaps the list in through postToMain. Contact-manager callbacks in onResult
 * re-run that load after a 450 ms quiet spell. filterContacts debounces a search into
 * filteredContacts, and the volatile filtering flag picks which list getCount, getEntry and
 * bindRow read. Clicks lead to SMS invites or friend-request calls that report through shared
 * dialogs, and release tears these down.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalveno.cmp.YCFastScroller;
import com.dalveno.data.entry.SimpleContactEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Acts as the list adapter, as the contact manager's ResultCallback through onResult, as the click
 * listener for rows and both row buttons, and as the section-title source for YCFastScroller.
 */
@SuppressLint("InflateParams")
public class SystemContactAdapter extends BaseAdapter
        implements ResultCallback, View.OnClickListener, 
                YCFastScroller.SectionTitleProvider {
    
    /**
     * Caches one row's views so recycled rows skip findViewById. accountId records which account
     * the row was last bound to, so a late asynchronous rebind can check it still applies.
     */
    public static class ContactViewHolder {
        public String accountId;
        public TextView nameView;
        public TextView detailView;
        public Button firstButton;
        public Button secondButton;

        /**
         * Must run once on each newly inflated row before bindRow reads the holder back from the
         * view tag.
         */
        void findViews(View view) {
            nameView = (TextView) view.findViewById(R.id.b3j);
            detailView = (TextView) view.findViewById(R.id.b3i);
            firstButton = (Button) view.findViewById(R.id.b3g);
            secondButton = (Button) view.findViewById(R.id.b3h);
        }
    }


    /**
     * Single error dialog. showErrorDialog dismisses and replaces it on each call, and release
     * dismisses it.
     */
    private ConfirmDialog errorDialog;
    

    /**
     * Full list built by loadSystemContacts. The reference is replaced wholesale on the main side
     * rather than edited, so a filter scan keeps reading the list it started with.
     */
    private LinkedList<SimpleContactEntry> contacts = new LinkedList<SimpleContactEntry>();
    /**
     * Search hits shown while filtering is true. They are replaced by the filter result or cleared
     * by clearFilter.
     */
    private LinkedList<SimpleContactEntry> filteredContacts = new LinkedList<SimpleContactEntry>();
    /**
     * Backs getSectionTitle. loadSystemContacts clears it on every load.
     */
    private List<Character> sectionLetters = new ArrayList<Character>();
    /**
     * Edit-text dialog from promptAddFriend. Its positive button reads the typed message from this
     * dialog.
     */
    private ConfirmDialog verifyDialog;
    /**
     * Shared by addFriend, promptAddFriend and inviteByShareLink. It is created lazily, reused
     * across those flows and dismissed in release.
     */
    private ProgressDialog progressDialog;

    private LayoutInflater inflater;
    private ContactManager contactManager;
    private Activity activity;
    private ForegroundColorSpan highlightSpan;
    /**
     * Cleared at the start of each load and set once the swap has been posted. filterContacts
     * refuses to start while it is false.
     */
    private volatile boolean systemContactsLoaded = false;
    private volatile boolean filtering = false;
    
    /**
     * When true, rows hide both buttons and a row tap sends an invite instead of opening a
     * profile.
     */
    private volatile boolean inviteMode = false;
    /**
     * Created lazily by onResult to run the delayed refresh, and quit in release.
     */
    private HandlerThread workThread;
    private Handler workHandler;
    private Runnable refreshRunnable;
    /**
     * Lower-cased query read by filterRunnable and by bindRow for highlighting. It becomes null
     * once clearFilter runs.
     */
    private String filterQuery;
    
    /**
     * Fetches the contact manager through ThreadDispatcher.execute and registers this adapter as
     * its listener. With sync true, the caller blocks on the latch until the task has run. The
     * latch is counted down even when no manager is returned, so the wait ends either way. A field
     * already set skips the whole step.
     */
    private void loadContactManager(boolean sync) {
        if (contactManager == null) {
            final CountDownLatch latch = new CountDownLatch(1);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    ContactManager cm = UserDataManager.getContactManager();
                    if (cm != null) {
                        // Re-checked inside the task because a non-waiting call from the
                        // constructor and a waiting one from the loader thread can both be in
                        // flight. Only the first to see null assigns the field and registers.
                        if (contactManager == null) {
                            contactManager = cm;
                            // register event handler.
                            contactManager.registerListener(SystemContactAdapter.this, 25);
                        }
                    }
                    latch.countDown();
                }
            });
            // The constructor passes false so it does not block. The loader thread and
            // addFriendByAccount pass true because they use the manager right after.
            if (sync) {
                try {
                    latch.await();
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }
        }
    }
    
    private LoginEntry loginEntry;
    /**
     * Same latch pattern as loadContactManager, for the login entry. loadSystemContacts uses it to
     * skip the user's own number, and inviteByShareLink uses it for its account id.
     */
    private void loadLoginEntry(boolean sync) {
        if (loginEntry == null) {
            final CountDownLatch latch = new CountDownLatch(1);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    UserProfileManager userMgr = UserDataManager.getAccountManager();
                    if (userMgr != null) {
                        if (loginEntry == null) {
                            loginEntry = userMgr.getLoginEntry();
                        }
                    }
                    latch.countDown();
                }
            });
            if (sync) {
                try {
                    latch.await();
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }
        }
    };

    /**
     * Starts both lookups without waiting, then triggers the first load, whose thread waits for
     * both before reading contacts.
     */
    public SystemContactAdapter(Activity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(this.activity.getApplicationContext());
        // One span instance is reused for every highlighted name.
        this.highlightSpan = new ForegroundColorSpan(this.activity.getResources().getColor(R.color.cz));
        loadContactManager(false);
        loadLoginEntry(false);
        refresh();
    }
    
    /**
     * Each call starts a new loader thread. onResult debounces the calls driven by contact
     * changes.
     */
    public void refresh() {
        // try to load system contact.
        loadSystemContacts();
    }

    @Override
    public int getCount() {
        // The filtering flag, not whether filteredContacts is empty, decides the source, so a
        // search with no hits shows an empty list.
        if (filtering) {
            return filteredContacts.size();
        }
        return contacts.size();
    }

    @Override
    public Object getItem(int i) {
        return getEntry(i);
    }
    
    /**
     * Indexes whichever list the filtering flag selects. While filtering, an index past the end
     * returns null, which bindRow treats as nothing to bind.
     */
    public SimpleContactEntry getEntry(int i) {
        if (filtering) {
            if (filteredContacts.size() <= i) {
                return null;
            }
            return filteredContacts.get(i);
        }
        return contacts.get(i);
    }
    
    /**
     * Returns the first number (as hid) the contact manager knows, or null when the entry is null or none
     * match. contactManager must already be loaded.
     */
    private String getRegisteredNumber(SimpleContactEntry entry) {
    	if(entry == null) return null;
    	for(String number : entry.hids) {
    		if (contactManager.hasContactEntry(number)) {
    			return number;
    		}
    	}
    	return null;
    }
    
    /**
     * Empty input returns false before the contact manager is consulted, so the manager is only
     * needed for non-empty numbers.
     */
    public boolean isRegistered(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        return contactManager.isMainContact(phone);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup vGroup) {
        ContactViewHolder viewHolder;

        // Only a freshly inflated row gets a new holder. A recycled view already carries one in
        // its tag from an earlier call.
        if (view == null) {
            view = inflater.inflate(R.layout.n4, vGroup, false);
            viewHolder = new ContactViewHolder();
            viewHolder.findViews(view);
            view.setTag(viewHolder);
        }

        return bindRow(i, view, vGroup, getEntry(i));
    }

    /**
     * Binds name, detail text and buttons for one row. A null entry returns the view unchanged, so
     * it keeps whatever it last showed.
     */
    private View bindRow(int i, View view, final ViewGroup vGroup, SimpleContactEntry entry) {
        ContactViewHolder viewHolder = (ContactViewHolder) view.getTag();
        if (entry == null) {
            return view;
        }
        final SimpleContactEntry contactEntry = entry;
        // The holder's accountId is set from the entry's region, and outside invite mode from its
        // registered number. The delayed rebind in
        // bindRegisteredButtons compares the fetched account against this value, so a recycled row
        // that now shows another contact is not overwritten.
        viewHolder.accountId = entry.region;
        // onClick reads this position back under R.id.ayq to find the entry on a row tap.
        view.setTag(R.id.ayq, i);
        view.setOnClickListener(this);
        // set name.
        boolean showHighlight = filtering && !TextUtils.isEmpty(filterQuery);
        // Highlighting applies only while a non-empty search is active; otherwise the plain
        // nickname is shown.
        if (showHighlight) {
            // find highlight text.
            String alias = contactEntry.nickname;
            // filterQuery is already lower case, so the nickname is lowered with the same default
            // locale before searching. For nickname "Anna Bell" and query "bel", "anna
            // bell".indexOf gives 5, and the span covers 5 to 8, the "Bel" in the original text. A
            // row that matched only by alias or number gets no span.
            int startIdx = alias == null ? -1 : alias.toLowerCase(Locale.getDefault()).indexOf(filterQuery);
            int queryLen = filterQuery.length();
            if (startIdx >= 0) {
                SpannableString spanStr = new SpannableString(alias);
                spanStr.setSpan(highlightSpan, startIdx, startIdx + queryLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.nameView.setText(spanStr);
            } else {
                viewHolder.nameView.setText(contactEntry.nickname);
            }
        } else {
            viewHolder.nameView.setText(contactEntry.nickname);
        }

        // set detail & action button.
        if (inviteMode) {
            // Invite mode hides both buttons and shows the signature as the detail line.
            bindInviteButtons(viewHolder, entry, true);
        } else {
        	// Both buttons carry the entry as their tag. onClick reads it back to choose between
        	// inviting and adding a friend.
        	viewHolder.firstButton.setOnClickListener(this);
        	viewHolder.firstButton.setTag(entry);
            viewHolder.secondButton.setOnClickListener(this);
            viewHolder.secondButton.setTag(entry);
            // A number the contact manager knows selects the registered layout; none selects the
            // invite button. getContactDirect may return null, and bindRegisteredButtons then
            // fetches the entry later.
            String accountId = getRegisteredNumber(entry);
            viewHolder.accountId = accountId;
			if (TextUtils.isEmpty(accountId)) {
				bindInviteButtons(viewHolder, entry, false);
			} else {
				bindRegisteredButtons(viewHolder, entry, contactManager.getContactDirect(accountId), accountId);
			}
        }
        return view;
    }

    /**
     * With shouldHideButtons true, both buttons go away. Otherwise only the second is shown,
     * enabled, with the invite text. The detail line is the entry's signature in both cases.
     */
    private void bindInviteButtons(ContactViewHolder viewHolder,
            SimpleContactEntry entry, boolean shouldHideButtons) {
        if (shouldHideButtons) {
            setVisibilityIfChanged(viewHolder.firstButton, View.GONE);
            setVisibilityIfChanged(viewHolder.secondButton, View.GONE);
        } else {
            viewHolder.secondButton.setEnabled(true);
            viewHolder.secondButton.setTextColor(activity.getResources().getColorStateList(R.color.j4));
            viewHolder.secondButton.setBackgroundResource(R.drawable.gc);
            viewHolder.secondButton.setAllCaps(true);
            viewHolder.secondButton.setText(R.string.b6c);
            setVisibilityIfChanged(viewHolder.firstButton, View.GONE);
            setVisibilityIfChanged(viewHolder.secondButton, View.VISIBLE);
        }
        
        // detail view.
        viewHolder.detailView.setText(entry.signature);
    }

    /**
     * Picks one of four button states in a fixed order: already a main contact, requested within
     * the last 30 minutes, an entry whose addSource is 1, or any other. When entry is null, the
     * layout falls to the time check or the last branch. The real entry is then fetched off the
     * main thread and bound again if the row still belongs to that account.
     */
    private void bindRegisteredButtons(final ContactViewHolder viewHolder,
            final SimpleContactEntry contactEntry, final ContactEntry entry, final String accountId) {
    	final boolean unknownContact = entry == null;
    	// Milliseconds elapsed since the manager's recorded add time for this account. A negative
    	// value, such as an add time later than now, fails the 30-minute check below.
    	long timeSinceRequested = System.currentTimeMillis() - contactManager.getAddTime(accountId);
    	
        if (isRegistered(accountId)) {
            viewHolder.secondButton.setEnabled(false);
            viewHolder.secondButton.setTextColor(activity.getResources().getColorStateList(R.color.j4));
            viewHolder.secondButton.setBackgroundResource(R.drawable.gc);
            viewHolder.secondButton.setAllCaps(true);
            viewHolder.secondButton.setText(R.string.fe);
            setVisibilityIfChanged(viewHolder.firstButton, View.GONE);
            setVisibilityIfChanged(viewHolder.secondButton, View.VISIBLE);
        } else if (timeSinceRequested >= 0 && timeSinceRequested < (60 * 30 * 1000)) { // requested within the last 30 minutes.
            viewHolder.secondButton.setEnabled(false);
            viewHolder.secondButton.setTextColor(activity.getResources().getColorStateList(R.color.j4));
            viewHolder.secondButton.setBackgroundResource(R.drawable.gc);
            viewHolder.secondButton.setAllCaps(true);
            viewHolder.secondButton.setText(R.string.ff);
            setVisibilityIfChanged(viewHolder.firstButton, View.GONE);
            setVisibilityIfChanged(viewHolder.secondButton, View.VISIBLE);
        } else if (!unknownContact && entry.addSource == 1) {
            // addSource 1 matches the case where addFriendByAccount accepts directly through
            // addFriend instead of prompting for a message.
            viewHolder.firstButton.setEnabled(true);
            viewHolder.firstButton.setTextColor(activity.getResources().getColorStateList(R.color.iz));
            viewHolder.firstButton.setBackgroundResource(R.drawable.g8);
            viewHolder.secondButton.setAllCaps(true);
            viewHolder.firstButton.setText(R.string.fg);
            setVisibilityIfChanged(viewHolder.secondButton, View.GONE);
            setVisibilityIfChanged(viewHolder.firstButton, View.VISIBLE);
        } else {
        	// Any other known account gets the first button, whose click leads to promptAddFriend.
        	viewHolder.firstButton.setEnabled(true);
            viewHolder.firstButton.setTextColor(activity.getResources().getColorStateList(R.color.iz));
            viewHolder.firstButton.setBackgroundResource(R.drawable.g8);
            viewHolder.secondButton.setAllCaps(true);
            viewHolder.firstButton.setText(R.string.fc);
            setVisibilityIfChanged(viewHolder.secondButton, View.GONE);
            setVisibilityIfChanged(viewHolder.firstButton, View.VISIBLE);
        }
        
        // retrieve contact entry later and re-bind if possible.
        if (unknownContact) {
            // The fetched entry is posted back only if non-null. The holder check inside guards
            // against the row having been recycled for a different contact while the lookup ran.
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    final ContactEntry entry = contactManager.getContact(accountId);
                    if (entry != null) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // check again if the view is still mapped to the
                                // same contact.
                                if (entry.account.equals(viewHolder.accountId)) {
                                    bindRegisteredButtons(viewHolder, contactEntry, entry, accountId);
                                }
                            }
                        });
                    }
                }
            });
        } else {
            // detail view.
            if (!TextUtils.isEmpty(entry.name)) {
                // Detail text is set only once a ContactEntry is at hand, using the region when
                // the entry has no name. The asynchronous path leaves the previous detail until
                // its rebind arrives.
                viewHolder.detailView.setText(activity.getString(R.string.b67, entry.name));
            } else {
                viewHolder.detailView.setText(contactEntry.region);
            }
        }
    }
    
    /**
     * Changes visibility only when it differs from the current value, which skips redundant calls
     * during frequent rebinding.
     */
    private void setVisibilityIfChanged(View view, int visibility) {
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

	/**
	 * Builds the full contact list on a PriorityThread and hands it to the adapter on the main
	 * side. Without contact permission the posted list is empty, but loading is still marked done.
	 * If the system contact source is unavailable, the thread returns early and leaves
	 * systemContactsLoaded false.
	 */
	private void loadSystemContacts() {
		PriorityThread systemContactLoadThread = new PriorityThread(
				new Runnable() {

					@Override
					public void run() {
						loadContactManager(true);
						loadLoginEntry(true);
						// Blocks filtering while the list is being rebuilt.
						systemContactsLoaded = false;
						// collect system contacts, registered ones first.
						Set<Long> systemContactIds = new HashSet<Long>();
						final List<SimpleContactEntry> systemContacts = new ArrayList<SimpleContactEntry>();
						List<SimpleContactEntry> evbenexSystemContacts = new ArrayList<SimpleContactEntry>();
						List<SimpleContactEntry> nonEvbenexSystemContacts = new ArrayList<SimpleContactEntry>();

						if (PermissionChecker3.hasPhoneContacts(activity.getApplicationContext())) {
							// contact permission granted
							final AppPreferences pref = UserDataManager
									.getGlobalConfig();
							if (pref != null) {
								// With permission granted, the stored flag for showing the
								// permission check is turned off.
								pref.setNeedShowPermissionCheck(false);
							}

							final ContactSource contactSource = UserDataManager
									.getSystemContactManager();
							if (contactSource == null) {
								FileLogger.info("unable to get system contacts");
								return;
							}
							contactSource.getCount();
							String[] contactSources = contactSource
									.getAllNames();
							// The user's own entry, looked up by the login hid, lets the loop drop
							// other names whose signature equals the user's own.
							SimpleContactEntry myContact = null;
							if (loginEntry != null) {
								myContact = contactSource
										.getContact(loginEntry.hid);
							}
							// Empty names and the user's own hid are skipped.
							for (String source : contactSources) {
								if (!TextUtils.isEmpty(source)
										&& (loginEntry == null || !loginEntry.hid
												.equals(source))) {
									SimpleContactEntry sysContact = contactSource
											.getContact(source);
									// An entry is kept when there is no own entry to compare or
									// its signature differs. A null sysContact passes this test
									// but is dropped by the next check.
									if (myContact == null
											|| sysContact == null
											|| !myContact.signature
													.equals(sysContact.signature)) {
										if (sysContact != null) {
											// contactId removes duplicates: several names that map
											// to the same system contact produce only one row, the
											// first one met.
											if (!systemContactIds
													.contains(sysContact.contactId)) {
												// The region is converted with
												// internationalNumberToHid and checked against the
												// contact manager, which places the entry in the
												// known list or the other one.
												if (contactManager.hasContactEntry(PhoneNumberHelper.internationalNumberToHid(sysContact.region))) {
													evbenexSystemContacts.add(sysContact);
												} else {
													nonEvbenexSystemContacts.add(sysContact);
												}
												
												systemContactIds
														.add(sysContact.contactId);
											}
										}
									}
								}
							}
							// Both lists sort by alias with plain String.compareTo, so ordering is
							// case-sensitive and by character code. For example, "Zoe" comes
							// before "adam".
							Collections.sort(evbenexSystemContacts, new Comparator<SimpleContactEntry>() {
								@Override
								public int compare(SimpleContactEntry lhs,
										SimpleContactEntry rhs) {
									return compareAlias(lhs, rhs);
								}
								
								public int compareAlias(SimpleContactEntry lhs,
										SimpleContactEntry rhs) {
									return lhs.alias.compareTo(rhs.alias);
								};
							});
							Collections.sort(nonEvbenexSystemContacts, new Comparator<SimpleContactEntry>() {
								@Override
								public int compare(SimpleContactEntry lhs,
										SimpleContactEntry rhs) {
									return compareAlias(lhs, rhs);
								}
								
								public int compareAlias(SimpleContactEntry lhs,
										SimpleContactEntry rhs) {
									return lhs.alias.compareTo(rhs.alias);
								};
							});
							// Known contacts are placed before unknown ones, each block in its own
							// alias order.
							systemContacts.addAll(evbenexSystemContacts);
							systemContacts.addAll(nonEvbenexSystemContacts);
							FileLogger
									.info("yeecalllist:" + evbenexSystemContacts);

						}

						// set system contacts.
						ThreadDispatcher.postToMain(new Runnable() {
							@Override
							public void run() {
								// The swap is skipped when the activity is gone, leaving the old
								// list in place.
								if (isActivityAlive()) {
									// A new LinkedList copy is assigned, so a filter scan still
									// iterating the previous list keeps that list intact.
									contacts = new LinkedList<SimpleContactEntry>(systemContacts);
									sectionLetters.clear();
									FileLogger.info("mSystemContacts:"
											+ contacts);
									notifyDataSetChanged();
									if (DebugFlags.DEBUG) {
										FileLogger.info("System contact size : "
												+ contacts.size());
									}
									Analytics.logNetworkEventWithParam("User_invite", "Invite_show","Add_friend");
								}
							}
						});
						// Set after the post is queued, so filterContacts can be accepted slightly
						// before the posted swap has run.
						systemContactsLoaded = true;
					}
				});
		systemContactLoadThread.start();
	}
    
    /**
     * A click on either row button carries the entry in its tag and leads to an invite or the
     * friend flow. Any other click is a row tap, identified by the position stored under R.id.ayq.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.b3g || v.getId() == R.id.b3h) {
        	// this is add friend action.
        	Analytics.logNetworkEventWithParam("User_invite", "Invite_click","Add_friend");
            Object entryObj = v.getTag();
            if (entryObj instanceof SimpleContactEntry) {
				SimpleContactEntry entry = (SimpleContactEntry) entryObj;
				// add friend if registered, otherwise invite.
				String accountId = getRegisteredNumber(entry);
				// No known number means an invite by share link to the contact's region number.
				// Otherwise the friend flow starts for the matched account.
				if (TextUtils.isEmpty(accountId)) {
				    // invite system contact.
				    inviteByShareLink(entry.region, groupId);
                    InviteShareHelper.trackInviteShown("position_add_friend", "sms_direct");
				} else {
					addFriendByAccount(accountId);
				}
			}
         } else {
            // this is row click.
            int contactIndex = (Integer) v.getTag(R.id.ayq);
            // The position comes from bindRow's tag, so it indexes whichever list was active at
            // bind time.
            SimpleContactEntry entry = getEntry(contactIndex);
            if (inviteMode) {
                // inviteType 6 asks for confirmation and sends a name card. Every other type opens
                // an SMS invite to the row's region number. Types 1 and 2 also log an analytics
                // event.
                if (inviteType == 6) {
                    confirmAndInvite(entry);
                } else {
                    sendSmsInvite(entry.region, groupId);
                }

                if (inviteType == 1) {
                    Analytics.logEventWithParam(AppContext.getContext(),
                            "socialShare", "groupInvite", "gInviteSms");
                } else if (inviteType == 2) {
                    Analytics.logEventWithParam(AppContext.getContext(),
                            "socialShare", "groupCallInvite", "gCallInviteSms");
                }
            } else {
                // Outside invite mode, tapping a row without a known number does nothing.
                String accountId = getRegisteredNumber(entry);
                if (!TextUtils.isEmpty(accountId)) {
                    // open the profile of the registered contact.
                    ProfileFragment.openProfile(activity, accountId, true, null, null, 1);
                }
            }
        }
    }

    /**
     * Shows a confirmation naming the contact. Confirming sends the nickname and signature as a
     * name card to groupId in the background, returns RESULT_OK and finishes the activity.
     * Cancelling does nothing.
     */
    private void confirmAndInvite(final SimpleContactEntry entry) {
        final Activity act = activity;
        if (act == null || act.isFinishing()) {
            return;
        }

        String msg = activity.getString(R.string.a8u, entry.nickname);
        ConfirmDialog dialog = new ConfirmDialog(act);
        dialog.setMessage(msg);
        dialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                syncContactAsync(groupId, entry.nickname, entry.signature);
                act.setResult(Activity.RESULT_OK);
                act.finish();
            }
        });
        dialog.setNegativeButton(R.string.bb, null);
        dialog.show();
    }
    
    /**
     * Runs the name-card request through ThreadDispatcher.execute, keeping the network call off
     * the caller's thread. Its result is not used.
     */
    private void syncContactAsync(final String toAccountId, final String nickname, final String snNumber) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ContactRequests.sendNameCard(toAccountId, nickname, snNumber);
            }
        });
    }

    /**
     * Waits for the contact manager, then looks up the account off the caller's thread. addSource
     * 1 takes the direct accept path in addFriend; anything else asks for a message in
     * promptAddFriend. An unknown account is only logged.
     */
    private void addFriendByAccount(final String account) {
    	
    	ThreadDispatcher.execute(new Runnable() {
    		
			@Override
			public void run() {
				loadContactManager(true);
				final ContactEntry entry = contactManager
						.getContact(account);
				if (entry == null) {
					FileLogger
							.info("cannot find this account "
									+ account + ", phone "
									+ PhoneNumberHelper
											.hidToInternationalNumber(account));
				} else {
					if (entry.addSource == 1) {
						addFriend(entry);
					} else {
						promptAddFriend(activity, entry);
					}
				}
			}
		});
    }

	/**
	 * Sends a friend request carrying the typed text on the calling thread. An ApiException is
	 * reported through a snackbar for status -33 or an error dialog otherwise, and leaves status
	 * -1. The UI step then drops the progress dialog and acts on status: 1 adds a new contact
	 * entry, 2 reactivates an existing one, 4 and 5 show a status message, and anything else does
	 * nothing.
	 */
	private void sendFriendRequest(final ContactEntry contact, final String text) {
		int status;
		final LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
		try {
			String validation = ContactDetail.instance.buildByJson("Contact", contact.sourceDetail, contact.sourceTag);
			status = ContactApi.sendFriendRequest(login, contact.account,
					validation, text);
		} catch (ApiException apiEx) {
			apiEx.printStackTrace();
			if (apiEx.statusNo == -33) {
				SnackbarUtils.showSnackbar(activity, R.string.ru, -1);
			} else {
				showErrorDialog(activity, DialogHelper.getResultMessage(activity, apiEx.statusNo));
			}
			status = -1;
		}

		final int finalStatus = status;
		ThreadDispatcher.postToMain(new Runnable() {
			@Override
			public void run() {
				// remove progress bar if any
				DialogUtils.dismissDialog(progressDialog);
				switch (finalStatus) {
				case 1:
				    ContactHelper.addContactEntry(contact, text, 2, "Contact", contact.sourceDetail, contact.sourceTag);
					break;
				case 2:
					ContactHelper.activateContact(login, contact, text, "Contact", contact.sourceDetail, contact.sourceTag);
					break;
				case 4:
				case 5:
					showErrorDialog(activity,
							DialogHelper.getStatusMessage(activity,
									finalStatus));
					break;
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * Accepts a pending request from an account whose addSource is 1. With no network it shows the
	 * generic error and stops. Accounts listed in the profile's extraLabels or labels get a
	 * snackbar and stop before any progress is shown. Otherwise progress is shown and
	 * acceptFriendRequest runs on this thread. Status 1 adds the friend locally, and the dialog is
	 * dismissed either way.
	 */
	private void addFriend(final ContactEntry contact) {
	    if (!NetworkMonitor.isConnected()) {
	        ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog(activity,
                            DialogHelper.getResultMessage(activity, -1));
                }
            });
	        return;
	    }
	    int status = -1;
	    
	    ContactEntry profile = UserDataManager.getAccountManager().getProfile();
	    if (profile != null) {
	        if (profile.extraLabels != null 
	                && profile.extraLabels.contains(contact.account)) {
	            SnackbarUtils.showSnackbar(activity, R.string.ajg, -1);
	            return;
	        }
	        if (profile.labels != null 
	                && profile.labels.contains(contact.account)) {
	            SnackbarUtils.showSnackbar(activity, R.string.ajf, -1);
                return;
            }
	    }

	    ThreadDispatcher.postToMain(new Runnable() {
	        @Override
	        public void run() {
	            if (!isActivityAlive()) {
	                return;
	            }
	            if (progressDialog == null) {
	                progressDialog = DialogHelper.createProgressDialog(
	                        activity,
	                        activity.getString(R.string.g_));
	            }
	            progressDialog.show();
	        }
	    });


	    // Falls back to "Contact" as the source when the entry's own source is unknown.
	    String source = !contact.hasUnknownSource() ? contact.source : "Contact";

	    final LoginEntry loginEntry = UserDataManager.getAccountManager()
	            .getLoginEntry();

	    // send verify request
	    try {
	        // get contact validation json
	        final String validation = ContactDetail.instance
	                .buildFromContact(contact);
	        // status stays -1 if this throws, so no local friend is added.
	        status = ContactApi.acceptFriendRequest(loginEntry,
	                contact.account, validation);
	    } catch (ApiException apiEx) {
	        if (apiEx.statusNo == -33) {
	            SnackbarUtils.showSnackbar(activity, R.string.ru, -1);
	        } else {
	            showErrorDialog(activity,
	                    DialogHelper.getResultMessage(activity, apiEx.statusNo));
	        }
	    }

	    switch (status) {
	        case 1:
	            ContactHelper.addFriend(loginEntry, contact, source, null);
	            break;
	    }

	    ThreadDispatcher.postToMain(new Runnable() {
	        @Override
	        public void run() {
	            if (!isActivityAlive()) {
	                return;
	            }
	            if (progressDialog != null && progressDialog.isShowing()) {
	                progressDialog.dismiss();
	            }
	        }
	    });
	}
    
    /**
     * Posts the dialog work, so callers on background threads can use it. Any existing error
     * dialog is dismissed first, leaving only the latest message. Nothing is shown once the
     * activity is finishing.
     */
    private void showErrorDialog(final Context context, final String result) {
	    ThreadDispatcher.postToMain(new Runnable() {
    		@Override
    		public void run() {
    			if (!isActivityAlive()) {
    				return;
    			}
    			DialogUtils.dismissDialog(errorDialog);
    			errorDialog = null;
    			if (errorDialog == null) {
    				errorDialog = DialogHelper.createMessageDialog(context,
    						result, new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(
    									DialogInterface dialog,
    									int which) {
    								dialog.dismiss();
    							}

    						});
    			}
    			errorDialog.show();
    		}
    	});
		
	}
    
    /**
     * Makes sure there is a logged-in session, trying loginWithoutRelogin and then loginSilently,
     * and returns after logging if neither gives one. Blocked accounts get the same snackbar
     * checks as in addFriend. A dialog with a message field is then built on the main side.
     * Confirming hides the keyboard, shows progress and sends the request on a new PriorityThread.
     */
    private void promptAddFriend(final Context context,
			final ContactEntry contact) {
		LoginManager.peekInstance().loginWithoutRelogin();
		LoginEntry loginEntry = UserDataManager.getAccountManager()
				.getLoginEntry();
		if (loginEntry == null || !loginEntry.isLoggedIn()) {
			LoginManager.peekInstance().loginSilently();
			loginEntry = UserDataManager.getAccountManager().getLoginEntry();
			if (loginEntry == null || !loginEntry.isLoggedIn()) {
				FileLogger.info("relogin failed");
				return;
			}
		}

		ContactEntry profile = UserDataManager.getAccountManager().getProfile();
		if (profile != null) {
			if (profile.extraLabels != null
					&& profile.extraLabels.contains(contact.account)) {
				SnackbarUtils.showSnackbar(activity, R.string.ajg,
						-1);
				return;
			}
			if (profile.labels != null
					&& profile.labels.contains(contact.account)) {
				SnackbarUtils.showSnackbar(activity, R.string.ajf,
						-1);
				return;
			}
		}
		
		// prepare message text
		final String name = (profile != null) ? profile.name : "";
		// The user's own profile name fills the prompt message; with no profile it is empty.
		ThreadDispatcher.postToMain(new Runnable() {
			@Override
			public void run() {
				if (!isActivityAlive()) {
					return;
				}
				// context must be an Activity; the caller passes the adapter's activity.
				Activity act = (Activity) context;
				String message = act.getString(R.string.fy, name);
				String hint = act.getString(R.string.a7s);
				verifyDialog = DialogHelper.buildEditTextDialog(act, message,
						hint, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The network check happens on confirm, so an offline tap keeps
								// the dialog open and shows the error.
								if (verifyDialog != null) {
								    if (!NetworkMonitor.isConnected()) {
								        showErrorDialog(activity,
						                        DialogHelper.getResultMessage(activity, -1));
								        return;
								    }
									// get input message
									EditText messageText = (EditText) verifyDialog
											.findViewById(R.id.qp);
									final String input = messageText.getText()
											.toString();
									// hide keyboard
									try {
										KeyboardUtils.hideKeyboard(messageText);
									} catch (Throwable tr) {
										tr.printStackTrace();
									}
									// remove dialog
									dialog.dismiss();
									if (progressDialog == null) {
										progressDialog = DialogHelper
												.createProgressDialog(
														context,
														context.getString(R.string.g_));
									}
									progressDialog.show();

									// sendFriendRequest blocks on the network, so it runs on its
									// own thread and posts its results back.
									new PriorityThread(new Runnable() {
										@Override
										public void run() {
										    sendFriendRequest(contact, input);
										}
									}).start();
								}
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				// A failure to show the dialog is only logged.
				try {
					verifyDialog.show();
				} catch (Throwable tr) {
					FileLogger.info("error show dialog: " + verifyDialog);
				}
			}
		});
	}
	
	/**
	 * Opens the SMS app to phone with a prefilled body. The body is the default invite text when
	 * name is empty; otherwise name is the whole body. On success the number is recorded as
	 * invited in the background. Any failure, such as no app handling smsto, is printed and
	 * swallowed.
	 */
	private void sendSmsInvite(final String phone, final String name) {
        try {
            Uri uri = Uri.parse("smsto:" + phone);
            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
            String bodyText;
            if (TextUtils.isEmpty(name)) {
                bodyText = activity.getResources().getString(R.string.b4v,
                        activity.getResources().getString(R.string.az0));
            } else {
                bodyText = name;
            }
            it.putExtra("sms_body", bodyText);
            activity.startActivity(it);
            Analytics.logEvent(AppContext.getContext(), "userInvite");

            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    UserDataManager.getRecommendManager().addInvited(PhoneNumberHelper.internationalNumberToHid(phone));
                }
            });
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * A position outside sectionLetters, a null entry or a space yields an empty title.
     */
    @Override
    public String getSectionTitle(int position) {
        if (position < 0 || position >= sectionLetters.size()) {
            return "";
        }
        Character sectionLetter = sectionLetters.get(position);
        if (sectionLetter == null || ' ' == sectionLetter) {
            return "";
        }
       
        return String.valueOf(sectionLetter);
    }

    /**
     * Each contact-manager callback restarts a 450 ms timer on the work thread, so a burst of
     * changes triggers a single refresh. The thread, handler and runnable are created on the first
     * callback and reused.
     */
    @Override
    public void onResult(int what, int flags, String[] data) {
        if (workHandler==null) {
            workThread = new HandlerThread("YCSystemContactFriendAdapter_DC_HD");
            workThread.start();
            workHandler = new Handler(workThread.getLooper());
        }
        if (refreshRunnable==null) {
            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    // The refresh is skipped once the activity is finishing.
                    if (activity==null || activity.isFinishing()) {
                        return;
                    }
                    refresh();
                }
            };
        }
		workHandler.removeCallbacks(refreshRunnable);
		workHandler.postDelayed(refreshRunnable, 450L);
    }
    
    /**
     * Runs after the debounce delay on ThreadDispatcher's internal handler. It reads filterQuery
     * once, scans the current contacts list and posts the hits back. An empty query is left to
     * clearFilter.
     */
    private Runnable filterRunnable = new Runnable() {
		@Override
		public void run() {
			String query = filterQuery;
			if (TextUtils.isEmpty(query)) {
				// leave this filtering action to clearFilter
				return;
			}
			final LinkedList<SimpleContactEntry> result = new LinkedList<SimpleContactEntry>();
			// filter system contacts by name, alias and number.
			LinkedList<SimpleContactEntry> source = contacts;
			int listSize = source.size();
			for (int i = 0; i < listSize; i++) {
				// Name and alias are lowered with the default locale to match the already-lowered
				// query. Region is compared as is, so digits match directly: for query "12", an
				// entry whose region contains "12" matches even if its name does not. Each entry
				// is added at most once.
				SimpleContactEntry entry = source.get(i);
				if (entry != null) {
					// match name
					if (entry.nickname != null
							&& entry.nickname.toLowerCase(Locale.getDefault()).contains(query)) {

						result.add(entry);
					} else if (entry.alias != null
							&& entry.alias.toLowerCase(Locale.getDefault()).contains(query)) {
						result.add(entry);
					} else if (entry.region != null
							&& entry.region.contains(query)) {
						result.add(entry);
					}
				}
			}
			ThreadDispatcher.postToMain(new Runnable() {
				@Override
				public void run() {
					// re-check again
					if (TextUtils.isEmpty(filterQuery)) {
						// Re-checks filterQuery on the main side. If clearFilter ran while the
						// scan was in progress, filtering is turned off instead of showing stale
						// hits.
						filtering = false;
						filteredContacts.clear();
					} else {
						filteredContacts = result;
						filtering = true;
					}
					// Calls BaseAdapter's notifyDataSetChanged directly.
					SystemContactAdapter.super.notifyDataSetChanged();
				}
			});
		}
	};

	/**
	 * Returns false and does nothing until a load has finished, or when query is empty; clearing
	 * goes through clearFilter. Otherwise it stores the lower-cased query and restarts a 500 ms
	 * timer, so rapid typing runs one scan for the final text.
	 */
	public boolean filterContacts(String query) {
		if (!systemContactsLoaded) {
			return false;
		}

		if (TextUtils.isEmpty(query)) {
			return false;
		} else {
		    // use lower case for filtering
		    query = query.toLowerCase(Locale.getDefault());
		    
			filterQuery = query;
			
			// stop previous posted operation.
			ThreadDispatcher.getInternalHandler().removeCallbacks(filterRunnable);
			// start process with delay.
			ThreadDispatcher.getInternalHandler().postDelayed(filterRunnable, 500L);
		}
		return true;
	}

	/**
	 * Cancels any pending scan and restores the full list at once. A scan already running still
	 * posts, but its re-check sees the null query and keeps filtering off.
	 */
	public void clearFilter() {
		// stop previous posted operation.
		ThreadDispatcher.getInternalHandler().removeCallbacks(filterRunnable);
		// clear the filter info.
		filtering = false;
		filteredContacts.clear();
		filterQuery = null;
		super.notifyDataSetChanged();
	}

	public boolean isFiltering() {
		return filtering;
	}

    /**
     * Rows already bound keep their current buttons until they are bound again.
     */
    public void setInviteMode(boolean inviteMode) {
        this.inviteMode = inviteMode;
    }

    private String inviteText;
    private String groupId;
    private int inviteType;
    private String reportId;

    /**
     * inviteType picks the row-tap action. groupId is the name-card target and the text argument
     * for invites. inviteText, when set, replaces the share link. reportId is sent with the link
     * and defaults to report_id_local.
     */
    public void setInviteParams(int inviteType, String groupId, String inviteText, String reportId) {
        this.inviteType = inviteType;
        this.groupId = groupId;
        this.inviteText = inviteText;
        this.reportId = reportId;
    }

    /**
     * Call when the screen goes away. It unregisters from the contact manager, cancels a pending
     * refresh, dismisses all three dialogs and quits the work thread. A loader thread already
     * running keeps going, but its UI step checks isActivityAlive.
     */
    public void release() {
        if (contactManager != null) {
            contactManager.unregisterListener(this);
        }
        if(workHandler!=null){
            workHandler.removeCallbacks(refreshRunnable);
        }
        DialogUtils.dismissDialog(errorDialog);
        errorDialog = null;

        DialogUtils.dismissDialog(verifyDialog);
        verifyDialog = null;
        
        DialogUtils.dismissDialog(progressDialog);
        progressDialog = null;

        if(workThread!=null){
            workThread.quit();
            workThread = null;
        }
    }

	/**
	 * A null activity counts as dead; otherwise the activity is alive until it starts finishing.
	 */
	protected boolean isActivityAlive() {
		if (activity == null) {
			return false;
		}
		return !(activity instanceof Activity) || !activity.isFinishing();
	}
	
	/**
	 * With inviteText set, the SMS goes out at once with name followed by inviteText. Otherwise a
	 * cancellable progress dialog is shown while a share link is built on a PriorityThread. The
	 * SMS body then becomes name followed by the link, or the link alone when name is null.
	 */
	private void inviteByShareLink(final String phone, final String name) {
        if (!TextUtils.isEmpty(inviteText)) {
            sendSmsInvite(phone, name + inviteText);
            InviteShareHelper.trackInviteShown("position_add_friend", "sms_direct");
            return;
        }

        // A one-element array lets the inner classes set and read the flag. Any dismissal of the
        // progress dialog, by the user or otherwise, marks the request cancelled.
        final boolean[] cancelled = {false};
        if (progressDialog == null) {
            progressDialog = DialogHelper.createProgressDialog(activity,
                    activity.getString(R.string.b8e));
        }
        progressDialog.setCancelable(true);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelled[0] = true;
            }
        });
        progressDialog.show();

        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                InviteLinkParams params = new InviteLinkParams();
                // set action to match invite link intent filter.
                params.action = "shareInviteLink";
                // set my hid.
                if (loginEntry != null && !TextUtils.isEmpty(loginEntry.hid)) {
                    params.accountId = loginEntry.hid;
                }
                // the hid to send sms invite.
                if (!TextUtils.isEmpty(phone)) {
                    // The target number is sent in the same converted form used for the
                    // known-contact checks.
                    params.phoneNumbers = new String[] {PhoneNumberHelper.internationalNumberToHid(phone)};
                }
                // set invite tag and channel.
                params.inviteTag = InviteShareHelper.getInviteTag("position_add_friend", "SMS");
                // set reportId.
                params.reportId = TextUtils.isEmpty(reportId) ? "report_id_local" : reportId;

                // Checked before requesting the link, so a dialog dismissed during setup does not
                // start the request.
                if (cancelled[0]) {
                    return;
                }
                DynamicLinkHelper.shareInviteLink(activity, params, new DynamicLinkHelper.ShareCallback() {
                    @Override
                    public void onShareLink(String shareLink) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the main side, since the user may dismiss the
                                // dialog while the link is being built. The dismiss call below
                                // runs after this check, so it does not cancel the send.
                                if (cancelled[0]) {
                                    return;
                                }
                                if (!isActivityAlive()) {
                                    return;
                                }
                                DialogUtils.dismissDialog(progressDialog);
                                sendSmsInvite(phone, name == null ? shareLink : name.concat(shareLink));
                                InviteShareHelper.trackInviteShown("position_add_friend", "sms_direct");
                            }
                        });
                    }
                });
            }
        }).start();
    }
}
