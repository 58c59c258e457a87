package ai.evroza.videochat;

/**
 * Progress of the X5 web core's download and installation.
 */
public interface TbsListener {
    void onDownloadFinish(int result);

    void onInstallFinish(int result);

    void onDownloadProgress(int percent);
}
