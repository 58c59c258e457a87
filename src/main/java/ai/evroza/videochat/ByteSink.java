package ai.evroza.videochat;

public class ByteSink {
}
