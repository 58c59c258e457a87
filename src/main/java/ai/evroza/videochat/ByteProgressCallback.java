package ai.evroza.videochat;

/**
 * 暴露读取byte长度的数据给Listener
 */
public interface ByteProgressCallback {
    /**
     * 传输的数据总大小
     *
     * @param bytes 总大小
     */
    void onBytes(long bytes);
}
