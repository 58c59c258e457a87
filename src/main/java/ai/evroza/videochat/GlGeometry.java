package ai.evroza.videochat;

public class GlGeometry {
}
