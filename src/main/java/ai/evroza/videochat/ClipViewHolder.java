package ai.evroza.videochat;

public class ClipViewHolder {
}
