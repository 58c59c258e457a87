/*
 * Base adapter for a list of account names in one group, selected by key, with a letter index for
 * fast scrolling. The names, section letters and section start positions come from the repository
 * together. loadSections reads them on the calling thread in the constructor. notifyDataSetChanged
 * and notifyDataSetInvalidated reload them on a worker thread and swap all three in on the main
 * thread before notifying. Subclasses supply the row views, may override the empty scroll, click
 * and data hooks, and can call superNotifyDataSetChanged to refresh without a reload.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.Arrays;
import java.util.List;

public abstract class IndexedListAdapter extends BaseAdapter implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, SectionIndexer {

	protected final ContactStore repository;

	protected final Context context;

	/**
	 * Selects the group whose accounts and letter counts are loaded.
	 */
	protected String key;

	protected String[] names;

	/**
	 * Parallel lists: the letter of each section and the position of its first row, both derived
	 * from the same counts array.
	 */
	protected List<Character> sectionLetters;

	protected List<Integer> sectionPositions;

	protected LayoutInflater inflater;

	protected boolean ready = false;

	public IndexedListAdapter(ContactStore repository, Activity activity,
			String key) {
		this.repository = repository;
		this.key = key;
		context = activity;
		inflater = activity.getLayoutInflater();
		loadSections();
	}

	protected void loadSections() {
		// Runs synchronously, so construction waits on the repository reads.
		names = repository.getGroupAccounts(key);
		int[] counts = repository.getGroupLetterCounts(key);
		sectionLetters = repository.getLetterSections(counts);
		sectionPositions = repository.getLetterOffsets(counts);
	}

	@Override
	public int getCount() {
		return (names != null) ? names.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	/**
	 * Notifies observers without reloading, unlike the overridden notifyDataSetChanged.
	 */
	protected void superNotifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		ThreadHelper.execute(new Runnable() {
			@Override
			public void run() {
				final String[] names = repository.getGroupAccounts(key);
				int[] counts = repository.getGroupLetterCounts(key);
				final List<Character> sectionLetters = repository
						.getLetterSections(counts);
				final List<Integer> sectionPositions = repository
						.getLetterOffsets(counts);
				ThreadHelper.postToMain(new Runnable() {
					@Override
					public void run() {
						IndexedListAdapter.this.names = names;
						IndexedListAdapter.this.sectionLetters = sectionLetters;
						IndexedListAdapter.this.sectionPositions = sectionPositions;
						superNotifyDataSetChanged();
						int dataCount = (names != null) ? names.length : 0;
						onDataLoaded(dataCount);
					}
				});
			}
		});
	}

	protected void superNotifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
	}

	@Override
	public void notifyDataSetInvalidated() {
		ThreadHelper.execute(new Runnable() {
			@Override
			public void run() {
				final String[] names = repository.getGroupAccounts(key);
				int[] counts = repository.getGroupLetterCounts(key);
				final List<Character> sectionLetters = repository
						.getLetterSections(counts);
				final List<Integer> sectionPositions = repository
						.getLetterOffsets(counts);
				ThreadHelper.postToMain(new Runnable() {
					@Override
					public void run() {
						IndexedListAdapter.this.names = names;
						IndexedListAdapter.this.sectionLetters = sectionLetters;
						IndexedListAdapter.this.sectionPositions = sectionPositions;
						superNotifyDataSetInvalidated();
						int dataCount = (names != null) ? names.length : 0;
						onDataInvalidated(dataCount);
					}
				});
			}
		});
	}

	/**
	 * Hooks for subclasses, called on the main thread after each reload; empty by default.
	 */
	protected void onDataLoaded(int count) {
	}

	protected void onDataInvalidated(int count) {
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public Character[] getSectionLetters() {
		if (sectionPositions == null) {
			return new Character[0];
		}
		return sectionLetters.toArray(new Character[sectionLetters.size()]);
	}

	/**
	 * Returns the first row of the section, or -1 when no sections are loaded or the index is out
	 * of range.
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {
		if (sectionLetters == null) {
			return -1;
		}
		if ((sectionIndex >= 0) && (sectionIndex < sectionLetters.size())) {
			return sectionPositions.get(sectionIndex);
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		if ((position < 0) || (position >= getCount())) {
			return -1;
		}
		Integer[] positions = sectionPositions
				.toArray(new Integer[sectionPositions.size()]);
		int index = Arrays.binarySearch(positions, position);
		return (index < 0) ? ((-index) - 2) : index;
	}

	@Override
	public Object[] getSections() {
		return getSectionLetters();
	}

}
