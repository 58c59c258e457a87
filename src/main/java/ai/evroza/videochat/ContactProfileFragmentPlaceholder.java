package ai.evroza.videochat;

public class ContactProfileFragmentPlaceholder {
}
