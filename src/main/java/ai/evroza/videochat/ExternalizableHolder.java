package ai.evroza.videochat;

import java.io.Externalizable;

/**
 * name and tag default to "" rather than null; payload may be null.
 */
public class ExternalizableHolder {

	public String name = "";
	public Externalizable payload;
	public String tag = "";
	
}
