package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push packet whose body is carried as raw JSON text, with includeMeta turned off.
 */
public class AppTransfer extends PushPacket {

	/** Raw json body */
	public String json;

	public AppTransfer() {
		super("AppTransfer");
		includeMeta = false;
	}

	@Override
	protected JSONObject buildBody() {
		// Text that is not valid JSON gives a null body instead of an exception.
		try {
			return new JSONObject(json);
		} catch (JSONException nothingTodo) {
		}
		return null;
	}

	@Override
	protected void readFrom(JSONObject object) throws JSONException {
		super.readFrom(object);
		if (body != null) {
			json = body.toString();
		}
	}

	/**
	 * Returns null if readFrom throws, so callers must check the result.
	 */
	static PushPacket create(String rawText, JSONObject object) {
		AppTransfer trxerfer = new AppTransfer();
		trxerfer.rawText = rawText;
		trxerfer.payload = object;
		try {
			trxerfer.readFrom(object);
			return trxerfer;
		} catch (Exception ignore) {
		}
		return null;
	}

}
