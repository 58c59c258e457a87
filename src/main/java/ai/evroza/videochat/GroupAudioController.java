package ai.evroza.videochat;

public class GroupAudioController {
}
