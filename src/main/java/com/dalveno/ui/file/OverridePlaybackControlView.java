package com.dalveno.ui.file;

public class OverridePlaybackControlView {
}
