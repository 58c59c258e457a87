/*
 * Wraps FileTransferClient calls for uploads, file packages, forwarding and downloads. Each
 * ApiException becomes a log entry plus a neutral result: a failed UploadResult, false, null, or
 * the exception's response code.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.FilePackageEntry;
import com.dalveno.library.entry.LoginEntry;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

class FileTransferApi {
	static final int SYNC_TIMEOUT_SECOND = 5;

	/**
	 * Sends only the file's md5 and size, with the mime type and targets, to checkExistingFile;
	 * the file content is not passed.
	 */
	UploadResult uploadFile(LoginEntry account, File file, String[] targets) {
		long fileSize = file.length();
		String md5 = ChunkFiles.fileMd5(file);

		JsonResponse respCreate = null;
		try {
			respCreate = FileTransferClient.checkExistingFile(account, "x-filetransfer/octet-stream",
					md5, fileSize, targets);
		} catch (ApiException e) {
			Logger.infoWithThrowable("failed to upload existing file patch", e);
		}

		return toUploadResult(respCreate);
	}

	UploadResult uploadStream(LoginEntry account, InputStream input, String[] targets) {
		JsonResponse respCreate = null;
		try {
			respCreate = FileTransferClient.uploadStream(account, "x-filetransfer/octet-stream", input, null, targets);
		} catch (ApiException e) {
			Logger.error("failed to upload file patch", e);
		}

		return toUploadResult(respCreate);
	}

	/**
	 * Reads the "download" object from response element 1. The result is successful only when fid,
	 * md5 and url are all non-null; org.json's optString returns an empty string rather than null
	 * for an absent key.
	 */
	private UploadResult toUploadResult(JsonResponse resp) {
		String fid = null, md5 = null, url = null;
		if (resp != null) {
			JSONObject obj = (JSONObject) resp.getResponse(1);
			if (obj != null) {
				JSONObject download = obj.optJSONObject("download");
				if (download != null) {
					fid = download.optString("fid");
					md5 = download.optString("md5");
					url = download.optString("url");
				}
			}
		}

		return (fid != null && md5 != null && url != null)
				? new UploadResult(true, fid, md5, url) : new UploadResult(false);
	}

	boolean createFilePackage(LoginEntry account, FilePackageEntry fileInfo, String[] targets) {
		boolean ok = false;
		try {
			ok = FileTransferClient.createFilePackage(account, fileInfo, targets);
		} catch (ApiException e) {
			Logger.error("failed to create file package", e);
		}

		return ok;
	}

	String forward(LoginEntry account, String fileKey, String hostHid,
				   String targetHid, String [] targetUidList) {
		String fid = null;
		try {
			fid = FileTransferClient.forwardFilePackage(account, fileKey, hostHid, targetHid, targetUidList);
		} catch (ApiException e) {
			Logger.error("failed to forward", e);
		}
		return fid;
	}

	/**
	 * The first value of the pair is 200 when the call returns normally and the exception's
	 * response code otherwise; the manager's downloadFile checks it for 404 and 678.
	 */
	Pair2<Integer, FilePackageEntry> fetchFilePackage(LoginEntry account, String fileKey, String hostHid, String targetHid) {
		FilePackageEntry fileInfo = null;
		final int pending = 200;
		int ret = pending;
		try {
			fileInfo = FileTransferClient.getFilePackageDetail(account, fileKey, hostHid, targetHid);
		} catch (ApiException e) {
			ret = e.getResponseCode();
			Logger.error("failed to get detail", e);
		}

		return new Pair2<Integer, FilePackageEntry>(ret, fileInfo);
	}

	/**
	 * Each client progress callback passes the transferred byte count to the output stream's
	 * reportUpTo.
	 */
	boolean downloadFile(String fileUrl, final ProgressOutputStream output) {
		return FileTransferClient.downloadToStream(fileUrl, output, new FileTransferClient.ProgressListener() {
			@Override
			public void onProgress(long transferred, long fileSize) {
				output.reportUpTo(transferred);
			}
		});
	}
}
