package ai.evroza.videochat;

public class Flags {
}
