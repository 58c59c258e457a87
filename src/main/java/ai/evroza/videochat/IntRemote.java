package ai.evroza.videochat;

public class IntRemote {
}
