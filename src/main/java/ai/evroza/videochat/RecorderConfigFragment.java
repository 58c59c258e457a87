package ai.evroza.videochat;

public class RecorderConfigFragment {
}
