package ai.evroza.videochat;

import android.support.v4.app.FragmentActivity;

/**
 * The base of the app's own plain activities: a support FragmentActivity, so pages can host
 * support fragments.
 */
public class AppActivity extends FragmentActivity {
}
