package ai.evroza.videochat;

public class RecordThread {
}
