/*
 * Feeds the topic list: position 0 is a header row and each later position shows one topic.
 * Construction starts two loads, the cached page from TbhManager on a worker thread and the first
 * network page through loadTopics. Fetches run on a new thread and their results are applied on
 * the main thread, where the list is replaced, saved back through TbhManager and its read flags
 * refreshed in the background. The loading flag keeps one network load at a time, and the last
 * topic's answerId is the cursor for the next page.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.TBHTopicEntry;
import com.dalveno.library.entry.TBHTopicsEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * topic list adapter
 */
public class TopicListAdapter extends RecyclerView.Adapter {

	private Activity activity;
	private TopicHomeFragment fragment;
	private LayoutInflater inflater;

	private List<TBHTopicEntry> topics = new ArrayList<>();
	/**
	 * Last page response; its offset decides when paging has reached the end, and saveTopics
	 * stores its offset and total.
	 */
	private TBHTopicsEntry topicsPage;
	private TbhManager topicManager;
	private TBHTopicEntry lastTopic;
	private boolean loading;
	private boolean reportedShown = false;

	public TopicListAdapter(Activity activity, TopicHomeFragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
		this.inflater = LayoutInflater.from(activity);

		loadInitialTopics();

		loadTopics(false);
	}

	public void loadTopics(final boolean pagingMode) {
		// fully loaded
		if (pagingMode && topicsPage != null && topics != null && topicsPage.offset <= topics.size()) {
			// Example: a page offset of 40 with 40 topics loaded stops paging; with 20 loaded it
			// continues.
			return;
		}

		if (loading)
			return;
		// Set on the calling thread and cleared either on the worker when paging has no cursor or
		// on the main thread once results arrive.
		loading = true;

		(new PriorityThread(new Runnable() {
			@Override
			public void run() {
				// A refresh shows the spinner only over existing rows; an empty list is left to
				// the empty or content views.
				if (!pagingMode) {
					loading = true;

					ThreadDispatcher.postToMain(new Runnable() {
						@Override
						public void run() {
							if (!ActivityState.isFragmentAlive(fragment))
								return;

							if (topics != null && topics.size()>0) {
								fragment.startRefreshing();
							}
						}
					});
				}

				String offsetId = "";

				if (lastTopic != null && pagingMode) {
					offsetId = lastTopic.answerId;
				}

				// The first page uses an empty offsetId; paging without a cursor ends here with
				// nothing fetched.
				if (pagingMode && TextUtils.isEmpty(offsetId)) {
					loading = false;
					return;
				}

				final List<TBHTopicEntry> list = fetchTopics(offsetId);
				ThreadDispatcher.postToMain(new Runnable() {
					@Override
					public void run() {
						if (!ActivityState.isFragmentAlive(fragment))
							return;

						// A null or empty fetch leaves the current rows; paging builds a new
						// combined list rather than appending to the current one.
						if (list != null && list.size()>0) {
							if (pagingMode) {
								List<TBHTopicEntry> newList = new ArrayList<>();
								newList.addAll(topics);
								newList.addAll(list);
								topics = newList;
							} else {
								topics = list;
							}

							notifyDataSetChanged();

							saveTopics();

							lastTopic = topics.get(topics.size()-1);

							fragment.showContent();

							List<TBHTopicEntry> dstList = new ArrayList<>();
							dstList.addAll(topics);
							refreshLikeStatus(dstList);
						}

						loading = false;
						fragment.stopRefreshing();

						// Only a refresh can show the empty view; a refresh with rows scrolls to
						// the top, and paging does neither.
						boolean shouldShowEmpty = false;

						if (!pagingMode) {
							if (topics == null || topics.size() <= 0) {
								shouldShowEmpty = true;
							} else if (topics != null && topics.size() > 0){
								shouldShowEmpty = false;
								fragment.scrollToTop();
							}
						}

						if (shouldShowEmpty) {
							fragment.showEmpty();
						}

						if (!reportedShown) {
							reportedShown = true;
							if (topics == null || topics.size() <= 0) {
								Analytics.logNetworkEventWithParam(
									"tbh", "home_empty_show", "1");
							} else {
								Analytics.logNetworkEventWithParam(
									"tbh", "home_top_show", "1");
							}
						}
					}
				});
			}
		})).start();
	}

	public TopicViewHolder newTopicHolder(ViewGroup parent, int viewType) {
		return TopicViewHolder.createHolder(activity, fragment, this, parent, viewType, inflater);
	}

	@Override
	public int getItemCount() {
		if (topics == null){
			return 0;
		} else {
			// One extra row for the header, so an empty list still has one row; only a null list
			// gives zero.
			return 1 + topics.size();
		}
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder v, int i) {
		bindHolder((TopicViewHolder) v, i);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return newTopicHolder(viewGroup, i);
	}

	public void bindHolder(TopicViewHolder holder, int index) {
		TBHTopicEntry entry = null;
		if (index == 0) {
			entry = null;
		} else {
			if (topics == null) {
				return;
			}

			entry = topics.get(index-1);
		}

		holder.holder.bindData(entry, index);
	}

	public void release() {
		activity = null;
		fragment = null;
	}

	/**
	 * Blocks on the network, so it must run off the main thread. Returns null without an account
	 * or login entry, or on an API error, where a statusNo of -1 also shows a short snackbar. Asks
	 * for 20 topics after offsetId and keeps the whole response in topicsPage.
	 */
	private List<TBHTopicEntry> fetchTopics(String offsetId) {
		ThreadUtils.ensureNonUiThread();
		UserProfileManager accountManager = UserDataManager.getAccountManager();
		if (accountManager == null) {
			if (DebugFlags.enabled) {
				FileLogger.info("[TBH_J] get userdata failed");
			}
			return null;
		}

		LoginEntry loginEntry = accountManager.getLoginEntry();
		if (loginEntry == null) {
			if (DebugFlags.enabled) {
				FileLogger.info("[TBH_J] loginEntry is null");
			}
			return null;
		}

		List<TBHTopicEntry> page = null;

		try {
			topicsPage = TbhApiClient.getTopicAnswers(loginEntry, 20, offsetId);
			if (topicsPage != null) {
				page = topicsPage.topics;
			}
		} catch (ApiException e) {
			if (DebugFlags.enabled) {
				FileLogger.info("[TBH_J] loadCoinsFromServer");
			}

			if (e.statusNo == -1) {
				SnackbarUtils.showSnackbar(activity, R.string.o3, -1);
			}
		}
		return page;
	}

	private void loadInitialTopics() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				if (topicManager == null) {
					topicManager = UserDataManager.getTbhManager();
				}

				if (topicManager == null) {
					return;
				}

				final TBHTopicsEntry cachedPage = topicManager.getMainTopics();

				ThreadDispatcher.postToMain(new Runnable() {
					@Override
					public void run() {
						if (!ActivityState.isFragmentAlive(fragment))
							return;

						// A list already filled from the network is kept.
						if (topics != null && topics.size()>0)
							return;

						// A page already set by a network fetch keeps priority over the cached
						// one.
						if (topicsPage == null)
							topicsPage = cachedPage;

						List<TBHTopicEntry> list = new ArrayList<>();

						if (cachedPage != null) {
							if (cachedPage.topics != null && cachedPage.topics.size()>0) {
								list.addAll(cachedPage.topics);

								topics = list;

								notifyDataSetChanged();

								lastTopic = topics.get(topics.size()-1);
							}
						}

						if (topics != null && topics.size()>0) {
							if (loading) {
								fragment.startRefreshing();
							}

							fragment.showContent();
						}

						refreshLikeStatus(list);
					}
				});
			}
		});
	}

	private void saveTopics() {
		if (topics == null || topics.size() <= 0) {
			return;
		}
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				if (topicManager == null) {
					topicManager = UserDataManager.getTbhManager();
				}

				if (topicManager == null) {
					return;
				}

				TBHTopicsEntry entry = new TBHTopicsEntry();
				entry.topics = topics;

				if (topicsPage != null) {
					entry.offset = topicsPage.offset;
					entry.total = topicsPage.total;
				}

				topicManager.setMainTopics(entry);
			}
		});
	}

	/**
	 * Sets each entry's flagged from TbhManager by answerId on a worker thread; no change is
	 * signalled, so rows pick up the flags on their next bind.
	 */
	private void refreshLikeStatus(final List<TBHTopicEntry> list) {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				if (topicManager == null) {
					topicManager = UserDataManager.getTbhManager();
				}

				if (topicManager == null) {
					return;
				}

				if (list.size()>0) {
					for (TBHTopicEntry tE : list) {
						tE.flagged = topicManager.isListEntered(tE.answerId);
					}
				}
			}
		});
	}

	/**
	 * mark as read
	 */
	public void markAsRead(int curIndex) {
		if (topics == null || curIndex < 1
			|| curIndex > getItemCount()) {
			return;
		}

		// curIndex is an adapter position, so position 1 flags topics[0].
		int subIndex = curIndex-1;
		TBHTopicEntry entry = topics.get(subIndex);
		entry.flagged = true;
	}
}
