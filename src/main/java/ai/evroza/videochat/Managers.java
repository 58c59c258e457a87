package ai.evroza.videochat;

public class Managers {
}
