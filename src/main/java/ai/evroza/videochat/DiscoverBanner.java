/*
 * Shows a looping, auto-advancing card carousel for the discovery list, with one special card type
 * that displays live weather. The outer view owns the pager, the auto-scroll timer and the weather
 * manager, and the inner adapter builds pages, binds cards and handles clicks. Data arrives
 * through bindData, which copies the children into the adapter, jumps to a page whose index is a
 * multiple of the item count and starts the timer. A weather card registers a listener when bound.
 * Updates pass through onWeatherUpdate, which stores the weather on the item and rebuilds the
 * page. Touch, visibility and refresh callbacks cancel or reschedule the one shared
 * autoScrollTask.
 */
package ai.evroza.videochat;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.RoundCornerFrameLayout;
import com.dalveno.cmp.YcViewPager;
import com.dalveno.library.entry.WeatherEntry;
import com.dalveno.ui.call.map.LocationEntry;

public class DiscoverBanner extends DiscoveryItemView implements ViewPager.OnPageChangeListener, View.OnTouchListener {

    /**
     * Delay in milliseconds between automatic page advances, and before the first advance after
     * any reschedule.
     */
    final int intervalMs = 4000;

    /**
     * When true, autoScrollTask still advances once when it runs but does not repost itself. It
     * starts true and only onAttached clears it.
     */
    boolean autoScrollPaused;

    private YcViewPager pager;

    private View indicator;
    private BannerAdapter adapter;

    final int itemWidth;
    final int itemHeight;

    /**
     * Set between ACTION_DOWN and ACTION_UP/CANCEL. While true, bindData and the idle scroll state
     * do not reschedule the timer.
     */
    private boolean userTouching;

    /**
     * Looked up from UserDataManager on a worker thread the first time it is needed, and shared by
     * the outer view and the adapter.
     */
    private WeatherManager weatherService;

    /**
     * Dialogs opened by ensureLocationPermission after a failed weather load. They are held here
     * so onRefresh can dismiss them.
     */
    private ConfirmDialog locationRequest;
    private ConfirmDialog fallbackLocationRequest;

    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            // Does nothing once the activity is finishing, so a late callback neither moves the
            // pager nor reposts itself.
            if (activity != null && !activity.isFinishing()) {
                if (adapter != null && adapter.items != null) {
                    if (adapter.items.size() <= 1) { //只有一条时不自动滚动
                        return;
                    }
                }
                if (pager != null) {
                    // Moves one page forward. Because getCount is Integer.MAX_VALUE for two or
                    // more items, this keeps going forward instead of wrapping back to zero.
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
                if (!autoScrollPaused) {
                    postDelayed(this, intervalMs);
                }
            }
        }
    };

    public DiscoverBanner(Activity activity, BaseCardAdapter cardAdapter, WorkerPool workerPool, LayoutInflater inflater) {
        super(activity, cardAdapter, workerPool, inflater, R.layout.nq);
        // Auto-scroll stays paused until onAttached. Until then the task posted by bindData
        // advances once without rescheduling itself, although the idle scroll state can post it
        // again.
        autoScrollPaused = true;
        userTouching = false;

        final int screenWidth = ScreenUtils.getScreenWidth();

        DeviceInfo.ensureLoaded();
        itemWidth = screenWidth - ScreenUtils.dpToPx(12);
        // Height is a fixed fraction of width. For example, a 1000 px item width gives (int)(1000
        // × 0.46341464) = 463 px.
        itemHeight = (int) (itemWidth * 0.46341464f);

        pager = (YcViewPager) root.findViewById(R.id.b4_);
        pager.setTrackHost(this);

        indicator = root.findViewById(R.id.ayv);

        // Keeps two pages on each side of the current one instantiated.
        pager.setOffscreenPageLimit(2);
        adapter = new BannerAdapter(activity, pager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
        pager.setOnTouchListener(this);

        //Height is item height plus 56dp scaled by the font scale
        final ViewGroup.LayoutParams layoutParams = pager.getLayoutParams();
        float scale = ScreenUtils.getFontScale(this.activity);
        // A non-positive font scale is treated as 1 so the extra height never collapses. With
        // scale 1.3 the extra is dpToPx((int)72.8) = dpToPx(72).
        if (scale <= 0.0f) {
            scale = 1.0f;
        }
        if (layoutParams != null) {
            layoutParams.height = itemHeight + ScreenUtils.dpToPx((int) (scale * 56.0));
            pager.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void bindData(DiscoveryItem item, int position) {
        if (adapter != null) {
            // Replaces the adapter contents, which also resets the pager to a first page and
            // reschedules the timer through scrollToFirstPage.
            adapter.setItems(item.children);
        }
        if (indicator != null) {
            // The indicator is hidden only when AttributeResources.getMode() returns 1 and shown
            // for every other mode.
            if (AttributeResources.getMode() == 1) {
                indicator.setVisibility(View.GONE);
            } else {
                indicator.setVisibility(View.VISIBLE);
            }
        }

        if (!userTouching) {
            removeCallbacks(autoScrollTask);
            postDelayed(autoScrollTask, intervalMs);
        }
    }

    @Override
    public void bindIcon(DiscoveryItem item, ImageView imageView) {
        // The image argument is ignored here. Binding the icon only calls refreshHost.
        refreshHost();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        loadWeatherAt(position);
    }

    private void loadWeatherAt(int position) {
        if (adapter != null && adapter.items != null) {
            // Maps the virtual pager index back to a real item. With 5 items, page 1073741822
            // becomes item 2. Only the weather card triggers any work.
            final DiscoveryItem item = adapter.items.get(position % adapter.items.size());
            if (item != null && "bi_weather".equals(item.bannerId)) {
                if (weatherService == null) {
                    // The first lookup of the weather manager runs on a worker thread, and
                    // refreshWeatherLocation then runs on that thread too.
                    ThreadDispatcher.execute(new Runnable() {
                        @Override
                        public void run() {
                            weatherService = UserDataManager.getWeatherManager();
                            if (weatherService != null) {
                                refreshWeatherLocation();
                            }
                        }
                    });
                } else {
                    refreshWeatherLocation();
                }
            }
        }
    }

    private void refreshWeatherLocation() {
        // Requests a location-based weather load only when nothing is cached and fine location is
        // already granted. It never asks for the permission itself.
        if (weatherService.getWeather() == null) {
            boolean hasLocationPermission = PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (hasLocationPermission) {
                weatherService.requestLocationWeather();
            }
        }
    }

    @Override
    public void onHidden() {
        // Stops the pending advance and pauses self-rescheduling while the banner is hidden.
        removeCallbacks(autoScrollTask);
        autoScrollPaused = true;
    }

    @Override
    public void onAttached() {
        // Resumes self-rescheduling and restarts the countdown from a full interval.
        autoScrollPaused = false;
        removeCallbacks(autoScrollTask);
        postDelayed(autoScrollTask, intervalMs);
    }

    @Override
    public void onRefresh() {
        // Stops scrolling, detaches the weather listener so no update rebuilds pages during the
        // refresh, and dismisses any location dialogs.
        autoScrollPaused = true;
        removeCallbacks(autoScrollTask);
        if (weatherService != null) {
            weatherService.clearWeatherUpdateListener();
        }

        DialogUtils.dismissDialog(locationRequest);
        locationRequest = null;

        DialogUtils.dismissDialog(fallbackLocationRequest);
        fallbackLocationRequest = null;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Each time a page settles, including after an automatic advance, the countdown restarts
        // unless a finger is still down.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (!userTouching) {
                removeCallbacks(autoScrollTask);
                postDelayed(autoScrollTask, intervalMs);
            }
        }

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A finger down cancels the pending advance so the page does not move under the
                // user.
                userTouching = true;
                removeCallbacks(autoScrollTask);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                userTouching = false;
                // Posts without removing first, then restarts the countdown from a full interval
                // after release.
                postDelayed(autoScrollTask, intervalMs);
                break;
            default:
                break;
        }
        // Returning false leaves the event to the pager, so swiping still works.
        return false;
    }

    class BannerAdapter extends BasePagerAdapter implements View.OnClickListener {

        private final LayoutInflater inflater;
        /**
         * The adapter's own deque. setItems copies elements into it, so clearing it does not touch
         * the caller's collection.
         */
        private CircularDeque<DiscoveryItem> items;
        private final ViewPager viewPager;
        /**
         * Set when the last weather update carried no data. ensureLocationPermission reads it to
         * decide whether to show location dialogs instead of reloading.
         */
        private boolean weatherFailed;
        /**
         * The location from the last weather update. When it is null after a failure, the settings
         * dialog is shown.
         */
        private LocationEntry currentLocation;

        public BannerAdapter(Context context, ViewPager viewPager) {
            items = new CircularDeque<>(8);
            this.viewPager = viewPager;
            this.inflater = LayoutInflater.from(context);
        }

        public void setItems(CircularDeque<DiscoveryItem> items) {
            // An empty or null input leaves the adapter empty. getCount then returns 0 and
            // scrollToFirstPage does nothing.
            this.items.clear();

            if (items != null && !items.isEmpty()) {
                for (int i = 0; i < items.size(); i++) {
                    this.items.add(items.get(i));
                }
            }
            notifyDataSetChanged();
            scrollToFirstPage(false);
        }

        private void scrollToFirstPage(boolean smoothScroll) {
            if (!this.items.isEmpty()) {
                // 从中间位置向下取items数量的整数倍，作为第一页的位置
                int item = 1073741823;
                while (true) {
                    // Subtracting the remainder makes item a multiple of the size, so the loop
                    // runs at most twice. With 4 items, 1073741823 % 4 = 3 gives 1073741820, and
                    // with 3 items the start value already divides evenly.
                    int modulo = item % this.items.size();
                    if (DebugFlags.enabled) {
                        FileLogger.info("Discovery pager modulo : " + modulo);
                    }
                    if (modulo == 0) {
                        viewPager.setCurrentItem(item, smoothScroll);
                        // Landing on the first page restarts the auto-scroll countdown, so every
                        // data bind begins with a full interval.
                        removeCallbacks(autoScrollTask);
                        postDelayed(autoScrollTask, intervalMs);
                        return;
                    }
                    item -= modulo;
                }
            }
        }

        @Override
        public int getCount() { //发给ViewPager的item数量，只有一条时返回实际数量，多条时返回极大值以循环滚动
            if (DiscoverBanner.this.adapter != null && DiscoverBanner.this.adapter.items != null
                    && DiscoverBanner.this.adapter.items.size() <= 1) {
                return items.size();
            }
            // 1073741823 in scrollToFirstPage sits near half of this count, which leaves room to
            // swipe backwards as well as forwards.
            return items.size() > 0 ? Integer.MAX_VALUE : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view.equals(o);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Removing any page clears the spinning refresh view, so a running spin on the weather
            // card's button loses its reference.
            if (spinningView != null) {
                spinningView.clearAnimation();
                spinningView = null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Fails with division by zero if items is empty. getCount returns 0 in that case, so
            // the pager should not ask for pages.
            final int modPosition = position % items.size();
            final DiscoveryItem dummy = items.get(modPosition); //此处指代前边收到的DiscoveryItem数据
            ViewGroup parent;

            if (dummy != null && "bi_weather".equals(dummy.bannerId)) {
                parent = (ViewGroup) inflater.inflate(R.layout.ns, container, false);
            } else {
                parent = (ViewGroup) inflater.inflate(R.layout.nr, container, false);
            }

            //替换item宽高
            final RoundCornerFrameLayout cview = (RoundCornerFrameLayout) parent.findViewById(R.id.agf);
            cview.setRoundCornerInDP(2);
            final ViewGroup.LayoutParams layoutParams = cview.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = itemWidth;
                layoutParams.height = itemHeight;
                cview.setLayoutParams(layoutParams);
            }

            //设置ViewPage之间的间距
            if (this.pageMargin == null) {
                DeviceInfo.ensureLoaded();
                this.pageMargin = -ScreenUtils.dpToPx(6);
                this.viewPager.setPageMargin(this.pageMargin);
            }

            if ("bi_weather".equals(dummy.bannerId)) { //对天气的简单布局
                bindWeatherCard(dummy, parent, modPosition);
            } else {
                bindCommonCard(dummy, parent, modPosition);//非天气信息布局
            }

            // Both tags carry the item. onClick reads the card's tag and getItemPosition reads the
            // page's tag.
            cview.setTag(dummy);
            parent.setTag(dummy);
            cview.setOnClickListener(this);
            container.addView(parent);

            // Runs on every instantiation, so a page that is destroyed and rebuilt, such as the
            // weather page after each update, is reported again.
            DiscoverBanner.this.reportShown(dummy, dummy.bannerId);

            return parent;
        }

        @Override
        public int getItemPosition(Object object) {
            final View view = (View) object;
            final DiscoveryItem dummy = (DiscoveryItem) view.getTag();
            if ("bi_weather".equals(dummy.bannerId)) {
                // POSITION_NONE: the weather page is recreated on every data change
                return -2;
            }
            return super.getItemPosition(object);
        }


        private Integer pageMargin = null;

        //------------------------------- 绑定discovery条目的背景图片，页码，标题，描述------------------------//

        private void bindCommonCard(DiscoveryItem item, ViewGroup parent, int position) {
            if (item == null || parent == null) {
                return;
            }
            final ImageView bg = parent.findViewById(R.id.a26);
            // A zero stickerIconResId falls back to a plain color resource.
            int defaultDrawable = (item.stickerIconResId != 0) ? item.stickerIconResId : R.color.fy;
            bg.setImageResource(defaultDrawable);
            DiscoverBanner.this.loadImage(bg, item.picUrl, defaultDrawable);


            final TextView pageindex = parent.findViewById(R.id.a34);
            // Shows a one-based index over the total, with the index part enlarged. The item at
            // modPosition 2 of 5 shows "3/5".
            pageindex.setText(Html.fromHtml("<big>" + (position + 1) + "/</big>" + items.size())); //设置item是当前几项，以及一共几项的条目显示

            final TextView title = parent.findViewById(R.id.amr); //设置Discoveyttem的name
            title.setText(item.title);

            final TextView subtitle = parent.findViewById(R.id.ug); //设置Discoveryitem的描述
            subtitle.setText(item.subtitle);
        }

        //------------------------------- 绑定天气，内容包括天气图标，城市，温度，天气描述，页码，刷新按钮--------------------------//
        private void bindWeatherCard(DiscoveryItem item, ViewGroup parent, int position) {
            if (item == null || parent == null) {
                return;
            }
            final ImageView picture = parent.findViewById(R.id.a4g);
            final ImageView bg = parent.findViewById(R.id.a3w);

            final TextView city = parent.findViewById(R.id.arr);
            final TextView desc = parent.findViewById(R.id.atg);

            final TextView temp = parent.findViewById(R.id.asr);
            final TextView tmprange = parent.findViewById(R.id.ass);

            final TextView pageindex = parent.findViewById(R.id.a34);
            final TextView title = parent.findViewById(R.id.amr);

            final TextView subtitle = parent.findViewById(R.id.ug);
            final ImageView refresh = parent.findViewById(R.id.a4_);

            refresh.setOnClickListener(new View.OnClickListener() { //刷新天气listener
                @Override
                public void onClick(View v) {
                    // The refresh button shows snackbars and requests the permission if it is
                    // missing, then passes itself so it can spin during the load.
                    ensureLocationPermission(true, true, refresh);
                    Analytics.logNetworkEventWithParam("bannersEvbeNexTab", "Weather", "ClickRefresh");
                }
            });

            // Registers a listener tied to this item on every bind. Each rebuild of the weather
            // page re-registers it.
            requestWeather(item, position); //向天气Manager设置监听通道，返回获取天气数据

            // Default subtitle, replaced by the station name when the weather has one.
            subtitle.setText(R.string.ava);

            //天气数据获取成功，则更新UI
            if (item.weather != null) { //Weather单条消息
                bg.setVisibility(View.VISIBLE);
                picture.setImageResource(IconResolver.resolveIconRes(item.weather.code));

                if (!TextUtils.isEmpty(item.weather.station)) {
                    city.setText(item.weather.station);
                    subtitle.setText(item.weather.station);
                }
                String label = IconResolver.getIconLabel(item.weather.code);
                if (!TextUtils.isEmpty(label)) {
                    desc.setText(label);
                }

                temp.setText(String.valueOf(item.weather.temperature).concat("°"));
                // Renders low and high temperatures. For example, low 12 and high 20 become
                // "12°/20°".
                tmprange.setText(String.valueOf(item.weather.lowTemperature).concat("°/").concat(String.valueOf(item.weather.highTemperature)).concat("°"));
            }

            pageindex.setText(Html.fromHtml("<big>" + (position + 1) + "/</big>" + items.size()));
            title.setText(R.string.avf);
        }


        public void onWeatherUpdate(WeatherEntry wep, final DiscoveryItem item, LocationEntry loc) {
            currentLocation = loc;

            int delay = 0;
            // lastRotateTime starts at 0, so without a recent spin dur is large and the delay is
            // 0.
            final long dur = System.currentTimeMillis() - lastRotateTime;
            if (dur < 1000) {
                // If the spinner started less than a second ago, UI changes wait a full second so
                // the spin stays visible. A spin started 300 ms ago still waits 1000 ms.
                delay = 1000;
            }

            ThreadDispatcher.postToMainDelayed(new Runnable() { //重新开始自动滚动，并停止刷新动画
                @Override
                public void run() {
                    removeCallbacks(autoScrollTask);
                    postDelayed(autoScrollTask, intervalMs);
                    if (rotateAnimator != null) {
                        rotateAnimator.cancel();
                    }
                    if (spinningView != null) {
                        spinningView.clearAnimation();
                    }
                }
            }, delay);

            if (wep == null || items == null) {
                if (DebugFlags.enabled) {
                    FileLogger.info("[DEV] -------->>>onWeatherUpdate failed");
                }
                // A missing result only sets the failure flag. The timer and spinner are still
                // reset by the runnable posted above.
                weatherFailed = true;
                return;
            }


            weatherFailed = false;
            if (item != null && "bi_weather".equals(item.bannerId)) {
                item.weather = wep;
                // A valid network URL from the weather data becomes the card's web action.
                // Anything else falls back to a fixed web page.
                if (!TextUtils.isEmpty(wep.weatherPage) && URLUtil.isNetworkUrl(wep.weatherPage)) {
                    item.action = UiAction.parse("evbenex://ui/web".concat("?url=").concat(wep.weatherPage));
                } else {
                    item.action = UiAction.parse("evbenex://ui/web".concat("?url=").concat("https://m.amberweather.com/?evbenex"));
                }
            }

            ThreadDispatcher.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    // Posted with the same delay as the spinner reset. Through POSITION_NONE this
                    // rebuilds the weather page with the stored data.
                    notifyDataSetChanged();
                }
            }, delay);
        }

        private void requestWeather(final DiscoveryItem item, int pos) {
            if (weatherService != null) {
                weatherService.setWeatherUpdateListener(new WeatherManager.OnWeatherUpdateListener() {
                    @Override
                    public void onWeatherUpdated(WeatherEntry entry, LocationEntry loc) {
                        onWeatherUpdate(entry, item, loc);
                    }
                });
            } else {
                // Without a manager, the lookup and listener registration move to a worker thread.
                // If the lookup still returns null, no listener is set.
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (weatherService == null) {
                            weatherService = UserDataManager.getWeatherManager();
                        }
                        if (weatherService != null) {
                            weatherService.setWeatherUpdateListener(new WeatherManager.OnWeatherUpdateListener() {
                                @Override
                                public void onWeatherUpdated(WeatherEntry entry, LocationEntry loc) {
                                    onWeatherUpdate(entry, item, loc);
                                }
                            });
                        }
                    }
                });
            }
        }

        //------------------------------- 以上天气，以下点击UI ---------------------//

        @Override
        public void onClick(View view) {
            // Ignores taps that isRapidClick reports as too close together.
            if (isRapidClick()) {
                return;
            }

            final DiscoveryItem item = (DiscoveryItem) view.getTag();
            if (item == null) {
                return;
            }

            if ("bi_weather".equals(item.bannerId)) {
                // For the weather card, opening waits on the permission check. Without permission
                // a request is made and nothing opens, and after a failed load or with no network
                // a dialog or snackbar is shown instead. The click is logged in every case.
                if (ensureLocationPermission(false, true, null)) {
                    openItem(item);
                }
                Analytics.logNetworkEventWithParam("bannersEvbeNexTab", "Weather", "ClickCard");
            } else {
                openItem(item);
            }
        }

        private void openItem(DiscoveryItem item) {
            // Items without an action do nothing on click. One specific URI opens a dialog instead
            // of dispatching.
            if (item.action != null) {
                if ("evbenex://ui/openDuobao".equals(item.action.uri)) {
                    DiscoverBanner.this.showDuobaoDialog(activity, item, null);
                } else {
                    item.action.dispatch(DiscoverBanner.this.activity);
                    if (item.action.params != null && "evbenex://ui/web".equals(item.action.uri)) {
                        final String entry = item.action.params.get("url");
                        // Only this exact URL logs the extra campaign event. Every dispatched
                        // action still goes through handleAction.
                        if ("https://static.example/activity/inviteFriend/index.html".equals(entry)) {
                            Analytics.logNetworkEventWithParam("InviteFriendsGetYEE", "Step1_EnterCampaign", "DiscoverTab");
                        }
                    }
                    DiscoverBanner.this.handleAction(item, item.bannerId, null);
                }
            }
        }

        private ObjectAnimator rotateAnimator;
        private long lastRotateTime;
        private View spinningView;

        /**
         * Returns true only when fine location is granted and a refresh was started. The toast
         * argument controls snackbars, request controls asking for the permission, and view is the
         * button to spin.
         */
        private boolean ensureLocationPermission(boolean toast, boolean request, View view) {

            boolean hasLocationPermission = PermissionChecker.checkSelfPermission(DiscoverBanner.this.activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (hasLocationPermission) {
                // After a failed load while online, a disabled location service opens the location
                // dialog. An enabled service with no known location opens the settings dialog.
                // Either way nothing reloads.
                if (weatherFailed && NetworkMonitor.isConnected()) {
                    if (!LocationHelper.isLocationEnabled(AppContext.getContext())) {
                        DiscoverBanner.this.locationRequest = DialogHelper.showLocationDialog(DiscoverBanner.this.activity);
                    } else if (currentLocation == null) {
                        DiscoverBanner.this.fallbackLocationRequest = DialogHelper.showSettingsDialog(DiscoverBanner.this.activity);
                    }
                    return false;
                }

                if (!NetworkMonitor.isConnected()) {
                    SnackbarUtils.showSnackbar(DiscoverBanner.this.activity, R.string.b6t, -1);
                    return false;
                }

                refreshWeather(toast, view);

            } else if (request) {
                PermissionHelper.requestFineLocationForActivity(DiscoverBanner.this.activity, 32769);
            }

            return hasLocationPermission;
        }

        private void refreshWeather(final boolean toast, final View v) {
            // loadWeatherNow refuses the UI thread, so UI-thread callers hop to a worker. The
            // worker skips the load if the activity has died in the meantime.
            if (ThreadUtils.isUiThread()) {
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!ActivityState.isActivityAlive(DiscoverBanner.this.activity)) {
                            return;
                        }
                        if (weatherService == null) {
                            weatherService = UserDataManager.getWeatherManager();
                        }
                        if (weatherService != null) {
                            loadWeatherNow(weatherService, toast, v);
                        }
                    }
                });

            } else {
                if (weatherService == null) {
                    weatherService = UserDataManager.getWeatherManager();
                }
                if (weatherService != null) {
                    loadWeatherNow(weatherService, toast, v);
                }
            }
        }

        private void loadWeatherNow(WeatherManager service, boolean toast, View v) {
            ThreadUtils.ensureNonUiThread();
            if (service == null) {
                return;
            }
            // Fresh weather is not reloaded and only gives feedback. Otherwise the button spins, a
            // snackbar shows if requested, and a location-based load starts whose result arrives
            // through the registered listener.
            if (service.isWeatherFresh()) {
                if (toast) {
                    SnackbarUtils.showSnackbar(DiscoverBanner.this.activity, R.string.av9, -1);
                }
            } else {
                if (v != null) {
                    startRotation(v);
                }
                if (toast) {
                    SnackbarUtils.showSnackbar(DiscoverBanner.this.activity, R.string.avc, -1);
                }
                service.requestLocationWeather();
            }
        }

        private void startRotation(final View v) {
            // Animator work is posted to the main thread because loadWeatherNow runs on a worker.
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (!ActivityState.isActivityAlive(DiscoverBanner.this.activity)) {
                        return;
                    }

                    if (spinningView != null) {
                        spinningView.clearAnimation();
                    }
                    if (rotateAnimator != null) {
                        rotateAnimator.cancel();
                    }

                    spinningView = v;
                    // Spins one full turn per second with no end. onWeatherUpdate cancels it once
                    // a result arrives.
                    rotateAnimator = ObjectAnimator.ofFloat(v, "rotation", 0f, 360f);

                    rotateAnimator.setDuration(1000);
                    rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    rotateAnimator.start();

                    // Read by onWeatherUpdate to keep the spinner visible for at least one second.
                    lastRotateTime = System.currentTimeMillis();

                    //暂停自动滚动
                    removeCallbacks(autoScrollTask);
                }
            });

        }

    }


}
