/*
 * Empty activity subclass that adds nothing to the behavior it inherits from FragmentHostActivity.
 */
package com.dalveno.webview;

import ai.evroza.videochat.FragmentHostActivity;

public class AppProcessWebViewActivity extends FragmentHostActivity{
}
