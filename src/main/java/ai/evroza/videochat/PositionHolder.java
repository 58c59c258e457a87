package ai.evroza.videochat;

/**
 * Mutable box for a row position. The field is public and can be reassigned.
 */
public class PositionHolder {
    public int position;

    public PositionHolder(int position) {
        this.position = position;
    }
}
