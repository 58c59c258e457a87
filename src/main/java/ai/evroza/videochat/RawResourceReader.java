package ai.evroza.videochat;

public class RawResourceReader {
}
