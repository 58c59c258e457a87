package ai.evroza.videochat;

public class PhoneCallFragment {
}
