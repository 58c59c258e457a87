/*
 * Shows a local file inside a TBS reader view hosted in this fragment, with a title bar menu to
 * confirm, show the path, or open the file in another app. onCreateView reads the path and message
 * uuid from arguments and finishes at once without a path. onStart asks for storage permission,
 * then initReaderAsync opens the reader on the main thread, first waiting on a worker for the TBS
 * core with a spinner if it is not ready. openReader preOpens by extension and either opens the
 * file or hands the message to FileMessageFragment and finishes.
 */
package ai.evroza.videochat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.webview.TBS.TbsWebActivity;

import java.io.File;
import java.util.List;

public class TbsReaderFragment extends TbsFragment implements com.tencent.smtt.sdk.TbsReaderView.ReaderCallback{
    /**
     * Created only in openReader; onDestroy stops it only when it exists.
     */
    private TbsReaderView readerView;
    /**
     * Spinner views shown while the TBS core initializes; set together in initReaderAsync and
     * cleared together by hideLoading.
     */
    private View loadingView;
    private ProgressBar progressBar;
    /**
     * Guards initReaderAsync against starting twice, e.g. once from onStart and again from a
     * permission result.
     */
    private boolean loadStarted;

    private String filePath,messageUuid;
    /**
     * Created on each onCreateView and cancelled in onDestroy.
     */
    private TaskRunner readerSession;
    /**
     * Root frame holding the loading stub and, later, the reader view.
     */
    private FrameLayout container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is stored in the parameter, so from here on container means the new
        // frame, not the parent passed in; the field holds the same object.
        container = (FrameLayout) inflater.inflate(R.layout.e9, container, false);
        this.container = (FrameLayout) container;
        FileLogger.debug("tbsReader onCreate view");
        readerSession = new TaskRunner(this);
        Bundle args = getArguments();
        if(args != null){
            filePath = args.getString("extra.file.path");
            messageUuid = args.getString("extra.message.uuid");
        }

        // With no path there is nothing to open, so the fragment finishes; the view is still
        // returned.
        if(filePath == null){
            finishDefault();
            return container;
        }


        return container;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A true result means permission is missing and a request or dialog has been scheduled.
        // Loading then resumes from onRequestPermissionsResult with code 1021.
        if(requestPermission(getActivity(), this, 1021, true, Manifest.permission.WRITE_EXTERNAL_STORAGE
                , R.string.aj2
                , R.string.aj1
                , R.string.a8z
                , R.string.aj0))
            return;

        // Reached when the permission is already held, when running below Marshmallow, or when the
        // permission check threw.
        initReaderAsync();
    }

    /**
     * Safe to call from several places: once a load has begun, later calls return here. The flag
     * is set before the runnable is posted, and cleared again if the host has gone when it runs.
     */
    private void initReaderAsync(){
        if(loadStarted){
            return;
        }

        loadStarted = true;
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if(activity == null || activity.isFinishing()){
                    loadStarted = false;
                    return;
                }
                // When the core is ready the reader opens at once; otherwise a spinner is inflated
                // and a worker thread blocks in waitForTbsInit, then returns to the main thread to
                // open the reader.
                if(TbsWebActivity.isTbsCoreInited()){
                    openReader();
                }else {
                    // A ViewStub can be inflated only once; loadStarted keeps this branch from
                    // running twice while the host lives.
                    ViewStub loadingStub = (ViewStub) container.findViewById(R.id.b24);
                    loadingView = loadingStub.inflate();
                    progressBar = (ProgressBar) loadingView.findViewById(R.id.b25);
                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(View.VISIBLE);
                    ThreadDispatcher.execute(new Runnable() {
                        @Override
                        public void run() {
                            TbsWebActivity.waitForTbsInit();
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    Activity activity = getActivity();
                                    // The host is checked again because the wait may outlast it.
                                    if(activity == null || activity.isFinishing()){
                                        return;
                                    }
                                    hideLoading();
                                    openReader();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Keyed on progressBar, so later calls, or calls when no spinner was shown, do nothing;
     * onDestroy relies on this.
     */
    private void hideLoading(){
        if(progressBar != null){
            loadingView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            // Errors while tearing down the drawable and animation are ignored; the finally block
            // still removes the view and drops both references.
            try{
                progressBar.setIndeterminate(false);

                progressBar.setIndeterminateDrawable(null);
                progressBar.setAnimation(null);
            }catch(Throwable ignore){
            }finally {
                container.removeView(loadingView);
                loadingView = null;
                progressBar = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FileLogger.debug("tbsReader onDestroy");
        hideLoading();
        // The reader is stopped and the session cancelled, each only if it was created.
        if(readerView != null){
            readerView.onStop();
        }

        if(readerSession != null){
            readerSession.cancel();
        }
    }

    @Override
    protected void onBind(TbsWebActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        // With no title bar there is nothing to bind.
        if(titleBar == null){
            return;
        }

        titleBar.setTitle(R.string.a03);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation finishes with result code 1011, the same code finishActivity
                // sets, while the confirm item returns RESULT_OK with the message uuid.
                setResultCode(1011);
                TbsReaderFragment.this.finishDefault();
            }
        });

        // Items from an earlier binding are cleared so inflating the menu again does not duplicate
        // them.
        Menu pullMenu = titleBar.getMenu();
        if(pullMenu != null && pullMenu.size() > 0){
            pullMenu.clear();
        }

        titleBar.inflateMenu(R.menu.b);
        titleBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = false;
                // Three items are handled: a_b confirms, a_d shows the path in a snackbar, ac0
                // opens the file in another app; any other id returns false.
                switch (item.getItemId()){
                    case R.id.a_b:
                        finishWithResult();
                        handled = true;
                        break;
                    case R.id.a_d:
                        SnackbarUtils.showSnackbar(TbsReaderFragment.this.activity
                                , TbsReaderFragment.this.activity.getResources().getString(R.string.a0c) + filePath,
                                -1);
                        handled=true;
                        break;
                    case R.id.ac0:
                        FileLogger.debug("tbsReader on menu click");
                        openWithExternalApp();
                        handled = true;
                        break;

                }
                return handled;
            }
        });
    }

    /**
     * Returns the message uuid as RESULT_OK data, so the caller can tell which message's file was
     * viewed.
     */
    private void finishWithResult(){
        Intent result = new Intent();
        result.putExtra("extra.message.uuid", messageUuid);
        setResultWithIntent(Activity.RESULT_OK, result);
        finishDefault();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // For 1020 the external open is retried only when the first result is granted; for 1021
        // loading resumes whatever the result, and initReaderAsync ignores the call if a load has
        // already begun.
        if (requestCode == 1020) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                openWithExternalApp();
            }
        }else if(requestCode == 1021){
            initReaderAsync();
        }
    }

    @Override
    public void finishActivity() {
        setResultCode(1011);
        finishDefault();
    }

    private void openWithExternalApp(){
        // If write storage permission is missing the open stops here and resumes from
        // onRequestPermissionsResult with code 1020 once granted.
        if(requestPermission(getActivity(), this, 1020, true, Manifest.permission.WRITE_EXTERNAL_STORAGE
                , R.string.aj2
                , R.string.aj1
                , R.string.a8z
                , R.string.aj0))
            return;

        Intent fileIntent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the viewer start as its own task.
        fileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        File ntsFile = new File(filePath);
        String mime = ChunkFiles.getMimeType(ntsFile);

        // Below API 23 a file URI is used; from API 23 on, a content URI from the app's
        // FileProvider authority with read and write grants.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            fileIntent.setDataAndType( Uri.fromFile(ntsFile), mime);
        }
        else {
            Uri fileUri = FileProvider.getUriForFile(AppContext.get(), "ai.evroza.videochat.fileprovider", ntsFile);
            fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fileIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            fileIntent.setDataAndType(fileUri, mime);
        }

        launchIntent(fileIntent);
    }

    private void launchIntent(final Intent fileIntent){
        boolean success = false;
        if ( canHandleIntent(AppContext.get(), fileIntent) ) {
            try {
                startActivity(fileIntent);
                success = true;
            }
            catch (Exception e) {
                FileLogger.fixme("failed to open file intent", e);
            }
        }

        if ( !success ) {
            // setDataAndType replaces both fields, so the existing URI is passed back in to keep
            // it while widening the type.
            fileIntent.setDataAndType(fileIntent.getData(), "*/*");
            if ( canHandleIntent(AppContext.get(), fileIntent) ) {
                try {
                    startActivity(fileIntent);
                    return;
                }
                catch (Exception e) {
                    FileLogger.fixme("failed to open file intent", e);
                }
            }

            SnackbarUtils.showSnackbar(container, R.string.a0b, -1);
        }
    }

    /**
     * Only default-category activities count, matching how startActivity resolves an implicit
     * intent.
     */
    private static boolean canHandleIntent(Context context, final Intent intent) {
        final List<ResolveInfo> list =  context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Reader subclass whose overrides pass straight to the SDK; bindHost keeps the host activity
     * and title bar alongside it.
     */
    static class TbsReaderView extends com.tencent.smtt.sdk.TbsReaderView{
        private Activity hostActivity;
        public TbsReaderView(Context context, ReaderCallback listener) {
            super(context, listener);
        }

        private YCTitleBar titleBar;
        public void bindHost(Activity activity, YCTitleBar tb){
            hostActivity = activity;
            this.titleBar = tb;
        }

        @Override
        public boolean preOpen(String path, boolean ignoreValidate){
            return super.preOpen(path, ignoreValidate);
        }

        @Override
        public void openFile(Bundle bundle){
            super.openFile(bundle);
        }

        @Override
        public void onStop(){
            super.onStop();
        }

        private float downX;
        private float downY;

        private float movedX;
        private float movedY;

        private boolean consumed = false;
        private long downTime;

        /**
         * Records the down point and, on each move, adds the absolute step since the last point,
         * e.g. x 10 to 14 to 12 gives movedX 4 + 2 = 6; values reset on each down. It returns
         * false for every event, so touches always reach the reader's children.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();

                    movedX = 0;
                    movedY = 0;

                    downTime = System.currentTimeMillis();

                    break;

                case MotionEvent.ACTION_MOVE:
                    movedX += Math.abs(event.getX() - downX);
                    movedY += Math.abs(event.getY() - downY);

                    downX = event.getX();
                    downY = event.getY();

                    break;

                case MotionEvent.ACTION_UP:
                    long currentUpTime = System.currentTimeMillis();
                    break;
            }

            return false;
        }
    }

    /**
     * Returns the text after the last dot, e.g. "/sdcard/a.b.pdf" gives "pdf"; null, empty, no dot
     * or a trailing dot give "".
     */
    private String getFileExtension(String filePath){
        if(TextUtils.isEmpty(filePath)){
            return "";
        }

        int index = filePath.lastIndexOf('.');
        if(index <= -1){
            return "";
        }else {
            return filePath.substring(index + 1);
        }
    }

    private void openReader(){
        readerView = new TbsReaderView(getContext(), this);
        readerView.bindHost(TbsReaderFragment.this.activity, titleBar);

        // Adjust the reader's own child views as they are attached
        readerView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if(child instanceof FrameLayout){
                    FrameLayout frameLayout = (FrameLayout) child;
                    frameLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                        @Override
                        public void onChildViewAdded(View parent, View child) {
                            String childClsName = child.getClass().getSimpleName();
                            // Matched by simple class name, so FrameLayout subclasses do not match
                            // even though they are FrameLayouts.
                            if(childClsName.equals("FrameLayout")){
                                FrameLayout menuLayout = (FrameLayout) child;
                                // replace the reader's text and hide its other views
                                if(menuLayout.getChildCount() > 0){
                                    View loadingView = menuLayout.getChildAt(0);
                                    if(loadingView instanceof RelativeLayout){
                                        RelativeLayout loadingViewGroup = (RelativeLayout) loadingView;
                                        // Every TextView in the first child's RelativeLayout gets
                                        // the same label at 18 sp; other children turn INVISIBLE
                                        // and keep their space.
                                        for(int i = 0; i < loadingViewGroup.getChildCount(); i++){
                                            View cv = loadingViewGroup.getChildAt(i);
                                            if(cv instanceof TextView){
                                                TextView cview = (TextView) cv;
                                                cview.setText("Loading...");
                                                cview.setTextSize(18);
                                            } else {
                                                cv.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    }
                                }
                            }

                            if(child.getClass().getSimpleName().equals("k")){
                                child.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onChildViewRemoved(View parent, View child) {

                        }
                    });
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {

            }
        });

        // The reader fills the container; in the waiting path the loading view was already removed
        // by hideLoading before this runs.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        container.addView(readerView, params);

        // The temp directory path goes to the reader whether or not it exists; the existence check
        // only feeds debug logs.
        File tbsDir = StorageDirs.getExternalCacheDir2("TbsReaderTemp");
        if(DebugFlags.enabled) {
            if(!tbsDir.exists()){
                FileLogger.info("tbsReaderTemp not exist!!!");
            }else {
                FileLogger.info("tbsReaderTemp path: " + tbsDir.toString());
            }
        }

        Bundle bundle = new Bundle();
        bundle.putString("filePath", filePath);
        bundle.putString("tempPath", tbsDir.toString());

        // preOpen is given the extension, not the path. The full path goes in the bundle opened
        // afterwards.
        boolean opened = readerView.preOpen(getFileExtension(filePath), false);
        if(DebugFlags.enabled) {
            FileLogger.info("tbsReader to preOpen file : " + opened + " ,msg id : " + messageUuid + " ,path : " + filePath);
        }
        // On failure a message uuid, when present, opens FileMessageFragment flagged as coming
        // from the TBS preview; the fragment finishes in either case.
        if(opened){
            if(DebugFlags.enabled) {
                FileLogger.info("tbsReader success to preopen file path: " + filePath);
            }
            readerView.openFile(bundle);
        }else {
            if(!TextUtils.isEmpty(messageUuid)){
                Bundle fileMsgBundle = new Bundle();
                fileMsgBundle.putString("yc.msg.file.id", messageUuid);
                fileMsgBundle.putBoolean("yc.extra.bool_from_tbs_preview", true);
                DalvenoContainerActivity.presentFragment((Activity)getContext(), FileMessageFragment.class, fileMsgBundle);
            }
            finishDefault();
        }
    }

    // Returns true when the permission is missing and a request or dialog has been scheduled
    private boolean requestPermission(Activity activity, final Fragment fragment, final int requestCode
            , final boolean supportV4, final String permission
            , final int title
            , final int msg
            , final int positive
            , final int negative){
        // Stays false below Marshmallow, when the check returns 0 (granted), or when the check
        // throws, which is logged.
        boolean needRequestPerm = false;
        try{
            if(BuildChecker.isAtLeastMarshmallow()
                    && PermissionChecker.checkPermission(activity, permission) != 0){
                final Activity theActivity = activity;

                // The UI work is posted to the main thread, so true is returned before any dialog
                // or system request appears.
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // When no rationale is due, a dialog is shown before the system request.
                        // The positive button issues the system request. The negative button
                        // opens the app's system settings page.
                        final boolean showRationale = PermissionHelper.shouldShowRationale(theActivity, permission);
                        FileLogger.info("showRationale:" + showRationale);
                        if(!showRationale){
                            // offer a retry or the app's system settings page
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    Activity activity = theActivity;
                                    // The dialog is posted once more, so the activity is checked
                                    // again when it runs.
                                    if(activity == null || activity.isFinishing()){
                                        return;
                                    }

                                    final ConfirmDialog confirmDlg = new ConfirmDialog(activity);
                                    confirmDlg.setTitle(title);
                                    confirmDlg.setMessage(msg);
                                    confirmDlg.setStyle(1, 2);
                                    confirmDlg.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // supportV4 selects the fragment's own request, whose
                                            // result comes back to this fragment's
                                            // onRequestPermissionsResult; otherwise the helper
                                            // requests through the activity.
                                            if(supportV4){
                                                fragment.requestPermissions(new String[]{permission}, requestCode);
                                            }else{
                                                PermissionHelper.requestPermissions(activity, new String[]{permission}, requestCode);
                                            }
                                        }
                                    });
                                    confirmDlg.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            // Opens the system details page for the package
                                            // AppInfo reports; a failure to start it is ignored.
                                            intent.setData(Uri.parse("package:" + AppInfo.getPackageName2()));
                                            try {
                                                activity.startActivity(intent);
                                            } catch (Exception e) {
                                            }
                                        }
                                    });

                                    confirmDlg.show();
                                }
                            });

                        }else {
                            // Here activity is the method's parameter, checked because the request
                            // runs after posting.
                            if(activity == null || activity.isFinishing()){
                                return;
                            }

                            if(supportV4){
                                fragment.requestPermissions(new String[]{permission}, requestCode);
                            }else{
                                PermissionHelper.requestPermissions(activity, new String[]{permission}, requestCode);
                            }
                        }
                    }
                });
                needRequestPerm = true;
            }
        }catch(Exception ex){
            FileLogger.info("check permission-" + permission + " failed:" + ex.getMessage());
        }

        return needRequestPerm;
    }

    /**
     * Puts the message's file path and uuid under the keys onCreateView reads, then launches this
     * fragment through TbsWebActivity with the fixed values 1022 and 5.
     */
    public static void start(Activity activity, MessageEntry messageEntry){
        Bundle args = new Bundle();
        args.putString("extra.file.path", messageEntry.fileMeta.path);
        args.putString("extra.message.uuid", messageEntry.uuid);
        TbsWebActivity.startFragmentActivity(activity, TbsReaderFragment.class, args
                , 1022, 5);
    }
}
