package ai.evroza.videochat;

public class GifDecoder {
}
