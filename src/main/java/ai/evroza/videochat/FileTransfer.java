package ai.evroza.videochat;

/** The file transfer calls of FileApi (download with a TransferListener) under the name the image loader uses. */
public class FileTransfer extends FileApi {
}
