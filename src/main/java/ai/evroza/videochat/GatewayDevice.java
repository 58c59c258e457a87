package ai.evroza.videochat;

import java.io.IOException;
import java.net.InetAddress;

import org.xml.sax.SAXException;

/** Stand-in for a UPnP gateway device of the UPnP library; GatewayDiscovery never returns one. */
public class GatewayDevice {
    private InetAddress localAddress;
    private String deviceName = "";
    private String udn = "";

    public String getDeviceName() {
        return deviceName;
    }

    public String getUdn() {
        return udn;
    }

    public InetAddress getLocalAddress() {
        return localAddress;
    }

    public boolean isConnected() throws IOException, SAXException {
        return false;
    }

    public String getExternalIPAddress() throws IOException, SAXException {
        return null;
    }

    public boolean addPortMapping(int externalPort, int internalPort, String internalClient, String protocol, String description) throws IOException, SAXException {
        return false;
    }

    public boolean deletePortMapping(int externalPort, String protocol) throws IOException, SAXException {
        return false;
    }

    public boolean getPortMappingEntry(int externalPort, String protocol, PortMappingEntry entry) throws IOException, SAXException {
        return false;
    }
}
