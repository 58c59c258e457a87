package ai.evroza.videochat;

public class LastSeenRepository {
}
