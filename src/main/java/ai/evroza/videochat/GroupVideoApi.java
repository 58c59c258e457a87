package ai.evroza.videochat;

public class GroupVideoApi {
}
