package ai.evroza.videochat;

public class ProfileApi {
}
