package ai.evroza.videochat;

public class QrDecodeResult {
}
