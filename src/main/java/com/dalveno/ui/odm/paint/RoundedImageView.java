package com.dalveno.ui.odm.paint;

public class RoundedImageView {
}
