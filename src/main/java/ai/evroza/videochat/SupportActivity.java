package ai.evroza.videochat;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the app's activities on the support library: fragments through
 * getSupportFragmentManager and the app-compat action bar.
 */
public abstract class SupportActivity extends AppCompatActivity {
}
