package ai.evroza.videochat;

public interface CallEntryListener {
}
