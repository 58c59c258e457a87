package ai.evroza.videochat;

public class WheelItemFilter {
}
