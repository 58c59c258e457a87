/*
 * Shows one file message on its own page. A background task loads the message by id, works out a
 * display state (unavailable, ready, not downloaded, transferring or sending failed) and binds the
 * name, size, type icon, buttons and menu to it. The primary button's action depends on that
 * state: open the file in an external viewer, start or cancel a download, or resend. Transfer
 * progress arrives through the TransferListener callbacks, which pass events through the
 * TaskRunner to handleMessage, where the status text, progress view and state are updated. A
 * finished download triggers a path update and a reload. onDestroy sets state to 1 so that late
 * background results are ignored.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.file.MediaPlayActivity;
import com.dalveno.ui.file.PdfViewerActivity;

import java.io.File;
import java.util.List;

/**
 * Listens for transfer progress of its own message only, and handles clicks for both buttons,
 * telling them apart by view id.
 */
public class FileMessageFragment extends BaseContainerFragment implements ProgressNotifier.TransferListener, View.OnClickListener {

    /**
     * Shared transfer singleton. This fragment registers itself with its progress tracker in
     * showFileMessage and removes itself in onDestroy, or as soon as a callback finds the activity
     * gone.
     */
    private final FileTransferManager transferManager = FileTransferManager.INSTANCE;
    private LinearLayout container;
    private ImageView thumbnail;
    private View progressView;
    private TextView nameText;
    private TextView statusText;
    private Button primaryButton;
    private Button secondaryButton;

    /**
     * Whether the local file existed when the message was last loaded. openFile and the secondary
     * action rely on this value rather than checking the disk again.
     */
    private boolean fileExists = false;
    /**
     * True when the current account sent the message, or when no account is logged in.
     */
    private boolean ownMessage = false;
    // 0 initial, 1 unavailable, 2 ready, 3 not downloaded, 4 transferring, 5 sending failed
    private int state = 0;

    /**
     * Set only in showFileMessage once a valid entry has loaded, so it stays null until then; the
     * click, menu and progress handlers test it.
     */
    private MessageEntry message;
    /**
     * Written by the background task in loadMessageEntry, before the UI binds, and read by the
     * path menu item.
     */
    private String filePath = "";
    /**
     * Holds the message id from the arguments; loadMessageEntry passes it to
     * MessageStore.getMessage.
     */
    private String fileId;

    /**
     * Read from the arguments and cleared as soon as a preview is launched, so a page opens at
     * most one automatic preview.
     */
    private boolean autoPreview = false;
    // set when opened from a TBS preview; no automatic preview then
    private boolean fromTbsPreview = false;

    /**
     * Created in onCreate, so it exists before onCreateView and onResume use it. presentDefault
     * cancels its tasks and onDestroy destroys it.
     */
    private TaskRunner handler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each message this runner receives, including the progress events built with
        // createMessage, is routed to handleMessage.
        handler = new TaskRunner(this) {
            @Override
            public void onMessage(Message msg) {
                FileMessageFragment.this.handleMessage(msg);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // message id passed by bundle
        Bundle bundle =  getArguments();
        // Without arguments, every value falls back to null or false.
        fileId = (bundle == null) ? null : bundle.getString("yc.msg.file.id");
        autoPreview = (bundle == null) ? false : bundle.getBoolean("yc.is.auto.preview");
        fromTbsPreview = (bundle == null) ? false : bundle.getBoolean("yc.extra.bool_from_tbs_preview", false);
        // With no id there is nothing to load, so the page is left at once and no layout is
        // inflated.
        if (fileId == null) {
            // bad arg, return to default state
            presentDefault();
            return this.container;
        }

        // attachToRoot is false because the fragment's host adds the returned view itself.
        LinearLayout resultLayout = (LinearLayout)inflater.inflate(R.layout.e8, container, false);
        this.container = resultLayout;
        // UI references
        this.thumbnail = (ImageView)resultLayout.findViewById(R.id.y0);
        this.progressView = resultLayout.findViewById(R.id.y3);
        this.nameText = (TextView)resultLayout.findViewById(R.id.y1);
        this.statusText = (TextView)resultLayout.findViewById(R.id.y2);
        this.primaryButton = (Button)resultLayout.findViewById(R.id.xz);
        this.secondaryButton = (Button)resultLayout.findViewById(R.id.xy);
        this.primaryButton.setOnClickListener(this);
        this.secondaryButton.setOnClickListener(this);
        // initially invisible, will turn on after loaded;
        this.container.setVisibility(View.INVISIBLE);
        return this.container;
    }

    @Override
    public void presentDefault() {
        super.presentDefault();
        // Cancelling pending tasks stops a queued load or auto-preview from running after the page
        // has been left.
        this.handler.cancelAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.handler.destroy();
        // State 1 marks the page as inactive; showFileMessage checks it and drops any load result
        // that finishes after destruction.
        this.state = 1;
        // Without this, the shared tracker would keep calling back into a destroyed fragment.
        this.transferManager.progressTracker.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made while the page was hidden, such as a
        // download completing or the file being deleted.
        loadMessageEntry(fileId);
    }

    /**
     * Reads the store and the file system on the runner's task, computes every display value
     * there, and then posts a single UI update. After a download it is called with the message
     * uuid, which getMessage resolves just like the id from the arguments.
     */
    private void loadMessageEntry(final String messageId) {
        handler.runTask(new TaskRunnable() {
            @Override
            public void execute() {
                // load the message entry in the background
                MessageStore msgStore = UserDataManager.getMessageStore();
                final MessageEntry msgEntry = (msgStore == null) ? null : msgStore.getMessage(messageId);

                // work out the state
                final String stateText;
                final IntPair typeId;
                final boolean ownMsg;
                final boolean isFileExists;
                final int msgState;

                LoginEntry myAccount = UserDataManager.getAccountManager().getLoginEntry();
                if (msgEntry != null) {
                    // The filePath field is updated here, off the UI thread, even if the result is
                    // later discarded.
                    filePath = msgEntry.fileMeta.path;
                    if (!TextUtils.isEmpty(filePath))
                        isFileExists = new File(filePath).exists();
                    else
                        isFileExists = false;

                    stateText = FileUtils.formatSize(msgEntry.fileMeta.size);
                    typeId = FileUtils.getFileType(FileUtils.getExtension(msgEntry.fileMeta.filename));

                    // With no login entry, the message is treated as one's own.
                    ownMsg = ((myAccount == null) || (myAccount.hid.equals(msgEntry.senderHid)));
                    // For own messages, subType 3 gives state 5 (sending failed). subType 2 with
                    // no local file gives 4 if its fid is in the download queue, otherwise 3.
                    // Everything else gives 2. For example, an own message with subType 2 whose
                    // file was deleted, and no active download, ends in state 3, so the button
                    // offers a download.
                    if (ownMsg) {
                        if (msgEntry.subType == 3)
                            msgState = 5;
                        else if ((msgEntry.subType == 2) && (!isFileExists)) {
                            if (transferManager.taskQueue.isDownloading(msgEntry.fileMeta.fid))
                                msgState = 4;
                            else
                                msgState = 3;
                        } else
                            msgState = 2;
                    }
                    else {
                        // For received messages, only the local file and the download queue
                        // matter.
                        if (!isFileExists) {
                            if (transferManager.taskQueue.isDownloading(msgEntry.fileMeta.fid))
                                msgState = 4;
                            else
                                msgState = 3;
                        }
                        else
                            msgState = 2;
                    }
                }
                else {
                    // A missing entry yields state 1, which showFileMessage ignores; the null
                    // typeId is therefore never used.
                    ownMsg = false;
                    isFileExists = false;
                    stateText = "";
                    typeId = null;
                    msgState = 1;
                }

                // UI refresh
                handler.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        Activity owner = getActivity();
                        // The activity may have finished while the task ran, so the views are no
                        // longer safe to touch.
                        if (owner == null || owner.isFinishing())
                            return;
                        FileMessageFragment.this.showFileMessage(ownMsg, msgEntry, isFileExists, stateText, typeId, msgState);
                    }
                });
            }
        });
    }

    private void showFileMessage(final boolean ownMsg, final MessageEntry msgEntry,
                                 final boolean isFileExists, final String stateText,
                                 final IntPair typeId, final int msgState) {
        // Both the computed state and the page's own state are checked, because onDestroy may have
        // set state 1 while the load was running.
        if ((msgState == 1) || (this.state == 1)) {
            // message not found, or the page is no longer active
            return;
        }

        // A message needs either a file id, to download it, or a local path, to open it. With
        // neither, the user gets a snackbar and the page closes.
        if ((msgEntry == null) || (msgEntry.fileMeta == null) || (TextUtils.isEmpty(msgEntry.fileMeta.fid) && TextUtils.isEmpty(msgEntry.fileMeta.path))) {
            SnackbarUtils.showSnackbar(container, R.string.a02, Snackbar.LENGTH_SHORT);
            // Bad message, pop
            if (DebugFlags.enabled) {
                StringBuilder stringBuilder = new StringBuilder("empty file message: ");
                if (msgEntry == null)
                    stringBuilder.append("null msg entry");
                else if (msgEntry.fileMeta == null)
                    stringBuilder.append("null file meta");
                else {
                    stringBuilder.append("wrong file meta ");
                    stringBuilder.append(msgEntry.fileMeta.toString());
                }

                FileLogger.log(stringBuilder.toString());
            }
            presentDefault();
            return;
        }

        // loaded
        this.message = msgEntry;
        this.ownMessage = ownMsg;
        this.fileExists = isFileExists;
        this.state = msgState;

        // correct initial visibility
        this.container.setVisibility(View.VISIBLE);

        // UI refresh
        this.nameText.setText(this.message.fileMeta.filename);
        this.statusText.setText(stateText);
        // typeId is non-null here because the state-1 case returned earlier; the icon resource
        // comes from the pair's second value.
        this.thumbnail.setImageResource(typeId.second);
        // A received message that is already on disk needs no progress. In every other case the
        // page listens, for uploads of own messages or downloads of received ones.
        if (!ownMsg && (msgState == 2)) {
            transferManager.progressTracker.removeListener(this);
        }
        else {
            transferManager.progressTracker.addListener(this);
        }

        // UI action
        updateButtons();
        updateMenu();
        // This runs after updateButtons, so if the ready branch there has already cleared
        // autoPreview, the inner check stops this task. It re-checks the activity, device info,
        // fromTbsPreview and isResumed because it runs later on the task runner.
        if (autoPreview && msgState == 2) {
            handler.runTask(new TaskRunnable() {
                @Override
                public void execute() {
                    Activity owner = getActivity();
                    if (owner == null || owner.isFinishing())
                        return;
                    DeviceInfo deviceInfo = UserDataManager.getDeviceInfo();
                    if (deviceInfo == null)
                        return;
                    // skip when opened from a TBS preview
                    if (deviceInfo.isX5Ready() && !fromTbsPreview) {
                        if (autoPreview && FileMessageFragment.this.isResumed()) {
                            if (FileUtils.canPreview(msgEntry.fileMeta.path)) {
                                // autoPreview is cleared before starting the reader so the preview
                                // cannot open twice.
                                autoPreview = false;
                                TbsReaderFragment.start(getActivity(), msgEntry);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * For example, current 512 and total 2048 give "(" + formatSize(512) + "/" + formatSize(2048)
     * + ")".
     */
    private String formatProgress(long currentSize, long totalSize) {
        return "(" + FileUtils.formatSize(currentSize) + "/" + FileUtils.formatSize(totalSize) + ")";
    }

    /**
     * Maps the current state to button visibility, the primary button's text and the progress
     * view. It is called after every state change. The secondary button is set invisible in every
     * case listed here.
     */
    private void updateButtons() {
        switch (this.state) {
            case 0:
            case 1: {
                this.primaryButton.setVisibility(View.INVISIBLE);
                this.secondaryButton.setVisibility(View.INVISIBLE);
                break;
            }
            case 3: {
                this.primaryButton.setVisibility(View.VISIBLE);
                this.secondaryButton.setVisibility(View.INVISIBLE);
                this.primaryButton.setText(R.string.a04);
                // The progress view shows in states 3 and 4; handleMessage scales it as a download
                // advances.
                this.progressView.setVisibility(View.VISIBLE);
                break;
            }
            case 4: {
                this.primaryButton.setVisibility(View.VISIBLE);
                this.secondaryButton.setVisibility(View.INVISIBLE);
                this.primaryButton.setText(R.string.a01);
                this.progressView.setVisibility(View.VISIBLE);
                break;
            }
            case 2: {
                this.primaryButton.setVisibility(View.VISIBLE);
                this.secondaryButton.setVisibility(View.INVISIBLE);
                this.primaryButton.setText(R.string.a0d);
                this.progressView.setVisibility(View.INVISIBLE);

                // Auto-preview for a ready file. autoPreview is cleared before the existence check
                // so a missing file is not retried. Media types go to MediaPlayActivity and the
                // page closes if playback is supported. Otherwise a snackbar shows and the flow
                // still reaches the in-app reader attempt below. PDFs go to PdfViewerActivity and
                // skip that attempt.
                if (this.autoPreview && this.message != null && this.message.fileMeta != null
                        &&!TextUtils.isEmpty(this.message.fileMeta.filename)
                        && !TextUtils.isEmpty(this.message.fileMeta.path)) {
                    this.autoPreview = false;
                    File file = new File(this.message.fileMeta.path);
                    if (!file.exists() || !file.isFile())
                        break;

                    String extension = FileUtils.getExtension(this.message.fileMeta.filename);
                    String mimetype = MimeUtil.getMediaType(extension);
                    if (!TextUtils.isEmpty(mimetype)) {
                        if (MediaPlaybackSupport.isSupported()) {
                            MediaPlayActivity.start(getActivity(), mimetype, this.message);
                            presentDefault();
                            return;
                        }
                        SnackbarUtils.showSnackbar(getActivity(), R.string.a_x, Snackbar.LENGTH_LONG);
                    }
                    // if is pdf ,use pdf reader
                    else if (!TextUtils.isEmpty(extension) && extension.equals("pdf")) {
                        PdfViewerActivity.start(getActivity(), this.message);
                        break;
                    }
                    // The posted runnable runs later, so it re-reads the message field and
                    // re-checks the activity and device before starting the reader.
                    ThreadDispatcher.post(new Runnable() {

                        @Override
                        public void run() {
                            // 判断activity是否可用
                            Activity owner = getActivity();
                            if (owner == null || owner.isFinishing())
                                return;

                            MessageEntry msgEntry = message;
                            if (msgEntry == null)
                                return;
                            DeviceInfo deviceInfo = UserDataManager.getDeviceInfo();
                            if (deviceInfo == null)
                                return;
                            boolean isX5Ready = deviceInfo.isX5Ready();
                            if (!isX5Ready)
                                return;
                            if (FileUtils.canPreview(msgEntry.fileMeta.path))
                                TbsReaderFragment.start(owner, msgEntry);
                        }
                    });
                }
                break;
            }
            case 5: {
                this.primaryButton.setVisibility(View.VISIBLE);
                this.secondaryButton.setVisibility(View.INVISIBLE);
                this.primaryButton.setText(R.string.a0f);
                this.progressView.setVisibility(View.INVISIBLE);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 101 with result 1011 closes the page, and request 4352 with RESULT_OK does the
        // same. Request 1022 with RESULT_OK opens the message detail only if the returned uuid
        // matches this message; with 1011 it closes the page.
        if (requestCode == 101) {
            if (resultCode == 1011){
                // cancel to select recipient, close this
                presentDefault();
            }
        }
        else if (requestCode == 4352 && resultCode == Activity.RESULT_OK) {
            presentDefault();
        }
        else if (requestCode == 1022) {
            if (resultCode == Activity.RESULT_OK) {
                String msgId = data.getStringExtra("extra.message.uuid");
                if (message != null && message.uuid.equals(msgId)) {
                    ChatCellView.openMessageDetail(getActivity(), message, null);
                }
            } else if (resultCode == 1011) {
                presentDefault();
            }
        }
    }

    @Override
    public String getPageName() {
        // Uses the class name as the page name.
        return this.getClass().getName();
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity owner, AppBarLayout layout, YCTitleBar toolbar) {
        // The navigation icon leaves the page, the same as any other close path here.
        toolbar.setTitle(R.string.a03);
        toolbar.setNavigationIcon(R.drawable.ah1);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 901 comes from the download action and 902 from openFileIntent. The blocked action
        // is retried only when the first result is granted; a denial does nothing.
        if (requestCode == 901) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.startDownload();
            }
        } else if (requestCode == 902) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.openFile();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The primary button's meaning follows the current state, so updateButtons must keep its
        // label in step with this switch.
        if (id == this.primaryButton.getId()) {
            // primary action, depends on current state
            switch (this.state) {
                case 0:
                case 1:
                    break;
                case 2: {
                    this.openFile();
                    break;
                }
                case 3: {
                    // start downloading
                    if ( !NetworkMonitor.isConnected() ) {
                        SnackbarUtils.showSnackbar(v, R.string.a0a, Snackbar.LENGTH_SHORT);
                        break;
                    }
                    // When requestIfNeeded returns true, the download waits for the 901 result in
                    // onRequestPermissionsResult instead of starting here.
                    if (!PermissionChecker3.requestIfNeeded(this, 901)) {
                        this.startDownload();
                    }
                    break;
                }
                case 4: {
                    // cancel downloading
                    if ( transferManager.taskQueue.cancelDownload(this.message.fileMeta.fid) ) {
                        this.state = 3;
                        this.updateButtons();
                    }
                    break;
                }
                case 5: {
                    // retry the transfer
                    if ( !NetworkMonitor.isConnected() ) {
                        SnackbarUtils.showSnackbar(v, R.string.a0a, Snackbar.LENGTH_SHORT);
                        break;
                    }
                    // A result of 1 means the resend was accepted; -3 and other failures show
                    // different snackbars.
                    int result = transferManager.resendFile(this.message, 5L);
                    if (result == -3) {
                        SnackbarUtils.showSnackbar(v, R.string.a09, Snackbar.LENGTH_SHORT);
                    }
                    else if (result != 1) {
                        SnackbarUtils.showSnackbar(v, R.string.a0r, Snackbar.LENGTH_SHORT);
                    }
                    else {
                        // After a resend the state is 2, with an interim status text; upload
                        // progress events update it later.
                        this.state = 2;
                        this.statusText.setText(R.string.a0p);
                        this.updateButtons();
                    }
                    break;
                }
            }
        }
        else if (id == this.secondaryButton.getId()) {
            // secondary action
            if (state == 2 || state == 5) {
                if( fileExists && FileUtils.canPreview(message.fileMeta.path)) {
                    TbsReaderFragment.start(getActivity(), message);
                }
                else {
                    SnackbarUtils.showSnackbar(v, R.string.a09, Snackbar.LENGTH_SHORT);
                }
            }
        }
    }

    // open the local file with an external viewer
    private void openFile() {
        // Depends on fileExists from the last load, so a file deleted since then reaches the
        // viewer intent anyway.
        if (this.fileExists) {
            Intent intent = this.createViewIntent();
            File file = new File(this.message.fileMeta.path);
            String mimiType = FileUtils.getMimeType(file);
            this.setFileIntentData(AppContext.get(), file, intent, mimiType);
            this.openFileIntent(intent);
        }
        else {
            SnackbarUtils.showSnackbar(this.primaryButton, R.string.a09, Snackbar.LENGTH_SHORT);
        }
    }

    private void startDownload() {
        // start downloading
        int ret = transferManager.downloadFile(this.message);
        switch (ret) {
            case 1: {
                this.state = 4;
                this.updateButtons();
                break;
            }
            case -2: {
                SnackbarUtils.showSnackbar(this.primaryButton, R.string.a06, Snackbar.LENGTH_SHORT);
                break;
            }
            case -1: {
                SnackbarUtils.showSnackbar(this.primaryButton, R.string.a05, Snackbar.LENGTH_SHORT);
                break;
            }
            default: {
                // other errors
                break;
            }
        }
    }

    private void openFileIntent(Intent intent) {
        // If permission had to be requested, the method returns here, and the 902 result calls
        // openFile again, which builds a fresh intent.
        if (PermissionChecker3.requestIfNeeded(this, 902))
            return;

        Activity onwer = this.getActivity();
        if (onwer == null || onwer.isFinishing())
            return;

        // The intent is resolved first and then started; a failure to start is logged and treated
        // as having no handler.
        boolean canHandle = false;
        if (canHandleIntent(AppContext.get(), intent)) {
            try {
                startActivity(intent);
                canHandle = true;
            }
            catch (Exception e) {
                FileLogger.logError("failed to open file intent", e);
            }
        }

        if ( !canHandle ) {
            // check unknown type
            if ("*/*".equals(intent.getType())) {
                SnackbarUtils.showSnackbar(this.container, R.string.a0b, Snackbar.LENGTH_SHORT);
            }
            else { // no handler for this type, fall back to the generic type
                intent.setDataAndType(intent.getData(), "*/*");
                this.openFileIntent(intent);
            }
        }
    }

    /**
     * MATCH_DEFAULT_ONLY limits the query to activities declaring CATEGORY_DEFAULT, the only ones
     * startActivity can resolve for an implicit intent.
     */
    private static boolean canHandleIntent(Context context, Intent intent) {
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> apps = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return apps.size() > 0;
    }

    private static void setFileIntentData(Context context, File file, Intent intent, String type) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.setDataAndType(Uri.fromFile(file), type);
        }
        else {
            Uri fileUri = FileProvider.getUriForFile(context, "ai.evroza.videochat.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setDataAndType(fileUri, type);
        }
    }

    private static Intent createViewIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK launches the external viewer in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public void onUploadProgress(String messageId, FileProgress progress) {
        if (this.isActivityGone()) {
            this.transferManager.progressTracker.removeListener(this);
            return;
        }

        if (this.message != null && this.message.uuid.equals(messageId)) {
            // 10002: upload progress
            this.handler.createMessage(10002,
                    new FileMessageCell.FileProgressEvent(messageId, progress)).sendToTarget();
        }
    }

    @Override
    public void onDownloadProgress(String fileId, FileProgress progress) {
        if (this.isActivityGone()) {
            this.transferManager.progressTracker.removeListener(this);
            return;
        }

        if (this.message != null && !TextUtils.isEmpty(this.message.fileMeta.fid)
                && this.message.fileMeta.fid.equals(fileId)) {
            // 10001: download progress
            this.handler.createMessage(10001,
                    new FileMessageCell.FileProgressEvent(fileId, progress)).sendToTarget();
        }
    }

    /**
     * Returns true when the event belonged to this message and was applied.
     */
    private boolean handleMessage(final Message msg) {
        if (msg.what == 10001) {
            // For downloads, the event's messageId field holds the file id, so it is compared with
            // fid.
            final FileMessageCell.FileProgressEvent ev = (FileMessageCell.FileProgressEvent) msg.obj;
            if (this.message == null || TextUtils.isEmpty(this.message.fileMeta.fid))
                return false;
            if ( !this.message.fileMeta.fid.equals(ev.messageId))
                return false;
            // update UI
            switch (ev.progress.state) {
                case 1: {
                    this.statusText.setText(AppContext.get().getString(R.string.a0i) + this.formatProgress(0, this.message.fileMeta.size));
                    this.state = 4;
                    break;
                }
                case 2: {
                    this.statusText.setText(AppContext.get().getString(R.string.a0i) + this.formatProgress(ev.progress.progress, this.message.fileMeta.size));
                    // The scale is 1 minus progress/total; for example 300 of 1200 gives 0.75, so
                    // the view shrinks as the download advances.
                    this.progressView.setScaleY(1.0f - ((float) ev.progress.progress / (float) ev.progress.total));

                    this.state = 4;
                    break;
                }
                case 3: {
                    // On success, the stored path is replaced by getTarPath's value when they
                    // differ, then the entry is reloaded so the state is recomputed, normally to
                    // 2. It returns early because that reload rebinds the buttons.
                    handler.runTask(new TaskRunnable() {
                        @Override
                        public void execute() {
                            ChatSession fileStore = ServiceLocator.getUserFileManager();
                            MessageStore msgStore = UserDataManager.getMessageStore();
                            if (fileStore != null && msgStore != null) {
                                MessageEntry msgEntry = msgStore.getMessage(message.uuid);
                                if (msgEntry != null && msgEntry.fileMeta != null && msgEntry.fileMeta.fid != null) {
                                    String filePath = fileStore.getTarPath(msgEntry.fileMeta.fid);
                                    if (filePath != null && !filePath.equals(msgEntry.fileMeta.path)) {
                                        msgEntry.fileMeta.path = filePath;
                                        msgStore.updateMessage(msgEntry);
                                    }
                                }
                            }

                            FileLogger.logDebug("AutoPreview STATE_SUCCESS to refreshMessageEntry");
                            loadMessageEntry(message.uuid);
                        }
                    });
                    return true;
                }
                case 4:
                case 5: {
                    // arg 7 shows a snackbar and closes the page. Any other failure or cancel
                    // returns to state 3 with full size text and a full progress view.
                    if (ev.progress.arg == 7) {
                        SnackbarUtils.showSnackbar(this.container, R.string.a0k, Snackbar.LENGTH_SHORT);
                        this.presentDefault();
                        break;
                    }
                    this.statusText.setText(FileUtils.formatSize(this.message.fileMeta.size));
                    this.progressView.setScaleY(1.0f);
                    this.state = 3;
                    break;
                }
            }

            this.updateButtons();
            return true;
        }
        else if (msg.what == 10002) {
            final FileMessageCell.FileProgressEvent ev = (FileMessageCell.FileProgressEvent)msg.obj;
            // During an upload the state stays 2, so the primary button keeps opening the local
            // file. Progress state 4 moves it to 5 (resend), and 5 closes the page.
            if ( !this.message.uuid.equals(ev.messageId))
                return false;
            // update UI
            switch (ev.progress.state) {
                case 1: {
                    this.state = 2;
                    this.statusText.setText(AppContext.get().getString(R.string.a0n) + this.formatProgress(0, this.message.fileMeta.size));
                    break;
                }
                case 2: {
                    this.state = 2; // not in transferring state
                    this.statusText.setText(AppContext.get().getString(R.string.a0n) + this.formatProgress(ev.progress.progress, this.message.fileMeta.size));
                    break;
                }
                case 3: {
                    this.state = 2;
                    this.statusText.setText(FileUtils.formatSize(this.message.fileMeta.size));
                    break;
                }
                case 4: {
                    this.state = 5;
                    this.statusText.setText(FileUtils.formatSize(this.message.fileMeta.size));
                    break;
                }
                case 5: {
                    this.presentDefault();
                    return true;
                }
            }
            this.updateButtons();
            return true;
        }
        return false;
    }

    /**
     * Clears the menu and inflates it again only in state 2. Item a_b opens the message detail;
     * item a_d shows a snackbar ending with filePath.
     */
    private void updateMenu() {
        if (this.titleBar == null)
            return;

        Menu omenu = this.titleBar.getMenu();
        if (omenu != null && omenu.size() > 0)
            omenu.clear();

        if ( state != 2 ) {
            return;
        }
        this.titleBar.inflateMenu(R.menu.k);
        this.titleBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.a_b: {
                        if (message != null) {
                            ChatCellView.openMessageDetail(getActivity(), message, null);
                        }
                        return true;
                    }
                    case R.id.a_d: {
                        SnackbarUtils.showSnackbar(getActivity(), getActivity().getResources().getString(R.string.a0c) + filePath, Snackbar.LENGTH_SHORT);
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
