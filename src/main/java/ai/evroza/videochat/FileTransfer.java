package ai.evroza.videochat;

/** The file transfer calls of env (download with a TransferListener) under the name the image loader uses. */
public class FileTransfer extends env {
}
