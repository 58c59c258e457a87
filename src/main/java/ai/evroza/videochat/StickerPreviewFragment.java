/*
 * Shows one sticker package's store page: a header with title, author, description, price and
 * cover, a grid of stickers, and a download button whose look follows the package's download
 * record. onCreate starts a private worker looper, and setupGrid uses it to query billing
 * inventory, load the cached and then the fetched package detail, and load the cover. Short jobs
 * go through ThreadDispatcher in the background, and every view change is posted back to the main
 * thread. Download progress and completion come back through the StickerManager callbacks and
 * update the shared downloadEntries map. A long press on a loaded sticker opens a floating preview
 * that follows drags and closes when the preview ends.
 */
package ai.evroza.videochat;


import android.support.v4.app.FragmentActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.data.entry.StoreDetailEntry;
import com.dalveno.data.entry.StoreDownloadEntry;
import com.dalveno.library.entry.RichUrlEntry;
import com.dalveno.ui.CircularProgressView;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.sticker.StickerPreviewGridView;
import com.dalveno.ui.sticker.StickerProgressButton;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

import pl.droidsonroids.gif.GifImageView;

/**
 * Registered with the sticker manager as its download callback and with the grid as its long-press
 * listener, so progress, done and preview events all arrive here.
 */
public class StickerPreviewFragment extends BaseContainerFragment implements StickerManager.StickerCallback, StickerPreviewGridView.PreviewListener {
    private ViewGroup rootView;

    private StickerPreviewGridView gridView;
    private StickerPreviewAdapter adapter;
    private LinearLayout headerView = null;

    private TextView titleText;
    private TextView descriptionText;
    private TextView authorText;
    private TextView freeLabel;
    private TextView priceText;
    private ImageView coverImage;
    private StickerProgressButton downloadButton;

    /**
     * Set once a cover bitmap has been shown, so the worker job in setupGrid skips its own cache
     * lookup.
     */
    private boolean imageLoaded = false;
    private ImageLoadTask imageLoadTask = null;
    /**
     * Single worker looper created in onCreate and quit in onDestroy; handler posts the
     * inventory/detail job and the ImageLoadTask instances onto it in order.
     */
    HandlerThread workerThread;
    Handler handler;

    /**
     * Package shown by this page; download callbacks for any other id are ignored.
     */
    private String packageId;
    /**
     * Starts null and is filled on the worker thread, first from the cached detail and then from
     * the fetched one; click handlers return early while it is null.
     */
    private StoreDetailEntry detailEntry;
    private boolean guideEnabled = false;
    private boolean showBack = false;

    // For long press preview
    private View longPressedView;
    private FrameLayout popupLayout;
    private LinearLayout progressLayout;
    private CircularProgressView progressView;
    private GifImageView gifView;
    /**
     * Static, so they are shared across instances; both stay -1 until onCreateView reads them from
     * dimensions, and positionPreview uses them to place the popup.
     */
    private static int popupWidth = -1;
    private static int popupOffset = -1;

    private BillingManager paymentManager;
    /**
     * Maps package ids to purchasable items and holds the inventory loaded in setupGrid; price
     * text and purchase checks read it.
     */
    private StickerCatalog purchaseRecords = new StickerCatalog();
    /**
     * contains info of item that is downloading
     */
    protected Map<String, StoreDownloadEntry> downloadEntries = new HashMap<String, StoreDownloadEntry>();
    /**
     * contains flags of item that needs to be canceled
     */
    protected Map<String, Boolean> pendingFlags = new HashMap<String, Boolean>();

    /**
     * The back icon leaves the page through presentDefault, and the positive action shares the
     * package as a rich link into a conversation picker.
     */
    @Override
    protected void attachPage(final DalvenoContainerActivity activity, AppBarLayout abl, YCTitleBar titleBar) {
        titleBar.setTitle("");
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
        titleBar.setPositiveIcon(R.drawable.aoe);
        titleBar.setPositiveText(R.string.b8n);
        titleBar.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing can be shared until the detail has loaded.
                if (detailEntry != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("share-target-mime-type", "text/richurl-x");
                    RichUrlEntry entry = new RichUrlEntry();
                    // If localizing the title or description throws, text and desc stay unset but
                    // the share still goes ahead with the banner, image and link.
                    try {
                        entry.text = ownerActivity.getString(R.string.k9) + FormatUtils.getLocalizedJsonValue(detailEntry.title);
                        entry.desc = FormatUtils.getLocalizedJsonValue(detailEntry.description);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    entry.banner = detailEntry.bannerUrl;
                    entry.img = detailEntry.avatarUrl;
                    // An in-app link that carries the package id as a JSON query.
                    entry.url = "evbenex://ui/sharePKG?{\"packageId\":\"" + detailEntry.packageId + "\"}";
                    bundle.putString("share-target-entry-date", RichUrlEntry.toJsonArray(entry).toString());

                    // Each share gets a fresh random UUID for its message entry, and the rich-url
                    // payload is merged on top of these keys.
                    Bundle shareArgs = new Bundle();
                    shareArgs.putString("extra_msg_entry_uuid", UUID.randomUUID().toString());
                    shareArgs.putBoolean("share-create_msg", true);
                    if(bundle != null) {
                        shareArgs.putAll(bundle);
                    }
                    DalvenoContainerActivity.presentFragmentWithAnim(ownerActivity, ConversationShareFragment.class, shareArgs, 1);
                }
            }
        });
    }

    /**
     * The worker thread is started before the arguments are read, so handler exists even when the
     * page finishes itself on a missing package id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workerThread = new HandlerThread("sticker-preview");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());

        Bundle args = getArguments();
        if(args != null) {
            packageId = args.getString("extra.package.id");
            // With no package id there is nothing to show, so the hosting activity is closed and
            // setup stops.
            if(TextUtils.isEmpty(packageId)) {
                getActivity().finish();
                return;
            }
            guideEnabled = args.getBoolean("extra.judge.guide");
            // The guide is switched on only the first time: once isGuideChecked is true, later
            // openings leave the preferences alone.
            if(guideEnabled && !UserDataManager.getPreferences().isGuideChecked()) {
                UserDataManager.getPreferences().setGuideChecked(true);
                UserDataManager.getPreferences().setGuideVisible(true);
            }
            showBack = args.getBoolean("extra.show.back");
        }
        paymentManager = BillingManager.getInstance();
        // Registers for download callbacks off the main thread; onDestroy removes the registration
        // the same way.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                UserDataManager.getStickerManager().addListener(StickerPreviewFragment.this);
            }
        });
    }

    /**
     * Quitting the looper drops any queued inventory or image jobs; handler is nulled so later
     * posts, which are all null-checked, become no-ops.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                UserDataManager.getStickerManager().removeListener(StickerPreviewFragment.this);
            }
        });
        if(workerThread != null) {
            workerThread.quit();
            workerThread = null;
            handler = null;
        }
        if(paymentManager != null) {
            paymentManager.dispose();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The popup size and offset are refreshed on every view creation, before any long press
        // can use them.
        Context context = container.getContext();
        popupWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.dp);
        popupOffset = getResources().getDimensionPixelSize(R.dimen.dq);
        boolean isGuide = showBack;

        rootView = (ViewGroup) inflater.inflate(R.layout.f2, container, false);

        gridView = (StickerPreviewGridView) rootView.findViewById(R.id.ak3);
        headerView = (LinearLayout) inflater.inflate(R.layout.f3, null);
        titleText = (TextView)headerView.findViewById(R.id.amr);
        descriptionText = (TextView)headerView.findViewById(R.id.ug);
        authorText = (TextView)headerView.findViewById(R.id.ck);
        freeLabel = (TextView)headerView.findViewById(R.id.ae5);
        priceText = (TextView)headerView.findViewById(R.id.tu);
        coverImage = (ImageView)headerView.findViewById(R.id.a26);

        downloadButton = (StickerProgressButton)rootView.findViewById(R.id.vq);
        // Starts in state 1, the same state updateButtonState uses when no download record exists,
        // until refreshDetail reports the real one.
        downloadButton.setState(1);
        downloadButton.setShowText(true);
        //仅仅初始化的时候进行简单的缩略图查询
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = UserDataManager.getStickerManager().getPreviewBitmap(packageId);
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if(bitmap != null) {
                            imageLoaded = true;
                            coverImage.setImageBitmap(bitmap);
                            coverImage.setBackgroundResource(0);
                            coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        } else {
                            coverImage.setImageResource(R.drawable.adw);
                            coverImage.setScaleType(ImageView.ScaleType.CENTER);
                            coverImage.setBackgroundResource(R.color.ec);
                        }
                    }
                });
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (view instanceof StickerProgressButton) {
                    if(detailEntry == null) {
                        return;
                    }
                    FileLogger.info("holder.data:" + detailEntry);
                    if (detailEntry.needPay) {
                        String sku = purchaseRecords.resolveStickerName(detailEntry.packageId);
                        // An item already owned only needs the user's confirmation before the
                        // download starts.
                        if (purchaseRecords.ownsSticker(detailEntry.packageId)) {
                            paymentManager.showConfirmDialog(getActivity(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startDownload(detailEntry);
                                    }
                                });
                        } else if(!TextUtils.isEmpty(sku)) {
                            // The callback is set before the purchase dialog opens, so a
                            // successful purchase starts the download and a failed one offers a
                            // retry; a cancelled purchase does nothing.
                            paymentManager.setCallback(new BillingListener() {
                                @Override
                                public void onPurchaseSuccess(String sku) {
                                    startDownload(detailEntry);
                                }

                                @Override
                                public void onPurchaseCancelled(String sku) {

                                }

                                @Override
                                public void onPurchaseFailed(String sku) {
                                    paymentManager.showRetryDialog(ownerActivity, sku);
                                }
                            });
                            // If the title cannot be localized the JSONException is swallowed and
                            // no purchase dialog appears.
                            try {
                                paymentManager.showPurchaseDialog(ownerActivity, sku,
                                    FormatUtils.getLocalizedJsonValue(detailEntry.title),
                                    purchaseRecords.getStickerTitle(detailEntry.packageId));
                            } catch (JSONException e) {
                            }
                        } else {
                            ConfirmDialog dialog = new ConfirmDialog(getActivity());
                            dialog.setMessage(R.string.pl);
                            dialog.setPositiveButton(R.string.pm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent();
                                    // The intent is pinned to the store app's package only when
                                    // that app is installed; otherwise any handler of the market
                                    // scheme may take it.
                                    intent.setData(Uri.parse("market://details?id=" + AppContext.get().getPackageName()));
                                    if(PackageHelper.isPackageInstalled(AppContext.get(), "com.android.vending")) {
                                        intent.setPackage("com.android.vending");
                                    }
                                    try {
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        AppContext.get().startActivity(intent);
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                        intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("https://messenger.example"));
                                        try {
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            AppContext.get().startActivity(intent);
                                        } catch(Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    }

                                }
                            });
                            dialog.setNegativeButton(R.string.bb, null);
                            dialog.show();
                        }
                    } else {
                        startDownload(detailEntry);
                    }
                }
            }
        });
        setupGrid(context);
        return rootView;
    }

    /**
     * Starts the download of the given package, or restarts it when a newer version is available.
     */
    private void startDownload(final StoreDetailEntry detailEntry) {
        if (detailEntry ==  null) {
            return;
        }

        // Reads the parameter, which shadows the field of the same name.
        String packageId = detailEntry.packageId;
        StoreDownloadEntry downloadEntry = downloadEntries.get(packageId);
        final StickerManager manager = UserDataManager.getStickerManager();

        if (downloadEntry == null) {
            downloadEntry = manager.getDownloadEntry(packageId);
            if (downloadEntry != null) {
                downloadEntries.put(packageId, downloadEntry);
            }
        }
        if (downloadEntry== null) {
            // A new record starts in status 1 so it falls into the first download branch below;
            // its errorCode field holds the package version, which the update check later compares
            // against.
            downloadEntry = new StoreDownloadEntry();
            downloadEntry.status = 1;
            downloadEntry.packageId = detailEntry.packageId;
            downloadEntry.errorCode = detailEntry.version;
        }

        // Here downloaded holds the full package size and total holds the bytes received so far,
        // which onProgress and updateButtonState follow as well.
        downloadEntry.filePath = detailEntry.url;
        downloadEntry.downloaded = detailEntry.size;
        downloadEntry.total = 0;

        // The record is saved before the network check, so an offline tap still leaves the
        // refreshed record stored.
        manager.saveDownloadEntry(downloadEntry.packageId, downloadEntry);
        downloadEntries.put(downloadEntry.packageId, downloadEntry);
        FileLogger.info("11 item.downloadType:" + downloadEntry.status + ", item.HASH:" + downloadEntry.hashCode());

        if (downloadEntry.status == 1) {
            // Offline: a snackbar is shown and the status stays as it was, so the next tap tries
            // again.
            if(!NetworkMonitor.isConnected()) {
                SnackbarUtils.showSnackbar(downloadButton, R.string.n1, 0);
                return;
            }

            final StoreDownloadEntry target = downloadEntry;
            // The transfer runs in the background, while status moves to 2 right away so the UI
            // and later taps see it as running even before the manager starts.
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    manager.downloadPackage(downloadButton, detailEntry.packageId, target, 3);
                }
            });
            downloadEntry.status = 2;
            FileLogger.info("22 item.downloadType:" + downloadEntry.status + ", item.HASH:" + downloadEntry.hashCode());

            downloadEntries.put(downloadEntry.packageId, downloadEntry);
            // A false flag means isCancelled reports the new transfer as not cancelled.
            pendingFlags.put(downloadEntry.packageId, false);
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    downloadButton.setState(2);
                    downloadButton.setProgress(0);
                }
            });
        } else if (downloadEntry.status == 4 && detailEntry.version > downloadEntry.errorCode ) {
            if(!NetworkMonitor.isConnected()) {
                SnackbarUtils.showSnackbar(downloadButton, R.string.n1, 0);
                return;
            }

            final StoreDownloadEntry target = downloadEntry;
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    manager.downloadPackage(downloadButton, detailEntry.packageId, target, 3);
                }
            });
            downloadEntry.status = 2;
            downloadEntries.put(downloadEntry.packageId, downloadEntry);
            pendingFlags.put(downloadEntry.packageId, false);
            // Unlike the first download, this branch keeps the bar's current progress value and
            // only switches the button to state 2.
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    downloadButton.setState(2);
                }
            });
        }
    }

    /**
     * Must run on the main thread because it sets view text. If any localized field throws, the
     * remaining header fields and the button refresh are skipped.
     */
    private void refreshDetail() {
        if(detailEntry == null) {
            return;
        }

        try {
            String title = FormatUtils.getLocalizedJsonValue(detailEntry.title);
            FileLogger.info("mStoreDetailInfo.title:" + detailEntry.title);
            titleText.setText(title);
            titleBar.setTitle(title);

            String strAuthor = FormatUtils.getLocalizedJsonValue(detailEntry.author);
            FileLogger.info("mStoreDetailInfo.author:" + detailEntry.author);
            String labelText = AppContext.get().getResources().getString(R.string.ph);
            // The author line is the localized label, a colon and the author, for example
            // "Author:Ann".
            String author = labelText + ":" + strAuthor;
            authorText.setText(author);

            String description = FormatUtils.getLocalizedJsonValue(detailEntry.description);
            FileLogger.info("mStoreDetailInfo.description:" + detailEntry.description);
            descriptionText.setText(description);

            downloadButton.setSize(detailEntry.size);
            downloadButton.setNeedPay(detailEntry.needPay);

            // Paid packages show the price text from the purchase catalog, and free ones show the
            // free label instead.
            if(detailEntry.needPay) {
                priceText.setText(purchaseRecords.getStickerTitle(detailEntry.packageId));
                freeLabel.setVisibility(View.GONE);
                priceText.setVisibility(View.VISIBLE);
            } else {
                freeLabel.setVisibility(View.VISIBLE);
                freeLabel.setText(R.string.a_g);
                priceText.setVisibility(View.GONE);
            }

            // The download record is read in the background, and the button is updated on the main
            // thread only if the activity is still alive.
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    final StoreDownloadEntry downloadEntry = UserDataManager.getStickerManager().getDownloadEntry(packageId);

                    //call back to main thread
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if(!isActivityAlive()) {
                                return;
                            }
                            updateButtonState(downloadEntry, detailEntry.version);
                        }
                    });
                }
            });
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the header and adapter, then posts one job to the worker looper that loads the
     * inventory, the cached detail, the cover and then the fetched detail, in that order.
     */
    private void setupGrid(Context context) {
        gridView.addHeaderView(headerView);
        gridView.setOnLongPressPreviewListener(this);
        adapter = new StickerPreviewAdapter(this, gridView);
        gridView.setAdapter(adapter);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The inventory has to be in place before refreshDetail reads prices from the
                // catalog, and refreshDetail only runs after this point.
                Inventory inventory = paymentManager.queryInventory(purchaseRecords.getStickerIds(), 3500L);
                purchaseRecords.setInventory(inventory);

                StickerPreviewAdapter adapter = StickerPreviewFragment.this.adapter;
                StickerManager manager = UserDataManager.getStickerManager();
                if(adapter != null) {
                    // The cached detail lets the header fill in at once, before the slower fetch
                    // below.
                    detailEntry = manager.getPackageDetail(packageId);
                    if(detailEntry != null) {
                        adapter.setEntry(detailEntry);
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                refreshDetail();
                            }
                        });
                    }

                    // Skipped when onCreateView already showed a cached cover; otherwise this
                    // retries the cache and then queues an ImageLoadTask to fetch it.
                    boolean f = imageLoaded;
                    if(!f) {
                        final Bitmap bitmap = manager.getPreviewBitmap(packageId);
                        if(bitmap != null) {
                            imageLoaded = true;
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    coverImage.setImageBitmap(bitmap);
                                    coverImage.setBackgroundResource(0);
                                    coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                }
                            });
                        } else {
                            imageLoadTask = new ImageLoadTask(detailEntry);
                            if(StickerPreviewFragment.this.handler != null) {
                                StickerPreviewFragment.this.handler.post(imageLoadTask);
                            }
                        }
                    }

                    // A fetched detail replaces the cached one, refreshes the header a second time
                    // and restarts the cover load so the image follows the new entry.
                    StoreDetailEntry fetched = manager.fetchPackageDetail(packageId);
                    if(fetched != null) {
                        StickerPreviewFragment.this.detailEntry = fetched;
                        StickerPreviewFragment.this.adapter.setEntry(detailEntry);
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                refreshDetail();
                            }
                        });

                        // This job runs on the worker looper itself, so an earlier ImageLoadTask
                        // can only be queued, not running; removeCallbacks drops it, and the
                        // cancelled flag makes it return early should it run anyway.
                        if(imageLoadTask != null && handler != null) {
                            handler.removeCallbacks(imageLoadTask);
                            imageLoadTask.cancelled = true;
                        }
                        imageLoadTask = new ImageLoadTask(detailEntry);
                        if(StickerPreviewFragment.this.handler != null) {
                            StickerPreviewFragment.this.handler.post(imageLoadTask);
                        }
                    }
                }
            }
        });
    }

    /**
     * Maps a download record and the store version to a button state, text colour and enabled
     * flag; a null record shows the idle download state.
     */
    private void updateButtonState(final StoreDownloadEntry downloadEntry, final int versionCode) {
        Resources resources = AppContext.get().getResources();
        if (downloadEntry != null) {
            // 必须要打开,按钮的默认状态
            downloadButton.setEnabled(true);
            if (downloadEntry.status == 1) {
                downloadButton.setState(1);
                downloadButton.setTextColor(resources.getColor(R.color.bw));
            } else if (downloadEntry.status == 4) {
                // A finished record whose stored version is older offers the download again;
                // otherwise the button shows done and is disabled.
                if (versionCode > downloadEntry.errorCode) {
                    downloadButton.setState(1);
                    downloadButton.setTextColor(resources.getColor(R.color.bw));
                } else {
                    downloadButton.setState(3);
                    downloadButton.setTextColor(resources.getColor(R.color.mr));
                    downloadButton.setEnabled(false);
                }
            } else if (downloadEntry.status == 2){
                // Percent is bytes received times 100 over the package size, done in long so large
                // sizes don't overflow; for example 512 of 2048 gives 25.
                int progress = (int) ((long) downloadEntry.total * 100 / downloadEntry.downloaded);
                downloadButton.setState(2);
                downloadButton.setProgress(progress);

                // A transfer whose counter has reached a non-zero size is shown as done even if
                // its status is still 2.
                if (downloadEntry.total == downloadEntry.downloaded && downloadEntry.downloaded > 0) {
                    downloadButton.setState(3);
                    downloadButton.setTextColor(resources.getColor(R.color.mr));
                    downloadButton.setEnabled(false);
                }
            }
        } else {
            downloadButton.setState(1);
            downloadButton.setTextColor(resources.getColor(R.color.bw));
        }
    }

    /**
     * Removing the popup and nulling gifView also stops any pending preview load, since that load
     * returns when gifView is null.
     */
    @Override
    public void onPreviewEnd() {
        if(popupLayout != null)
        {
            FloatWindowHelper.removeFloatView(getActivity().getWindowManager(), popupLayout);
            popupLayout = null;
            progressLayout = null;
            progressView = null;
            gifView = null;
        }
        longPressedView = null;
    }

    /**
     * Only FrameLayout cells tagged with a loaded PreviewTag open a popup; longPressedView is
     * recorded even when no popup opens.
     */
    @Override
    public void onLongPress(View view) {
        longPressedView = view;
        FileLogger.info("view:" + view);

        // get the view location on screen
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        if (view instanceof FrameLayout) {
            Object obj = view.getTag();
            if (obj == null || !(obj instanceof StickerPreviewAdapter.PreviewTag)) {
                return;
            }
            if(!((StickerPreviewAdapter.PreviewTag)obj).loaded) {
                return;
            }
            popupLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.k8, null);
            gifView = (GifImageView) popupLayout.findViewById(R.id.ae3);
            gifView.setVisibility(View.VISIBLE);
            progressLayout = (LinearLayout) popupLayout.findViewById(R.id.amc);
            progressView = (CircularProgressView) popupLayout.findViewById(R.id.amd);
            positionPreview(view, rect, true);
        }
    }

    /**
     * Places the popup above the given cell and loads that sticker's animated drawable in the
     * background, showing the progress layout until the drawable arrives.
     */
    private void positionPreview(View view, Rect rect, boolean show) {
        if(view == null) {
            return;
        }
        Object tag = view.getTag();
        FileLogger.info("holder:" + tag);
        if(tag == null) {
            return;
        }
        final StickerPreviewAdapter.PreviewTag holder = (StickerPreviewAdapter.PreviewTag) tag;
        final String itemId = holder.itemId;
        // Cells with no item id get no popup position and no load.
        if(TextUtils.isEmpty(itemId)) {
            return ;
        }
        // The popup is centred horizontally on the cell and sits above it; for a cell from 100 to
        // 300 with top 500, popupWidth 240 and popupOffset 20, the popup goes to x=80, y=240.
        FloatWindowHelper.showFloatView(getActivity().getWindowManager(), popupLayout, ((rect.left + rect.right) / 2) - popupWidth / 2, rect.top - popupOffset - popupWidth, show);
        gifView.setVisibility(View.GONE);
        // The tag marks which item the popup is waiting for; a dragged preview replaces it, so
        // loads for earlier cells are dropped.
        gifView.setTag(itemId);

        progressLayout.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(itemId)) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    StickerManager manager = UserDataManager.getStickerManager();
                    if(manager == null) {
                        return;
                    }
                    Drawable finalDrawable = null;
                    // Prefers type 4 bytes, then type 3. If neither gives a drawable, a type 4
                    // download is requested and the check runs once more, so there are at most two
                    // tries and a drawable that is still missing stays null.
                    for(int i = 0; i < 2; i++) {
                        if(manager.hasBytes(4, itemId)) {
                            finalDrawable = manager.getDrawableWithDownload(4, itemId);
                        } else if(manager.hasBytes(3, itemId)) {
                            finalDrawable = manager.getDrawableWithDownload(3, itemId);
                        }

                        if(finalDrawable != null) {
                            break;
                        } else {
                            manager.downloadIfMissing(4, itemId, null);
                        }
                    }

                    final Drawable opDrawable = finalDrawable;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // The result is used only if the activity is alive, the popup still
                            // exists and gifView's tag still names this item.
                            if(getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }
                            if(gifView == null) {
                                return;
                            }
                            Object tag = gifView.getTag();
                            if(tag == null || !(tag instanceof String)) {
                                return;
                            }
                            String s = (String)tag;
                            if(!s.equals(itemId)) {
                                return;
                            }

                            FileLogger.info("finalDrawable:" + String.valueOf(opDrawable)
                                + ", mGifView:" + String.valueOf(gifView)
                                + ", mProgressBar:" + String.valueOf(progressView)
                                + ", mProgressLayout:" + String.valueOf(progressLayout));
                            gifView.setImageDrawable(opDrawable);
                            gifView.setVisibility(View.VISIBLE);
                            if (progressView != null && progressLayout != null) {
                                progressLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Acts only when the drag reaches a different cell while a popup is open. It moves the
     * existing popup, passing false where onLongPress passes true.
     */
    @Override
    public void onPreviewDrag(View view){
        if (longPressedView != view){
            if(popupLayout != null){

                final Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                longPressedView = view;
                if (view instanceof FrameLayout) {
                    Object obj = view.getTag();
                    if (obj == null || !(obj instanceof StickerPreviewAdapter.PreviewTag))
                        return;
                    if(!((StickerPreviewAdapter.PreviewTag)obj).loaded)
                        return;
                    positionPreview(view, rect, false);
                }
            }
        }
    }

    /**
     * Only events whose data is this page's package id update the record and the button.
     */
    @Override
    public void onProgress(Object data, int taskId, boolean finished, final long transfered, final long total) {
        // Computed before the filters below; for example 300 of 1200 bytes gives 25.
        final int percent = (int) (100 * transfered / total);
        FileLogger.info("on progress has transfered:" + transfered + " data, percent:" + percent);
        if(data == null || !(data instanceof String)) {
            return;
        }
        final String itemId = (String)data;
        if(!itemId.equals(packageId)) {
            return;
        }

        StoreDownloadEntry stored = downloadEntries.get(itemId);
        if(stored == null) {
            stored = UserDataManager.getStickerManager().getDownloadEntry(itemId);
            if(stored != null) {
                downloadEntries.put(itemId, stored);
            }
        }

        if (stored != null) {
            // Received bytes go into total and the full size into downloaded, the same layout
            // startDownload and updateButtonState use.
            stored.total = (int) transfered;
            stored.downloaded = (int) total;
            final StoreDownloadEntry snapshot = stored;
            ThreadDispatcher.postToMain(new Runnable() {

                @Override
                public void run() {
                    if (snapshot == null) {
                        return;
                    }

                    // The button is updated only while the record is in status 2 or 4; any other
                    // status leaves it as it is.
                    if (snapshot.status == 2) {
                        downloadButton.setState(2);
                        downloadButton.setProgress(percent);
                    } else if (snapshot.status == 4) {
                        downloadButton.setState(3);
                    }
                }
            });
        }
    }

    /**
     * Success marks the record complete at the package size, sets status 4 and finished, then
     * saves it in the background; failure returns it to status 1 so the button offers the download
     * again.
     */
    @Override
    public void onDone(Object data, int taskId, final boolean success) {
        if (data == null || !(data instanceof String)) {
            return;
        }

        final String itemId = (String)data;
        if(!itemId.equals(packageId)) {
            return;
        }

        if (success) {
            StoreDownloadEntry stored = UserDataManager.getStickerManager().getDownloadEntry(itemId);
            if (stored != null) {
                downloadEntries.put(itemId, stored);
            }
            // The record is only changed when both it and the detail are present, yet the button
            // state changes either way.
            if(detailEntry != null && stored != null){
                stored.total = detailEntry.size;
                stored.downloaded = detailEntry.size;

                stored.finished = true;
                stored.status = 4;

                final StoreDownloadEntry entry = stored;
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        UserDataManager.getStickerManager().saveDownloadEntry(itemId, entry);
                    }
                });
            }

            downloadButton.setState(3);
        } else {
            StoreDownloadEntry stored = UserDataManager.getStickerManager().getDownloadEntry(itemId);
            if (stored != null) {
                downloadEntries.put(itemId, stored);
            }
            if (stored != null && detailEntry != null){
                stored.status = 1;
                stored.finished = false;
                final StoreDownloadEntry entry = stored;
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        UserDataManager.getStickerManager().saveDownloadEntry(entry.packageId, entry);
                    }
                });
            }

            downloadButton.setState(1);
        }
    }

    @Override
    public boolean isCancelled(Object data) {
        final String key = (String) data;
        return pendingFlags.get(key) == null ? false : pendingFlags.get(key);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // The billing manager gets the first chance at each result, and only results it doesn't
        // handle reach the superclass.
        if(paymentManager == null || !paymentManager.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void presentDefault() {
        // Leaving the page also runs the page-finish transition when an activity is still
        // attached.
        super.presentDefault();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ActivityTransition.pageFinish(activity);
        }
    }

    @Override
    public String getPageName() {
        return "stickerPreview";
    }

    /**
     * Loads the cover for the fragment's current detailEntry, from the cached preview bitmap first
     * and then from its avatar url. It posts the bitmap to the cover on the main thread, or leaves
     * the cover unchanged when neither source gives one.
     */
    final class ImageLoadTask implements Runnable {
        /**
         * Set by setupGrid when a newer detail replaces this load.
         */
        boolean cancelled = false;

        private final StoreDetailEntry detailEntry;
        ImageLoadTask(StoreDetailEntry e) {
            detailEntry = e;
        }

        @Override
        public void run() {
            if(cancelled) {
                FileLogger.info("image load task cancelled since rebinded to another");
                return;
            }
            // Returns without effect while the fragment has no detail loaded.
            if(StickerPreviewFragment.this.detailEntry == null) {
                return;
            }
            final String PREFIX = "sticker.store.item-PREFIX-";
            String key = PREFIX + StickerPreviewFragment.this.detailEntry.packageId;

            Bitmap bitmap = UserDataManager.getStickerManager().getPreviewBitmap(StickerPreviewFragment.this.detailEntry.packageId);
            if(bitmap == null) {
                bitmap = UserDataManager.getStickerManager().fetchPreviewBitmap(StickerPreviewFragment.this.detailEntry.packageId, StickerPreviewFragment.this.detailEntry.avatarUrl);
            }
            if(bitmap != null) {
                final Bitmap finalBitmap = bitmap;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        coverImage.setImageBitmap(finalBitmap);
                        coverImage.setBackgroundResource(0);
                        coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                });
            }
        }
    }
}
