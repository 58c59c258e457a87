package ai.evroza.videochat;

public class FftProcessor {
}
