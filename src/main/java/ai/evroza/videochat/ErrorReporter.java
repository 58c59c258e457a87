package ai.evroza.videochat;

public class ErrorReporter {
}
