/*
 * Shows emoji, favorite stickers and sticker packages as grid pages in one ViewPager, with a tab
 * strip and a page indicator. Each StickerTab splits its items into StickerPageAdapter pages, and
 * every tab's pages are flattened in tab order into pageAdapters. tabStartIndexes maps each tab to
 * the pager position of its first page, so switching between the strip, the pager and the
 * indicator goes through that map. loadTabs builds the tabs on a worker thread under lock; it and
 * the later add, update, reorder and remove calls edit pageAdapters and the strip and then call
 * notifyDataSetChanged, which makes the pager rebuild every page. Store package pages also run a
 * package download through the sticker manager's callbacks.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiIndicator;
import com.dalveno.data.entry.MyPackageEntry;
import com.dalveno.data.entry.StoreDetailEntry;
import com.dalveno.data.entry.StoreDownloadEntry;
import com.dalveno.ui.CircularProgressView;
import com.dalveno.ui.conversation.panels.StickerManagerScrollView;
import com.dalveno.ui.giffy.StickerGridView;
import com.dalveno.ui.sticker.StickerProgressButton;
import com.dalveno.ui.sticker.store.MyPackageItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;

public class StickerPagerAdapter extends BasePagerAdapter implements ViewPager.OnPageChangeListener, StickerManagerScrollView.OnTabChangeListener {
	/**
	 * Fragment hosting the panel; its activity and view are checked or used by callbacks that land
	 * after a worker thread finishes.
	 */
	StickerPanelFragment host;

	private Context context;
	private StickerManager stickerRepository;
	/**
	 * Layout sizes shared by every instance; they stay -1 until computeLayout sets them, and page
	 * cells and icons are sized from them.
	 */
	private static int horizontalMargin = -1, emojiBottomMargin = -1, cellWidth = -1, cellHeight = -1, gridMarginTop = -1, emojiSpacing = -1, emojiRightMargin = -1, dividerOffset = -1;
	private ViewPager viewPager;
	private EmojiIndicator indicator;
	private StickerPanelFragment.EmojiconBackspaceListener backspaceListener;
	private StickerManagerScrollView scrollView;
	private static int screenWidth = -1;
	private static int screenHeight = -1;
	private static int iconSize = -1;
	private int selectedIndex = 0;
	/**
	 * Only the favorites tab is put here, by loadTabs.
	 */
	private Map<StickerTab, List<StickerPageAdapter>> tabPages = new HashMap<>();
	/**
	 * Tab order matches the strip: index 0 is favorites, 1 is emoji and 2 onward are packages. It
	 * is synchronized because the worker in loadTabs and main-thread code both change it.
	 */
	private List<StickerTab> tabs = Collections.synchronizedList(new ArrayList<StickerTab>());
	private StickerTab currentTab;
	/**
	 * Every tab's pages in pager order; getCount and instantiateItem read it by pager position.
	 */
	private List<StickerPageAdapter> pageAdapters = new LinkedList<>();
	/**
	 * Pager position of each tab's first page. For example, favorites with 2 pages starts at 0,
	 * emoji with 5 pages at 2, and the first package at 7.
	 */
	private Map<StickerTab, Integer> tabStartIndexes = Collections.synchronizedMap(new HashMap<StickerTab, Integer>());
	/**
	 * Number of upcoming getItemPosition calls that must report their page as gone; set by
	 * notifyDataSetChanged.
	 */
	private int pendingRefreshCount = 0;
	/**
	 * False from the start of loadTabs until its worker finishes; updatePackage does nothing while
	 * it is false.
	 */
	boolean loaded = false;

	/**
	 * Held by the loadTabs worker, addPackage and removePackage, so that tab lists and start
	 * indexes are not rebuilt by two of them at once.
	 */
	Object lock = new StickerLock();

	public StickerPagerAdapter(Context context, StickerPanelFragment host, ViewPager viewPager, EmojiIndicator indicator, StickerManagerScrollView smsv) {
		this.host = host;
		this.context = context;
		this.viewPager = viewPager;
		this.indicator = indicator;
		this.scrollView = smsv;
	}

	/**
	 * Derives the static sizes from the panel size. For example, a width of 1080 where 60dp is
	 * 180px gives gridWidth 900, horizontalMargin 36 and cellHeight 405. The emoji sizes use
	 * integer division, so with 35dp as 105px and a height of 800, emojiRightMargin is (800 - 735)
	 * / 8 = 8.
	 */
	public void computeLayout(int width, int height) {
		StickerPagerAdapter.screenWidth = width;
		StickerPagerAdapter.screenHeight = height;
		Resources res = AppContext.getContext().getResources();
		iconSize = res.getDimensionPixelSize(R.dimen.ds);
		int gridWidth = screenWidth - DisplayUtils.dpToPx(60);
		StickerPagerAdapter.horizontalMargin = gridWidth * 4 / 100;
		StickerPagerAdapter.cellHeight = gridWidth * 45 / 100;
		StickerPagerAdapter.cellWidth = screenHeight / 4;
		StickerPagerAdapter.gridMarginTop = 0;
		StickerPagerAdapter.emojiRightMargin = (screenHeight - DisplayUtils.dpToPx(35) * 7) / 8;
		StickerPagerAdapter.emojiBottomMargin = horizontalMargin;
		// With gridWidth 900, 30dp as 90px and emojiBottomMargin 36, this is (900 - 270 - 108 -
		// 36) / 2 = 243.
		StickerPagerAdapter.emojiSpacing = (gridWidth - DisplayUtils.dpToPx(30) * 3 - gridWidth * 12 / 100 - emojiBottomMargin) / 2;
		StickerPagerAdapter.dividerOffset = res.getDimensionPixelOffset(R.dimen.dk);
	}

	@Override
	public int getCount() {
		return pageAdapters.size();
	}

	/**
	 * Arms getItemPosition to answer "gone" for as many queries as there are pages now. The pager
	 * therefore drops each page it holds and calls instantiateItem again with the current
	 * pageAdapters.
	 */
	@Override
	public void notifyDataSetChanged() {
		pendingRefreshCount = getCount();
		super.notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		// Once the counter reaches zero, later queries fall back to the base answer.
		if (pendingRefreshCount > 0) {
			pendingRefreshCount--;
			// every current page is reported as gone so that it gets re-created
			return -2;
		} else {
			return super.getItemPosition(object);
		}
	}

	/**
	 * Builds one pager page. It binds the page adapter at this position to the grid, and uses that
	 * adapter's header view as the grid's empty view, so an empty page shows the header instead.
	 * The view itself is returned as the page key, which isViewFromObject compares against.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View btnView = LayoutInflater.from(context).inflate(R.layout.k6, null);
		// The page view is tagged with the pager position it was built for.
		btnView.setTag(position);
		StickerGridView gridView = (StickerGridView) btnView.findViewById(R.id.j);
		StickerPageAdapter pageAdapter = pageAdapters.get(position);
		gridView.setEmptyView(pageAdapter.getHeaderView(btnView));
		gridView.setup(host, pageAdapter);

		ImageButton backBtn = (ImageButton) btnView.findViewById(R.id.i);
		backBtn.setBackgroundResource(R.drawable.f6);
		// Only emoji pages answer true to hasBackspace, so the button shows on emoji pages alone.
		backBtn.setVisibility(pageAdapter.hasBackspace() ? View.VISIBLE : View.GONE);
		backBtn.setOnTouchListener(new RepeatTouchListener(1000, 50, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.playSoundEffect(SoundEffectConstants.CLICK);
				// The listener is set through setBackspaceListener and may still be null; the
				// click sound plays either way.
				if (backspaceListener != null) {
					backspaceListener.onEmojiconBackspaceClicked(view);
				}
			}
		}));
		container.addView(btnView);


		// The margins use the static emoji sizes, so computeLayout must have run for them to be
		// meaningful.
		FrameLayout.LayoutParams backBtnLP = (FrameLayout.LayoutParams) backBtn.getLayoutParams();
		if (backBtnLP != null) {
			backBtnLP.bottomMargin = emojiBottomMargin + DisplayUtils.dpToPx(5);
			backBtnLP.rightMargin = emojiRightMargin;
			backBtn.setLayoutParams(backBtnLP);
		}
		return btnView;
	}


	/**
	 * instantiateItem returns the page view itself, so identity is the match.
	 */
	@Override
	public boolean isViewFromObject(View view, Object o) {
		return view == o;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only views are added in instantiateItem, so only views are removed here.
		if (object instanceof View) {
			container.removeView((View) object);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Maps the pager position back to a tab through the page adapter's tab field; any adapter of
	 * another type leaves tab null. When the tab changes, the old tab's page memory is reset to 0,
	 * the indicator is rebuilt for the new tab and the strip follows. For example, with emoji
	 * starting at 2, position 4 is emoji page 2.
	 */
	@Override
	public void onPageSelected(int position) {
		StickerPageAdapter adapter = getPageAdapter(position);
		if (adapter == null) {
			return;
		}
		StickerTab tab = null;
		if (adapter instanceof EmojiPageAdapter) {
			tab = ((EmojiPageAdapter) adapter).tab;
		} else if (adapter instanceof FavoritePageAdapter) {
			tab = ((FavoritePageAdapter) adapter).tab;
		} else if (adapter instanceof StorePackagePageAdapter) {
			tab = ((StorePackagePageAdapter) adapter).tab;
		}
		if (tab != currentTab) {
			if (currentTab != null) {
				currentTab.currentIndex = 0;
			}
			currentTab = tab;
			Integer startIndexValue = tabStartIndexes.get(currentTab);
			if (startIndexValue != null) {
				int startIndex = startIndexValue;
				int currentTabPosition = tabs.indexOf(currentTab);
				indicator.a(currentTab.pageCount, position - startIndex);
				currentTab.currentIndex = position - startIndex;
				scrollView.setCurrentItem(currentTabPosition);
			}
		} else {
			Integer startIndexValue = tabStartIndexes.get(currentTab);
			if (startIndexValue != null) {
				int startIndex = startIndexValue;
				indicator.setCurrentScreen(position - startIndex);
				currentTab.currentIndex = position - startIndex;
			}

		}
		// An empty page hides the indicator, as happens for a favorites tab with no favorites.
		if (adapter.getCount() == 0) {
			indicator.setVisibility(View.GONE);
		} else {
			indicator.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	public StickerPageAdapter getPageAdapter(int position) {
		return pageAdapters.get(position);
	}

	/**
	 * Appends the tab at the end of both the strip and the page list.
	 */
	private void loadTabItems(final StickerTab stickerPage, final boolean selected) {
		loadTabItems(stickerPage, selected, -1);
	}

	/**
	 * Runs on the main thread through a post. A negative tabIndex appends the tab's pages;
	 * otherwise the strip entry goes in at tabIndex and the pages go in at the tab's start index,
	 * or at the end when that index is past the list. When the tab has no start index, its pages
	 * are not added at all. Afterward, all pager views are removed and the adapter is notified, so
	 * every page is rebuilt.
	 */
	private void loadTabItems(final StickerTab stickerPage, final boolean selected, int tabIndex) {
		final int index = tabIndex;
		ThreadHelper.postToMain(new Runnable() {
			@Override
			public void run() {
				if (index < 0) {
					scrollView.addSticker(stickerPage);
					pageAdapters.addAll(stickerPage.pages);
				} else {
					scrollView.addSticker(stickerPage, index);
					Integer startIndexValue = tabStartIndexes.get(stickerPage);
					if (startIndexValue != null) {
						int startIndex = startIndexValue;
						if (startIndex >= pageAdapters.size()) {//重新加入到末尾
							pageAdapters.addAll(stickerPage.pages);
						} else {
							pageAdapters.addAll(startIndex, stickerPage.pages);
						}
					}
				}
				viewPager.removeAllViews();
				notifyDataSetChanged();
				// A selected tab becomes current, and the pager jumps to its first page.
				if (selected) {
					currentTab = stickerPage;
					scrollView.setCurrentItem(tabs.indexOf(stickerPage));
					Integer startInx = tabStartIndexes.get(stickerPage);
					if (startInx != null) {
						int startIndex = startInx;
						viewPager.setCurrentItem(startIndex);
					}
				}
				// Keeps the pager inside the current tab after the page list changed. The offset
				// from the tab's start is capped at its last page; for example, a 3-page tab with
				// the pager 5 past its start lands on offset 2.
				if (currentTab != null) {
					Integer startValue = tabStartIndexes.get(currentTab);
					if (startValue != null) {
						int startIndex = startValue;
						int pos = viewPager.getCurrentItem() - startIndex;
						if (pos >= currentTab.pageCount) {
							pos = currentTab.pageCount - 1;
						}
						viewPager.setCurrentItem(startIndex + pos);
						indicator.a(currentTab.pageCount, pos);
						// The visibility update only runs when the offset is a real page index;
						// the page move and indicator update above still run.
						if (currentTab.pages != null && pos >= 0 && pos < currentTab.pages.size()) {
							if (currentTab.pages.get(pos).getCount() == 0) {
								indicator.setVisibility(View.GONE);
							} else {
								indicator.setVisibility(View.VISIBLE);
							}
						}
						int currentTabPosition = tabs.indexOf(currentTab);
						scrollView.setCurrentItem(currentTabPosition);
					}
				}
			}
		});
	}


	/**
	 * Rebuilds all tabs in the background. The main thread may use the old state until the
	 * worker's posts run.
	 */
	public void loadTabs() {
		loaded = false;
		ThreadHelper.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					loadTabsInternal();
				}
			}

			private void loadTabsInternal() {
				// Snapshot taken before tabs is cleared, so the posted removal still knows which
				// strip entries to drop. It is posted before any of the loadTabItems posts below.
				final List<StickerTab> oldTabs = new ArrayList<>(tabs);
				ThreadHelper.postToMain(new Runnable() {
					@Override
					public void run() {
						for (StickerTab oldTab : oldTabs) {
							scrollView.removeSticker(oldTab);
						}
						pageAdapters.clear();
					}
				});
				tabs.clear();
				tabStartIndexes.clear();
				// Blocks this worker until the sticker manager is set.
				loadRepository(true);
				StickerManager repository = stickerRepository;
				String[] favoriteStickers = repository.getFavoriteIds();
				int tabIndex = 0;
				int startIndex = 0;
				// The favorites tab is always index 0 and starts at pager position 0.
				StickerTab likePages = createTab("sticker_id_like", 2, tabIndex++);
				tabs.add(likePages);
				likePages.icon = context.getResources().getDrawable(R.drawable.ats);
				likePages.setItems(favoriteStickers);
				tabPages.put(likePages, likePages.pages);
				tabStartIndexes.put(likePages, startIndex);
				loadTabItems(likePages, false);
				EmojiItem[] allEmojis = StickerLoader.loadEmojis(context.getApplicationContext());
				// The emoji tab is index 1, starts right after the favorites pages, and is the one
				// selected after loading.
				StickerTab emojiPages = createTab("sticker_id_default", 1, tabIndex++);
				tabs.add(emojiPages);
				emojiPages.icon = context.getResources().getDrawable(R.drawable.ae4);
				emojiPages.setItems(allEmojis);
				// Set before loadTabItems posts, so the selection step can find where to jump.
				tabStartIndexes.put(emojiPages, likePages.pageCount);
				currentTab = emojiPages;
				loadTabItems(emojiPages, true);
				// For example, 2 favorites pages and 5 emoji pages put the first package at
				// position 7.
				startIndex += likePages.pageCount + emojiPages.pageCount;
				MyPackageEntry myPackages = repository.getMyPackages();
				String[] activePackageIds = repository.getActivePackageIds();
				List<String> downloads = repository.getNeedDownloadList();
				// Package tabs start at strip index 2, in the order the merge returns.
				List<String> combinedPackages = mergedPackages(myPackages, downloads, activePackageIds);
				for (String packageId : combinedPackages) {
					StoreDetailEntry detail = repository.getPackageDetail(packageId);
					// A package with no stored detail is looked up as version 1.
					int version = 1;
					if (detail != null) {
						version = detail.version;
					}
					StickerPackage packageInfo = repository.getPackageInfo(packageId, version);
					if (packageInfo != null) {
						StickerTab stickerPages = createTab(packageId, 3, tabIndex++);
						tabs.add(stickerPages);
						Bitmap bitmap = repository.loadPackagePreview(packageId, version, packageId, packageInfo.avatarName);
						Logger.info("bitmap:" + bitmap + ", packageInfo.id:" + packageInfo.packageId + ", packageInfo.avatarName:" + packageInfo.avatarName);
						// Falls back to a default drawable when no preview bitmap is stored.
						stickerPages.icon = bitmap == null ? AppContext.getContext().getResources().getDrawable(R.drawable.em) : new BitmapDrawable(AppContext.getContext().getResources(), bitmap);
						stickerPages.setItems(packageInfo);
						loadTabItems(stickerPages, false);
						// Recorded after loadTabItems is posted; the append path of that post does
						// not read it.
						tabStartIndexes.put(stickerPages, startIndex);
						startIndex += stickerPages.pageCount;
					} else {
						// Without package info, a package from the user's own list still gets a
						// tab. Its setItems gives 0 items; (0 - 1) / countPerPage + 1 truncates to
						// 1 whenever countPerPage is above 1. The result is one empty page, which
						// shows its download header as the grid's empty view.
						if (myPackages != null) {
							MyPackageItem item = myPackages.findItem(packageId);
							if (item != null) {
								StickerTab myPackageTab = createTab(packageId, 3, tabIndex++);
								tabs.add(myPackageTab);
								Bitmap bitmap = repository.getAvatarPreview(item.packageId, item.avatarUrl);
								myPackageTab.icon = bitmap == null ? AppContext.getContext().getResources().getDrawable(R.drawable.em) : new BitmapDrawable(AppContext.getContext().getResources(), bitmap);
								myPackageTab.setItems(item);
								loadTabItems(myPackageTab, false);
								tabStartIndexes.put(myPackageTab, startIndex);
								startIndex += myPackageTab.pageCount;
							}
						}
					}
				}
				// Set only once every tab has been created; some posted loadTabItems runs may
				// still be pending.
				loaded = true;
			}
		});
	}

	/**
	 * Builds the package order: first, downloads that appear in the user's packages, in
	 * download-list order; then active ids not yet listed. For example, downloads [a, b] with only
	 * a owned, and active [c, a], give [a, c]. With no package entry, the result is the active ids
	 * alone.
	 */
	private List<String> mergedPackages(MyPackageEntry myPackages, List<String> downloads, String[] activePackageIds) {
		List<String> combinedPackages = new ArrayList<>();
		// only downloads that are still among my packages are kept
		if (myPackages != null) {
			for (String packageId : downloads) {
				if (myPackages.findItem(packageId) != null) {
					combinedPackages.add(packageId);
				}
			}
		}
		for (String activePackageId : activePackageIds) {
			if (!combinedPackages.contains(activePackageId)) {
				combinedPackages.add(activePackageId);
			}
		}
		return combinedPackages;
	}

	/**
	 * Inserts one package tab at strip index 2, directly after the emoji tab, and returns true
	 * when a tab was created. It returns false for an empty id, an id already in the strip or in
	 * tabs, or a package found in neither the package info nor the user's packages. It runs on the
	 * caller's thread under lock and may block in loadRepository.
	 */
	public boolean addPackage(final String packageId) {
		synchronized (lock) {
			if (!TextUtils.isEmpty(packageId)) {
				loadRepository(true);
				int emptyStartIndex = 0;
				int downloadTabIndex = 2;
				StickerManager repository = stickerRepository;
				if (scrollView.containsSticker(packageId)) {
					return false;
				}
				boolean found = false;
				int tmpSize = tabs.size();
				for (int i = 0; i < tmpSize; ++i) {
					StickerTab tab = tabs.get(i);
					if (packageId.equals(tab.tabKey)) {
						found = true;
						break;
					}
				}
				Logger.info("added:" + found);
				if (found) {
					return false;
				}
				// starts as the emoji tab and is replaced by the new package tab once one is added
				StickerTab addedStickerPage = tabs.get(1);
				Integer startIndexValue = tabStartIndexes.get(addedStickerPage);
				if (startIndexValue != null) {
					// The new tab starts where the emoji tab ends; for example, emoji at 2 with 5
					// pages gives 7.
					emptyStartIndex = startIndexValue + addedStickerPage.pageCount;
				} else {
					emptyStartIndex = addedStickerPage.pageCount;
				}
				StoreDetailEntry detail = repository.getPackageDetail(packageId);
				int version = 1;
				if (detail != null) {
					version = detail.version;
				}
				StickerPackage packageInfo = repository.getPackageInfo(packageId, version);
				if (packageInfo != null) {
					addedStickerPage = createTab(packageId, 3, downloadTabIndex);
					// Inserting at index 2 shifts every later package tab by one, which the loop
					// below records.
					tabs.add(downloadTabIndex, addedStickerPage);
					Logger.info("package info add packageId:" + packageId + ", on tabIndex:" + downloadTabIndex);
					Bitmap bitmap = repository.loadPackagePreview(packageId, version, packageId, packageInfo.avatarName);
					addedStickerPage.icon = bitmap == null ? AppContext.getContext().getResources().getDrawable(R.drawable.em) : new BitmapDrawable(AppContext.getContext().getResources(), bitmap);
					addedStickerPage.setItems(packageInfo);
					tabStartIndexes.put(addedStickerPage, emptyStartIndex);
					loadTabItems(addedStickerPage, false, downloadTabIndex);
					tmpSize = tabs.size();
					// Each later tab starts where the one before it ends. For example, a 3-page
					// new tab at 7 puts the tab at index 3 at 10.
					int startIndex = emptyStartIndex + addedStickerPage.pageCount;
					// Starts at 3 because index 2 holds the new tab; tabIndex is set to match the
					// list position, which updatePackage and reloadFavorites rely on.
					for (int i = 3; i < tmpSize; ++i) {
						StickerTab item = tabs.get(i);
						item.tabIndex = i;
						Logger.info("update stickeritem.tabKey:" + item.tabKey + ", si.tabIndex:" + item.tabIndex + ", to startIndex:" + startIndex);
						tabStartIndexes.put(item, startIndex);
						startIndex += item.pageCount;
					}
				} else {
					MyPackageEntry myPackages = repository.getMyPackages();
					if (myPackages != null) {
						MyPackageItem item = myPackages.findItem(packageId);
						if (item != null) {
							Logger.info("got item:" + item + ", packageId:" + packageId);
							addedStickerPage = createTab(packageId, 3, downloadTabIndex);
							tabs.add(downloadTabIndex, addedStickerPage);
							Logger.info("entry add packageId:" + packageId + ", on tabIndex:" + downloadTabIndex);
							Bitmap bitmap = repository.getAvatarPreview(item.packageId, item.avatarUrl);
							addedStickerPage.icon = new BitmapDrawable(AppContext.getContext().getResources(), bitmap);
							addedStickerPage.setItems(item);
							tabStartIndexes.put(addedStickerPage, emptyStartIndex);
							loadTabItems(addedStickerPage, false, downloadTabIndex);
							tmpSize = tabs.size();
							int startIndex = emptyStartIndex + addedStickerPage.pageCount;
							for (int i = 3; i < tmpSize; ++i) {
								StickerTab item2 = tabs.get(i);
								item2.tabIndex = i;
								Logger.info("update stickeritem.tabKey:" + item2.tabKey + ", si.tabIndex:" + item2.tabIndex + ", to startIndex:" + startIndex);
								tabStartIndexes.put(item2, startIndex);
								startIndex += item2.pageCount;
							}
						}
					}
				}
				// The current tab may have shifted, so the pager is moved back to its remembered
				// page once the main thread runs. Nothing happens if the activity is gone.
				Integer indexObject = tabStartIndexes.get(currentTab);
				if (indexObject != null) {
					final int startIndex = indexObject;
					Logger.info("current tab's startIndex :" + startIndex);
					ThreadHelper.postToMain(new Runnable() {
						@Override
						public void run() {
							Activity ctx = host.getActivity();
							if (ctx == null || ctx.isFinishing()) {
								return;
							}
							indicator.a(currentTab.pageCount, currentTab.currentIndex);
							Logger.info("startIndex :" + startIndex + ", mCurrentTab.currentIndex:" + currentTab.currentIndex);
							viewPager.setCurrentItem(startIndex + currentTab.currentIndex);
							List<StickerPageAdapter> pageGroup = currentTab.pages;
							if (pageGroup != null && currentTab.currentIndex >= 0 && currentTab.currentIndex < pageGroup.size()) {
								BaseAdapter firstPageAdapter = pageGroup.get(currentTab.currentIndex);
								if (firstPageAdapter.getCount() == 0) {
									indicator.setVisibility(View.GONE);
								} else {
									indicator.setVisibility(View.VISIBLE);
								}
							}
						}
					});
				}
				if (addedStickerPage == null || addedStickerPage == tabs.get(1)) {
					return false;
				}
				// Repeats the start-index chain from the new tab onward; each tab starts at the
				// previous tab's start plus that previous tab's page count, the same values the
				// loop above wrote.
				tmpSize = tabs.size();
				int startIndex = emptyStartIndex;
				StickerTab prePage = addedStickerPage;
				for (int i = 3; i < tmpSize; ++i) {
					StickerTab item2 = tabs.get(i);
					if (item2 != null) {
						Logger.info("update item:" + item2 + " startIndex:" + (startIndex + prePage.pageCount) + ", position :" + i + ", item.id:" + item2.tabIndex);
						item2.tabIndex = i;
						tabStartIndexes.put(item2, startIndex + prePage.pageCount);
						startIndex += prePage.pageCount;
						prePage = item2;
					}
				}
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Replaces a loaded package's pages with freshly loaded package info. It is ignored before
	 * loadTabs finishes or when no tab has this id. The info is loaded on the caller's thread, and
	 * the list edits run on the main thread.
	 */
	public void updatePackage(final String packageId) {
		if (loaded == false) {
			return;
		}
		final StickerTab tab = findTab(packageId);
		if (tab != null) {
			Logger.info("oldPkgCount:" + tab.pageCount);
			StoreDetailEntry item = ServiceLocator.getStickerManager().getPackageDetail(packageId);
			int version = 1;
			if (item != null) {
				version = item.version;
			}
			final StickerPackage packageInfo = ServiceLocator.getStickerManager().loadPackageInfo(packageId, version, true);
			Logger.info("packageInfo:" + packageInfo);
			if (packageInfo != null) {
				ThreadHelper.postToMain(new Runnable() {
					@Override
					public void run() {
						//remove old package
						if (tab.pages != null && tab.pages.size() > 0) {
							pageAdapters.removeAll(tab.pages);
						}
						Logger.info("removeItems.pageCount:" + tab.pageCount + ", old.count:" + tab.pages);
						//add new package
						tab.setItems(packageInfo);
						Logger.info("packageInfo.size:" + packageInfo.stickers.size());
						Integer startIndexValue = tabStartIndexes.get(tab);
						int startIndex = -1;
						if (startIndexValue != null) {
							startIndex = startIndexValue;
						}
						Logger.info("startIndex:" + startIndex);
						// The new pages go back at the tab's start index when that index is known
						// and within the list; otherwise they are appended.
						if (startIndex != -1 && startIndex <= pageAdapters.size()) {
							pageAdapters.addAll(startIndex, tab.pages);
						} else {
							pageAdapters.addAll(tab.pages);
						}
						tabStartIndexes.put(tab, startIndex);
						startIndex += tab.pageCount;
						// tab.tabIndex is taken as the tab's position in tabs. Every tab after it
						// is shifted by the page-count change; for example, a tab at 7 growing
						// from 3 to 5 pages moves the next tab from 10 to 12.
						int index = tab.tabIndex;
						int itemCount = tabs.size();
						for (int i = index + 1; i < itemCount; ++i) {
							StickerTab eItem = tabs.get(i);
							if (eItem != null) {
								tabStartIndexes.put(eItem, startIndex);
								startIndex += eItem.pageCount;
							}
						}
						// The indicator is reset to this tab's first page even when another tab is
						// current.
						indicator.a(tab.pageCount, 0);
						indicator.setCurrentScreen(0);
						notifyDataSetChanged();
					}
				});
			}
		}
	}

	/**
	 * Rebuilds the favorites tab from the current favorite ids and shifts every later tab by the
	 * change in its page count. For example, dropping from 2 pages to 1 moves the emoji tab's
	 * start from 2 to 1.
	 */
	public void reloadFavorites() {
		final StickerTab tab = findTab("sticker_id_like");
		if (tab != null) {
			final int oldPkgCount = tab.pageCount;
			Logger.info("oldPkgCount:" + oldPkgCount);
			final String[] ids = ServiceLocator.getStickerManager().getFavoriteIds();
			if (ids != null && ids.length >= 0) {
				ThreadHelper.postToMain(new Runnable() {
					@Override
					public void run() {
						pageAdapters.removeAll(tab.pages);
						tab.setItems(ids);
						Logger.info("reloadFavoriteList removeItems.pageCount:" + tab.pageCount);
						Integer startIndexValue = tabStartIndexes.get(tab);
						// Favorites normally start at 0, which is also used when no start index is
						// found.
						int startIndex = 0;
						if (startIndexValue != null) {
							startIndex = startIndexValue;
						}
						Logger.info("reloadFavoriteList startIndex:" + startIndex);
						pageAdapters.addAll(startIndex, tab.pages);
						tabStartIndexes.put(tab, startIndex);
						startIndex += tab.pageCount;
						int index = tab.tabIndex;
						int itemCount = tabs.size();
						for (int i = index + 1; i < itemCount; ++i) {
							StickerTab eItem = tabs.get(i);
							if (eItem != null) {
								tabStartIndexes.put(eItem, startIndex);
								startIndex += eItem.pageCount;
							}
						}
						// The remembered page is capped at the tab's new last page; for example,
						// page 1 becomes page 0 when only 1 page remains.
						if (tab == currentTab) {
							indicator.a(tab.pageCount, 0);
							if (currentTab.currentIndex >= currentTab.pageCount) {
								currentTab.currentIndex = currentTab.pageCount - 1;
							}
							indicator.setCurrentScreen(currentTab.currentIndex);
						}
						notifyDataSetChanged();
						// A changed page count moves every later tab. The pager is set again so
						// that it stays on the same page of whichever tab is current.
						if (oldPkgCount != tab.pageCount) {//need to switch page
							Integer startValue = tabStartIndexes.get(currentTab);
							if (startValue != null) {
								if (currentTab.currentIndex >= currentTab.pageCount) {
									currentTab.currentIndex = currentTab.pageCount - 1;
								}
								viewPager.setCurrentItem(startValue + currentTab.currentIndex);
							}
						}
						// No favorites means the one page is empty, so the indicator is hidden.
						if (ids.length == 0) {
							indicator.setVisibility(View.GONE);
						} else {
							indicator.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}
	}

	/**
	 * Reorders package tabs to follow ids, placing them from strip index 2 on and giving them
	 * consecutive start indexes after the emoji tab. For example, emoji at 2 with 5 pages puts the
	 * first listed package at 7. Ids with no tab are skipped, but their list position is still
	 * used.
	 */
	public void reorderPackages(final ArrayList<String> ids) {
		final int length = ids.size();
		StickerTab emptyTabItem = tabs.get(1);
		Integer indexObject = tabStartIndexes.get(emptyTabItem);
		if (indexObject == null) {
			Logger.info("cant get second:" + emptyTabItem + " start index. break it.");
			return;
		}
		int startIndex = indexObject + emptyTabItem.pageCount;
		// Start indexes are written for every tab before any posted move runs, so each post reads
		// final values.
		for (int i = 0; i < length; ++i) {
			final String packageId = ids.get(i);
			StickerTab tab = findTab(packageId);
			final int position = i + 2;
			final int fi = i;
			if (tab != null) {
				tab.tabIndex = position;
				tabStartIndexes.put(tab, startIndex);
				startIndex += tab.pageCount;
			}
			Logger.info("packageId:" + packageId + ", postion:" + position);
			if (tab != null) {
				final StickerTab tmpTab = tab;
				// Moving the tab in tabs, and then moving its strip entry and pages, keeps list
				// position, strip position and start index in step.
				tabs.remove(tab);
				tabs.add(position, tab);
				ThreadHelper.postToMain(new Runnable() {
					@Override
					public void run() {
						Integer indexObject = tabStartIndexes.get(tmpTab);
						if (indexObject == null) {
							return;
						}
						scrollView.removeSticker(tmpTab);
						scrollView.addSticker(tmpTab, position);
						Logger.info("fi:" + fi + "length:" + length);
						pageAdapters.removeAll(tmpTab.pages);
						pageAdapters.addAll(indexObject, tmpTab.pages);
						notifyDataSetChanged();
						// Only the post for the last id moves the pager and strip back to the
						// current tab. That post exists only when the last id has a tab.
						if (fi == length - 1) {
							indexObject = tabStartIndexes.get(currentTab);
							Logger.info("indexObject:" + indexObject);
							if (indexObject != null) {
								viewPager.setCurrentItem(indexObject);
							}
							scrollView.setCurrentItem(currentTab.tabIndex);
						}
					}
				});
			}
		}
	}

	/**
	 * Removes a package tab under lock on the caller's thread. The strip returns the removed
	 * position; a negative one means the tab was not shown, and then nothing else changes.
	 */
	public void removePackage(final String id) {
		synchronized (lock) {
			final StickerTab removeItem = findTab(id);
			Logger.info("removeItems:" + removeItem);
			if (removeItem != null) {
				int position = scrollView.removeSticker(removeItem);
				Logger.info("position:" + position);
				int currentPosition = tabs.indexOf(currentTab);
				Logger.info("currentPosition:" + currentPosition);
				if (position >= 0) {
					final int fPosition = position;
					// The tab before the removed one anchors the new start indexes. If the current
					// tab is removed, it is also the tab selected next.
					int nextPostion = position - 1;
					Logger.info("nextPostion:" + nextPostion);
					final int currentNextPosition;
					if (nextPostion < 0) {
						currentNextPosition = 0;
					} else {
						currentNextPosition = nextPostion;
					}
					tabs.remove(removeItem);
					pageAdapters.removeAll(removeItem.pages);
					StickerTab preItem = tabs.get(nextPostion);
					Integer preStartIndexValue = tabStartIndexes.get(preItem);
					if (preStartIndexValue == null) {
						return;
					}
					int startIndex = preStartIndexValue;
					Logger.info("startIndex:" + startIndex + ", preItem:" + preItem);
					int tmpSize = tabs.size();
					// Each tab from the removed position on now starts where the tab before it
					// ends. For example, emoji at 2 with 5 pages moves the tab that followed a
					// removed 3-page tab from 10 to 7.
					for (int i = fPosition; i < tmpSize; ++i) {
						StickerTab eItem = tabs.get(i);
						if (eItem != null) {
							Logger.info("update item:" + eItem + " startIndex:" + (startIndex + preItem.pageCount) + ", position :" + i);
							eItem.tabIndex = i;
							tabStartIndexes.put(eItem, startIndex + preItem.pageCount);
							startIndex += preItem.pageCount;
							preItem = eItem;
						}
					}
					notifyDataSetChanged();
					// If the removed tab was the current one, the strip and pager move to the tab
					// before it.
					if (fPosition == currentPosition) {//get to next item
						scrollView.setCurrentItem(currentNextPosition);
						StickerTab nextItem = tabs.get(currentNextPosition);
						Integer indexObject = tabStartIndexes.get(nextItem);
						if (indexObject != null) {
							viewPager.setCurrentItem(indexObject);
						}
					}
				}
			}
		}
	}

	/**
	 * Linear search by key; id must not be null, because equals is called on it.
	 */
	public StickerTab findTab(String id) {
		if (tabs != null && tabs.size() > 0) {
			for (StickerTab si : tabs) {
				if (id.equals(si.tabKey)) {
					return si;
				}
			}
		}
		return null;
	}

	/**
	 * tabIndex is stored as the tab's position in the tab list.
	 */
	public StickerTab createTab(String id, int type, int tabIndex) {
		return new StickerTab(id, type, tabIndex);
	}

	public void setBackspaceListener(StickerPanelFragment.EmojiconBackspaceListener listener) {
		this.backspaceListener = listener;
	}


	/**
	 * Called when a strip tab is picked. Out-of-range indexes and the already-current tab are
	 * ignored; otherwise the indicator is reset to page 0 and the pager jumps to the tab's first
	 * page without animation.
	 */
	@Override
	public void onTabSelected(int index) {
		Logger.info("index: " + index);
		if (index < 0 || index >= tabs.size()) {
			return;
		}
		StickerTab tab = tabs.get(index);
		if (tab != currentTab) {
			int preIndex = tabs.indexOf(currentTab);
			currentTab = tab;
			indicator.a(currentTab.pageCount, 0);
			Integer startIndexValue = tabStartIndexes.get(currentTab);
			if (startIndexValue != null) {
				int startIndex = startIndexValue;
				Logger.info("mCurrentTab.startIndex:" + startIndex + ", preIndex:" + preIndex + ", index:" + index);
				viewPager.setCurrentItem(startIndex, false);
			}
		}
	}

	/**
	 * Fetches the sticker manager on a worker thread the first time and, when sync is true, blocks
	 * the caller until that worker has run. The latch is counted down even if no manager is
	 * returned, so the wait cannot hang on that case. An interrupted wait is printed, and the
	 * method returns with the field possibly still null.
	 */
	private void loadRepository(boolean sync) {
		if (stickerRepository == null) {
			final CountDownLatch latch = new CountDownLatch(1);
			ThreadHelper.execute(new Runnable() {
				@Override
				public void run() {
					StickerManager repository = ServiceLocator.getStickerManager();
					// Checked again because several callers may have started a fetch before any
					// finished.
					if (repository != null && stickerRepository == null) {
						stickerRepository = repository;
					}
					latch.countDown();
				}
			});
			if (sync) {
				try {
					latch.await();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * One page of the emoji tab; it holds its own slice of the emoji array.
	 */
	class EmojiPageAdapter extends StickerPageAdapter {

		private List<EmojiItem> emojis = new LinkedList<EmojiItem>();

		StickerTab tab;
		private int cellWidthValue;
		private int cellHeightValue;

		/**
		 * Copies allEmojis[index .. index + length - 1], clamped to the array end. For example, 45
		 * emojis with index 40 and length 20 give the last 5.
		 */
		public EmojiPageAdapter(EmojiItem[] allEmojis, int index, int length, StickerTab tab) {
			final int startIndex = index;
			final int pageCount = length;
			final int last = Math.min(allEmojis.length - 1, startIndex + pageCount - 1);
			for (int i = startIndex; i <= last; i++) {
				emojis.add(allEmojis[i]);
			}
			this.tab = tab;
			cellWidthValue = context.getResources().getInteger(R.integer.p);
			cellHeightValue = context.getResources().getInteger(R.integer.o);
		}

		@Override
		public int getCount() {
			return emojis.size();
		}

		@Override
		public Object getItem(int position) {
			return emojis.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The layout's root is cast to TextView below, so it must be one.
				convertView = View.inflate(context, R.layout.db, null);
			}
			EmojiItem item = emojis.get(position);
			TextView tv = ((TextView) convertView);
			tv.setText(item.getText());
			return convertView;
		}

		@Override
		public int getVerticalSpacing() {
			return emojiSpacing;
		}

		@Override
		public int getHorizontalSpacing() {
			return emojiRightMargin;
		}

		@Override
		public int getColumnCount() {
			// The column count comes from the integer resource stored in cellHeightValue.
			return cellHeightValue;
		}

		@Override
		public int getTopMargin() {
			return emojiBottomMargin;
		}

		@Override
		public boolean hasBackspace() {

			return true;
		}

		@Override
		public void getPadding(Rect outRect) {
			outRect.left = emojiRightMargin;
			outRect.right = emojiRightMargin;
			outRect.top = emojiBottomMargin * 2;
			outRect.bottom = emojiBottomMargin;
		}
	}

	/**
	 * One page of the favorites tab; it holds a slice of favorite sticker ids, copied with the
	 * same clamping as the emoji pages.
	 */
	class FavoritePageAdapter extends StickerPageAdapter {
		private List<String> stickerIds = new ArrayList<>();
		StickerTab tab;
		private int cellWidthValue;
		private int cellHeightValue;

		public FavoritePageAdapter(String[] ids, int startIndex, int length, StickerTab tab) {
			int last = Math.min(ids.length - 1, startIndex + length - 1);
			for (int i = startIndex; i <= last; i++) {
				stickerIds.add(ids[i]);
			}
			this.tab = tab;
			cellWidthValue = context.getResources().getInteger(R.integer.v);
			cellHeightValue = context.getResources().getInteger(R.integer.u);
		}

		@Override
		public int getCount() {
			return stickerIds.size();
		}

		@Override
		public Object getItem(int position) {
			return stickerIds.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Shows one favorite sticker and loads its image in the background when it is not cached.
		 * The icon is tagged with the sticker id so that a late result can tell whether the
		 * recycled view still shows that sticker.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int layoutResId = R.layout.bx;
			if (convertView == null) {
				convertView = View.inflate(context, layoutResId, null);
			}
			final String stickerId = stickerIds.get(position);
			convertView.setTag(stickerId);
			// Until the sticker manager is loaded, a blank view is returned in place of the cell.
			if (stickerRepository == null) {
				return new View(context);
			}
			final FrameLayout vh = (FrameLayout) convertView;
			final ImageView icon = (ImageView) vh.findViewById(R.id.a26);
			icon.setTag(stickerId);
			AbsListView.LayoutParams lp = (AbsListView.LayoutParams) vh.getLayoutParams();
			// New cells get the static cell size; recycled cells keep their params.
			if (lp == null) {
				lp = new AbsListView.LayoutParams(cellWidth, cellHeight);
			}
			vh.setLayoutParams(lp);
			// Resource type 2 is tried first and type 3 second, the same order used by the
			// background load.
			Drawable drawable = stickerRepository.getDrawable(2, stickerId);
			if (drawable == null) {
				drawable = stickerRepository.getDrawable(3, stickerId);
			}
			if (drawable != null) {
				fitIcon(drawable, icon);
				icon.setImageDrawable(drawable);
			} else {
				ThreadHelper.execute(new Runnable() {
					@Override
					public void run() {
						Drawable loadedDrawable = stickerRepository.getDrawableWithDownload(2, stickerId);
						if (loadedDrawable == null) {
							loadedDrawable = stickerRepository.getDrawableWithDownload(3, stickerId);
						}
						// Last fallback: fetch type 4, copy its bytes in as type 2, and reread
						// type 2. If that still fails and downloadIfMissing reports true, types 2
						// and 3 are tried once more.
						if (loadedDrawable == null) {
							stickerRepository.getDrawableWithDownload(4, stickerId);
							final byte[] bytes = stickerRepository.getBytes(4, stickerId);
							Logger.info("bytes:" + bytes);
							if (bytes != null && bytes.length > 0) {
								stickerRepository.writeBytes(2, stickerId, bytes, 0, bytes.length);
								loadedDrawable = stickerRepository.getDrawableWithDownload(2, stickerId);
								Logger.info("dr:" + loadedDrawable);
							}
							if (loadedDrawable == null && stickerRepository.downloadIfMissing(2, stickerId, null)) {
								loadedDrawable = stickerRepository.getDrawableWithDownload(2, stickerId);
								if (loadedDrawable == null) {
									loadedDrawable = stickerRepository.getDrawableWithDownload(3, stickerId);
								}
							}
						}
						final Drawable result = loadedDrawable;
						ThreadHelper.postToMain(new Runnable() {
							@Override
							public void run() {
								// Dropped if the activity is gone, or if the icon's tag no longer
								// holds this sticker id because the view was rebound to another
								// sticker while loading.
								if (icon != null && host != null) {
									Activity ctx = host.getActivity();
									if (ctx == null || ctx.isFinishing()) {
										return;
									}
									Object tagO = icon.getTag();
									if (tagO == null) {
										return;
									}
									if (!(tagO instanceof String)) {
										return;
									}
									String tag = (String) tagO;
									if (!(stickerId.equals(tag))) {
										return;
									}
									fitIcon(result, icon);
									icon.setImageDrawable(result);
								}
							}
						});
					}
				});
			}
			return convertView;
		}

		@Override
		public boolean hasBackspace() {
			return false;
		}

		@Override
		public int getVerticalSpacing() {
			return gridMarginTop;
		}

		@Override
		public int getColumnCount() {
			return cellHeightValue;
		}

		@Override
		public int getTopMargin() {
			return horizontalMargin;
		}

		@Override
		public int getHorizontalSpacing() {
			return 0;
		}

		@Override
		public void getPadding(Rect outRect) {
			outRect.left = 0;
			outRect.right = 0;
			outRect.top = 0;
			outRect.bottom = 0;
		}

		/**
		 * Applies the base sizing, then switches to FIT_CENTER for stickers whose type is 1;
		 * others keep the base CENTER_CROP.
		 */
		@Override
		protected void fitIcon(Drawable dr, ImageView icon) {
			super.fitIcon(dr, icon);
			Object tag = icon.getTag();
			if (tag != null && tag instanceof String) {
				String stickerId = (String) icon.getTag();
				if (stickerRepository != null && stickerRepository.getStickerType(stickerId) == 1) {
					icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
			}

		}
	}

	/**
	 * Base for every pager page: a grid adapter that also supplies the grid's spacing, column
	 * count, margins and padding, and says whether the backspace button shows.
	 */
	public abstract class StickerPageAdapter extends BaseAdapter {
		public abstract int getVerticalSpacing();

		public abstract int getColumnCount();

		public abstract int getTopMargin();

		public abstract int getHorizontalSpacing();

		public abstract void getPadding(Rect outRect);

		public abstract boolean hasBackspace();

		/**
		 * Hooks for when the page is shown or hidden; empty here, and used by store package pages
		 * to listen for downloads.
		 */
		public void onVisible() {
		}

		public void onHidden() {
		}

		/**
		 * Returns the view used as the grid's empty view in instantiateItem.
		 */
		public View getHeaderView(View parent) {
			return parent.findViewById(R.id.wi);
		}

        /**
         * Sizes the icon to at most 65% of the static cell size, treating the drawable's intrinsic
         * size as dp. For example, cellWidth 300 gives a target width of 195. Zero sizes,
         * including a layout not yet computed, leave the icon untouched.
         */
        protected void fitIcon(Drawable dr, ImageView icon) {
            int width = (int) (cellWidth * 0.65f);
            int height = (int) (cellHeight * 0.65f);
            if (dr != null) {
                int bmpW = DisplayUtils.dpToPx(dr.getIntrinsicWidth());
                int bmpH = DisplayUtils.dpToPx(dr.getIntrinsicHeight());
                if (bmpW == 0 || bmpH == 0 || width == 0 || height == 0) {
                    return;
                }
                // Only width is capped; a drawable narrower than the target keeps its own
                // converted size.
                if (bmpW > width) {
                    bmpH = height * width / width;
                    bmpW = width;
                }
                // The cast requires the icon's params, when present, to be LinearLayout params.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) icon.getLayoutParams();
                if (lp == null) {
                    lp = new LinearLayout.LayoutParams(bmpW, bmpH);
                } else {
                    lp.width = bmpW;
                    lp.height = bmpH;
                }
                icon.setLayoutParams(lp);
                icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
	}

	/**
	 * One page of a store package. Beside its sticker slice, it drives the package download header
	 * and receives the sticker manager's progress and done callbacks while visible.
	 */
	class StorePackagePageAdapter extends StickerPageAdapter implements StickerManager.StickerCallback, View.OnClickListener {

		private List<Sticker> items = new ArrayList<Sticker>();
		/**
		 * Download state per package id, kept so that the header and callbacks do not reread the
		 * manager each time.
		 */
		protected Map<String, StoreDownloadEntry> downloadEntries = new HashMap<String, StoreDownloadEntry>();
		/**
		 * Cancel flags read by isCancelled; set to false when a download starts.
		 */
		protected Map<String, Boolean> downloadingFlags = new HashMap<String, Boolean>();
		StickerTab tab;
		private LinearLayout layout;
		private CircularProgressView progressView;
		private StickerProgressButton progressButton;
		private TextView titleView;
		private StickerPackage packageInfo;
		private int cellWidthValue;
		private int cellHeightValue;

		/**
		 * Copies stickers [startIndex .. startIndex + length - 1], clamped to the package's
		 * sticker list.
		 */
		public StorePackagePageAdapter(StickerPackage packageInfo, int startIndex, int length, StickerTab tab) {
			super();
			this.packageInfo = packageInfo;
			int lastIndex = startIndex + length - 1;
			final int last = Math.min(packageInfo.stickers.size() - 1, lastIndex);
			for (int i = startIndex; i <= last; i++) {
				items.add(packageInfo.stickers.get(i));
			}
			this.tab = tab;
			cellWidthValue = context.getResources().getInteger(R.integer.v);
			cellHeightValue = context.getResources().getInteger(R.integer.u);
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
		 * Shows one sticker cell with its localized description and preview. A missing preview is
		 * loaded on a worker and applied only if the icon's tag still holds this sticker id.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int layoutResId = R.layout.bx;
			if (convertView == null) {
				convertView = View.inflate(context, layoutResId, null);
			}
			final Sticker data = items.get(position);
			final String stickerId = data.stickerId;
			convertView.setTag(stickerId);
			if (stickerRepository == null) {
				return new View(context);
			}
			final FrameLayout vh = (FrameLayout) convertView;
			final ImageView icon = (ImageView) vh.findViewById(R.id.a26);
			TextView titleView = (TextView) vh.findViewById(R.id.amr);
			icon.setTag(stickerId);
			AbsListView.LayoutParams lp = (AbsListView.LayoutParams) vh.getLayoutParams();
			if (lp == null) {
				lp = new AbsListView.LayoutParams(cellWidth, cellHeight);
			}
			vh.setLayoutParams(lp);
			final Sticker current = items.get(position);
			try {
				// A description that fails to parse is printed and the title is left unchanged.
				titleView.setText(TimeFormatter.getLocalizedJsonValue(data.description));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Bitmap p = stickerRepository.getPackagePreview(data.stickerId, current.thumbnailName);
			if (p != null) {
				final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), p);
				fitIcon(drawable, icon);
				icon.setImageDrawable(drawable);
			} else {
				ThreadHelper.execute(new Runnable() {
					@Override
					public void run() {
						StoreDetailEntry item = stickerRepository.getPackageDetail(packageInfo.packageId);
						int version = 1;
						if (item != null) {
							version = item.version;
						}
						Logger.info("try to load thumbail:" + packageInfo.avatarName + ", mPackageInfo.id:" + packageInfo.packageId + ", version:" + version);
						// Loads with the package's stored version, or version 1 when no detail
						// exists.
						Bitmap bitmap = stickerRepository.loadPackagePreview(packageInfo.packageId, version, data.stickerId, current.thumbnailName);
						final BitmapDrawable drawable = new BitmapDrawable(AppContext.getContext().getResources(), bitmap);
						ThreadHelper.postToMain(new Runnable() {
							@Override
							public void run() {
								if (icon != null && host != null && drawable != null) {
									Activity ctx = host.getActivity();
									if (ctx == null || ctx.isFinishing()) {
										return;
									}
									Object tagO = icon.getTag();
									if (tagO == null) {
										return;
									}
									if (!(tagO instanceof String)) {
										return;
									}
									String tag = (String) tagO;
									if (!(stickerId.equals(tag))) {
										return;
									}
									fitIcon(drawable, icon);
									icon.setImageDrawable(drawable);
								}
							}
						});
					}
				});
			}
			return convertView;
		}

		@Override
		public boolean hasBackspace() {
			return false;
		}

		@Override
		public int getVerticalSpacing() {
			return gridMarginTop;
		}

		@Override
		public int getColumnCount() {
			return cellHeightValue;
		}

		@Override
		public int getTopMargin() {
			return horizontalMargin;
		}

		@Override
		public int getHorizontalSpacing() {
			return 0;
		}

		@Override
		public void getPadding(Rect outRect) {
			outRect.left = 0;
			outRect.right = 0;
			outRect.top = 0;
			outRect.bottom = 0;
		}

		/**
		 * Keeps the base sizing but always uses FIT_CENTER for package stickers.
		 */
		@Override
		protected void fitIcon(Drawable dr, ImageView icon) {
			super.fitIcon(dr, icon);
			icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}

		/**
		 * Fills the download header that is shown when this page has no stickers. Status 1 shows
		 * the download button, and status 2 shows the progress circle instead. A package with no
		 * download entry is treated as status 1.
		 */
		@Override
		public View getHeaderView(View parent) {
			// The header's views are kept in fields, so progress and done callbacks update the
			// header of the page built last.
			layout = (LinearLayout) parent.findViewById(R.id.vr);
			progressButton = (StickerProgressButton) parent.findViewById(R.id.vq);
			titleView = (TextView) parent.findViewById(R.id.ug);
			progressButton.setOnClickListener(this);
			progressButton.setDrawCircle(true);
			progressView = (CircularProgressView) parent.findViewById(R.id.amd);
			String title = null;
			try {
				title = TimeFormatter.getLocalizedJsonValue(packageInfo.title);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String text = AppContext.getContext().getResources().getString(R.string.pt, title);
			titleView.setText(text);
			StoreDownloadEntry item = downloadEntries.get(packageInfo.packageId);
			if (item == null) {
				item = stickerRepository.getDownloadEntry(packageInfo.packageId);
			}
			if (item != null) {
				// Status values used here: 1 not started, 2 downloading, 4 finished; onDone sets 4
				// on success.
				if (item.status == 1) {
					progressButton.setState(1);
					progressView.setVisibility(View.GONE);
				} else if (item.status == 2) {
					progressButton.setState(2);
					int t = (int) ((long) item.total * 100 / item.downloaded);
					progressButton.setProgress(t);
					progressButton.setVisibility(View.GONE);
					progressView.setVisibility(View.VISIBLE);
					progressView.setProgress(t);
				}
			} else {
				progressButton.setState(1);
				progressView.setVisibility(View.GONE);
			}
			return layout;
		}

		/**
		 * Registers this page for download callbacks on a worker, after making sure the manager is
		 * loaded.
		 */
		@Override
		public void onVisible() {
			ThreadHelper.execute(new Runnable() {
				@Override
				public void run() {
					loadRepository(true);
					stickerRepository.addListener(StorePackagePageAdapter.this);
				}
			});
		}

		/**
		 * Unregisters from download callbacks, also on a worker thread.
		 */
		@Override
		public void onHidden() {
			ThreadHelper.execute(new Runnable() {
				@Override
				public void run() {
					loadRepository(true);
					stickerRepository.removeListener(StorePackagePageAdapter.this);
				}
			});
		}

		/**
		 * Only the download button is handled. Paid packages open a dialog that sends the user to
		 * this app's store listing, and free ones start the download.
		 */
		@Override
		public void onClick(View v) {
			Logger.info("v:" + v);
			if (v == progressButton) {
				Logger.info("mPackageInfo:" + packageInfo);
				if (packageInfo != null) {
					if (packageInfo.isPay == 1) {
						AppDialog dlg = new AppDialog(host.getActivity());
						dlg.setMessage(R.string.pl);
						dlg.setPositiveButton(R.string.pm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setData(Uri.parse("market://details?id=" + AppContext.getContext().getPackageName()));
								// The store app is targeted only when it is installed. If
								// launching fails, a plain web view intent is tried, and any
								// failure there is printed.
								if (AppInfo.isPackageInstalled(AppContext.getContext(), "com.android.vending")) {
									intent.setPackage("com.android.vending");
								}
								try {
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									AppContext.getContext().startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
									intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									intent.setData(Uri.parse("https://videochat.example"));
									try {
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										AppContext.getContext().startActivity(intent);
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
							}
						});
						dlg.setNegativeButton(R.string.bb, null);
						dlg.show();
					} else {
						startDownload(packageInfo);
					}
				}
			}
		}

		/**
		 * Starts or resumes a package download. With no network, it shows a message and returns.
		 * The entry comes from the cache, then the manager, or is created with status 1 and the
		 * package version stored in errorCode.
		 */
		private void startDownload(final StickerPackage item) {
			if (!NetworkChecker.isConnected()) {
				ToastUtil.showSnackbar(host.getView(), R.string.n1, 0);
				return;
			}
			if (item != null) {
				final String packageId = item.packageId;
				StoreDownloadEntry downloadItem = downloadEntries.get(packageId);
				final StickerManager repository = stickerRepository;
				if (downloadItem == null) {
					downloadItem = repository.getDownloadEntry(packageId);
					if (downloadItem != null) {
						downloadEntries.put(packageId, downloadItem);
					}
				}
				if (downloadItem == null) {
					StoreDetailEntry detailEntry = repository.getPackageDetail(packageInfo.packageId);
					int version = 1;
					if (detailEntry != null) {
						version = detailEntry.version;
					}
					downloadItem = new StoreDownloadEntry();
					downloadItem.errorCode = version;
					downloadItem.status = 1;
				}
				downloadItem.packageId = item.packageId;
				downloadItem.filePath = item.extraInfo;
				downloadItem.downloaded = item.sortOrder;
				downloadItem.total = 0;
				// The entry is saved before the status check, so a fresh entry is stored even if
				// no download starts.
				repository.saveDownloadEntry(downloadItem.packageId, downloadItem);
				downloadEntries.put(downloadItem.packageId, downloadItem);
				Logger.info("11 item.downloadType:" + downloadItem.status + ", item.HASH:" + downloadItem.hashCode());
				// Status 1 starts the download. Status 4 downloads again only if the package file
				// is missing. Status 2, already downloading, does nothing.
				if (downloadItem.status == 1) {
					final StoreDownloadEntry target = downloadItem;
					// Marked downloading before the worker starts, so a second click finds status
					// 2 and does nothing.
					downloadItem.status = 2;
					ThreadHelper.execute(new Runnable() {
						@Override
						public void run() {
							repository.downloadPackage(host.getView(), packageId, target, 4);
						}
					});
					Logger.info("22 item.downloadType:" + downloadItem.status + ", item.HASH:" + downloadItem.hashCode());
					downloadEntries.put(downloadItem.packageId, downloadItem);
					downloadingFlags.put(downloadItem.packageId, false);
					repository.saveDownloadEntry(downloadItem.packageId, downloadItem);
					ThreadHelper.postToMain(new Runnable() {
						@Override
						public void run() {
							if (progressButton != null) {
								progressButton.setVisibility(View.GONE);
							}
							progressView.setVisibility(View.VISIBLE);
						}
					});
				} else if (downloadItem.status == 4) {
					StoreDetailEntry detailEntry = repository.getPackageDetail(packageInfo.packageId);
					if (detailEntry != null && !repository.hasPackageFile(detailEntry.packageId, detailEntry.version)) {
						final StoreDownloadEntry target = downloadItem;
						downloadItem.status = 2;
						ThreadHelper.execute(new Runnable() {
							@Override
							public void run() {
								repository.downloadPackage(host.getView(), packageId, target, 4);
							}
						});
						Logger.info("22 item.downloadType:" + downloadItem.status + ", item.HASH:" + downloadItem.hashCode());
						downloadEntries.put(downloadItem.packageId, downloadItem);
						downloadingFlags.put(downloadItem.packageId, false);
						repository.saveDownloadEntry(downloadItem.packageId, downloadItem);
						ThreadHelper.postToMain(new Runnable() {
							@Override
							public void run() {
								if (progressButton != null) {
									progressButton.setVisibility(View.GONE);
								}
								progressView.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			}
		}

		/**
		 * Reports download progress for this page's package only; tags for other packages are
		 * ignored. The percent is downloaded * 100 / total, for example 512 of 2048 gives 25.
		 */
		@Override
		public void onProgress(Object tag, int resType, boolean isSticker, long downloaded, long total) {

			final int percent = (int) (downloaded * 100 / total);
			// The entry is refreshed from the manager when not cached, then saved, and the
			// progress circle replaces the button.
			if (tag != null && tag instanceof String) {
				String s = (String) tag;
				if (!(s.equals(packageInfo.packageId))) {
					return;
				}
				StoreDownloadEntry downloadItem = downloadEntries.get(s);
				if (downloadItem == null) {
					downloadItem = stickerRepository.getDownloadEntry(s);
				}
				downloadItem.total = (int) downloaded;
				downloadItem.downloaded = (int) total;
				downloadEntries.put(s, downloadItem);
				stickerRepository.saveDownloadEntry(downloadItem.packageId, downloadItem);
				if (progressButton != null) {
					ThreadHelper.postToMain(new Runnable() {
						@Override
						public void run() {
							progressButton.setVisibility(View.GONE);
							progressView.setVisibility(View.VISIBLE);
							progressView.setProgress(percent);
						}
					});
				}
			}
		}

		/**
		 * Answers whether this package's download should stop. The tag is cast to String, and the
		 * answer is false for other packages or when no flag was set.
		 */
		@Override
		public boolean isCancelled(Object tag) {
			String s = (String) tag;
			if (!(s.equals(packageInfo.packageId))) {
				return false;
			}
			return downloadingFlags.get(s) != null ? downloadingFlags.get(s) : false;
		}

		/**
		 * On success, the entry takes its sizes and version from the package detail, is marked
		 * finished with status 4, is saved at once and again on a worker, and the button moves to
		 * state 3. On failure, the status returns to 1 so the next click starts over, and the
		 * button goes back to state 1.
		 */
		@Override
		public void onDone(Object tag, int resType, boolean success) {
			Logger.info("tag:" + tag + ", success:" + success + ", resType:" + resType);
			if (success) {
				if (tag != null && tag instanceof String) {
					String s = (String) tag;
					if (!(s.equals(packageInfo.packageId))) {
						return;
					}
					StoreDetailEntry item = stickerRepository.getPackageDetail(s);
					Logger.info("item:" + item);
					StoreDownloadEntry downloadItem = downloadEntries.get(s);
					if (downloadItem == null) {
						downloadItem = stickerRepository.getDownloadEntry(s);
					}
					Logger.info("downloadItem:" + downloadItem);
					if (item != null && downloadItem != null) {
						downloadItem.total = item.size;
						downloadItem.downloaded = item.size;
						downloadItem.finished = true;
						downloadItem.errorCode = item.version;
						downloadItem.status = 4;
						if (item != null) {
							downloadItem.errorCode = item.version;
							stickerRepository.saveDownloadEntry(s, downloadItem);
						}
						final StoreDownloadEntry downloadEntry = downloadItem;
						ThreadHelper.execute(new Runnable() {
							@Override
							public void run() {
								loadRepository(true);
								stickerRepository.saveDownloadEntry(downloadEntry.packageId, downloadEntry);
							}
						});
					}
					if (progressButton != null) {
						progressButton.setState(3);
					}
				}
			} else {
				if (tag != null && tag instanceof String) {
					String s = (String) tag;
					if (!(s.equals(packageInfo.packageId))) {
						return;
					}
					StoreDetailEntry item = stickerRepository.getPackageDetail(s);
					StoreDownloadEntry downloadItem = downloadEntries.get(s);
					Logger.info("item:" + item + ", downloadItem:" + downloadItem);
					if (item != null && downloadItem != null) {
						downloadItem.status = 1;
						downloadItem.finished = false;
						final StoreDownloadEntry downloadEntry = downloadItem;
						ThreadHelper.execute(new Runnable() {
							@Override
							public void run() {
								stickerRepository.saveDownloadEntry(downloadEntry.packageId, downloadEntry);
							}
						});
					}
					if (progressButton != null) {
						progressButton.setState(1);
					}
				}
			}
		}
	}

	/**
	 * One strip tab and its pages. tabKey is the package id or one of the fixed keys used by
	 * loadTabs, tabType is 1 for emoji, 2 for favorites and 3 for packages, tabIndex must match
	 * the tab's position in the tab list, and currentIndex is the page last shown within the tab.
	 */
	public class StickerTab {
		public String tabKey;
		List<StickerPageAdapter> pages;
		int pageCount;
		int tabType;
		public int tabIndex;
		public Drawable icon;
		boolean loaded = false;
		int currentIndex = 0;

		public StickerTab(String key, int type, int startIndex) {
			this.tabKey = key;
			this.tabType = type;
			this.tabIndex = startIndex;
		}

		/**
		 * Splits items into pages, replacing any earlier pages. The item type must match tabType:
		 * an emoji array for 1, a string array for 2, and a sticker package or user package item
		 * for 3. pageCount is (totalCount - 1) / countPerPage + 1, so with 8 per page, 17 items
		 * give 3 pages and 0 items give 1 empty page.
		 */
		public void setItems(Object items) {
			Object allItems = items;
			loaded = true;
			int totalCount = 0;
			int countPerPage = 0;
			if (tabType == 1) {
				int itemWidth = context.getResources().getInteger(R.integer.p);
				int itemHeight = context.getResources().getInteger(R.integer.o);
				EmojiItem[] emojiItems = (EmojiItem[]) items;
				totalCount = emojiItems != null ? emojiItems.length : 0;
				// Emoji pages hold one cell fewer than the grid size; for example, a 7 by 3 grid
				// holds 20, so 45 emojis make 3 pages.
				countPerPage = itemWidth * itemHeight - 1;
			} else if (tabType == 2) {
				int itemWidth = context.getResources().getInteger(R.integer.v);
				int itemHeight = context.getResources().getInteger(R.integer.u);
				String[] favorites = (String[]) items;
				totalCount = favorites != null ? favorites.length : 0;
				countPerPage = itemWidth * itemHeight;
			} else if (tabType == 3) {
				int itemWidth = context.getResources().getInteger(R.integer.v);
				int itemHeight = context.getResources().getInteger(R.integer.u);
				if (items instanceof StickerPackage) {
					StickerPackage packageItem = (StickerPackage) items;
					totalCount = packageItem.stickers != null ? packageItem.stickers.size() : 0;
					countPerPage = itemWidth * itemHeight;
				} else {
					// A user package item is converted to a sticker package but counted as 0
					// items, which gives one empty page showing the download header.
					StickerPackage packageItem = ((MyPackageItem) items).toStickerItem();
					totalCount = 0;
					countPerPage = itemWidth * itemHeight;
					allItems = packageItem;
				}
			} else {
				// An unknown type gets totalCount 0 and countPerPage 1, so pageCount is (-1) / 1 +
				// 1 = 0 and no pages are made.
				allItems = null;
				totalCount = 0;
				countPerPage = 1;
			}
			pageCount = (totalCount - 1) / countPerPage + 1;
			List<StickerPageAdapter> pages = new ArrayList<>();
			for (int i = 0; i < pageCount; ++i) {
				StickerPageAdapter pa = null;
				if (tabType == 1) {
					EmojiItem[] emojiItems = (EmojiItem[]) items;
					pa = new EmojiPageAdapter(emojiItems, i * countPerPage, countPerPage, this);
				} else if (tabType == 2) {
					String[] favorites = (String[]) items;
					pa = new FavoritePageAdapter(favorites, i * countPerPage, countPerPage, this);
				} else if (tabType == 3) {
					pa = new StorePackagePageAdapter((StickerPackage) allItems, i * countPerPage, countPerPage, this);
				}
				pages.add(pa);
			}
			this.pages = pages;
		}
	}
}
