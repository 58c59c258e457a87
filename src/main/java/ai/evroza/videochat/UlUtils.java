package ai.evroza.videochat;

public class UlUtils extends UrlBuilder {
    public static class Auth extends UrlCodec {
    }
}
