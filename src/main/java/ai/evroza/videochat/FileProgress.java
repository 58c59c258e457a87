/*
 * Immutable event handed to the progress notifier. state is one of the TASK_ constants, and arg
 * carries an error code for failed tasks (usually an ERROR_ constant) and otherwise defaults to 0.
 * progress and total are byte counts that also default to 0.
 */
package ai.evroza.videochat;

public final class FileProgress {
	static final int ERROR_ACCOUNT_EXPIRED = 1;
	static final int ERROR_SEGMENTATION_FAILED = 3;
	static final int ERROR_FILE_PACKAGE_FAILED = 4;
	static final int ERROR_INSERT_DB_FAILED = 6;	// 消息记录保存失败
	static final int ERROR_FILE_OVERDUE = 7;
	static final int ERROR_FILE_MERGE_FAILED = 5;		// 切片文件合并失败

	static final int TASK_CREATE = 0;
	static final int TASK_PENDING = 1;
	static final int TASK_SUCCEEDED = 3;
	static final int TASK_FAILED = 4;
	static final int TASK_CANCELED = 5;

	public final int state;
	public final int arg;
	public final long progress;
	public final long total;

	FileProgress(int state) {
		this(state, 0);
	}

	FileProgress(int state, int arg) {
		this(state, arg, 0, 0);
	}

	FileProgress(int state, int arg, long progress, long total) {
		this.state = state;
		this.arg = arg;
		this.progress = progress;
		this.total = total;
	}

	@Override
	public String toString() {
		return "FileProgress{" +
				"state=" + state +
				", arg=" + arg +
				", progress=" + progress +
				", total=" + total +
				'}';
	}
}
