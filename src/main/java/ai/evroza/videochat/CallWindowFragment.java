package ai.evroza.videochat;

public class CallWindowFragment {
}
