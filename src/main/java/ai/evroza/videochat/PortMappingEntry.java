package ai.evroza.videochat;

/** Stand-in for the UPnP library's port mapping record. */
public class PortMappingEntry {
    private int internalPort;
    private String internalAddress;

    public int getInternalPort() {
        return internalPort;
    }

    public String getInternalAddress() {
        return internalAddress;
    }
}
