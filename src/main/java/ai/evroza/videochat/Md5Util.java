package ai.evroza.videochat;

/**
 * DigestUtil under the name some callers use.
 */
public class Md5Util extends DigestUtil {
}
