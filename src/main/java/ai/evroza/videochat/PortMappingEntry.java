package ai.evroza.videochat;

public class PortMappingEntry {
}
