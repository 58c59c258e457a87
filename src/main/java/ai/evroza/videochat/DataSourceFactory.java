package ai.evroza.videochat;

public class DataSourceFactory {
}
