/*
 * Renders a chat message that carries a file. Binding fills in the name, size and extension icon,
 * then sets a status text, a status icon and a numeric cellState. These come from the message's
 * subType, from whether the file exists at its recorded path, and from whether the shared
 * FileTransferManager reports an upload or download for it. Transfer progress arrives through
 * listener callbacks and is forwarded through messageHandler as what-codes 1002 (upload) and 1001
 * (download), so handleMessage applies it on the handler's thread. The action button and
 * resendMessage branch on cellState, so each path that changes the status views also sets
 * cellState to match.
 */
package ai.evroza.videochat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.FileMessageMetaEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.file.MediaPlayActivity;
import com.dalveno.ui.file.PdfViewerActivity;
import com.dalveno.webview.DalvenoWebService;

import java.io.File;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class FileMessageCell extends BaseMessageCell implements ProgressNotifier.TransferListener, Handler.Callback, View.OnLongClickListener {

    /**
     * Shared by all cells; formats one decimal place, e.g. 45.67 becomes 45.7.
     */
    private static final DecimalFormat percentFormat = new DecimalFormat("0.0");

    private final TextView fileNameView, statusView, fileSizeView;
    private final ImageView fileIconView;
    private boolean isGroup;
    private final ImageView actionButton;
    /**
     * Refers to resendButton for the user's own messages or actionButton for received ones, chosen
     * in isSelfAdmin; it stays null until the first bindData, so the status methods must not run
     * before a bind.
     */
    private ImageView statusIcon2;
    private final View container;
    /**
     * resendMessage branches on this value: 1 resends the upload, 2 starts a download, 3 goes
     * through restoreMessageState, and 4 cancels the download. 0 and 5 do nothing there, and 5
     * also stops a tap from opening the file.
     */
    private int cellState = 0;
    private final FileTransferManager transferCenter = FileTransferManager.INSTANCE;
    /**
     * Handler(Callback) binds to the looper of the thread that builds the cell, and handleMessage
     * runs on that thread.
     */
    private final Handler messageHandler;
    private MessageEntry message;
    /**
     * Set by cancelSendTimeout; once true, bindData no longer registers the cell with the progress
     * tracker.
     */
    private boolean isDetached = false;
    /**
     * Copy of the last download-progress message; onStop re-applies it and cancelSendTimeout drops
     * it.
     */
    private Message pendingMessage;

    public FileMessageCell(Context context, LayoutInflater inflater, long activityInstanceId) {
        super(context, inflater, 29, activityInstanceId);

        kickOutAllowed = true;
        managerToggleAllowed = true;

        // Built here because the Handler constructor needs the constructing thread to have a
        // Looper.
        messageHandler = new Handler(this);

        View view = inflater.inflate(R.layout.hf, null);

        container = view.findViewById(R.id.xu);

        fileNameView = view.findViewById(R.id.xv);
        statusView = view.findViewById(R.id.xw);
        fileSizeView = view.findViewById(R.id.xx);
        fileIconView = view.findViewById(R.id.xs);
        actionButton = view.findViewById(R.id.xt);

        setContentView(view);

        // This cell shows progress as percentage text in statusView instead.
        sendProgress.setVisibility(GONE);

        container.setOnClickListener(new FileClickHandler());
        container.setOnLongClickListener(this);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // What a press does depends on cellState; see resendMessage.
                resendMessage();
            }
        });
    }

    /**
     * Rebinds the cell to messageEntry and returns false, leaving the file views unfilled, when
     * the message has no file metadata or filename. setCellMode and isSelfAdmin must run before
     * statusIcon2 is touched, because isSelfAdmin assigns it. After the status is drawn, the
     * sender's membership is checked on a worker thread, and the layout is redone on the main
     * thread only when the result differs from isGroup.
     */
    @Override
    public boolean bindData(ConversationAdapter uiContext, MessageEntry messageEntry, int position, ContactManager messageStore,
                            MessageStore accountListener, CircularDeque<MessageEntry> messageProvider,
                            ContactEntry accountEntry, Bitmap self, long activityInstanceId) {

        if (!isDetached) {
            // Listening stops for good once cancelSendTimeout has set isDetached.
            transferCenter.progressTracker.addListener(this);
        }
        message = messageEntry;

        boolean isCellMode = false;
        // A message is the user's own only when its sender id equals the account; with a null
        // account every message counts as received.
        if (null != accountEntry && message.senderHid.equals(accountEntry.account)) {
            isCellMode = true;
        }
        setCellMode(isCellMode);
        isGroup = isGroupAdmin;
        isSelfAdmin();
        // Hidden until showNoAccessToast decides whether the current state needs it.
        statusIcon2.setVisibility(View.INVISIBLE);
        bindCell(uiContext, message, position, messageStore, messageProvider, accountEntry, self);

        Logger.info("sk file msg entry: " + message.toJson() + " self: " + isCellMode + " group: " + isGroupAdmin);

        FileMessageMetaEntry fileMeta = message.fileMeta;
        if (null != fileMeta && null != fileMeta.filename) {
            // icon
            IntPair icon = ChunkFiles.getIconForExt(ChunkFiles.getFileExtension(fileMeta.filename));
            // The pair's second value is used as the drawable resource.
            fileIconView.setImageResource(icon.second);

            // info
            fileNameView.setText(fileMeta.filename);
            fileSizeView.setText(ChunkFiles.formatSize(fileMeta.size));
            statusView.setText("");

            if (!isCellMode) {
                // Received messages move rewardIcon 40dp in from the right edge.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rewardIcon.getLayoutParams();
                params.rightMargin = dpToPx(40);
            }

            // Sets the status icon, text and cellState from subType and the file's local and
            // transfer state.
            showNoAccessToast();
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    // Reads the inherited messageEntry field at the time the worker runs, not the
                    // bound parameter.
                    final boolean isGroupMember = isGroupMember(FileMessageCell.this.messageEntry.senderHid);
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // No relayout when membership matches the stored flag.
                            if (isGroup == isGroupMember) {
                                return;
                            }
                            isGroup = isGroupMember;
                            isSelfAdmin();
                        }
                    });
                }
            });
            return true;
        } else {
            Logger.error("failed to fill file cell: " + messageEntry.toJson());
            return false;
        }
    }

    /**
     * Picks which button serves as statusIcon2 and mirrors the bubble margins by cellMode. Own
     * messages use resendButton with margins of 17dp left and 56dp right; received ones use
     * actionButton with 56dp left and 17dp right. In each case the other button is hidden. The top
     * margin is nameTopMargin times the font scale when the name is shown, e.g. 20 × 1.5 gives 30.
     */
    private void isSelfAdmin() {
        float contentfontScale = DisplayUtils.getFontScale(activity);
        // A non-positive font scale falls back to 1.0, so the top margin cannot collapse to zero
        // or go negative.
        if (contentfontScale <= 0) {
            contentfontScale = 1.0f;
        }
        int topMargin = 0;
        if (showUserName) {
            topMargin = (int) (nameTopMargin * contentfontScale);
        }
        if (cellMode) {
            statusIcon2 = resendButton;
            actionButton.setVisibility(GONE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bubbleLayout.getLayoutParams();
            params.setMargins(dpToPx(17), topMargin, dpToPx(56), 0);
            bubbleLayout.setLayoutParams(params);
        } else {
            statusIcon2 = actionButton;
            resendButton.setVisibility(GONE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bubbleLayout.getLayoutParams();
            params.setMargins(dpToPx(56), topMargin, dpToPx(17), 0);
            bubbleLayout.setLayoutParams(params);
        }
    }

    /**
     * Maps subType to a status. For 1, the running icon shows (cellState 3) while an upload runs
     * and the file exists locally. If neither holds, subType is rewritten to 3 and the method
     * recurses once; if only one holds, nothing changes. Subtype 3 sets cellState 1 so the button
     * resends. Subtypes 5 and 2 show the present state when the file exists, and otherwise the
     * downloading or downloadable state. Any other subType leaves the views as they were.
     */
    private void showNoAccessToast() {
        Logger.info("sk update state: " + message.subType + " " + statusIcon2.getVisibility());
        switch (message.subType) {
            case 1:
                if (transferCenter.taskQueue.isUploading(message.uuid) && showAdminWithdrawTip()) {
                    // upload
                    statusIcon2.setImageResource(R.drawable.aji);
                    statusIcon2.setVisibility(View.VISIBLE);
                    // Leaves the text alone when it is already in the upload state, so a
                    // percentage written by handleMessage is kept.
                    if (cellState == 3 && !TextUtils.isEmpty(statusView.getText())) {
                        return;
                    }
                    statusView.setText(R.string.a0p);
                    cellState = 3;
                } else if (!transferCenter.taskQueue.isUploading(message.uuid) && !showAdminWithdrawTip()) {
                    // Neither uploading nor present locally: the in-memory message becomes subType
                    // 3 and is drawn through that case.
                    message.subType = 3;
                    showNoAccessToast();
                }
                break;
            case 3:
                statusIcon2.setVisibility(View.VISIBLE);
                statusIcon2.setImageResource(R.drawable.acy);
                statusView.setText(R.string.a0l);
                cellState = 1;
                break;
            case 5:
                // Picks up any path the file store has recorded before testing whether the file
                // exists.
                refreshMessage(message);
                if (showAdminWithdrawTip()) {
                    statusIcon2.setVisibility(View.INVISIBLE);
                    statusView.setText(R.string.a0h);
                    cellState = 0;
                } else {
                    statusIcon2.setVisibility(View.VISIBLE);
                    if (transferCenter.taskQueue.isDownloading(message.fileMeta.fid)) {
                        statusIcon2.setImageResource(R.drawable.aji);
                        // Keeps a percentage that handleMessage already wrote while the download
                        // runs.
                        if (cellState == 4 && !TextUtils.isEmpty(statusView.getText())) {
                            return;
                        }
                        statusView.setText(R.string.a0o);
                        cellState = 4;
                    } else {
                        statusIcon2.setImageResource(R.drawable.ajj);
                        statusView.setText(R.string.a0j);
                        cellState = 2;
                        // The file store is asked off the main thread whether this file is
                        // overdue; if it is, the cell switches to cellState 5, where taps do
                        // nothing.
                        ThreadHelper.execute(new Runnable() {
                            @Override
                            public void run() {
                                ChatSession chatSession = ServiceLocator.getUserFileManager();
                                if (chatSession == null) {
                                    return;
                                }
                                if (!chatSession.isOverdueStored(message.fileMeta.fid)) {
                                    return;
                                }
                                ThreadHelper.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        statusIcon2.setVisibility(View.INVISIBLE);
                                        statusView.setText(R.string.a0k);
                                        cellState = 5;
                                    }
                                });
                            }
                        });
                    }
                }
                break;
            case 2:
                // Like case 5, except that the present-file text depends on metaJson and the
                // worker also checks the activity.
                refreshGroupState();
                break;
        }
    }

    /**
     * Status for subType 2. When the file exists locally, the isOrigin field of metaJson picks the
     * text: 1 gives a0m and anything else gives a0h. Malformed JSON falls back to a0m, and the
     * result is always cellState 0. Without the file it shows the downloading or downloadable
     * state, as for subType 5.
     */
    private void refreshGroupState() {
        refreshMessage(message);
        if (showAdminWithdrawTip()) {
            statusIcon2.setVisibility(View.INVISIBLE);
            try {
                JSONObject jsonObject = new JSONObject(message.metaJson);
                // optInt returns 0 for a missing key, so a missing isOrigin counts as not 1.
                if (jsonObject.optInt("isOrigin") == 1) {
                    statusView.setText(R.string.a0m);
                } else {
                    statusView.setText(R.string.a0h);
                }
                cellState = 0;
            } catch (JSONException e) {
                e.printStackTrace();
                statusView.setText(R.string.a0m);
                cellState = 0;
            }
        } else {
            statusIcon2.setVisibility(View.VISIBLE);
            if (transferCenter.taskQueue.isDownloading(message.fileMeta.fid)) {
                statusIcon2.setImageResource(R.drawable.aji);
                if (cellState == 4 && !TextUtils.isEmpty(statusView.getText())) {
                    return;
                }
                statusView.setText(R.string.a0o);
                cellState = 4;
            } else {
                statusIcon2.setImageResource(R.drawable.ajj);
                statusView.setText(R.string.a0j);
                cellState = 2;
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A finished activity skips the store lookup.
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        ChatSession chatSession = ServiceLocator.getUserFileManager();
                        if (chatSession == null) {
                            return;
                        }
                        if (!chatSession.isOverdueStored(message.fileMeta.fid)) {
                            return;
                        }
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the activity may finish while the lookup
                                // runs.
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }

                                statusIcon2.setVisibility(View.INVISIBLE);
                                statusView.setText(R.string.a0k);
                                cellState = 5;
                            }
                        });
                    }
                });
            }
        }

    }

    /**
     * Takes the local path the file store recorded for this file, so a finished download counts as
     * present.
     */
    private void refreshMessage(MessageEntry entry) {
        ChatSession fileStore = ServiceLocator.getUserFileManager();
        if (fileStore == null || entry == null || entry.fileMeta == null || entry.fileMeta.fid == null) {
            return;
        }
        String filePath = fileStore.getTarPath(entry.fileMeta.fid);
        // A null lookup keeps the existing path rather than clearing it.
        if (filePath != null) {
            entry.fileMeta.path = filePath;
        }
    }

    /**
     * True only when fileMeta.path names an existing regular file; a directory, a missing file or
     * a null path gives false. The rest of the cell uses this as its test for a locally available
     * file.
     */
    private boolean showAdminWithdrawTip() {
        boolean isExist = false;
        if (message != null && message.fileMeta != null && message.fileMeta.path != null) {
            File adminWithdrawFile = new File(message.fileMeta.path);
            isExist = adminWithdrawFile.exists() && adminWithdrawFile.isFile();
        }
        return isExist;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1022 is the request code the tap handler uses for the detail fragment; the detail is
        // opened only on RESULT_OK with a uuid matching this cell's message.
        if (1022 == requestCode && Activity.RESULT_OK == resultCode) {
            String uuid = data.getStringExtra("extra.message.uuid");
            if (null != message && message.uuid.equals(uuid)) {
                BaseMessageCell.openMessageDetail(activity, message, null);
            }
        }
    }

    @Override
    public void cancelSendTimeout() {
        // Takes the cell out of progress updates: bindData stops re-registering it, the listener
        // is removed and any saved progress message is dropped.
        super.cancelSendTimeout();
        isDetached = true;
        FileTransferManager.INSTANCE.progressTracker.removeListener(this);
        pendingMessage = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.info("file cell start");
        // Re-applies the last saved download-progress message.
        if (pendingMessage != null) {
            handleMessage(pendingMessage);
        }
    }

    @Override
    public void onUploadProgress(String taskId, FileProgress progress) {
        // A missing or finishing activity unregisters the cell, so it stops receiving updates.
        if (null == activity || activity.isFinishing()) {
            transferCenter.progressTracker.removeListener(this);
            return;
        }

        // Uploads are keyed by message uuid; a matching event goes to handleMessage as what 1002.
        if (null != messageEntry && messageEntry.uuid.equals(taskId)) {
            messageHandler.obtainMessage(1002, new FileProgressEvent(taskId, progress)).sendToTarget();
        }
    }

    @Override
    public void onDownloadProgress(String taskId, FileProgress progress) {
        if (null == activity || activity.isFinishing()) {
            transferCenter.progressTracker.removeListener(this);
            return;
        }

        // Downloads are keyed by file id, so an empty fid never matches; fileMeta must be non-null
        // for this check.
        if (null != messageEntry && !TextUtils.isEmpty(messageEntry.fileMeta.fid)
                && messageEntry.fileMeta.fid.equals(taskId)) {
            messageHandler.obtainMessage(1001, new FileProgressEvent(taskId, progress)).sendToTarget();
        }
    }

    /**
     * Applies progress on the handler's thread. For what 1002, it writes an upload percentage only
     * when the progress state is 2 and subType is 1. For what 1001, the message is saved into
     * pendingMessage, then handled by progress state. State 3 stores the path the file store
     * reports and redraws. State 2 writes a download percentage, and state 0 shows the download
     * running. State 4 with arg 7 sets cellState 5 and shows a snackbar, while any other state 4
     * returns to cellState 2. State 5 redraws. Other codes or a null event return false.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public boolean handleMessage(Message msg) {
        if (null == message) {
            return false;
        }

        if (msg.what == 1002) {
            FileProgressEvent event = (FileProgressEvent) msg.obj;
            if (null == event) {
                return false;
            }
            if (event.messageId.equals(message.uuid)) {
                if (event.progress.state == 2 && message.subType == 1) {
                    String text = AppContext.get().getString(R.string.a0n) +
                            formatPercent(event.progress);
                    statusView.setText(text);
                }
            }
            return true;
        }

        if (msg.what != 1001) {
            return false;
        }
        // Message.obtain(msg) copies what and obj, so the saved copy stays usable after the
        // original is recycled.
        pendingMessage = Message.obtain(msg);
        FileProgressEvent event = (FileProgressEvent) msg.obj;
        if (null == event) {
            return false;
        }
        // With no fileMeta the id compared is null, so no event matches.
        if (event.messageId.equals(message.fileMeta == null ? null : message.fileMeta.fid)) {
            Logger.info("sk progress: " + event.progress.toString());
            switch (event.progress.state) {
                case 3:
                    ThreadHelper.execute(new Runnable() {
                        @Override
                        public void run() {
                            ChatSession chatSession = ServiceLocator.getUserFileManager();
                            AccountListener accountListener = ServiceLocator.getChatManager();
                            if (chatSession == null || accountListener == null) {
                                return;
                            }
                            final MessageEntry messageEntry = accountListener.loadMessage(message.uuid);
                            if (messageEntry == null || messageEntry.fileMeta == null || messageEntry.fileMeta.fid == null) {
                                return;
                            }

                            final String tarPath = chatSession.getTarPath(messageEntry.fileMeta.fid);
                            // Nothing happens when the store has no path or the saved one is
                            // already current; otherwise the new path is persisted before the cell
                            // redraws.
                            if (tarPath == null || tarPath.equals(messageEntry.fileMeta.path)) {
                                return;
                            }
                            messageEntry.fileMeta.path = tarPath;
                            accountListener.updateMessage(messageEntry);

                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    // The bound message gets the path too, since showNoAccessToast
                                    // tests that object's path.
                                    message.fileMeta.path = tarPath;
                                    showNoAccessToast();
                                }
                            });
                            return;
                        }
                    });
                    break;
                case 2:
                    cellState = 4;
                    statusIcon2.setImageResource(R.drawable.aji);
                    String text = AppContext.get().getString(R.string.a0i) +
                            formatPercent(event.progress);
                    statusView.setText(text);
                    break;
                case 4:
                    if (event.progress.arg == 7) {
                        statusView.setText(R.string.a0k);
                        cellState = 5;
                        statusIcon2.setVisibility(View.INVISIBLE);

                        ToastUtil.showSnackbar(statusIcon2, R.string.a0k, -1);
                    } else {
                        statusView.setText(R.string.a0g);
                        cellState = 2;
                        statusIcon2.setImageResource(R.drawable.ajj);
                        statusIcon2.setVisibility(View.VISIBLE);
                    }
                    break;
                case 0:
                    statusIcon2.setImageResource(R.drawable.aji);
                    statusView.setText(R.string.a0o);
                    cellState = 4;
                    break;
                case 5:
                    showNoAccessToast();
                    break;
            }
        }
        return true;
    }

    /**
     * Builds "(NN.N%)" from the done and total counts, e.g. 512 of 2048 gives (25.0%). A zero
     * total makes the ratio infinite or NaN, which DecimalFormat prints with its infinity or NaN
     * symbol.
     */
    private String formatPercent(FileProgress progress) {
        return "(" + percentFormat.format((double) progress.progress / progress.total * 100.0) + "%)";
    }

    @Override
    public boolean onLongClick(View view) {
        if (showAdminWithdrawTip()) {
            if (rewardIcon.getVisibility() == View.VISIBLE) {
                showActionMenu(getContext(), message, MessageAction.DELETE,
                        MessageAction.FORWARD, MessageAction.DONATE);
            } else {
                showActionMenu(getContext(), message, MessageAction.SAVE,
                        MessageAction.FORWARD, MessageAction.DELETE);
            }
        } else {
            if (rewardIcon.getVisibility() == View.VISIBLE) {
                showActionMenu(getContext(), message, MessageAction.DONATE, MessageAction.DELETE);
            } else {
                showActionMenu(getContext(), message, MessageAction.DELETE);
            }

        }
        return true;
    }

    @Override
    protected void resendMessage() {
        switch (cellState) {
            case 1:
                if (!NetworkChecker.isConnected()) {
                    ToastUtil.showSnackbar(statusIcon2, R.string.a0a, -1);
                    return;
                }
                int blockSize = 5;
                int startState = transferCenter.resendFile(message, blockSize);
                if (startState == -3) {
                    ToastUtil.showSnackbar(statusIcon2, R.string.a09, -1);
                    return;
                }
                if (startState != 1) {
                    ToastUtil.showSnackbar(statusIcon2, R.string.a0r, -1);
                }
                break;
            case 2:
                if (!NetworkChecker.isConnected()) {
                    ToastUtil.showSnackbar(statusIcon2, R.string.a0a, -1);
                    return;
                }
                if (AccessGate.isBlocked(this)) {
                    return;
                }
                updateNameIcon();
                break;
            case 3:
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        restoreMessageState(message);
                    }
                });
                break;
            case 4:
                if (transferCenter.taskQueue.cancelDownload(message.fileMeta.fid)) {
                    cellState = 2;
                    statusIcon2.setImageResource(R.drawable.ajj);
                    statusView.setText(R.string.a0j);
                }
                break;
        }
    }

    /**
     * Starts downloading the bound file. Codes -2 and -1 show different snackbars, and 1 switches
     * to the running-download state (cellState 4). Other codes change nothing.
     */
    public void updateNameIcon() {
        int error = transferCenter.downloadFile(message);
        Logger.info("sk download " + error);
        switch (error) {
            case -2:
                ToastUtil.showSnackbar(statusIcon2, R.string.a05, -1);
                break;
            case -1:
                ToastUtil.showSnackbar(statusIcon2, R.string.a06, -1);
                break;
            case 1:
                statusIcon2.setVisibility(View.VISIBLE);
                statusIcon2.setImageResource(R.drawable.aji);
                statusView.setText(R.string.a0o);
                cellState = 4;
                break;
            default:
                break;
        }
    }

    @Override
    public boolean updateSendState(MessageEntry entry, boolean state) {
        if (null == entry) {
            return false;
        }
        Logger.info("sk updateMessageSendStatus " + entry.subType);
        message.subType = entry.subType;
        if (entry.fileMeta != null) {
            message.fileMeta = entry.fileMeta;
        }
        showNoAccessToast();
        return true;
    }

    @Override
    public void restoreMessageState(MessageEntry newEntry) {
        if (cellState == 4) {
            transferCenter.taskQueue.cancelDownload(message.fileMeta.fid);
        } else if (cellState == 3) {
            transferCenter.taskQueue.cancelUpload(message.uuid);
        }
        FileTransferManager.INSTANCE.progressTracker.removeListener(this);
        super.restoreMessageState(newEntry);
    }

    /**
     * Converts dp to pixels with the display density, rounding to the nearest pixel: 17dp at
     * density 2.625 gives 44.625 + 0.5, which truncates to 45.
     */
    private int dpToPx(float dp) {
        final float scale = AppContext.get().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    @Override
    public void openMessageEntry(MessageEntry messageEntry, Bundle bundle) {
        copyMessageDebugInfo(messageEntry);
    }

    /**
     * Shows a snackbar with a0c followed by the local path, only when there is a filename and the
     * path is an existing regular file.
     */
    public void copyMessageDebugInfo(MessageEntry messageEntry) {
        if (messageEntry != null
                && messageEntry.fileMeta != null
                && !TextUtils.isEmpty(messageEntry.fileMeta.filename)
                && !TextUtils.isEmpty(messageEntry.fileMeta.path)) {
            File adminWithdrawFile = new File(messageEntry.fileMeta.path);
            if (adminWithdrawFile.exists() && adminWithdrawFile.isFile()) {
                ToastUtil.showSnackbar(activity, activity.getResources().getString(R.string.a0c) + messageEntry.fileMeta.path, -1);
            }
        }
    }

    /**
     * True when the activity holds WRITE_EXTERNAL_STORAGE; the tap handler checks it before
     * starting the web service.
     */
    private boolean startProgressTimer() {
        final String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        return android.support.v4.content.ContextCompat.checkSelfPermission(activity, storagePermission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Handles taps: it debounces, logs an analytics event and, unless cellState is 5, picks a
     * viewer on an I/O thread. A file counts as ready when it is the user's own with subType 2, or
     * received and present locally, and its path holds an existing document. A ready PDF opens in
     * PdfViewerActivity, and other ready files open in TbsReaderFragment when the web engine is
     * initialised. Otherwise a media type present locally goes to MediaPlayActivity, and
     * everything else goes to the detail fragment.
     */
    class FileClickHandler implements OnClickListener {
        private long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            // ignore repeated clicks within 700 ms
            long now = System.currentTimeMillis();
            // Taps at 1000 and 1500 ms: the second is dropped and lastClickTime stays 1000.
            // Math.abs also drops taps when the clock has moved back by less than 700 ms.
            if (Math.abs(now - lastClickTime) < 700) {
                return;
            } else {
                lastClickTime = now;
            }

            if (message == null || message.uuid == null) {
                return;
            }

            final Activity context = (Activity) getContext();
            if (context == null || context.isFinishing()) {
                return;
            }
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    Analytics.logEventWithParam(AppContext.get(),
                            "message",
                            "message_ui_actions",
                            "FileDetail");
                }
            });
            // cellState 5 stops the file from opening, though the analytics event above has
            // already been queued.
            if (cellState == 5) {
                return;
            }
            ThreadHelper.executeIo(new Runnable() {
                @Override
                public void run() {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    final MessageEntry messageEntry = message;
                    if (messageEntry == null) {
                        return;
                    }

                    ServerIndex serverIndex = ServiceLocator.getServerIndex();
                    if (serverIndex == null) {
                        return;
                    }
                    boolean isX5WebviewInstalled = serverIndex.isWebTbsInit();

                    // Without a login entry, the message counts as the user's own.
                    boolean isCellMode = true;
                    LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
                    if (loginEntry != null) {
                        if (!loginEntry.hid.equals(messageEntry.senderHid)) {
                            isCellMode = false;
                        }
                    }

                    String fileExt = ChunkFiles.getFileExtension(messageEntry.fileMeta.filename);
                    // Both viewer branches use the same readiness test; only the extension and the
                    // web-engine flag differ between them.
                    if (!TextUtils.isEmpty(fileExt) && fileExt.equals("pdf")
                            && ((isCellMode && messageEntry.subType == 2)
                            || (!isCellMode) && showAdminWithdrawTip()) && ChunkFiles.isExistingDocument(messageEntry.fileMeta.path)) {
                        PdfViewerActivity.start(activity, message);
                    } else if (isX5WebviewInstalled && ((isCellMode && messageEntry.subType == 2)
                            || (!isCellMode) && showAdminWithdrawTip()) && ChunkFiles.isExistingDocument(messageEntry.fileMeta.path)) {
                        TbsReaderFragment.start(activity, messageEntry);
                    } else {
                        String mimetype = MimeUtil.getMediaType(fileExt);
                        // Media plays only from a local file; BuildChecker.canPlayMedia chooses
                        // between playing it and showing a_x.
                        if (!TextUtils.isEmpty(mimetype) && showAdminWithdrawTip()) {
                            if (BuildChecker.canPlayMedia()) {
                                MediaPlayActivity.start(activity, mimetype, message);
                            } else {
                                ToastUtil.showSnackbar(activity,
                                        R.string.a_x,
                                        0);
                            }
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("yc.msg.file.id", messageEntry.uuid);
                            bundle.putBoolean("yc.is.auto.preview", true);
                            // The result comes back to onActivityResult under request code 1022.
                            DalvenoContainerActivity.presentFragmentForResult((Activity) getContext(),
                                    FileMessageFragment.class, bundle,
                                    1022);
                        }
                    }
                    if (DebugFlags.enabled) {
                        Logger.info("FileCell open. webTbsInit : " + isX5WebviewInstalled);
                    }

                    // Runs after whichever branch was taken. When the web engine is not
                    // initialised and storage permission is granted, DalvenoWebService is asked to
                    // initialise it through an intent limited to this package.
                    if (!isX5WebviewInstalled && startProgressTimer()) {
                        Context appContext = AppContext.get();
                        Intent intent = new Intent(appContext, DalvenoWebService.class);
                        intent.setPackage(appContext.getPackageName());
                        intent.setAction("action.yc_web_action_tbs_init");
                        appContext.startService(intent);
                    }
                }
            });
        }
    }

    /**
     * Pairs a task id (message uuid for uploads, file id for downloads) with its progress, to
     * carry it through messageHandler.
     */
    public static class FileProgressEvent {
        public final String messageId;
        public final FileProgress progress;

        public FileProgressEvent(String messageId, FileProgress progress) {
            this.messageId = messageId;
            this.progress = progress;
        }
    }
}
