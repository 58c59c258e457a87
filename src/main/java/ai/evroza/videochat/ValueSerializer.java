package ai.evroza.videochat;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ValueSerializer {

	/**
	 * Codes must match writeValue and readValue: 1 byte, 2 short, 3 int, 4 long, 5 String, 6
	 * boolean. null or any other type throws.
	 */
	public static final int typeOf(Object value) {
		if (value instanceof String) return 5;
		if (value instanceof Byte) return 1;
		if (value instanceof Short) return 2;
		if (value instanceof Integer) return 3;
		if (value instanceof Long) return 4;
		if (value instanceof Boolean) return 6;
 		throw new IllegalArgumentException("Error!!!! un-support type == " + value);
	}
	
	/**
	 * obj must be the boxed type named by type, else the cast throws. writeUTF limits strings to
	 * 65535 encoded bytes.
	 */
	public static final void writeValue(ObjectOutput out, Object obj, int type) throws IOException {
		switch(type) {
		case 1:
			byte subValue1 = ((Byte) obj).byteValue();
			out.writeByte(subValue1);
			break;
		case 2:
			short subValue2 = ((Short) obj).shortValue();
			out.writeShort(subValue2);
			break;
		case 3:
			int subValue3 = ((Integer) obj).intValue();
			out.writeInt(subValue3);
			break;
		case 4:
			long subValue4 = ((Long) obj).longValue();
			out.writeLong(subValue4);
			break;
		case 5:
			String subValue5 = (String) obj;
			out.writeUTF(subValue5);
			break;
		case 6:
			boolean subValue6 = ((Boolean) obj).booleanValue();
			out.writeBoolean(subValue6);
			break;
		default:
			throw new IllegalArgumentException("Error!!!! un-support type == " + obj);
		}
	}
	
	/**
	 * The caller must pass the code used when writing; values come back boxed.
	 */
	public static final Object readValue(ObjectInput in, int type) throws IOException {
		switch(type) {
		case 1:
			return in.readByte();
		case 2:
			return in.readShort();
		case 3:
			return in.readInt();
		case 4:
			return in.readLong();
		case 5:
			return in.readUTF();
		case 6:
			return in.readBoolean();
		default:
			throw new IllegalArgumentException("Error!!!! un-support read type == " + type);

		}



	}
}
