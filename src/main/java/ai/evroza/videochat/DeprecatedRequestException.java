/*
 * Empty runtime exception, marked deprecated, holding only a serial version.
 */
package ai.evroza.videochat;

@Deprecated
public class DeprecatedRequestException extends RuntimeException {
    private static final long serialVersionUID = -1802592516426109071L;
}
