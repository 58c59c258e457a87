package ai.evroza.videochat;

public class SignatureVerifier {
}
