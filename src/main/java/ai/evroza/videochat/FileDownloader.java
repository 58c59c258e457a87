/*
 * Downloads the slices of a file package into one save directory, reusing any slice already
 * recorded in the chat session's patch index whose md5 still matches. downloadFiles walks the
 * slices in order. For each one it takes the file from the index or from downloadPatch, checks its
 * md5, records the new path and adds the slice size to a running byte count reported against the
 * total. Any failure stops the walk and yields null, and errors are reported to the download
 * notifier under the task id.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.FilePackageEntry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class FileDownloader extends TransferTask {
	private final FileTransferApi api;
	private final ProgressNotifier progressTracker;
	private final ChatSession localFileIndex;
	private final String taskId;
	private final File saveDir;

	/**
	 * Takes the api, notifier and file index from the manager singleton, so that singleton must
	 * already be built when a downloader is created.
	 */
	FileDownloader(String taskId, File saveDir) {
		FileTransferManager manager = FileTransferManager.INSTANCE;
		this.api = manager.api;
		this.progressTracker = manager.progressTracker;
		this.localFileIndex = manager.getFileService();
		this.taskId = taskId;
		this.saveDir = saveDir;
	}

	/**
	 * Returns the files in slice order, which is the order the caller hands to the merge step, or
	 * null as soon as one slice cannot be obtained or fails its md5 check. Example: sizes 100 and
	 * 50 give a total of 150, and progress reads 100 after the first slice and 150 after the
	 * second.
	 */
	List<File> downloadFiles(List<FilePackageEntry.FileSlice> slices) {
		List<File> files = new ArrayList<File>(slices.size());

		long progress = 0, total = 0;
		for (FilePackageEntry.FileSlice fileSlice : slices) {
			total += fileSlice.size;
		}

		for (FilePackageEntry.FileSlice fileSlice : slices) {
			File file = this.findLocalFile(fileSlice.fid);
			// A cached slice counts as done only while it still matches the expected md5;
			// otherwise it is downloaded again.
			if (file != null && this.verifyMd5(file, fileSlice.md5)) {
				files.add(file);
				progress += fileSlice.size;
				this.reportProgress(progress, total);
				continue;
			}

			file = this.downloadPatch(fileSlice, progress, total);
			if (file == null) {
				return null;
			}

			Logger.info("file is downloaded: " + file.getAbsolutePath() + " " + file.exists() + " " + file.isFile());

			if (!this.verifyMd5(file, fileSlice.md5)) {
				this.reportStatus(new FileProgress(FileProgress.TASK_FAILED, FileProgress.ERROR_FILE_PACKAGE_FAILED));
				return null;
			}

			// Recording the path lets a later call for the same fid reuse this file through
			// findLocalFile.
			if (localFileIndex != null) {
				localFileIndex.setPatchPath(fileSlice.fid, file.getAbsolutePath());
			}

			files.add(file);

			progress += fileSlice.size;
			this.reportProgress(progress, total);
		}

		return files;
	}

	/**
	 * Null when there is no index, the fid has no recorded path, or that path no longer names a
	 * regular file.
	 */
	private File findLocalFile(String key) {
		if (this.localFileIndex == null) {
			return null;
		}

		String path = this.localFileIndex.getPatchPath(key);
		if (path == null) {
			return null;
		}

		File file = new File(path);
		if (!file.exists() || !file.isFile()) {
			return null;
		}

		return file;
	}

	/**
	 * Streams one slice into saveDir as the fid plus ".ycfp" and returns that file, or null on
	 * cancellation, a missing url, a path outside saveDir, an output file that cannot be opened, a
	 * refused attach, or a failed transfer.
	 */
	private File downloadPatch(FilePackageEntry.FileSlice slice, long progress, long total) {
		if (this.isCancelled()) {
			return null;
		}

		if (slice.url == null) {
			this.reportStatus(new FileProgress(FileProgress.TASK_FAILED, FileProgress.ERROR_FILE_PACKAGE_FAILED));
			return null;
		}

		Logger.info("sk start to download: " + slice.url);

		File patchOutput = new File(this.saveDir, slice.fid + ".ycfp");
		if (!this.isInSaveDir(patchOutput)) {
			this.reportStatus(new FileProgress(FileProgress.TASK_FAILED, FileProgress.ERROR_FILE_PACKAGE_FAILED));
			return null;
		}

		ProgressOutputStream stream = null;
		try {
			try {
				stream = this.wrapOutput(new BufferedOutputStream(
						new FileOutputStream(patchOutput)), progress, total);
			} catch (FileNotFoundException e) {
				Logger.error("failed to open output patch file", e);
			}

			if (stream == null) {
				this.reportStatus(new FileProgress(FileProgress.TASK_FAILED, FileProgress.ERROR_SEGMENTATION_FAILED));
				return null;
			}

			boolean ok = this.attach(stream);
			if (!ok) {
				return null;
			}

			ok = this.api.downloadFile(slice.url, stream);
			if (!ok) {
				// A failure that follows a cancellation is not reported as an error.
				if (!this.isCancelled()) {
					this.reportStatus(new FileProgress(FileProgress.TASK_FAILED, FileProgress.ERROR_FILE_PACKAGE_FAILED));
				}

				return null;
			}

			return patchOutput;
		} finally {
			AppContext.closeQuietly(stream);
		}
	}

	/**
	 * Compares canonical paths, so a file whose resolved path (after dot-dot segments and links)
	 * leaves saveDir is refused. The trailing separator blocks a sibling-prefix match: with base
	 * /cache/a, the file /cache/ab/x would otherwise pass.
	 */
	private boolean isInSaveDir(File file) {
		try {
			String base = this.saveDir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			Logger.error("failed to resolve patch file path", e);
			return false;
		}
	}

	/**
	 * A null expected md5 skips the check and counts as a match.
	 */
	private boolean verifyMd5(File file, String md5) {
		if (md5 == null) {
			return true;
		}

		String fileMd5 = ChunkFiles.fileMd5(file);
		if (!md5.equals(fileMd5)) {
			Logger.error("downloaded patch file md5 diff, expected: " + md5
					+ " actual: " + fileMd5);
			return false;
		}

		return true;
	}

	@Override
	void reportStatus(FileProgress progress) {
		this.progressTracker.notifyDownload(this.taskId, progress);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FileDownloader that = (FileDownloader) o;

		// taskId and saveDir must be non-null, because equals and hashCode dereference both.
		return this.taskId.equals(that.taskId) && this.saveDir.equals(that.saveDir);
	}

	@Override
	public int hashCode() {
		int result = taskId.hashCode();
		result = 31 * result + saveDir.hashCode();
		return result;
	}
}
