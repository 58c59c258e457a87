package ai.evroza.videochat;

/**
 * A doodle's text overlay as the message cell shows it (the TextItem a doodle was sent with).
 */
public class TextInfo {

    public static float maxTextScale = TextItem.maxScale;

    public String text;
    public int textColor;
    public int backgroundColor;
    public float centerX;
    public float centerY;
    public float widthRatio;
    public float heightRatio;
    public float relativeTextSize;
    public float textSize;

    /**
     * Null when nothing can be read; else at least one entry.
     */
    public static TextInfo[] parse(String json) {
        final TextItem[] items = TextItem.parseArray(json);
        if (items == null || items.length == 0) {
            return null;
        }
        final TextInfo[] infos = new TextInfo[items.length];
        for (int i = 0; i < items.length; i++) {
            final TextItem item = items[i];
            final TextInfo info = new TextInfo();
            info.text = item.text;
            info.textColor = item.color;
            info.backgroundColor = item.backgroundColor;
            info.centerX = item.centerX;
            info.centerY = item.centerY;
            info.widthRatio = item.widthRatio;
            info.heightRatio = item.heightRatio;
            info.relativeTextSize = item.sizeRatio * item.scale;
            info.textSize = item.textSize * item.scale;
            infos[i] = info;
        }
        return infos;
    }
}
