package ai.evroza.videochat;

public class TitleBarFragment {
}
