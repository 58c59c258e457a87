package ai.evroza.videochat;

public class DiskStorage {
}
