package ai.evroza.videochat;

/**
 * YeeWalletApi under the name some callers use; its nested types and static calls are inherited.
 */
public class ErrorCodeTable extends YeeWalletApi {
}
