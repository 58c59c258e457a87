/*
 * Builds a pager from a copy of the pending list, with one page per item. Type 1 items get an
 * ImagePreviewFragment and type 2 items a VideoPlayFragment; all pages share one WorkerPool that
 * is created in onCreateView and shut down in onDestroy. currentIndex follows the settled page and
 * drives the select button, which adds the shown item to the shared selection list or removes it.
 * Send checks the shown item, adds it if there is room, and finishes with RESULT_OK and a send
 * extra. Taps on image pages and video play start and stop switch the bars through animateBars.
 */
package ai.evroza.videochat;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.cmp.YcViewPager;
import com.dalveno.ui.DalvenoContainerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager over the pending photos in PhotoPickerFragment.SelectedPhotos. It toggles selection
 * of the shown item and sends it. Taps on a page show or hide the bars.
 */
public class MediaPreviewFragment extends BaseContainerFragment implements VideoPlayFragment.PlayStateListener, ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * True while the title and bottom bars are hidden and the window is full screen; it starts
     * false.
     */
    boolean titleHidden;

    YCTitleBar titleBar4;
    TextView counterLabel;
    ImageButton selectButton;
    Button sendButton;

    YcViewPager viewPager;
    RelativeLayout bottomBar;
    private CoordinatorLayout coordinator;
    RelativeLayout rootLayout;

    /**
     * Own copy of the pending list taken in onCreateView, so clearing the pending list in
     * onDestroy does not change the pages.
     */
    private List<MediaItem> mediaList = new ArrayList<>();
    private WorkerPool executor = null;

    /**
     * Index of the page the select button acts on; it starts from the selectIndex argument and is
     * updated by selectPage.
     */
    int currentIndex;

    public class PreviewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Current primary page as last reported to setPrimaryItem; onPageScrolled uses it to stop
         * or reset that page.
         */
        public Fragment currentFragment = null;

        public PreviewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return (null == mediaList) ? 0 : mediaList.size();
        }

        @Override
        public Fragment getItem(int i) {
            // Pages are built from mediaList in order, so page i always shows mediaList.get(i);
            // any type other than 1 or 2 yields null.
            MediaItem media = mediaList.get(i);
            switch (media.type) {
                case 1: {
                    // The page uses position and listSize only in its logs; clickListener routes a
                    // tap on the image to onClick here.
                    ImagePreviewFragment fragment = new ImagePreviewFragment(executor);
                    fragment.path = media.path;
                    fragment.media = media;
                    fragment.clickListener = MediaPreviewFragment.this;
                    fragment.position = i;
                    fragment.listSize = mediaList.size();
                    return fragment;
                }
                case 2: {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("action.auto_play", false);
                    bundle.putInt("extra.media_width", media.width);
                    bundle.putInt("extra.media_height", media.height);
                    bundle.putInt("extra.media_type", 5);
                    bundle.putString("extra.media_source", media.path);

                    VideoPlayFragment videoPlayFragment = new VideoPlayFragment(bundle, executor);
                    // As listener, this fragment hears play start and stop and hides or shows the
                    // bars in response.
                    videoPlayFragment.listener = MediaPreviewFragment.this;
                    videoPlayFragment.usage = VideoPlayFragment.ExtraUsage.ExtraOfUsedForAlbum;
                    return videoPlayFragment;
                }
                default: {
                    return null;
                }
            }
        }

        // -2 (POSITION_NONE): pages are always recreated
        @Override
        public int getItemPosition(Object o) {
            return -2;
        }

        /**
         * Moves the visibility hint from the old primary page to the new one: for an
         * ImagePreviewFragment, the false hint cancels its load and the true hint starts one.
         * Repeated calls with the same page do nothing.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            Fragment fragment = (Fragment) object;
            if (fragment != currentFragment) {
                if (currentFragment != null) {
                    currentFragment.setMenuVisibility(false);
                    currentFragment.setUserVisibleHint(false);
                }
                if (fragment != null) {
                    fragment.setMenuVisibility(true);
                    fragment.setUserVisibleHint(true);
                }
                currentFragment = fragment;
            }
        }

    }

    PreviewPagerAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must not be null here; selectIndex defaults to 0.
        View view = inflater.inflate(R.layout.jw, container, false);
        Bundle bundle = getArguments();
        // One pool for all pages, owned here and shut down in onDestroy.
        executor = new WorkerPool(new CircularDeque<Runnable>(), 0, 3, 0, 1);
        List<MediaItem> pendingPhotos = PhotoPickerFragment.SelectedPhotos.getPendingPhotos();
        mediaList.addAll(pendingPhotos);
        currentIndex = bundle.getInt("selectIndex", 0);
        bindViews(view);
        view.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                return false;
            }
        });
        return view;
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
    }

    /**
     * Runs inside onCreateView, so the pager already has its adapter when onStart sets the current
     * item.
     */
    void bindViews(View root) {
        rootLayout = (RelativeLayout) root.findViewById(R.id.rc);
        titleBar4 = (YCTitleBar) root.findViewById(R.id.amv);
        titleBar4.setTitle(R.string.ll);
        titleBar4.setNavigationIcon(R.drawable.ah1);
        titleBar4.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPreviewFragment.this.presentDefault();
            }
        });
        selectButton = (ImageButton) root.findViewById(R.id.ahu);
        selectButton.setOnClickListener(this);
        counterLabel = (TextView) root.findViewById(R.id.ahv);
        sendButton = (Button) root.findViewById(R.id.ai3);
        sendButton.setOnClickListener(this);

        pagerAdapter = new PreviewPagerAdapter(getChildFragmentManager());
        viewPager = (YcViewPager) root.findViewById(R.id.auj);
        viewPager.setTrackHost(this);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(pagerAdapter);
        // Keeps one page on each side of the current one alive, so a neighbour is already created
        // when the user swipes to it.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setPageMargin(20);
        // The pager is moved up by the status bar height and given the full screen height;
        // animateBars sets these again whenever the bars change.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
        params.setMargins(0, -ScreenUtils.getStatusBarHeight(), 0, 0);
        params.height = ScreenUtils.getScreenHeight();
        viewPager.setLayoutParams(params);
        coordinator = (CoordinatorLayout) root.findViewById(R.id.a4z);
        bottomBar = (RelativeLayout) root.findViewById(R.id.dt);

        // Sets the button's first state for the starting index; selectPage sets it again on every
        // page change.
        if (isItemSelected(currentIndex)) {
            selectButton.setBackgroundResource(R.drawable.atd);
        } else {
            selectButton.setBackgroundResource(R.drawable.ai4);
        }
    }

    /**
     * An index at or past the end of mediaList gives false; membership uses MediaItem.equals, so
     * an item matches by path.
     */
    private boolean isItemSelected(int index) {
        List<MediaItem> itemList = mediaList;
        List<MediaItem> selection = PhotoPickerFragment.SelectedPhotos.getSelectedPhotos();

        if (itemList.size() <= index) {
            return false;
        }

        if (selection.contains(itemList.get(index))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * index must lie within mediaList, or List.get throws.
     */
    private int getMediaType(int index) {
        List<MediaItem> itemList = mediaList;
        return itemList.get(index).type;
    }

    /**
     * For any item whose type is not 1, the select button and counter are hidden with INVISIBLE,
     * which keeps their space; the button background still follows the selection.
     */
    private void selectPage(int position) {
        if (getMediaType(position) != 1) {
            selectButton.setVisibility(View.INVISIBLE);
            counterLabel.setVisibility(View.INVISIBLE);
        } else {
            selectButton.setVisibility(View.VISIBLE);
            counterLabel.setVisibility(View.VISIBLE);
        }

        if (isItemSelected(position)) {
            selectButton.setBackgroundResource(R.drawable.abo);
        } else {
            selectButton.setBackgroundResource(R.drawable.ai4);
        }

        currentIndex = position;
    }


    /**
     * With nothing selected the button shows the plain label; otherwise R.string.lk is filled with
     * the count, e.g. "3" for three items.
     */
    private void updateCounter() {
        int count = PhotoPickerFragment.SelectedPhotos.getSelectedPhotos().size();
        if (count == 0) {
            sendButton.setText(R.string.k1);
        } else {
            sendButton.setText(getString(R.string.lk, "" + count));
            sendButton.setEnabled(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // setCurrentItem raises onPageSelected only when the page actually changes, so selectPage
        // is also called directly for a start index such as 0.
        viewPager.setCurrentItem(currentIndex);
        selectPage(currentIndex);
        updateCounter();
    }

    /**
     * A true argument hides the bars and goes full screen; false shows them. The call returns
     * early when show equals titleHidden: with titleHidden false, animateBars(false) does nothing
     * and animateBars(true) hides the bars.
     */
    private void animateBars(final boolean show) {
        if (show == titleHidden) {
            return;
        }

        final boolean isShow = show;

        // Posted to the main thread and skipped if the activity is gone by the time it runs.
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                if (!isShow) {
                    titleHidden = false;
                    bottomBar.setVisibility(View.VISIBLE);
                    rootLayout.setSystemUiVisibility(View.VISIBLE);
                    // Slides the title bar down from one bar height above, over 150 ms, and gives
                    // the pager back its negative top margin of the status bar height.
                    TranslateAnimation animation = new TranslateAnimation(0, 0, -titleBar4.getLayoutParams().height, 0);
                    animation.setDuration(150);
                    titleBar4.startAnimation(animation);
                    titleBar4.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                    layoutParams.setMargins(0, -ScreenUtils.getStatusBarHeight(), 0, 0);
                    layoutParams.height = ScreenUtils.getScreenHeight();
                    viewPager.setLayoutParams(layoutParams);
                    Activity activity = getActivity();
                    if (activity != null) {
                        Window window = activity.getWindow();
                        if (window != null) {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                    }
                } else {
                    titleHidden = true;
                    bottomBar.setVisibility(View.GONE);
                    rootLayout.setSystemUiVisibility(View.INVISIBLE);
                    // Slides the title bar up by its own height over 150 ms, sets the pager's top
                    // margin to 0 and adds FLAG_FULLSCREEN, which hides the status bar.
                    TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -titleBar4.getLayoutParams().height);
                    animation.setDuration(150);
                    titleBar4.startAnimation(animation);
                    titleBar4.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                    layoutParams.setMargins(0, 0, 0, 0);
                    layoutParams.height = ScreenUtils.getScreenHeight();
                    viewPager.setLayoutParams(layoutParams);
                    Activity activity = getActivity();
                    if (activity != null) {
                        Window window = activity.getWindow();
                        if (window != null) {
                            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // ViewPager.OnPageChangeListener
    @Override
    public void onPageScrolled(int State, float progress, int positionOffsetPixels) {
        if (pagerAdapter.currentFragment instanceof VideoPlayFragment) {
            VideoPlayFragment fragment = (VideoPlayFragment) pagerAdapter.currentFragment;
            fragment.stopPlayback();
        }
        if (pagerAdapter.currentFragment instanceof ImagePreviewFragment) {
            ImagePreviewFragment fragment = (ImagePreviewFragment) pagerAdapter.currentFragment;
            fragment.recycle();
        }
    }

    /**
     * Keeps currentIndex and the select button in step with the page the pager settles on.
     */
    @Override
    public void onPageSelected(int position) {
        selectPage(position);
    }

    /**
     * 0 is ViewPager.SCROLL_STATE_IDLE, so the select button only works once the pager is at rest,
     * when currentIndex matches the visible page.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        selectButton.setEnabled(state == 0);
    }

    @Override
    public void onClick(View v) {
        // Select toggles the item at currentIndex only after checking that its file exists and
        // that MediaLimits accepts it; a rejected item leaves the selection unchanged.
        if (v.equals(selectButton)) {
            List<MediaItem> itemList = mediaList;
            List<MediaItem> selection = PhotoPickerFragment.SelectedPhotos.getSelectedPhotos();
            MediaItem selectedItem = itemList.get(currentIndex);
            File file = new File(selectedItem.path);
            if (!file.exists()) {
                Snackbar.make(coordinator, R.string.b77, Snackbar.LENGTH_SHORT).show();
                return;
            }

            if (!MediaLimits.isAcceptable(selectedItem)) {
                if (1 == selectedItem.type) {
                    Snackbar.make(coordinator, R.string.lm, Snackbar.LENGTH_SHORT).show();
                } else if (2 == selectedItem.type) {
                    Snackbar.make(coordinator, R.string.ln, Snackbar.LENGTH_SHORT).show();
                }
                return;
            }
            if (selection.contains(selectedItem)) {
                selection.remove(selectedItem);
                selectButton.setBackgroundResource(R.drawable.ai4);
            } else {
                // Adding is capped at PhotoPickerFragment.maxSelectCount; at the cap nothing is
                // added and a message is shown.
                if (selection.size() < PhotoPickerFragment.maxSelectCount) {
                    selection.add(selectedItem);
                    selectButton.setBackgroundResource(R.drawable.abo);
                } else {
                    Snackbar.make(coordinator, R.string.lo, Snackbar.LENGTH_SHORT).show();
                }
            }
            updateCounter();
        } else if (v.equals(sendButton)) {
            List<MediaItem> itemList = mediaList;
            List<MediaItem> selection = PhotoPickerFragment.SelectedPhotos.getSelectedPhotos();
            MediaItem selectedItem = itemList.get(viewPager.getCurrentItem());
            boolean checked = true;
            File file = new File(selectedItem.path);
            // A missing file is dropped from the selection and nothing is sent.
            if (!file.exists()) {
                Snackbar.make(coordinator, R.string.b77, Snackbar.LENGTH_SHORT).show();
                if (selection.contains(selectedItem)) {
                    selection.remove(selectedItem);
                    selectButton.setBackgroundResource(R.drawable.ai4);
                    updateCounter();
                }
                return;
            }

            // Type 0 is refused and type 1 goes through MediaLimits; any type other than 0, 1 or 2
            // passes unchecked.
            switch (selectedItem.type) {
                case 0: {
                    checked = false;
                    Snackbar.make(coordinator, R.string.lg, Snackbar.LENGTH_SHORT).show();
                    break;
                }
                case 1: {
                    if (!MediaLimits.isAcceptable(selectedItem)) {
                        checked = false;
                        Snackbar.make(coordinator, R.string.lm, Snackbar.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 2: {
                    // A video is refused when its size exceeds 500000000 or when both sides are at
                    // least 1280: 1920 by 1080 passes because 1080 < 1280, while 1280 by 1280
                    // fails.
                    if (selectedItem.size > 500000000 || (selectedItem.width >= 1280 && selectedItem.height >= 1280)) {
                        checked = false;
                        Snackbar.make(coordinator, R.string.ln, Snackbar.LENGTH_SHORT).show();
                    }

                    // endsWith is case-sensitive, so only these lower-case suffixes pass.
                    if (!(selectedItem.path.endsWith(".mp4") ||
                            selectedItem.path.endsWith(".mov") ||
                            selectedItem.path.endsWith(".m4a") ||
                            selectedItem.path.endsWith(".3gp"))) {
                        checked = false;
                        Snackbar.make(coordinator, R.string.lg, Snackbar.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
            if (checked) {
                // The shown item is added when absent and there is room; with a full selection it
                // is left out, but the existing selection is still sent.
                if (!selection.contains(selectedItem) && selection.size() < PhotoPickerFragment.maxSelectCount) {
                    selection.add(selectedItem);
                }
                Intent intent = new Intent();
                intent.putExtra("send", true);
                setResultWithIntent(Activity.RESULT_OK, intent);
                presentDefault();
            }
        } else {
            // Any other clicked view, which includes image pages through their clickListener,
            // toggles the bars.
            Logger.error("onClick title state" + titleHidden);
            animateBars(!titleHidden);
        }
    }

    /**
     * Play start hides the bars and play stop shows them again.
     */
    @Override
    public void onPlayStart() {
        Logger.error("playPlaying title state" + titleHidden);
        animateBars(true);
    }

    @Override
    public void onPlayStop() {
        Logger.error("playPaused title state" + titleHidden);
        animateBars(false);
    }

    /**
     * Left empty; this screen uses the title bar found in bindViews.
     */
    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared pending list and stops the pool the pages were using.
        PhotoPickerFragment.SelectedPhotos.setPendingPhotos(null);
        executor.shutdown();
    }

    @Override
    public String getPageName() {
        return "preview";
    }

    @Override
    protected int getPresentType() {
        return 4;
    }
}
