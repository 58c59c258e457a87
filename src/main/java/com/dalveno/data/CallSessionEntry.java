/*
 * Stores the settings and statistics of one call session, including traffic, quality, camera and
 * video flags, and externalizes them as the class name, a version number and the fields in a fixed
 * order. Reading accepts every older version and fills fields missing from that version with
 * defaults, so records written earlier still load. The field order in writeExternal must match
 * readExternal.
 */
package com.dalveno.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CallSessionEntry implements Externalizable {
    public String thread = "";
    public String sessionId = "";
    public int appId = -1;
    public int state = 1;
    public long duration;
    public long wifiTrafficBytes;
    public long mobileTrafficBytes;
    public int networkType;
    public float quality;
    public boolean switchAuto = false;
    /**
     * Still read and written so the serialized layout keeps its slot, though no other member here
     * reads it.
     */
    @Deprecated
    private boolean deprecatedFlag = false;

    public boolean hasShowPermissionTips = false;

    public boolean useFrontCamera = true;

    public String orders = "";

    public int firstEnter = 0;

    public int enterVideoCallTimes = 0;

    public int extraInt = 0;
    /** Menu clicks already reported for this session, one bit per click type. */
    public int clickFlags = 0;
    public int videoState = 0;
    public boolean videoSwitching = false;
    public String videoSource = "";

    @Override
    public String toString() {
        // extraInt, clickFlags and the video fields are left out, and Object's class-and-hash
        // string is appended after the closing brace.
        return "{thread=" + thread + ", sessionid=" + sessionId + ", appid=" + appId + ", state=" + state +
                ", duration=" + duration + ", wifiTrafficBytes=" + wifiTrafficBytes + ", mobileTrafficBytes=" + mobileTrafficBytes +
                ", networkType=" + networkType + ", quality=" + quality + ", switchAuto=" + switchAuto + ", hasShowPermissionTips=" +
                hasShowPermissionTips + ", useFrontCamera=" + useFrontCamera + ", orders=" + orders + ", mFirstEnter=" +
                firstEnter + ", enterVideoCallTimes=" + enterVideoCallTimes + "}" + super.toString();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        final String cn = in.readUTF();
        if (!this.getClass().getName().equals(cn)) {
            throw new ClassNotFoundException("");
        }

        final int ver = in.readInt();
        // Accepts versions 1 to 6 but always writes 6.
        if (ver < 1 || ver > 6) {
            throw new RuntimeException("bad version code from stream, ver " + ver);
        }

        thread = in.readUTF();
        sessionId = in.readUTF();
        appId = in.readInt();
        state = in.readInt();
        duration = in.readLong();
        wifiTrafficBytes = in.readLong();
        mobileTrafficBytes = in.readLong();
        networkType = in.readInt();
        quality = in.readFloat();
        // Versions 3 and 4 add nothing over version 2: a version 4 stream reads extraInt, then
        // takes the defaults of both the version 5 and version 6 groups.
        if (ver >= 2) {
            extraInt = in.readInt();
        } else {
            extraInt = 0;
        }

        if (ver >= 5) {
            switchAuto = in.readBoolean();
            deprecatedFlag = in.readBoolean();

            hasShowPermissionTips = in.readBoolean();

            useFrontCamera = in.readBoolean();
            orders = in.readUTF();
            firstEnter = in.readInt();
            enterVideoCallTimes = in.readInt();
        } else {
            // Defaults are assigned explicitly so a reused object does not keep values from an
            // earlier read.
            switchAuto = false;
            deprecatedFlag = false;
            hasShowPermissionTips = false;
            useFrontCamera = true;
            orders = "";
            firstEnter = 0;
            enterVideoCallTimes = 0;
        }
        // The version 6 fields come last, so a version 5 record ends right after
        // enterVideoCallTimes.
        if (ver >= 6) {
            clickFlags = in.readInt();
            videoState = in.readInt();
            videoSwitching = in.readBoolean();
            videoSource = in.readUTF();
        } else {
            clickFlags = 0;
            videoState = 0;
            videoSwitching = false;
            videoSource = "";
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());

        // Always written as version 6 with every field, including those that older versions
        // lacked.
        out.writeInt(6);
        out.writeUTF(thread);
        out.writeUTF(sessionId);
        out.writeInt(appId);
        out.writeInt(state);
        out.writeLong(duration);
        out.writeLong(wifiTrafficBytes);
        out.writeLong(mobileTrafficBytes);
        out.writeInt(networkType);
        out.writeFloat(quality);
        out.writeInt(extraInt);
        out.writeBoolean(switchAuto);
        out.writeBoolean(deprecatedFlag);
        out.writeBoolean(hasShowPermissionTips);

        out.writeBoolean(useFrontCamera);
        out.writeUTF(orders);
        out.writeInt(firstEnter);
        out.writeInt(enterVideoCallTimes);
        out.writeInt(clickFlags);
        out.writeInt(videoState);
        out.writeBoolean(videoSwitching);
        // videoSource is written as an empty string when null; writeUTF rejects null, so the other
        // string fields must be non-null.
        out.writeUTF(videoSource == null ? "" : videoSource);
    }
}
