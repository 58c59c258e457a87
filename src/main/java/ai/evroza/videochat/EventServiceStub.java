package ai.evroza.videochat;

public class EventServiceStub {
}
