package ai.evroza.videochat;

public class BackupStore {
}
