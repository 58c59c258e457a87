package com.dalveno.camera;

/**
 * The camera opened from the square picture preview: the full-screen camera, whose picture the
 * preview then shows cropped to a square.
 */
public class SquareCameraActivity extends FullScreenCameraActivity {
}
