package ai.evroza.videochat;

public class EglCore {
}
