package ai.evroza.videochat;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Stand-in for the UPnP Internet-gateway discovery library: it finds no gateway, so no port
 * mapping is made and media uses the relay.
 */
public class GatewayDiscovery {
    public Map<InetAddress, GatewayDevice> discover() throws IOException, SAXException, ParserConfigurationException {
        return Collections.emptyMap();
    }
}
