package ai.evroza.videochat;

public class ViewDragHelper {
}
