package ai.evroza.videochat;

/**
 * The observer a video call is started with (VoipService.startVideoCall, registerObserver).
 */
public interface VideoCallParams extends StateObserver {
}
