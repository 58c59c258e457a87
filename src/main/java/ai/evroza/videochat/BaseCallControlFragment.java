package ai.evroza.videochat;

public class BaseCallControlFragment {
}
