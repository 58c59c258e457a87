package ai.evroza.videochat;

public class AppSwitchActions {
}
