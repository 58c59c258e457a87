/*
 * Stroke represents one drawing command, identified by the numeric action. Action 1 is a freehand
 * line whose points are packed five bytes each: a big-endian 16-bit X, a big-endian 16-bit Y, and
 * a flag byte. Points arrive through fromJson, setData or unpackStrokes. scalePoints or buildPath
 * then convert them once, in place, from the sender's screen width to the local static
 * screenWidth, and the scaled flag stops a second conversion. Commands are exchanged in three
 * forms: a JSON header (toJson/fromJson), a compact binary record (toBytes, packStrokes,
 * unpackStrokes) and Java Externalizable. screenWidth and defaultDpi are static and shared by
 * every instance, so they must be set before any scaling.
 */
package com.dalveno.ui.call.paint;

import ai.evroza.videochat.CircularDeque;
import ai.evroza.videochat.CursorUtils;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.ScreenUtils;

import android.graphics.Color;
import android.graphics.Path;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class Stroke implements Externalizable {
    /**
     * Command code; the code below gives meaning to 0, 1, 2, 5 and 6, and only action 1 carries
     * point data.
     */
    public int action = -1;

    public Path path = null;

    /**
     * When true, scalePoints and buildPath leave coordinates untouched; scalePoints only records
     * defaultDpi as the dpi.
     */
    public boolean noScale = false;

    public long time = -1;
    public int color = Color.BLACK;
    public int pattern = 0;
    public int widthMin = 1;
    public int widthMax = 10;
    public String name = null;
    public String tag = null;
    public String remark = null;

    /**
     * Set once points hold local coordinates. It is persisted by writeExternal, so restored points
     * are not converted twice.
     */
    public boolean scaled = false;
    public byte[] points = null;

    public int dpi = -1;

    public String url = "";

    /**
     * Width of the sender's screen, used as the divisor when converting coordinates and widths.
     * fromJson rejects values of zero or less for action 1.
     */
    public int sourceScreenWidth = -1;

    /**
     * Local target width for every conversion; a single value shared by all strokes.
     */
    public static int screenWidth = -1;

    public static int defaultDpi = -2;

    public long strokeTime = -1;

    public boolean ignoreResetFlag = false;

    /**
     * True only for exactly five bytes, which is one stored point.
     */
    private boolean isSinglePoint() {
        if (points == null)
            return false;

        if (points.length != 5)
            return false;

        return true;
    }

    public int getPointCount() {
        // A lone point is reported as two points; getPointX and getPointY return that same point
        // for index 0 and index 1.
        if (isSinglePoint())
            return 2;

        return points == null ? 0 : (points.length / 5);
    }

    public int getRawPointCount() {
        // Integer division drops any trailing partial point; for example, 12 bytes count as 2
        // points.
        return points == null ? 0 : (points.length / 5);
    }

    /**
     * Reads the X coordinate, stored most significant byte first.
     *
     */
    public int getPointX(int idx) {
        if (points == null)
            return -1;

        // Converts to local coordinates first, so the returned value is always in local space for
        // action 1 strokes.
        this.scalePoints();

        boolean singlePoint = this.isSinglePoint();

        int ofs, x;

        // For a single-point stroke, any index below 2 reads the one stored point, including
        // negative indexes.
        if (singlePoint && idx < 2) {
            byte[] buf = points;
            x = buf[1] & 0xFF | (buf[0] & 0xFF) << 8;
            // The short cast sign-extends, so the bytes 0xFF 0xFE give -2 rather than 65534.
            return (short)x;
        }

        ofs = idx * 5;

        // An index whose five bytes would run past the array returns -1.
        if (points != null && !singlePoint && ofs >= 0 && ofs + 5 <= points.length) {
            byte[] buf = points;
            x = (buf[ofs+0] & 0xFF) << 8 | buf[ofs+1] & 0xFF;
            return (short)x;
        }

        return -1;
    }

    public int getPointY(int idx) {
        if (points == null)
            return -1;

        // Scaling first guarantees that Y is in local coordinates, matching getPointX.
        this.scalePoints();

        boolean singlePoint = this.isSinglePoint();

        int ofs, y;

        // This is the same single-point rule as in getPointX, reading bytes 2 and 3.
        if (singlePoint && idx < 2) {
            byte[] buf = points;
            y = buf[3] & 0xFF | (buf[2] & 0xFF) << 8;
            return (short)y;
        }

        ofs = idx * 5;

        if (points != null && !singlePoint && ofs >= 0 && ofs + 5 <= points.length) {
            byte[] buf = points;
            y = (buf[ofs+2] & 0xFF) << 8 | buf[ofs+3] & 0xFF;
            return (short)y;
        }

        return -1;
    }

    public int getPointFlag(int idx) {
        // No scaling call is needed here because conversion never changes the flag byte.
        boolean singlePoint = this.isSinglePoint();

        int flag, ofs;

        if (singlePoint && idx < 2) {
            byte[] buf = points;
            flag = buf[4] & 0xFF;
            return flag;
        }

        ofs = idx * 5;

        if (!singlePoint && ofs >= 0 && ofs + 5 <= points.length) {
            byte[] buf = points;
            flag = buf[ofs+4] & 0xFF;
            return flag;
        }

        // Out-of-range indexes read as flag 0.
        return 0;
    }

    /**
     * Synchronized so concurrent readers cannot convert the same bytes twice. The scaled flag
     * makes any repeat call a no-op.
     */
    public synchronized void scalePoints() {
        if (this.scaled)
            return;
        // Only action 1 strokes carry points that need converting.
        if (this.action != 1)
            return;
        if (this.noScale) {
            this.dpi = defaultDpi;
            this.scaled = true;
            return;
        }

        // Widths scale by the ratio of the two widths with truncating integer division. For
        // example, widthMax 10 with local 1080 and source 720 gives 15.
        this.widthMin = this.widthMin * screenWidth / this.sourceScreenWidth;
        this.widthMax = this.widthMax * screenWidth / this.sourceScreenWidth;

        int step = 5;
        int x, y;
        byte[] buf = null;

        int sz = points.length;

        for (int i = 0; i + step <= sz; i += step) {
            buf = points;
            x = ((buf[i+0] & 0xFF) << 8) | (buf[i+1] & 0xFF);
            x = (short)x;

            buf = points;
            y = ((buf[i+2] & 0xFF) << 8) | (buf[i+3] & 0xFF);
            y = (short)y;

            // Stored X is mirrored across the local width and becomes the new Y. With source 720
            // and local 1080, x=180 becomes (int)(1080*0.75)=810.
            x = (int)(screenWidth * (1 - x * 1.0f / this.sourceScreenWidth));

            // Stored Y becomes the new X. With the same widths, y=400 becomes 600.
            y = y * screenWidth / this.sourceScreenWidth;

            //put back
            buf = points;
            // The converted Y value is written into the X slot and the converted X value into the
            // Y slot. Only the low 16 bits are kept, and the flag byte is left as it was.
            points[i+0] = (byte)((y & 0xFF00) >> 8);
            points[i+1] = (byte)(y & 0xFF);
            points[i+2] = (byte)((x & 0xFF00) >> 8);
            points[i+3] = (byte)(x & 0xFF);
        }

        this.scaled = true;
    }

    public synchronized void buildPath(Path path) {
        // The path is reset, so any earlier contents are discarded before redrawing.
        path.rewind();

        int step = 5;
        boolean singlePoint = isSinglePoint();
        int x, y;
        float last_x = 0;
        float last_y = 0;
        byte[] buf = null;

        // The loop runs only over starts where a full five-byte point fits. For 15 bytes, sz is 11
        // and i takes the values 0, 5 and 10.
        int sz = points.length + 1 - step;

        for (int i = 0; i < sz; i += step) {
            buf = points;
            x = ((buf[i+0] & 0xFF) << 8) | (buf[i+1] & 0xFF);
            x = (short)x;

            buf = points;
            y = ((buf[i+2] & 0xFF) << 8) | (buf[i+3] & 0xFF);
            y = (short)y;

            // This conversion matches scalePoints for coordinates but leaves widthMin and widthMax
            // alone. Because scaled is set at the end, a later scalePoints call will not scale the
            // widths.
            if (!scaled && !noScale) {
                // rotate into local coordinates: the stored Y becomes X, the mirrored X becomes Y
                int rotatedY = (int)(screenWidth * (1 - x * 1.0f / this.sourceScreenWidth));

                x = y * screenWidth / this.sourceScreenWidth;
                y = rotatedY;

                //put back
                buf = points;
                points[i+0] = (byte)((x & 0xFF00) >> 8);
                points[i+1] = (byte)(x & 0xFF);
                points[i+2] = (byte)((y & 0xFF00) >> 8);
                points[i+3] = (byte)(y & 0xFF);
            }

            byte flag = points[i + 4];

            // The first point starts the path. A lone point gets a 0.01 segment so there is
            // something to draw.
            if (i == 0) {
                path.moveTo(x, y);
                if (singlePoint) {
                    path.lineTo(x + 0.01f, y + 0.01f);
                }
            } else {
                // Only the final point passes this test. For 15 bytes, sz minus step is 6, so i=10
                // draws a straight line to the last point.
                if (i >= (sz - step)) {
                    path.lineTo(x, y);
                } else {
                    // Each middle point uses the previous point as the control and ends at the
                    // midpoint of the two points, which smooths the curve.
                    path.quadTo(last_x, last_y, (last_x + x) / 2, (last_y + y) / 2);
                }
            }

            last_x = x;
            last_y = y;
        }

        this.scaled = true;
    }

    /*
     * the points array has the following layout: [X][X][Y][Y][FLAG]
     * 5 bytes per point, X and Y are in big endian order
     *
     */
    public static synchronized int writePoint(final byte[] points,
            final int curPointCount, final int x, final int y, byte flag) {
        int idx = curPointCount * 5;
        // If the array is full, the count is returned unchanged so the caller can detect overflow.
        // For example, count 3 needs at least 20 bytes.
        if (idx + 5 > points.length)
            return curPointCount;

        // Only the low 16 bits of x and y are stored.
        points[idx+0] = (byte)((x & 0xFF00) >> 8);
        points[idx+1] = (byte)(x & 0xFF);
        points[idx+2] = (byte)((y & 0xFF00) >> 8);
        points[idx+3] = (byte)(y & 0xFF);
        points[idx+4] = flag;

        return curPointCount + 1;
    }

    public synchronized void setData(byte[] points, int ofs, int len) {
        // The path field is cleared along with the old points it was built from.
        this.path = null;
        this.points = new byte[len];
        System.arraycopy(points, ofs, this.points, 0, len);
    }

    /*
     * This is the exported format of stroke:
     *
     * 1. DRAW_STROKE
     *   json header + point data block
     * 2. other DRAW_XXX command
     *   json header only
     */
    public String toJson() {
        JSONObject obj = new JSONObject();

        try {
            // fromJson accepts only version 1, so this value must change in both methods together.
            obj.put("ver", 1);

            obj.put("action", this.action);

            obj.put("time", this.time);

            if (this.action == 1) {
                obj.put("color", this.color);
                obj.put("pattern", this.pattern);
                obj.put("widthMin", this.widthMin);
                obj.put("widthMax", this.widthMax);
                // Action 1 exports the local static defaultDpi and screenWidth. The receiver's
                // fromJson stores screenWidth as its sourceScreenWidth.
                obj.put("dpi", this.defaultDpi);
                obj.put("screenWidth", this.screenWidth);
            }

            if (this.action == 5) {
                obj.put("name", this.name);
            }
            if (this.action == 6) {
                obj.put("url", this.url);
                // Action 6 exports this stroke's own dpi, unlike action 1.
                obj.put("dpi", this.dpi);
                obj.put("screenWidth", this.screenWidth);
            }

            if (this.action == 2) {
                obj.put("strokeTime", this.strokeTime);
            }

            if (this.action == 0) {
                obj.put("ignoreResetFlag", this.ignoreResetFlag);
            }
        } catch (final Throwable t) {
            t.printStackTrace();
        }

        String str = obj.toString();
        FileLogger.info("Stroke: " + str);
        return str;
    }


    /*
     * Returns a copy of the point data with X and Y swapped and the new X mirrored.
     */
    private byte[] flipVertical(byte[] points) {
        // The stroke's own points are cloned and left unchanged. The loop expects a length that is
        // a multiple of 5, which fromJson checks for action 1.
        byte[] addPoints = points.clone();
        int x, y;
        int step = 5;
        for (int i = 0; i < addPoints.length; i += step) {
            x = ((addPoints[i+0] & 0xFF) << 8) | (addPoints[i+1] & 0xFF);
            x = (short)x;
            y = ((addPoints[i+2] & 0xFF) << 8) | (addPoints[i+3] & 0xFF);
            y = (short)y;
            //put back
            y = screenWidth - y;
            addPoints[i+0] = (byte)((y & 0xFF00) >> 8);
            addPoints[i+1] = (byte)(y & 0xFF);
            addPoints[i+2] = (byte)((x & 0xFF00) >> 8);
            addPoints[i+3] = (byte)(x & 0xFF);
        }
        return addPoints;
    }

    public byte[] getFlippedData() {
        // Only action 1 has points; every other action returns null.
        if (action == 1) {
            return flipVertical(points);
        } else {
            return null;
        }
    }


    public static Stroke fromJson(final JSONObject obj, final byte[] points) {
        int ver = obj.optInt("ver", -1);
        if (ver != 1) {
            FileLogger.info("bad version: " + obj);
            return null;
        }

        Stroke stroke = new Stroke();

        try {
            // getInt throws when a key is missing, and the catch below then rejects the whole
            // stroke. dpi is optional and defaults to 0.
            stroke.action = obj.getInt("action");
            stroke.time = obj.getLong("time");

            if (stroke.action == 1) {
                stroke.color = obj.getInt("color");
                stroke.pattern = obj.getInt("pattern");
                stroke.widthMin = obj.getInt("widthMin");
                stroke.widthMax = obj.getInt("widthMax");
                stroke.dpi = obj.optInt("dpi");
                stroke.sourceScreenWidth = obj.getInt("screenWidth");
            }
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }

        if (stroke.action == 1) {
            // A positive sourceScreenWidth is required because it is the divisor in scaling. The
            // points must be whole five-byte points.
            if (stroke.sourceScreenWidth <= 0 || (points != null && points.length % 5 != 0)) {
                FileLogger.info("bad stroke data: " + obj);
                return null;
            }
        }

        if (stroke.action == 1)
            stroke.points = points == null ? null : points.clone();
        else
            stroke.points = null;

        if (stroke.action == 5) {
            stroke.name = obj.optString("name", null);
        } else {
            stroke.name = null;
        }

        try {
            // For action 6, a missing key is only logged; the stroke is still returned with the
            // fields read before the error.
            if (stroke.action == 6) {
                stroke.url = obj.getString("url");
                stroke.dpi = obj.optInt("dpi", -3);
                stroke.sourceScreenWidth = obj.getInt("screenWidth");
            }
        } catch (final JSONException e) {
            FileLogger.errorWithThrowable("bad json: " + obj, e);
        }

        if (stroke.action == 2) {
            stroke.strokeTime = obj.optLong("strokeTime", -1);
        } else
            stroke.strokeTime = -1;

        if (stroke.action == 0) {
            stroke.ignoreResetFlag = obj.optBoolean("ignoreResetFlag", false);
        }
        return stroke;
    }

    public byte[] toBytes(){
        ByteArrayOutputStream buf = null;
        DataOutputStream dos = null;
        try {
            buf = new ByteArrayOutputStream();
            dos = new DataOutputStream(buf);

            // The record header is 18 bytes: short version, short pattern, int color, short
            // widthMin, short local screen height, int time and short byte length. The point bytes
            // follow.
            dos.writeShort(1);   //version
            dos.writeShort((short) pattern);
            dos.writeInt(color);
            // Only widthMin is sent; unpackStrokes sets widthMax equal to it.
            dos.writeShort((short) widthMin);
            dos.writeShort((short) ScreenUtils.getScreenHeight());

            // Only the low 32 bits of time are kept.
            int _time = (int)time;

            dos.writeInt(_time);
            int rawCount = getRawPointCount();
            int len = rawCount * 5;

            // A length above 32767 wraps negative as a short, and unpackStrokes rejects d < 0.
            dos.writeShort((short) len);
            for (int i = 0, total = points.length; i < total; i += 5) {
                dos.writeByte(points[i + 0]);
                dos.writeByte(points[i + 1]);
                dos.writeByte(points[i + 2]);
                dos.writeByte(points[i + 3]);
                dos.writeByte(points[i + 4]);
            }
            dos.flush();
            return buf.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                buf.close();
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static byte[] packStrokes(final CircularDeque<Stroke> strokes) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(0);
        int sz = strokes.size();
        // Only the newest 1000 strokes are considered; with 1500 strokes, packing starts at index
        // 500.
        int startIdx = sz > 1000 ? (sz - 1000) : 0;
        int totalLen = 0;
        for (int i = startIdx; i < sz; i++) {
            Stroke s = strokes.get(i);
            byte[] data = s.toBytes();
            if (data != null) {
                totalLen += data.length;
                // Packing stops at the first stroke that would push the total over 81920 bytes.
                // That stroke and all later ones are dropped.
                if (totalLen > 80 * 1024) {
                    break;
                }
                buf.write(data, 0, data.length);
            }
        }
        return buf.toByteArray();
    }

    public static CircularDeque<Stroke> unpackStrokes(byte[] data) {
        CircularDeque<Stroke> strokes = new CircularDeque<>();
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            int usedLength = 0;
            // Records are read until the counted bytes reach the input length. A truncated record
            // makes a read throw, and the strokes parsed so far are still returned.
            while(usedLength < data.length) {
                Stroke stroke = new Stroke();

                // The first short is the version written by toBytes; the check below accepts 1 to
                // 100.
                short l = dis.readShort();
                usedLength = usedLength + 2;

                stroke.pattern = dis.readShort();

                stroke.color = dis.readInt();
                stroke.widthMin = dis.readShort();
                // This field holds the sender's screen height from toBytes.
                stroke.dpi = dis.readShort();
                // Float division means a zero dpi gives infinity rather than an exception, and the
                // dpi <= 0 check rejects that record.
                float rate = ScreenUtils.getScreenHeight() * 1.0f / stroke.dpi;
                float scaledWidth = stroke.widthMin * rate;
                // Width is rescaled by local height over sender height. For example, 6 sent from
                // height 1920 and read at 1080 gives 3.375, truncated to 3.
                stroke.widthMin = (int) scaledWidth;
                stroke.widthMax = stroke.widthMin;
                int _time = dis.readInt();
                stroke.time = _time;
                short d = dis.readShort();
                usedLength = usedLength + 4 +2 + 2 + 4 + 2;
                // The first invalid record stops parsing entirely, and earlier strokes are kept.
                // The zero test is on the float value before truncation.
                if (d < 0 || d > data.length || d % 5 != 0 || stroke.dpi <= 0 || l == 0 || l > 100 || scaledWidth > 640 || scaledWidth == 0){
                    FileLogger.info("Parse doodle data error!");
                    break;
                }

                stroke.points = new byte[d];
                for (int i = 0; i < d; i += 5) {
                    stroke.points[i + 0] = dis.readByte();
                    stroke.points[i + 1] = dis.readByte();
                    stroke.points[i + 2] = dis.readByte();
                    stroke.points[i + 3] = dis.readByte();
                    stroke.points[i + 4] = dis.readByte();
                }
                usedLength += stroke.points.length;              //one point is 5 bytes, 2 bytes for X, 2 bytes for Y, and 1 byte flag
                // The sender's height becomes the scaling divisor. action stays -1, so scalePoints
                // skips these strokes while buildPath still converts them.
                stroke.sourceScreenWidth = stroke.dpi;
                strokes.add(stroke);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bais != null) {
                CursorUtils.closeQuietly(bais);
            }
            if (dis != null) {
                CursorUtils.closeQuietly(dis);
            }
        }
        return strokes;
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        String name = in.readUTF();
        // The class name is checked before anything else is read, so a stream written for another
        // type fails early.
        if (!getClass().getName().equals(name)) {
            throw new ClassNotFoundException("expect: " + getClass().getName()
                    + ", got: " + name);
        }

        int version = in.readInt();
        if (version == 1) {
            // Reads must follow the exact order used by writeExternal. A null name comes back as
            // an empty string, and points is never null after reading.
            this.action = in.readInt();
            this.noScale = in.readBoolean();
            this.time = in.readLong();
            this.color = in.readInt();
            this.pattern = in.readInt();
            this.widthMin = in.readInt();
            this.widthMax = in.readInt();
            this.name = in.readUTF();
            this.scaled = in.readBoolean();
            int sz = in.readInt();
            this.points = new byte[sz];
            if (sz > 0) {
                in.readFully(this.points, 0, sz);
            }

            this.dpi = in.readInt();
            this.url = in.readUTF();
            this.sourceScreenWidth = in.readInt();
        } else {
            // Unknown versions throw a RuntimeException, not an IOException.
            throw new RuntimeException("bad version " + version + " code from stream");
        }

    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1);        // version
        out.writeInt(this.action);
        out.writeBoolean(this.noScale);
        out.writeLong(this.time);
        out.writeInt(this.color);
        out.writeInt(this.pattern);
        out.writeInt(this.widthMin);
        out.writeInt(this.widthMax);
        // A null name is written as "", because writeUTF needs a string.
        out.writeUTF(this.name != null ? this.name : "");
        out.writeBoolean(this.scaled);
        int sz = (this.points != null) ? this.points.length : 0;
        out.writeInt(sz);
        if (sz > 0) {
            out.write(this.points, 0, sz);
        }
        out.writeInt(this.dpi);
        out.writeUTF(this.url);
        out.writeInt(this.sourceScreenWidth);
    }

    public boolean hasPoints() {
        // Only action 1 requires points; every other action counts as having them.
        if (this.action == 1)
            return !(points == null || points.length == 0);
        return true;
    }
}
