/*
 * Hosts the emoji and sticker input panel. A StickerPagerAdapter drives the pager, the tab strip
 * and the page indicator. Taps on items go to the host activity's listeners, and long-press and
 * drag gestures show a floating preview window above the item under the finger. Calls must come in
 * lifecycle order: onAttach checks the three listener interfaces and registers broadcasts,
 * onCreateView inflates views and caches sizes, and onViewCreated builds the adapter. Broadcasts
 * from elsewhere in the app add, remove or reorder packages on that adapter, and onResume may show
 * a one-time tip bubble over the favorite or store button.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiIndicator;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.dalveno.ui.CircularProgressView;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.panels.ConversationStickerViewPager;
import com.dalveno.ui.conversation.panels.StickerManagerScrollView;
import com.dalveno.ui.giffy.StickerGridView;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

/**
 * 贴图面板
 * <p>
 * 主要功能：
 * 1. emoji贴图
 * 2. sticker贴图
 * 3. 预览 和 选择
 */
public class StickerPanelFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, StickerGridView.LongPressListener {

    /* ~~~~~~~~~~~~~~~ public interface or abstract classes ~~~~~~~~~~~~~~ */
    public interface StickerSelectListener {
        /**
         * Called from onItemClick when the tapped grid item is an EmojiItem.
         */
        void onEmojiconClicked(EmojiItem sticker);
    }

    /**
     * The attached activity must implement this. onAttach hands it to the adapter if the adapter
     * already exists; otherwise onViewCreated does.
     */
    public interface EmojiconBackspaceListener {
        void onEmojiconBackspaceClicked(View v);
    }

    /**
     * Receives the package id for a tapped Sticker, or the item itself when the item is a plain
     * string.
     */
    public interface EmojiPickListener {
        void onEmojiPicked(String emoji);
    }

    /* ~~~~~~~~~~~~~~~ private static members ~~~~~~~~~~~~~~ */
    private final static int NONE_VALUE = -1;

    /**
     * These static fields are shared by every instance in the process, so a size measured by one
     * instance is reused by the next one in onViewCreated. NONE_VALUE means not measured yet.
     */
    private static int keyboardWidth = NONE_VALUE;
    private static int keyboardHeight = NONE_VALUE;
    /**
     * The four size fields below are set from dimension resources in onCreateView and used only to
     * place the preview popups.
     */
    private static int previewTopOffset = NONE_VALUE;
    private static int popupGap = NONE_VALUE;
    private static int previewWidth = NONE_VALUE;
    private static int gifPreviewSize = NONE_VALUE;

    /* ~~~~~~~~~~~~~~~ private members ~~~~~~~~~~~~~~ */
    String peerAccount;

    /**
     * Created in onViewCreated, which runs after onCreateView registers the layout listener. That
     * listener can therefore fire while this is still null, and it then only records the size.
     */
    private StickerPagerAdapter stickerPanel;
    private StickerSelectListener selectListener;
    private EmojiconBackspaceListener backspaceListener;
    private EmojiPickListener pickListener;
    /**
     * Set in onAttach. Previews use it for the window manager and the inflater, and the async gif
     * callback checks it for isFinishing.
     */
    private Activity hostActivity;

    FrameLayout rootView;
    private EmojiIndicator emojiIndicator;
    private ConversationStickerViewPager stickerViewPager;
    private StickerManagerScrollView tabScrollView;
    /**
     * Non-null only from onLongPress until onPressEnd.
     */
    private FrameLayout previewPopup;
    private EmojiconTextView previewText;
    /**
     * The item currently previewed, so onPreview can skip work while the finger stays on the same
     * item.
     */
    private View previewAnchor;

    private ImageView giffyButton;
    private ImageView favoriteButton;
    private ImageView storeButton;
    private ImageView newPackageDot;

    private GifImageView gifPreview;
    private LinearLayout progressHolder;
    private CircularProgressView progressView;

    /**
     * Removes both tip bubbles through the window manager captured in onCreateView, so a caller
     * can drop them before their 5-second automatic removal.
     */
    public void removeTipViews() {
        FloatWindowHelper.removeFloatView(windowManager, favoriteTipView);
        FloatWindowHelper.removeFloatView(windowManager, storeTipView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tip bubbles and removeTipViews use this window manager, so they depend on
        // onCreateView having run.
        windowManager = getActivity().getWindowManager();
        // Inflated with a null parent, so layout_ attributes on the XML root are not applied.
        rootView = (FrameLayout) inflater.inflate(R.layout.sc, null);

        emojiIndicator = (EmojiIndicator) rootView.findViewById(R.id.wb);
        stickerViewPager = (ConversationStickerViewPager) rootView.findViewById(R.id.wa);
        stickerViewPager.setOffscreenPageLimit(1);
        tabScrollView = (StickerManagerScrollView) rootView.findViewById(R.id.ajz);
        // The fragment expects an arguments bundle; a null bundle throws on the next line.
        Bundle bundle = getArguments();
        peerAccount = bundle.getString("args.PEER_ACCOUNT");
        giffyButton = (ImageView) rootView.findViewById(R.id.aju);
        giffyButton.setOnClickListener(this);
        // The GIF button is hidden only when the key is present and set to true.
        if (bundle.containsKey("args.HIDE_GIFFY_ENTRANCE") && bundle.getBoolean("args.HIDE_GIFFY_ENTRANCE")) {
            giffyButton.setVisibility(View.GONE);
        }
        favoriteButton = (ImageView) rootView.findViewById(R.id.ajw);
        favoriteButton.setBackgroundResource(R.drawable.d5);
        favoriteButton.setOnClickListener(this);
        storeButton = (ImageView) rootView.findViewById(R.id.ajx);
        storeButton.setOnClickListener(this);
        newPackageDot = (ImageView) rootView.findViewById(R.id.ajy);
        // The new-package flag is read off the main thread and the result posted back. The
        // activity check keeps a detached or finishing fragment from touching its views.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final boolean hasNewPkg = ServiceLocator.getSettings().hasNewStickerPackage();
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        Activity host = getActivity();
                        if (host == null || host.isFinishing()) return;
                        newPackageDot.setVisibility(hasNewPkg ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
        // This runs before the posted result can arrive, so the dot starts hidden and the
        // background read decides its final state.
        newPackageDot.setVisibility(View.GONE);
        // 计算各种参数
        previewTopOffset = getResources().getDimensionPixelSize(R.dimen.dm);
        popupGap = getResources().getDimensionPixelSize(R.dimen.dq);
        previewWidth = hostActivity.getResources().getDimensionPixelSize(R.dimen.dn);
        gifPreviewSize = hostActivity.getResources().getDimensionPixelSize(R.dimen.dp);


        // The root view's size is treated as the keyboard area. Layout passes fire often, but only
        // a height change does anything. For example, a first pass at height 800 with an adapter
        // present computes the layout and returns without notifying; a later change to 900
        // recomputes and rebuilds the pages.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = rootView.getHeight();
                int width = rootView.getWidth();

                // Computed before keyboardHeight is overwritten. Because the field is static,
                // "first time" means first in the process, not first for this instance.
                boolean firstTime = (keyboardHeight == NONE_VALUE);
                if (height != keyboardHeight) {
                    keyboardHeight = height;
                    keyboardWidth = width;

                    if (stickerPanel != null) {
                        stickerPanel.computeLayout(keyboardWidth, keyboardHeight);
                    } else {
                        // The new size is still stored, and onViewCreated applies it to the
                        // adapter.
                        return;
                    }
                    if (firstTime) {
                        return;
                    }

                    // Pages are rebuilt for the new size only when some exist.
                    if (stickerPanel.getCount() > 0) {
                        stickerPanel.notifyDataSetChanged();
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ExtensionLoader.init((view.getContext().getApplicationContext()));
        stickerPanel = new StickerPagerAdapter(getActivity(),
                this,
                stickerViewPager,
                emojiIndicator,
                tabScrollView);
        // Applies a size already measured by an earlier layout pass or an earlier instance;
        // otherwise the layout listener supplies it later.
        if (keyboardHeight != NONE_VALUE) {
            stickerPanel.computeLayout(keyboardWidth, keyboardHeight);
        }
        // One adapter object receives both page changes and tab changes, so both controls drive
        // the same state.
        stickerViewPager.setOnPageChangeListener(stickerPanel);
        stickerViewPager.setAdapter(stickerPanel);
        tabScrollView.setOnTabChangeListener(stickerPanel);
        stickerPanel.loadTabs();
        // onAttach may have set this before the adapter existed, so it is handed over here.
        if (backspaceListener != null) {
            stickerPanel.setBackspaceListener(backspaceListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The data is logged as a URI, or as an empty string when there is no data.
        Logger.info("request code: " + requestCode + ", result code: " + resultCode + ", data: " + (data != null ? data.toUri(0) : ""));
        // Each known request code is acted on only with RESULT_OK; unknown codes are logged as
        // errors.
        switch (requestCode) {
            case 1201:
                if (resultCode == Activity.RESULT_OK) {
                    handleFavoriteResult(data);
                }
                break;
            case 1202:
                if (resultCode == Activity.RESULT_OK) {
                    handleStoreResult(data);
                }
                break;
            default:
                Logger.error("unhandled activity request: " + requestCode + ", result: " + resultCode);
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // All three interfaces are required and are checked in this order, so an activity missing
        // several gets an IllegalArgumentException naming the first one it lacks.
        if (activity instanceof StickerSelectListener) {
            selectListener = (StickerSelectListener) activity;
        } else {
            throw new IllegalArgumentException(activity + " must implement interface "
                    + StickerSelectListener.class.getSimpleName());
        }

        if (activity instanceof EmojiconBackspaceListener) {
            backspaceListener = (EmojiconBackspaceListener) activity;
            if (stickerPanel != null) {
                stickerPanel.setBackspaceListener(backspaceListener);
            }
        } else {
            throw new IllegalArgumentException(activity + " must implement interface "
                    + EmojiconBackspaceListener.class.getSimpleName());
        }

        if (activity instanceof EmojiPickListener) {
            pickListener = (EmojiPickListener) activity;
        } else {
            throw new IllegalArgumentException(activity + " must implement interface "
                    + EmojiPickListener.class.getSimpleName());
        }

        // The listener is registered for four actions here and unregistered in onDetach, so
        // broadcasts are handled only while the fragment is attached.
        hostActivity = activity;
        Broadcasts.register(receiver, "action.sticker_favorite_changed");
        Broadcasts.register(receiver, "action.sticker_pkg_changed");
        Broadcasts.register(receiver, "action.sticker_pkg_order_changed");
        Broadcasts.register(receiver, "action.has_new_pkg_changed");
    }

    @Override
    public void onDetach() {
        // Clearing these makes onItemClick stop forwarding taps after detach.
        selectListener = null;
        backspaceListener = null;
        pickListener = null;
        Broadcasts.unregister(receiver);
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new adapter attaches itself again in the next onViewCreated.
        tabScrollView.setOnTabChangeListener(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Dispatches by item type. An EmojiItem goes to the select listener, a Sticker is
        // converted to its package id, and any other item is cast to String, so a non-String item
        // would throw ClassCastException.
        Object o = parent.getItemAtPosition(pos);
        if (o instanceof EmojiItem) {
            if (selectListener != null) {
                selectListener.onEmojiconClicked((EmojiItem) o);
            }
        } else if (pickListener != null) {
            if (o instanceof Sticker) {
                Sticker t = (Sticker) o;
                String code = StickerManager.toPackageId(t.stickerId);
                pickListener.onEmojiPicked(code);
            } else {
                pickListener.onEmojiPicked((String) o);
            }
        }
    }

    /**
     * Does nothing when either argument is null. With a negative selection start the emoji is
     * appended at the end; otherwise it replaces the selection. min and max normalise a reversed
     * selection: start 5 and end 2 replace characters 2 to 5.
     */
    public static void insertEmoji(EditText t, EmojiItem emoji) {
        if (t == null || emoji == null) return;

        int startx = t.getSelectionStart();
        int endx = t.getSelectionEnd();
        if (startx < 0) {
            t.append(emoji.getEmoji());
        } else {
            t.getText().replace(Math.min(startx, endx), Math.max(startx, endx),
                    emoji.getEmoji(), 0, emoji.getEmoji().length());
        }
    }

    /**
     * Dispatches one key-down DEL event flagged as coming from the soft keyboard, so the field
     * runs its own delete handling.
     */
    public static void sendBackspace(EditText t) {
        t.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by reference. Each branch opens a container fragment with its own
        // bundle and logs an analytics event.
        if (v == giffyButton) {
            Bundle bundle = new Bundle();
            bundle.putInt("present_flags", 0);
            bundle.putString("key.giffy.peer_account", peerAccount);
            bundle.putInt("key.from", 2);
            DalvenoContainerActivity.presentFragmentWithAnim(getActivity(), GiffySearchFragment.class, bundle, 1);
            Analytics.logEventWithParam(AppContext.getContext(), "message", "message_ui_actions", "giphy_entry");
        } else if (v == favoriteButton) {
            Bundle bundle = new Bundle();
            bundle.putInt("from", 1);
            DalvenoContainerActivity.presentFragmentWithAnim(getActivity(), StickerManageFragment.class, bundle, 1);
            Analytics.logEventWithParam(AppContext.getContext(), "sticker", "sticker_favorite", "inputPannel");
        } else if (v == storeButton) {
            Bundle bundle = new Bundle();
            bundle.putInt("key.from", 1);
            DalvenoContainerActivity.presentFragmentWithAnim(getActivity(), StickerStoreFragment.class, bundle, 1);
            // Only the dot is hidden here; the stored flag is untouched, so a later
            // has_new_pkg_changed broadcast can show the dot again.
            newPackageDot.setVisibility(View.GONE);
            Analytics.logEventWithParam(AppContext.getContext(), "sticker", "open_store", "conversation");
        }
    }

    @Override
    public void onPressEnd() {
        // Removes the preview window and drops references to its views, so a pending gif load
        // finds gifPreview null and stops.
        if (previewPopup != null) {
            FloatWindowHelper.removeFloatView(hostActivity.getWindowManager(), previewPopup);
            previewPopup = null;
        }
        previewAnchor = null;
        previewText = null;
        gifPreview = null;
        progressHolder = null;
        progressView = null;
        // Undoes the setLongPreview(true) made in onLongPress.
        stickerViewPager.setLongPreview(false);
    }

    @Override
    public void onLongPress(View anchor) {
        // Builds a popup according to the anchor's type. An anchor that is neither an
        // EmojiconTextView nor a FrameLayout gets no popup, but it is still recorded and the pager
        // is still flagged.
        previewAnchor = anchor;
        // 取得de位置
        Rect screenBound = new Rect();
        anchor.getGlobalVisibleRect(screenBound);

        if (anchor instanceof EmojiconTextView) {
            previewPopup = (FrameLayout) hostActivity.getLayoutInflater().inflate(R.layout.k7, null);
            previewText = (EmojiconTextView) previewPopup.findViewById(R.id.ae1);
            previewText.setVisibility(View.VISIBLE);

            EmojiconTextView emoji = (EmojiconTextView) anchor;
            CharSequence smiley = emoji.getText();
            previewText.setText(smiley);

            // Centres a previewWidth-wide popup over the anchor, then shifts it left by 5dp.
            // Example: left 100, right 200, previewWidth 120 and 5dp = 10px give x = (300 - 120) /
            // 2 - 10 = 80; top 500 with an offset of 20 gives y = 500 - 20 - 120 = 360.
            int x = (screenBound.left + screenBound.right - previewWidth) / 2 - ScreenUtils.dpToPx(5);
            int y = screenBound.top - previewTopOffset - previewWidth;
            FloatWindowHelper.showFloatView(hostActivity.getWindowManager(), previewPopup, x, y, true);
        } else if (anchor instanceof FrameLayout) {

            previewPopup = (FrameLayout) hostActivity.getLayoutInflater().inflate(R.layout.k8, null);
            gifPreview = (GifImageView) previewPopup.findViewById(R.id.ae3);
            gifPreview.setVisibility(View.VISIBLE);

            progressHolder = (LinearLayout) previewPopup.findViewById(R.id.amc);
            progressView = (CircularProgressView) previewPopup.findViewById(R.id.amd);

            // show loading
            showGifPreview(anchor, screenBound, true);
        }

        stickerViewPager.setLongPreview(true);
    }

    // for sticker is downloading
    private void showGifPreview(View anchor, Rect screenBound, boolean gap) {
        // The anchor's tag must hold the sticker path string, which serves as the load key.
        if (anchor == null || gifPreview == null) return;

        String path = (String) anchor.getTag();

        // Centres the square preview over the anchor. Example: left 100, right 200 and size 160
        // give x = 150 - 80 = 70; y puts its bottom popupGap above the anchor's top.
        int x = (screenBound.left + screenBound.right) / 2 - gifPreviewSize / 2;
        int y = screenBound.top - popupGap - gifPreviewSize;
        FloatWindowHelper.showFloatView(getActivity().getWindowManager(), previewPopup, x, y, gap);

        // show progress
        gifPreview.setVisibility(View.GONE);
        // The tag records which key this popup now shows, so a late result for an earlier sticker
        // can be discarded.
        gifPreview.setTag(path);
        progressHolder.setVisibility(View.VISIBLE);
        // load async
        final String previewKey = path;
        // With an empty key nothing loads, and the popup keeps showing progress.
        if (!TextUtils.isEmpty(previewKey)) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    StickerManager stickerManager = ServiceLocator.getStickerManager();
                    if (stickerManager == null) return;

                    Drawable drawable = null;
                    // two attempts, requesting a download after a miss
                    int trys = 2;
                    while (trys-- > 0) {
                        // Cached bytes of kind 4 are tried before kind 3. Each miss requests a
                        // kind-4 download before the loop checks again.
                        if (stickerManager.hasBytes(4, previewKey)) {
                            drawable = stickerManager.getDrawableWithDownload(4, previewKey);
                        } else if (stickerManager.hasBytes(3, previewKey)) {
                            drawable = stickerManager.getDrawableWithDownload(3, previewKey);
                        }
                        if (drawable != null) {
                            break;
                        }
                        stickerManager.downloadIfMissing(4, previewKey, null);
                    }

                    final Drawable task = drawable;
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // The result is dropped if the activity is finishing, the preview has
                            // closed (gifPreview is null), or the finger has moved on to another
                            // sticker (the tag differs). A null drawable is still set and shown.
                            if (hostActivity == null || hostActivity.isFinishing()) return;

                            if (gifPreview == null) return;
                            Object tag = gifPreview.getTag();
                            if (tag == null || !(tag instanceof String)) return;

                            if (!((String) tag).equals(previewKey)) {
                                return;
                            }

                            gifPreview.setImageDrawable(task);
                            gifPreview.setVisibility(View.VISIBLE);

                            // The progress area is hidden only while both of its views still
                            // exist.
                            if (progressView != null && progressHolder != null) {
                                progressHolder.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onPreview(View anchor) {
        // While the finger drags, the same anchor causes no work. Other anchors reuse the popup
        // made in onLongPress, moving it with gap false instead of inflating a new one.
        if (previewAnchor == anchor) return;
        // 取得de位置
        Rect screenBound = new Rect();
        anchor.getGlobalVisibleRect(screenBound);

        previewAnchor = anchor;

        if (anchor instanceof EmojiconTextView) {
            // The text view exists only if the long press started on an emoji, so emoji anchors
            // are ignored during a drag that began on a sticker.
            if (previewText == null) return;
            EmojiconTextView emoji = (EmojiconTextView) anchor;
            CharSequence smiley = emoji.getText();
            previewText.setText(smiley);
            int x = (screenBound.left + screenBound.right - previewWidth) / 2 - ScreenUtils.dpToPx(5);
            int y = screenBound.top - previewTopOffset - previewWidth;

            FloatWindowHelper.showFloatView(hostActivity.getWindowManager(), previewPopup, x, y, false);
        } else if (anchor instanceof FrameLayout) {
            // showGifPreview returns early when gifPreview is null, which is the case when the
            // drag began on an emoji.
            showGifPreview(anchor, screenBound, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings are read off the main thread. At most one tip is shown per resume, favorite
        // first, and its flag is cleared before it is shown so it appears only once. The button
        // bounds are read 500 ms later on the main thread.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                if (ServiceLocator.getSettings().shouldShowFavoriteTip()) {
                    ServiceLocator.getSettings().setShowFavoriteTip(false);
                    ThreadHelper.postToMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Activity host = getActivity();
                            if (host == null || host.isFinishing()) return;

                            Rect screenBound = new Rect();
                            // The favorite tip takes its position from favoriteButton's bounds.
                            favoriteButton.getGlobalVisibleRect(screenBound);
                            showFavoriteTip(screenBound);
                        }
                    }, 500);
                } else if (ServiceLocator.getSettings().shouldShowStoreTip()) {
                    ServiceLocator.getSettings().setShowStoreTip(false);
                    ThreadHelper.postToMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Activity host = getActivity();
                            if (host == null || host.isFinishing()) return;

                            Rect screenBound = new Rect();
                            storeButton.getGlobalVisibleRect(screenBound);
                            showStoreTip(screenBound);
                        }
                    }, 500);
                }
            }
        });
    }

    /**
     * Each field holds the last tip of its kind shown; showing that tip again overwrites it.
     */
    private ViewGroup favoriteTipView;
    private ViewGroup storeTipView;
    /**
     * Assigned in onCreateView.
     */
    WindowManager windowManager = null;

    private void showFavoriteTip(Rect anchorBounds) {
        favoriteTipView = (ViewGroup) LayoutInflater.from(AppContext.getContext()).inflate(R.layout.fw, null);
        TextView tv = (TextView) favoriteTipView.findViewById(R.id.amq);
        tv.setText(R.string.pv);
        // Measured at an exact 200dp width and unbounded height, so getMeasuredHeight is known
        // before the view is attached to a window.
        favoriteTipView.measure(View.MeasureSpec.makeMeasureSpec(ScreenUtils.dpToPx(200), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Centres on the anchor minus 20dp, halving each edge separately. Example: left 40, right
        // 120 and 20dp = 40px give 20 + 60 - 40 = 40. y leaves the bubble's bottom 15dp above the
        // anchor.
        int x = anchorBounds.left / 2 + anchorBounds.right / 2 - ScreenUtils.dpToPx(20);
        int y = anchorBounds.top - favoriteTipView.getMeasuredHeight() - ScreenUtils.dpToPx(15);
        FloatWindowHelper.showFloatView(windowManager, favoriteTipView, x, y, true);

        // The bubble is removed after 5 seconds; removeTipViews can remove it sooner.
        ThreadHelper.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                FloatWindowHelper.removeFloatView(windowManager, favoriteTipView);
            }
        }, 5000);
    }

    /**
     * Same layout and placement as showFavoriteTip, but with the store text, and it stores the
     * view in storeTipView.
     */
    private void showStoreTip(Rect anchorBounds) {
        storeTipView = (ViewGroup) LayoutInflater.from(AppContext.getContext()).inflate(R.layout.fw, null);
        TextView tv = (TextView) storeTipView.findViewById(R.id.amq);
        tv.setText(R.string.pw);
        storeTipView.measure(View.MeasureSpec.makeMeasureSpec(ScreenUtils.dpToPx(200), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int x = anchorBounds.left / 2 + anchorBounds.right / 2 - ScreenUtils.dpToPx(20);
        int y = anchorBounds.top - storeTipView.getMeasuredHeight() - ScreenUtils.dpToPx(15);
        FloatWindowHelper.showFloatView(windowManager, storeTipView, x, y, true);

        ThreadHelper.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                FloatWindowHelper.removeFloatView(windowManager, storeTipView);
            }
        }, 5000);
    }

    /**
     * Called from onActivityResult for request code 1201 when the result is RESULT_OK.
     */
    void handleFavoriteResult(Intent result) {

    }

    /**
     * Called from onActivityResult for request code 1202 when the result is RESULT_OK.
     */
    void handleStoreResult(Intent result) {

    }

    /**
     * Handles the four actions registered in onAttach and forwards their changes to the adapter
     * whenever it exists.
     */
    Broadcasts.BroadcastListener receiver = new Broadcasts.BroadcastListener() {
        @Override
        public void onBroadcast(Intent intent) {
            String action = intent.getAction();
            // Additions run on a worker thread and skip ids that already have a tab, so a repeated
            // id is not added twice.
            if ("action.sticker_pkg_changed".equals(action)) {
                final ArrayList<String> addedPkgs = intent.getStringArrayListExtra("extra.sticker_favorite_added_list");
                Logger.info("added pkgs:" + addedPkgs);
                if (addedPkgs != null && addedPkgs.size() > 0) {
                    ThreadHelper.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (String pkgId : addedPkgs) {
                                if (stickerPanel != null && stickerPanel.findTab(pkgId) == null) {
                                    stickerPanel.addPackage(pkgId);
                                }
                            }
                        }
                    });
                }

                // Removals are posted to the main thread, independently of the additions above, so
                // the two lists are applied in no fixed order relative to each other.
                ArrayList<String> removePkgs = intent.getStringArrayListExtra("extra.sticker_favorite_remove_list");
                Logger.info(" removePkgs:" + removePkgs);
                if (removePkgs != null && removePkgs.size() > 0) {
                    final ArrayList<String> trasferList = removePkgs;
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            for (String pkgId : trasferList) {
                                if (stickerPanel != null) {
                                    stickerPanel.removePackage(pkgId);
                                }
                            }
                        }
                    });
                }
            } else if ("action.sticker_favorite_changed".equals(action)) {
                // Favorites reload on the thread that delivered the broadcast.
                if (stickerPanel != null) {
                    stickerPanel.reloadFavorites();
                }
            } else if ("action.sticker_pkg_order_changed".equals(action)) {
                ArrayList<String> pkgList = intent.getStringArrayListExtra("list");
                // A missing or empty list leaves the order unchanged.
                if (pkgList == null || pkgList.size() <= 0) return;

                if (stickerPanel != null) {
                    stickerPanel.reorderPackages(pkgList);
                }
            } else if ("action.has_new_pkg_changed".equals(action)) {
                // The flag is read on the delivering thread and applied on the main thread; the
                // null check covers a view that has not been inflated.
                final boolean hasNewPkg = ServiceLocator.getSettings().hasNewStickerPackage();
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (newPackageDot != null) {
                            newPackageDot.setVisibility(hasNewPkg ? View.VISIBLE : View.GONE);
                        }
                    }
                });
            }
        }
    };
}
