/*
 * Hosts a horizontal pager of image and video messages around one starting message, and grows the
 * list in both directions as the user nears either end. onCreateView seeds the list with the entry
 * from the arguments and queues both page loaders. Each loader walks the store one message at a
 * time on an IO thread. Back on the main thread, it merges its results into entries, pushes a copy
 * to PreviewPagerAdapter and re-sets the adapter at currentEntry's new index. While the fragment
 * is resumed, the requested orientation follows the system auto-rotate setting; otherwise it is
 * forced to portrait.
 */
package ai.evroza.videochat;

import android.support.v4.app.FragmentManager;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.cmp.YcViewPager;
import com.dalveno.library.entry.MessageEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class MessagePreviewFragment extends AbstractConversationFragment
									implements ViewPager.OnPageChangeListener, View.OnClickListener  {
	/**
	 * Argument key whose value is only checked for presence; without it, onCreateView closes the
	 * preview and returns null.
	 */
	public static String uuidKey = "UUID";
    
    private static int maxCachedPages = 1000;
    
    private static int maxPreloadPages = 1000;
    
    /**
     * 20 when DebugFlags.enabled is set, otherwise 60. Used for the initial loads and for every
     * edge-triggered load.
     */
    public static final int previousLoadCount = DebugFlags.enabled ? 20 : 60;
	public static final int nextLoadCount = DebugFlags.enabled ? 20 : 60;
    
	private String account;
	
	YcViewPager viewPager;
	
	/**
	 * The selected message. Its index is looked up again after every list change, and it decides
	 * video auto-play and which page getItemPosition keeps.
	 */
	MessageEntry currentEntry;
	
	PreviewPagerAdapter pagerAdapter;
	
	/**
	 * Pager order: previous-loader results are inserted at index 0, and next-loader results are
	 * appended.
	 */
	private final List<MessageEntry> entries = new ArrayList<MessageEntry>();

	MessageStore messageManager = null;
	
	boolean currentIsVideo = false;

	//the current tab position
	private int currentPosition = 0;
	
	/**
	 * Each loader is one reusable Runnable. Its loading flag rejects a second run while one is
	 * pending, and done stops all further runs once the store returns no more messages.
	 */
	PreviousPageLoader previousLoader = new PreviousPageLoader();
	NextPageLoader nextLoader = new NextPageLoader();

	private boolean autoRotate = false;

	/**
	 * True only between onResume and onPause, so rotationObserver reacts only while the preview is
	 * in front.
	 */
	private boolean visible = false;

	private Fragment currentFragment;

	private ContentObserver rotationObserver =  new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if(visible) {
				updateOrientation();
			}
		}
	};

	/**
	 * ACCELEROMETER_ROTATION defaults to 0 when unset. Only the value 1 selects sensor
	 * orientation; anything else forces portrait.
	 */
	private void updateOrientation() {
		autoRotate = Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;

		if(autoRotate) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registration is paired with the unregister call in onDestroy.
		activity.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
				false, rotationObserver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.getContentResolver().unregisterContentObserver(rotationObserver);
	}

	@Override
	public void onResume() {
		visible = true;
		updateOrientation();
		super.onResume();
	}

	@Override
	public void onPause() {
		visible = false;
		// Resets to portrait so the host activity is not left following the sensor after this page
		// leaves the front.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.jy, null);

		setStatusBarColor(getColorValue(R.color.b3));

		viewPager = (YcViewPager)contentView.findViewById(R.id.aut);

		viewPager.setTrackHost(this);
		
		viewPager.addOnPageChangeListener(this);
		
		// Keeps two pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(2);
		
		viewPager.setPageMargin(20);
		
		Bundle args = getArguments();
		
		if(args.getString(uuidKey) == null) {
			presentDefault();
			return null;
		}
		
		currentEntry = (MessageEntry)args.getSerializable("entry");
		
		account = args.getString("account");
		
		pagerAdapter = new PreviewPagerAdapter(getChildFragmentManager());
		
		// Seeding guarantees the loaders a non-empty list, since they anchor on its first and last
		// elements.
		synchronized(entries) {
			entries.add(currentEntry);
			pagerAdapter.setEntries(entries);
		}
		
		// Both loaders are only queued here before the adapter is set; each one re-sets the
		// adapter when its own results arrive.
		ThreadDispatcher.execute(new Runnable() {
			
			@Override
			public void run() {
				messageManager = UserDataManager.getChatManager();
				
				loadNextPage(nextLoadCount);
				
				loadPreviousPage(previousLoadCount);
				
				ThreadDispatcher.postToMain(new Runnable() {
					@Override
					public void run() {
						if(isActivityAlive() == false) {
							return;
						}

						viewPager.setAdapter(pagerAdapter);

						synchronized(entries) {
							int itemIndex = entries.indexOf(currentEntry);
							viewPager.setCurrentItem(itemIndex);
						}
					}
				});
			}
		});

		return contentView;
	}
	
	@Override
	public void hideLoading() {
		
		// Stops playback when the current page is a video.
		if(currentFragment != null && currentFragment instanceof PreviewVideoFragment) {
			((PreviewVideoFragment)currentFragment).stop();
		}
		
		super.hideLoading();
	}
	
	class PreviewPagerAdapter extends BaseTabPagerAdapter{
		/**
		 * The adapter's own copy of the list, so changes to the fragment's list reach the pager
		 * only through setEntries.
		 */
		private final ArrayList<MessageEntry> entries = new ArrayList<MessageEntry>();
		
		public PreviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }
		
		/**
		 * Clears, then copies; null yields an empty pager. notifyDataSetChanged makes ViewPager
		 * query getItemPosition for each live page.
		 */
		public void setEntries(List<MessageEntry> newEntries) {
			entries.clear();
			
			if(newEntries != null) {
				entries.addAll(newEntries);
			}
			
			notifyDataSetChanged();
		}
		
		/**
		 * Only the page showing currentEntry keeps the base adapter's answer. Every other page
		 * returns POSITION_NONE, so ViewPager drops it and getItem rebuilds it at its new index.
		 * Example: after 60 entries are inserted at the front, the neighbours are rebuilt at
		 * indices shifted by 60.
		 */
		@Override
		public int getItemPosition(Object object) {
			if(object instanceof ImagePreviewFragment2) {
				ImagePreviewFragment2 fragment = (ImagePreviewFragment2)object;

				if(currentEntry.uuid.equals(fragment.messageUuid)) {
					return super.getItemPosition(object);
				}
			} else if(object instanceof PreviewVideoFragment) {
				PreviewVideoFragment fragment = (PreviewVideoFragment)object;
				
				if(currentEntry.uuid.equals(fragment.mediaUuid)) {
					return super.getItemPosition(object);
				}
			}
			
			return POSITION_NONE;
		}
		
		@Override
		public int getCount() {
			return entries.size();
		}

		/**
		 * Types 6 and 8 get an ImagePreviewFragment2 configured through its public fields. Type 22
		 * gets a PreviewVideoFragment, with auto-play only for currentEntry. Any other type yields
		 * null.
		 */
		@Override
		public Fragment getItem(int position) {
			
			MessageEntry entry = entries.get(position);
			
			switch(entry.type) {
				case 6:
				case 8:
					ImagePreviewFragment2 previewFragment = new ImagePreviewFragment2();

					previewFragment.clickListener = MessagePreviewFragment.this;

					previewFragment.messageUuid = entry.uuid;

					previewFragment.message = entry;

					previewFragment.account = account;

					previewFragment.setViewPager(viewPager);

					return previewFragment;
				case 22:
					FileLogger.info("ViewPager adapter get previewvideofragment item position " + position);
					Bundle payload = new Bundle();
					
					if(entry.uuid.equals(currentEntry.uuid)) {
						payload.putBoolean("action.auto_play", true);	
					}else {
						payload.putBoolean("action.auto_play", false);
					}
					
                    payload.putInt("extra.media_width", entry.video.width);
                    payload.putInt("extra.media_height", entry.video.height);
					payload.putInt("extra.media_type", 1);
                    payload.putString("extra.media_source", entry.video.videoUUID);

					payload.putString("extra.media_uuid", entry.uuid);

					payload.putSerializable("extra.message_entry", entry);
					
					PreviewVideoFragment previewvideofragment = new PreviewVideoFragment(payload);
					return previewvideofragment;
				default:
					break;
			}
			
			return null;
		}
		
		/**
		 * The same fragment again is a no-op. The first call only records the fragment and skips
		 * super. Later changes stop the previous video or release the previous image before
		 * passing on to super.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			FileLogger.info("ViewPagerTest adapter set primary item at position " + position);
			
			Fragment fragment = (Fragment)object;
			
			if(fragment == currentFragment) {
				return;
			}
			
			if(currentFragment == null) {
				currentFragment = fragment;
			} else {
				if(currentFragment instanceof PreviewVideoFragment) {
					((PreviewVideoFragment)currentFragment).stop();
				} else if(currentFragment instanceof ImagePreviewFragment2) {
					((ImagePreviewFragment2)currentFragment).release();
				}
				
				currentFragment = fragment;
				
				super.setPrimaryItem(container, position, object);
			}
		}
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// State 0 is ViewPager's idle state. Example: with 100 entries, index 96 satisfies 96 >=
		// 95 and loads the next page. On a short list, both loads can fire at once.
		if(state == 0) {
			if(currentPosition <= 5) {
				loadPreviousPage(previousLoadCount);
			}
			
			if(currentPosition >= entries.size() - 5) {
				loadNextPage(nextLoadCount);
			}
			
			currentPosition = -1;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		synchronized(entries) {
			currentEntry = entries.get(position);
			
			currentPosition = position;
			
			if(entries.get(position).type == 22) {
				currentIsVideo = true;
			} else {
				currentIsVideo = false;
			}
		}
	}

	/**
	 * Each image page gets this fragment as its click listener, so tapping an image closes the
	 * preview.
	 */
	@Override
	public void onClick(View v) {
		presentDefault();
	}
	
	/**
	 * Skips the call when the loader is done or already running. It anchors on the last entry, so
	 * entries must not be empty. loading is set before dispatch so a repeat call is rejected
	 * before the loader starts.
	 */
	private void loadNextPage(int pageSize) {
		if(nextLoader.done) {
			FileLogger.info("load next task has been done.");
			return;
		} else if(nextLoader.loading) {
			FileLogger.info("load next task is loading.");
			return;
		}
		
		synchronized(entries) {
			nextLoader.entry = entries.get(entries.size() - 1);
		}
		
		nextLoader.loading = true;
		nextLoader.pageSize = pageSize;

		ThreadDispatcher.executeIo(nextLoader);
	}
	
	/**
	 * Same guards as loadNextPage, but anchored on the first entry.
	 */
	private void loadPreviousPage(int pageSize) {
		
		if(previousLoader.done) {
			FileLogger.info("load next task has been done.");
			return;
		} else if(previousLoader.loading) {
			FileLogger.info("load next task is loading.");
			return;
		}

		synchronized(entries) {
			previousLoader.entry = entries.get(0);
		}
		
		previousLoader.loading = true;
		previousLoader.pageSize = pageSize;

		ThreadDispatcher.executeIo(previousLoader);
	}

	class NextPageLoader implements Runnable {

		public MessageEntry entry;
		
		public boolean loading;
		
		public boolean done;
		
		public int pageSize = nextLoadCount;
		
		@Override
		public void run() {
			
			if(messageManager == null) {
				messageManager = UserDataManager.getChatManager();
			}
			
			if(entry == null || TextUtils.isEmpty(entry.uuid)
					|| messageManager == null) {
				FileLogger.error("entry or entry.uuid not valid while load next message.");
				
				loading = false;
				return;
			}
			
			final ArrayList<MessageEntry> loaded = new ArrayList<MessageEntry>();
			
			String olderUuid = entry.uuid;
			
			MessageEntry messageEntry;
			
			while(loaded.size() < pageSize) {
				messageEntry = messageManager.findPreviousMessage(olderUuid, true, new int[]{6, 8, 22});
				
				if(messageEntry != null) {
					olderUuid = messageEntry.uuid;
					
					loaded.add(messageEntry);
				} else {
					done = true;
					break;
				}
			}

			FileLogger.info("got next list:" + loaded.size() + ", loadDone:" + done);
			
			ThreadDispatcher.postToMain(new Runnable() {
				
				@Override
				public void run() {
					Activity activity = getActivity();
					
					if(activity == null || activity.isFinishing()) {
						return;
					}
					
					loading = false;
					synchronized(entries) {
						entries.addAll(loaded);
						
						pagerAdapter.setEntries(entries);

                        int itemIndex = entries.indexOf(currentEntry);
                        
                        FileLogger.info("ViewPagerTest find next list size " + entries.size() +  " current item:" + itemIndex);
						
						viewPager.setAdapter(pagerAdapter);
						viewPager.setCurrentItem(itemIndex);
					}
				}
			});
		}
	}
	
	class PreviousPageLoader implements Runnable {

		public MessageEntry entry;
		
		public boolean loading;
		
		public boolean done;
		
		public int pageSize = previousLoadCount; 
		
		/**
		 * Walks with findNextMessage and inserts each result at index 0, so the result found last
		 * comes first. Example: found A then B gives [B, A], which then precedes the anchor in
		 * entries. The guards and the posting back mirror NextPageLoader.
		 */
		@Override
		public void run() {
			
			if(messageManager == null) {
				messageManager = UserDataManager.getChatManager();
			}
			
			if(entry == null || TextUtils.isEmpty(entry.uuid)
					|| messageManager == null) {
				FileLogger.error("entry or entry.uuid not valid while loading previous data.");
				
				loading = false;
				return;
			}
			
			final ArrayList<MessageEntry> loaded = new ArrayList<MessageEntry>();
			
			String nextUuid = entry.uuid;
			
			MessageEntry messageEntry;
			
			while(loaded.size() < pageSize) {
				messageEntry = messageManager.findNextMessage(nextUuid, true, 
						6, 8, 22);
				
				if(messageEntry != null) {
					nextUuid = messageEntry.uuid;
					
					loaded.add(0, messageEntry);
				} else {
					done = true;
					break;
				}
			}

			FileLogger.info("got previous list:" + loaded.size() + ", loadDone:" + done);
			
			ThreadDispatcher.postToMain(new Runnable() {
				
				@Override
				public void run() {
					Activity activity = getActivity();
					
					if(activity == null || activity.isFinishing()) {
						return;
					}
					
					loading = false;
					synchronized(entries) {
						entries.addAll(0, loaded);
						
						pagerAdapter.setEntries(entries);

                        int itemIndex = entries.indexOf(currentEntry);
                        
                        FileLogger.info("ViewPagerTest find previous list size " + entries.size() + " current item " + itemIndex);
						
						viewPager.setAdapter(pagerAdapter);
						viewPager.setCurrentItem(itemIndex);
					}
				}
			});
		}
	}

	@Override
	public String getPageName() {
		return "previewMessage";
	}
	
	@Override
	protected int getPresentType() {
        return 4;
    }

	/**
	 * If any old uuid is the current entry, the preview closes and the loop stops. Otherwise,
	 * matching entries are removed under the list lock, and when any were removed the adapter is
	 * refreshed on the main thread.
	 */
	@Override
	public void handleUuidsChanged(final List<String> oldUuids) {
		for(final String uuid: oldUuids) {
			if(currentEntry.uuid.equals(uuid)) {
				presentDefault();
				
				break;
			}
			
			boolean updateEntries = false;
			
			synchronized(entries) {
				ListIterator<MessageEntry> i = entries.listIterator();
				MessageEntry entry = null;
				
				while(i.hasNext()) {
					entry = i.next();
					
					if(entry.uuid.equals(uuid)) {
						i.remove();
						
						updateEntries = true;
					}
				}
			}
			
			if(updateEntries) {
				ThreadDispatcher.postToMain(new Runnable() {
					
					@Override
					public void run() {
						if (isActivityGone()) {
                            return;
                        }


						synchronized(entries) {
							if(pagerAdapter != null) {
								pagerAdapter.setEntries(entries);
							}
						}
					}
				});
			}
		}
	}

}
