/*
 * Records one process lifetime span from startupTime to aliveTime, along with a process id, a
 * restart flag, a version number, an update time and an ignore flag. It serializes them in the
 * layout described below. getDuration is the difference of the two times, and toString treats
 * every time as epoch milliseconds.
 */
package com.dalveno.svc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Calendar;
import java.util.Locale;

/**
 * Stream layout: class name, version 1, start and end times, processId, systemRestart, versionCode,
 * lastUpdateTime, ignoreLastError. readExternal must read the fields in exactly this order.
 */
public class AliveRecord implements Externalizable {
	public long startupTime = 0;
	public long aliveTime = 0;

	public int processId = 0;
	public boolean systemRestart = false;
	public int versionCode = 0;
	public long lastUpdateTime = 0;

	public boolean ignoreLastError = false;

	@Override
	public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException {
		String clazz = in.readUTF();
		// A name mismatch aborts with ClassNotFoundException before the version is read.
		if (!this.getClass().getName().equals(clazz))
		{
			throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + clazz);
		}

		int v = in.readInt();
		// Only version 1 is accepted, and any other value throws before a field is changed.
		if (v != 1)
		{
			throw new RuntimeException("bad version code from stream");
		}

		startupTime = in.readLong();
		aliveTime = in.readLong();

		processId = in.readInt();
		systemRestart = in.readBoolean();
		versionCode = in.readInt();
		lastUpdateTime = in.readLong();

		ignoreLastError = in.readBoolean();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(this.getClass().getName());
		out.writeInt(1);

		out.writeLong(startupTime);
		out.writeLong(aliveTime);

		out.writeInt(processId);
		out.writeBoolean(systemRestart);
		out.writeInt(versionCode);
		out.writeLong(lastUpdateTime);
		out.writeBoolean(ignoreLastError);
	}

	public long getDuration() {
		// Example: startupTime 1000 and aliveTime 61000 give 60000; the result is negative when
		// aliveTime is still below startupTime.
		return aliveTime - startupTime;
	}

	@Override
	public String toString() {
		// One Calendar is reused for all three times, and each format call reads it right after
		// its setTimeInMillis, so each set must stay paired with its format.
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(startupTime);
		String s = String.format(Locale.ENGLISH, "%tm-%td %tH:%tM:%tS.%tL", ca, ca, ca, ca, ca, ca);
		ca.setTimeInMillis(aliveTime);
		String e = String.format(Locale.ENGLISH, "%tm-%td %tH:%tM:%tS.%tL", ca, ca, ca, ca, ca, ca);

		int p = processId;
		boolean r = systemRestart;
		int v = versionCode;
		ca.setTimeInMillis(lastUpdateTime);
		String u = String.format(Locale.ENGLISH, "%tm-%td %tH:%tM:%tS.%tL", ca, ca, ca, ca, ca, ca);

		return "AR [" + s + " --> " + e + ", p=" + p + ", r=" + r + ", v=" + v + ", u=" + u + ", i=" + ignoreLastError + ", d=" +
				getDuration() + "]";
	}
}
