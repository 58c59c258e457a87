/*
 * Shows a local PDF whose path arrives in an intent extra, and titles the bar with the file name
 * and current page. Menu actions return a result carrying the message uuid, show a snackbar with a
 * string followed by the path, or open the file in another app. Opening elsewhere first checks
 * storage permission through requestPermissionWithRationale. That method either returns false so
 * the work goes ahead, or starts an asynchronous request and returns true; a grant under request
 * code 1020 comes back through onRequestPermissionsResult, which retries. The launch then goes
 * through startIntentSafely, which falls back to a wildcard MIME type when no app handles the
 * exact one.
 */
package com.dalveno.ui.file;

import ai.evroza.videochat.R;
import ai.evroza.videochat.PermissionHelper;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.DeviceInfo;
import ai.evroza.videochat.PackageHelper;
import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.ConfirmDialog;
import ai.evroza.videochat.PermissionChecker;
import ai.evroza.videochat.SnackbarUtils;
import ai.evroza.videochat.FileUtils;
import ai.evroza.videochat.UserDataManager;
import ai.evroza.videochat.AppActivity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.MessageEntry;

import java.io.File;
import java.util.List;

public class PdfViewerActivity extends AppActivity implements OnLoadCompleteListener, OnPageChangeListener, OnPageErrorListener {

    private static final String TAG = PdfViewerActivity.class.getSimpleName();
    private String messageUuid;
    private  PDFView pdfView;
    /**
     * Read from the intent in onCreate. A null value finishes the activity before any view is set
     * up.
     */
    public String filePath;
    String fileName;
    /**
     * Passed to loadPdf as the default page; onPageChanged keeps it current.
     */
    Integer pageIndex = 0;
    private YCTitleBar  mTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            filePath = intent.getStringExtra("extra.file.path");
            messageUuid = intent.getStringExtra("extra.message.uuid");
        }
        // The return keeps the rest of onCreate from inflating views and loading with no file.
        if(filePath == null) {
            finish();
            return;
        }
        setContentView(R.layout.a4);
        mTitleBar = (YCTitleBar) findViewById(R.id.an2);
        mTitleBar.setTitleTextColor(Color.WHITE);
        pdfView =(PDFView)findViewById(R.id.acq);
        pdfView.setBackgroundColor(Color.LTGRAY);
        setupTitleBar(mTitleBar);
        loadPdf(filePath);
    }

    /**
     * Clears any existing menu before inflating so items are not added twice. The title set here
     * is replaced by the file name in loadPdf.
     */
    private void setupTitleBar(YCTitleBar mTitleBar) {
        if ( null == mTitleBar ) {
            return;
        }

        mTitleBar.setTitle(R.string.a03);
        mTitleBar.setNavigationIcon(R.drawable.ah1);
        mTitleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 1011 separates leaving by the navigation icon from
                // finishWithResult's RESULT_OK.
                setResult(1011);
                finish();
            }
        });
        Menu menu = mTitleBar.getMenu();
        if (null != menu && menu.size() > 0) {
            menu.clear();
        }

        mTitleBar.inflateMenu(R.menu.b);

        mTitleBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returns true for the three handled ids and false for any other id.
                switch (item.getItemId()) {
                    case R.id.a_b: {
                        finishWithResult();
                    }break;
                    case R.id.ac0: {
                        FileLogger.debug("pdfviewer on menu click");
                        openWithExternalApp();
                    }break;
                    case R.id.a_d: {
                        SnackbarUtils.showSnackbar(PdfViewerActivity.this, getResources().getString(R.string.a0c) + filePath, -1);
                    }break;
                    default:
                        return false;
                }
                return true;
            }
        });
    }
    /**
     * Sends RESULT_OK with the message uuid, so the caller that used start can tell which message
     * this viewer showed.
     */
    private  void finishWithResult() {
        Intent iRet = new Intent();
        iRet.putExtra("extra.message.uuid", messageUuid);
        setResult(Activity.RESULT_OK, iRet);
        finish();
    }

    /**
     * Takes the name after the last slash, so /a/b/doc.pdf gives doc.pdf. A path with no slash
     * leaves fileName null, and the title is set from whatever fileName holds.
     */
    private void loadPdf(String path) {
        int lastIndex=path.lastIndexOf("/");
        if(lastIndex!=-1)
        {
            fileName=path.substring(lastIndex+1);
        }
        if (null != mTitleBar) {
            mTitleBar.setTitle(fileName);
        }
        // The builder sets the default page, page-change, load and page-error callbacks,
        // annotation rendering, a scroll handle and spacing of 10 before load starts.
        pdfView.fromFile(new File(path))
                .defaultPage(pageIndex)
                .onPageChange(this)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(10)
                .onPageError(this)
                .onRender(new OnRenderListener() {
                    @Override
                    public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
                        // Runs after the initial render, when page sizes are known, so the page
                        // fills the view width.
                        pdfView.fitToWidth();
                    }
                })
                .load();
    }
    /**
     * Launches with request code 1022 so the caller's onActivityResult can match the reply;
     * finishWithResult or the navigation icon sets the result.
     */
    public static void start(Activity activity, MessageEntry message) {
        Intent i = new Intent(activity, PdfViewerActivity.class);
        i.putExtra("extra.file.path", message.fileMeta.path);
        i.putExtra("extra.message.uuid", message.uuid);
        activity.startActivityForResult(i,1022);
    }
    @Override
    public void onPageChanged(int page, int pageCount) {
        pageIndex = page;

        if (null != mTitleBar) {
            mTitleBar.setTitle(String.format("%s (%s/%s)", fileName,page+1,pageCount));
        }

    }

    @Override
    public void loadComplete(int nPages) {
        PdfDocument.Meta meta = pdfView.getDocumentMeta();
                Log.e(TAG, "title = " + meta.getTitle());
        Log.e(TAG, "author = " + meta.getAuthor());
        Log.e(TAG, "subject = " + meta.getSubject());
        Log.e(TAG, "keywords = " + meta.getKeywords());
        Log.e(TAG, "creator = " + meta.getCreator());
        Log.e(TAG, "producer = " + meta.getProducer());
        Log.e(TAG, "creationDate = " + meta.getCreationDate());
        Log.e(TAG, "modDate = " + meta.getModDate());

        printBookmarks(pdfView.getTableOfContents(), "-");
    }

    /**
     * Recurses depth-first and adds one dash per level, so a child of a top-level entry is logged
     * with a "--" prefix.
     */
    public void printBookmarks(List<PdfDocument.Bookmark> tree, String sep) {
        for (PdfDocument.Bookmark b : tree) {
            Log.e(TAG, String.format("%s %s, p %d", sep, b.getTitle(), b.getPageIdx()));
            if (b.hasChildren()) {
                printBookmarks(b.getChildren(), sep + "-");
            }
        }
    }

    @Override
    public void onPageError(int page, Throwable t) {
        Log.e(TAG, "Cannot load page " + page);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 1020){
            if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                openWithExternalApp();
            }
        }
    }

    private void openWithExternalApp() {
        // requestPermissionWithRationale returns true while a request or dialog is pending, so
        // this method returns and waits for onRequestPermissionsResult.
        final boolean hasStoragePermission = !requestPermissionWithRationale(this, null, 1020, false, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            R.string.aj2, R.string.aj1, R.string.a8z, R.string.aj0);
        if (!hasStoragePermission) {
            return;
        }
        final Intent openItent=new Intent(Intent.ACTION_VIEW);
        openItent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final File openFile = new File(filePath);
        final String mimeType = FileUtils.getMimeType(openFile);
        // Below Android M a file URI is used. From M on, a FileProvider content URI is built and
        // read and write grants are added so the receiving app can open it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            openItent.setDataAndType(Uri.fromFile(openFile), mimeType);
        } else {
            Uri contentUri = FileProvider.getUriForFile(AppContext.getContext(), "ai.evroza.videochat.fileprovider", openFile);
            openItent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openItent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            openItent.setDataAndType(contentUri, mimeType);
        }

        startIntentSafely(openItent);
    }

    /**
     * Returns false when runtime permissions do not apply, the permission is already held, or the
     * check throws, so the caller proceeds. Otherwise it returns true after handing the request to
     * ThreadDispatcher.
     */
    private boolean requestPermissionWithRationale(final Activity activity, final Fragment fragment, final int requestCode, final boolean useFragment,
                                                   final String permission, final int titleRes, final int messageRes, final int positiveRes, final int negativeRes) {
        final boolean wantToHandleIt;
        try {
            // Nothing to do if runtime permissions don't apply or the permission is already granted.
            if (!DeviceInfo.hasRuntimePermissions() || PermissionChecker.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            wantToHandleIt = true;
            // The request runs through ThreadDispatcher.execute, so its outcome arrives later
            // through onRequestPermissionsResult or the dialog, not through this method's return
            // value.
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    boolean shouldShowRequestPermissionRationale = PermissionHelper.shouldShowRequestPermissionRationale(activity, permission);
                    FileLogger.info("showRationale:" + shouldShowRequestPermissionRationale);
                    // When the rationale flag is false after a first request, no system request
                    // is made. Instead a dialog is posted to the main thread, and its negative
                    // button opens this app's settings page.
                    final boolean isFirstRequest = UserDataManager.getPermissionPrefs().isFirstRequest(permission);
                    if (!isFirstRequest && !shouldShowRequestPermissionRationale) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }

                                final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                                confirmDialog.setTitle(titleRes);
                                confirmDialog.setMessageRes(messageRes);
                                confirmDialog.configureButtons(1, 2);
                                confirmDialog.setPositiveButton(positiveRes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                confirmDialog.setNegativeButton(negativeRes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        i.setData(Uri.parse("package:" + PackageHelper.getPackageName2()));
                                        try {
                                            activity.startActivity(i);
                                        } catch (Exception e) {}
                                    }
                                });
                                confirmDialog.show();
                            }
                        });
                    } else {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        // This branch makes the system request. The first-request flag is then
                        // cleared, so a later denial without a rationale leads to the settings
                        // dialog instead.
                        if (useFragment) {
                            fragment.requestPermissions(new String[]{permission}, requestCode);
                        } else {
                            PermissionHelper.requestPermissions(activity, new String[]{permission}, requestCode);
                        }
                        if (isFirstRequest) {
                            UserDataManager.getPermissionPrefs().setFirstRequest(permission, false);
                        }
                    }
                }
            });
        } catch (Exception e) {
            FileLogger.info("check permission-" + permission + " failed:" + e.getMessage());
            return false;
        }
        return wantToHandleIt;
    }

    private void startIntentSafely(final Intent intent) {
        boolean isSucc = false;

        if (isIntentResolvable(AppContext.getContext(), intent)) {
            try {
                startActivity(intent);
                isSucc = true;
            } catch (Exception e) {
                FileLogger.infoWithThrowable("failed to open file intent", e);
            }
        }

        if (!isSucc) {
            // try it again with any type, keeping the file uri
            intent.setDataAndType(intent.getData(), "*/*");
            if (isIntentResolvable(AppContext.getContext(), intent)) {
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    FileLogger.infoWithThrowable("failed to open file intent", e);
                    SnackbarUtils.showSnackbar(PdfViewerActivity.this, R.string.a0b, -1);
                }
            } else {
                SnackbarUtils.showSnackbar(PdfViewerActivity.this, R.string.a0b, -1);
            }
        }
    }

    /**
     * Queries activities that match with MATCH_DEFAULT_ONLY; an empty list means startActivity
     * would have no target.
     */
    private static boolean isIntentResolvable(final Context context, final Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfos.size() > 0;
    }
}
