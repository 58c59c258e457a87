package ai.evroza.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.ui.DalvenoSplashActivity;
import com.dalveno.ui.account.LoginEditView;
import com.dalveno.ui.pager.CommonPagerActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The first screens as a user reaches them by touch from the launcher, on a phone of 360 by 740 dp, drawn
 * with native graphics: sign-up, then the main tabs. Each screen's views, their place and size in dp, and a
 * picture go to target/walk; a control or text that is 0 px, off the screen or not reached by a touch fails.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-port-xhdpi")
public class ScreenWalkTest {
    static JobRun run;
    final List<String> faults = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        run = JobRun.start();
    }

    @AfterClass
    public static void stopServer() {
        run.stop();
    }

    @Before
    public void setUp() {
        run.point();
    }

    @Test
    public void fromTheLauncherByTouch() throws Exception {
        Robolectric.buildActivity(DalvenoSplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        JobRun.idle(30);
        Activity pager = run.startNext(CommonPagerActivity.class);
        waitFor(pager, "LrStartFragment");
        check(pager, "1-start");
        touch(pager, pager.findViewById(R.id.a8_));
        waitFor(pager, "LoginPhoneFragment");
        // the country-code probe the start page began settles before the number is sent
        for (int i = 0; i < 100 && (IdcConfig.getInstance() == null || IdcConfig.getInstance().cc != 1); i++) {
            JobRun.idle(1);
        }
        check(pager, "2-phone");
        ((EditText) ((LoginEditView) pager.findViewById(R.id.a83)).getEditTextView()).setText("2015550199");
        JobRun.idle(5);
        touch(pager, pager.findViewById(R.id.a86));
        for (int i = 0; i < 100 && run.server.smsCode("+12015550199") == null; i++) {
            JobRun.idle(1);
        }
        waitFor(pager, "RegisterVerifyCodeFragment");
        check(pager, "3-code");
        ((EditText) pager.findViewById(R.id.aws)).setText(run.server.smsCode("+12015550199"));
        waitFor(pager, "LoginPageKey");
        check(pager, "4-name");
        ((EditText) pager.findViewById(R.id.aww)).setText("Ann");
        touch(pager, pager.findViewById(R.id.awu));
        Activity main = run.startNext(DalvenoMainActivity.class);
        check(main, "5-chats");
        for (String tab : new String[] {"Calls", "Discover", "Assets", "Me", "Chats"}) {
            touch(main, JobRun.findText(main.findViewById(R.id.azb), tab));
            check(main, "6-" + tab);
        }
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    static void waitFor(Activity activity, String page) throws InterruptedException {
        for (int i = 0; i < 50 && !page.equals(JobRun.page(activity)); i++) {
            JobRun.idle(1);
        }
        assertEquals(page, JobRun.page(activity));
    }

    /** A finger's touch at the view's centre, through the window; the view (or the control holding it) takes it. */
    void touch(Activity activity, View v) throws InterruptedException {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        View taker = taker(activity.getWindow().getDecorView(), x, y);
        assertTrue(name(v) + " is not reached by a touch: " + name(taker) + " takes it", related(taker, v));
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        JobRun.idle(10);
    }

    /** The clickable view that a touch at (x, y) in the window reaches: the topmost child first, as a view group hands it on. */
    static View taker(View v, float x, float y) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        if (v.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + v.getWidth() || y >= at[1] + v.getHeight()) {
            return null;
        }
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View taker = taker(((ViewGroup) v).getChildAt(i), x, y);
                if (taker != null) {
                    return taker;
                }
            }
        }
        return v.isClickable() ? v : null;
    }

    /** Whether a and b are one view or one holds the other. */
    static boolean related(View a, View b) {
        return a != null && (holds(a, b) || holds(b, a));
    }

    static boolean holds(View outer, View inner) {
        for (Object v = inner; v instanceof View; v = ((View) v).getParent()) {
            if (v == outer) {
                return true;
            }
        }
        return false;
    }

    /** Writes the screen's picture and its views' places, and adds the faults a user meets on it. */
    void check(Activity activity, String screen) throws Exception {
        JobRun.idle(5);
        View root = activity.getWindow().getDecorView();
        File dir = new File("target/walk");
        dir.mkdirs();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(new File(dir, screen + ".png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder tree = new StringBuilder(screen + " / " + JobRun.page(activity) + "\n");
        walk(root, root, "", tree, screen);
        try (FileOutputStream out = new FileOutputStream(new File(dir, screen + ".txt"))) {
            out.write(tree.toString().getBytes("UTF-8"));
        }
    }

    void walk(View root, View v, String indent, StringBuilder tree, String screen) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        float dp = v.getResources().getDisplayMetrics().density;
        int[] at = new int[2];
        v.getLocationInWindow(at);
        tree.append(indent).append(name(v)).append(String.format(" [%d,%d %dx%d]%s%n", (int) (at[0] / dp), (int) (at[1] / dp),
                (int) (v.getWidth() / dp), (int) (v.getHeight() / dp), v.isClickable() ? " click" : ""));
        boolean onPage = at[0] < root.getWidth() && at[0] + Math.max(v.getWidth(), 1) > 0; // a pager's other pages lie beside the screen
        if (onPage && (v.isClickable() || v instanceof TextView && ((TextView) v).getText().length() > 0)) {
            if (v.getWidth() == 0 || v.getHeight() == 0) {
                faults.add(screen + ": " + name(v) + " is 0 px");
            } else if (!inScroller(v) && (at[0] < 0 || at[1] < 0 || at[0] + v.getWidth() > root.getWidth()
                    || at[1] + v.getHeight() > root.getHeight())) {
                faults.add(screen + ": " + name(v) + " is off the screen");
            } else if (v.isClickable() && inView(v, scroller(v)) && !related(taker(root, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f), v)) {
                faults.add(screen + ": " + name(v) + " is covered");
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                walk(root, ((ViewGroup) v).getChildAt(i), indent + " ", tree, screen);
            }
        }
    }

    /** Whether the view lies in a list, pager or scroll view, where a user scrolls to what is beyond the screen. */
    static boolean inScroller(View v) {
        return scroller(v) != v.getRootView();
    }

    /** The nearest list, pager or scroll view holding v, else the window's root. */
    static View scroller(View v) {
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p instanceof android.widget.ScrollView || p instanceof android.widget.AbsListView
                    || p instanceof android.support.v7.widget.RecyclerView || p instanceof android.support.v4.view.ViewPager
                    || p instanceof android.support.v4.widget.NestedScrollView) {
                return (View) p;
            }
        }
        return v.getRootView();
    }

    /** Whether v's centre lies within the shown part of view. */
    static boolean inView(View v, View view) {
        int[] at = new int[2];
        int[] in = new int[2];
        v.getLocationInWindow(at);
        view.getLocationInWindow(in);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        return x >= in[0] && y >= in[1] && x < in[0] + view.getWidth() && y < in[1] + view.getHeight();
    }

    static String name(View v) {
        if (v == null) {
            return "nothing";
        }
        String id = "";
        try {
            id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        } catch (Resources.NotFoundException setInCode) {
            id = String.valueOf(v.getId());
        }
        return v.getClass().getSimpleName() + "#" + id + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "");
    }
}
