package ai.evroza.videochat;

public class DataLoader {
}
