package ai.evroza.videochat;

public class DrawingCallFragment {
}
