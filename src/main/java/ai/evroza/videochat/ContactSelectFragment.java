/*
 * Lets the user pick contacts from a searchable list, then acts on the picks according to the
 * entry code: open a one-to-one conversation, create a group, hand the ids to a group profile
 * screen, invite into an existing group, or recommend a contact. onCreateView turns the arguments
 * into mode flags, builds the views and starts background work that builds the list adapter and
 * loads member limits. A DataSetObserver on the adapter swaps the spinner for the list, empty or
 * no-match view. Row taps toggle selection within memberLimit and mirror it into a preview strip,
 * and the floating button sends the selection to the matching server call.
 */
package ai.evroza.videochat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.dalveno.cmp.PreviewEditText;
import com.dalveno.cmp.RoundCornerView;
import com.dalveno.cmp.YCFastScroller;
import com.dalveno.cmp.YCListView;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ContactSelectFragment extends BaseContainerFragment implements PermissionHelper.PermissionResultListener,
		View.OnClickListener, AdapterView.OnItemClickListener, PreviewEditText.PreviewEditTextListener {

	/**
	 * Captured in onCreateView; background callbacks test it for null or finishing before touching
	 * views.
	 */
	private Activity hostActivity;

	private YCListView listView;

	/**
	 * Shown only when the unfiltered list is empty and the adapter reports its data ready.
	 */
	private ViewGroup emptyContainer = null;

	private Button selectContactsButton = null;

	private ContactListAdapter contactListAdapter;

	private ViewGroup rootView;

	private FrameLayout loadingContainer;

	private ProgressBar loadingBar;

	private ImageButton backButton;

	/**
	 * Shown only while a search filter is active and it matches nothing.
	 */
	private View noContactsView = null;

	/**
	 * Row that leads to InstantGroupCreateFragment; hidden by isInviteBarHidden and whenever the
	 * search text is non-empty.
	 */
	private View inviteBar;

	private TextView inviteTitle;

	private TextView inviteSubtitle;

	private LinearLayout inviteButtonArea;

	private YCFastScroller fastScroller;

	private ViewGroup topContainer = null;

	/**
	 * Confirm button; its visibility follows the selection count, except in create-group mode
	 * outside the hid flow, where it stays visible.
	 */
	FloatingActionButton floatingButton = null;

	/**
	 * Registered on contactListAdapter by the background builder and unregistered in
	 * onDestroyView.
	 */
	private DataSetObserver dataObserver;

	/**
	 * The mode flags below are set once from the entry code in onCreateView; each switch case sets
	 * at most one of them, and they decide which confirm path the floating button takes.
	 */
	private boolean isGroupMember;

	private boolean isAddToGroup;

	private boolean isSingleChatSelect;

	private boolean isGroupMemberPick;

	private boolean isAimCreateGroup;

	private boolean isUserIdentity;

	/**
	 * -1 when the argument is missing, which falls to the default case and closes the page.
	 */
	private int entryFrom = -1;

	/**
	 * When true, presentDefault also finishes the host through ActivityTransition.pageFinish;
	 * paths that close the page right after opening something else, or during onCreateView, clear
	 * it first.
	 */
	private boolean keyboardOnExit = true;

	/**
	 * Maximum group size, taken from the group entry, from preferences, or from the server in
	 * loadGroupLimits; used by the selection checks and the limit messages.
	 */
	private int memberLimit;

	/**
	 * Voice-call limit loaded alongside memberLimit; a non-positive value on the group entry falls
	 * back to the preference value.
	 */
	private int groupCapacity;

	/**
	 * Target group for the member, add and pick modes; when it is empty in those modes the page
	 * closes at once.
	 */
	private String groupId;

	/**
	 * Created lazily and reused; the invite path nulls it after dismissing, the create-group path
	 * only dismisses it.
	 */
	private Dialog progressDialog;

	/**
	 * Holds the member-limit dialog so a new one replaces it and onDestroyView can dismiss it.
	 */
	private Dialog resultDialog;

	//图片加载
	final WorkerPool bitmapLoader = new WorkerPool(new CircularDeque<Runnable>(), 0, 2, 0, 1);

	/**
	 * Runs background work whose results come back through runOnUi; released in onDestroyView.
	 */
	private TaskRunner workerQueue = new TaskRunner(this);

	private View searchHintView;

	private TextView countText;

	private PreviewEditText searchEdit;

	private boolean isRecommendFlow = false;

	/**
	 * Id of the contact being recommended; it is handed to the adapter through addExtraIds and
	 * sent with the selected ids to recommendFriend.
	 */
	private String recommendContact;

	private boolean isHidFlow = false;

	/**
	 * Passed to the adapter as an extra contact; in this flow one seat is reserved during
	 * selection and confirming creates a group.
	 */
	private String hid;

	/**
	 * Built on the first showInfoDialog call and reused afterwards, so the message from that first
	 * call is the one it keeps.
	 */
	private ConfirmDialog infoDialog;

	/**
	 * Holds the selected ids shown inside the search field; replaced after each row tap, and
	 * removing one of its items deselects that id in the list.
	 */
	private ContactAdapter previewAdapter;

	/**
	 * Last text from onSearchTextChanged; refresh shows the count hint only while it is empty.
	 */
	private String searchText = "";

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// extra_from selects the flow; the other keys are read only by the cases that need them.
		Bundle args = getArguments();
		entryFrom = args.getInt("evbenex.extra_from", -1);
		isAimCreateGroup = args.getBoolean("evbenex.extra_aim_create_group");
		isUserIdentity = args.getBoolean("evbenex.extra_user_identity");

		switch (entryFrom) {
		// 256 and 262 leave every mode flag false, so the floating button reaches
		// confirmSelection's last branch and opens GroupProfileFragment.
		case 256:
		case 262:
			break;

		// Without a group id the page is closed here with keyboardOnExit cleared so pageFinish is
		// skipped; the view is still built and returned below.
		case 257:
		case 261:
			groupId = args.getString("evbenex.extra_groupid");
			isGroupMember = true;
			if (TextUtils.isEmpty(groupId)) {
				keyboardOnExit = false;
				presentDefault();
			}
			break;

		case 258:
			groupId = args.getString("evbenex.extra_groupid");
			isAddToGroup = true;
			if (TextUtils.isEmpty(groupId)) {
				keyboardOnExit = false;
				presentDefault();
			}
			break;

		// With exactly one contact picked, the floating button opens that conversation directly
		// instead of confirming.
		case 259:
			isSingleChatSelect = true;
			break;

		case 260:
			groupId = args.getString("evbenex.extra_groupid");
			isGroupMemberPick = true;
			if (TextUtils.isEmpty(groupId)) {
				keyboardOnExit = false;
				presentDefault();
			}
			break;

		case 263:
			isRecommendFlow = true;
			recommendContact = args.getString("evbenex.extra_recommend_to_contact");
			break;

		case 264:
			isHidFlow = true;
			hid = args.getString("evbenex.extra_hid");
			break;

		// Any other code, including a missing one (-1), closes the page.
		default:
			keyboardOnExit = false;
			presentDefault();
			break;
		}

		hostActivity = getActivity();

		rootView = (ViewGroup) inflater.inflate(R.layout.l8, container, false);

		topContainer = (ViewGroup) rootView.findViewById(R.id.rk);

		// title search edit自动联想
		searchEdit = (PreviewEditText) rootView.findViewById(R.id.tg);
		previewAdapter = new ContactAdapter(hostActivity);
		searchEdit.setPerviewAdapter(previewAdapter);
		searchEdit.setPreviewEditTextChangeListener(this);
		// 重新设置topMargin
		searchEdit.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
									   int bottom, int oldLeft, int oldTop, int oldRight,
									   int oldBottom) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) topContainer.getLayoutParams();
				// A view without layout params gets fresh match-parent ones so the margin can
				// still be applied.
				if (params == null) {
					params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT);
				}
				params.topMargin = bottom;
				topContainer.setLayoutParams(params);

				FrameLayout.LayoutParams fabParams = (FrameLayout.LayoutParams) floatingButton.getLayoutParams();
				if (fabParams == null) {
					fabParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
				}

				int height = floatingButton.getHeight();
				// Before the button is measured its height reads 0, so the fallback value from the
				// button itself is used.
				if (height <= 0) {
					height = floatingButton.b();
				}

				fabParams.topMargin = bottom - height/2;
				floatingButton.setLayoutParams(fabParams);
			}
		});

		loadingContainer = (FrameLayout) rootView.findViewById(R.id.ay0);
		loadingBar = (ProgressBar) loadingContainer.findViewById(R.id.b25);

		backButton = (ImageButton) rootView.findViewById(R.id.adx);
		backButton.setOnClickListener(this);

		floatingButton = (FloatingActionButton) rootView.findViewById(R.id.axz);
		floatingButton.setOnClickListener(this);

		noContactsView = rootView.findViewById(R.id.ahc);
		listView = (YCListView) rootView.findViewById(R.id.td);

		emptyContainer = (ViewGroup) rootView.findViewById(R.id.r8);
		selectContactsButton = (Button) rootView.findViewById(R.id.wf);
		// The empty-state button shares an invite link instead of selecting anything.
		View.OnClickListener selectContactsClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareHelper2.shareInviteLink(hostActivity, "position_contacts_select", v, "SYSTEM", null);
			}
		};
		selectContactsButton.setOnClickListener(selectContactsClickListener);

		//invite friend to group
		inviteBar = rootView.findViewById(R.id.a1p);
		if (inviteBar != null) {
			inviteButtonArea = (LinearLayout) inviteBar.findViewById(R.id.a0r);
			inviteTitle = (TextView) inviteButtonArea.findViewById(R.id.a1o);
			inviteSubtitle = (TextView) inviteButtonArea.findViewById(R.id.a1n);
			if (inviteButtonArea != null) {
				// Whether members may invite depends on the group's stored verification setting,
				// read on the task runner; the bar's click listener is attached only after that
				// lookup.
				if (isGroupMember) {
					inviteTitle.setText(R.string.a5h);
					inviteSubtitle.setText(R.string.a5k);
					if (workerQueue != null) {
						workerQueue.submit(new TaskCallback() {
							@Override
							public void execute() {
								if (hostActivity == null || hostActivity.isFinishing()) {
									return;
								}

								boolean isAllowInvite = false;

								ContactEntry contactEntry = null;
								ContactManager contactStore = UserDataManager.getContactManager();
								if (contactStore != null) {
									contactEntry = contactStore.getContact(groupId);
									if (contactEntry != null) {
										// Inviting is allowed when groupVerification is empty or
										// exactly "all_request_allowed"; a missing group entry
										// leaves it disallowed.
										if (TextUtils.isEmpty(contactEntry.groupVerification) || "all_request_allowed".equals(contactEntry.groupVerification)) {
											isAllowInvite = true;
										}
									}
								}

								final ContactEntry contactCopy = contactEntry;
								final boolean allowed = isAllowInvite;
								workerQueue.runOnUi(new Runnable() {
									@Override
									public void run() {
										if (hostActivity == null || hostActivity.isFinishing()) {
											return;
										}

										inviteButtonArea.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(final View v) {
												// If the group entry was not found the tap does
												// nothing, not even the analytics event.
												if (contactCopy == null) {
													return;
												}
												if (allowed) {
													// At or above the limit a snackbar quotes the group
													// entry's own memberLimit rather than the field.
													if (GroupDetailFragment.memberCount < memberLimit) {
														requestLocationAndJoin();
													} else {
														String tips = getString(R.string.b3h,
																new Object[]{String.valueOf(contactCopy.memberLimit)});
														SnackbarUtils.showSnackbar(hostActivity, tips, -1);
													}
												} else {
													SnackbarUtils.showSnackbar(hostActivity, R.string.a5i, -1);
												}

												Analytics.logEventWithParam(AppContext.get(), "f2finviteintogrp_mng",
														"btn_f2finviteintogrp_click", "btn_frdselect_click");
											}
										});
									}
								});
							}
						});
					}
				} else {
					// Outside the member flow the bar always goes straight to the location check.
					inviteTitle.setText(R.string.a5e);
					inviteSubtitle.setText(R.string.a5m);
					inviteButtonArea.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							requestLocationAndJoin();
						}
					});
				}
			}
		}
		if (isInviteBarHidden()) {
			inviteBar.setVisibility(View.GONE);
		} else {
			inviteBar.setVisibility(View.VISIBLE);
		}

		searchHintView = rootView.findViewById(R.id.ak7);
		countText = (TextView) searchHintView.findViewById(R.id.ak8);
		Context context = AppContext.get();
		Resources res = context.getResources();
		// The counter starts at zero selected.
		String countDesc = res.getString(R.string.a3u, "0");
		countText.setText(countDesc);

		// The spinner stays until the adapter first notifies the observer.
		showLoading();

		dataObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				refresh();
			}

			@Override
			public void onInvalidated() {
				refresh();
			}

			private void refresh() {
				ThreadDispatcher.postToMain(new Runnable() {
					@Override
					public void run() {
						// The first refresh removes the loading view for good, since hideLoading3
						// nulls its fields.
						hideLoading3();

						if (hostActivity == null || hostActivity.isFinishing()) {
							return;
						}

						if (null != contactListAdapter) {
							// While filtering only the no-match view may show and the fast
							// scroller is hidden; the empty-state container is reserved for an
							// unfiltered, fully loaded, empty list.
							if (contactListAdapter.isSearching()) {
								if (contactListAdapter.isEmpty()) {
									noContactsView.setVisibility(View.VISIBLE);
								} else {
									noContactsView.setVisibility(View.GONE);
								}
								emptyContainer.setVisibility(View.GONE);
								fastScroller.setVisibility(View.GONE);
							} else {
								noContactsView.setVisibility(View.GONE);
								if (contactListAdapter.isEmpty() && contactListAdapter.isDataReady()) {
									emptyContainer.setVisibility(View.VISIBLE);
									searchHintView.setVisibility(View.GONE);
									// In create-group mode the button stays so a group can still
									// be made with no contacts.
									if (!isAimCreateGroup) {
										floatingButton.setVisibility(View.GONE);
									}
									KeyboardUtils.hideSoftInput(searchEdit);
								} else {
									emptyContainer.setVisibility(View.GONE);
									if (TextUtils.isEmpty(searchText)) {
										searchHintView.setVisibility(View.VISIBLE);
									}
								}

								// The scroller appears only beyond 15 rows: 16 rows show it, 15
								// hide it.
								if (contactListAdapter.getCount() > 15) {
									if (fastScroller.getVisibility() != View.VISIBLE) {
										fastScroller.setVisibility(View.VISIBLE);
									}
								} else {
									if (fastScroller.getVisibility() != View.GONE) {
										fastScroller.setVisibility(View.GONE);
									}
								}
							}
						}
					}
				});
			}
		};

		// The adapter is built off the main thread, with hid as an extra contact and, in the
		// recommend flow, the recommended contact added through addExtraIds; the observer is
		// registered before the adapter is handed to the list on the main thread.
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				List<String> extraContacts = new ArrayList<>();
				if (!TextUtils.isEmpty(hid)) {
					extraContacts.add(hid);
				}

				contactListAdapter = new ContactListAdapter(UserDataManager.getContactManager(), hostActivity,
						ContactSelectFragment.this, groupId, extraContacts);
				if (isRecommendFlow) {
					List<String> items = Arrays.asList(recommendContact);
					contactListAdapter.addExtraIds(items);
				}

				if (null != contactListAdapter) {
					contactListAdapter.registerDataSetObserver(dataObserver);
				}

				ThreadDispatcher.postToMain(new Runnable() {
					@Override
					public void run() {
						// If the activity has gone away the adapter is never attached.
						Activity activity = getActivity();
						if (null == activity || activity.isFinishing()) {
							return;
						}

						listView.setAdapter(contactListAdapter);
						listView.setOnScrollListener(contactListAdapter);
					}
				});
			}
		});

		listView.setScrollingCacheEnabled(false);
		listView.setAnimationCacheEnabled(false);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(contactListAdapter);

		fastScroller = (YCFastScroller) rootView.findViewById(R.id.ayn);
		fastScroller.setListView(listView);

		// Group modes take the limits from the stored group entry; a voiceCallLimit of 0 there
		// falls back to the preference count. With no group entry, or in other modes, the
		// preference values are used and loadGroupLimits may refresh them from the server.
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				boolean isGroup = false;
				if (isGroupMember || isAddToGroup || isGroupMemberPick) {
					ContactManager contactStore = UserDataManager.getContactManager();
					ContactEntry contactEntry = contactStore != null ? contactStore.getContact(groupId) : null;
					if (contactEntry != null) {
						isGroup = true;

						memberLimit = contactEntry.memberLimit;
						groupCapacity = contactEntry.voiceCallLimit;
						if (groupCapacity <= 0) {
							groupCapacity = UserDataManager.getAppPreferences().getGroupVoiceCallLimitCount();
						}
					}
				}

				if (!isGroup) {
					AppPreferences appPreferences = UserDataManager.getAppPreferences();
					if (appPreferences != null) {
						memberLimit = appPreferences.getGroupMemberLimitCount();
						groupCapacity = appPreferences.getGroupVoiceCallLimitCount();
					}

					loadGroupLimits();
				}
			}
		});

		// 建群进来显示 floating 按钮
		if (isAimCreateGroup && !isHidFlow) {
			floatingButton.setVisibility(View.VISIBLE);
			searchEdit.setHint(R.string.b27);
		}

		return rootView;
	}

	/**
	 * Hidden in the add, pick, hid and recommend flows, and whenever a group id is present unless
	 * the user-identity flag is set; a member-flow entry with a group id and no identity flag
	 * therefore hides it.
	 */
	private boolean isInviteBarHidden() {
		return isAddToGroup || isGroupMemberPick || (!TextUtils.isEmpty(groupId) && !isUserIdentity)
				|| isHidFlow || isRecommendFlow;
	}

	/**
	 * Refreshes the limits from the server only when preferences say a refresh is due. If not
	 * logged in it tries loginWithoutRelogin once and reads the login entry again, giving up if
	 * that still fails. The request runs on its own PriorityThread.
	 */
	private void loadGroupLimits() {
		final AppPreferences appPreferences = UserDataManager.getAppPreferences();
		if (appPreferences == null || !appPreferences.isGroupMemberRefreshDue()) {
			return;
		}

		LoginEntry loginEntry = UserDataManager.getAccountStore().getLoginEntry();
		if (loginEntry == null || !loginEntry.isLoggedIn()) {
			LoginManager.peekInstance().loginWithoutRelogin();
		}
		final LoginEntry login = UserDataManager.getAccountStore().getLoginEntry();
		if (login == null || !login.isLoggedIn()) {
			return;
		}

		PriorityThread thread = new PriorityThread(new Runnable() {
			@Override
			public void run() {
				try {
					GroupApi.MemberLimit memberLimit = GroupApi.getMemberLimit(login);
					if (memberLimit == null) {
						return;
					}

					// Only positive server values replace the fields: a limit of 0 keeps the
					// current value, while 200 replaces it.
					ContactSelectFragment.this.memberLimit = memberLimit.limit > 0 ? memberLimit.limit : ContactSelectFragment.this.memberLimit;
					ContactSelectFragment.this.groupCapacity = memberLimit.voiceCallLimit > 0 ? memberLimit.voiceCallLimit : ContactSelectFragment.this.groupCapacity;

					// The server values are stored in preferences as received, together with the
					// refresh time that isGroupMemberRefreshDue reads.
					appPreferences.setGroupMemberLimitCount(memberLimit.limit);
					appPreferences.setGroupVoiceCallLimitCount(memberLimit.voiceCallLimit);
					appPreferences.setRefreshGroupMemberLimitTime(System.currentTimeMillis());
				} catch (ApiException e) {
					// On an API error the fields and preferences stay unchanged.
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * Removes the loading container from the root and nulls both fields in finally, so the
	 * teardown runs at most once and later calls return at the null check; errors during teardown
	 * are swallowed so the fields are cleared anyway.
	 */
	public void hideLoading3() {
		if (loadingBar != null) {
			try {
				loadingContainer.setVisibility(View.GONE);
				loadingBar.setVisibility(View.GONE);
				loadingBar.setIndeterminate(false);
				loadingBar.setIndeterminateDrawable(null);
				loadingBar.setAnimation(null);
				rootView.removeView(loadingContainer);
			} catch (Throwable t) {}
			finally {
				loadingContainer = null;
				loadingBar = null;
			}
		}
	}

	/**
	 * Only has an effect before hideLoading3 has run, since that nulls loadingBar.
	 */
	public void showLoading() {
		if (loadingBar != null) {
			try {
				loadingBar.setIndeterminate(true);
				loadingBar.setVisibility(View.VISIBLE);
			} catch (Throwable err_) {}
		}
	}

	/**
	 * Stops avatar loading, detaches the observer so no more refreshes are posted, cancels the
	 * adapter's pending tasks and releases the task runner before the base view teardown; dialogs
	 * are dismissed and dropped afterwards.
	 */
	@Override
	public void onDestroyView() {
		hideLoading3();

		bitmapLoader.shutdown();

		if (null != contactListAdapter) {
			contactListAdapter.unregisterDataSetObserver(dataObserver);
			contactListAdapter.cancelPendingTasks();
		}

		workerQueue.release();

		super.onDestroyView();

		if (searchEdit != null) {
			searchEdit.hideKeyboard();
		}

		//清空弹窗内存
		DialogUtils.dismissDialog(resultDialog);
		resultDialog = null;

		DialogUtils.dismissDialog(progressDialog);
		progressDialog = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ListView positions include header rows, so the header count is subtracted: with one
		// header, a tap at position 3 is adapter row 2.
		int headerCount = listView.getHeaderViewsCount();
		FileLogger.info("headerCount:" + headerCount + ", position:" + position);
		position -= headerCount;

		if (null != contactListAdapter) {
			if (!contactListAdapter.isDisabledAt(position)) {
				// The toggle happens first and is then checked against the limit; if no seat
				// remains it is undone.
				contactListAdapter.toggleSelectionAt(position);

				// 检测人数上限
				int maxCount = 0;
				// Group modes also count members already in the group (disabled rows), and the hid
				// flow reserves one seat. With memberLimit 10, 3 disabled and 7 selected after the
				// toggle, 10 - 3 - 7 = 0, so that pick is reverted.
				if (isGroupMember || isAddToGroup || isGroupMemberPick) {
					maxCount = memberLimit - contactListAdapter.getDisabledCount() - contactListAdapter.getSelectedCount();
				} else if (isHidFlow) {
					maxCount = memberLimit - contactListAdapter.getSelectedCount() - 1;
				} else {
					maxCount = memberLimit - contactListAdapter.getSelectedCount();
				}
				if (maxCount <= 0) {
					contactListAdapter.toggleSelectionAt(position);
					String promptMsg = getString(R.string.b3h, new Object[]{String.valueOf(memberLimit)});
					SnackbarUtils.showSnackbar(listView, promptMsg, -1);
				}

				// Read after any revert so the counter shows the real selection.
				int selectedCount = contactListAdapter.getSelectedCount();

				if (!isAimCreateGroup || isHidFlow) {
					floatingButton.setVisibility(selectedCount > 0 ? View.VISIBLE : View.GONE);
				}

				String countDesc = getString(R.string.a3u, new Object[]{String.valueOf(selectedCount)});
				countText.setText(countDesc);

				//更新预览列表
				previewAdapter.replaceItems(contactListAdapter.getSelectedIds());
				//清空搜索框
				searchEdit.clearText();
			}
		}
	}

	/**
	 * Routes the confirmed selection by mode: the member, pick and add flows invite through
	 * submitInvite, the hid flow creates a group named from the selected names, and every other
	 * caller opens GroupProfileFragment with the ids under extra_group_members and request code
	 * 256, handled in onActivityResult.
	 */
	private void confirmSelection() {
		if (isGroupMember || isGroupMemberPick) {
			submitInvite();
		} else if (isAddToGroup) {
			submitInvite();
		} else if (isHidFlow) {
			if (null != contactListAdapter) {
				List<String> ids = contactListAdapter.getSelectedIds();
				List<String> names = contactListAdapter.getSelectedNames();
				String[] contacts = new String[ids.size()];
				for (int i = 0; i < contacts.length; ++i) {
					contacts[i] = ids.get(i);
				}

				createGroup(joinMemberNames(names), memberLimit, contacts);
			}
		} else {
			Bundle args = new Bundle();
			if (null != contactListAdapter) {
				List<String> ids = contactListAdapter.getSelectedIds();
				String[] contacts = new String[ids.size()];
				for (int i = 0; i < contacts.length; ++i) {
					contacts[i] = ids.get(i);
				}

				args.putStringArray("evbenex.extra_group_members", contacts);
			}
			DalvenoContainerActivity.presentFragmentForResultWithAnim(hostActivity, GroupProfileFragment.class,
					args, 256, 1);
		}
	}

	/**
	 * Joins names with "、" and cuts the result to 20 characters: three 8-character names give
	 * 8+1+8+1+8 = 26 characters, cut to 20. A null or empty list gives an empty name.
	 */
	private String joinMemberNames(List<String> members) {
		if (null == members || members.size() == 0) {
			return "";
		}

		String contactName = TextUtils.join("、", members);
		if (contactName.length() > 20) {
			contactName = contactName.substring(0, 20);
		}

		return contactName.toString();
	}

	/**
	 * Checks connectivity and shows the progress dialog, then on the task runner creates the
	 * group, fetches and saves its profile, lists its id under the groups entry and reorders
	 * members. The outcome is posted 1000 ms later: a non-empty id opens the conversation with
	 * request code 512, otherwise an error dialog is shown.
	 */
	private void createGroup(String groupName, int limit, String... mems) {

		if (!NetworkMonitor.isConnected()) {
			SnackbarUtils.showSnackbar(getActivity(), R.string.b3l, -1);

			return;
		}

		if (progressDialog == null) {
			progressDialog = DialogHelper.createProgressDialog(getActivity(), getString(R.string.b3r));
		}
		progressDialog.show();

		workerQueue.submit(new TaskCallback() {
			@Override
			public void execute() {
				String groupId = null;
				ContactEntry contactEntry = null;

				LoginEntry loginEntry = UserDataManager.getAccountStore().getLoginEntry();
				// Without a login entry nothing is sent; the dialog is dismissed and the offline
				// message shown.
				if (null == loginEntry) {
					workerQueue.runOnUi(new Runnable() {
						@Override
						public void run() {
							if (!ActivityState.isActivityAlive(getActivity())) {
								return;
							}

							DialogUtils.dismissDialog(progressDialog);

							SnackbarUtils.showSnackbar(getActivity(), R.string.b3l, -1);
						}
					});

					return;
				}

				try {
					groupId = GroupApi.createGroup(loginEntry, groupName, limit, "onetoone", mems);

					if (!TextUtils.isEmpty(groupId)) {
						contactEntry = UserApi.getUserProfile(loginEntry, groupId);
						ContactManager contactStore = UserDataManager.getContactManager();
						if (contactStore != null) {
							if (null != contactEntry) {
								// A portraitMtime or mtime of -3 leaves the matching group field
								// as it is; any other value is copied into the group field before
								// saving.
								if (contactEntry.portraitMtime == -3L) {
									contactEntry.groupPortraitMtime = contactEntry.groupPortraitMtime;
								} else {
									contactEntry.groupPortraitMtime = contactEntry.portraitMtime;
								}

								if (contactEntry.mtime == -3L) {
									contactEntry.groupMtime = contactEntry.groupMtime;
								} else {
									contactEntry.groupMtime = contactEntry.mtime;
								}
								// 保存到本地
								contactStore.saveContact(contactEntry);
							}
							contactStore.addMembersToGroup("contact.group.name.groups", new String[]{groupId});
							if (loginEntry != null) {
								// The current user is moved first, then each selected member in
								// turn.
								contactStore.moveMemberToFirst(groupId, loginEntry.hid);
							}
							if (null != mems && mems.length > 0) {
								for (String mem : mems) {
									contactStore.moveMemberToFirst(groupId, mem);
								}
							}
						}
					} else {
						SnackbarUtils.showSnackbar(getActivity(), R.string.b3m, -1);
					}
				} catch (ApiException err) {
					if (DebugFlags.enabled) FileLogger.infoWithThrowable("Create group failed", err);
					SnackbarUtils.showSnackbar(getActivity(), R.string.b3m, -1);
				} catch (DeprecatedChatException err) {
					if (DebugFlags.enabled) FileLogger.infoWithThrowable("Create group failed", err);
					SnackbarUtils.showSnackbar(getActivity(), R.string.b3m, -1);
				}

				final String finalGroupId = groupId;
				workerQueue.runOnUi(new Runnable() {
					@Override
					public void run() {
						if (!ActivityState.isActivityAlive(getActivity())) {
							return;
						}

						DialogUtils.dismissDialog(progressDialog);

						if (!TextUtils.isEmpty(finalGroupId)) {
							ConversationActivity.openConversationForResult(getActivity(), finalGroupId, 512);
						} else {
							showGroupError();
						}
					}
				}, 1000L);
			}
		});
	}

	/**
	 * One-button dialog using the same text as the offline message; a failing show is printed and
	 * ignored.
	 */
	private void showGroupError() {
		if (!ActivityState.isActivityAlive(getActivity())) {
			return;
		}

		ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), getString(R.string.b3l));
		confirmDialog.setConfirmButton(R.string.kt, null);
		try {
			confirmDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Counts pauses that happen while the empty-state invite container is on screen.
		if (null != emptyContainer && emptyContainer.getVisibility() == View.VISIBLE) {
			Analytics.logEventWithParam(AppContext.get(), "User_invite",
						"Invite_show", "Empty_select_contacts");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 257 from the group profile screen (request 256) is passed on as this page's
		// result and closes it; request 512 comes back from the conversation opened by createGroup
		// and returns to the main activity.
		if (requestCode == 256 && resultCode == 257) {
			setResultCode(257);
			keyboardOnExit = false;
			presentDefault();
		} else if (requestCode == 512) {
			Intent intent = new Intent(hostActivity, DalvenoMainActivity.class);
			// FLAG_ACTIVITY_BROUGHT_TO_FRONT is added only when openCallActivity() returns
			// non-null.
			if (DalvenoMainActivity.openCallActivity() != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			}
			intent.putExtra("from", "from_conversation");
			startActivity(intent);
		}
	}

	private void openConversation(String contact) {
		ConversationActivity.openConversation(hostActivity, contact);

		// Marks the page result and closes it without pageFinish, since the conversation is
		// already opening.
		setResultCode(257);
		keyboardOnExit = false;
		presentDefault();
	}

	/**
	 * Checks the seat count first: limit 10 with 4 disabled and 6 selected gives 0, which stops
	 * with the limit snackbar. Then it checks connectivity, shows progress and sends the join
	 * request on a PriorityThread.
	 */
	private void submitInvite() {
		if ((isGroupMember || isAddToGroup || isGroupMemberPick || isHidFlow) &&
				(memberLimit - contactListAdapter.getDisabledCount() - contactListAdapter.getSelectedCount() <= 0)) {
			String tips = getString(R.string.b3h, new Object[]{String.valueOf(memberLimit)});
			SnackbarUtils.showSnackbar(listView, tips, -1);

			return;
		}

		if (!NetworkMonitor.isConnected()) {
			SnackbarUtils.showSnackbar(listView, R.string.b3x, -1);

			return;
		}

		if (progressDialog == null) {
			progressDialog = DialogHelper.createProgressDialog(hostActivity, getString(R.string.b3z));
		}
		progressDialog.show();

		PriorityThread thread = new PriorityThread(new Runnable() {
			@Override
			public void run() {
				LoginEntry loginEntry = UserDataManager.getAccountStore().getLoginEntry();
				if (null == loginEntry) {
					ThreadDispatcher.postToMain(new Runnable() {
						@Override
						public void run() {
							if (hostActivity == null || hostActivity.isFinishing()) {
								return;
							}

							DialogUtils.dismissDialog(progressDialog);
							progressDialog = null;
						}
					});

					SnackbarUtils.showSnackbar(listView, R.string.b3x, -1);

					return;
				}

				GroupApi.VerificationInfo result = null;
				int errorCode = 0;
				List<String> items = contactListAdapter.getSelectedIds();
				String[] members = new String[items.size()];

				ContactManager contactStore = UserDataManager.getContactManager();

				// Masked names of the selected ids are joined with ", ", skipping empty ones, and
				// combined with the current user's masked name into the default message sent with
				// the request.
				String groupName = "";
				for (int i = 0; i < members.length; ++i) {
					String entry = items.get(i);
					members[i] = entry;

					// concat member names
					if (contactStore != null) {
						ContactEntry contactEntry = contactStore.getContact(entry);
						String name = ArrayUtils.maskContactName(entry, contactEntry);
						if (!TextUtils.isEmpty(name)) {
							if (TextUtils.isEmpty(groupName)) {
								groupName += name;
							} else {
								groupName += ", " + name;
							}
						}
					}
				}
				
				String operatedName = "";
				if (contactStore != null) {
					ContactEntry contactEntry = contactStore.getContact(loginEntry.hid);
					operatedName = ArrayUtils.maskContactName(loginEntry.hid, contactEntry);
				}
				String defaultMessage = getString(R.string.a2p,
						new Object[]{operatedName, groupName});

				// A successful call leaves the code 0 with a parsed result; an ApiException leaves
				// result null and keeps its statusNo.
				try {
					result = GroupApi.joinGroup(loginEntry, groupId, defaultMessage, members);
					errorCode = 0;
				} catch (ApiException err) {
					errorCode = err.statusNo;
				}

				// A null result makes all four outcome flags false, so the error code decides what
				// is shown.
				final boolean passed = null == result ? false : "passed".equals(result.result);
				final boolean waiting = null == result ? false : "wait".equals(result.result);
				final boolean rejected = null == result ? false : "rejected".equals(result.result);
				final boolean reachThreshold = null == result ? false : "reach_threshold".equals(result.result);

				if (result != null) {
					Analytics.logEventWithParam(AppContext.get(), "GroupAction", "EnterGroup", "InviteFriends");
				}

				final int finalErrorCode = errorCode;
				ThreadDispatcher.postToMain(new Runnable() {
					@Override
					public void run() {
						if (hostActivity == null || hostActivity.isFinishing()) {
							return;
						}

						DialogUtils.dismissDialog(progressDialog);
						progressDialog = null;

						// passed or reach_threshold count as success; in the add flow the invited
						// ids become the activity result before closing.
						if (!(passed || reachThreshold)) {
							// wait and rejected show their message, then close the page after 2000
							// ms so it can be read.
							if (waiting) {
								SnackbarUtils.showSnackbar(listView, R.string.a49, -1);

								ThreadDispatcher.postToMainDelayed(new Runnable() {
									@Override
									public void run() {
										Activity activity = getActivity();
										if (null == activity || activity.isFinishing()) {
											return;
										}

										presentDefault();
									}
								}, 2000);
							} else if (rejected) {
								SnackbarUtils.showSnackbar(listView, R.string.a48, -1);

								ThreadDispatcher.postToMainDelayed(new Runnable() {
									@Override
									public void run() {
										Activity activity = getActivity();
										if (null == activity || activity.isFinishing()) {
											return;
										}

										presentDefault();
									}
								}, 2000);
							} else if (finalErrorCode == -13 || finalErrorCode == 801) {
								SnackbarUtils.showSnackbar(listView, R.string.a40, -1);
							} else if (finalErrorCode == 804) {
								showMemberLimitDialog();
							} else if (finalErrorCode == 0) {
								// do nothing
							} else if (finalErrorCode == 720) {
								SnackbarUtils.showSnackbar(listView, R.string.a4z, -1);
							} else if (finalErrorCode == 806) {
								// Error 806 puts a "evbenex.group.black.list" result on the
								// activity. In the add-to-group flow this waits 2000 ms so the
								// snackbar can be read first.
								if (isAddToGroup) {
									SnackbarUtils.showSnackbar(listView, R.string.a2n, -1);

									ThreadDispatcher.postToMainDelayed(new Runnable() {
										@Override
										public void run() {
											Intent result = new Intent();
											result.putExtra("evbenex.group.black.list", true);
											hostActivity.setResult(Activity.RESULT_OK, result);

											presentDefault();
										}
									}, 2000);
								} else {
									Intent result = new Intent();
									result.putExtra("evbenex.group.black.list", true);
									hostActivity.setResult(Activity.RESULT_OK, result);

									presentDefault();
								}
							} else {
								SnackbarUtils.showSnackbar(listView, R.string.ap5, -1);
							}
						} else {
							if (isAddToGroup) {
								Intent result = new Intent();
								result.putExtra("dalveno.extra.group_members", members);
								hostActivity.setResult(Activity.RESULT_OK, result);
							}

							presentDefault();
						}
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Replaces any earlier result dialog and keeps the new one so onDestroyView can dismiss it.
	 */
	private void showMemberLimitDialog() {
		if (hostActivity == null || hostActivity.isFinishing()) {
			return;
		}

		DialogUtils.dismissDialog(resultDialog);
		resultDialog = null;

		ConfirmDialog dialog = new ConfirmDialog(hostActivity,getString(R.string.b3h,
				new Object[]{String.valueOf(memberLimit)}));
		dialog.setConfirmButton(R.string.kt, null);
		dialog.show();
		resultDialog = dialog;
	}

	/**
	 * Runs the base handling and hides the keyboard; the host is finished through pageFinish only
	 * while keyboardOnExit is true.
	 */
	@Override
	public void presentDefault() {
		super.presentDefault();

		if (searchEdit != null) {
			searchEdit.hideKeyboard();
		}

		if (keyboardOnExit) {
			ActivityTransition.pageFinish(hostActivity);
		}
	}

	@Override
	public void onSearchTextChanged(Editable s) {
		if (contactListAdapter != null) {
			if (contactListAdapter.getCount() > 0) {
				// Jumps to the top before filtering so the first match is visible.
				listView.setSelection(0);
			}
			contactListAdapter.filter(s.toString());
			searchText = s.toString();
			if (TextUtils.isEmpty(searchText)) {
				// When the text is cleared the invite bar comes back only if isInviteBarHidden
				// allows it.
				if (inviteBar != null && !isInviteBarHidden()) {
					inviteBar.setVisibility(View.VISIBLE);
				}
				searchHintView.setVisibility(View.VISIBLE);
				floatingButton.a(true);
			} else {
				if (inviteBar != null) {
					inviteBar.setVisibility(View.GONE);
				}
				searchHintView.setVisibility(View.GONE);
				if (floatingButton.isShown()) {
					floatingButton.b(true);
				}
			}
			// The final notify makes the observer re-run refresh with the new searching state.
			contactListAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Removing a preview chip toggles the same id in the list, which deselects it because the
	 * preview holds selected ids; no limit check is needed since the count only drops.
	 */
	@Override
	public void onItemClicked(int position) {
		if (previewAdapter != null) {
			String item = (String) previewAdapter.getItem(position);
			previewAdapter.removeItem(position);

			//同步选中状态
			ContactListAdapter adapter = contactListAdapter;
			if (adapter != null) {
				adapter.toggleSelection(item);

				int selectedCount = adapter.getSelectedCount();
				if (!isAimCreateGroup || isHidFlow) {
					floatingButton.setVisibility(selectedCount > 0 ? View.VISIBLE : View.GONE);
				}
				String countDesc = getString(R.string.a3u, new Object[]{String.valueOf(selectedCount)});
				countText.setText(countDesc);
			}
		}
	}

	@Override
	public void onClear() { }

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			presentDefault();
		} else if (v == floatingButton) {
			// Exactly one pick opens that conversation; zero or several go through
			// confirmSelection's group profile branch.
			if (isSingleChatSelect) {
				List<String> selectedContacts = contactListAdapter.getSelectedIds();
				if (selectedContacts.size() == 1) {
					openConversation(selectedContacts.get(0));
				} else {
					confirmSelection();
				}
			} else if (isRecommendFlow) {
				// Offline shows the result message for code -1 in a dialog and sends nothing.
				if (!NetworkMonitor.isConnected()) {
					showInfoDialog(hostActivity, DialogHelper.getResultMessage(hostActivity, -1));
					return;
				}

				// Captured on the main thread before the background call so the request and the
				// follow-up use the same ids.
				final List<String> selected = contactListAdapter.getSelectedIds();

				Analytics.logEventWithParam(AppContext.get(), "friends_recommend", "friends_recommend_card", "recommend_count");

				ThreadDispatcher.execute(new Runnable() {
					@Override
					public void run() {
						LoginEntry le = UserDataManager.getAccountStore().getLoginEntry();
						try {
							final boolean added = ContactApi.recommendFriend(le, recommendContact, selected);
							ThreadDispatcher.postToMain(new Runnable() {
								@Override
								public void run() {
									Activity activity = getActivity();
									if (null == activity || activity.isFinishing()) {
										return;
									}

									// On success the recommended ids are added to the adapter's
									// extras, the selection is cleared, the adapter is set on the
									// list again, and the counter, preview and search field are
									// reset.
									if (added) {
										SnackbarUtils.showSnackbar(activity, R.string.ays, -1);
										contactListAdapter.addExtraIds(selected);
										contactListAdapter.clearSelection();
										listView.setAdapter(contactListAdapter);
										contactListAdapter.notifyDataSetChanged();
										floatingButton.setVisibility(View.GONE);

										String countDesc = getString(R.string.a3u, new Object[]{String.valueOf(0)});
										countText.setText(countDesc);
										previewAdapter.replaceItems(contactListAdapter.getSelectedIds());
										searchEdit.clearText();
									} else {
										// Both a false return and an ApiException end with the
										// same failure snackbar.
										SnackbarUtils.showSnackbar(activity, R.string.ayr, -1);
									}
								}
							});
						} catch (ApiException ae) {
							FileLogger.info("RecommendFriend exception " + ae);
							ThreadDispatcher.postToMain(new Runnable() {
								@Override
								public void run() {
									Activity activity = getActivity();
									if (null == activity || activity.isFinishing()) {
										return;
									}

									SnackbarUtils.showSnackbar(activity, R.string.ayr, -1);
								}
							});
						}
					}
				});
			} else {
				confirmSelection();
			}

		}
	}

	private void showInfoDialog(final Context context, final String message) {
		ThreadDispatcher.postToMain(new Runnable() {
			@Override
			public void run() {
				// Posted to the main thread and skipped once the host is finishing.
				if (hostActivity == null || hostActivity.isFinishing()) {
					return;
				}

				if (null == infoDialog) {
					infoDialog = DialogHelper.createMessageDialog(context, message,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
				}
				infoDialog.show();
			}
		});
	}

	@Override
	public String getPageName() {
		return "contactSelect";
	}

	/**
	 * Either fine or coarse location being granted is enough to open InstantGroupCreateFragment
	 * with the join flag, group id and identity flag, then close this page; otherwise fine
	 * location is requested with code 32769, answered in onRequestPermissionsResult.
	 */
	private void requestLocationAndJoin() {
		boolean isGranted = PermissionHelper.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
		if (!isGranted) {
			isGranted = PermissionHelper.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED;
		}

		if (isGranted) {
			Bundle args = new Bundle();
			args.putBoolean("evbenex.extra_join_group", isGroupMember);
			args.putString("evbenex.extra_groupid", groupId);
			args.putBoolean("evbenex.extra_user_identity", isUserIdentity);
			DalvenoContainerActivity.presentFragmentWithAnim(hostActivity, InstantGroupCreateFragment.class,
					args, 1);
			presentDefault();
		} else {
			PermissionChecker3.requestFineLocationFragment(this, 32769);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty permissions array comes from an interrupted request and is ignored.
		if (permissions.length == 0) {
			return;
		}

		if (requestCode == 32769) {
			boolean isActivityAlive = isActivityAlive();
			// With the activity gone the page just closes.
			if (!isActivityAlive) {
				presentDefault();
				return;
			}

			// Only the first result is checked; a grant runs the same launch as
			// requestLocationAndJoin, and a denial leaves the page open.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Bundle args = new Bundle();
				args.putBoolean("evbenex.extra_join_group", isGroupMember);
				args.putString("evbenex.extra_groupid", groupId);
				args.putBoolean("evbenex.extra_user_identity", isUserIdentity);
				DalvenoContainerActivity.presentFragmentWithAnim(hostActivity, InstantGroupCreateFragment.class,
						args, 1);
				presentDefault();
			}
		}
	}

	/**
	 * Backs the preview strip in the search field: a plain list of selected ids, each row showing
	 * only a rounded avatar. Its ContactManager is fetched on a worker; rows bound before it
	 * arrives wait for it on another worker and bind once it is set.
	 */
	class ContactAdapter extends BaseAdapter {
		private ContactManager contactStore;

		private Context context;

		private LayoutInflater inflater;

		private List<String> items = new ArrayList<>();

		public ContactAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
			initContactStore(false);
		}

		/**
		 * Fetches the contact manager on a worker and, when synchronously is true, blocks on the
		 * latch until that fetch ends; the constructor passes false so the main thread never
		 * waits, while getView's worker passes true. The field is set only if still null, so the
		 * first result wins.
		 */
		private void initContactStore(boolean synchronously) {
			if (null == contactStore) {
				final CountDownLatch latch = new CountDownLatch(1);

				ThreadDispatcher.execute(new Runnable() {
					@Override
					public void run() {
						ContactManager cs = UserDataManager.getContactManager();
						if (cs != null && contactStore == null) {
							contactStore = cs;
						}

						latch.countDown();
					}
				});

				if (synchronously) {
					try {
						latch.await();
					} catch (Throwable err) {
						err.printStackTrace();
					}
				}
			}
		}

		public void removeItem(int index) {
			items.remove(index);
			notifyDataSetChanged();
		}

		/**
		 * Copies the ids into its own list, so later changes to the caller's list are not seen.
		 */
		public void replaceItems(List<String> replacement) {
			items.clear();
			items.addAll(replacement);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are reused through ViewHolder; boundName is set before any async work so a late
		 * avatar can tell whether the row now shows another id.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.h6, parent, false);

				holder = new ViewHolder();
				holder.avatarView = (RoundCornerView) convertView.findViewById(R.id.acv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final String name = (String) getItem(position);
			final ViewHolder holderCopy = holder;
			holder.boundName = name;
			if (contactStore == null) {
				ThreadDispatcher.execute(new Runnable() {
					@Override
					public void run() {
						initContactStore(true);
						ThreadDispatcher.postToMain(new Runnable() {
							@Override
							public void run() {
								Activity activity = getActivity();
								if (null == activity || activity.isFinishing()) {
									return;
								}

								bindAvatar(holderCopy, name);
							}
						});
					}
				});
			} else {
				bindAvatar(holderCopy, name);
			}

			return convertView;
		}

		class ViewHolder {
			RoundCornerView avatarView;

			String boundName;

			private ViewHolder() {}
		}

		private void bindAvatar(final ViewHolder holder, final String name) {
			// A null cached thumb still clears the avatar, so a recycled row never keeps the
			// previous contact's picture.
			Bitmap bitmap = contactStore != null ? contactStore.getCachedRadiusThumb(name) : null;
			holder.avatarView.setBitmap(bitmap);
			if (bitmap != null) {
				return;
			}

			// Uncached thumbs load on bitmapLoader; a null load leaves the cleared avatar as it
			// is.
			bitmapLoader.execute(new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap = contactStore != null ? contactStore.getRadiusThumb(name) : null;
					if (bitmap == null) {
						return;
					}

					ThreadDispatcher.postToMain(new Runnable() {
						@Override
						public void run() {
							// The bitmap is applied only while the activity lives and the holder
							// is still bound to the same id.
							if (hostActivity == null || hostActivity.isFinishing() || !name.equals(holder.boundName)) {
								return;
							}

							holder.avatarView.setBitmap(bitmap);
						}
					});
				}
			});
		}
	}
}
