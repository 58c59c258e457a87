package ai.evroza.videochat;

public class GroupAudioCallFragment {
}
