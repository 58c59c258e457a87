/*
 * Lists group verification notifications for the user whose id arrives in the fragment arguments,
 * and keeps that list current. Store and contact lookups run as tasks on the TaskRunner, and their
 * results come back through postToUi, which checks the activity before touching any view. The
 * fragment listens to both the group notification store and the contact manager. A store change
 * reloads the whole list, while a contact result only rebinds the rows of the affected groups.
 * Listeners are added in onCreateView and removed by a cleanup posted in onDestroy.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.GroupVerificationEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.Arrays;
import java.util.List;

public class GroupNotificationListFragment extends BaseContainerFragment implements
		GroupVerificationStore.Listener, ResultCallback {

	/**
	 * Shared by this fragment and the adapter. It is created in onCreate, so it exists before
	 * onCreateView posts its first task.
	 */
	private TaskRunner taskHandler;
	private RecyclerView recyclerView;
	private GroupNotificationAdapter adapter;
	private TextView emptyView;
	private String userHid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		this.taskHandler = new TaskRunner(this);
		if (args != null) {
			// A missing key yields the empty string, which the check below treats the same as
			// absent arguments.
			this.userHid = args.getString("extra_user_hid", "");
		}
		// With no user id there is nothing to list, so the page closes at once. loadNotifications
		// also checks the id and does nothing.
		if(TextUtils.isEmpty(this.userHid)) {
			presentDefault();
			return;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cleanup is posted before shutdown, so the listener removal is queued ahead of
		// stopping the runner.
		this.taskHandler.postCleanup(new CleanupTask() {
			@Override
			public void cleanup() {
				GroupVerificationStore gvs = UserDataManager.getGroupNotificationManager();
				if (gvs != null) {
					gvs.removeListener(GroupNotificationListFragment.this);
				}
				ContactManager cm = UserDataManager.getContactManager();
				if(cm != null) {
					cm.unregisterListener(GroupNotificationListFragment.this);
				}
			}
		});
		this.taskHandler.shutdown();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				 Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.lf, null);
		this.emptyView = (TextView)ret.findViewById(R.id.ahc);
		this.recyclerView = (RecyclerView) ret.findViewById(R.id.afd);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(context));

		// add item separator
		this.recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				if(outRect != null) {
					// Every row gets the same bottom gap, including the last one.
					outRect.bottom = parent.getResources().getDimensionPixelOffset(R.dimen.i_);
				}
			}
		});

		// Registration is posted before loadNotifications, so it is queued ahead of the first
		// load.
		this.taskHandler.postTask(new TaskCallback() {
			@Override
			public void execute() {
				GroupVerificationStore groupNoticeManager = UserDataManager.getGroupNotificationManager();
				if (groupNoticeManager != null) {
					groupNoticeManager.addListener(GroupNotificationListFragment.this);
				}

				ContactManager manager = UserDataManager.getContactManager();
				if(manager != null) {
					manager.registerListener(GroupNotificationListFragment.this, 33);
				}
			}
		});
		loadNotifications();
		return ret;
	}

	private void loadNotifications() {
		this.taskHandler.postTask(new TaskCallback() {
			@Override
			public void execute() {
				GroupVerificationStore groupNoticeManager = UserDataManager.getGroupNotificationManager();
				if (groupNoticeManager == null) {
					return;
				}

				if(TextUtils.isEmpty(userHid)) {
					return;
				}
				// The entries are read inside the task. The adapter is built only on the first
				// load; later loads reuse it and pass it the new list below.
				final List<ExternalizableHolder> entries = groupNoticeManager.getAllEntries(userHid);
				if(adapter == null) {
					ContactManager contactManager = UserDataManager.getContactManager();
					LoginEntry myself = UserDataManager.getAccountManager().getLoginEntry();
					adapter = new GroupNotificationAdapter(getActivity(), taskHandler, contactManager, myself, entries);
				}

				taskHandler.postToUi(new Runnable() {
					@Override
					public void run() {
						Activity activity = GroupNotificationListFragment.this.getActivity();
						if (activity == null || activity.isFinishing()) {
							return;
						}
						// Each load calls setAdapter and a full notifyDataSetChanged, because
						// onEntryChanged gives no position to update.
						if (GroupNotificationListFragment.this.adapter != null) {
							GroupNotificationListFragment.this.adapter.setEntries(entries);
							GroupNotificationListFragment.this.recyclerView.setAdapter(GroupNotificationListFragment.this.adapter);
							GroupNotificationListFragment.this.adapter.notifyDataSetChanged();

							if(adapter.getItemCount() == 0) {
								emptyView.setVisibility(View.VISIBLE);
								emptyView.setText(R.string.a3l);
							} else {
								emptyView.setVisibility(View.GONE);
							}
						}
					}
				});
			}
		});
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	protected void setupTitleBar(DalvenoContainerActivity paramDalvenoContainerActivity, AppBarLayout paramAppBarLayout, YCTitleBar paramYCTitleBar) {
		paramYCTitleBar.setTitle(R.string.a3o);
		paramYCTitleBar.setNavigationIcon(R.drawable.ah1);
		paramYCTitleBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupNotificationListFragment.this.presentDefault();
			}
		});
	}

	@Override
	public String getPageName() {
		return "groupNotificationList";
	}

	@Override
	public void onEntryChanged(String listenerId, int changeType, ExternalizableHolder entry) {
		loadNotifications();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only request 1001 is handled: it reports RESULT_OK and closes this page. Other codes are
		// ignored.
		switch (requestCode) {
			case 1001: {
				setResultCode(Activity.RESULT_OK);
				presentDefault();
				break;
			}
		}
	}

	@Override
	public void onResult(int reqCode, int result, final String[] gids) {

		// A contact result that arrives before the first load has built the adapter, or that names
		// no groups, changes nothing.
		if (this.adapter == null) {
			return;
		}

		if (gids == null || gids.length == 0) {
			return;
		}

		// The list is captured here. The posted block re-reads the adapter field but walks this
		// captured list.
		final List<ExternalizableHolder> entries = this.adapter.getEntries();
		final List<String> gidList = Arrays.asList(gids);

		if (this.taskHandler != null && entries != null && entries.size() > 0) {
			this.taskHandler.postToUi(new Runnable() {
				@Override
				public void run() {
					if (isActivityGone()) {
						return;
					}
					GroupNotificationAdapter adapter = GroupNotificationListFragment.this.adapter;
					if (adapter == null) {
						return;
					}
					for(ExternalizableHolder holder : entries){
						// A verification row is refreshed only when its add field names one of the
						// returned groups. Rows with any other payload type are always refreshed.
						// For example, with gids {"g1"} and entries [verification add=g1,
						// verification add=g2, other], positions 0 and 2 are notified. indexOf
						// returns the first equal element, so duplicated holders all map to one
						// position.
						if(holder.payload instanceof GroupVerificationEntry){
							GroupVerificationEntry entry = (GroupVerificationEntry) holder.payload;
							// refresh only the entries of the affected groups
							if (!TextUtils.isEmpty(entry.add) && gidList.contains(entry.add)) {
								adapter.notifyItemChanged(entries.indexOf(holder));
							}
						}else{
							adapter.notifyItemChanged(entries.indexOf(holder));
						}
					}
				}
			});
		}
	}
}
