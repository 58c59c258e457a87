/*
 * Maps a numeric panel type, 1 to 4, to a storage key in one of two families, sdf_ or ds_. Any
 * other type yields null.
 */
package ai.evroza.videochat;

public class PanelKeyProvider {

	// type: 1 store, 2 full sticker, 3 sticker preview, 4 panel
	public static String getSdfKey(int type) {
		if (type == 1) {
			return "sdf_store";
		} else if (type == 2) {
			return "sdf_sticker_full";
		} else if (type == 3) {
			return "sdf_sticker_preview";
		} else if (type == 4) {
			return "sdf_panel";
		}
		return null;
	}
	
	/**
	 * Uses the same numbering as getSdfKey. For example, 3 gives ds_sticker_preview and 0 gives
	 * null.
	 */
	public static String getDsKey(int type) {
		if (type == 1) {
			return "ds_store";
		} else if (type == 2) {
			return "ds_sticker_full";
		}  else if (type == 3) {
			return "ds_sticker_preview";
		} else if (type == 4) {
			return "ds_panel";
		}
		return null;
	}
}
