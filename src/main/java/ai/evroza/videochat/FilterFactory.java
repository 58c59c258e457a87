package ai.evroza.videochat;

/**
 * The colour matrices (column-major, applied to RGBA) of the recorder's filters.
 */
public class FilterFactory {

    public static GlFilter create(FilterType type) {
        switch (type == null ? FilterType.NONE : type) {
            case ROMANCE:
                return new GlFilter(new float[] {
                        1.1f, 0.0f, 0.0f, 0.0f,
                        0.1f, 0.9f, 0.0f, 0.0f,
                        0.1f, 0.0f, 0.9f, 0.0f,
                        0.0f, 0.0f, 0.0f, 1.0f});
            case INKWELL:
                return new GlFilter(new float[] {
                        0.3f, 0.3f, 0.3f, 0.0f,
                        0.59f, 0.59f, 0.59f, 0.0f,
                        0.11f, 0.11f, 0.11f, 0.0f,
                        0.0f, 0.0f, 0.0f, 1.0f});
            case EMERALD:
                return new GlFilter(new float[] {
                        0.8f, 0.0f, 0.0f, 0.0f,
                        0.1f, 1.1f, 0.1f, 0.0f,
                        0.0f, 0.0f, 0.9f, 0.0f,
                        0.0f, 0.0f, 0.0f, 1.0f});
            default:
                return new GlFilter(new float[] {
                        1.0f, 0.0f, 0.0f, 0.0f,
                        0.0f, 1.0f, 0.0f, 0.0f,
                        0.0f, 0.0f, 1.0f, 0.0f,
                        0.0f, 0.0f, 0.0f, 1.0f});
        }
    }
}
