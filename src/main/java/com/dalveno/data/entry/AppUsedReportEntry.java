package com.dalveno.data.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Progress of the app-usage milestones report. Stream: class name, version 1, start time,
 * report level, completed flag, alarm id.
 */
public class AppUsedReportEntry implements Externalizable {

    public final int codeNone = -1;
    public final int codeOne = 1;
    public final int codeTwo = 2;
    public final int codeThree = 3;
    public final int codeFour = 4;
    public final int codeFive = 5;

    /**
     * When reporting began; negative until then.
     */
    public long startTime = -1L;

    /**
     * The last milestone completed (codeOne..codeFive), -1 for none.
     */
    public int reportLevel = -1;

    /**
     * Whether every milestone has been completed.
     */
    public boolean completed = false;

    /**
     * Must stay non-null, since writeExternal writes it with writeUTF.
     */
    public String alarmId = "";

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        String className = input.readUTF();
        if (!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " +getClass().getName()
                    +", got: " + className);
        }

        int v = input.readInt();
        if (v != 1) {
            throw new RuntimeException("bad version code from stream");
        }

        startTime = input.readLong();
        reportLevel = input.readInt();
        completed = input.readBoolean();
        alarmId = input.readUTF();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeUTF(getClass().getName());
        output.writeInt(1);

        output.writeLong(startTime);
        output.writeInt(reportLevel);
        output.writeBoolean(completed);
        output.writeUTF(alarmId);
    }
}
