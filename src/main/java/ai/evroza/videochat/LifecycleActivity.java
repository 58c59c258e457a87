/*
 * Activity that is its own LifecycleOwner: getLifecycle returns a per-instance LifecycleRegistry,
 * and the ReportFragment injected in onCreate feeds lifecycle events into it. Before state is
 * saved, the registry is marked CREATED, so observers see the activity as no longer started from
 * that point.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ReportFragment;
import android.os.Bundle;
import android.support.v4.util.SimpleArrayMap;

/**
 * 增加了生命周期监听的 Activity，通过 <b>getLifecycle()</b> 来获取生命周期对象。
 */
public class LifecycleActivity extends Activity implements LifecycleOwner {
    private LifecycleRegistry lifecycleRegistry;
    private SimpleArrayMap<Class<? extends Object>, Object> tagStore;

    public LifecycleActivity() {
        this.tagStore = new SimpleArrayMap<>();
        this.lifecycleRegistry = new LifecycleRegistry(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReportFragment.injectIfNeededIn(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        this.lifecycleRegistry.markState(Lifecycle.State.CREATED);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Lifecycle getLifecycle() {
        return this.lifecycleRegistry;
    }

}
