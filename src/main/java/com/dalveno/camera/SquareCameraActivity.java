package com.dalveno.camera;

public class SquareCameraActivity {
}
