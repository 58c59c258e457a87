package ai.evroza.videochat;

public class UserProfileApi {
}
