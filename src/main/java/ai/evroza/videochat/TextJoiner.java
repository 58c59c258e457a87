package ai.evroza.videochat;

public class TextJoiner {
}
