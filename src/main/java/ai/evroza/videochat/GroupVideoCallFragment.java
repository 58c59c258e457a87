package ai.evroza.videochat;

public class GroupVideoCallFragment {
}
