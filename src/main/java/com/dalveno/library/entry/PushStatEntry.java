/*
 * Holds counters and millisecond timestamps for one connected span: ids, byte and packet totals,
 * connection count, network type and battery level. The stream starts with a class-name header and
 * a version int. Version 2 appended batteryLevel, so readExternal reads it only when the stream's
 * version is at least 2. toString renders the whole entry as one line with formatted times, the
 * duration in seconds and the counters.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Calendar;
import java.util.Locale;

public class PushStatEntry implements Externalizable {

	public PushStatEntry() {

	}

	public int pid = 0;
	public int tid = 0;

	/**
	 * -1 means no timestamp has been assigned yet; callers set both times in milliseconds before
	 * getDuration or toString can give meaningful values.
	 */
	public long connectedTime = -1;
	public long disconnectedTime = -1;

	public long bytesReceived = 0;
	public long packetsReceived = 0;
	public long bytesSent = 0;
	public long packetsSent = 0;
	public long connectionCount = 0;

	public long totalTime = 0;

	/**
	 * Defaults to "" because writeUTF cannot take null, and writeExternal writes this field
	 * without a null check.
	 */
	public String networkType = "";

	public float batteryLevel = 0.f;

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

		final Class<?> clazz = this.getClass();

		String className = in.readUTF();
		if (! clazz.getName().equals(className)) {
			throw new ClassNotFoundException("expect: " + clazz.getName() + ", got: " + className);
		}

		final int version = in.readInt();
		if (version <= 0) {
			throw new RuntimeException("bad version code from stream");
		}

		this.pid = in.readInt();
		this.tid = in.readInt();

		this.connectedTime = in.readLong();

		this.disconnectedTime = in.readLong();

		this.bytesReceived = in.readLong();
		this.packetsReceived = in.readLong();

		this.bytesSent = in.readLong();
		this.packetsSent = in.readLong();

		this.connectionCount = in.readLong();

		this.totalTime = in.readLong();

		this.networkType = in.readUTF();

		// Version 1 streams stop after networkType, so batteryLevel keeps its default 0 for them.
		if (version >= 2) {
			this.batteryLevel = in.readFloat();
		}

	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {

		final Class<?> clazz = this.getClass();

		out.writeUTF(clazz.getName());

		// Whenever a field is appended here, readExternal needs a matching version check so older
		// streams still load.
		final int version = 2; // !!! udpate version number for new var added !!!
		out.writeInt(version);

		out.writeInt(pid);
		out.writeInt(tid);

		out.writeLong(connectedTime);

		out.writeLong(disconnectedTime);

		out.writeLong(bytesReceived);
		out.writeLong(packetsReceived);

		out.writeLong(bytesSent);
		out.writeLong(packetsSent);

		out.writeLong(connectionCount);

		out.writeLong(totalTime);

		out.writeUTF(networkType);

		out.writeFloat(batteryLevel);

	}

	/**
	 * Returns milliseconds. For example, connected at 1000 and disconnected at 4500 gives 3500.
	 */
	public long getDuration() {
		return this.disconnectedTime - this.connectedTime;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// One Calendar is reused for both timestamps by resetting its time before each format.
		final Calendar calendar = Calendar.getInstance();
		sb.append("PTS [pid=").append(this.pid).append(", tid=").append(this.tid)
				.append(", network: ").append(this.networkType).append(", ");
		String dt;
		calendar.setTimeInMillis(connectedTime);
		try {
			// All six %t conversions read the same Calendar, giving month-day
			// hour:minute:second.millis in English formatting.
			dt = String.format(Locale.ENGLISH, "%tm-%td %tH:%tM:%tS.%tL", calendar, calendar, calendar, calendar, calendar, calendar);
		} catch (Exception e) {
			dt = ("" + connectedTime);
		}
		sb.append(dt);
		sb.append(" --> ");
		calendar.setTimeInMillis(this.disconnectedTime);
		try {
			dt = String.format(Locale.ENGLISH, "%tm-%td %tH:%tM:%tS.%tL", calendar, calendar, calendar, calendar, calendar, calendar);
		} catch (Exception e) {
			dt = ("" + connectedTime);
		}
		sb.append(dt);
		sb.append(", d=");
		// Shows the duration in seconds with three decimals, so 3500 ms becomes "3.500". The width
		// of 4 is shorter than the output and adds no padding.
		sb.append(String.format(Locale.ENGLISH, "%04.3f", this.getDuration() / 1000.f));
		sb.append("s");

		sb.append(",")
				.append("R: ").append(this.bytesReceived).append(" bytes")
				.append(" ").append(this.packetsReceived).append(" pkts")
				.append(",")
				.append("W: ").append(this.bytesSent).append(" bytes")
				.append(" ").append(this.packetsSent).append(" pkts")

				.append(", con: ").append(this.connectionCount)
				.append(", totalTime: ").append(String.format("%04.3f", this.totalTime / 1000.f))
				.append("s, batt: " + this.batteryLevel)
				.append("]");
		return sb.toString();
	}

}
