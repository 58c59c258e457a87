package ai.evroza.videochat;

/**
 * The file service client (FileApi) under the name its callers use; its static calls and listener
 * types are inherited.
 */
public class FileTransferClient extends FileApi {
}
