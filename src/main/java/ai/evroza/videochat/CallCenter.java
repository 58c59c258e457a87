package ai.evroza.videochat;

public class CallCenter {
}
