package ai.evroza.videochat;

public class WavFileWriter {
}
