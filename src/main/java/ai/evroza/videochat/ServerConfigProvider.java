/*
 * Supplies a fixed fallback server configuration named "default", built once at class load and
 * shared with every caller through getDefaultConfig.
 */
package ai.evroza.videochat;

import com.dalveno.library.configurations.ServerConfig;

public class ServerConfigProvider{
	
	static final ServerConfig defaultConfig = createDefaultConfig();
	
	public static ServerConfig getDefaultConfig(){
		return defaultConfig;
	}
	
	public static ServerConfig createDefaultConfig(){
		ServerConfig serverConfig = new ServerConfig();
		serverConfig.name = "default";
		
		// Push and UDP traffic both point at the same host and port in this fallback.
		serverConfig.pushAddr = "server.example:4443";
		serverConfig.udpAddr = "server.example:4443";
		
		return serverConfig;
	}
}
