/*
 * Shows the discovery page: a RecyclerView fed by a DiscoveryAdapter, a loading spinner that is
 * torn down on first load, and an optional guide dialog. Lifecycle hooks pass resume, pause and
 * destroy on to the adapter, and each resume removes the spinner and re-checks the guide. The
 * guide flow runs checkGuideDialog through runAsync, then showGuideDialog builds the dialog on the
 * UI side. It uses a stored bitmap or downloads one, and only then calls markGuideShown, which
 * records the showing and opens the dialog. Clicks on the dialog either close it or dispatch the
 * item's parsed UiAction.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalveno.data.entry.GuideConfigItem;

/**
 * Fragment registered under the name "page_discovery"; it also acts as the click listener for both
 * guide dialog buttons.
 */
public class DiscoveryFragment extends BaseSimpleFragment implements View.OnClickListener {
    private ViewGroup rootView5;
    private ViewGroup loadingContainer;
    private ProgressBar loadingBar;
    private RecyclerView recyclerView;

    private DiscoveryAdapter adapter;
    /**
     * Bound to this fragment; every async step and UI post here goes through it, and onDestroy
     * destroys it.
     */
    private TaskRunner uiHandler = new TaskRunner(DiscoveryFragment.this);

    /**
     * Recreated on every showGuideDialog call and dismissed on pause and destroy; the view fields
     * below point into the current instance.
     */
    private Dialog guideDialog;
    private TextView titleText;
    private TextView subtitleText;
    private Button actionButton;
    private ImageView guideImage;

    public DiscoveryFragment() {
        super("page_discovery");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        rootView5 = (ViewGroup) inflater.inflate(R.layout.qp, container, false);
        loadingContainer = (ViewGroup) rootView5.findViewById(R.id.ay4);
        loadingBar = (ProgressBar) loadingContainer.findViewById(R.id.b25);
        loadingBar.setVisibility(View.VISIBLE);
        recyclerView = (RecyclerView) rootView5.findViewById(R.id.ay5);
        // Overrides onLayoutChildren so an IndexOutOfBoundsException thrown during layout is
        // logged instead of ending the app.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException IOOBE) {
                    FileLogger.debugWithThrowable("meet a IOOBE in RecyclerView", IOOBE);
                }
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DiscoveryAdapter(getActivity(), DiscoveryFragment.this, uiHandler);
        recyclerView.setAdapter(adapter);

        // Adapter registration is handed to runAsync after the adapter is attached, so the list
        // can be set up before registration finishes.
        uiHandler.runAsync(new TaskCallback() {
            @Override
            public void doInBackground() {
                adapter.register();
            }
        });

        return rootView5;
    }

    /**
     * first load
     */
    @Override
    protected void onFirstLoad() {
        // Defers spinner removal to a UI post rather than doing it inline.
        uiHandler.postToUi(new Runnable() {
            @Override
            public void run() {
                tryFirstLoad();
            }
        });
    }

    /**
     * Runs at most once in effect: the finally block nulls both fields even if teardown throws, so
     * the later calls from resume and destroy find loadingContainer null and return.
     */
    private void tryFirstLoad() {
        if (loadingContainer != null) {
            try {
                loadingContainer.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
                loadingBar.setIndeterminate(false);
                loadingBar.setIndeterminateDrawable(null);
                loadingBar.setAnimation(null);
                rootView5.removeView(loadingContainer);
            } catch (Throwable t) {
                // ignore t
            } finally {
                loadingContainer = null;
                loadingBar = null;
            }
        }
    }

    @Override
    protected void onPageResumeHook() {
        if (adapter != null) {
            adapter.resume();

            DialogUtils.dismissDialog(adapter.getDataCache());
        }
        tryFirstLoad();
        // Runs on every resume; whether a dialog actually appears is decided by
        // shouldShowDiscoverGuide.
        checkGuideDialog();
    }

    @Override
    protected void onPagePauseHook() {
        if (adapter != null) {
            adapter.pause();
        }
        DialogUtils.dismissDialog(guideDialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        tryFirstLoad();
        if (uiHandler != null) {
            uiHandler.destroy();
        }
        if (adapter != null) {
            adapter.destroy();
            adapter = null;
        }

        DialogUtils.dismissDialog(guideDialog);
    }

    private void checkGuideDialog() {
        uiHandler.runAsync(new TaskCallback() {
            @Override
            public void doInBackground() {
                // 检查activity状态
                if (isActivityGone()) return;

                // The same key string is used here, in the should-show check and in
                // markGuideShown; all of them must match for the show counts to line up.
                final GuideConfigItem item = GuideUtils.pickGuideItem("yc_guide_discover_dialog_new_v1");
                if (GuideUtils.shouldShowDiscoverGuide("yc_guide_discover_dialog_new_v1", item)) {
                    GuideShowStore guideStore = UserDataManager.getGuideManager();
                    // With no guide store nothing is shown, because the bitmap and the show
                    // counters both live in the store.
                    if (guideStore != null) showGuideDialog(item, guideStore);
                }
            }
        });
    }

    private void showGuideDialog(final GuideConfigItem item, final GuideShowStore guideStore) {
        uiHandler.postToUi(new Runnable() {
            @Override
            public void run() {
                // 检查activity状态
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) return;

                // 重建对话框实例
                DialogUtils.dismissDialog(guideDialog);
                guideDialog = new CustomDialog(activity, R.style.ec);
                guideDialog.setContentView(R.layout.d8);
                guideDialog.setCanceledOnTouchOutside(false);

                titleText = (TextView) guideDialog.findViewById(R.id.amt);
                guideDialog.findViewById(R.id.ow).setOnClickListener(DiscoveryFragment.this);

                guideImage = (ImageView) guideDialog.findViewById(R.id.a27);

                subtitleText = (TextView) guideDialog.findViewById(R.id.uh);
                actionButton = (Button) guideDialog.findViewById(R.id.a4i);
                actionButton.setOnClickListener(DiscoveryFragment.this);
                // The config item rides on the button tag so that onClick can read its action
                // without keeping another field.
                actionButton.setTag(item);

                String title = GuideUtils.pickLocalizedText(item.titleMap);
                String subtitle = GuideUtils.pickLocalizedText(item.descMap);
                String btnText = GuideUtils.pickLocalizedText(item.btnTextMap);

                titleText.setText(title);
                subtitleText.setText(subtitle);
                actionButton.setText(btnText);

                // 查看是否有缓存
                Bitmap bitmap =
                        guideStore == null ? null : guideStore.getGuideBitmap(item.picUrl);
                if (bitmap != null) {
                    // Fixed width of 232dp, with height scaled to the bitmap's aspect ratio; the
                    // multiply comes before the integer division. Example: if the width were 696
                    // px and the bitmap 600x400, the height would be 696*400/600 = 464.
                    int renderWidth = ScreenUtils.dpToPx(232);
                    int renderHeight = renderWidth * bitmap.getHeight() / bitmap.getWidth();

                    LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)
                            guideImage.getLayoutParams();
                    if (layout != null) {
                        layout.height = renderHeight;
                        guideImage.setLayoutParams(layout);
                    }
                    guideImage.setImageBitmap(bitmap);

                    // 显示对话框
                    markGuideShown(guideStore, item);
                } else {
                    // 下载bitmap
                    loadGuideBitmap();
                }
            }

            // Tries the store's cache, else downloads, validates and saves the bytes, then
            // re-reads from the cache. If every step fails, nothing is shown and no showing is
            // recorded.
            private void loadGuideBitmap() {
                ThreadDispatcher.submit(new Runnable() {
                    @Override
                    public void run() {
                        // 检查activity状态
                        if (isActivityGone()) return;

                        final Bitmap bitmap;

                        Bitmap tmp = guideStore.getGuideBitmapFromCache(item.picUrl);
                        if (tmp != null) {
                            bitmap = tmp;
                        } else {
                            byte[] data = FileApi.downloadBytes(item.picUrl);
                            // Bytes are saved only if they are non-null, non-empty and recognised
                            // by ImageUtils.isImage.
                            if (data != null && data.length > 0 && ImageUtils.isImage(data)) {
                                guideStore.saveGuideBitmap(item.picUrl, data);
                                bitmap = guideStore.getGuideBitmapFromCache(item.picUrl);
                            } else {
                                bitmap = null;
                            }
                        }

                        if (bitmap != null) {
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    // 检查activity状态
                                    if (isActivityGone()) return;

                                    int renderWidth = ScreenUtils.dpToPx(232);
                                    int renderHeight = renderWidth * bitmap.getHeight()
                                            / bitmap.getWidth();

                                    LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)
                                            guideImage.getLayoutParams();
                                    if (layout != null) {
                                        layout.height = renderHeight;
                                        guideImage.setLayoutParams(layout);
                                    }
                                    guideImage.setImageBitmap(bitmap);

                                    // 显示对话框
                                    markGuideShown(guideStore, item);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Counts the showing and stamps the time before showing the dialog; the caller must already
     * have built guideDialog.
     */
    private void markGuideShown(GuideShowStore guideStore, GuideConfigItem item) {
        // 增加一次显示次数
        guideStore.incrementShowTimes("yc_guide_discover_dialog_new_v1",
                item.funId, item.stId);

        // 更新上次显示的时间戳
        guideStore.setLastShowTime("yc_guide_discover_dialog_new_v1",
                item.funId, System.currentTimeMillis());

        // 显示对话框
        guideDialog.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The close button only dismisses the dialog; the action button first runs the tagged
        // item's action, then dismisses.
        if (id == R.id.ow) {
            // 关闭对话框
            DialogUtils.dismissDialog(guideDialog);
        } else if (id == R.id.a4i) {
            Object tag = v.getTag();
            // instanceof alone already excludes null.
            if (tag != null && tag instanceof GuideConfigItem) {
                GuideConfigItem item = (GuideConfigItem) tag;
                UiAction action = UiAction.parse(item.action);
                if (action != null) {
                    Activity activity = getActivity();
                    action.dispatch(activity);
                }
            }

            // 关闭对话框
            DialogUtils.dismissDialog(guideDialog);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 16 is handled; if its first result is granted and the adapter still
        // exists, the adapter gets the same code.
        if (requestCode == 16) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    adapter != null) {
                adapter.forwardPosition(16);
            }
        }
    }

    @Override
    public String getPageTag() {
        return "mainDiscovery";
    }
}
