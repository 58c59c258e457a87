package ai.evroza.videochat;

public class TrackSelectionArray {
}
