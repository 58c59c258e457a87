package ai.evroza.videochat;

public class CallSignal {
}
