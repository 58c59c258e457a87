/*
 * Shows a single-instance dialog listing contacts by account so the user can pick some and send
 * each a friend request. showInviteDialog checks that the call activity is open, connected and in
 * the foreground and that no call is active or pending. It then builds the dialog around a
 * ContactSelectAdapter whose observer enables the invite button only while something is selected.
 * The adapter and observer are kept in fields so every exit path, including dismissAll, can
 * unregister the observer. Sending runs on a worker thread through sendInvites, and a progress
 * dialog is closed from the main thread afterwards.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoMainActivity;

import java.lang.ref.WeakReference;
import java.util.List;

@SuppressLint("InflateParams")
public class InviteDialogManager {
	private static final InviteDialogManager instance = new InviteDialogManager();
	/**
	 * Dialogs are held weakly so this singleton does not keep a dismissed dialog or its activity
	 * reachable.
	 */
	private WeakReference<Dialog> listDialog;
	private WeakReference<Dialog> inviteDialogRef;
	/**
	 * The adapter and observer of the currently open dialog; both are set together and cleared
	 * together after unregistering.
	 */
	ContactSelectAdapter adapter = null;
	DataSetObserver observer = null;

	private InviteDialogManager() {
	}

	public synchronized static InviteDialogManager getInstance() {
		return instance;
	}

	/**
	 * Returns without showing anything for a null or empty list, or when any activity or call
	 * check fails.
	 */
	public void showInviteDialog(String[] hids) {
		if (hids == null || hids.length == 0) {
			return;
		}
		final DalvenoMainActivity activity = DalvenoMainActivity
				.openCallActivity();
		if (activity == null || activity.isFinishing()
				|| !activity.isForeground()) {
			return;
		} else if (!activity.isConnected() || !activity.isForeground()) {
			return;
		}
		if (ServiceLocator.getGlobalConfig().isInCall()) {
			return;
		}
		if (ServiceLocator.getGlobalConfig().hasPendingCall()) {
			return;
		}
		ServiceLocator.getUserSettings().setDialogShown(false);
		ServiceLocator.getUserSettings().setInviteTipShown(false);
		final AppDialog inviteDialog = new AppDialog(activity);
		inviteDialog.setContentView(R.layout.cq);
		View titleView = inviteDialog
				.findViewById(R.id.v1);
		titleView.setVisibility(View.GONE);

		ListView listView = (ListView) inviteDialog
				.findViewById(R.id.v0);
		final ContactSelectAdapter selectAdapter = new ContactSelectAdapter(
				activity, hids);
		listView.setAdapter(selectAdapter);
		// More than five entries cap the list at 270 dp; for example, 6 accounts set that height,
		// while 5 keep the layout's own height.
		if (hids.length > 5) {
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) listView
					.getLayoutParams();
			param.height = ScreenUtils.dpToPx(270);
			listView.setLayoutParams(param);
		}

		this.inviteDialogRef = new WeakReference<Dialog>(inviteDialog);
		inviteDialog.setCancelable(false);
		final Button inviteButton = (Button) inviteDialog
				.findViewById(R.id.v2);

		// Fires on every adapter change: a selected count of 0 or less disables the invite button,
		// and any positive count enables it.
		DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				if (selectAdapter.getSelectedCount() <= 0) {
					inviteButton.setEnabled(false);
				} else {
					inviteButton.setEnabled(true);
				}
			}
		};
		selectAdapter.registerDataSetObserver(observer);
		this.adapter = selectAdapter;
		this.observer = observer;
		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reference is cleared first, so a later dismissAll will not dismiss this
				// dialog again.
				inviteDialogRef = null;
				inviteDialog.dismiss();
				final List<String> hids = selectAdapter.getSelectedContacts();
				// With nothing selected, only the observer is unregistered; no progress dialog or
				// network work starts.
				if (hids == null || hids.isEmpty()) {
					if (InviteDialogManager.this.adapter != null
							&& InviteDialogManager.this.observer != null) {
						adapter.unregisterDataSetObserver(InviteDialogManager.this.observer);
						InviteDialogManager.this.adapter = null;
						InviteDialogManager.this.observer = null;
					}
					return;
				}
				// createProgressDialog already shows the dialog, so it is visible while the worker
				// thread sends.
				final Dialog progress = createProgressDialog(activity);
				ThreadHelper.execute(new Runnable() {
					public void run() {
						try {
							sendInvites(activity, hids);
						} finally {
							// Runs from finally, so the progress dialog closes even if a send
							// throws. It is skipped when the activity is finishing.
							ThreadHelper.postToMain(new Runnable() {
								@Override
								public void run() {
									if (activity.isFinishing()) {
										return;
									}
									if (InviteDialogManager.this.adapter != null
											&& InviteDialogManager.this.observer != null) {
										adapter.unregisterDataSetObserver(InviteDialogManager.this.observer);
										InviteDialogManager.this.adapter = null;
										InviteDialogManager.this.observer = null;
									}
									if (progress != null
											&& progress.isShowing()) {
										progress.dismiss();
									}
								}
							});
						}
					}
				});
			}
		});
		TextView cancel = (TextView) inviteDialog
				.findViewById(R.id.uz);
		cancel.setText(Html.fromHtml("<u>"
				+ activity.getString(R.string.b0v) + "</u>"));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteDialogRef = null;
				if (InviteDialogManager.this.adapter != null
						&& InviteDialogManager.this.observer != null) {
					adapter.unregisterDataSetObserver(InviteDialogManager.this.observer);
					InviteDialogManager.this.adapter = null;
					InviteDialogManager.this.observer = null;
				}
				DialogUtil.dismissDialog(inviteDialog);
			}
		});
		inviteDialog.show();
	}

	/**
	 * Runs on a worker thread and sends one request per account in list order, all with the same
	 * message built from the self name. Result 1 records a new entry with addSource 2 and result 2
	 * activates the contact. Any other code, including -1 after an exception, is skipped.
	 */
	private void sendInvites(Context context, List<String> hids) {
		LoginEntry login = ServiceLocator.getAccountManager()
				.getLoginEntry();
		String selfName = ServiceLocator.getAccountManager()
				.getSelfContact().getMaskedDisplayName();
		for (String hid : hids) {
			ContactEntry contact = ServiceLocator.getContactManager()
					.getContact(hid);
			// Unknown sources are reported as Other.
			String source = contact.hasUnknownSource() ? "Other"
					: contact.source;
			String message = context.getString(R.string.fy, selfName);
			int resultCode = -1;
			try {
				String detail = ContactRequests.ContactDetail.buildByJson(
						source, contact.sourceDetail,
						contact.sourceTag);
				resultCode = ContactApi.sendFriendRequest(
						login, contact.account, detail, message);
			} catch (ApiException e) {
				if (e.statusNo == -33) {
					ToastUtil.showSnackbar(((Activity) context),
							R.string.ru,
							-1);
				}
				e.printStackTrace();
			}
			switch (resultCode) {
			case 1:
				ContactHelper.addContactEntry(contact, message,
						2, source,
						contact.sourceDetail, contact.sourceTag);
				break;
			case 2:
				ContactHelper.activateContact(login, contact, message,
						source, contact.sourceDetail, contact.sourceTag);
				break;
			}
		}
	}

	/**
	 * Builds, shows and returns a non-cancelable progress dialog with the sending message.
	 */
	private Dialog createProgressDialog(Context context) {
		ProgressDialog p = new ProgressDialog2(context);
		p.setMessage(context.getString(R.string.b0x));
		p.setCancelable(false);
		p.show();
		return p;
	}

	/**
	 * False when no list dialog is held or its referent has been collected.
	 */
	public boolean isShowing() {
		Dialog d = listDialog != null ? listDialog.get() : null;
		return d != null ? d.isShowing() : false;
	}

	/**
	 * Unregisters the selection observer and dismisses whatever dialogs are still referenced,
	 * clearing each field so repeated calls do nothing.
	 */
	public void dismissAll() {
		if (adapter != null && observer != null) {
			adapter.unregisterDataSetObserver(observer);
			adapter = null;
			observer = null;
		}
		if (inviteDialogRef != null) {
			DialogUtil.dismissDialog(inviteDialogRef.get());
			inviteDialogRef = null;
		}
		if (listDialog != null) {
			DialogUtil.dismissDialog(listDialog.get());
			listDialog = null;
		}
	}

}
