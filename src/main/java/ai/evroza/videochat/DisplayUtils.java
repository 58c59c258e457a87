package ai.evroza.videochat;

/**
 * ScreenUtils under the name some callers use.
 */
public class DisplayUtils extends ScreenUtils {

    public static float spToPx(float sp) {
        return sp * AppContext.getContext().getResources().getDisplayMetrics().scaledDensity;
    }
}
