package com.dalveno.data.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Per-package usage record. Stream: class name, version 1, last used time, usage count, reported
 * flag, package name.
 */
public class AppUsedReportEntry implements Externalizable {

    public final int codeNone = -1;
    public final int codeOne = 1;
    public final int codeTwo = 2;
    public final int codeThree = 3;
    public final int codeFour = 4;
    public final int codeFive = 5;

    /**
     * 最后使用时间节点
     */
    public long lastUsedTime = -1L;

    /**
     * 用户第几次使用app，-1 未使用
     */
    public int usageCount = -1;

    /**
     * 统计信息是否被上报过
     */
    public boolean reported = false;

    /**
     * Must stay non-null, since writeExternal writes it with writeUTF.
     */
    public String packageName = "";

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

        lastUsedTime = input.readLong();
        usageCount = input.readInt();
        reported = input.readBoolean();
        packageName = input.readUTF();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeUTF(getClass().getName());
        output.writeInt(1);

        output.writeLong(lastUsedTime);
        output.writeInt(usageCount);
        output.writeBoolean(reported);
        output.writeUTF(packageName);
    }
}
