package ai.evroza.videochat;

/**
 * Maps touch pressure to the 0..255 pressure byte of a stroke point. Devices report pressure in
 * very different ranges, so the range seen so far is learned, kept in the settings and smoothed
 * over the last points.
 */
public class PressureSmoother {

    private static final String KEY_MIN = "paint.pressure.min";
    private static final String KEY_MAX = "paint.pressure.max";
    private static final float SMOOTHING = 0.6f;

    private final Preferences prefs;
    private float min;
    private float max;
    private float last = -1f;

    public PressureSmoother(Preferences prefs) {
        this.prefs = prefs;
        this.min = prefs != null ? prefs.getFloat(KEY_MIN, 1.0f) : 1.0f;
        this.max = prefs != null ? prefs.getFloat(KEY_MAX, 0.0f) : 0.0f;
    }

    /**
     * The pressure as a fraction of the range seen, from 0 to 1.
     */
    private float normalize(float pressure) {
        if (pressure < min) min = pressure;
        if (pressure > max) max = pressure;
        final float range = max - min;
        final float value = range <= 0.001f ? 0.5f : (pressure - min) / range;
        last = last < 0 ? value : last * SMOOTHING + value * (1 - SMOOTHING);
        return last;
    }

    public byte map(float pressure) {
        return (byte) Math.round(normalize(pressure) * 255);
    }

    public byte normalizePressure(float pressure) {
        return map(pressure);
    }

    public void saveSettings() {
        if (prefs != null) {
            prefs.putFloat(KEY_MIN, min);
            prefs.putFloat(KEY_MAX, max);
        }
    }
}
