/*
 * Re-uploads the segment files of an interrupted package one by one and collects one slice entry
 * per segment. For each segment it first calls uploadFile with the file itself, and a success
 * reuses the earlier upload. Otherwise the file is streamed again through a progress-counting
 * stream, which is attached to the task so that close() can abort it. Progress and failures go
 * through TransferTask's helpers to the shared ProgressNotifier under the connection id.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.FilePackageEntry;
import com.dalveno.library.entry.LoginEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 补传模块，可以分段补传中断的包
 */
class FilePatchTask extends TransferTask {

    private final ProgressNotifier progress;
    private final FileTransferApi patcher;
    private final String[]        extras;
    private final String          taskId;

    FilePatchTask(String connId, String[] extra) {
        this.patcher = FileTransferManager.INSTANCE.api;
        this.progress = FileTransferManager.INSTANCE.progressTracker;
        this.taskId = connId;
        this.extras = extra;
    }

    /**
     * 将包的每个分片，按顺序上传
     * @param user         登录信息
     * @param result  文件校验信息
     * @return             分片实体，null表示上传失败或已取消
     */
    List< FilePackageEntry.FileSlice> buildEntries(LoginEntry user, PatchRequest result) {
        // A missing or empty segment list is reported as state 4 (failure) and yields null rather
        // than an empty list.
        if (result.segments == null || result.segments.isEmpty()) {
            // 状态4：失败
            reportStatus(new FileProgress(4, 2));
            return null;
        }

        final List< FilePackageEntry.FileSlice> entries = new ArrayList<>(result.segments.size());
        long progress = 0;

        for (final File file : result.segments) {
            // Checked once per segment, so a cancel stops the loop at the next segment boundary;
            // isCancelled itself reports state 5.
            if (isCancelled()) {

                return null;
            }

            // The local hash is taken before uploading so the streamed retry can be checked
            // against the md5 the server returns.
            final String localMd5 = FileUtils.fileMd5(file);
            // 此处是要做的补传，所以，首先要先测试下，以前传过来的文件是不是还在
            final UploadResult check = patcher.uploadFile(user, file, extras);
            if (check.success) {
                // 如果以前就有了这个文件分段，那么直接添加到分段列表中
                entries.add(toEntry(check, file.length()));
                progress += file.length();
                reportProgress(progress, result.fileSize);
                continue;
            }


            // 走到这里说明以前上传过的分段已经不在了，重新开始上传
            ProgressInputStream stream = null;
            try {
                try {
                    // The stream's count starts at the bytes already done, so progress runs on
                    // across segments: after a 4096-byte first segment, 100 bytes read from the
                    // second report 4196 of fileSize.
                    stream = wrapInput(new BufferedInputStream(new FileInputStream(file)),
                            progress, result.fileSize);
                } catch (FileNotFoundException e) {
                    FileLogger.errorWithThrowable("failed to open patch file", e);
                }

                if (stream == null) {
                    reportStatus(new FileProgress(4, 3));
                    return null;
                }

                // 已经打开了文件流，需要保证最后关闭
                if (!attach(stream)) {
                    // Returning here still runs the finally block, which closes the stream that
                    // was just opened.
                    return null;
                }

                final UploadResult retry = patcher.uploadStream(user, stream, extras);

                // 上传结束后关闭输入流
                AppContext.closeQuietly(stream);

                // A retry counts only when it succeeded and its md5 matches the local one; a null
                // result, a failure or a mismatch ends the whole patch with null.
                if (retry != null && retry.success && localMd5.equals(retry.md5)) {
                    entries.add(toEntry(retry, file.length()));
                } else {
                    // If the task was closed meanwhile, isCancelled reports state 5 and the
                    // failure state is not sent.
                    if (!isCancelled()) {
                        reportStatus(new FileProgress(4, 4));
                    }


                    return null;
                }
            } finally {
                // Covers the early returns above, where the explicit close after the upload was
                // never reached.
                AppContext.closeQuietly(stream);
            }

            progress += file.length();
            reportProgress(progress, result.fileSize);
        }

        return entries;
    }

    private FilePackageEntry.FileSlice toEntry(UploadResult result, long size) {
        final FilePackageEntry.FileSlice entry = new FilePackageEntry.FileSlice();
        entry.fid = result.fid;
        entry.md5 = result.md5;
        entry.size = size;
        return entry;
    }

    @Override
    void reportStatus(FileProgress result) {
        progress.notifyUpload(taskId, result);
    }

    /**
     * Two tasks are equal when they share the connection id and have element-wise equal extras;
     * hashCode combines the same two parts.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final FilePatchTask that = (FilePatchTask) o;
        return this.taskId.equals(that.taskId) && Arrays.equals(this.extras, that.extras);
    }

    @Override
    public int hashCode() {
        int result = taskId.hashCode();
        result = result * 31 + Arrays.hashCode(extras);
        return result;
    }
}
