package ai.evroza.videochat;

public class AudioCallFragment {
}
