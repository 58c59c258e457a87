package ai.evroza.videochat;

public class RatingUtils {
}
