package ai.evroza.videochat;

public class GlDrawer {
}
