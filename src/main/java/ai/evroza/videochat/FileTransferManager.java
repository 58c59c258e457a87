/*
 * Process-wide singleton that coordinates sending, resending, forwarding and downloading of file
 * messages. Each public entry point validates its input, returns a status code at once and queues
 * a task that reports TASK_ states through progressTracker, keyed by message uuid for uploads and
 * by file id for downloads. Upload tasks wait on a latch while a background thread saves the
 * message, then split and upload through uploadFilePackage. Download tasks fetch the package,
 * download its slices with FileDownloader, merge them and check the merged md5.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.FileMessageMetaEntry;
import com.dalveno.library.entry.FilePackageEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;

import java.io.Closeable;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FileTransferManager {
	/**
	 * Created eagerly; FileDownloader reads api, progressTracker and the file service from this
	 * instance.
	 */
	public static final FileTransferManager INSTANCE = new FileTransferManager();

	public final ProgressNotifier progressTracker = new ProgressNotifier();

	public final FileTaskManager taskQueue = new FileTaskManager();
	private final FileMessageStore messageStore = new FileMessageStore();
	final FileTransferApi api = new FileTransferApi();

	/**
	 * Parent of the unique per-download directories that downloadFile creates.
	 */
	private final File tempDir;
	/**
	 * Outgoing files with these extensions get a ".1" suffix on the name stored in the message;
	 * see renameIfBlocked.
	 */
	private final Set<String> blockedExtensions;

	private FileTransferManager() {
		Set<String> set = new HashSet<String>();
		set.add("exe");
		set.add("bat");
		set.add("jar");
		set.add("sh");
		set.add("ipa");
		set.add("apk");

		blockedExtensions = Collections.unmodifiableSet(set);

		tempDir = StorageDirs.getCacheDir2("file_seg_down");
		tempDir.mkdirs();
	}

	/**
	 * Returns -3 when path is not an existing regular file, -5 for an empty file, -4 above
	 * 500000000 bytes, -2 when the task queue refuses the task, and 1 once it is queued; the
	 * upload outcome arrives later through progressTracker.
	 */
	public int sendFile(String path, String peerUid) {
		File file = new File(path);
		if (!file.exists()  || !file.isFile()) {
			return -3;
		}

		long fileSize = file.length();
		if (fileSize == 0L) {
			return -5;
		} else if (fileSize > 500000000L) {
			return -4;
		}

		// Only the name stored in the message changes; the upload still reads the file at path.
		String localFileName = this.renameIfBlocked(file.getName());
		final MessageEntry message = this.messageStore.createFileMessage(peerUid, file, localFileName);
		// The latch and result pass the outcome of saving the message from the background thread
		// to the task. result starts false, so if the save has not finished within
		// SYNC_TIMEOUT_SECOND, the task reads false and fails with ERROR_INSERT_DB_FAILED.
		final CountDownLatch latch = new CountDownLatch(1);
		final ResultHolder result = new ResultHolder();
		result.getAndSet(false);

		final FilePatchTask sendTask = new FilePatchTask(message.uuid, new String[]{ message.senderId });
		FileTaskManager.FileTask fileTask = new FileTaskManager.FileTask(message.uuid, sendTask) {
			@Override
			public void run() {
				MessageActions dispatcher = MessageActions.getInstance();
				if (dispatcher != null) {
					dispatcher.markPending(message.uuid);
				}

				progressTracker.notifyUpload(message.uuid, new FileProgress(FileProgress.TASK_PENDING));

				try {
					// The timeout result of await is ignored; only the result holder decides
					// whether to go on.
					latch.await(FileTransferApi.SYNC_TIMEOUT_SECOND, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Logger.infoWithThrowable("this send task is interrupted " + message.uuid, e);
					progressTracker.notifyUpload(message.uuid, new FileProgress(FileProgress.TASK_CANCELED));
					return;
				}

				if (!(Boolean) result.get()) {
					progressTracker.notifyUpload(message.uuid, new FileProgress(
							FileProgress.TASK_FAILED, FileProgress.ERROR_INSERT_DB_FAILED));
					return;
				}

				// On failure the message is deleted if the send task was marked deleted, and
				// otherwise goes to cancelMessage.
				if (!uploadFilePackage(sendTask, message, path)) {
					boolean deleted = sendTask.isDeleted();
					if (deleted) {
						messageStore.deleteMessage(message);
					} else {
						messageStore.cancelMessage(message);
					}
				}
			}
		};

		boolean submitted = taskQueue.submitDownload(fileTask);
		if (!submitted) {
			latch.countDown();
			return -2;
		}

		// The save starts after submission, so the task may already be waiting on the latch when
		// the save completes.
		ThreadHelper.execute(new Runnable() {
			@Override
			public void run() {
				LoginEntry account = ServiceLocator.getAccountManager().getLoginEntry();
				boolean inserted = messageStore.saveMessage(account, message);
				if (!inserted) {
					Logger.error("failed to save message: " + message.toJson());
				}

				result.getAndSet(inserted);
				latch.countDown();
			}
		});

		progressTracker.notifyUpload(message.uuid, new FileProgress(FileProgress.TASK_CREATE));

		return 1;
	}

	/**
	 * Accepts a type 30 message with a uuid and either a file id or an existing local file. After
	 * the reset is saved and delay seconds have passed, the task either reattaches the existing
	 * file id or uploads again from the stored path. Returns -3 on bad input, -2 when not queued
	 * and 1 otherwise.
	 */
	public int resendFile(final MessageEntry message, final long delay) {
		String fileId = message.fileMeta == null ? null : message.fileMeta.fid;
		String filePath = message.fileMeta == null ? null : message.fileMeta.path;

		if (message.uuid == null || message.type != 30
				|| (TextUtils.isEmpty(fileId) && TextUtils.isEmpty(filePath))) {
			return -3;
		} else if (TextUtils.isEmpty(fileId)) {
			File file = new File(filePath);
			if (!file.exists() || !file.isFile()) {
				return -3;
			}
		}

		final CountDownLatch latch = new CountDownLatch(1);
		final ResultHolder result = new ResultHolder();
		result.getAndSet(false);

		// 重新定义补丁上传任务
		final FilePatchTask sendTask = new FilePatchTask(message.uuid, new String[]{ message.senderId });
		FileTaskManager.FileTask fileTask = new FileTaskManager.FileTask(message.uuid, sendTask) {
			@Override
			public void run() {
				MessageActions dispatcher = MessageActions.getInstance();
				if (dispatcher != null) {
					dispatcher.markPending(message.uuid);
				}

				progressTracker.notifyUpload(message.uuid, new FileProgress(FileProgress.TASK_PENDING));

				try {
					latch.await(FileTransferApi.SYNC_TIMEOUT_SECOND, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Logger.infoWithThrowable("this send task is interrupted " + message.uuid, e);
					progressTracker.notifyUpload(message.uuid, new FileProgress(FileProgress.TASK_CANCELED));
					// Unlike sendFile, an interruption here also deletes the message.
					messageStore.deleteMessage(message);
					return;
				}

				if (!(Boolean) result.get()) {
					progressTracker.notifyUpload(message.uuid, new FileProgress(
							FileProgress.TASK_FAILED, FileProgress.ERROR_INSERT_DB_FAILED));
					return;
				}

				if (delay > 0) {
					try {
						TimeUnit.SECONDS.sleep(delay);
					} catch (InterruptedException e) {
						Logger.info("sender waiting is interrupted");
						progressTracker.notifyUpload(message.uuid, new FileProgress(FileProgress.TASK_CANCELED));
						messageStore.deleteMessage(message);
						return;
					}
				}

				// setFileId persists the id and submits the message again, so no upload is needed.
				if (!TextUtils.isEmpty(fileId)) {
					if (!messageStore.setFileId(message, fileId)) {
						progressTracker.notifyUpload(message.uuid, new FileProgress(
								FileProgress.TASK_FAILED, FileProgress.ERROR_FILE_PACKAGE_FAILED));
						messageStore.cancelMessage(message);
						return;
					}

					progressTracker.notifyUpload(message.uuid, new FileProgress(FileProgress.TASK_SUCCEEDED));
					return;
				}

				if (!uploadFilePackage(sendTask, message, filePath)) {
					boolean deleted = sendTask.isDeleted();
					if (deleted) {
						messageStore.deleteMessage(message);
					} else {
						messageStore.cancelMessage(message);
					}
				}
			}
		};

		boolean submitted = taskQueue.submitDownload(fileTask);
		if (!submitted) {
			// A message that cannot be queued is cancelled at once.
			messageStore.cancelMessage(message);
			latch.countDown();
			return -2;
		}

		ThreadHelper.execute(new Runnable() {
			@Override
			public void run() {
				// resetMessage succeeds only for a message in subType 3. Resending a message in
				// any other subType therefore leaves result false, and the task fails with
				// ERROR_INSERT_DB_FAILED.
				boolean reset = messageStore.resetMessage(message);
				if (!reset) {
					Logger.error("failed to reset message: " + message.toJson());
				}

				result.getAndSet(reset);
				latch.countDown();
			}
		});

		return 1;
	}

	/**
	 * Creates a new message for peerUid with a copy of the original file metadata and asks the
	 * server to forward the existing file. If forwarding yields no id, the file is uploaded again
	 * from the copied local path. With immediate set, the message is saved on the calling thread
	 * before the task is queued. Returns -3 unless the source is a type 30 message with a sender
	 * hid and a file id.
	 */
	public int forwardFile(final MessageEntry message, String peerUid, boolean immediate) {
		int type = message.type;
		String senderHid = message.senderHid;
		String senderId = message.senderId;

		FileMessageMetaEntry fileMeta = FileMessageMetaEntry.copy(message.fileMeta);
		String tarFileKey = fileMeta == null ? null : fileMeta.fid;

		if (type != 30
				|| senderHid == null || TextUtils.isEmpty(tarFileKey)) {
			return -3;
		}

		final MessageEntry nMessage = this.messageStore.createMessage(peerUid, fileMeta);
		final CountDownLatch latch = new CountDownLatch(1);
		final ResultHolder result = new ResultHolder();
		result.getAndSet(false);

		if (immediate) {
			LoginEntry account = ServiceLocator.getAccountManager().getLoginEntry();
			boolean inserted = this.messageStore.saveMessage(account, nMessage);
			if (!inserted) {
				Logger.error("failed to save message: " + nMessage.toJson());
			}

			result.getAndSet(inserted);
			latch.countDown();
		} else {
			ThreadHelper.execute(new Runnable() {
				@Override
				public void run() {
					LoginEntry account = ServiceLocator.getAccountManager().getLoginEntry();
					boolean inserted = messageStore.saveMessage(account, nMessage);
					if (!inserted) {
						Logger.error("failed to save message: " + nMessage.toJson());
					}

					result.getAndSet(inserted);
					latch.countDown();
				}
			});
		}

		// This task goes to an executor chosen from peerUid instead of the task queue, and its
		// Closeable does nothing.
		ExecutorPool.getExecutor(ExecutorPool.indexFor(peerUid)).submit(new FileTaskManager.FileTask(nMessage.uuid, new Closeable() {
			@Override
			public void close() {
				// no need
			}
		}) {
			@Override
			public void run() {
				// 直接开始
				progressTracker.notifyUpload(nMessage.uuid, new FileProgress(FileProgress.TASK_PENDING));
				try {
					// Waits at most 2 seconds; when immediate is set, the latch has already been
					// released.
					latch.await(2L, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Logger.infoWithThrowable("this send task is interrupted " + nMessage.uuid, e);
					progressTracker.notifyUpload(nMessage.uuid, new FileProgress(FileProgress.TASK_CANCELED));
					return;
				}

				if (!(Boolean) result.get()) {
					progressTracker.notifyUpload(nMessage.uuid, new FileProgress(
							FileProgress.TASK_FAILED, FileProgress.ERROR_INSERT_DB_FAILED));
					return;
				}

				LoginEntry account = ServiceLocator.getAccountManager().getLoginEntry();
				if (account == null || !account.isLoggedIn()) {
					progressTracker.notifyUpload(nMessage.uuid, new FileProgress(
							FileProgress.TASK_FAILED, FileProgress.ERROR_ACCOUNT_EXPIRED));
					return;
				}

				String nFileId = api.forward(account, tarFileKey, senderHid, senderId, new String[] { peerUid });
				if (nFileId == null) {
					// 走补丁上传
					final FilePatchTask sendTask = new FilePatchTask(nMessage.uuid, new String[]{ nMessage.senderId });
					// Falls back to a full upload from the path in the copied metadata.
					if (!uploadFilePackage(sendTask, nMessage, fileMeta.path)) {
						boolean deleted = sendTask.isDeleted();
						if (deleted) {
							messageStore.deleteMessage(nMessage);
						} else {
							messageStore.cancelMessage(nMessage);
						}
					}

					return;
				}

				if (!messageStore.setFileId(nMessage, nFileId)) {
					progressTracker.notifyUpload(nMessage.uuid, new FileProgress(
							FileProgress.TASK_FAILED, FileProgress.ERROR_FILE_PACKAGE_FAILED));
					return;
				}

				progressTracker.notifyUpload(nMessage.uuid, new FileProgress(FileProgress.TASK_SUCCEEDED));
			}
		});

		progressTracker.notifyUpload(nMessage.uuid, new FileProgress(FileProgress.TASK_CREATE));

		return 1;
	}

	/**
	 * Returns -1 when SegmentFileManager's directories or a unique save directory cannot be made,
	 * -3 for a message that is not type 30 or lacks a sender hid or file id, -2 when not queued,
	 * and 1 once queued. Progress is reported under the file id.
	 */
	public int downloadFile(final MessageEntry message) {
		boolean ok = SegmentFileManager.INSTANCE.ensureDirs();
		if (!ok) {
			return -1;
		}

		int type = message.type;
		String senderHid = message.senderHid;
		String senderId = message.senderId;
		String tarFileKey = message.fileMeta == null ? null : message.fileMeta.fid;

		if (type != 30
				|| senderHid == null || TextUtils.isEmpty(tarFileKey)) {
			return -3;
		}

		// Each download gets its own directory under tempDir, and the failure paths delete it.
		final File saveDir = ChunkFiles.createUniqueDir(this.tempDir);
		if (saveDir == null) {
			return -1;
		}

		final String fileKey = tarFileKey;
		final FileDownloader downloader = new FileDownloader(fileKey, saveDir);
		FileTaskManager.FileTask fileTask = new FileTaskManager.FileTask(fileKey, downloader) {
			@Override
			public void run() {
				progressTracker.notifyDownload(fileKey, new FileProgress(FileProgress.TASK_PENDING));

				LoginEntry account = ServiceLocator.getAccountManager().getLoginEntry();
				if (account == null || !account.isLoggedIn()) {
					progressTracker.notifyDownload(fileKey, new FileProgress(
							FileProgress.TASK_FAILED, FileProgress.ERROR_ACCOUNT_EXPIRED));
					ChunkFiles.deleteDir(saveDir);
					return;
				}

				final ChatSession fileService = getFileService();
				// A file already recorded under this file id is reused without contacting the
				// server, as long as it is still a regular file.
				if (fileService != null) {
					String tarPath = fileService.getTarPath(fileKey);
					if (tarPath != null) {
						// 文件有效性判定
						File tarFile = new File(tarPath);
						if (tarFile.exists() && tarFile.isFile()) {
							messageStore.setLocalPath(message, tarFile.getAbsolutePath());
							ChunkFiles.deleteDir(saveDir);
							progressTracker.notifyDownload(fileKey, new FileProgress(FileProgress.TASK_SUCCEEDED));
							return;
						}
					}
				}

				Pair2<Integer, FilePackageEntry> detailResult = api.fetchFilePackage(account, fileKey, senderHid, senderId);
				FilePackageEntry fileDetail = detailResult.second;
				if (fileDetail == null || fileDetail.slices == null || fileDetail.slices.isEmpty()) {
					// Response codes 404 and 678 mark the file as overdue in the file service and
					// report ERROR_FILE_OVERDUE; any other failure reports
					// ERROR_FILE_PACKAGE_FAILED.
					if (detailResult.first == 404 || detailResult.first == 678) {
						if (fileService != null) {
							fileService.isOverdue(fileKey);
						}

						progressTracker.notifyDownload(fileKey, new FileProgress(
								FileProgress.TASK_FAILED, FileProgress.ERROR_FILE_OVERDUE));
					} else {
						progressTracker.notifyDownload(fileKey, new FileProgress(
								FileProgress.TASK_FAILED, FileProgress.ERROR_FILE_PACKAGE_FAILED));
					}

					ChunkFiles.deleteDir(saveDir);
					return;
				}

				Logger.info("get file package: " + fileDetail.toTarJson());

				CircularDeque<FilePackageEntry.FileSlice> fileSlices = fileDetail.slices.copy();
				int chunksCount = fileSlices.size();
				// Slice 0 describes the whole original file, as buildFilePackage lays it out, so a
				// usable package needs that slice plus at least one segment. Example: four slices
				// give three segments to download, at indexes 1 to 3.
				if (chunksCount < 2) {
					progressTracker.notifyDownload(fileKey, new FileProgress(
							FileProgress.TASK_FAILED, FileProgress.ERROR_FILE_PACKAGE_FAILED));
					ChunkFiles.deleteDir(saveDir);
					return;
				}

				// 获取原始文件所有切片文件并下载
				FilePackageEntry.FileSlice[] fileSlicesArr = new FilePackageEntry.FileSlice[chunksCount];
				fileSlices.toArray(fileSlicesArr);

				// subList is a view over the array, and downloadFiles only reads it.
				List<FilePackageEntry.FileSlice> toDownload = Arrays.asList(fileSlicesArr).subList(1, chunksCount);
				List<File> fileSegments = downloader.downloadFiles(toDownload);
				if (fileSegments == null) {
					return;
				}

				// 合并切片文件
				File originFile = SegmentFileManager.INSTANCE.mergeSegments(fileSegments, fileDetail.originName);
				if (originFile == null) {
					progressTracker.notifyDownload(fileKey, new FileProgress(
							FileProgress.TASK_FAILED, FileProgress.ERROR_FILE_MERGE_FAILED));
					ChunkFiles.deleteDir(saveDir);
					return;
				}

				// 校验原始文件完整性
				String originFileMd5 = ChunkFiles.fileMd5(originFile);
				if (!originFileMd5.equals(fileDetail.originMd5)) {
					Logger.error("downloaded origin file md5 diff, expected: " + fileDetail.originMd5 + " actual: " + originFileMd5);
					progressTracker.notifyDownload(fileKey, new FileProgress(
							FileProgress.TASK_FAILED, FileProgress.ERROR_FILE_PACKAGE_FAILED));
					ChunkFiles.deleteDir(saveDir);
					return;
				}

				// setTarPath records the merged file, so the reuse check above finds it on the
				// next download of this file id.
				messageStore.setLocalPath(message, originFile.getAbsolutePath());
				if (fileService != null) {
					fileService.setTarPath(fileKey, originFile.getAbsolutePath());
					// 删除临时文件夹
					ChunkFiles.deleteDir(saveDir);
				}

				progressTracker.notifyDownload(fileKey, new FileProgress(FileProgress.TASK_SUCCEEDED));
			}
		};

		boolean submitted = taskQueue.submitUpload(fileTask);
		if (!submitted) {
			return -2;
		}

		progressTracker.notifyDownload(fileKey, new FileProgress(FileProgress.TASK_CREATE));

		return 1;
	}

	/**
	 * Runs the upload pipeline for one message and returns true only after the package is created
	 * and its id is saved on the message. Every false path except a null from buildEntries reports
	 * TASK_FAILED here.
	 */
	private boolean uploadFilePackage(FilePatchTask sendTask, MessageEntry message, String filePath) {
		LoginEntry userInfo = ServiceLocator.getAccountManager().getLoginEntry();
		if (userInfo == null || !userInfo.isLoggedIn()) {
			progressTracker.notifyUpload(message.uuid, new FileProgress(
					FileProgress.TASK_FAILED, FileProgress.ERROR_ACCOUNT_EXPIRED));
			return false;
		}

		PatchRequest pkgRequest = SegmentFileManager.INSTANCE.checkFile(filePath);
		Logger.info("sk send file size: " + pkgRequest.fileSize);
		// Status 1 is the only one that continues; any other status is passed on as the failure
		// arg.
		if (pkgRequest.status != 1) {
			progressTracker.notifyUpload(message.uuid, new FileProgress(
					FileProgress.TASK_FAILED, pkgRequest.status));
			return false;
		}

		// 获取原始文件所有切片文件
		List<FilePackageEntry.FileSlice> fileSlices = sendTask.buildEntries(userInfo, pkgRequest);
		if (fileSlices == null) {
			return false;
		}

		FilePackageEntry fileDetail = buildFilePackage(message.fileMeta.filename, pkgRequest, fileSlices);
		boolean ok = this.api.createFilePackage(userInfo, fileDetail, new String[]{ message.senderId });
		Logger.info("sk answer json: " + fileDetail.toJson());

		if (!ok) {
			progressTracker.notifyUpload(message.uuid, new FileProgress(
					FileProgress.TASK_FAILED, FileProgress.ERROR_FILE_PACKAGE_FAILED));
			return false;
		}

		// 这里设置本地关联关系
		ChatSession fileService = getFileService();
		if (fileService != null) {
			fileService.setTarPath(fileDetail.fid, filePath);
		}

		if (!messageStore.setFileId(message, fileDetail.fid)) {
			progressTracker.notifyUpload(message.uuid, new FileProgress(
					FileProgress.TASK_FAILED, FileProgress.ERROR_FILE_PACKAGE_FAILED));
			return false;
		}

		progressTracker.notifyUpload(message.uuid, new FileProgress(FileProgress.TASK_SUCCEEDED));

		return true;
	}

	/**
	 * Puts a slice for the whole original file first, with its size and md5, then the uploaded
	 * segment slices in order; downloadFile relies on this layout when it skips slice 0. Example:
	 * three segments give four slices.
	 */
	private FilePackageEntry buildFilePackage(String localName, PatchRequest pkgRequest, List<FilePackageEntry.FileSlice> fileSlices) {
		FilePackageEntry fileDetail = new FilePackageEntry();

		fileDetail.tarFileKey = UUID.randomUUID().toString();
		fileDetail.originName = localName;
		fileDetail.mediaType = ChunkFiles.getMimeTypeForExt(ChunkFiles.getFileExtension(pkgRequest.fileName));
		fileDetail.strategy = pkgRequest.segmentDir;
		fileDetail.originMd5 = pkgRequest.md5;

		// 添加原文件数据
		FilePackageEntry.FileSlice originSlice = new FilePackageEntry.FileSlice();
		originSlice.size = pkgRequest.fileSize;
		originSlice.md5 = fileDetail.originMd5;
		fileDetail.slices.add(originSlice);

		for (FilePackageEntry.FileSlice fileSlice : fileSlices) {
			fileDetail.slices.add(fileSlice);
		}

		fileDetail.size = originSlice.size;

		return fileDetail;
	}

	/**
	 * Example: "report.sh" becomes "report.sh.1", while "report.txt" stays unchanged.
	 */
	private String renameIfBlocked(String fileName) {
		String ext = ChunkFiles.getFileExtension(fileName);
		if (this.blockedExtensions.contains(ext)) {
			return fileName + ".1";
		}
		return fileName;
	}

	ChatSession getFileService() {
		return ServiceLocator.getUserFileManager();
	}
}
