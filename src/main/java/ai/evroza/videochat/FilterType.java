package ai.evroza.videochat;

public class FilterType {
}
