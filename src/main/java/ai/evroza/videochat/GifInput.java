package ai.evroza.videochat;

public class GifInput {
}
