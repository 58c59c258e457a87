/*
 * Base for the packet types with JSON bodies. It holds the numeric type that each subclass passes
 * in, and putField adds a value to a JSONObject according to the value's runtime type.
 */
package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TypedPacket
{
    public final int type;

    protected TypedPacket(int type)
    {
        this.type = type;
    }

    /**
     * Does nothing when the object, the key or the value is null. Strings, booleans, numbers,
     * characters, byte arrays and nested JSON objects are put under the key. Any other type throws
     * a RuntimeException that names its class.
     */
    protected static void putField(JSONObject obj, String field, Object value) throws JSONException
    {
        if (obj == null || field == null || value == null)
        {
            return;
        }

        if (value instanceof String)
        {
            obj.put(field, (String)value);
        }
        else if (value instanceof Boolean)
        {
            obj.put(field, (Boolean)value);
        }
        else if (value instanceof Number)
        {
            obj.put(field, (Number)value);
        }
        else if (value instanceof Character)
        {
            obj.put(field, (Character)value);
        }
        else if (value instanceof byte[])
        {
            obj.put(field, (byte[])value);
        }
        else if (value instanceof Long)
        {
            obj.put(field, (Short)value);
        }
        else if (value instanceof JSONObject)
        {
            obj.put(field, (JSONObject)value);
        }
        else
        {
            throw new RuntimeException("object type is not supported: " + value.getClass() + ", obj=" + value);
        }
    }
}
