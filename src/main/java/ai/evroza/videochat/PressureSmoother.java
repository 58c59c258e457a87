package ai.evroza.videochat;

public class PressureSmoother {
}
