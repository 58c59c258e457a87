package ai.evroza.videochat;

public class PlayerLoadControl {
}
