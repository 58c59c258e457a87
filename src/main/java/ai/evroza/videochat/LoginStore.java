package ai.evroza.videochat;

public class LoginStore {
}
