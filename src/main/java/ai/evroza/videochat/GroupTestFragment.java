/*
 * A test screen whose buttons drive group and group-call requests for the logged-in user. Each
 * click is moved off the UI thread through ThreadDispatcher into handleAction, which maps the view
 * id to one action. Group actions take the LoginEntry from UserDataManager, call GroupApi with the
 * id from getGroupId and log any ApiException. Call actions pass the fixed target and member ids
 * to CallCommands. Results go only to FileLogger, and createTestGroup hands the new group id to
 * storeGroupId.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.LinkedList;
import java.util.Random;

@SuppressLint("InflateParams")
public class GroupTestFragment extends BaseContainerFragment implements View.OnClickListener {

	/**
	 * Phone numbers are turned into hids once, when the fragment is built, and the call buttons
	 * reuse this target and member list for every request.
	 */
	private String targetNumber = PhoneNumberHelper.internationalNumberToHid("+8618600000000");

	private String[] memberNumbers = new String[]{
			PhoneNumberHelper.internationalNumberToHid("+8613012345678"),
			PhoneNumberHelper.internationalNumberToHid("+8613800000001"),
			PhoneNumberHelper.internationalNumberToHid("+8613800000002")};

	@Override
	public String getPageName() {
		return "TestGroup";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						   Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fi, null);
		layout.findViewById(R.id.k4).setOnClickListener(this);
		layout.findViewById(R.id.hr).setOnClickListener(this);
		layout.findViewById(R.id.h4).setOnClickListener(this);
		layout.findViewById(R.id.ie).setOnClickListener(this);
		layout.findViewById(R.id.dt).setOnClickListener(this);
		layout.findViewById(R.id.i6).setOnClickListener(this);
		layout.findViewById(R.id.il).setOnClickListener(this);
		layout.findViewById(R.id.ik).setOnClickListener(this);
		layout.findViewById(R.id.i5).setOnClickListener(this);

		layout.findViewById(R.id.h7).setOnClickListener(this); //邀请电话
		layout.findViewById(R.id.h8).setOnClickListener(this); //取消电话
		layout.findViewById(R.id.h9).setOnClickListener(this); //踢出通话
		layout.findViewById(R.id.h_).setOnClickListener(this); //群呼时屏蔽该用户
		layout.findViewById(R.id.ha).setOnClickListener(this); //群呼时取消屏蔽该用户
		layout.findViewById(R.id.hi).setOnClickListener(this); //查看通话状态

		layout.findViewById(R.id.ip).setOnClickListener(this);

		return layout;
	}

	@Override
	public void onClick(View v) {
		// A null view maps to -1, which matches no case in handleAction, so the click does
		// nothing.
		final int viewId = v != null ? v.getId() : -1;
		// Every action runs off the UI thread, including the direct CallCommands calls. The group
		// helpers then queue a second runnable of their own.
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				handleAction(viewId);
			}
		});
	}

	/**
	 * The helpers below catch only ApiException. Any other exception from GroupApi escapes the
	 * runnable it was thrown in.
	 */
	private void handleAction(int viewId) {
		switch (viewId) {
			case R.id.il:
				createGroup();
				break;
			case R.id.hr:
				dismissGroup();
				break;
			case R.id.h4:
				addMember();
				break;
			case R.id.ie:
				removeMember();
				break;
			case R.id.dt:
				quitGroup();
				break;
			case R.id.i6:
				listMembers();
				break;
			case R.id.k4:
				createTestGroup();
				break;
			case R.id.i5:
				showLimits();
				break;
			case R.id.h7:
				CallCommands.addInCall(targetNumber, memberNumbers);
				break;
			case R.id.h8:
				CallCommands.cancelCall(targetNumber);
				break;
			case R.id.h9:
				CallCommands.kickInCall(targetNumber, memberNumbers);
				break;
			case R.id.h_:
				CallCommands.silent(targetNumber, memberNumbers);
				break;
			case R.id.ha:
				CallCommands.unsilent(targetNumber, memberNumbers);
				break;
			case R.id.hi:
				CallCommands.currCallState(targetNumber);
				break;
			case R.id.ip:
				openContainer();

		}
	}

	/**
	 * The container activity gets the fragment to show from the fragment_name extra, here the
	 * class name of CallRingingFragment.
	 */
	private void openContainer() {
		Intent intent = new Intent(getActivity(), DalvenoContainerActivity.class);
		intent.putExtra("fragment_name", CallRingingFragment.class.getName());
		startActivity(intent);
	}

	private void showLimits() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				LoginEntry entry = UserDataManager.getInstance().getLoginEntry();
				// limit stays null when the request throws, so the log line below is written only
				// for a successful answer.
				GroupApi.MemberLimit limit = null;
				try {
					limit = GroupApi.getMemberLimit(entry);
				} catch (ApiException e) {
					e.printStackTrace();
					FileLogger.infoWithThrowable(e.getMessage(), e);
				}
				if (limit != null) {
					FileLogger.info("member limit:" + limit.limit + "_voice call limit:" + limit.voiceCallLimit);
				}
			}
		});
	}

	/**
	 * Renames the group whose id comes from getGroupId. Random.nextInt can be negative, which
	 * gives names such as "Group Name Test -42".
	 */
	private void createGroup() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				LoginEntry entry = UserDataManager.getInstance().getLoginEntry();
				final String groupNumber = getGroupId();
				String newName = "Group Name Test " + new Random().nextInt();
				try {
					GroupApi.modifyGroupName(entry, groupNumber, newName);
				} catch (ApiException e) {
					e.printStackTrace();
					FileLogger.infoWithThrowable(e.getMessage(), e);
				}
			}
		});
	}

	private void listMembers() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				LoginEntry entry = UserDataManager.getInstance().getLoginEntry();
				final String groupNumber = getGroupId();
				// The list is filled by fetchGroupMemberVersion and logged even after an
				// ApiException, so after a failure the log shows whatever the list held when the
				// call threw. The call's own return value is not used.
				final LinkedList groupMembers = new LinkedList();
				try {
					GroupApi.fetchGroupMemberVersion(entry, groupNumber, groupMembers);
				} catch (ApiException e) {
					e.printStackTrace();
					FileLogger.infoWithThrowable(e.getMessage(), e);
				}
				FileLogger.info("members " + groupMembers);
			}
		});
	}

	private void quitGroup() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				LoginEntry entry = UserDataManager.getInstance().getLoginEntry();
				final String groupNumber = getGroupId();
				try {
					GroupApi.leaveGroup(entry, groupNumber);
				} catch (ApiException e) {
					e.printStackTrace();
					FileLogger.infoWithThrowable(e.getMessage(), e);
				}
			}
		});
	}

	private void removeMember() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				LoginEntry entry = UserDataManager.getInstance().getLoginEntry();
				final String groupNumber = getGroupId();
				// Removes the same single member that addMember adds, so the two buttons can be
				// pressed in turn.
				final String removePhone = PhoneNumberHelper.internationalNumberToHid("+8613012345678");
				try {
					GroupApi.kickGroupMembers(entry, groupNumber, new String[]{ removePhone });
				} catch (ApiException e) {
					e.printStackTrace();
					FileLogger.infoWithThrowable(e.getMessage(), e);
				}
			}
		});
	}

	private void addMember() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				LoginEntry entry = UserDataManager.getInstance().getLoginEntry();
				final String groupNumber = getGroupId();
				final String addPhone = PhoneNumberHelper.internationalNumberToHid("+8613012345678");
				try {
					GroupApi.addGroupMembers(entry, groupNumber, new String[]{addPhone});
				} catch (ApiException e) {
					e.printStackTrace();
					FileLogger.infoWithThrowable(e.getMessage(), e);
				}
			}
		});
	}

	private void dismissGroup() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				LoginEntry entry = UserDataManager.getInstance().getLoginEntry();
				try {
					// The id is logged before the emptiness check, so the log shows the value used
					// even when an empty id skips the dismiss request.
					final String groupNumber = getGroupId();
					FileLogger.info("group " + groupNumber + " to dismiss");
					if (!TextUtils.isEmpty(groupNumber)) {
						GroupApi.dismissGroup(entry, groupNumber);
					}
				} catch (ApiException e) {
					e.printStackTrace();
					FileLogger.infoWithThrowable(e.getMessage(), e);
				}
			}
		});
	}

	private void createTestGroup() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				LoginEntry entry = UserDataManager.getInstance().getLoginEntry();
				final String[] numbers = new String[]{
						PhoneNumberHelper.internationalNumberToHid("+8613012345678"),
						PhoneNumberHelper.internationalNumberToHid("+8613800000001"),
						PhoneNumberHelper.internationalNumberToHid("+8613800000002")
				};
				try {
					// The new group gets a random name suffix, the three member hids built above
					// and the fixed 200 and null arguments. Only a call that returns normally
					// reaches storeGroupId.
					String groupId = GroupApi.createGroup(entry, "TestGroup" + (new Random().nextInt()), 200, null, numbers);
					storeGroupId(groupId);
				} catch (ApiException e) {
					e.printStackTrace();
					FileLogger.infoWithThrowable(e.getMessage(), e);
				}
			}
		});
	}

	private String getGroupId() {
		return "";
	}

	private void storeGroupId(String groupId) {
	}
}
