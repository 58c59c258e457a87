/*
 * Plays queued sequences of drawables as bursts of EmoticonDrop objects. Each Task expands to
 * repeatCount slots per drawable, and a main-thread Handler spawns dropCount drops for one slot
 * every 500 ms, then polls for the next Task. addTaskWithDelay enqueues after a delay and starts
 * the Handler only if it is idle. cancelAll clears the queue, pending messages and child views,
 * and sets the cancelled flag that makes the Handler ignore messages until a new task is queued.
 * Detaching nulls the handler and queue, so every later use returns early.
 */
package com.dalveno.cmp;

import ai.evroza.videochat.AttributeResources;
import ai.evroza.videochat.EmoticonDrop;
import ai.evroza.videochat.FileLogger;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.LinkedList;
import java.util.Queue;

/**
 * ViewGroup that manages the display of EmoticonDrop
 */
public class EmoRainLayout extends FrameLayout {


    /**
     * Nulled on detach, so every user copies it to a local and checks for null.
     */
    private Queue<Task> taskQueue = new LinkedList<>();
    Handler handler = new Handler(Looper.getMainLooper()) {

        // One-based slot counter within currentTask; it runs from 1 up to totalFrames.
        int frameIndex = 1;
        Drawable[] frames;
        int totalFrames;
        Task currentTask;

        private void reset() {
            currentTask = null;
            frameIndex = 0;
            totalFrames = 0;
            frames = null;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops every message after cancelAll until addTaskWithDelay queues a new task.
            if (cancelled)
                return;
            switch (msg.what) {
                case MSG_PLAY: {
                    // With no current task, a play message turns into a poll for the next one.
                    if (currentTask == null) {
                        Handler handled = handler;
                        if (handled != null) {
                            handled.sendEmptyMessage(MSG_POLL);
                        }
                    } else {
                        // 		play current task
                        if (frames != null && frames.length != 0) {
                            if (currentTask != null && frameIndex <= totalFrames) {
                                // Maps a slot to its drawable so that each drawable covers
                                // repeatCount consecutive slots; with repeatCount 5, slots 1 to 5
                                // use index 0 and slots 6 to 10 use index 1.
                                int index = frameIndex % repeatCount == 0 ? (frameIndex / repeatCount - 1)
                                        : (frameIndex / repeatCount);
                                Drawable res = frames[index];
                                spawnDrops(res);

                                Handler handled = handler;
                                if (handled != null) {
                                    // Consecutive slots of the same task are spaced 500 ms apart.
                                    handled.sendEmptyMessageDelayed(MSG_PLAY, 500);
                                }
                                frameIndex++;
                            } else if (frameIndex > totalFrames) {
                                reset();
                                Handler handled = handler;
                                if (handled != null) {
                                    handled.sendEmptyMessage(MSG_PLAY);
                                }
                            }
                        }
                    }
                    break;
                }
                case MSG_POLL: {
                    Queue<Task> queue = taskQueue;
                    if (queue == null) {
                        return;
                    }
                    // An empty queue sends nothing further, so the Handler stays idle until a task
                    // is added.
                    currentTask = queue.poll();
                    if (currentTask != null) { // initialise play params
                        frameIndex = 1;
                        totalFrames = currentTask.getFrameCount();
                        frames = currentTask.getFrames();

                        Handler handled = handler;
                        if (handled != null) {
                            handled.sendEmptyMessage(MSG_PLAY);
                        }
                    }
                    break;
                }
            }
        }
    };

    private static final int MSG_PLAY = 1;
    private static final int MSG_POLL = 2;
    // number of drops spawned for each frame
    private int dropCount;
    // how many times each drawable resource should repeat or cycle
    private int repeatCount;
    private boolean mirrored;

    private boolean cancelled;

    public EmoRainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttributeResources.Styleable.EmoRainLayout);
        // Defaults: 5 drops per slot, 5 repeats per drawable, not mirrored.
        dropCount = typedArray.getInteger(1, 5);
        repeatCount = typedArray.getInteger(2, 5);
        mirrored = typedArray.getBoolean(0, false);
        typedArray.recycle();
    }

    public EmoRainLayout(Context context) {
        this(context, null);
    }

    private void spawnDrops(Drawable res) {
        for (int i = 0; i < dropCount; ++i) {
            // Each drop is given this layout; no reference to it is kept here.
            new EmoticonDrop(getContext(), this, res, mirrored);
        }
    }

    /**
     * adds a set of drawables by order of invocation to the task queue
     * setting cancelPlaying to true will immediately attempt to remove all tasks from the queue
     * and will allow the new task to play in place of all tasks in the pending queue
     *
     * @param drawables the frames of the task
     * @param cancelPlaying whether pending tasks are cancelled first
     */
    public void addTask(boolean cancelPlaying, final Drawable... drawables) {
        // Queues the task after the default 500 ms delay.
        addTaskWithDelay(cancelPlaying, 500, drawables);
    }

    public void addTaskWithDelay(final boolean cancelPlaying, int delay, final Drawable... drawables) {
        // Null or empty input queues nothing and does not cancel anything.
        if (drawables == null || drawables.length == 0) {
            return;
        }
        FileLogger.info("addTask::cancelPlaying:" + cancelPlaying + "||size:" + drawables.length);
        if (cancelPlaying) {
            // Cancelling happens at once, before the delay, and the new task is queued only when
            // the delay ends.
            cancelAll();
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                Queue<Task> queue = taskQueue;
                if (queue == null) {
                    return;
                }
                queue.add(new Task(drawables));
                // Clearing the flag here lets the Handler process messages again.
                cancelled = false;

                Handler handled = handler;
                if (handled != null && !handled.hasMessages(MSG_PLAY) && !handled.hasMessages(MSG_POLL)) {
                    // The Handler is kicked only when it is idle; after a cancel, a poll replaces
                    // the old currentTask, whereas a play message would continue that task's
                    // remaining slots.
                    handled.sendEmptyMessage(cancelPlaying ? MSG_POLL : MSG_PLAY);
                }
            }
        }, delay);
    }

    public void cancelAll() {
        cancelled = true;
        Queue<Task> queue = taskQueue;
        if (queue != null && !queue.isEmpty()) {
            queue.clear();
        }
        if (handler != null) {
            // Removes pending play and poll messages, including the delayed next slot.
            handler.removeCallbacksAndMessages(null);
        }
        removeAllViews();
    }

    public boolean hasRoom() {
        Queue<Task> queue = taskQueue;
        // True while at most 5 tasks are waiting; always false after detach.
        return queue != null && queue.size() <= 5;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearAnimation();
        destroyDrawingCache();
        cancelAll();
        // With these nulled, pending runnables and any later add, poll or room check return early.
        handler = null;
        taskQueue = null;
    }

    class Task {

        private Drawable[] frames;
        private int frameCount;

        public Task(Drawable... frames) {
            this.frames = frames;
            // Example: 3 drawables with repeatCount 5 give 15 slots, which take about 7.5 s at 500
            // ms each.
            frameCount = EmoRainLayout.this.repeatCount * this.frames.length;
        }

        public Drawable[] getFrames() {
            return frames;
        }

        public int getFrameCount() {
            return frameCount;
        }
    }
}
