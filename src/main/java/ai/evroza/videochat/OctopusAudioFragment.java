package ai.evroza.videochat;

public class OctopusAudioFragment {
}
