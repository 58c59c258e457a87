package ai.evroza.videochat;

public class BasePageActivity {
}
