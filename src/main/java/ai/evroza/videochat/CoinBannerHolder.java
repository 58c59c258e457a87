/*
 * Shows a horizontally paging, endlessly looping banner strip for one coin and advances it on a
 * timer. bind stores the coin, resolves an image loader off the main thread, then builds a
 * BannerAdapter on the main thread. The adapter fetches the coin's banners in the background and,
 * back on the main thread, sizes and shows the strip, or hides it when there are none. Auto-scroll
 * is a single Runnable posted on the pager at a four-second interval. Touches, idle scroll states
 * and the adapter's scrollable flag cancel or reschedule it, and it is only posted once banners
 * have loaded.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalveno.cmp.RoundCornerFrameLayout;
import com.dalveno.cmp.YcViewPager;

import java.util.ArrayList;

public class CoinBannerHolder extends BaseWalletSymbolHolder implements View.OnTouchListener, ViewPager.OnPageChangeListener {
    private YcViewPager pager;
    private View bannerContainer;
    private CoinItem banners;//广告数据
    private BannerAdapter adapter;
    /**
     * True between a finger down and the matching up or cancel on the pager. While it is set, an
     * idle scroll state does not reschedule auto-scroll.
     */
    private boolean userTouching;
    /**
     * Set once a non-empty banner list is shown. Before that, the touch and scroll-state handlers
     * leave the timer alone.
     */
    private boolean bannersLoaded;
    /**
     * While this is true, autoScrollTask still advances one page per run but does not repost
     * itself. The next run then comes from onPageScrollStateChanged once the page change settles
     * to idle.
     */
    boolean paused = true;

    /**
     * Delay between automatic page advances: 4 × 1000 = 4000 ms.
     */
    final int scrollIntervalMs = 4 * 1000;

    public CoinBannerHolder(Activity activity, WalletTransactionFragment data,
                         WalletSymbolAdapter listener, ViewGroup parent, int holderType,
                         LayoutInflater inflater, YeeWalletManager imageLoader,
                         int layoutId) {
        super(activity, data, listener, parent, holderType, inflater, imageLoader, layoutId);
        pager = ((YcViewPager) itemView.findViewById(R.id.b4_));
        bannerContainer = itemView.findViewById(R.id.b8);
        pager.setTrackHost(this);
        pager.addOnPageChangeListener(this);
        pager.setOnTouchListener(this);
    }

    /**
     * 设置广告是否可见
     */
    private void setBannerVisible(boolean visible, CoinBanner banner) {
        // The pager is resized only when the strip is being shown with a banner, using the screen
        // width and that banner's picture size. Hiding skips the resize.
        if (visible && banner != null) {
            int width = ScreenUtils.getScreenWidth();
            ViewGroup.LayoutParams pagerLp = resizeForItem(banner, width,
                    pager.getLayoutParams());
            if (pagerLp != null) {
                pager.setLayoutParams(pagerLp);
            }
        }
        pager.setVisibility(visible ? View.VISIBLE : View.GONE);
        bannerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets lp to the given width and to a height taken from the banner picture's height-to-width
     * ratio. When either picture dimension is 0, a fixed ratio of the width is used instead: a
     * width of 1080 gives 1080 × 0.15243902439024 ≈ 164.6, truncated to 164. A null lp is returned
     * unchanged.
     */
    private ViewGroup.LayoutParams resizeForItem(CoinBanner banner, int width, ViewGroup.LayoutParams lp) {
        int height;
        if (banner.picWidth != 0 && banner.picHeight != 0) {
            height = (int) (width * (banner.picHeight / banner.picWidth));
        } else {
            height = (int) (width * 0.15243902439024f);
        }
        if (lp != null) {
            lp.width = width;
            lp.height = height;
        }
        return lp;
    }

    @Override
    public void bind(CoinItem data, int position) {
        // Binding is skipped when there is no item, no fragment, or the fragment reports its
        // activity gone.
        if (data == null || this.data == null || this.data.isActivityGone()) {
            return;
        }
        // Kept in a field so that loadBanners can read the coin id when its background task runs.
        banners = data;
        // The loader lookup happens off the main thread. The adapter is created and attached only
        // after posting back to the main thread, because attaching it changes the pager view.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                if (imageLoader == null) {
                    imageLoader = UserDataManager.getWalletManager();
                }
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // Each bind replaces the adapter, so the scrollable flag and the banner
                        // list start fresh.
                        adapter = new BannerAdapter(activity, pager, imageLoader);
                        pager.setAdapter(adapter);
                        adapter.loadBanners();
                    }
                });
            }
        });
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // When a scroll settles and no finger is down, any pending run is removed before a new one
        // is posted, so one advance is queued from here. This path is also what keeps the timer
        // going after autoScrollTask changes the page.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (!userTouching && bannersLoaded) {
                pager.removeCallbacks(autoScrollTask);
                if (canAutoScroll()) {
                    pager.postDelayed(autoScrollTask, scrollIntervalMs);
                }
            }
        }

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // On down, the pending advance is cancelled so the pager does not move under the finger.
        // On up or cancel, it is posted again after the full interval. Returning false leaves the
        // event to the pager, so manual swiping still works.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                userTouching = true;
                if (bannersLoaded) {
                    pager.removeCallbacks(autoScrollTask);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                userTouching = false;
                if (bannersLoaded) {
                    if (canAutoScroll()) {
                        pager.postDelayed(autoScrollTask, scrollIntervalMs);
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Allows auto-scroll when no adapter exists yet or the adapter is scrollable. Otherwise it
     * also removes any queued run, so one call both answers and cancels.
     */
    private boolean canAutoScroll() {
        if (adapter == null || adapter.scrollable) {
            return true;
        }
        pager.removeCallbacks(autoScrollTask);
        return false;
    }

    /**
     * Moves the pager one page forward on each run. Because getCount reports Integer.MAX_VALUE,
     * this keeps going past the last banner, and instantiateItem wraps the position back into the
     * list.
     */
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (pager != null) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }

            if (paused || !canAutoScroll()) {
                return;
            }
            pager.postDelayed(this, scrollIntervalMs);
        }
    };

    /**
     * Pager adapter that holds the fetched banners. It reports an endless page count and builds
     * each page from the banner at position modulo the list size. Each page's picture is loaded
     * from the image loader's cache or on a worker thread, and a tap runs the banner's action.
     */
    class BannerAdapter extends BasePagerAdapter implements View.OnClickListener {

        private final ViewPager pager;

        private final LayoutInflater inflater;
        private final ArrayList<CoinBanner> items = new ArrayList<CoinBanner>();
        private Activity activity;
        private YeeWalletManager imageLoader;
        private CircularDeque<String> loadingKeys = new CircularDeque<String>();
        /**
         * Cleared when the shown list has one banner or fewer, so that canAutoScroll stops the
         * timer for a single banner.
         */
        public boolean scrollable = true;

        BannerAdapter(Activity activity, ViewPager pager, YeeWalletManager manager) {
            this.activity = activity;
            this.pager = pager;
            this.imageLoader = manager;
            inflater = LayoutInflater.from(activity);
        }

        /**
         * Fetches the banners for the bound coin's id on a worker thread and hands the list to
         * showBanners.
         */
        private void loadBanners() {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<CoinBanner> result = TransactionUiHelper.getCoinBanners(banners.coinId);
                    showBanners(result);
                }
            });
        }

        /**
         * 显示广告
         */
        private void showBanners(final ArrayList<CoinBanner> banners) {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    // The result may arrive after the activity has started finishing. In that case
                    // nothing is changed.
                    if (!isAlive()) {
                        return;
                    }
                    if (banners == null || banners.size() == 0) {
                        setBannerVisible(false, null);
                        return;
                    }
                    // The first banner's picture size decides the strip height for all pages.
                    setBannerVisible(true, (banners.get(0)));
                    //设置广告是否自动滚动的标识
                    bannersLoaded = true;
                    // Clearing before adding means a repeat load replaces the pages rather than
                    // duplicating them.
                    items.clear();
                    //把广告数据添加到广告列表中
                    items.addAll(banners);
                    if (items.size() <= 1) {
                        scrollable = false;
                    }
                    notifyDataSetChanged();
                    // Starts the four-second timer fresh. With one banner, canAutoScroll returns
                    // false and nothing is queued.
                    restartAutoScroll(false);
                }
            });
        }


        private void restartAutoScroll(boolean reSet) {
            // Does nothing for an empty list. Otherwise it removes any queued run and posts one
            // new run when scrolling is allowed.
            if (!items.isEmpty()) {
                pager.removeCallbacks(autoScrollTask);
                if (canAutoScroll()) {
                    pager.postDelayed(autoScrollTask, scrollIntervalMs);
                }
            }
        }

        @Override
        public int getCount() {
            // Any non-empty list reports Integer.MAX_VALUE pages, so paging never reaches an end.
            // An empty list reports 0.
            return (items.size() <= 0 ? 0 : Integer.MAX_VALUE);
        }

        /**
         * 初始化容器指定位置的视图
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Maps the virtual page back to a banner. With 3 banners, page 7 gives 7 % 3 = 1, the
            // second banner.
            position %= items.size();
            final CoinBanner item = items.get(position);
            final ViewGroup ly = (ViewGroup) inflater.inflate(R.layout.rr, container, false);
            final RoundCornerFrameLayout rcf = (RoundCornerFrameLayout) ly.findViewById(R.id.agf);
            int width = ScreenUtils.getScreenWidth();
            // Each page is as wide as the screen minus 32 dp on large screens or 24 dp otherwise.
            // Its height follows the same ratio rule as the pager.
            ViewGroup.LayoutParams lp = resizeForItem(item, width - ScreenUtils.dpToPx(DeviceInfo.isLargeScreen() ? 32 : 24), rcf.getLayoutParams());
            if (lp != null) {
                rcf.setLayoutParams(lp);
            }
            rcf.setRoundCornerInDP(2);
            bindItem(item, ly);
            // The banner is stored as the tag of the clickable frame, where onClick reads it back.
            rcf.setTag(item);
            ly.setTag(item);
            rcf.setOnClickListener(this);
            container.addView(ly);
            // The inflated layout itself is the page key, which is why isViewFromObject compares
            // the view with the object directly.
            return ly;
        }

        /**
         * 绑定item数据
         */
        private void bindItem(CoinBanner bannerInfo, ViewGroup view) {
            if (bannerInfo == null || view == null) {
                return;
            }
            loadImage((ImageView) view.findViewById(R.id.a26), bannerInfo.picUrl, R.color.fy);
        }

        /**
         * Tags the ImageView with the key first and shows the default image, so a reused view does
         * not keep an earlier banner's picture. An empty key stops there, and a cache hit is shown
         * at once. Otherwise the fragment's executor loads the bitmap, and the main-thread post
         * sets it only if the view's tag still equals this key. A page rebound to another banner
         * in the meantime is left alone.
         */
        private void loadImage(final ImageView iv, final String key, final int defaultImageId) {
            //重用，先设置tag
            iv.setTag(R.id.b49, key);
            //1、先采用默认的图片
            iv.setImageResource(defaultImageId);
            if (TextUtils.isEmpty(key)) {
                return;
            }
            Bitmap bitmap = imageLoader.getBitmapFromCache(key);
            if (bitmap != null) {
                iv.setImageBitmap(bitmap);
            } else {
                //没有缓存，在线程中加载
                data.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAlive()) {
                            return;
                        }
                        final Bitmap bm = imageLoader.getSignUpNotifyAlarmIdFor(key);
                        if (bm != null) {
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAlive()) {
                                        return;
                                    }
                                    if (!TextUtils.equals((String) iv.getTag(R.id.b49), key)) {
                                        return;
                                    }
                                    iv.setImageBitmap(bm);
                                }
                            });
                        }
                    }
                });
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view.equals(o);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added to the container.
            container.removeView((View) object);
        }

        @Override
        public void onClick(View view) {
            // Taps with no tagged banner, or after the activity has started finishing, do nothing.
            // Otherwise the banner's action, if present, runs with the activity.
            if (view != null) {
                Object tag = view.getTag();
                if (tag == null) {
                    return;
                }
                if (!isAlive()) {
                    return;
                }
                CoinBanner banner = (CoinBanner) tag;

                if (banner.action != null) {
                    banner.action.perform(activity);
                }
            }
        }

        /**
         * The adapter counts as alive while the activity exists and is not finishing. showBanners,
         * loadImage and onClick check this before touching views or running actions.
         */
        private boolean isAlive() {
            return activity != null && !activity.isFinishing();
        }
    }
}
