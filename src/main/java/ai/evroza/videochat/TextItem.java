package ai.evroza.videochat;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A text overlay of a doodle. Position and size are fractions of the screen width, so the text
 * lands in the same place on any screen; sizeRatio is the text size in the same unit. A doodle
 * message carries its overlays as a JSON array in its extra field.
 */
public class TextItem {

    public static float minScale = 0.5f;
    public static float maxScale = 4.0f;
    /** Background of a text with the background switch on. */
    public static final int DEFAULT_BACKGROUND = 0x23000000;

    public String text = "";
    public int color = 0xff000000;
    public int backgroundColor;
    public float centerX;
    public float centerY;
    public float widthRatio;
    public float heightRatio;
    public float sizeRatio;
    public float textSize;
    public float scale = 1.0f;

    public static TextItem fromEditText(EditText editor) {
        final Drawable bg = editor.getBackground();
        final boolean withBackground = bg instanceof ColorDrawable && ((ColorDrawable) bg).getColor() != 0;
        return fromEditText(editor, withBackground);
    }

    public static TextItem fromEditText(EditText editor, boolean withBackground) {
        final float screenWidth = Math.max(1, ScreenUtils.getScreenWidth());
        final TextItem item = new TextItem();
        item.text = editor.getText() == null ? "" : editor.getText().toString();
        item.color = editor.getCurrentTextColor();
        item.backgroundColor = withBackground ? DEFAULT_BACKGROUND : 0;
        item.widthRatio = editor.getWidth() / screenWidth;
        item.heightRatio = editor.getHeight() / screenWidth;
        item.centerX = (editor.getX() + editor.getWidth() / 2.0f) / screenWidth;
        item.centerY = (editor.getY() + editor.getHeight() / 2.0f) / screenWidth;
        item.sizeRatio = editor.getTextSize() / screenWidth;
        item.textSize = editor.getTextSize() / ScreenUtils.getDensity();
        return item;
    }

    JSONObject toJson() throws JSONException {
        final JSONObject obj = new JSONObject();
        obj.put("text", text);
        obj.put("color", color);
        obj.put("bg", backgroundColor);
        obj.put("cx", (double) centerX);
        obj.put("cy", (double) centerY);
        obj.put("w", (double) widthRatio);
        obj.put("h", (double) heightRatio);
        obj.put("rsize", (double) sizeRatio);
        obj.put("size", (double) textSize);
        obj.put("scale", (double) scale);
        return obj;
    }

    void readFrom(JSONObject obj) {
        text = obj.optString("text", "");
        color = obj.optInt("color", 0xff000000);
        backgroundColor = obj.optInt("bg", 0);
        centerX = (float) obj.optDouble("cx", 0.5);
        centerY = (float) obj.optDouble("cy", 0.5);
        widthRatio = (float) obj.optDouble("w", 0);
        heightRatio = (float) obj.optDouble("h", 0);
        sizeRatio = (float) obj.optDouble("rsize", 0);
        textSize = (float) obj.optDouble("size", 0);
        scale = (float) obj.optDouble("scale", 1.0);
    }

    /**
     * This overlay as a one-element JSON array, the form parseArray reads.
     */
    public String serialize() {
        final JSONArray array = new JSONArray();
        try {
            array.put(toJson());
        } catch (JSONException e) {
            FileLogger.infoWithThrowable("unable to write text item", e);
        }
        return array.toString();
    }

    /**
     * Null when the text is not such an array.
     */
    public static TextItem[] parseArray(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            final JSONArray array = new JSONArray(json);
            final TextItem[] items = new TextItem[array.length()];
            for (int i = 0; i < items.length; i++) {
                items[i] = new TextItem();
                items[i].readFrom(array.getJSONObject(i));
            }
            return items;
        } catch (JSONException e) {
            return null;
        }
    }
}
