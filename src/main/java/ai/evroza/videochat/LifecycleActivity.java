package ai.evroza.videochat;

import android.app.Activity;
import android.os.Bundle;

/**
 * 增加了生命周期监听的 Activity，通过 <b>getLifecycle()</b> 来获取生命周期对象。
 */
public class LifecycleActivity extends Activity implements ActionContext {
    private LifecycleRegistry lifecycleRegistry;
    private ClassMap<Class<? extends Object>, Object> tagStore;

    public LifecycleActivity() {
        this.tagStore = new ClassMap<>();
        this.lifecycleRegistry = new LifecycleRegistry(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs after the superclass has created the activity.
        ComponentInjector.inject(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The registry is moved to CREATED before the superclass saves state.
        this.lifecycleRegistry.a(ActionPlayer.State.CREATED);
        super.onSaveInstanceState(outState);
    }

    @Override
    public ActionPlayer getLifecycle() {
        return this.lifecycleRegistry;
    }

}
