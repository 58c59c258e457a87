package com.dalveno.svc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Calendar;
import java.util.Locale;

/**
 * Stream layout: class name, version 1, start and end times, probe, reachable, version,
 * updateTime, ipv6. readExternal must read the fields in exactly this order.
 */
public class AliveRecord implements Externalizable {
	public long startTime = 0;
	public long endTime = 0;

	public int probe = 0;
	public boolean reachable = false;
	public int version = 0;
	public long updateTime = 0;

	public boolean ipv6 = false;

	@Override
	public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException {
		String clazz = in.readUTF();
		if (!this.getClass().getName().equals(clazz))
		{
			throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + clazz);
		}

		int v = in.readInt();
		if (v != 1)
		{
			throw new RuntimeException("bad version code from stream");
		}

		startTime = in.readLong();
		endTime = in.readLong();

		probe = in.readInt();
		reachable = in.readBoolean();
		version = in.readInt();
		updateTime = in.readLong();

		ipv6 = in.readBoolean();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(this.getClass().getName());
		out.writeInt(1);

		out.writeLong(startTime);
		out.writeLong(endTime);

		out.writeInt(probe);
		out.writeBoolean(reachable);
		out.writeInt(version);
		out.writeLong(updateTime);
		out.writeBoolean(ipv6);
	}

	/**
	 * No ordering check is made: start 1000 and end 4500 give 3500, and an end before the start
	 * gives a negative value.
	 */
	public long getDuration() {
		return endTime - startTime;
	}

	@Override
	public String toString() {
		// One Calendar is reused for all three times, so each format must run right after its
		// setTimeInMillis. The output looks like "03-07 14:05:09.123", in the default time zone
		// and without the year.
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(startTime);
		String s = String.format(Locale.ENGLISH, "%tm-%td %tH:%tM:%tS.%tL", ca, ca, ca, ca, ca, ca);
		ca.setTimeInMillis(endTime);
		String e = String.format(Locale.ENGLISH, "%tm-%td %tH:%tM:%tS.%tL", ca, ca, ca, ca, ca, ca);

		int p = probe;
		boolean r = reachable;
		int v = version;
		ca.setTimeInMillis(updateTime);
		String u = String.format(Locale.ENGLISH, "%tm-%td %tH:%tM:%tS.%tL", ca, ca, ca, ca, ca, ca);

		return "AR [" + s + " --> " + e + ", p=" + p + ", r=" + r + ", v=" + v + ", u=" + u + ", i=" + ipv6 + ", d=" +
				getDuration() + "]";
	}
}
