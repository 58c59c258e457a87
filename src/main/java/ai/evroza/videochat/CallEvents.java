package ai.evroza.videochat;

public class CallEvents {
}
