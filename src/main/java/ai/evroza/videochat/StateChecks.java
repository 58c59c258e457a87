package ai.evroza.videochat;

public class StateChecks {
}
