/*
 * Shows a list backed by HomeAdapter, covered by a loading indicator until the adapter's register
 * call has run, and on each resume may pop up a guide dialog. createContentView builds the views
 * and starts a one-time load: tryFirstLoad runs register through the shared TaskRunner and then
 * posts hideLoading to the UI thread. showGuideDialog picks a guide item in a task, showGuide
 * builds the dialog on the UI thread, and the dialog is shown only once its picture is available,
 * either from the store or downloaded. Pausing dismisses the dialog. Destroying the view also
 * cancels the runner's tasks and clears the load flag, so a recreated view loads again.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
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

public class AssetsFragment extends BaseSimpleFragment implements View.OnClickListener {

    private RecyclerView assetList;
    private HomeAdapter assetAdapter;
    /**
     * Set to true before the load task starts, not when it ends, so a second tryFirstLoad while
     * loading does not register twice; onDestroyView clears it.
     */
    private boolean assetsLoaded = false;
    /**
     * One runner is shared by the load, resume and guide tasks, so onDestroyView can cancel all of
     * them through a single cancelAll call.
     */
    private TaskRunner taskRunner = new TaskRunner(this);
    private ViewGroup rootLayout;

    /**
     * loading indicator shown until the assets are registered
     */
    private ViewGroup loadingContainer;
    private ProgressBar loadingBar;

    private TextView guideTitle;
    private ImageView guideImage;
    private TextView guideDescription;
    private Button guideButton;
    /**
     * At most one guide dialog is held at a time. showGuide dismisses the old one before replacing
     * it, and the image loader compares its captured dialog with this field to detect a
     * replacement.
     */
    private Dialog guideDialog;

    public AssetsFragment() {
        super("page_asstes");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (ViewGroup) inflater.inflate(R.layout.qn, container, false);
        loadingContainer = (ViewGroup) rootLayout.findViewById(R.id.axg);

        loadingBar = (ProgressBar) loadingContainer.findViewById(R.id.b25);
        loadingBar.setVisibility(View.VISIBLE);

        assetList = (RecyclerView) rootLayout.findViewById(R.id.axh);
        // Layout manager that catches an IndexOutOfBoundsException thrown during a layout pass and
        // logs it instead of letting it crash the app.
        LinearLayoutManager rlm = new LinearLayoutManager(getActivity()) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    FileLogger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                }
            }
        };
        assetList.setLayoutManager(rlm);
        assetAdapter = new HomeAdapter(getActivity(), this, taskRunner);
        assetList.setAdapter(assetAdapter);

        // Called on every view creation; after onDestroyView has cleared assetsLoaded, a recreated
        // view registers the adapter again.
        tryFirstLoad();
        return rootLayout;
    }

    private void tryFirstLoad()  {
        if (assetsLoaded) {
            return;
        }

        assetsLoaded = true;
        taskRunner.runTask(new TaskCallback() {
            @Override
            public void execute() {
                // If the host is already gone, register is skipped and hideLoading is never
                // posted.
                if (isActivityGone()) {
                    return;
                }
                assetAdapter.register();
                // register runs inside the task, but view visibility must change on the UI thread,
                // so hiding is posted back.
                taskRunner.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                });
            }
        });
    }

    /**
     * Can be called more than once: the finally block nulls both fields even if a step threw, so
     * later calls such as the one in onDestroyView do nothing.
     */
    private void hideLoading() {
        if (loadingContainer != null) {
            try {
                loadingContainer.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
                // The indeterminate drawable and animation are detached from the bar before its
                // container is removed from the root.
                loadingBar.setIndeterminate(false);
                loadingBar.setIndeterminateDrawable(null);
                loadingBar.setAnimation(null);
                rootLayout.removeView(loadingContainer);
            } catch (Throwable e) {
                // ignore it
            } finally {
                loadingContainer = null;
                loadingBar = null;
            }
        }
    }

    @Override
    protected void onPagePauseHook() {
        if (assetAdapter != null) {
            assetAdapter.onPause();
        }
        // The dialog is dropped on pause; showGuideDialog builds a new one on the next resume if
        // the guide should still appear.
        DialogUtils.dismissDialog(guideDialog);
        guideDialog = null;
    }

    @Override
    protected void onPageResumeHook() {
        if (assetAdapter != null) {
            assetAdapter.onResume();
            // Any dialog returned by the adapter's getAuthManager is closed on return to the page.
            DialogUtils.dismissDialog(assetAdapter.getAuthManager());
            taskRunner.runTask(new TaskCallback() {
                @Override
                public void execute() {
                    // The sign-up rule check runs in a runner task; a report is sent only when the
                    // rule matches the current user settings.
                    if(SignUpDialogs.isSignUpRuleMatched(UserDataManager.getUserSettings(), "yc_wallet_sign_up")) {
                        WalletReporter.reportToChannel("SignIn", "SignInEntranceShow", "SignInEntranceShow");
                    }
                }
            });
        }
        // Runs on every resume, even without an adapter; whether a dialog actually appears is
        // decided inside the task by GuideUtils.
        showGuideDialog();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // hideLoading runs after super, so the loading views are cleared even if the load task
        // never posted its UI step.
        hideLoading();
        // destroy asset adapter.
        if (assetAdapter != null) {
            assetAdapter.destroy();
        }

        TransactionUiHelper.clearWalletCallback();
        if (taskRunner != null) {
            taskRunner.cancelAll();
        }
        DialogUtils.dismissDialog(guideDialog);
        guideDialog = null;
        // Reset so the next createContentView starts a fresh load.
        assetsLoaded = false;
    }

    @Override
    public void onMoveBackResume() {
        super.onMoveBackResume();
        if (DebugFlags.DEBUG) {
            FileLogger.info("[YEE_WALLET] onMoveBackResume");
        }
        // The three fetch calls share one try block, so an ApiException from
        // fetchOtcSupportCurrency skips the two fetches after it.
        DonateConfig walletManager = UserDataManager.getWalletManager();
        if (walletManager != null) {
            walletManager.checkInviteKeysUnlinked(taskRunner);
            walletManager.clearCoinAssetsListener();
            walletManager.checkGas(taskRunner, null);
            try {
                walletManager.fetchOtcSupportCurrency();
                walletManager.fetchOtcAllCurrency();
                walletManager.fetchWalletSupportCurrency();
            } catch (ApiException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getPageTag() {
        return "mainAssets";
    }

    /**
     * Picks the guide item in a runner task and goes on only if shouldShowDiscoverGuide accepts it
     * and a GuideShowStore exists.
     */
    private void showGuideDialog() {
        taskRunner.runTask(new TaskCallback() {
            @Override
            public void execute() {
                if (isActivityGone()) {
                    return;
                }
                GuideConfigItem guideConfigItem = GuideUtils.pickGuideItem("yc_guide_discover_dialog");
                if (GuideUtils.shouldShowDiscoverGuide("yc_guide_discover_dialog", guideConfigItem)) {
                    GuideShowStore guideShowStore = UserDataManager.getGuideManager();
                    if (guideShowStore != null) {
                        showGuide(guideConfigItem, guideShowStore);
                    }
                }
            }
        });
    }

    /**
     * Builds the dialog on the UI thread. It is shown right away if the store already has the
     * bitmap, otherwise only after loadGuideImage delivers one.
     */
    private void showGuide(final GuideConfigItem guideConfigItem, final GuideShowStore guideShowStore) {
        taskRunner.postToUi(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                // The task may finish after the activity is gone or finishing; no dialog is built
                // then.
                if (null == activity || (activity != null && activity.isFinishing())) {
                    return;
                }
                DialogUtils.dismissDialog(guideDialog);
                guideDialog = new CustomDialog(activity, R.style.ec);
                guideDialog.setContentView(R.layout.d8);
                guideDialog.setCanceledOnTouchOutside(false);
                guideTitle = (TextView) guideDialog.findViewById(R.id.amt);
                guideDialog.findViewById(R.id.ow).setOnClickListener(AssetsFragment.this);
                guideImage = (ImageView) guideDialog.findViewById(R.id.a27);
                guideDescription = (TextView) guideDialog.findViewById(R.id.uh);
                guideButton = (Button) guideDialog.findViewById(R.id.a4i);
                guideButton.setOnClickListener(AssetsFragment.this);
                // The config item is kept as the button's tag so onClick can read its action.
                guideButton.setTag(guideConfigItem);

                String title = GuideUtils.pickLocalizedText(guideConfigItem.titleMap);
                String description = GuideUtils.pickLocalizedText(guideConfigItem.descMap);
                String btnText = GuideUtils.pickLocalizedText(guideConfigItem.btnTextMap);
                guideTitle.setText(title);
                guideDescription.setText(description);
                guideButton.setText(btnText);

                Bitmap bitmap = null;
                if (guideShowStore != null) {
                    bitmap = guideShowStore.getGuideBitmap(guideConfigItem.picUrl);
                }
                if (bitmap != null) {
                    int width = ScreenUtils.dpToPx(232);
                    // Keeps the aspect ratio at a fixed width of 232dp. If dpToPx(232) returns
                    // 696, a 400-wide, 300-high bitmap gets height 300*696/400 = 522; multiplying
                    // before dividing avoids integer truncation to zero.
                    int height = bitmap.getHeight() * width/ bitmap.getWidth();
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) guideImage.getLayoutParams();
                    if (null != layoutParams) {
                        layoutParams.height = height;
                        guideImage.setLayoutParams(layoutParams);
                    }
                    guideImage.setImageBitmap(bitmap);
                    markGuideShown(guideShowStore, guideConfigItem);
                } else {
                    // If the bitmap is missing, the dialog stays built but hidden until the
                    // download path calls markGuideShown.
                    loadGuideImage();
                }

            }

            private void loadGuideImage() {
                // Captured now so the main-thread step can tell whether guideDialog has since been
                // replaced or cleared.
                final Dialog dialog = guideDialog;
                ThreadDispatcher.submit(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone()) {
                            return;
                        }
                        // Tries the cache first. On a miss it downloads, accepts only non-empty
                        // bytes that ImageUtils.isImage recognises, saves them and reads the
                        // bitmap back from the cache.
                        Bitmap bitmap = guideShowStore.getGuideBitmapFromCache(guideConfigItem.picUrl);
                        if (bitmap == null) {
                            byte[] bytes = NetworkUtils.downloadBytes(guideConfigItem.picUrl);
                            if (bytes != null && bytes.length > 0 && ImageUtils.isImage(bytes)) {
                                guideShowStore.saveGuideBitmap(guideConfigItem.picUrl, bytes);
                                bitmap = guideShowStore.getGuideBitmapFromCache(guideConfigItem.picUrl);
                            }
                        }
                        // If no bitmap could be obtained, nothing is posted and the dialog is
                        // never shown or counted.
                        if (bitmap != null) {
                            final Bitmap loaded = bitmap;
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    // Drops the result if the host is gone, or if guideDialog
                                    // changed because of a pause (nulled) or a newer showGuide.
                                    if (isActivityGone() || dialog != guideDialog) {
                                        return;
                                    }
                                    int width = ScreenUtils.dpToPx(232);
                                    int height = loaded.getHeight() * width/ loaded.getWidth();
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) guideImage.getLayoutParams();
                                    if (null != layoutParams) {
                                        layoutParams.height = height;
                                        guideImage.setLayoutParams(layoutParams);
                                    }
                                    guideImage.setImageBitmap(loaded);
                                    markGuideShown(guideShowStore, guideConfigItem);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Records the show count and time and then shows the dialog; guideDialog must already be set
     * by showGuide.
     */
    private void markGuideShown(GuideShowStore guideShowStore, GuideConfigItem guideConfigItem) {
        guideShowStore.incrementShowTimes("yc_guide_discover_dialog", guideConfigItem.funId, guideConfigItem.stId);
        guideShowStore.setLastShowTime("yc_guide_discover_dialog", guideConfigItem.funId, System.currentTimeMillis());
        guideDialog.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.a4i) {
            Object object = v.getTag();
            if (object != null && object instanceof GuideConfigItem) {
                GuideConfigItem guideConfigItem = (GuideConfigItem) object;
                // parse may return null for an unrecognised action; in that case the dialog is
                // just dismissed.
                UiAction action = UiAction.parse(guideConfigItem.action);
                if (action != null) {
                    action.dispatch(getActivity());
                }
            }
            DialogUtils.dismissDialog(guideDialog);
        } else if (id == R.id.ow) {
            DialogUtils.dismissDialog(guideDialog);
        }
    }
}
