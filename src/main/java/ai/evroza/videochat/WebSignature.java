package ai.evroza.videochat;

public class WebSignature {
}
