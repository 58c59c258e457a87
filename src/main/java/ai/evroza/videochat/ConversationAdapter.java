package ai.evroza.videochat;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.data.entry.LastSeenEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.conversation.ConversationActivity;
import com.dalveno.ui.conversation.ConversationList;
import com.dalveno.ui.conversation.ConversationListLayoutManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ConversationAdapter
		extends RecyclerView.Adapter<AwardViewHolder>
		implements MessageStore.MessageEventListener,
		ContactEventListener, EmoRainManager.OnMatchListener
{
	/**
	 * One single-thread scheduler shared by every adapter instance, so the last-seen polls of all
	 * open conversations run one after another on the same thread.
	 */
	private final static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Static map from account to call flag, written by setCallFlag and read by lookupKeyword; an
	 * account that was never set reads as false.
	 */
	private static Map<String, Boolean> callFlags = new HashMap<>();

	// update self info
	public static ContactEntry selfContact;
	/**
	 * Passed into every cell bind together with the static selfContact; updateSelfInfo replaces
	 * it, and rows pick it up on their next bind.
	 */
	public Bitmap selfAvatar;

	// owner
	public final ConversationActivity activity;
	public final Handler uiHandler;
	public final WorkerPool workerPool;

	// contact information
	public boolean isGroup;
	/**
	 * The stores below start null and are filled lazily by open(), or by event handlers that look
	 * up the chat manager themselves when it is still missing.
	 */
	public ContactManager groupManager;
	public MessageStore messageStore;
	public MessageStore lastSeenStore;
	public StickerManager stickerManager;
	public VideoManager subscriptionStore;
	public final LayoutInflater inflater;

	// item binder
	private ItemBinder itemBinder;

	/**
	 * Writes the static selfContact, so every adapter and the static midnight-call helpers see the
	 * new entry; the avatar belongs to this instance only. Rows already on screen keep their old
	 * data until rebound.
	 */
	public void updateSelfInfo(ContactEntry entry, Bitmap avatarBitmap) {
		if (DebugFlags.enabled) {
			FileLogger.info("update conv self info : " + entry);
		}
		selfContact = entry;
		selfAvatar = avatarBitmap;
	}

	/**
	 * Its number class, tested in the constructor and in resumeHolders, decides whether the
	 * conversation is a group, a subscription, or one that gets last-seen polling.
	 */
	public final String conversationId;
	/**
	 * While true, a message from someone else arriving away from the top does not jump the list to
	 * position 0; onScrollStateChanged clears it once scrolling goes idle.
	 */
	public boolean suppressAutoScroll = false;

	/**
	 * Set by attach(); once true, the preemptive loops in loadMessages stop at their next step
	 * instead of walking further.
	 */
	public boolean adapterAttached = false;

	// 缓存
	// 值越小越底部
	public final CircularDeque<MessageEntry> messageList;
	/**
	 * Maps a message uuid to its index in messageList. Inserts and removals shift every later
	 * index, so those paths clear and rebuild the whole map rather than patch it; getItemId also
	 * records the position it was asked for.
	 */
	public final HashMap<String, Integer> messagePositions;
	/**
	 * Cache of the stable item id per uuid, guarded by synchronizing on the map itself because
	 * getItemId may be asked from more than one thread.
	 */
	final HashMap<String, Long> positionHashes;

	// 会话中消息的总数
	int messageCount;
	/**
	 * Uuid of the entry at position 0 and the start of the chain walk; loading treats an entry
	 * whose recipientHid equals it as the last one.
	 */
	public String headerUuid;
	/**
	 * Highest position getMessage has returned; hasLoaded treats any target up to it as loaded
	 * without looking at the list size, so every path that clears or reshuffles messageList resets
	 * it to 0.
	 */
	int maxLoadedPosition;

	/**
	 * Set when a walk reaches the end of the chain; hasLoaded clears it again if messageCount no
	 * longer matches the loaded size, for example after a new message raised the count.
	 */
	boolean loadCompleted = false;
	/**
	 * True while a load for the row being bound is running on the caller's thread; background
	 * loads check it and give up so that load gets the lock sooner.
	 */
	boolean preemptiveLoading = false;
	boolean loadingInProgress = false;
	/**
	 * messageCount captured when scrolling last came to rest with rows on screen, or -1 with none.
	 * The difference from the current count is the number shown in tip 1: anchor 40 and count 43
	 * show 3.
	 */
	int scrollAnchor = -1;

	// cell views by message uuid
	final HashMap<String, WeakReference<ChatCellView>> holderByUuid;
	/**
	 * Resource id handed over by onMatched; the next bind of position 0 passes it to the activity
	 * once and resets it to 0.
	 */
	AtomicInteger emojiRainResid = new AtomicInteger(0);
	/**
	 * Unread count read in open(); the emoji-rain scan in loadMessagesTo looks at no more than the
	 * first min(this, 50) positions.
	 */
	int emojiRainLimit;
	/**
	 * Survives across loads so each position is scanned at most once, even when loading arrives in
	 * several batches.
	 */
	int emojiRainScanIndex = 0;

	// subscription statistics
	private boolean isSubscription = false;
	/**
	 * Filled the first time a subscription row is bound, then reused for every analytics event of
	 * this adapter.
	 */
	private String subscriptionNumber = null;
	/**
	 * Uuids already reported as shown, so each message is logged once per adapter however often
	 * its row is rebound.
	 */
	private HashSet<String> shownSubscriptionUuids = new HashSet<>();

	// show last seen & additional time bar 功能

	/**
	 * last seen refresh module
	 */
	private long lastMessageTime = -1;
	/**
	 * Latest profile written by the poll thread and read by updateLastSeenFor on the thread of the
	 * store callback.
	 */
	private LastSeenEntry lastSeen = null;
	/**
	 * Filled on a background thread started by the constructor, so it may still be null when the
	 * first events arrive; updateLastSeenFor fetches it again in that case.
	 */
	private LoginEntry loginEntry = null;

	// last seen detection && polling scheduler
	private Runnable pollTask = null;
	/**
	 * Handle of the repeating last-seen poll; stopPolling and destroy cancel it with interruption,
	 * and resumeHolders schedules a new one only when this one has ended.
	 */
	private ScheduledFuture<?> pollFuture = null;
	// 选择的数据集
	public HashMap<String,Boolean> checkedStates;

	// messages whose received state is reported once no call is in front
	public CircularDeque<MessageEntry> deferredEliminations;

	/**
	 * Sets up empty caches before anything can call back, then replaces the static selfContact.
	 * Groups fetch members and nick names; other conversations outside the excluded number classes
	 * fetch last seen at once and then every five seconds. It also registers the three broadcasts
	 * handled by eventReceiver and fetches the login entry on its own thread.
	 */
	public ConversationAdapter(
			ConversationActivity activity,
			String conversationId,
			ContactEntry selfContact,
			Bitmap selfAvatar,
			Handler uiHandler,
			WorkerPool workerPool,
			long createdTime
	) {
		this.groupManager = null;
		this.messageStore = null;
		this.lastSeenStore = null;
		this.stickerManager = null;
		this.subscriptionStore = null;
		this.messagePositions = new HashMap<>();
		this.positionHashes = new HashMap<>();
		this.messageList = new CircularDeque<>();

		this.messageCount = 0;
		this.headerUuid = "";
		this.maxLoadedPosition = 0;
		this.holderByUuid = new HashMap<>();
		this.scrollListeners = null;

		this.checkedStates = new HashMap<>();
		this.deferredEliminations = new CircularDeque<>();
		this.activity = activity;
		this.conversationId = conversationId;
		this.uiHandler = uiHandler;
		this.workerPool = workerPool;

		this.inflater = activity.getLayoutInflater();

		ConversationAdapter.selfContact = selfContact;
		this.selfAvatar = selfAvatar;
		this.createdAt = createdTime;

		// Group and subscription state depend only on the number class of the id and never change
		// afterwards.
		isGroup = PhoneNumberHelper.isNumber802(conversationId);
		isSubscription = PhoneNumberHelper.isNumber809Strict(conversationId);

		// Item ids come from getItemId, so RecyclerView can keep views of unchanged messages
		// across the frequent notifyDataSetChanged calls below.
		setHasStableIds(true);

		// With a null profile updateLastSeen only clears the title bar subtitle, leaving a fresh
		// screen without stale last-seen text.
		updateLastSeen(null, null, 0, "");
		if (isGroup) {
			fetchGroupMembers(conversationId);
			fetchNickNames(conversationId);
		} else {
			if (!PhoneNumberHelper.isNumber802Or803(conversationId) &&
					!PhoneNumberHelper.isNumber801(conversationId) &&
					!PhoneNumberHelper.isNumber809Strict(conversationId)) {
				fetchLastSeen(conversationId);
				if (pollTask == null) {
					pollTask = new Runnable() {
						@Override
						public void run() {
							fetchLastSeen(conversationId);
						}
					};
				}
				// The first scheduled run comes after five seconds; the direct fetch above covers
				// the moment of opening.
				this.pollFuture = scheduler.scheduleAtFixedRate(pollTask, 5, 5, TimeUnit.SECONDS);
			}
		}

		// Logs one analytics event on entering a subscription conversation, keyed by its
		// international number.
		if (isSubscription) {
			HashMap<String, String> params = new HashMap<>();
			params.put("enter_subscription",
					PhoneNumberHelper.hidToInternationalNumber(conversationId));
			Analytics.logAlternateEventWithMap(AppContext.getContext(), "subscriptionEvent", params);
		}

		BroadcastHelper.register(eventReceiver, "y.event.GROUP_MANAGER_CHANGED");
		BroadcastHelper.register(eventReceiver, "y.event.GROUP_OWNER_CHANGED");
		BroadcastHelper.register(eventReceiver, "yc.msg.EVENT_BATCH_ELIMINATE");

		// fetch the login entry
		PriorityThread loginEntryFetcher = new PriorityThread(new Runnable() {
			@Override
			public void run() {
				UserProfileManager userProfileManager = UserDataManager.getAccountManager();
				loginEntry = (userProfileManager == null ? null : userProfileManager.getLoginEntry());
			}
		});
		loginEntryFetcher.start();
	}

	/**
	 * Group manager or owner changes for this conversation rebind the visible rows. A
	 * batch-eliminate event reads the new count and header on the broadcast's thread, then on the
	 * main thread drops the cache so every row is reloaded from the new chain.
	 */
	BroadcastHelper.IntentListener eventReceiver = new BroadcastHelper.IntentListener() {
		@Override
		public void onReceive(Intent intent) {
			String action = intent.getAction();
			if ("y.event.GROUP_MANAGER_CHANGED".equals(action) ||
					"y.event.GROUP_OWNER_CHANGED".equals(action)) {
				String hid = intent.getStringExtra("group_hid");
				if (hid != null && hid.equals(conversationId)) {
					ThreadDispatcher.postToMain(new Runnable() {
						@Override
						public void run() {
							loadKeywordsAsync();
						}
					});
				}
			} else if ("yc.msg.EVENT_BATCH_ELIMINATE".equals(action)) {
				String hid = intent.getStringExtra("hid");
				if (hid != null && hid.equals(conversationId)) {
					// Store reads happen before posting, so the main-thread task only assigns
					// fields and notifies.
					final int count = messageStore.getHistoryNoSeenCount(conversationId);
					final String header = messageStore.getHeaderUuid(conversationId);

					ThreadDispatcher.postToMain(new Runnable() {
						@Override
						public void run() {
							if (activity == null || activity.isFinishing() ||
									messageStore == null) {
								return;
							}

							messageCount = count;
							headerUuid = header;
							messageList.clear();
							messagePositions.clear();
							maxLoadedPosition = 0;
							notifyDataSetChanged();
						}
					});
				}
			}
		}
	};

	/**
	 * Reports the store's message count, not the loaded size; binding a row past the loaded part
	 * makes getMessage load it.
	 */
	@Override
	public int getItemCount() {
		return messageCount;
	}

	/**
	 * The second argument is the view type returned by getItemViewType, here named position, and
	 * it is handed to createCell to pick the cell layout. A holder already stored in the view's
	 * tag is reused; otherwise a new one gets the current itemBinder.
	 */
	@Override
	public AwardViewHolder onCreateViewHolder(ViewGroup parent, int position) {
		ThreadUtils.ensureUiThread();
		ChatCellView view = ChatCellView.createCell(activity,
				inflater, position, createdAt);

		AwardViewHolder holder = (AwardViewHolder) view.getTag();
		if (holder == null) {
			holder = new AwardViewHolder(view, itemBinder);
		}

		return holder;
	}

	/**
	 * getMessage may load synchronously here. Data binding runs only when the entry and both
	 * stores are present; otherwise the recycled cell keeps its old content, though the emoji-rain
	 * check and the selection box below still run when they can.
	 */
	@Override
	public void onBindViewHolder(AwardViewHolder holder, final int position) {
		final MessageEntry entry = getMessage(position);
		ChatCellView chatCellView = holder.itemView;
		if (entry != null && groupManager != null && messageStore != null) {
			// Drops the mapping of the message this recycled cell showed before, so holderByUuid
			// points only at the message each live cell currently shows.
			holderByUuid.remove(chatCellView.getBindedUUID());
			holderByUuid.put(entry.uuid, new WeakReference<ChatCellView>(chatCellView));

			// report read / received state for messages of sub type 5
			if (entry.subType == 5 && !entry.hasEliminateFlag) {
				// A sub type 5 message still lacking a send end time is reported with status 2
				// from a worker thread, but only when isNotInCall allows it; otherwise nothing is
				// kept and the report is attempted again on the next bind.
				if (entry.sendEndTime == -1) {
					ThreadDispatcher.execute(new Runnable() {
						@Override
						public void run() {
							if (isNotInCall()) {
								messageStore.updateConversationStatus(entry.senderId, entry.uuid, 2);
							}
						}
					});
				}

				// Status 8 is reported only when bit value 8 of receiptTime is set and no deliver
				// end time exists; during a call the entry is queued in deferredEliminations and
				// resumeHolders retries it.
				if (entry.deliverEndTime == -1 && (entry.receiptTime & 8L) == 8L) {
					ThreadDispatcher.execute(new Runnable() {
						@Override
						public void run() {
							if (isNotInCall()) {
								messageStore.updateConversationStatus(entry.senderId, entry.uuid, 8);
							} else {
								deferredEliminations.addLast(entry);
							}
						}
					});
				}
			}

			// A cell with no bound uuid has never shown a message, so it is refreshed before its
			// first bind.
			if (TextUtils.isEmpty(chatCellView.getBindedUUID())) {
				chatCellView.onRefresh();
			}

			chatCellView.bindEntry(this, entry, position, groupManager,
					messageStore, messageList, selfContact, selfAvatar, createdAt);

			chatCellView.bindData(this, entry, position, groupManager,
					messageStore, messageList, selfContact, selfAvatar, createdAt);

			chatCellView.updateRewardBadge(conversationId, entry, selfContact);

			if (isSubscription && !shownSubscriptionUuids.contains(entry.uuid)) {
				if (TextUtils.isEmpty(subscriptionNumber)) {
					subscriptionNumber =
							PhoneNumberHelper.hidToInternationalNumber(conversationId);
				}
				// Type 17 entries are neither logged nor added to the shown set, so they are
				// checked again on every bind.
				if (entry.type != 17) {
					HashMap<String, String> params = new HashMap<>();
					params.put("enter_subscription", subscriptionNumber);
					params.put("entry_show", entry.uuid);
					params.put("type_subscription", entry.mimeType);
					Analytics.logAlternateEventWithMap(AppContext.getContext(),
							"subscriptionEvent", params);

					shownSubscriptionUuids.add(entry.uuid);
				}
			}
		}

/**** start of emoji rain resid ****/
		if (position == 0 && emojiRainResid.get() != 0) {
			FileLogger.info("position:" + position + "||mFirstEmoRainResid:" + emojiRainResid);
			activity.isValidAnimType(emojiRainResid.get());
			emojiRainResid.set(0);
		}

		if (entry != null) {
			// The listener is replaced before setChecked, so the restore call updates this entry's
			// uuid and not the message the recycled cell showed earlier; unchecking removes the
			// key instead of storing false.
			chatCellView.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						checkedStates.put(entry.uuid, true);
					} else {
						checkedStates.remove(entry.uuid);
					}
				}
			});
			Boolean checkState = checkedStates.get(entry.uuid);
			boolean valueOfState = checkState != null ? checkState : false;
			chatCellView.selectBox.setChecked(valueOfState);
		}

	}

	/**
	 * True unless a call is busy and the top activity of the first running task is
	 * DalvenoCallActivity.
	 */
	private boolean isNotInCall() {
		// Every call reads the running tasks again, so callers on worker threads get the state at
		// the time the report is made.
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
		ActivityManager.RunningTaskInfo runningTask = runningTaskInfos.get(0);
		ComponentName componentName = runningTask.topActivity;
		String trunningActivityName = componentName.getClassName();
		return ! CallReadiness.isCallBusy() || !trunningActivityName.contains("DalvenoCallActivity") ;
	}

	/**
	 * The id is the SHA-1 of the uuid folded into a long and XORed with subType, cached per uuid;
	 * a later subType change keeps the cached id. Rows not yet loaded get -1, and every call also
	 * records the position in messagePositions.
	 */
	@Override
	public long getItemId(int position) {
		MessageEntry entry = getMessage(position);
		if (entry == null) {
			return -1L;
		} else {
			long value = -1L;

			synchronized (positionHashes) {
				Long sha1Hash = positionHashes.get(entry.uuid);
				if (sha1Hash != null) {
					value = sha1Hash;
				}
			}

			if (value == -1L) {
				byte[] sha1 = DigestUtil.sha1StringBytes(entry.uuid);
				value = HexCodec.bytesToLong(sha1) ^ entry.subType;
				synchronized (positionHashes) {
					positionHashes.put(entry.uuid, value);
				}
			}

			messagePositions.put(entry.uuid, position);
			return value;
		}
	}

	/**
	 * Rows not yet loaded pass null to resolveCellType, which then chooses their type.
	 */
	@Override
	public int getItemViewType(int position) {
		int result = ChatCellView.resolveCellType(getMessage(position));
		return result;
	}

	public void setItemBinder(ItemBinder binder) {
		itemBinder = binder;
	}

	/**
	 * If position+1 is not loaded it loads synchronously with preemptiveLoading set, then queues a
	 * background load 100 entries past the list. Otherwise it prefetches when the row is within 20
	 * of the loaded end: with 30 loaded, binding position 12 finds hasLoaded(32) false and queues
	 * a load to 130. Returns null for negative or still unloaded positions.
	 */
	public MessageEntry getMessage(final int position) {
		if (!hasLoaded(position + 1)) {
			try {
				preemptiveLoading = true;
				loadMessagesTo(position + 1, true);
			} catch (Throwable t) {
				FileLogger.info("fail load message, error msg:" + t.getMessage());
			} finally {
				preemptiveLoading = false;
			}

			if (!loadingInProgress && !loadCompleted) {
				ThreadDispatcher.executeIo(new Runnable() {
					@Override
					public void run() {
						// The target is taken from the list size when the task runs, after the
						// synchronous load has finished.
						loadMessagesTo(messageList.size() + 100, false);
					}
				});
			}
		} else if (!loadingInProgress && !loadCompleted && !hasLoaded(position + 20)) {
			ThreadDispatcher.executeIo(new Runnable() {
				@Override
				public void run() {
					// Checked again on the IO thread because another load may have started since
					// the task was queued.
					if (!loadingInProgress) {
						loadMessagesTo(messageList.size() + 100, false);
					}
				}
			});
		}

		MessageEntry entry = null;
		if (messageList.size() > position && position >= 0) {
			// Raising maxLoadedPosition lets later hasLoaded calls answer without looking at the
			// list.
			maxLoadedPosition = Math.max(maxLoadedPosition, position);
			entry = messageList.get(position);
		}
		return entry;
	}

	// refresh the visible items
	public void loadKeywordsAsync() {
		// Rebinds the visible rows without touching the cache; nothing happens when the activity
		// is finishing or when the last visible row lies beyond the loaded list.
		ConversationListLayoutManager layoutManager = activity != null && !activity.isFinishing() ?
				activity.mLayoutManager : null;

		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
			int lastVisiblePostion = layoutManager.findLastVisibleItemPosition();
			if (firstVisiblePosition >= 0 && lastVisiblePostion < messageList.size()) {
				for (int i = firstVisiblePosition; i < messageList.size() && i <= lastVisiblePostion; i++) {
					notifyItemChanged(i);
				}
			}
		}
	}

	/**
	 * Forwards onStop to every cell still alive in holderByUuid; cells already collected are
	 * skipped.
	 */
	public void loadKeywords() {
		for (WeakReference<ChatCellView> value : holderByUuid.values()) {
			ChatCellView cellView = (value != null ? value.get() : null);
			if (cellView != null) {
				cellView.onStop();
			}
		}
	}

	/**
	 * Resumes live cells, redraws a group once after stopPolling, restarts last-seen polling for
	 * conversations outside the excluded number classes, and finally retries the received-state
	 * reports deferred during a call.
	 */
	public void resumeHolders() {
		for (WeakReference<ChatCellView> value : holderByUuid.values()) {
			ChatCellView cellView = (value != null ? value.get() : null);
			if (cellView != null) {
				cellView.onResume();
			}
		}

		if (resumePending) {
			resumePending = false;
			if (isGroup) {
				notifyDataSetChanged();
			}
		}

		if (conversationId != null && !PhoneNumberHelper.isNumber802Or803(conversationId) &&
				!PhoneNumberHelper.isNumber801(conversationId) &&
				!PhoneNumberHelper.isNumber809Strict(conversationId)) {
			fetchLastSeen(conversationId);

			if (pollTask == null) {
				pollTask = new Runnable() {
					@Override
					public void run() {
						fetchLastSeen(conversationId);
					}
				};
			}

			// A new repeating poll is scheduled only when the previous one is gone, so repeated
			// resumes do not stack several polls.
			if (pollFuture == null || pollFuture.isCancelled() || pollFuture.isDone()) {
				pollFuture = scheduler.scheduleAtFixedRate(pollTask, 5, 5, TimeUnit.SECONDS);
			}
		}

		// report the received states that were deferred while a call was in front
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				if (deferredEliminations != null) {
					// Each queued entry is taken off the queue whether or not it is reported; one
					// still blocked by a call is not queued again here.
					while (deferredEliminations.size() > 0) {
						MessageEntry entry = deferredEliminations.poll();
						if (entry.deliverEndTime == -1 &&
								(entry.receiptTime & 8L) == 8L && isNotInCall()) {
							messageStore.updateConversationStatus(entry.senderId, entry.uuid, 8);
						}
					}
				}
			}
		});
	}

	/**
	 * Pauses the cells, marks that the next resumeHolders should redraw a group, and cancels the
	 * poll with interruption of a running fetch.
	 */
	public void stopPolling() {
		for (WeakReference<ChatCellView> value : holderByUuid.values()) {
			ChatCellView cellView = (value != null ? value.get() : null);
			if (cellView != null) {
				cellView.onStart2();
			}
		}

		resumePending = true;
		if (pollFuture != null && (!pollFuture.isCancelled() || !pollFuture.isDone())) {
			pollFuture.cancel(true);
		}
	}

	public void detachHolders() {
		for (WeakReference<ChatCellView> value : holderByUuid.values()) {
			ChatCellView cellView = (value != null ? value.get() : null);
			if (cellView != null) {
				cellView.onDestroy();
			}
		}
	}

	/**
	 * Stops cell send timeouts, the clock and hide tasks posted on the time bar, the contact
	 * listener (unregistered on a worker thread), the broadcasts and the poll. The message-store
	 * listener is removed by attach(), not here.
	 */
	public void destroy() {
		for (WeakReference<ChatCellView> value : holderByUuid.values()) {
			ChatCellView cellView = (value != null ? value.get() : null);
			if (cellView != null) {
				cellView.cancelSendTimeout();
			}
		}

		if (timeBarContent != null) {
			timeBarContent.removeCallbacks(clockTask);
			timeBarContent.removeCallbacks(hideTimeBarTask);
			timeBarContent.clearAnimation();
		}

		ThreadDispatcher.execute(new Runnable() {
			public void run() {
				ContactManager contactManager = groupManager != null ?
						groupManager : UserDataManager.getContactManager();
				if (contactManager != null) {
					contactManager.unregisterListener(ConversationAdapter.this);
				}
			}
		});

		BroadcastHelper.unregister(eventReceiver);

		if (pollFuture != null && (!pollFuture.isCancelled() || !pollFuture.isDone())) {
			pollFuture.cancel(true);
		}
	}

	/**
	 * Passes the result to every live cell; each cell decides from the request code whether it
	 * applies.
	 */
	public void forwardActivityResult(int requestCode, int resultCode, Intent data) {
		for (WeakReference<ChatCellView> value : holderByUuid.values()) {
			ChatCellView cellView = (value != null ? value.get() : null);
			if (cellView != null) {
				cellView.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView view) {
		super.onAttachedToRecyclerView(view);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView view) {
		super.onDetachedFromRecyclerView(view);
	}

	@Override
	public void onViewAttachedToWindow(AwardViewHolder holder) {
		super.onViewAttachedToWindow(holder);
	}

	@Override
	public void onViewDetachedFromWindow(AwardViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
	}

	@Override
	public void onViewRecycled(AwardViewHolder holder) {
		super.onViewRecycled(holder);
	}

	// control auto scrolling
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		// Any state other than idle (0 in RecyclerView) marks user scrolling. On idle, auto scroll
		// is allowed again and the anchor becomes the current count, or -1 with tip 1 hidden when
		// no rows are on screen.
		userScrolling = true;
		if (newState == 0) {
			userScrolling = false;
			this.suppressAutoScroll = false;

			int count = activity.mLayoutManager.getChildCount();

			if (count == 0) {
				scrollAnchor = -1;
				activity.mInputResponder.hideTip(1);
			} else {
				scrollAnchor = messageCount;
			}
		}

		int firstVisiblePosition = activity.mLayoutManager.findFirstVisibleItemPosition();
		int lastVisiblePosition = activity.mLayoutManager.findLastVisibleItemPosition();
		notifyScrollListeners(activity.mConversationList, this, newState,
				firstVisiblePosition, lastVisiblePosition);
	}

	/**
	 * Scroll offsets are not used; all decisions are made in onScrollStateChanged and
	 * onMessageAdded.
	 */
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

	}

	/**
	 * Set by stopPolling and consumed by resumeHolders.
	 */
	private boolean resumePending = false;
	/**
	 * True between the start of a scroll gesture and the idle state; onMessageAdded does not auto
	 * scroll while it is set.
	 */
	private boolean userScrolling = false;

	/**
	 * Handed to every holder created in onCreateViewHolder, so setItemBinder only affects holders
	 * made afterwards.
	 */
	public interface ItemBinder {
		public void bindItem(View view, ViewGroup viewGroup, int position);
	}

	/**
	 * Passed to cell creation and every bind; set once by the constructor.
	 */
	public final long createdAt;

	// object scroll listener management
	private CircularDeque<WeakReference<ConversationItemListener>> scrollListeners = null;

	/**
	 * Listeners are held weakly and compared by identity, so adding the same one twice is a no-op.
	 * The walk goes from the end so removeAt of a cleared reference does not shift indices not yet
	 * visited.
	 */
	public void addScrollListener(ConversationItemListener listener) {
		if (listener == null) {
			return;
		}

		if (scrollListeners == null) {
			scrollListeners = new CircularDeque<>();
		}

		synchronized (scrollListeners) {
			for (int i = scrollListeners.size() - 1; i >= 0; i--) {
				WeakReference<ConversationItemListener> value = scrollListeners.get(i);
				ConversationItemListener existing =
						value != null ? value.get() : null;
				if (existing != null) {
					if (existing == listener) {
						return;
					}
				} else {
					scrollListeners.removeAt(i);
				}
			}

			scrollListeners.add(new WeakReference<ConversationItemListener>(listener));
		}
	}

	/**
	 * Walks backwards for the same reason as addScrollListener, calling live listeners and
	 * dropping collected ones in one pass.
	 */
	private void notifyScrollListeners(ConversationList conversationList,
									   ConversationAdapter adapter,
									   int newState,
									   int firstVisiblePosition, int lastVisiblePosition) {
		if (scrollListeners == null) {
			return;
		}

		synchronized (scrollListeners) {
			for (int i = scrollListeners.size() - 1; i >= 0; i--) {
				WeakReference<ConversationItemListener> value = scrollListeners.get(i);
				ConversationItemListener existing =
						value != null ? value.get() : null;
				if (existing != null) {
					existing.onConversationItemAction(conversationList,
							adapter, newState,
							firstVisiblePosition, lastVisiblePosition);
				} else {
					scrollListeners.removeAt(i);
				}
			}
		}
	}


	/**
	 * Looks a cell up only; returns null for an empty uuid, a message not bound to any cell, or a
	 * cell already collected.
	 */
	public ChatCellView matchAndNotify(String uuid) {
		if (TextUtils.isEmpty(uuid)) {
			return null;
		}
		WeakReference<ChatCellView> cellEntry = holderByUuid.get(uuid);
		ChatCellView chatCellView = cellEntry != null ? cellEntry.get() : null;
		return chatCellView;
	}

	/**
	 * <p>
	 * 根据传来的uuid沿消息链进行匹配，返回该消息的位置
	 * </p>
	 *
	 * @param hid uuid of the message to look for
	 * @return position of the message
	 */
	public int matchKeyword(String hid) {
		// Counts hops along the chain from the header: with H -> X -> Y, asking for H gives 0 and
		// for Y gives 2. The walk also stops when an entry cannot be loaded or the chain returns
		// to the header, returning the hops made so far; an exception returns the count reached
		// before it.
		int index = 0;
		try {
			if (messageStore == null) {
				messageStore = UserDataManager.getChatManager();
			}
			if (!TextUtils.isEmpty(hid)) {
				// walk the chain starting at the header
				String headerUuid = messageStore.getHeaderUuid(activity.mConversationId);
				String firstUuid = headerUuid;
				FileLogger.info("header uuid:" + headerUuid);
				do {
					if (headerUuid.equals(hid)) {
						break;
					} else {
						MessageEntry loadEntry = messageStore.loadMessage(headerUuid);
						if (loadEntry != null) {
							if (hid.equals(loadEntry.recipientHid)) {
								index++;
								break;
							} else {
								headerUuid = loadEntry.recipientHid;
								index++;
							}
						} else {
							break;
						}
					}
				} while (!TextUtils.isEmpty(headerUuid) && !headerUuid.equals(firstUuid));
			}
		} catch (Exception e) {
			if (DebugFlags.enabled) {
				FileLogger.infoWithThrowable("getMessagePosition error", e);
			}
		}
		return index;
	}

	/**
	 * True from the start of a slide until its last frame; both slide directions refuse to start
	 * while it is set.
	 */
	boolean timeBarAnimating = false;
	/**
	 * True while the bar is in view: the hide task runs only when it is true and sets it false at
	 * the end of its slide, and showTimeBar runs only when it is false and sets it true.
	 */
	boolean timeBarHidden = true;
	/**
	 * Measured on the first animation frame and reused afterwards, so both slides move by the same
	 * distance.
	 */
	Integer timeBarWidth = null;

	/**
	 * Slides the bar out by moving its right margin from 0 to minus its width over 500 ms; with
	 * width 200 the margin is -100 halfway. It returns at once when the bar is already out or
	 * moving.
	 */
	Runnable hideTimeBarTask = new Runnable() {
		@Override
		public void run() {

			if (activity == null || activity.isFinishing()) {
				return;
			}

			if (!timeBarHidden || timeBarAnimating) {
				return;
			}

			Animation animation = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					super.applyTransformation(interpolatedTime, t);
					if (interpolatedTime >= 1) {
						timeBarAnimating = false;
						timeBarHidden = false;
					}
					if (timeBarWidth == null) {
						timeBarWidth = timeBarContent.getWidth();
					}
					ViewGroup.MarginLayoutParams params =
							(ViewGroup.MarginLayoutParams) timeBarContent.getLayoutParams();
					params.rightMargin = 0 - (int) (timeBarWidth * interpolatedTime);
					timeBarContent.setLayoutParams(params);
				}
			};

			animation.setDuration(500);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			timeBarContent.clearAnimation();
			timeBarContent.startAnimation(animation);
			timeBarAnimating = true;
		}
	};

	/**
	 * Set by updateLastSeen once a peer time zone is known; the clock and the hide task are posted
	 * on this view.
	 */
	ViewGroup timeBarContent;

	/**
	 * A one-to-one message whose sender equals the first argument refreshes last seen. Count and
	 * header are read on the calling thread; a mention updates the rain text and may show tip 3;
	 * the entry is then inserted at position 0 on the main thread, where the scroll choice is
	 * made.
	 */
	@Override
	public void onMessageAdded(String uuid, MessageEntry entry) {
		FileLogger.info("Robin conversation add msg: " + uuid + ", t=" + entry.type +
				", b=[" + entry.body + "], status=" + entry.subType + ", sender:" + entry.senderHid);

		if (!isGroup && uuid.equals(entry.senderHid)) {
			updateLastSeenFor(entry);
		}

		if (messageStore == null) {
			messageStore = UserDataManager.getChatManager();
		}
		final int count = messageStore.getHistoryNoSeenCount(conversationId);
		final String header = messageStore.getHeaderUuid(conversationId);


		if (entry.hasMentions()) {
			activity.updateRainText(entry.body);
			// The resolved copy replaces entry, so it is the one inserted into the list below.
			MessageEntry formattedEntry = RichUrlMessageUtils.resolveReferences(entry);
			if (formattedEntry != null) {
				entry = formattedEntry;
			}
			// Counts hops from the header to the mentioned entry for tip 3. With the chain H -> X
			// -> Y, a mention of Y gives 2 and of H gives 0. The tip is hidden after one second
			// when that index is already on screen.
			if (messageStore.hasAtMessage(activity.mConversationId)) {
				messageStore.clearAtMessage(conversationId);
				int index = 0;
				String uuid2 = messageStore.getAtMessageUuid(activity.mConversationId);
				if (!TextUtils.isEmpty(uuid2)) {
					String headerUuid2 = messageStore.getHeaderUuid(activity.mConversationId);
					String firstUuid2 = headerUuid2;
					do {
						if (headerUuid2.equals(uuid2)) {
							break;
						} else {
							MessageEntry loadEntry = messageStore.loadMessage(headerUuid2);
							if (loadEntry != null) {
								if (uuid2.equals(loadEntry.recipientHid)) {
									index++;
									break;
								} else {
									headerUuid2 = loadEntry.recipientHid;
									index++;
								}
							} else {
								break;
							}
						}
					} while (!TextUtils.isEmpty(headerUuid2) && !headerUuid2.equals(firstUuid2));
				}

				final int finalIndex = index;
				final int firstVisiblePosition = activity.mLayoutManager.findFirstVisibleItemPosition();
				final int lastVisiblePostion = activity.mLayoutManager.findLastVisibleItemPosition();
				FileLogger.info("firstVisiblePosition:" + firstVisiblePosition + ", pos +" + finalIndex + ", lastPostion:" + lastVisiblePostion);
				ThreadDispatcher.postToMain(new Runnable() {
					@Override
					public void run() {
						activity.mInputResponder.showTip(3, finalIndex);
						if (finalIndex < firstVisiblePosition || finalIndex > lastVisiblePostion) {
							return;
						} else {
							ThreadDispatcher.postToMainDelayed(new Runnable() {
								@Override
								public void run() {
									activity.mInputResponder.hideTip(3);
								}
							}, 1000);
						}
					}
				});
			}
		}

		final MessageEntry added = entry;

		ThreadDispatcher.postToMain(new Runnable() {
			@Override
			public void run() {
				if (activity == null || activity.isFinishing()) {
					return;
				}

				// skip duplicates among the newest entries
				final int removeCheckCount = messageList.size() > 20 ? 20 : messageList.size();
				for (int i = 0; i < removeCheckCount; i++) {
					MessageEntry test = messageList.get(i);
					if (test != null && test.uuid != null &&
							test.uuid.equals(added.uuid)) {
						if (DebugFlags.enabled) {
							FileLogger.info("ERROR!!ERROR!!ERROR!! == duplicate message entry : " + added.uuid);
						}
						return;
					}
				}

				// Inserting at the front shifts every index by one, so the whole position map is
				// rebuilt; maxLoadedPosition goes back to 0 so hasLoaded relies on the list size
				// again.
				messageList.addFirst(added);
				messagePositions.clear();
				for (int i = 0; i < messageList.size(); i++) {
					MessageEntry messageEntry = messageList.get(i);
					messagePositions.put(messageEntry.uuid, i);
				}
				messageCount = count;
				headerUuid = header;
				maxLoadedPosition = 0;

				// 显示在顶部的Item
				notifyItemInserted(0);

				int firstVisiblePosition =
						activity.mLayoutManager.findFirstVisibleItemPosition();

				// check whether self is the one sending current message, if yes,
				// scroll to bottom
				if (firstVisiblePosition == 0) {
					if (activity.mAwardPopup != null && activity.mAwardPopup.isShowing()) {
						int diff = messageCount - scrollAnchor;
						activity.mInputResponder.showTip(1, diff);
					} else {
						activity.mConversationList.scrollToPosition(0);
					}
				} else {
					if (selfContact == null) {
						return;
					}
					if (selfContact.account.equals(added.senderHid)) {
						activity.mConversationList.scrollToPosition(0);
					} else {
						if (scrollAnchor < 0 || firstVisiblePosition < 5) {
							if (DebugFlags.enabled) {
								FileLogger.info("onMessageAdded.scrolling : " + userScrolling);
							}

							if (!userScrolling) {
								// do not scroll while the award popup is showing
								if (activity.mAwardPopup != null && activity.mAwardPopup.isShowing()) {
									return;
								}

								if (!suppressAutoScroll) {
									activity.mConversationList.scrollToPosition(0);
								}
							}
						} else {
							int diff = messageCount - scrollAnchor;
							activity.mInputResponder.showTip(1, diff);
						}
					}
				}
			}
		});

		// Type 5 entries trigger the rain text on the calling thread; any failure is logged and
		// does not affect the insertion already posted.
		if (entry != null) {
			try {
				if (entry.type == 5) {
					activity.showRainText(entry.body);
				}
			} catch (Throwable t) {
				FileLogger.infoWithThrowable("failed to match&play emoji rain" + entry.body, t);
			}
		}
	}

	/**
	 * Applies a removal: the first argument must equal the conversation id. On the main thread the
	 * entry is dropped at its recorded position when that slot still holds it by identity or uuid;
	 * otherwise the whole cache is dropped and reloaded.
	 */
	@Override
	public void onMessageUpdated(String uuid, final MessageEntry removed) {
		FileLogger.info("conversation remove msg: " + uuid +
				", t=" + removed.type +
				", b=[" + removed.body + "], status=" + removed.subType);

		if (messageStore == null) {
			messageStore = UserDataManager.getChatManager();
		}

		if(messageStore == null ){
			FileLogger.info("conversation remove msg some data object not match.");
			return;
		}

		if (uuid == null) {
			FileLogger.info("conversation remove msg some data object not match.");
			return;
		}

		if (!uuid.equals(conversationId)) {
			FileLogger.info("conversation remove msg some data object not match.");
			return;
		}

		final int count = messageStore.getHistoryNoSeenCount(conversationId);
		final String header = messageStore.getHeaderUuid(conversationId);
		ThreadDispatcher.postToMain(new Runnable() {
			@Override
			public void run() {
				if (activity == null || activity.isFinishing()) {
					return;
				}

				// quit if this position was never loaded
				Integer posInt = messagePositions.get(removed.uuid);
				// An entry that was never loaded needs no change, since it will not be read from
				// the store until it is walked.
				if (posInt == null) {
					FileLogger.info("Delete message entry unload, ignore! : " + removed.uuid);
					return;
				}

				// quit if this position is out of range
				int pos = posInt;
				if (pos >= messageList.size()) {
					FileLogger.info("Delete message entry pos error! : " + removed.uuid);
					return;
				}

				messageCount = count;
				headerUuid = header;

				MessageEntry checkEntry = (messageList.size() > pos ? messageList.get(pos) : null);
				if (checkEntry == removed || (checkEntry != null && checkEntry.uuid.equals(removed.uuid))) {
					FileLogger.info("apply increamental removal: "
							+ pos + " " + removed.uuid + ", type: "
							+ removed.type + ", body: " + removed.body);
					messageList.removeAt(pos);
					messagePositions.clear();
					for (int i = 0; i < messageList.size(); i++) {
						MessageEntry messageEntry = messageList.get(i);
						messagePositions.put(messageEntry.uuid, i);
					}
					// The list is one shorter, so the highest returned position drops by one as
					// well.
					maxLoadedPosition--;
					WeakReference<ChatCellView> cellRef = holderByUuid.get(removed.uuid);
					ChatCellView cell = (cellRef != null ? cellRef.get() : null);
					if (cell != null) {
						cell.onEntryUpdated(removed);
					}

					// 如果现在是批量状态,则不再刷新界面
					if (activity.getMultiSelectMode() == ConversationActivity.MultiSelectMode.NORMAL) {
						notifyDataSetChanged();
					} else {
						notifyItemRemoved(pos);
					}

					// With fewer than 20 rows left, pull to load and pull to refresh are turned
					// back on.
					if (messageList.size() < 20) {
						activity.mLayoutManager.setPullToLoadEnabled(true);
						activity.mLayoutManager.setPullToRefreshEnabled(true);
					}

					// When the bottom row was removed, after 50 ms the list is scrolled to 0 again
					// if the first visible row is still 0, keeping the new bottom in view.
					if (pos == 0 && messageList.size() > 0) {
						ThreadDispatcher.postToMainDelayed(new Runnable() {
							@Override
							public void run() {
								if (activity == null || activity.isFinishing()) {
									return;
								}

								int position = activity.mLayoutManager.findFirstVisibleItemPosition();
								if (position == 0) {
									activity.mConversationList.scrollToPosition(0);
								}
							}
						}, 50);
					}
				} else {
					FileLogger.info("unexpected entry removal, performing recovery ..."
							+ pos + " " + removed.uuid
							+ ", " + removed.body);
					messageList.clear();
					messagePositions.clear();
					maxLoadedPosition = 0;
					notifyDataSetChanged();
				}

				activity.onMessageUpdated(removed);
			}
		});
	}

	/**
	 * Applies an in-place update. A read receipt whose uuid starts with "receipt|readui|" from the
	 * peer refreshes last seen; only entries already in the cache are handled, and mention text is
	 * resolved before posting.
	 */
	@Override
	public void onMessageDeleted(String uuid, MessageEntry entry) {
		FileLogger.info("Robin conversation update msg: " + uuid + ", t=" + entry.type +
				", b=[" + entry.body + "], status=" + entry.subType + ", sender:" + entry.senderHid);

		if (!isGroup && uuid.equals(entry.senderHid) &&
				entry.uuid.startsWith("receipt|readui|")) {
			updateLastSeenFor(entry);
		}

		if (messageStore == null) {
			messageStore = UserDataManager.getChatManager();
		}

		if(! messagePositions.containsKey(entry.uuid)){
			return;
		}

		Integer posInt = messagePositions.get(entry.uuid);
		if (posInt == null) {
			return;
		}

		if(posInt >= messageList.size()){
			return;
		}

		final MessageEntry updated;
		if (entry.hasMentions()) {
			MessageEntry formattedEntry = RichUrlMessageUtils.resolveReferences(entry);
			updated = formattedEntry != null ? formattedEntry : entry;
		} else {
			updated = entry;
		}

		final int count = messageStore.getHistoryNoSeenCount(conversationId);
		final String header = messageStore.getHeaderUuid(conversationId);

		ThreadDispatcher.postToMain(new Runnable() {
			@Override
			public void run() {

				// Checked again on the main thread because the cache may have been rebuilt between
				// posting and running.
				if(! messagePositions.containsKey(updated.uuid)){
					return;
				}

				Integer posInt = messagePositions.get(updated.uuid);
				if (posInt == null) {
					return;
				}

				if(posInt >= messageList.size()){
					return;
				}

				int pos = posInt;
				// An eliminated or read message clears the cache and informs its cell. The list is
				// then empty, so the check below finds no entry and the recovery branch sets count
				// and header and redraws everything.
				if (updated.hasEliminateFlag || updated.readEndTime > 0) {
					messageList.clear();
					messagePositions.clear();
					maxLoadedPosition = 0;

					WeakReference<ChatCellView> cellRef = holderByUuid.get(updated.uuid);
					ChatCellView cell = (cellRef != null ? cellRef.get() : null);
					if (cell != null) {
						if (updated.hasEliminateFlag) {
							cell.onEntryUpdated(updated);
						}
						cell.onRecallResult(updated);
					}
				} else  {
					// An entry with hasEliminate set keeps its slot but is rebound and its cell
					// told of the change.
					if (updated.hasEliminate) {
						notifyItemChanged(pos);
						WeakReference<ChatCellView> cellRef = holderByUuid.get(updated.uuid);
						ChatCellView cell = (cellRef != null ? cellRef.get() : null);
						if (cell != null) {
							cell.onEntryUpdated(updated);
						}
					}
				}

				MessageEntry checkEntry = (messageList.size() > pos ? messageList.get(pos) : null);

				if (checkEntry == updated || (checkEntry != null && checkEntry.uuid.equals(updated.uuid))) {
					FileLogger.info("apply increamental update: " + pos + " "
							+ updated.uuid + ", type: "
							+ updated.type + ", body: " + updated.body);

					// The entry is swapped in place and the live cell updated directly, without
					// notifying RecyclerView.
					messageList.set(pos, updated);
					WeakReference<ChatCellView> cellRef = holderByUuid.get(updated.uuid);
					ChatCellView cell = (cellRef != null ? cellRef.get() : null);
					if (cell != null) {
						cell.updateSendState(updated, false);
					}
				} else {
					FileLogger.info("unexpected entry update, performing recovery ..."
							+ pos + " " + updated.uuid
							+ ", " + updated.body);
					messageCount = count;
					headerUuid = header;
					messageList.clear();
					messagePositions.clear();
					maxLoadedPosition = 0;
					notifyDataSetChanged();
				}

				activity.onMessageUpdated(updated);
			}
		});
	}

	/**
	 * The argument is only logged; counts are read for this adapter's own conversation before the
	 * cache is dropped and the list smoothly scrolled to the bottom.
	 */
	@Override
	public void onConvRemoved(String conversationId) {
		FileLogger.info("conversation removed: " + conversationId);

		if (messageStore == null) {
			messageStore = UserDataManager.getChatManager();
		}

		final int count = messageStore.getHistoryNoSeenCount(this.conversationId);
		final String header = messageStore.getHeaderUuid(this.conversationId);
		ThreadDispatcher.postToMain(new Runnable() {
			@Override
			public void run() {
				messageCount = count;
				headerUuid = header;
				messageList.clear();
				messagePositions.clear();
				maxLoadedPosition = 0;
				notifyDataSetChanged();
				activity.mConversationList.smoothScrollToPosition(0);
			}
		});
	}

	/**
	 * Must run off the UI thread. It fills missing managers, registers on contact channel 32 (the
	 * one onResult handles), records the unread count, registers the message listener, resets the
	 * cache and loads the first ten entries before posting a redraw to the front of the main
	 * queue. Returns the message count.
	 */
	public int open() {
		ThreadUtils.ensureNonUiThread();

		if (groupManager == null) {
			groupManager = UserDataManager.getContactManager();
			groupManager.registerListener(this, 32);
		}

		if (messageStore == null) {
			messageStore = UserDataManager.getChatManager();
		}

		if (stickerManager == null) {
			stickerManager = UserDataManager.getStickerManager();
		}

		if (subscriptionStore == null) {
			subscriptionStore = UserDataManager.getVideoManager();
		}

		this.emojiRainLimit = messageStore.getUnreadCount(conversationId);
		messageStore.addMessageListener(conversationId, this);

		// direct query
		String header = messageStore.getHeaderUuid(conversationId);
		int count = messageStore.getHistoryNoSeenCount(conversationId);

		messageList.clear();
		messagePositions.clear();

		this.headerUuid = header;
		this.messageCount = count;
		this.maxLoadedPosition = 0;

		// Passing true means this load is not turned away by a preemptive load flagged by a bind.
		loadMessagesTo(10, true);

		ThreadDispatcher.getMainHandler().postAtFrontOfQueue(new Runnable() {
			public void run() {
				FileLogger.info("show conversation: "
						+ conversationId
						+ ", messageCount="
						+ messageCount
						+ ", header: "
						+ headerUuid);
				notifyDataSetChanged();
			}
		});

		return count;
	}

	/**
	 * Must run off the UI thread. Stops message events, cancels the conversation's pending
	 * playback, and by setting adapterAttached makes preemptive loads stop at their next step.
	 */
	public void attach() {
		ThreadUtils.ensureNonUiThread();

		adapterAttached = true;

		if (messageStore == null) {
			messageStore = UserDataManager.getChatManager();
		}
		if (messageStore != null) {
			messageStore.removeMessageListener(this);
		}

		if (subscriptionStore != null) {
			subscriptionStore.cancelPlaybackRequest(conversationId);
		}
	}

	public boolean isAttached() {
		return adapterAttached;
	}

	/** Redraws the list on the main thread. */
	public void refresh() {
		ThreadDispatcher.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Up to maxLoadedPosition counts as loaded: with 15 returned, target 12 is true. A completed
	 * load counts only while the list size equals messageCount, otherwise the flag is reset. Else
	 * the list must be longer than the target: 10 loaded and target 10 gives false.
	 */
	boolean hasLoaded(int targetPosition) {
		// check whether the position has already been loaded
		if (targetPosition <= maxLoadedPosition) {
			return true;
		}

		int i = messageList.size();
		// check whether a further scan is needed for load completed threads
		if (loadCompleted) {
			if (messageCount == i) {
				return true;
			}

			FileLogger.info("reset load completed flag since messageCount="
					+ i + ", expected=" + messageCount);
			loadCompleted = false;
		}

		// otherwise do the check
		return (i > targetPosition);
	}

	/**
	 * Synchronized on the adapter, so only one load walks the chain at a time. A background call
	 * (false) returns false at once while a load for a bind is flagged. After loading, the
	 * emoji-rain scan picks up where it left off.
	 */
	synchronized boolean loadMessagesTo(int targetPosition, boolean currentPreemtiveLoading) {
		if (preemptiveLoading && !currentPreemtiveLoading) {
			return false;
		}

		if (hasLoaded(targetPosition)) {
			return true;
		} else {
			boolean prev;
			try {
				// 设置开始加载
				loadingInProgress = true;
				prev = loadMessages(targetPosition, currentPreemtiveLoading);
			} catch (Throwable t) {
				FileLogger.infoWithThrowable("failed to load message: "
						+ targetPosition + ", preemptive loading: "
						+ currentPreemtiveLoading, t);
				prev = false;
			} finally {
				// 设置加载完成
				loadingInProgress = false;
			}

			try {
				if (emojiRainLimit > 0 && messageList.isEmpty() == false) {
					// With an unread count of 80 the scan stops at position 50; with 30 loaded it
					// covers 0..29 now and 30..49 after a later load.
					int count = Math.min(emojiRainLimit, 50);
					while (emojiRainScanIndex < count && emojiRainScanIndex < messageList.size()) {
						MessageEntry entry = messageList.get(emojiRainScanIndex);
						if (entry != null) {
							if (entry.type == 5 && emojiRainResid.get() == 0) {
								FileLogger.info("Match emoji rain text: " + emojiRainScanIndex + " - " + entry.body);
								activity.updateRainText(entry.body);
							}
						}
						// increment the scan index
						emojiRainScanIndex++;
					}
				}
			} catch (Throwable t) {
				FileLogger.infoWithThrowable("failed to match emoji rain rules", t);
			}

			return prev;
		}
	}

	/**
	 * Appends the reference-resolved copy when one is produced, otherwise the entry as stored.
	 */
	private void cacheMessage(MessageEntry entry) {
		if (messageList == null) {
			return;
		}
		MessageEntry formattedEntry = RichUrlMessageUtils.resolveReferences(entry);
		if (formattedEntry != null && conversationId != null) {
			messageList.addLast(formattedEntry);
		} else {
			messageList.addLast(entry);
		}
	}

	/**
	 * Walks from the last loaded entry (or the header on an empty list) following recipientHid
	 * until past the target, past messageCount, or back at the header. Chain H -> A -> B -> H with
	 * count 3 and target 10 loads H, A, B, stops when B points to H, sets loadCompleted and
	 * returns 3 > 10, false. A missing entry reports an error and returns false.
	 */
	boolean loadMessages(int targetPosition, boolean currentPreemtiveLoading) {
		if (DebugFlags.enabled) {
			FileLogger.info("load messages ["
					+ conversationId + "] to: " + targetPosition
					+ ", maxPos: " + maxLoadedPosition
					+ ", loaded: " + messageList.size()
					+ ", total: " + messageCount
					+ ", current pL: " + currentPreemtiveLoading
					+ ", request pL: " + preemptiveLoading
					+ ", Thread: " + Thread.currentThread().getName());
		}

		if (TextUtils.isEmpty(headerUuid) && messageCount != 0) {
			FileLogger.info("bad data: no header found for conversation: "
					+ conversationId + ", drop all messsage with: "
					+ PhoneNumberHelper.hidToInternationalNumber(conversationId));
			handleLoadError(1, headerUuid, messageCount);
			return false;
		}

		if (TextUtils.isEmpty(headerUuid) && messageCount == 0) {
			FileLogger.info("the conversation is current empty, nothing loaded");
			return true;
		}

		MessageEntry entry;

		// 初始headerUuid
		if (messageList.isEmpty()) {
			if ((entry = getMessageByUuid(headerUuid)) == null) {
				FileLogger.info("bad data: no corresponding data found for header: "
						+ headerUuid + ", drop all messsage with: "
						+ PhoneNumberHelper.hidToInternationalNumber(conversationId));
				handleLoadError(2, headerUuid, messageCount);
				return false;
			} else {
				cacheMessage(entry);
				messagePositions.put(entry.uuid, 0);
			}
		} else {
			entry = messageList.peekLast();
		}

		int i = messageList.size();

		// 依次做加载消息处理
		boolean reachedLast = false;
		while (i <= targetPosition && i <= messageCount) {
			if (preemptiveLoading && !currentPreemtiveLoading) {
				FileLogger.info("found another preemitive loading "
						+ "while current is not. quit & release the lock2. Loaded: " + messageList.size());
				break;
			}

			// Once attach() has run, a preemptive walk stops here and keeps what it already
			// loaded.
			if (adapterAttached && currentPreemtiveLoading) {
				FileLogger.info("adapter already destoried, terminate background loading");
				break;
			}

			if (!headerUuid.equals(entry.recipientHid)) {
				MessageEntry next;
				if ((next = getMessageByUuid(entry.recipientHid)) != null) {
					cacheMessage(next);
					messagePositions.put(next.uuid, messageList.size() - 1);
					if (DebugFlags.enabled) {
						if (!entry.uuid.equals(next.conversationId)) {
							FileLogger.info("error in linkage: " + entry.uuid
									+ " not eq: " + next.conversationId);
						}
					}
					entry = next;
					i++;
				} else {
					FileLogger.error("error: uuid=" + entry.recipientHid + " is null");
					handleLoadError(3, entry.recipientHid, messageCount);
					return false;
				}
			} else {
				reachedLast = true;
				FileLogger.info("reached last item: " + entry.recipientHid + ", i = " + i);
				break;
			}
		}

		if (messageList.size() >= messageCount) {
			reachedLast = true;
		}

		// When the count says done but the last entry does not point back to the header, the walk
		// continues past messageCount. It ends when an entry's senderId differs from the
		// conversation id (that entry is dropped), a uuid is already cached, an entry is missing,
		// or the header comes round again.
		if (reachedLast) {
			loadCompleted = true;
			entry = messageList.peekLast();
			if (!headerUuid.equals(entry.recipientHid)) {
				FileLogger.info("possible hidden message detected.");
				while (true) {
					if (preemptiveLoading && !currentPreemtiveLoading) {
						FileLogger.info("found another preemitive loading "
								+ "while current is not. quit & release the lock2. Loaded: " + messageList.size());
						break;
					}

					// 如果现在apdapter已经不再使用了，那么需要将当前的锁所在的线程释放出来
					if (adapterAttached && currentPreemtiveLoading) {
						FileLogger.info("adapter already destoried, terminate background loading");
						break;
					}

					entry = messageList.peekLast();
					if (!entry.senderId.equals(conversationId)) {
						messageList.pollLast();
						FileLogger.info("error : uuid = "
								+ entry.uuid + " ,is not belong current account = " + PhoneNumberHelper.hidToInternationalNumber(conversationId)
								+ " , it is belong = " + PhoneNumberHelper.hidToInternationalNumber(entry.senderId));
						break;
					}

					if (!headerUuid.equals(entry.recipientHid)) {
						MessageEntry next;
						if ((next = getMessageByUuid(entry.recipientHid)) != null) {

							if (messagePositions.containsKey(next.uuid)) {
								FileLogger.info("error: message already load, may be dead loop. uuid : " + next.uuid);
								break;
							}

							cacheMessage(next);
							messagePositions.put(next.uuid, messageList.size() - 1);

							if (DebugFlags.enabled) {
								if (!entry.uuid.equals(next.conversationId)) {
									FileLogger.info("error in linkage: " + entry.uuid
											+ " not eq: " + next.conversationId);
								}
							}

							FileLogger.info("scan for more messages: position: "
									+ messageList.size() + " loaded");
						} else {
							FileLogger.error("error: uuid=" + entry.recipientHid + " is null");
							handleLoadError(3, entry.uuid, messageCount);
							break;
						}
					} else {
						FileLogger.info("reached last item: " + entry.recipientHid + ", i = " + messageList.size());
						if (messageList.size() > messageCount) {
							// If the chain held more entries than the store's count, the store
							// count is raised to the walked size so later reads agree.
							messageStore.setMessageCount(conversationId, messageList.size());
						}
						break;
					}
				}
			}
		}
		// True only when the requested position now exists in the list.
		return messageList.size() > targetPosition;
	}

	/**
	 * Returns null when the store is not set yet, which the load paths treat as a missing entry.
	 */
	private MessageEntry getMessageByUuid(String recipientHid) {
		MessageEntry entry = null;
		if (messageStore != null) {
			entry = messageStore.loadMessage(recipientHid);
		}
		return entry;
	}

	/**
	 * Types 1 and 2 ask the store to recover the chain header, type 3 to recover the given node.
	 * It then rereads count and header, and on the main thread drops the cache, redraws and
	 * reloads the first ten entries before logging the error as an analytics event.
	 */
	void handleLoadError(int type, String entryUuid, int messageCount) {

		/**
		 * 1: header-null-with-count
		 * 2: header-could-not-be-loaded
		 * 3: entry-could-not-be-loaded
		 */
		String errorMsg = "unkonwn";
		switch (type) {
			case 1:
				errorMsg = "header-null-with-count";
				if (messageStore != null) {
					messageStore.recoverThreadHeader(conversationId);
				}
				break;
			case 2:
				errorMsg = "header-could-not-be-loaded";
				if (messageStore != null) {
					messageStore.recoverThreadHeader(conversationId);
				}
				break;
			case 3:
				errorMsg = "entry-could-not-be-loaded";
				if (messageStore != null) {
					messageStore.recoverNode(conversationId, entryUuid);
				}
				break;
			default:
				break;
		}
		FileLogger.info("load message error: " + errorMsg + ", " + entryUuid + ", " + messageCount);

		final int count = messageStore.getHistoryNoSeenCount(conversationId);
		final String header = messageStore.getHeaderUuid(conversationId);

		ThreadDispatcher.postToMain(new Runnable() {
			@Override
			public void run() {
				// Flagging a preemptive load makes background loads yield while the first entries
				// are reloaded synchronously on the main thread.
				preemptiveLoading = true;
				ConversationAdapter.this.messageCount = count;
				headerUuid = header;
				do {
					maxLoadedPosition = 0;
					messageList.clear();
					messagePositions.clear();
					loadCompleted = false;
				} while (!messageList.isEmpty());
				notifyDataSetChanged();
				loadMessagesTo(10, true);
				preemptiveLoading = false;
			}
		});

		Analytics.EventParams params = Analytics.EventParams.create();
		params.put("messageLoadError", errorMsg);
		Analytics.logEventWithMap(AppContext.getContext(), "messageLoadError", params.getParams());
	}

	/**
	 * Zero and negative ids are ignored, so an earlier match is not overwritten by a miss.
	 */
	@Override
	public void onMatched(int resid) {
		if (resid > 0) {
			emojiRainResid.set(resid);
		}
	}

	// midnight setting
	private static boolean midnightMode = false;

	/**
	 * Static and written by updateClock from the peer's local hour, so the last clock update of
	 * any adapter decides the value.
	 */
	public static void setMidnightMode(boolean midnight) {
		midnightMode = midnight;
	}

	public static boolean isMidnightMode() {
		return midnightMode;
	}

	/**
	 * An empty account is ignored; otherwise the flag for that account is stored or overwritten.
	 */
	public static void setCallFlag(String account, boolean flag) {
		if (TextUtils.isEmpty(account)) {
			return;
		}
		callFlags.put(account, flag);
	}

	/**
	 * Returns the flag stored by setCallFlag for the account, or false for an empty or never set
	 * account.
	 */
	public static boolean lookupKeyword(String accout) {
		if (TextUtils.isEmpty(accout)) {
			return false;
		}

		boolean flag = false;
		if (callFlags.containsKey(accout)) {
			flag = callFlags.get(accout);
		}

		return flag;
	}

	/**
	 * last seen refresh interface
	 *
	 * @param loginEntry
	 * @param profile
	 * @param timestamp
	 */
	void updateLastSeen(LoginEntry loginEntry, LastSeenEntry profile, long timestamp, String peer) {
		// A null profile clears the subtitle and stops. Online shows the online text, with the
		// network type appended only for wifi (shown as WiFi), 4G, 3G or 2G, so "5G" shows the
		// text alone. Offline shows the two texts from buildLastSeenText, only when both are
		// non-empty and differ from the current subtitle. Then the peer time zone is applied.
		if (DebugFlags.enabled) {
			FileLogger.info("updateLastSeen:" + profile);
		}

		// early check for sanity
		if (activity == null || activity.isFinishing() ||
				activity.mTitleBar == null) {
			return;
		}

		YCTitleBar titleBar = activity.mTitleBar;
		if (profile == null) {
			titleBar.setSubtitle(null);
			return;
		} else if (profile.online) {
			String subTitle = activity.getString(R.string.a60);
			if ("wifi".equals(profile.networkType) || "4G".equals(profile.networkType) ||
					"3G".equals(profile.networkType) || "2G".equals(profile.networkType)) {
				subTitle += " - " + ("wifi".equals(profile.networkType) ? "WiFi" : profile.networkType);
			}
			titleBar.setAnimatedSubtitle(subTitle, false);
		} else {
			String[] lastSeenText = buildLastSeenText(loginEntry, profile, timestamp, activity);
			CharSequence currentSubtitle = titleBar.getSubtitle();
			if (!TextUtils.isEmpty(lastSeenText[0]) &&
					!lastSeenText[0].equals(currentSubtitle) &&
					!TextUtils.isEmpty(lastSeenText[1]) &&
					!lastSeenText[1].equals(currentSubtitle)) {
				titleBar.setTitles(lastSeenText[0], lastSeenText[1]);
			}
		}

		// try apply the timezone changes
		ViewGroup rootLayout = activity.mRootLayout;
		// A time-zone switch of "1" hides a bar already inflated and stops its clock; a zone is
		// otherwise used only when it starts with a sign and has at least three characters, such
		// as "+08:00", which becomes the zone id "GMT+08:00".
		if (localTimeView != null && "1".equals(profile.tzSwitch)) {
			// a hidden zone comes without an offset: the bar shown goes, and its clock stops
			localTimeView.setVisibility(View.GONE);
			timeBarContent.removeCallbacks(clockTask);
		} else if (rootLayout != null &&
				!TextUtils.isEmpty(profile.timezone) &&
				(profile.timezone.startsWith("+") || profile.timezone.startsWith("-")) &&
				profile.timezone.length() >= 3) {
			if (localTimeView == null) {
				// find the local time view stub
				ViewStub stubView = (ViewStub) rootLayout.findViewById(R.id.sm);
				if (stubView == null) {
					return;
				}

				// inflate the local time view
				localTimeView = (ViewGroup) stubView.inflate().
						findViewById(R.id.a7s);
			}

			if (profile.tzSwitch.equals("1")) {
				localTimeView.setVisibility(View.GONE);
			} else {
				localTimeView.setVisibility(View.VISIBLE);
			}

			timeZone = TimeZone.getTimeZone("GMT" + profile.timezone);
			// The format follows the device's 24-hour setting but always uses US symbols, and the
			// peer's zone, not the device's.
			if (DateFormat.is24HourFormat(activity)) {
				timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
			} else {
				timeFormat = new SimpleDateFormat("h:mm aa", Locale.US);
			}
			timeFormat.setTimeZone(timeZone);

			timeBarContent = (ViewGroup) localTimeView.findViewById(R.id.a7o);
			updateClock();

			// attach on-click listener for toggle
			localTimeView.setOnClickListener(new View.OnClickListener() {

				// Clicks within 500 ms of the previous one are ignored, so a double tap does not
				// start two slides.
				long lastClickTime = 0;// 上一次点击的时间
				@Override
				public void onClick(View v) {
					if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
						return;
					}
					lastClickTime = SystemClock.elapsedRealtime();
					if (timeBarHidden) {
						timeBarContent.post(hideTimeBarTask);
					} else {
						showTimeBar();
					}
					Analytics.logEventWithParam(AppContext.getContext(),
							"message", "message_ui_actions", "local_time");
				}
			});

			// slide the time bar out after a while
			timeBarContent.postDelayed(hideTimeBarTask, 10000);
		}
	}

	/**
	 * 处理lastseen逻辑
	 * <p>
	 * 如果上次在线时间晚于当前时间或不大于0，返回空的结果
	 * <p>
	 * 同一天、一天以内、七天以内、同一年以及更早的时间分别使用不同的格式
	 *
	 * @param loginEntry   provides the server time
	 * @param lastSeen     当前对话上次在线时间
	 * @param messageTime  最后一条消息时间
	 * @param activity     ConversationActivity
	 * @return 上次在线时间的两种文本
	 */
	private String[] buildLastSeenText(LoginEntry loginEntry,
									   LastSeenEntry lastSeen, long messageTime, Context activity) {
		// Uses the login entry's server time as now unless it is missing or the debug flag is on.
		// A last-seen time in the future or not positive returns both slots null, which
		// updateLastSeen treats as nothing to show. The third argument is not read.
		String[] parts = new String[2];
		// 以服务器时间为准
		long now = (loginEntry != null && loginEntry.getServerTime() > 0 && !DebugFlags.enabled ?
				loginEntry.getServerTime() : System.currentTimeMillis());
		// 判断是否是以后的时间
		long lastSeenTime = lastSeen.lastSeenTime;

		if (lastSeenTime > now || lastSeenTime <= 0) {
			if (DebugFlags.enabled) {
				FileLogger.info("Illegal last seen time : " + lastSeen.lastSeenTime + " ,current time : " + now);
			}
			return parts;
		}

		if (DateTimeUtils.isSameDay(lastSeenTime, now)) {
			parts[0] = DateTimeUtils.formatChatTime(lastSeenTime);
			parts[1] = activity.getString(R.string.a5y, parts[0]);
		} else {
			int difference = DateTimeUtils.daysBetween(lastSeenTime, now);
			String cachedText = null;

			// Whole days between the two times choose the format: at most 1, at most 7, the same
			// year, or an earlier year; each second text wraps the first in a resource string.
			if (difference <= 1) {
				cachedText = activity.getString(R.string.a61,
						DateTimeUtils.formatChatTime(lastSeenTime));
				parts[0] = cachedText;
				parts[1] = activity.getString(R.string.a5u, cachedText);
			} else if (difference <= 7) {
				// 七天以内
				cachedText = activity.getString(R.string.a5z,
						DateTimeUtils.getMonthName(this.activity, lastSeenTime)
								+ " " + DateTimeUtils.formatDayOfMonth(lastSeenTime),
						DateTimeUtils.formatChatTime(lastSeenTime));
				parts[0] = cachedText;
				parts[1] = activity.getString(R.string.a5u, cachedText);
			} else {
				if (DateTimeUtils.isSameYear(lastSeenTime, now)) {
					cachedText = DateTimeUtils.getMonthName(this.activity, lastSeenTime) +
							" " + DateTimeUtils.formatDayOfMonth(lastSeenTime);
					parts[0] = cachedText;
					parts[1] = activity.getString(R.string.a5u, cachedText);
				} else {
					cachedText = DateTimeUtils.getMonthName(this.activity, lastSeenTime) +
							" " + DateTimeUtils.formatDayAndYear(lastSeenTime);
					parts[0] = cachedText;
					parts[1] = activity.getString(R.string.a5u, cachedText);
				}
			}
		}
		return parts;
	}

	// slide the time bar back in
	void showTimeBar() {
		// Reverses the hide slide, moving the right margin from minus the width back to 0, and on
		// the last frame re-arms the hide task for ten seconds later.
		if (timeBarAnimating || timeBarContent == null || timeBarHidden) {
			return;
		}

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				super.applyTransformation(interpolatedTime, t);
				if (interpolatedTime >= 1) {
					timeBarAnimating = false;
					timeBarContent.removeCallbacks(hideTimeBarTask);
					timeBarContent.postDelayed(hideTimeBarTask, 10000);
				}
				if (timeBarWidth == null) {
					timeBarWidth = timeBarContent.getWidth();
				}
				ViewGroup.MarginLayoutParams params =
						(ViewGroup.MarginLayoutParams) timeBarContent.getLayoutParams();
				// With width 200, a quarter of the way through the margin is -150.
				params.rightMargin = 0 - (int) (timeBarWidth * (1 - interpolatedTime));
				timeBarContent.setLayoutParams(params);
			}
		};

		animation.setDuration(500);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		timeBarContent.clearAnimation();
		timeBarContent.startAnimation(animation);

		timeBarAnimating = true;
		timeBarHidden = true;
	}

	/**
	 * Posted on timeBarContent by updateClock to redraw the clock each minute; destroy removes it.
	 */
	Runnable clockTask = new Runnable() {
		@Override
		public void run() {
			updateClock();
		}
	};

	ViewGroup localTimeView;
	TimeZone timeZone;
	SimpleDateFormat timeFormat;

	/**
	 * Writes the current time in the peer's zone into the date text view and styles the bar by the
	 * peer's hour, also setting the static midnight mode. It then schedules itself for the next
	 * whole minute.
	 */
	private void updateClock() {
		// bail out if abnormal
		if (activity == null || activity.isFinishing() || timeFormat == null ||
				timeZone == null || localTimeView == null) {
			return;
		}

		TextView clockTimeText = (TextView) localTimeView.findViewById(R.id.a7q);
		TextView clockDateText = (TextView) localTimeView.findViewById(R.id.a7r);
		ImageView clockIcon = (ImageView) localTimeView.findViewById(R.id.a7p);

		// update clock time to the current time
		clockDateText.setText(timeFormat.format(new Date(System.currentTimeMillis())).toUpperCase());

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(timeZone);

		int hour24hrs = calendar.get(Calendar.HOUR_OF_DAY);
		// Hours 7 to 18 use the day style, 0 to 4 the dimmed midnight style at half opacity, and
		// 5, 6 and 19 to 23 the third style; a peer hour of 3 sets midnight mode.
		if (hour24hrs >= 7 && hour24hrs < 19) {
			setMidnightMode(false);
			clockIcon.setImageResource(R.drawable.ad3); // day icon
			localTimeView.setBackgroundResource(R.drawable.c6);
			localTimeView.setAlpha(1f);
			clockTimeText.setTextColor(activity.getResources().getColor(R.color.fg));
			clockDateText.setTextColor(activity.getResources().getColor(R.color.fg));

		} else if ((hour24hrs >= 0 && hour24hrs < 5) || hour24hrs == 24) {
			setMidnightMode(true);
			clockIcon.setImageResource(R.drawable.add);
			localTimeView.setBackgroundResource(R.drawable.c7);
			localTimeView.setAlpha(0.5f);
			clockTimeText.setTextColor(activity.getResources().getColor(R.color.gt));
			clockDateText.setTextColor(activity.getResources().getColor(R.color.gt));
		} else {
			setMidnightMode(false);
			clockIcon.setImageResource(R.drawable.ad4);
			localTimeView.setBackgroundResource(R.drawable.c6);
			localTimeView.setAlpha(1f);
			clockTimeText.setTextColor(activity.getResources().getColor(R.color.fg));
			clockDateText.setTextColor(activity.getResources().getColor(R.color.fg));
		}

		// schedule next update
		long now = calendar.getTimeInMillis();
		calendar.add(Calendar.MINUTE, 1);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long next = calendar.getTimeInMillis();

		timeBarContent.postDelayed(clockTask, next - now);
	}


	/**
	 * Collects sender ids from contact results and, when run on the main thread, rebinds the
	 * visible rows whose sender is among them, then clears the set. With the activity gone it
	 * unregisters the contact listener on a worker thread instead.
	 */
	class VisibleRefresher implements Runnable {
		public final HashSet<String> pendingSenders;

		VisibleRefresher() {
			this.pendingSenders = new HashSet<>();
		}

		@Override
		public void run() {

			if (activity == null || activity.isFinishing()) {
				ThreadDispatcher.execute(new Runnable() {
					public void run() {
						if (groupManager != null) {
							groupManager.unregisterListener(ConversationAdapter.this);
						}
					}
				});
				return;
			}

			ConversationListLayoutManager layoutManager =
					activity == null ? null : activity.mLayoutManager;
			if (layoutManager != null) {
				int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
				int lastVisiblePostion = layoutManager.findLastVisibleItemPosition();

				if (firstVisiblePosition >= 0 && lastVisiblePostion < messageList.size()) {
					for (int i = firstVisiblePosition; i < messageList.size() && i <= lastVisiblePostion; i++) {
						MessageEntry entry = messageList.get(i);
						if (entry != null) {
							boolean shouldNotify;
							synchronized (pendingSenders) {
								shouldNotify = pendingSenders.contains(entry.senderHid);
							}

							// trigger onBind() for item
							if (shouldNotify) {
								notifyItemChanged(i);
							}
						}
					}
				}
			}

			synchronized (pendingSenders) {
				pendingSenders.clear();
			}
		}
	}

	/**
	 * One instance per adapter, so all results posted within the delay share a single pending run.
	 */
	VisibleRefresher visibleRefresher = new VisibleRefresher();

	/**
	 * Only channel 32 is handled. A sender counts when it is this conversation's id or, in a
	 * group, a member of it; each match restarts a 350 ms delay, so a burst of results leads to
	 * one refresh.
	 */
	@Override
	public void onResult(int channel, int result, String[] senders) {
		if (senders == null || senders.length == 0) {
			return;
		}

		if (channel == 32) {
			for (String sender : senders) {
				if (!TextUtils.isEmpty(sender) &&
						((isGroup && groupManager != null &&
								groupManager.isGroupMember(conversationId, sender)) ||
								sender.equals(conversationId))) {
					synchronized (visibleRefresher.pendingSenders) {
						visibleRefresher.pendingSenders.add(sender);
					}
					ThreadDispatcher.getMainHandler().removeCallbacks(visibleRefresher);
					ThreadDispatcher.getMainHandler().postDelayed(visibleRefresher, 350);
				}
			}
		}
	}

	/**
	 * Logs the uuid of every loaded entry in list order, skipping empty slots.
	 */
	public void printMessageUuids(){
		FileLogger.debug("printUUIDForDebug begin");
		MessageEntry entry;
		for(int i=0; i < messageList.size(); i++){
			entry = messageList.get(i);
			if(entry == null){
				continue;
			}
			FileLogger.debug("printUUIDForDebug: "+ entry.uuid);
		}
		FileLogger.debug("printUUIDForDebug end");
	}

	// 将数据存入到SharedPreferences中去
	public static void recordMidnightCall(Context context, String account, boolean isMidnightCall) {
		// Needs the static selfContact to pick the preference file; without it nothing is saved.
		if(selfContact == null){
			return;
		}
		saveMidnightCall(context, selfContact.account, account, isMidnightCall);
	}

	// 在shareprefrences里存入midnight的信息，包含midnight的状态以及当前的时间
	public static void saveMidnightCall(Context context, String selfAccount,
							   String account, boolean isMidnightCall) {
		// One preference file per own account, with keys suffixed by the peer account; the flag is
		// stored with the current time and written synchronously with commit.
		SharedPreferences sp = context.getSharedPreferences("midnightSetting" + selfAccount, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("midnightHasCall" + account, isMidnightCall);
		editor.putLong("midnightCallTime" + account, System.currentTimeMillis());
		editor.commit();
	}

	// 返回是否是midnight通话状态 state
	private static boolean hasMidnightCall(Context context, String selfAccount, String account) {
		// A peer that was never recorded reads as false.
		SharedPreferences sp = context.getSharedPreferences("midnightSetting" + selfAccount, Context.MODE_PRIVATE);
		return sp.getBoolean("midnightHasCall" + account, false);
	}

	// 读取midnight通话时间
	private static long getMidnightCallTime(Context context, String selfAccount, String account) {
		SharedPreferences sp = context.getSharedPreferences("midnightSetting" + selfAccount, Context.MODE_PRIVATE);
		return sp.getLong("midnightCallTime" + account, 0);
	}

	// 判断midnight通话时间和给定时间是否为同一天
	private static boolean isSameDay(Context context,
									 String selfAccount, String account, long time2) {
		// Compares calendar dates in the device's default zone; with no recorded time the stored
		// value 0 is compared as that instant's date.
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTime(new Date(time2));
		int year1 = calendar1.get(Calendar.YEAR);
		int month1 = calendar1.get(Calendar.MONTH);
		int day1 = calendar1.get(Calendar.DATE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(getMidnightCallTime(context, selfAccount, account)));
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		return (year == year1) && (month == month1) && (day == day1);
	}

	// 判断是否应该显示midnight的状态
	public static boolean shouldShowMidnightCall(Context context, String account) {
		// Returns false when no self contact is known, otherwise the result of needsMidnightCall.
		if(selfContact == null){
			return false;
		} else {
			return needsMidnightCall(context, selfContact.account, account);
		}

	}

	// 没有记录midnight通话，或记录不是今天的时候返回true
	public static boolean needsMidnightCall(Context context, String selfAccount,
											String saveAccount) {
		// Recorded yesterday gives true; recorded today as true gives false; recorded today as
		// false gives true.
		return !hasMidnightCall(context, selfAccount, saveAccount)
				|| !isSameDay(context, selfAccount, saveAccount, System.currentTimeMillis());
	}

	// clear 这个account的midnight状态
	public static void clearMidnightCall(Context context, String account) {
		// Without a self contact nothing is removed.
		if(selfContact == null){
			return;
		} else {
			removeMidnightCall(context, selfContact.account, account);
		}

	}

	// 将midnight的状态信息从SharedPreferences中删除掉
	private static void removeMidnightCall(Context context, String selfAccount, String account) {
		SharedPreferences sp = context.getSharedPreferences("midnightSetting" + selfAccount, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove("midnightHasCall" + account);
		editor.remove("midnightCallTime" + account);
		editor.commit();
	}

	/**
	 * 拉取群成员并刷新群信息
	 *
	 * @param groupId
	 */
	private void fetchGroupMembers(final String groupId) {
		// Runs on a worker thread and needs a logged-in entry and the group in the contact list.
		// Members are replaced only when the fetch returns a non-negative version and a non-empty
		// list; the group is refreshed from the server even when the fetch throws.
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				if (activity == null || activity.isFinishing()) {
					return;
				}

				UserProfileManager accountManager = UserDataManager.getAccountManager();
				LoginEntry loginEntry = accountManager.getLoginEntry();
				if (loginEntry == null || !loginEntry.isLoggedIn()) {
					return;
				}
				ContactManager contactManager = UserDataManager.getContactManager();
				if (contactManager == null || !contactManager.isInGroupsList(groupId)) {
					return;
				}

				LinkedList<String> members = new LinkedList<>();
				try {
					int version = GroupApi.fetchGroupMemberVersion(loginEntry,
							groupId, members);
					if (version >= 0 && !members.isEmpty()) {
						contactManager.replaceGroupMembers(groupId, members);
					}
				} catch (ApiException e) {
					e.printStackTrace();
				}

				contactManager.refreshGroupFromServer(groupId);
			}
		});
	}

	/**
	 * On its own thread, stores the fetched nick names as the group contact's remarkMap, saves it,
	 * and redraws all rows on the main thread; a missing manager, login or contact ends it
	 * quietly.
	 */
	private void fetchNickNames(final String groupId) {
		PriorityThread fetcher = new PriorityThread(new Runnable() {
			@Override
			public void run() {
				UserProfileManager accountManager = UserDataManager.getAccountManager();
				if (accountManager == null) {
					return;
				}
				LoginEntry loginEntry = accountManager.getLoginEntry();
				if (loginEntry == null) {
					return;
				}
				ContactManager contactManager = UserDataManager.getContactManager();
				if (contactManager == null) {
					return;
				}

				if (!contactManager.isInGroupsList(groupId)) {
					return;
				}

				try {
					HashMap<String, String> nickNameArray =
							GroupApi.fetchNickNames(loginEntry, groupId);
					if (nickNameArray != null) {
						ContactEntry conval = contactManager.getContact(groupId);
						if (conval == null) {
							return;
						}

						conval.remarkMap = nickNameArray;
						contactManager.saveContact(conval);

						ThreadDispatcher.postToMain(new Runnable() {
							@Override
							public void run() {
								if (activity == null || activity.isFinishing()) {
									return;
								}
								notifyDataSetChanged();
							}
						});
					}
				} catch (ApiException e) {
					if (DebugFlags.enabled) {
						FileLogger.infoWithThrowable("fetch nick names error", e);
					}
				}
			}
		});
		fetcher.start();
	}

	/**
	 * Skipped without a connection or on 2G. Each call starts a new thread that fetches the
	 * profile, keeps it in lastSeen, reads the peer's online time from the chat store and hands
	 * both to updateLastSeen on the main thread.
	 */
	private void fetchLastSeen(final String hid) {
		if (!NetworkMonitor.isConnected() || NetworkMonitor.is2G()) {
			return;
		}

		PriorityThread fetcher = new PriorityThread(new Runnable() {
			@Override
			public void run() {
				UserProfileManager accountManager = UserDataManager.getAccountManager();
				final LoginEntry loginEntry = (accountManager == null ? null : accountManager.getLoginEntry());
				if (loginEntry == null) {
					return;
				}

				final LastSeenEntry profile = LastSeenFetcher.fetchLastSeen(hid, true);
				if (profile != null) {
					lastSeen = profile;

					if (lastSeenStore == null) {
						lastSeenStore = UserDataManager.getChatManager();
					}
					final long peerMessageTime = (lastSeenStore != null ?
							lastSeenStore.getPeerOnlineTime(hid) : 0);
					ThreadDispatcher.postToMain(new Runnable() {
						@Override
						public void run() {
							if (activity == null || activity.isFinishing()) {
								return;
							}

							updateLastSeen(loginEntry, profile, peerMessageTime, hid);
						}
					});
				}
			}
		});
		fetcher.start();
	}

	/**
	 * Records the message time and redraws last seen only once a profile has been fetched; a
	 * missing login entry is fetched first on its own thread, and the redraw waits for it.
	 */
	private void updateLastSeenFor(final MessageEntry entry) {
		lastMessageTime = entry.timestamp;
		if (lastSeen != null) {
			if (loginEntry == null) {
				PriorityThread loginEntryFetcher = new PriorityThread(new Runnable() {
					@Override
					public void run() {
						UserProfileManager userProfileManager =
								UserDataManager.getAccountManager();
						loginEntry = (userProfileManager == null ?
								null : userProfileManager.getLoginEntry());
						if (loginEntry == null) {
							return;
						}

						ThreadDispatcher.postToMain(new Runnable() {
							@Override
							public void run() {
								if (activity == null || activity.isFinishing()) {
									return;
								}

								updateLastSeen(loginEntry, lastSeen, lastMessageTime, entry.senderId);
							}
						});
					}
				});
				loginEntryFetcher.start();
			} else {
				ThreadDispatcher.postToMain(new Runnable() {
					@Override
					public void run() {
						if (activity == null || activity.isFinishing()) {
							return;
						}

						updateLastSeen(loginEntry, lastSeen, lastMessageTime, entry.senderId);
					}
				});
			}
		}
	}
}
