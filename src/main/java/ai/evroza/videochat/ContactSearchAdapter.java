/*
 * Backs a list of contact search results. Each row shows a contact's masked name, an optional
 * request note, and either an add or an invite button. The button's state depends on whether the
 * account is already a contact or was invited in the last thirty minutes. Button and row taps move
 * network and storage work off the main thread through ThreadHelper, then post back to update the
 * shared progress, invite and notice dialogs, each guarded by isActivityAlive. Contact-store
 * events are merged on a private HandlerThread into one delayed refresh. Callers fill rows with
 * addItems or clearItems and must call release when done.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalveno.cmp.ContactFaceView;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

import java.util.LinkedList;
import java.util.List;

@SuppressLint("InflateParams")
public class ContactSearchAdapter extends BaseAdapter implements
		ContactEventListener, View.OnClickListener {

	/**
	 * Caches the child views of one inflated row so recycled rows skip the findViewById lookups;
	 * contactKey records which account the row currently shows.
	 */
	public static class ViewHolder {
		public ContactFaceView avatar;
		public TextView nameText;
		public TextView statusText;
		public Button addButton;
		public Button inviteButton;
		public View actionRow;
		/**
		 * Written on every bind; async note lookups compare against it to discard results meant
		 * for a row that has since been recycled to another account.
		 */
		public String contactKey;

		public ViewHolder(View row) {
			avatar = (ContactFaceView) row.findViewById(R.id.axb);
			nameText = (TextView) row.findViewById(R.id.axe);
			statusText = (TextView) row.findViewById(R.id.axd);
			addButton = (Button) row.findViewById(R.id.ax_);
			inviteButton = (Button) row.findViewById(R.id.axa);
			actionRow = row.findViewById(R.id.axc);
		}
	}

	/**
	 * Search results in display order, read by position in getView and onClick; clearItems and
	 * addItems are the only mutators and each notifies the list.
	 */
	private List<ContactLookup.ContactResult> items = new LinkedList<ContactLookup.ContactResult>();
	private LayoutInflater inflater;
	/**
	 * Shared by addContactFromSearch, confirmInvite and sendAddRequest: created lazily on first
	 * use, then reused, and dismissed and cleared in release.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Holds the latest invite-message dialog so its positive handler can read the text field;
	 * tipDialog below holds the reusable notice dialog.
	 */
	private AppDialog inviteDialog;
	private AppDialog tipDialog;
	private Activity activity;
	private ContactStore repository;
	/**
	 * Created on the first onResult together with handlerThread and used only to delay
	 * refreshTask; refreshTask is built once and reused so removeCallbacks can cancel the pending
	 * copy.
	 */
	private Handler handler = null;
	private Runnable refreshTask = null;
	private HandlerThread handlerThread;

	public ContactSearchAdapter(Activity activity, ContactStore repository) {
		this.activity = activity;
		this.repository = repository;
		// Subscribes this adapter to contact-store events, which arrive through onResult; release
		// undoes this.
		repository.registerListener(this, 25);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when clearItems or addItems reorder or
		// replace the list.
		return position;
	}

	public ContactLookup.ContactResult getEntry(int i) {
		return items.get(i);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflater is created on the first call and kept for later rows.
		if (inflater == null) {
			inflater = LayoutInflater.from(activity.getApplicationContext());
		}
		ViewHolder holder = null;
		// A null convertView means a fresh row must be inflated and its holder tagged onto it;
		// otherwise the recycled row's holder is reused.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mc, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ContactLookup.ContactResult item = getEntry(position);
		// Set before any async work so the callback below can tell whether this row still shows
		// the same account.
		holder.contactKey = item.contact.account;
		holder.addButton.setOnClickListener(this);
		holder.inviteButton.setOnClickListener(this);
		// The note from takeContactRequest is bound at once; when it is null or empty,
		// getContactRequest is called on a worker thread and its result is posted back to the main
		// thread.
		String name = repository.takeContactRequest(item.contact.account);
		bindName(holder, name);
		if (TextUtils.isEmpty(name)) {
			final String account = item.contact.account;
			final ViewHolder holderRef = holder;
			ThreadHelper.execute(new Runnable() {
				@Override
				public void run() {
					final String name0 = repository.getContactRequest(account);
					ThreadHelper.postToMain(new Runnable() {
						@Override
						public void run() {
							if ((activity == null)
									|| activity.isFinishing()) {
								return;
							}
							// Rows are recycled while the lookup runs; if the holder now shows
							// another account, the late result is dropped instead of filling the
							// wrong row.
							if (account.equals(holderRef.contactKey)) {
								bindName(holderRef, name0);
							}
						}
					});
				}
			});
		}
		// nameText gets the masked display name, while bindName fills only statusText with the
		// request note.
		holder.nameText.setText(item.contact.getMaskedDisplayName());

		// Both buttons carry the result itself, which onClick reads back from the tag; the adapter
		// is the shared click listener for buttons and rows.
		holder.addButton.setTag(item);
		holder.inviteButton.setTag(item);

		if (item.avatarThumb != null) {
			holder.avatar.setFaceBitmap(item.avatarThumb);
		}

		// Chooses which button is visible and sets its text, colour and enabled state.
		bindActions(item.contact, holder);

		// onclick listener
		convertView.setTag(R.id.ayq, position);
		convertView.setOnClickListener(this);

		return convertView;
	}

	/**
	 * Shows statusText with the note when it is non-empty; otherwise clears it and hides it with
	 * GONE so the row gives up that space.
	 */
	private void bindName(ViewHolder holder, String name) {
		if (!TextUtils.isEmpty(name)) {
			holder.statusText.setText(name);
			holder.statusText.setVisibility(View.VISIBLE);
		} else {
			holder.statusText.setText(null);
			holder.statusText.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks one of three states in order. An account that is already a main contact or
	 * subscription shows a disabled invite button. An add time within the last 30 minutes (30 * 60
	 * * 1000 = 1,800,000 ms) shows a disabled invite button with a sent label. Any other case
	 * shows an enabled add button. A future add time makes the difference negative, so it falls
	 * through to the last case.
	 */
	private void bindActions(ContactEntry contact, ViewHolder holder) {
		boolean noContact = (contact == null);
		// Milliseconds since the stored add time for this account; for example, an add made 10
		// minutes ago gives 600,000, which is under the 1,800,000 limit.
		long inviteTime = System.currentTimeMillis()
				- repository.getAddTime(contact.account);

		if (!noContact
				&& (repository.isMainContact(contact.account) || repository
						.isSubscription(contact.account))) { // already in
			// contacts
			holder.inviteButton
					.setTextColor(activity.getResources().getColorStateList(
							R.color.j4));
			holder.inviteButton.setBackgroundResource(R.drawable.gc);
			holder.inviteButton.setText(R.string.fd);
			holder.inviteButton.setEnabled(false);

			setVisibilityIfChanged(holder.addButton, View.GONE);
			setVisibilityIfChanged(holder.inviteButton, View.VISIBLE);
		} else if (inviteTime >= 0 && inviteTime < 30 * 60 * 1000) { // invited
																		// sent
			holder.inviteButton.setEnabled(false);
			// Sent-within-window state: the same disabled look as the contact case but with a
			// different label, and the add button stays hidden.
			holder.inviteButton
					.setTextColor(activity.getResources().getColorStateList(
							R.color.j4));
			holder.inviteButton.setBackgroundResource(R.drawable.gc);
			holder.inviteButton.setText(R.string.ff);

			setVisibilityIfChanged(holder.addButton, View.GONE);
			setVisibilityIfChanged(holder.inviteButton, View.VISIBLE);
		} else { // can be add or invite
			// Accounts with addSource 1 get one label and all others another; both use the same
			// enabled add styling. addSource 1 also routes a tap to addContactFromSearch instead
			// of confirmInvite.
			if (!noContact && (contact.addSource == 1)) {
				holder.addButton.setEnabled(true);
				holder.addButton.setText(R.string.fg);
				holder.addButton
						.setTextColor(activity.getResources().getColorStateList(
								R.color.iz));
				holder.addButton.setBackgroundResource(R.drawable.g8);
				setVisibilityIfChanged(holder.inviteButton, View.GONE);
				setVisibilityIfChanged(holder.addButton, View.VISIBLE);
			} else {
				holder.addButton.setEnabled(true);
				holder.addButton
						.setTextColor(activity.getResources().getColorStateList(
								R.color.iz));
				holder.addButton.setBackgroundResource(R.drawable.g8);
				holder.addButton.setText(R.string.fc);
				setVisibilityIfChanged(holder.inviteButton, View.GONE);
				setVisibilityIfChanged(holder.addButton, View.VISIBLE);
			}
		}
	}

	/**
	 * Sets visibility only when it differs, skipping redundant calls on every bind of a recycled
	 * row.
	 */
	private void setVisibilityIfChanged(View v, int visibility) {
		if (v.getVisibility() != visibility) {
			v.setVisibility(visibility);
		}
	}

	/**
	 * Empties the results and refreshes the list at once.
	 */
	public void clearItems() {
		items.clear();
		notifyDataSetChanged();
	}

	/**
	 * Appends in argument order and notifies once for the whole batch; a null or empty argument
	 * returns without notifying.
	 */
	public void addItems(ContactLookup.ContactResult... items) {
		if (items == null || items.length == 0) {
			return;
		}
		for (int i = 0; i < items.length; i++) {
			this.items.add(items[i]);
		}
		notifyDataSetChanged();
	}

	/**
	 * Handles both button taps (ids ax_ and axa) and row taps. Results with status -3 go straight
	 * to an SMS invite-link share. Otherwise, buttons send or accept a request and rows open the
	 * profile, with the blocking work on a worker thread.
	 */
	@Override
	public void onClick(View view) {
		if ((view.getId() == R.id.ax_) || (view.getId() == R.id.axa)) {
			// Without a network, the notice for result code -1 is shown and nothing else happens.
			if (!NetworkChecker.isConnected()) {
				showNotice(activity, ProgressDialogs.getResultMessage(activity,
						-1));
				return;
			}
			Object tag = (view != null) ? view.getTag() : null;
			// Buttons not yet bound carry no result tag, so the tap is ignored.
			if (!(tag instanceof ContactLookup.ContactResult)) {
				return;
			}
			Analytics.logAlternateEventWithParam(AppContext.getContext(),
					"newcontactadd", "newcontactadd_add", "search");
			final ContactLookup.ContactResult cur = (ContactLookup.ContactResult) tag;
			// Status -3 skips any request and shares an invite link addressed to this account
			// instead.
			if (cur.status == -3) {
				Bundle args = new Bundle();
				args.putStringArray("invite_to_hid",
						new String[] { cur.contact.account });
				ShareHelper2.shareInviteLink(activity,
						"position_contact_search", view, "sms_direct",
						args);
				return;
			}

			// Both paths call the account manager and network APIs, so they run off the main
			// thread; addSource decides between the message dialog and a direct accept.
			ThreadHelper.execute(new Runnable() {
				@Override
				public void run() {
					if (cur.contact.addSource != 1) {
						confirmInvite(activity, cur);
					} else {
						addContactFromSearch(cur);
					}
				}
			});
			return;
		}

		// Any other view is a row, whose position was stored under ayq in getView.
		final int position = (Integer) view.getTag(R.id.ayq);
		final ContactLookup.ContactResult item = getEntry(position);

		if (item.status == -3) {
			Bundle args = new Bundle();
			args.putStringArray("invite_to_hid", new String[] { item.contact.account });
			ShareHelper2.shareInviteLink(activity,
					"position_contact_search", view, "sms_direct",
					args);
			return;
		}
		ThreadHelper.execute(new Runnable() {
			@Override
			public void run() {
				// The search result is cached in the repository with its avatar before the profile
				// opens, but an existing entry is left as it is.
				if (!repository.hasContactEntry(item.contact.account)) {
					repository.saveContact(item.contact);
					repository.saveFaceBitmap(item.contact.account, item.avatar);
				}
				ProfileFragment.openProfile(activity, item.contact.account, false,
						"NumberSearch", null, 1);
			}
		});
	}

	/**
	 * Runs on a worker thread: sends a friend request with the user's message, then posts to the
	 * main thread to close the progress dialog and act on the result code. Code 1 saves the
	 * contact and records it as a new entry; code 2 activates it; codes 4 and 5 show a status
	 * notice. Any other code, including the default -1 after an exception, only closes the dialog.
	 */
	private void sendAddRequest(final ContactLookup.ContactResult item, final String input) {
		final LoginEntry loginEntry = ServiceLocator.getAccountManager()
				.getLoginEntry();
		final String account = item.contact.account;
		// Stays -1 when the call throws, which the switch below treats as no action.
		int resultCode = -1;
		try {
			String detail = ContactRequests.ContactDetail.buildByJson(
					"NumberSearch",
					item.contact.sourceDetail, item.contact.sourceTag);
			resultCode = ContactApi.sendFriendRequest(loginEntry,
					account, detail, input);
		} catch (ApiException e) {
			// Status -33 gets its own snackbar; other API errors show the matching result message.
			if (e.statusNo == -33) {
				ToastUtil.showSnackbar(activity,
						R.string.ru,
						-1);
			} else {
				showNotice(activity,
						ProgressDialogs.getResultMessage(activity,
								e.statusNo));
			}
			e.printStackTrace();
		}
		final int finalResultCode = resultCode;
		ThreadHelper.postToMain(new Runnable() {
			@Override
			public void run() {
				// The progress dialog belongs to the activity, so nothing is touched once the
				// activity is finishing.
				if (!isActivityAlive()) {
					return;
				}
				DialogUtil.dismissDialog(progressDialog);
				switch (finalResultCode) {
				case 1: {
					// The contact is saved in either case, but the face bitmap is stored only when
					// the account was not already in the repository.
					boolean newContact = !repository
							.hasContactEntry(account);
					repository.saveContact(item.contact);
					if (newContact) {
						repository.saveFaceBitmap(account, item.avatar);
					}
					final String sourceDetail = item.contact.sourceDetail;
					final String sourceTag = item.contact.sourceTag;
					// An addSource of 0 is recorded as 2; any other value is passed through, so 1
					// stays 1.
					final int addSource = (item.contact.addSource == 0) ? 2
							: item.contact.addSource;
					ThreadHelper.execute(new Runnable() {
						@Override
						public void run() {
							ContactHelper.addContactEntry(item.contact,
									input, addSource,
									"NumberSearch",
									sourceDetail, sourceTag);
						}
					});
					break;
				}
				case 2: {
					boolean newContact = !repository
							.hasContactEntry(account);
					repository.saveContact(item.contact);
					if (newContact) {
						repository.saveFaceBitmap(account, item.avatar);
					}
					final String sourceDetail = item.contact.sourceDetail;
					final String sourceTag = item.contact.sourceTag;
					ThreadHelper.execute(new Runnable() {
						@Override
						public void run() {
							ContactHelper.activateContact(loginEntry,
									item.contact, input,
									"NumberSearch",
									sourceDetail, sourceTag);
						}
					});
					break;
				}

				// Codes 4 and 5 share one path that shows the status message for that code.
				case 4:
				case 5:
					showNotice(
							activity,
							ProgressDialogs.getStatusMessage(activity,
									finalResultCode));
					break;
				}
			}
		});
	}

	/**
	 * Runs on a worker thread. It checks the network and the self contact's label lists, then
	 * shows the progress dialog on the main thread and accepts the friend request. On code 1 it
	 * stores the contact and adds the friend, then posts back to hide the dialog.
	 */
	private void addContactFromSearch(final ContactLookup.ContactResult item) {
		if (!NetworkChecker.isConnected()) {
			ThreadHelper.postToMain(new Runnable() {
				@Override
				public void run() {
					if (!isActivityAlive()) {
						return;
					}
					showNotice(activity, ProgressDialogs.getResultMessage(activity,
							-1));
				}
			});
			return;
		}
		ContactEntry selfContact = ServiceLocator.getAccountManager()
				.getSelfContact();
		// An account listed in extraLabels or labels stops the add, each with a different
		// snackbar; extraLabels is checked first, so an account in both shows that list's message.
		if (selfContact != null) {
			if (selfContact.extraLabels != null
					&& selfContact.extraLabels.contains(item.contact.account)) {
				ToastUtil.showSnackbar(activity,
						R.string.ajg,
						-1);
				return;
			}
			if (selfContact.labels != null
					&& selfContact.labels.contains(item.contact.account)) {
				ToastUtil.showSnackbar(activity,
						R.string.ajf,
						-1);
				return;
			}
		}

		// The dialog can only be shown from the main thread, so it is posted; the network call
		// below does not wait for it to appear.
		ThreadHelper.postToMain(new Runnable() {
			@Override
			public void run() {
				if (!isActivityAlive()) {
					return;
				}
				if (progressDialog == null) {
					progressDialog = ProgressDialogs.createProgressDialog(activity,
							activity.getString(R.string.g_));
				}
				progressDialog.show();
			}
		});

		final LoginEntry loginEntry = ServiceLocator.getAccountManager()
				.getLoginEntry();
		final String account = item.contact.account;
		// Unknown sources are reported as NumberSearch.
		String source = item.contact.hasUnknownSource() ? "NumberSearch"
				: item.contact.source;
		int resultCode = -1;
		try {
			String detail = ContactRequests.ContactDetail.buildFromContact(item.contact);
			resultCode = ContactApi.acceptFriendRequest(
					loginEntry, account, detail);
		} catch (ApiException e) {
			if (e.statusNo == -33) {
				ToastUtil.showSnackbar(activity,
						R.string.ru,
						-1);
			}
		}

		// Only code 1 stores anything; other codes and a failed call leave the repository
		// untouched and just hide the dialog.
		if (resultCode == 1) {
			boolean newContact = !repository.hasContactEntry(account);
			repository.saveContact(item.contact);
			if (newContact) {
				repository.saveFaceBitmap(account, item.avatar);
			}
			ContactHelper.addFriend(loginEntry, item.contact,
					source, null);
		}
		ThreadHelper.postToMain(new Runnable() {
			@Override
			public void run() {
				if (!isActivityAlive()) {
					return;
				}

				if ((progressDialog != null) && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Runs on a worker thread. It ensures a logged-in session, trying a silent login once, then
	 * applies the same label checks as addContactFromSearch and opens a dialog for the request
	 * message. Confirming reads the text, shows the progress dialog and hands off to
	 * sendAddRequest on a BackgroundTask.
	 */
	private void confirmInvite(final Context context, final ContactLookup.ContactResult item) {
		StatsReporter.peekInstance().loginWithoutRelogin();
		LoginEntry loginEntry = ServiceLocator.getAccountManager()
				.getLoginEntry();
		// A missing or logged-out entry triggers loginSilently, and the entry is read again; if it
		// is still not logged in, the invite is abandoned with only a log line.
		if ((loginEntry == null) || !loginEntry.isLoggedIn()) {
			StatsReporter.peekInstance().loginSilently();
			loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
			if ((loginEntry == null) || !loginEntry.isLoggedIn()) {
				FileLogger.info("relogin failed");
				return;
			}
		}
		final String selfName = ServiceLocator.getAccountManager()
				.getSelfContact().name;
		ContactEntry selfContact = ServiceLocator.getAccountManager()
				.getSelfContact();
		if (selfContact != null) {
			if (selfContact.extraLabels != null
					&& selfContact.extraLabels.contains(item.contact.account)) {
				ToastUtil.showSnackbar(activity,
						R.string.ajg,
						-1);
				return;
			}
			if (selfContact.labels != null
					&& selfContact.labels.contains(item.contact.account)) {
				ToastUtil.showSnackbar(activity,
						R.string.ajf,
						-1);
				return;
			}
		}

		// Dialogs need the main thread, and context is cast to Activity to read the strings.
		ThreadHelper.postToMain(new Runnable() {
			@Override
			public void run() {
				if (!isActivityAlive()) {
					return;
				}
				Activity act = (Activity) context;
				String message = act.getString(R.string.fy, selfName);
				String title = act.getString(R.string.a7s);
				// Kept in the field so the positive handler can look up the EditText qp inside
				// this dialog.
				inviteDialog = ProgressDialogs.buildEditTextDialog(act, 
						message, title, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (inviteDialog != null) {
									EditText edit = (EditText) inviteDialog
											.findViewById(R.id.qp);
									final String input = edit.getText()
											.toString();
									dialog.dismiss();
									if (progressDialog == null) {
										progressDialog = ProgressDialogs.createProgressDialog(
														context, context.getString(R.string.g_));
									}
									progressDialog.show();

									// sendAddRequest makes a blocking network call, so it runs on
									// its own background task while the progress dialog shows.
									new BackgroundTask(
											new Runnable() {
												public void run() {
													sendAddRequest(item, input);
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
				inviteDialog.show();
			}
		});
	}

	/**
	 * Posts to the main thread, so it can be called from worker threads such as in sendAddRequest.
	 */
	private void showNotice(final Context context, final String message) {
		ThreadHelper.postToMain(new Runnable() {
			@Override
			public void run() {
				if (!isActivityAlive()) {
					return;
				}
				// The notice dialog is created once and then reused, showing each notice's message.
				if (tipDialog == null) {
					tipDialog = ProgressDialogs.createMessageDialog(context, message,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
				}
				tipDialog.setMessage(message);
				tipDialog.show();
			}
		});
	}

	/**
	 * Debounces contact-store events: each call cancels the pending refresh and schedules a new
	 * one 450 ms later. A burst of events ending at time t therefore yields one
	 * notifyDataSetChanged near t + 450 ms. The arguments are not read.
	 */
	@Override
	public void onResult(int request, int event, String[] accounts) {
		// The handler thread and its Handler are created lazily on the first event.
		if (handler == null) {
			handlerThread = new HandlerThread(
					"ContactSearchResultAdapter_DC_HD");
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper());
		}
		if (refreshTask == null) {
			refreshTask = new Runnable() {
				@Override
				public void run() {
					// The delay runs on the handler thread, but the list must be notified on the
					// main thread, so the refresh is posted back there.
					ThreadHelper.postToMain(new Runnable() {
						@Override
						public void run() {
							Activity act = activity;
							if ((act == null) || act.isFinishing()) {
								return;
							}
							notifyDataSetChanged();
						}
					});
				}
			};
		}
		handler.removeCallbacks(refreshTask);
		handler.postDelayed(refreshTask, 450);
	}

	/**
	 * Tears down everything the adapter owns. It unregisters from the contact store on a worker
	 * thread, falling back to ServiceLocator's manager if repository is null. It then dismisses
	 * and clears the three dialogs, cancels the pending refresh and quits the handler thread.
	 */
	public void release() {
		ThreadHelper.execute(new Runnable() {
			@Override
			public void run() {
				ContactStore manager = repository;
				if (manager == null) {
					manager = ServiceLocator.getContactManager();
				}
				if (manager != null) {
					manager.unregisterListener(ContactSearchAdapter.this);
				}
			}
		});

		DialogUtil.dismissDialog(tipDialog);
		tipDialog = null;
		DialogUtil.dismissDialog(inviteDialog);
		inviteDialog = null;
		DialogUtil.dismissDialog(progressDialog);
		progressDialog = null;
		if (handler != null) {
			handler.removeCallbacks(refreshTask);
		}
		if (handlerThread != null) {
			handlerThread.quit();
			handlerThread = null;
		}
	}

	/**
	 * False when the activity reference is null or the activity is finishing; callbacks check this
	 * before touching dialogs or views.
	 */
	protected boolean isActivityAlive() {
		Activity current = activity;
		if (current == null) {
			return false;
		}
		if (!(current instanceof Activity)) {
			return true;
		}
		return !current.isFinishing();
	}

}
