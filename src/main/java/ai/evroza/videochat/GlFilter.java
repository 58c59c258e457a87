package ai.evroza.videochat;

public class GlFilter {
}
