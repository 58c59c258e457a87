package ai.evroza.videochat;

import android.app.Activity;

/**
 * Every method here sets an enter/exit transition pair on an activity. overridePendingTransition
 * must run on the UI thread, so each method runs inline on that thread and otherwise posts to the
 * main thread.
 */
public class PageAnimation {
    
    /**
     * A null activity is logged with a stack trace and ignored rather than thrown, so callers may
     * pass an activity that may already be gone.
     */
    public static void pageStart(final Activity activity){
        if(activity == null) {
            FileLogger.infoWithThrowable("ERROR: pageStart null activity with animation", new Throwable());
            return;
        }

        Runnable animationRunnable = new Runnable() {
            @Override
            public void run() {
                activity.overridePendingTransition(R.anim.an, R.anim.am);
            }
        };

        if (ThreadUtils.isUiThread()) {
            animationRunnable.run();
        } else {
            ThreadDispatcher.postToMain(animationRunnable);
        }
    }

    public static void pageStartUp(final Activity activity){
        if(activity == null) {
            FileLogger.infoWithThrowable("ERROR: pageStartUp null activity with animation", new Throwable());
            return;
        }

        Runnable animationRunnable = new Runnable() {
            @Override
            public void run() {
                activity.overridePendingTransition(R.anim.at, R.anim.au);
            }
        };

        if (ThreadUtils.isUiThread()) {
            animationRunnable.run();
        } else {
            ThreadDispatcher.postToMain(animationRunnable);
        }
    }

    public static void pageStartDown(final Activity activity){
        if(activity == null) {
            FileLogger.infoWithThrowable("ERROR: pageStartDown null activity with animation", new Throwable());
            return;
        }

        Runnable animationRunnable = new Runnable() {
            @Override
            public void run() {
                // A resource id of 0 means no animation for that side, so only the incoming page
                // animates here.
                activity.overridePendingTransition(R.anim.af, 0);
            }
        };

        if (ThreadUtils.isUiThread()) {
            animationRunnable.run();
        } else {
            ThreadDispatcher.postToMain(animationRunnable);
        }
    }

    public static void pageFinish(final Activity activity){
        if(activity == null) {
            FileLogger.infoWithThrowable("ERROR: pageFinish null activity with animation", new Throwable());
            return;
        }

        Runnable animationRunnable = new Runnable() {
            @Override
            public void run() {
                activity.overridePendingTransition(R.anim.al, R.anim.ao);
            }
        };

        if (ThreadUtils.isUiThread()) {
            animationRunnable.run();
        } else {
            ThreadDispatcher.postToMain(animationRunnable);
        }
    }

    /**
     * Uses the same transition pair as pageStart.
     */
    public static void pageFinishSlide(final Activity activity){
        if(activity == null) {
            FileLogger.infoWithThrowable("ERROR: pageFinish null activity with animation", new Throwable());
            return;
        }

        Runnable animationRunnable = new Runnable() {
            @Override
            public void run() {
                activity.overridePendingTransition(R.anim.an, R.anim.am);
            }
        };

        if (ThreadUtils.isUiThread()) {
            animationRunnable.run();
        } else {
            ThreadDispatcher.postToMain(animationRunnable);
        }
    }

    public static void pageFinishDown(final Activity activity){
        if(activity == null) {
            FileLogger.infoWithThrowable("ERROR: pageFinishDown null activity with animation", new Throwable());
            return;
        }

        Runnable animationRunnable = new Runnable() {
            @Override
            public void run() {
                // Only the leaving page animates. The page underneath appears without a
                // transition.
                activity.overridePendingTransition(0, R.anim.aj);
            }
        };

        if (ThreadUtils.isUiThread()) {
            animationRunnable.run();
        } else {
            ThreadDispatcher.postToMain(animationRunnable);
        }
    }

    public static void pageFinishUp(final Activity activity){
        if(activity == null) {
            FileLogger.infoWithThrowable("ERROR: pageFinishUp null activity with animation", new Throwable());
            return;
        }

        Runnable animationRunnable = new Runnable() {
            @Override
            public void run() {
                activity.overridePendingTransition(0, R.anim.ak);
            }
        };

        if (ThreadUtils.isUiThread()) {
            animationRunnable.run();
        } else {
            ThreadDispatcher.postToMain(animationRunnable);
        }
    }

    public static void pageFinishFade(final Activity activity){
        if(activity == null) {
            FileLogger.infoWithThrowable("ERROR: pageFinishFade null activity with animation", new Throwable());
            return;
        }

        Runnable animationRunnable = new Runnable() {
            @Override
            public void run() {
                activity.overridePendingTransition(0, R.anim.ai);
            }
        };

        if (ThreadUtils.isUiThread()) {
            animationRunnable.run();
        } else {
            ThreadDispatcher.postToMain(animationRunnable);
        }
    }

    public static void pageFinishRight(final Activity activity){
        if(activity == null) {
            FileLogger.infoWithThrowable("ERROR: pageFinishFade null activity with animation", new Throwable());
            return;
        }

        Runnable animationRunnable = new Runnable() {
            @Override
            public void run() {
                // Only the incoming page animates, as in pageStartDown and pageFinishSide.
                activity.overridePendingTransition(R.anim.ah, 0);
            }
        };

        if (ThreadUtils.isUiThread()) {
            animationRunnable.run();
        } else {
            ThreadDispatcher.postToMain(animationRunnable);
        }
    }

    public static void pageFinishSide(final Activity activity){
        if(activity == null) {
            FileLogger.infoWithThrowable("ERROR: pageFinishFade null activity with animation", new Throwable());
            return;
        }

        Runnable animationRunnable = new Runnable() {
            @Override
            public void run() {
                activity.overridePendingTransition(R.anim.ap, 0);
            }
        };

        if (ThreadUtils.isUiThread()) {
            animationRunnable.run();
        } else {
            ThreadDispatcher.postToMain(animationRunnable);
        }
    }
}
