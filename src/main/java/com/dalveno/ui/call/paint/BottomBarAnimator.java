package com.dalveno.ui.call.paint;

public class BottomBarAnimator {
}
