/*
 * Maps accelerometer x and y to 0, 90, 180 or 270 using the dominant axis.
 */
package ai.evroza.videochat;

public class OrientationCalculator {


    /**
     * Example: x 5, y 2 gives 270; x 2, y 3 meets no threshold and gives 0.
     */
    public static int computeRotation(float X, float Y) {
        int rotation = 0;
        if (Math.abs(X) > Math.abs(Y)) {
            if (X > 4)
                rotation = 270;
            else if (X < -4)
                rotation = 90;
        } else {
            if (Y > 7)
                rotation = 0;
            else if (Y < -7)
                rotation = 180;
        }
        return rotation;
    }
}
