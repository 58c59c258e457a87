/*
 * Collects an ordered list of Intents that forms a back stack and launches it as a fresh task,
 * with the first Intent at the root. Callers fill the list with addIntent, addParentChain or
 * addFromActivity, then call startActivities, which needs at least one Intent.
 */
package ai.evroza.videochat;

import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public final class TaskStackBuilder implements Iterable<Intent> {

    private static BaseImpl IMPL;

    private final ArrayList<Intent> intents = new ArrayList<Intent>();
    private final Context context;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            IMPL = new Api16Impl();
        } else {
            IMPL = new BaseImpl();
        }
    }

    private TaskStackBuilder(Context context) {
        this.context = context;
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(context);
    }

    public TaskStackBuilder addIntent(Intent nextIntent) {
        intents.add(nextIntent);
        return this;
    }

    /**
     * The activity's own ParentIntentProvider result is used first, and the manifest parent
     * metadata otherwise. The parent's ancestors are added before the parent itself. For example,
     * activity D whose parent is C, with C's parent B and B's parent A, appends [A, B, C]. If
     * there is no parent, nothing is added.
     */
    public TaskStackBuilder addFromActivity(Activity sourceActivity) {
        Intent parent = null;

        if (sourceActivity instanceof ParentIntentProvider) {
            parent = ((ParentIntentProvider) sourceActivity).getParentIntent();
        }

        // fallback
        if (parent == null) {
            parent = NavUtils.getParentActivityIntent(sourceActivity);
        }

        if (parent != null) {
            ComponentName target = parent.getComponent();
            if (target == null) {
                // An implicit parent Intent is resolved to a concrete component so that its own
                // parents can be looked up.
                target = parent.resolveActivity(context.getPackageManager());
            }
            addParentChain(target);
            addIntent(parent);
        }

        return this;
    }

    /**
     * Every ancestor is inserted at the same index, which pushes the one inserted before it
     * further back. Walking from C gives B and then A, which end up as [A, B] from insertAt on,
     * root first. An unknown component raises an IllegalArgumentException wrapping the
     * NameNotFoundException.
     */
    public TaskStackBuilder addParentChain(ComponentName sourceActivityName) {
        final int insertAt = intents.size();
        try {
            Intent parent = NavUtils.getParentActivityIntent(context, sourceActivityName);
            while (parent != null) {
                intents.add(insertAt, parent);
                parent = NavUtils.getParentActivityIntent(context, parent.getComponent());
            }
            return this;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    @Deprecated
    public Iterator<Intent> iterator() {
        return intents.iterator();
    }

    public void startActivities() {
        startActivities(null);
    }

    public void startActivities(Bundle options) {
        if (intents.isEmpty()) {
            throw new IllegalStateException(
                    "No intents added to TaskStackBuilder; cannot startActivities");
        }

        // The first Intent is copied before the flags are added, so the stored list is unchanged.
        // NEW_TASK together with CLEAR_TASK makes it the root of a new, emptied task.
        final Intent[] intentsArray = intents.toArray(new Intent[intents.size()]);
        intentsArray[0] = new Intent(intentsArray[0])
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // When ContextCompat cannot start the whole stack, only the top Intent is launched, in a
        // new task.
        if (!ContextCompat.startActivities(context, intentsArray, options)) {
            Intent topIntent = new Intent(intentsArray[intentsArray.length - 1]);
            topIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(topIntent);
        }
    }

    /**
     * Lets an activity supply its parent Intent at run time; addFromActivity checks it before the
     * manifest metadata.
     */
    public interface ParentIntentProvider {

        Intent getParentIntent();
    }

    static class BaseImpl {
    }

    static class Api16Impl extends BaseImpl {
    }

}
