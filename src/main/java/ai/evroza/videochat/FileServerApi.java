package ai.evroza.videochat;

public class FileServerApi {
}
