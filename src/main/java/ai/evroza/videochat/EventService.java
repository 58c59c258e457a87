package ai.evroza.videochat;

public class EventService {
}
