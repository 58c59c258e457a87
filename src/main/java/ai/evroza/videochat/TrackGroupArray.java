package ai.evroza.videochat;

public class TrackGroupArray {
}
