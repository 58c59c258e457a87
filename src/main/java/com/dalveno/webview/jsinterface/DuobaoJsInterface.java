package com.dalveno.webview.jsinterface;

import android.app.Activity;

import ai.evroza.videochat.DuobaoWebFragment;

/**
 * The object the treasure-draw ("duobao") web page reaches as window.Android. It holds the page's
 * activity and fragment for the calls the page makes.
 */
public class DuobaoJsInterface {
    private final Activity activity;
    private final DuobaoWebFragment fragment;

    public DuobaoJsInterface(Activity activity, DuobaoWebFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }
}
