/*
 * Empty runtime exception, marked deprecated, holding only a serial version.
 */
package ai.evroza.videochat;

@Deprecated
public class DeprecatedChatException extends RuntimeException {
    private static final long serialVersionUID = 1944913344682802387L;
}
