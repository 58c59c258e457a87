/*
 * Serializes one location-list entry for Java Externalizable streams: a version number, then
 * title, address, city, district, the two coordinates and the photo URL, read back in exactly that
 * order. viewType and selected are not in the stream, so an instance rebuilt through the no-arg
 * constructor has viewType 0 and selected false.
 */
package com.dalveno.ui.location;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class YCLocationListItem implements Externalizable{
	static final int VERSION_1 = 1;
	
	public int viewType;
	
    public String title;
    public String address;
    public Double latitude;
    public Double longitude;
    public String  city;
    public String  district;
    public String photoUrl;
    public boolean selected = false;
    
    public YCLocationListItem() {
        super();
    }

    public YCLocationListItem(int viewType) {
        super();
        this.viewType = viewType;
    }

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		//version
		out.writeInt(VERSION_1);
		// Nulls are written as empty strings and null coordinates as NaN, so after a round trip
		// these fields hold "" and NaN rather than null.
		out.writeUTF(title == null ? "" : title);
		out.writeUTF(address == null ? "" : address);
		out.writeUTF(city == null ? "" : city);
		out.writeUTF(district == null ? "" : district);
		out.writeDouble(latitude == null ? Double.NaN : latitude);
		out.writeDouble(longitude == null ? Double.NaN : longitude);
		out.writeUTF(photoUrl == null ? "" : photoUrl);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException {
		final int version = in.readInt();		
		// Any version other than 1 aborts with an unchecked RuntimeException, not an IOException.
		if (version != VERSION_1) {
			throw new RuntimeException("bad version code from stream: " + version);
		}			
		title = in.readUTF();
		address = in.readUTF();
		city = in.readUTF();
		district = in.readUTF();
        latitude = in.readDouble();
        longitude = in.readDouble();
		photoUrl = in.readUTF();
	}
	
}
