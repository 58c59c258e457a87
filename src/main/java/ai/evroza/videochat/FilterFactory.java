package ai.evroza.videochat;

public class FilterFactory {
}
