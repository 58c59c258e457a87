/*
 * Shows a paged banner card in a discovery list that rotates on its own, with an optional card
 * that shows the weather. The adapter reports Integer.MAX_VALUE pages and maps each page to a card
 * by position modulo the card count, so the pager wraps without end. setCards copies the cards,
 * jumps to a page whose modulo is zero and rebuilds the dot indicators. One autoScrollTask moves
 * forward one page every autoScrollDelay ms; touch, onHidden, onRefresh and the refresh spinner
 * remove it, and idle pages, touch release, onAttached, bindData and weather updates post it
 * again. The weather card listens on a WeatherManager that is fetched on a worker thread, and each
 * update rebuilds that card's page.
 */
package ai.evroza.videochat;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.RoundCornerFrameLayout;
import com.dalveno.cmp.YcViewPager;
import com.dalveno.library.entry.WeatherEntry;
import com.dalveno.ui.call.map.LocationEntry;

public class BannerView extends DiscoveryItemView implements ViewPager.OnPageChangeListener, View.OnTouchListener {
    /**
     * Stays null until UserDataManager returns a manager on a worker thread, so every use checks
     * for null first.
     */
    private WeatherManager weatherManager;
    /**
     * Kept only so onRefresh can dismiss the location-services dialog that checkLocationPermission
     * shows.
     */
    private ConfirmDialog locationPrompt;
    /**
     * Kept only so onRefresh can dismiss the settings dialog that checkLocationPermission shows.
     */
    private ConfirmDialog fallbackPrompt;
    private YcViewPager viewPager;
    private LinearLayout indicatorContainer;
    /**
     * One dot per card, in card order; null until setCards first receives a non-empty deque.
     */
    private ImageView[] indicators;
    private BannerAdapter adapter;

    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while it is set, bindData and idle
     * page events do not restart the timer.
     */
    private boolean touching = false;
    
    /**
     * Milliseconds between automatic page advances.
     */
    final int autoScrollDelay = 4000;
    /**
     * False from the start: a card bound while its page already shows gets no onAttached, so it
     * scrolls until onHidden or onRefresh pauses it.
     */
    boolean paused = false;
    /**
     * Moves the pager one page forward, then posts itself again unless paused, which forms the
     * repeating chain; most callers remove it before posting so that only one run is pending.
     */
    private Runnable autoScrollTask = new Runnable() {
        
        @Override
        public void run() {
            Activity current = activity;
            // A missing or finishing activity ends the chain, because the task returns before it
            // reposts.
            if (current == null || current.isFinishing()) {
                return;
            }
            
            YcViewPager pager = viewPager;
            if (pager != null) {
                // The count is Integer.MAX_VALUE, so +1 always has a next page, and the modulo
                // mapping wraps it back to the first card after the last.
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
            
            if (!paused) {
                postDelayed(this, autoScrollDelay);
            }
        }
    };
    
    /**
     * Screen width less 32dp on large screens or 24dp otherwise; for example, a 1080px screen at
     * density 3 loses 72px and gives 1008.
     */
    final int cardWidth = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(DeviceInfo.isLargeScreen() ? 32 : 24);
    /**
     * Height follows width by a fixed ratio and the cast truncates: 1008 * 0.15243903 ≈ 153.66
     * gives 153.
     */
    final int cardHeight = (int)(cardWidth * 0.15243903f);
    
    /**
     * Wires the pager to the adapter, the page listener and the touch listener, and keeps two
     * pages live on each side; the pager height is set to cardHeight so that it matches the cards
     * that instantiateItem sizes.
     */
    public BannerView(Activity activity, BaseCardAdapter cardAdapter, WorkerPool workerPool, LayoutInflater inflater) {
        super(activity, cardAdapter, workerPool, inflater, R.layout.no);
        viewPager = (YcViewPager) root.findViewById(R.id.b4_);
        viewPager.setTrackHost(this);
        indicatorContainer = (LinearLayout) root.findViewById(R.id.u1);
        viewPager.setOffscreenPageLimit(2);
        adapter = new BannerAdapter(activity, viewPager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
        viewPager.setOnTouchListener(this);
        android.view.ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
        if (lp != null) {
            lp.height = cardHeight;
            viewPager.setLayoutParams(lp);
        }
    }

    @Override
    public void bindData(DiscoveryItem data, int position) {
        if (adapter != null) {
            adapter.setCards(data.children);
        }
        if (!touching) {
            removeCallbacks(autoScrollTask);
            postDelayed(autoScrollTask, autoScrollDelay);
        }
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
        // Restarting only at idle makes a manual swipe reset the full countdown, and it never
        // resumes while the card is touched or paused.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (!touching && !paused) {
                removeCallbacks(autoScrollTask);
                postDelayed(autoScrollTask, autoScrollDelay);
            }
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        loadWeatherAt(position);
        if (indicators == null) {
            return;
        }
        int count = indicators.length;
        int real = position % count;
        for (int i = 0; i < count; i++) {
            if (i == real) {
                indicators[i].setBackgroundResource(R.drawable.ai8);
            } else {
                indicators[i].setBackgroundResource(R.drawable.ai_);
            }
        }
    }

    /**
     * Assumes a non-empty deque, because the modulo divides by its size; only a card with bannerId
     * "bi_weather" goes on to fetch the manager and check its location.
     */
    private void loadWeatherAt(int position) {
        if (adapter == null || adapter.cards == null) {
            return;
        }
        
        DiscoveryItem item = adapter.cards.get(position % adapter.cards.size());
        if (item == null || !"bi_weather".equals(item.bannerId)) {
            return;
        }
        
        if (weatherManager == null) {
            // The first call fetches the manager on a worker thread and runs ensureLocation there,
            // but only if a manager comes back.
            ThreadDispatcher.execute(new Runnable() {
                
                @Override
                public void run() {
                    weatherManager = UserDataManager.getWeatherManager();
                    if (weatherManager != null) {
                        ensureLocation();
                    }
                }
            });
        } else {
            ensureLocation();
        }
    }
    
    /**
     * Requests location-based weather only when fine location is already granted and nothing is
     * cached; it never prompts for permission itself.
     */
    private void ensureLocation() {
        boolean noCachedWeather = weatherManager.getCachedWeather() == null;
        boolean hasLocPermission = PermissionChecker.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (hasLocPermission && noCachedWeather) {
            weatherManager.requestLocationWeather();
        }
    }
    
    @Override
    public void onHidden() {
        removeCallbacks(autoScrollTask);
        paused = true;
    }
    
    @Override
    public void onAttached() {
        paused = false;
        removeCallbacks(autoScrollTask);
        postDelayed(autoScrollTask, autoScrollDelay);
    }
    
    @Override
    public void onRefresh() {
        paused = true;
        removeCallbacks(autoScrollTask);
        if (weatherManager != null) {
            weatherManager.clearWeatherUpdateListener();
        }
        
        DialogUtils.dismissDialog(locationPrompt);
        locationPrompt = null;
        DialogUtils.dismissDialog(fallbackPrompt);
        fallbackPrompt = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touching = true;
            removeCallbacks(autoScrollTask);
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            touching = false;
            postDelayed(autoScrollTask, autoScrollDelay);
            break;
        }
        return false;
    }
    
    @Override
    public void bindIcon(DiscoveryItem item, ImageView target) {
        refreshHost();
    }
    
    /**
     * A null or empty deque leaves the existing dots and array as they were.
     */
    private void buildIndicators(CircularDeque<DiscoveryItem> items) {
        if (items == null || (items.size() == 0)) {
            return;
        }

        indicators = new ImageView[items.size()];
        indicatorContainer.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            ImageView view = new ImageView(activity);
            // Raw pixel sizes: 16x16 dots with 5px side margins.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(16, 16);
            params.setMargins(5, 0, 5, 0);
            view.setLayoutParams(params);
            // The first dot starts highlighted to match centerOnFirstCard, which always lands on
            // card 0.
            if (i == 0) {
                view.setBackgroundResource(R.drawable.ai8);
            } else {
                view.setBackgroundResource(R.drawable.ai_);
            }
            indicators[i] = view;
            indicatorContainer.addView(indicators[i]);
        }
    }

    /**
     * Inner class, so it shares autoScrollTask, weatherManager, activity and the scroll timer of
     * the enclosing view.
     */
    class BannerAdapter extends BasePagerAdapter implements View.OnClickListener {
        private final LayoutInflater inflater;
        private CircularDeque<DiscoveryItem> cards = new CircularDeque<DiscoveryItem>(8);
        private final ViewPager pager;
        
        public BannerAdapter(Context context, ViewPager pager) {
            this.pager = pager;
            inflater = LayoutInflater.from(context);
        }
        
        /**
         * Fills the adapter's own deque one element at a time; it notifies before recentering so
         * the pager already sees the new count when it jumps.
         */
        public void setCards(CircularDeque<DiscoveryItem> cards) {
            this.cards.clear();
            if (cards != null && !cards.isEmpty()) {
                for (int i = 0; i < cards.size(); i++) {
                    this.cards.add(cards.get(i));
                }
            }
            notifyDataSetChanged();
            centerOnFirstCard(false);
            buildIndicators(cards);
        }
        
        /**
         * Starts near the middle of the int range so the user can swipe about a billion pages
         * either way, then moves down to a multiple of the size; after one subtraction the modulo
         * is zero, so the loop runs at most twice.
         */
        private void centerOnFirstCard(boolean smoothScroll) {
            if (cards.isEmpty()) {
                return;
            }
            
            // With 5 cards: 1073741823 % 5 = 3, so the position becomes 1073741820, whose modulo
            // is 0, and card 0 is shown.
            int position = Integer.MAX_VALUE / 2;
            while (true) {
                int modulo = position % cards.size();
                if (DebugFlags.ENABLED) {
                    FileLogger.info("Discovery pager modulo : " + modulo);
                }
                if (modulo == 0) {
                    break;
                } else {
                    // jump to left
                    position = position - modulo;
                }
            }
            pager.setCurrentItem(position, smoothScroll);
            removeCallbacks(autoScrollTask);
            postDelayed(autoScrollTask, autoScrollDelay);
        }
        
        @Override
        public int getCount() {
            // Integer.MAX_VALUE pages make the pager wrap without end; with no cards it reports 0,
            // so no page is created.
            return cards.size() > 0 ? Integer.MAX_VALUE : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
            if (refreshingView != null) {
                refreshingView.clearAnimation();
                refreshingView = null;
            }
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int index = position % cards.size();
            DiscoveryItem item = cards.get(index);
            ViewGroup root;
            if (item != null && "bi_weather".equals(item.bannerId)) {
                root = (ViewGroup)inflater.inflate(R.layout.nt, container, false);
            } else {
                root = (ViewGroup)inflater.inflate(R.layout.np, container, false);
            }
            
            RoundCornerFrameLayout cardLayout = (RoundCornerFrameLayout) root.findViewById(R.id.agf);
            cardLayout.setRoundCornerInDP(2);
            android.view.ViewGroup.LayoutParams lp = cardLayout.getLayoutParams();
            if (lp != null) {
                lp.width = cardWidth;
                lp.height = cardHeight;
                cardLayout.setLayoutParams(lp);
            }
            
            if ("bi_weather".equals(item.bannerId)) {
                bindWeatherCard(item, root, index);
            } else {
                bindNormalCard(item, root);
            }
            // The card's tag feeds onClick and the root's tag feeds getItemPosition; both are
            // needed.
            cardLayout.setTag(item);
            root.setTag(item);
            cardLayout.setOnClickListener(this);
            container.addView(root);
            reportShown(item, item.bannerId);
            return root;
        }
        
        @Override
        public int getItemPosition(Object object) {
            // The -2 result is ViewPager's POSITION_NONE, so a notifyDataSetChanged after a
            // weather update recreates that page with the new entry.
            DiscoveryItem item = (DiscoveryItem) ((View)object).getTag();
            if ("bi_weather".equals(item.bannerId)) {
                // position none: the weather card is always rebuilt
                return -2;
            } else {
                return super.getItemPosition(object);
            }
        }
        
        /**
         * Shows the sticker resource, or a color if there is none, straight away, then hands the
         * same placeholder to loadImage for picUrl.
         */
        private void bindNormalCard(DiscoveryItem item, ViewGroup itemRoot) {
            if (item == null || itemRoot == null) {
                return;
            }
            
            ImageView imageView = (ImageView) itemRoot.findViewById(R.id.a26);
            int placeholder = item.stickerIconResId != 0 ? item.stickerIconResId : R.color.fy;
            imageView.setImageResource(placeholder);
            loadImage(imageView, item.picUrl, placeholder);
        }
        
        /**
         * The refresh button runs a forced check that may request permission; each bind registers
         * a listener tied to this item, and the fields keep their layout defaults until
         * item.weather is set.
         */
        private void bindWeatherCard(DiscoveryItem item, ViewGroup itemRoot, int index) {
            if (item == null || itemRoot == null) {
                return;
            }
            
            ImageView weatherIcon = (ImageView) itemRoot.findViewById(R.id.a4g);
            ImageView weatherDetail = (ImageView) itemRoot.findViewById(R.id.a3w);
            TextView weatherName = (TextView) itemRoot.findViewById(R.id.arr);
            TextView weatherStatus = (TextView) itemRoot.findViewById(R.id.atg);
            TextView weatherAvgTemp = (TextView) itemRoot.findViewById(R.id.asr);
            TextView weatherHighLowTemp = (TextView) itemRoot.findViewById(R.id.ass);
            final ImageView weatherRefresh = (ImageView) itemRoot.findViewById(R.id.a4_);
            weatherRefresh.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    checkLocationPermission(true, true, weatherRefresh);
                    Analytics.logEventWithParam(AppContext.get(), "bannersEvbeNexTab", "Weather", "ClickRefresh");
                }
            });
            
            requestWeather(item, index);
            
            if (item.weather != null) {
                weatherDetail.setVisibility(View.VISIBLE);
                weatherIcon.setImageResource(IconResolver.resolveIconRes(item.weather.code));
                if (!TextUtils.isEmpty(item.weather.station)) {
                    weatherName.setText(item.weather.station);
                }
                String description = IconResolver.getIconLabel(item.weather.code);
                if (!TextUtils.isEmpty(description)) {
                    weatherStatus.setText(description);
                }
                // A temperature of 21 shows as "21°"; a high of 25 and a low of 14 show as
                // "25°/14°".
                weatherAvgTemp.setText(String.valueOf(item.weather.temperature).concat("°"));
                weatherHighLowTemp.setText(String.valueOf(item.weather.highTemperature).concat("°/").concat(String.valueOf(item.weather.lowTemperature)).concat("°"));
            }
        }
        
        /**
         * Last location passed with an update; while it is null, a failed refresh leads to the
         * settings dialog.
         */
        private LocationEntry currentLocation;
        /**
         * Set when the spinner starts, so onWeatherUpdate can keep it visible for at least about a
         * second.
         */
        private long lastRotateTime;
        public void onWeatherUpdate(final WeatherEntry entry, final DiscoveryItem item, LocationEntry location) {
            currentLocation = location;
            // If the spinner started less than 1000ms ago the delay is a full 1000ms, not the
            // remainder; 300ms ago still gives 1000, and 2000ms ago gives 0.
            int delay = System.currentTimeMillis() - lastRotateTime < 1000 ? 1000 : 0;
            ThreadDispatcher.postToMainDelayed(new Runnable() {
                
                @Override
                public void run() {
                    // Runs on the main thread after the delay: it resumes scrolling that
                    // startRotation stopped and halts the spinner.
                    removeCallbacks(autoScrollTask);
                    postDelayed(autoScrollTask, autoScrollDelay);
                    
                    if (rotateAnimator != null) {
                        rotateAnimator.cancel();
                    }
                    if (refreshingView != null) {
                        refreshingView.clearAnimation();
                    }
                }
            }, delay);
            
            // A null entry marks the failure, so the next click shows a dialog instead of
            // fetching; the card is not redrawn.
            if (entry == null || cards == null) {
                if (DebugFlags.ENABLED) {
                    FileLogger.info("[DEV] -------->>>onWeatherUpdate failed");
                }
                weatherFailed = true;
                return;
            }
            weatherFailed = false;
            
            if (item != null && "bi_weather".equals(item.bannerId)) {
                item.weather = entry;
                // The card opens the entry's weather page in the web UI when that is a network
                // URL, and a fixed page otherwise.
                if (!TextUtils.isEmpty(entry.weatherPage) && URLUtil.isNetworkUrl(entry.weatherPage)) {
                    item.action = UiAction.parse("evbenex://ui/web".concat("?url=").concat(entry.weatherPage));
                } else {
                    item.action = UiAction.parse("evbenex://ui/web".concat("?url=").concat("https://m.amberweather.com/?evbenex"));
                }
            }
            
            // Uses the same delay as the spinner stop, so the weather page is rebuilt with the new
            // data at the moment the spinner ends.
            ThreadDispatcher.postToMainDelayed(new Runnable() {
                
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            }, delay);
        }
        
        /**
         * Registers a listener that forwards updates for this item; if the manager is not loaded
         * yet, it is fetched first on a worker thread.
         */
        private void requestWeather(final DiscoveryItem item, int realPosition) {
            if (weatherManager != null) {
                weatherManager.setWeatherUpdateListener(new WeatherManager.OnWeatherUpdateListener() {
                    
                    @Override
                    public void onWeatherUpdated(WeatherEntry entry, LocationEntry target) {
                        onWeatherUpdate(entry, item, target);
                    };
                });
            } else {
                ThreadDispatcher.execute(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (weatherManager == null) {
                            weatherManager = UserDataManager.getWeatherManager();
                        }
                        if (weatherManager != null) {
                            weatherManager.setWeatherUpdateListener(new WeatherManager.OnWeatherUpdateListener() {
                                
                                @Override
                                public void onWeatherUpdated(WeatherEntry entry, LocationEntry target) {
                                    onWeatherUpdate(entry, item, target);
                                }
                            });
                        }
                    }
                });
            }
        }
        
        @Override
        public void onClick(View v) {
            if (BannerView.this.isRapidClick()) {
                return;
            }
            
            DiscoveryItem item = (DiscoveryItem) v.getTag();
            if (item == null) {
                return;
            }
            
            if ("bi_weather".equals(item.bannerId)) {
                if (checkLocationPermission(false, true, null)) {
                    openCard(item);
                }
                Analytics.logEventWithParam(AppContext.get(), "bannersEvbeNexTab", "Weather", "ClickCard");
            } else {
                openCard(item);
            }
        }
        
        /**
         * Does nothing for a card with no action; the openDuobao URI shows a dialog instead and
         * skips dispatch and handleAction.
         */
        private void openCard(DiscoveryItem item) {
            if (item.action != null) {
                if ("evbenex://ui/openDuobao".equals(item.action.uri)) {
                    showDuobaoDialog(activity, item, null);
                    return;
                }
                
                item.action.dispatch(activity);
                // Logs an extra campaign event only when the web action's url parameter is the
                // invite page.
                if (item.action.params != null) {
                    if ("evbenex://ui/web".equals(item.action.uri)
                            && "https://cdn.app.example/activity/inviteFriend/index.html".equals(item.action.params.get("url"))) {
                        Analytics.logEventWithParam(AppContext.get(), "InviteFriendsGetYEE", "Step1_EnterCampaign", "DiscoverTab");
                    }
                }
                handleAction(item, item.bannerId, null);
            }
        }
        
        /**
         * Set by onWeatherUpdate when an update has no entry, and cleared by the next update that
         * has one.
         */
        private boolean weatherFailed;
        private ObjectAnimator rotateAnimator;
        private View refreshingView;
        /**
         * Without permission it may request it and returns false; after a failure while online it
         * shows one dialog at most and returns false without fetching; offline it shows a snackbar
         * and returns false; otherwise it starts a fetch and returns true.
         */
        private boolean checkLocationPermission(boolean force, boolean requestPermission, View refreshButton) {
            boolean granted = PermissionChecker.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                if (weatherFailed && NetworkMonitor.isConnected()) {
                    if (!LocationHelper.isLocationEnabled(AppContext.get())) {
                        locationPrompt = DialogHelper.showLocationDialog(activity);
                    } else if (currentLocation == null) {
                        fallbackPrompt = DialogHelper.showSettingsDialog(activity);
                    }
                    return false;
                }
                
                if (!(NetworkMonitor.isConnected())) {
                    SnackbarUtils.showSnackbar(activity, R.string.b6t, -1);
                    return false;
                }
                fetchWeather(force, refreshButton);
            } else {
                if (requestPermission) {
                    PermissionHelper.requestFineLocationForActivity(activity, 32769);
                }
            }
            return granted;
        }
        
        /**
         * refreshWeather must run off the UI thread, so UI callers hop to a worker, which checks
         * again that the activity is alive.
         */
        private void fetchWeather(final boolean force, final View refreshButton) {
            if (ThreadUtils.isUiThread()) {
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!ActivityState.isActivityAlive(activity)) {
                            return;
                        }
                        
                        if (weatherManager == null) {
                            weatherManager = UserDataManager.getWeatherManager();
                        }
                        if (weatherManager != null) {
                            refreshWeather(weatherManager, force, refreshButton);
                        }
                    }
                });
            } else {
                if (weatherManager == null) {
                    weatherManager = UserDataManager.getWeatherManager();
                }
                if (weatherManager != null) {
                    refreshWeather(weatherManager, force, refreshButton);
                }
            }
        }
        
        /**
         * Fresh weather only gets a snackbar on a forced refresh; stale weather spins the button
         * if there is one, shows a snackbar when forced and requests a new location-based update.
         */
        private void refreshWeather(WeatherManager manager, boolean forceUpdate, View refreshButton) {
            ThreadUtils.ensureNonUiThread();
            if (manager != null) {
                if (manager.isWeatherFresh()) {
                    if (forceUpdate) {
                        SnackbarUtils.showSnackbar(activity, R.string.av9, -1);
                    }
                } else {
                    if (refreshButton != null) {
                        startRotation(refreshButton);
                    }
                    if (forceUpdate) {
                        SnackbarUtils.showSnackbar(activity, R.string.avc, -1);
                    }
                    manager.requestLocationWeather();
                }
            }
        }
        
        /**
         * Posted to the main thread because it is called from a worker; it cancels any earlier
         * spinner, spins for 1000ms per turn without end, and stops auto-scroll until
         * onWeatherUpdate posts it again.
         */
        private void startRotation(final View refreshButton) {
            ThreadDispatcher.postToMain(new Runnable() {
                
                @Override
                public void run() {
                    if (!ActivityState.isActivityAlive(activity)) {
                        return;
                    }
                    if (refreshingView != null) {
                        refreshingView.clearAnimation();
                    }
                    if (rotateAnimator != null) {
                        rotateAnimator.cancel();
                    }
                    refreshingView = refreshButton;
                    rotateAnimator = ObjectAnimator.ofFloat(refreshButton, "rotation", new float[] { 0.0f,  360.0f });
                    rotateAnimator.setDuration(1000);
                    rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    rotateAnimator.start();
                    lastRotateTime = System.currentTimeMillis();
                    removeCallbacks(autoScrollTask);
                }
            });
        }
    }
}
