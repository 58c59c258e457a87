// Stand-in for the support library's MediaDescriptionCompatApi21 (not public there): the base
// that MediaDescriptionCompat2 adds the API 23 media uri calls to.
package ai.evroza.videochat;

public class MediaDescriptionSupport {
    public static class MediaDescriptionBuilderCompat {
    }
}
