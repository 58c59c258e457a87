package ai.evroza.videochat;

public class RttEstimator {
}
