/*
 * A GLSurfaceView that draws several video sessions at once: the session at index 0 fills the
 * surface, and each later session is drawn into a small tile rectangle that this view lays out and
 * moves on touch. In one-to-one mode the tiles sit at the top-right corner and the first one can
 * be dragged; in group mode they form a bottom strip that scrolls sideways and can be flung
 * through an OverScroller. Rendering starts continuous, switches to when-dirty on the first real
 * frame, and is then paced by a RenderThread after a 500 ms delay. The renders, rects and
 * originRects lists are guarded by lock because the UI thread and the GL thread both use them, and
 * call setGroupMode and setDisplayFlags before addRender so new tiles get the intended size and
 * position.
 */
package com.dalveno.video.newrender;

import ai.evroza.videochat.Logger;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ThreadHelper;
import ai.evroza.videochat.DisplayUtils;
import ai.evroza.videochat.VideoSession;
import ai.evroza.videochat.YuvRenderer;
import ai.evroza.videochat.RenderListener;
import ai.evroza.videochat.VideoOverlayRenderer;
import ai.evroza.videochat.VideoRenderer;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

import com.dalveno.app.DalvenoApplication;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The view is its own renderer, so onSurfaceCreated, onSurfaceChanged and onDrawFrame run on the
 * GL thread, while the touch, layout and lifecycle methods run on the UI thread.
 */
public class VideoSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer{

    /**
     * Static, so every instance shares it; setGroupMode overwrites it with 4 or 3.5, and itemWidth
     * is viewWidth divided by it.
     */
    public static float aspectRatio = 4f;

    @Override
    public String toString() {
        return "VideoSurfaceView@"+this.hashCode();
    }

    /**
     * Created in onSurfaceCreated; it stays null if program setup throws before reaching it.
     */
    private YuvRenderer stateProgram;
    private YuvRenderer normalProgram;
    private YuvRenderer smootherProgram;

    /** 列表滚动Line **/
    private float itemWidth;
    /**
     * Always itemWidth * 4 / 3, so tiles keep a 3:4 portrait shape, for example 270 x 360 for a
     * 1080 px width and aspectRatio 4.
     */
    private float itemHeight;
    /**
     * Starts as the screen size and is replaced by the laid-out size whenever the bottom edge of
     * the view changes.
     */
    private float viewWidth;
    private float viewHeight;
    /**
     * A 4 dp gap used between tiles and between the tiles and the view edges.
     */
    private int margin;

    /**
     * A 20 dp lower bound for the right edge of the last tile when the group strip is scrolled
     * fully left.
     */
    private int spacing;
    /**
     * Both margins are a dimension resource plus margin; isCompact replaces them with margin alone
     * when tiles are placed.
     */
    private int topMargin;
    private int bottomMargin;

    /**
     * The drag threshold in pixels; movement below it is treated as a tap.
     */
    private int touchSlop;
    private float downX;
    private float downY;

    /**
     * Receives the tap, drag, flip and index callbacks; it is null after release().
     */
    private RenderListener touchListener;
    private VelocityTracker velocityTracker;  // 速度检测
    /**
     * Drives group-strip flings; computeScroll reads its current position each frame.
     */
    private OverScroller scroller;

    private boolean dragging;     // 是否拉动了View
    private int maxFlingVelocity; // 允许的最大滑动速度
    private int minFlingVelocity; // 允许的最小滑动速度
    /**
     * Captured on ACTION_DOWN and then passed to getX and getY on later events.
     */
    private int activePointerId;
    private Rect buttonRect;      //  用于存储绘制第一个窗口时按钮的区域范围
    private boolean buttonPressed; // 标志按钮是否按下

    /**
     * Draw order is list order: index 0 fills the surface and index i greater than 0 is drawn into
     * rects.get(i - 1).
     */
    protected final ArrayList<VideoSession> renders = new ArrayList<VideoSession>();
    protected final Object lock = new Object();  // 线程锁

    protected ArrayList<RectF> rects = new ArrayList<RectF>();  // 显示在View中的滚动对象
    protected ArrayList<RectF> originRects = new ArrayList<RectF>();  // 原始对象的坐标Line
    private boolean touchedRect = false;   // 标志当前touch是否点击了好友头像
    private float offsetX = 0;  // 第一个好友头像竖向的Move偏移量
    private float offsetY = 0;  // 第一个好友头像横向的Move偏移量
    protected boolean rectsSet = false;     // 标志是否设置了预置的坐标结构Line

    private boolean groupMode = false;
    private String groupHost = null;
    /**
     * Compared with each session hid in bringToFront; setGroupMode stores its first argument here.
     */
    private String groupId = null;  // 群体会话中代表群组的SessionID

    private boolean surfaceReady = false;
    /**
     * Reset by onResume so that the next frame only clears and schedules showTask again.
     */
    private boolean firstFrameDrawn = false; 

    /**
     * Set true only by showTask and false by onPause and surfaceDestroyed; onDrawFrame draws
     * sessions only while it is true.
     */
    private boolean drawEnabled = false;

    private int currentIndex = 0; // 标志最左侧排列的头像的Index Line
    private int lastTouchX = 0;   // 保留上次滑动后的Move结果Line

    /**
     * The width-to-height ratio of the fixed buffer size chosen in setSurfaceSize, passed to every
     * renderTexture call.
     */
    private float surfaceRatio;

    public VideoSurfaceView(Context context) {
        super(context);
        initView(context);
    }


    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Both constructors call this, and it must run before the view is attached so the renderer and
     * the layout listener are in place.
     */
    protected void initView(Context context){

        // The screen size is only a first guess; the layout listener replaces it once the view is
        // measured.
        viewWidth = DisplayUtils.getScreenWidth();
        viewHeight = DisplayUtils.getScreenHeight();
        margin = DisplayUtils.dpToPx(4);
        topMargin = getResources().getDimensionPixelSize(R.dimen.mp) + margin;
        bottomMargin = getResources().getDimensionPixelSize(R.dimen.mo) + margin;
        spacing = DisplayUtils.dpToPx(20);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        scroller = new OverScroller(context, new DecelerateInterpolator());
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();

        // OpenGL ES 2.0 with an RGB888 config that has no depth buffer, matching the shader
        // programs built in onSurfaceCreated.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(false);
        setRenderer(this);
        // Continuous mode lasts only until the first real frame in onDrawFrame switches to
        // when-dirty.
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        // Sets itemWidth, itemHeight and the fixed buffer size before any rectangle is created.
        this.setSurfaceSize(viewWidth, viewHeight);

        addOnLayoutChangeListener(layoutChangeListener);
    }

    /**
     * 响应屏幕的旋转动作
     * @param width
     * @param height
     */
    public void relayout(float width, float height) {
        // buttonRect exists only after onSurfaceCreated has fetched it from the overlay renderer.
        if(buttonRect != null) {
            // Centres the button horizontally: it spans (width - 170 dp) / 2 to that value plus
            // 170 dp.
            int left = (int) ((width - DisplayUtils.dpToPx(170))/2);
            int baseRecyclerBottom = (int) ((height + DisplayUtils.dpToPx(24) + DisplayUtils.dpToPx(20) - DisplayUtils.dpToPx(40))/2);
            // Like the tile rects, top holds the larger y value and bottom the smaller one, and
            // the touch tests check y between bottom and top.
            buttonRect.set(left, baseRecyclerBottom + DisplayUtils.dpToPx(40), left + DisplayUtils.dpToPx(170), baseRecyclerBottom);
        }
        synchronized (lock){
            // In group mode only the vertical positions are reset, so the current horizontal
            // scroll of each tile and its origin slot are kept.
            if (groupMode) {
                for(int index = 0; index < rects.size(); index ++) {
                    RectF rectF = rects.get(index);
                    RectF originRectF = originRects.get(index);
                    // viewHeight was already updated by setSurfaceSize, which the layout listener
                    // calls first, so the strip follows the new bottom edge.
                    int bt = isCompact ? margin : bottomMargin;
                    rectF.top = this.viewHeight - bt;
                    rectF.bottom = this.viewHeight - bt - this.itemHeight;
                    originRectF.top = this.viewHeight - bt;
                    originRectF.bottom = this.viewHeight - bt - this.itemHeight;

                    // This callback fires once for each rect inside the loop, not once per
                    // relayout.
                    if(touchListener != null) {
                        touchListener.onFlipChanged(true, true);
                    }
                }
            } else if (rects.size() > 0) {
                // One-to-one mode moves only the first tile back to the top-right corner, using
                // the new width so it hugs the right edge after rotation.
                RectF rectF = rects.get(0);
                float left = width - itemWidth - margin;
                int tp = isCompact ? margin : topMargin;
                rectF.set(left, tp + this.itemHeight, left + itemWidth, tp);
                Logger.info("reset  rectF:" + rectF);
                if(touchListener != null) {
                    touchListener.onFlipChanged(true, true);
                }
            }
        }
    }

    /**
     * Chooses a buffer size of at most 720 x 960 that has the same aspect ratio as the view, with
     * an even adjusted dimension.
     */
    public void setSurfaceSize(float width, float height) {
        this.viewWidth = width;
        this.viewHeight = height;
        // Existing rects are not resized here; only tiles created later or moved by relayout use
        // the new size.
        this.itemWidth = this.viewWidth/aspectRatio;
        this.itemHeight = this.viewWidth*(1/aspectRatio)*(4f/3);

        // For example a 1080 x 1920 view keeps 720 x 960 as the start, since neither side exceeds
        // the view.
        int widtht = 720;
        int heightt = 960;

        // A view smaller than 720 x 960 starts from its own width and a 3:4 height, for example
        // 600 x 800.
        if (widtht > width || heightt > height) {
            widtht = (int) width;
            heightt = (int) (4f * width / 3f);
        }

        //实时的View实际宽高比
        double ytVideoRatio = width * 1.0 / height;

        //视频的真实比例
        double wh = widtht * 1.0 / heightt;

        try {
            // Continuing 1080 x 1920: the view ratio 0.5625 is below 0.75, so the width becomes
            // (int)(960 * 0.5625 + 0.5) = 540, giving 540 x 960.
            if (wh < ytVideoRatio) {
                int finalheight = (int) (widtht / ytVideoRatio + 0.5);
                heightt = finalheight % 2 != 0 ? finalheight + 1 : finalheight;
            } else {
                int finalwidth = (int) (heightt * ytVideoRatio + 0.5);
                widtht = finalwidth % 2 != 0 ? finalwidth + 1 : finalwidth;
            }
        } catch (Exception e) {
        }

        // The surface buffer gets this size and the system scales it to the view, so
        // onSurfaceChanged receives these dimensions rather than the view size.
        this.getHolder().setFixedSize(widtht,heightt);

        // With 540 x 960 this gives 0.5625, the ratio passed to every render call.
        surfaceRatio = (float) (widtht * 1.0 / heightt);
    }

    /**
     * Pauses the pacing thread first so no further requestRender calls arrive while the sessions
     * stop.
     */
    @Override
    public void onPause() {
        // The thread is null until the first onSurfaceCreated.
        if(this.renderThread != null) {
            this.renderThread.pauseRendering();
        }
        
        // Held so onDrawFrame cannot iterate renders while their renderers are being stopped.
        synchronized (lock) {
        	drawEnabled = false;

            // 停止渲染
            setBackgroundColor(DalvenoApplication.getInstance().getResources().getColor(R.color.b3));
            // Every session stays in the list; onResume restarts each one.
            for(VideoSession render : renders) {
                render.stopRenderer();
            }
            // 清除缓存
            VideoOverlayRenderer.getInstance().clearCache();
        }
        // GLSurfaceView.onPause is called last, after the sessions are stopped, and it pauses the
        // GL thread.
        super.onPause();
    }
    
    @Override
    public void onResume() {
    	// The thread is resumed here, but the first frame after resume only clears, and sessions
    	// are drawn again once showTask has run.
    	super.onResume(); 
        if(this.renderThread != null) {
            this.renderThread.resumeRendering();
        }
        // Forces the clear-only first frame and the 500 ms wait again after each resume.
        this.firstFrameDrawn = false;
        synchronized (lock) {
            for(int i = 0; i<renders.size();i++) {
                    renders.get(i).startRenderer();
            }
        }
    }

    /**
     * A new thread is started on every surface creation; the previous RenderThread is told to stop
     * first.
     */
    private Thread renderThreadHandle = null;
    private RenderThread renderThread = null; 
    /**
     * Holds the mode that was active before onDrawFrame switched to when-dirty; onSurfaceCreated
     * puts it back.
     */
    private Integer savedRenderMode = null;
    
	/**
	 * Runs on the GL thread with a fresh context, so the three shader programs are rebuilt here
	 * each time the surface is created.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        // One try covers all three programs, so an exception leaves the later ones null and is
        // only logged.
        try {
            stateProgram = new YuvRenderer(YuvRenderer.ShaderType.TYPE_STATE);
            stateProgram.setupProgram();
            smootherProgram = new YuvRenderer(YuvRenderer.ShaderType.TYPE_SMOOTHER_LOWER);
            smootherProgram.setupProgram();
            normalProgram = new YuvRenderer(YuvRenderer.ShaderType.TYPE_NORMAL);
            normalProgram.setupProgram();
        } catch (Exception e) {
            Logger.error("create OpenGL program failed");
        }

        // setBackgroundColor must run on the UI thread, so clearing the background that onPause
        // set is posted there.
        ThreadHelper.postToMain(clearBackgroundTask);
        
        // The overlay renderer bounds are taken as the button area for a self session with the
        // camera off.
        buttonRect = VideoOverlayRenderer.getInstance(true, false).getBounds();
        // The bounds are recentred only when the view already has a size; otherwise relayout sets
        // them on the next layout change.
        if(this.getHeight() != 0 && this.getWidth() != 0 && buttonRect != null) {
            int left = (this.getWidth() - DisplayUtils.dpToPx(170))/2;
            int baseRecyclerBottom = (this.getHeight() + DisplayUtils.dpToPx(24) + DisplayUtils.dpToPx(20) - DisplayUtils.dpToPx(40))/2;
            buttonRect.set(left, baseRecyclerBottom + DisplayUtils.dpToPx(40), left + DisplayUtils.dpToPx(170), baseRecyclerBottom);
        }

        this.surfaceReady = true;
        // Restoring the saved mode, normally continuous, lets the clear-only first frame and the
        // timed re-enable happen on the new surface.
        if(this.savedRenderMode != null) {
            this.setRenderMode(savedRenderMode);
        }
        
        // Stops the thread from the previous surface so only one loop calls requestRender.
        if(this.renderThread != null) {
            this.renderThread.stopRendering();
        }
        // The new thread starts paused and does nothing until showTask or onResume resumes it.
        this.renderThread = new RenderThread(this);
        this.renderThreadHandle = new Thread(this.renderThread);
        this.renderThreadHandle.start();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The viewport covers the whole fixed-size buffer chosen in setSurfaceSize.
        GLES20.glViewport(0, 0, width, height);
	}

    /**
     * Makes the view background transparent so the GL surface shows through after onPause painted
     * it.
     */
    private Runnable clearBackgroundTask = new Runnable() {

        @Override
        public void run() {
            setBackgroundColor(0x00);
        }
    };

    /**
     * Posted 500 ms after the clear-only frame, it enables drawing and starts the 20 fps request
     * loop.
     */
    private Runnable showTask = new Runnable() {

        @Override
        public void run() {
            drawEnabled = true;
            if(renderThread != null) {
                renderThread.resumeRendering();
            }
        }
    };

	@Override
	public void onDrawFrame(GL10 gl) {
        //第一帧只清屏，500ms后才允许渲染
        if(!firstFrameDrawn){
            // Clears to fully transparent black so nothing stale is shown before drawing is
            // enabled.
            GLES20.glClearColor(0,0,0,0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            firstFrameDrawn = true;

            // Uses the delayed executor rather than sleeping, so the GL thread is not blocked
            // during the wait.
            ThreadHelper.executeDelayed(showTask, 500);
            return;
        }
        
        // 创建Surface和准备EGL显示时暂不允许渲染
        if(drawEnabled == false) { return; }
        
        // From the first real frame on, frames come only from requestRender calls, made by the
        // pacing thread about every 50 ms.
        if(this.getRenderMode() != RENDERMODE_WHEN_DIRTY) {
            this.savedRenderMode = this.getRenderMode();
            this.setRenderMode(RENDERMODE_WHEN_DIRTY);
        }
        
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // The lock keeps touch, scroll and add or remove calls on the UI thread from changing
        // renders or rects during the loop.
        synchronized (lock) {
            for (int i = 0; i<renders.size();i++) {
                VideoSession videoSurfaceRender = renders.get(i);
                // 每次绘制前都绑定纹理
                videoSurfaceRender.bindTextures(normalProgram, smootherProgram);
                
                if (i == 0) { // 第一个Render没有手动设置的位置
                    videoSurfaceRender.setRenderMode(1);
                    videoSurfaceRender.renderTexture(stateProgram, surfaceRatio);
                } else {
                    videoSurfaceRender.setRenderMode(2);
                    // A session with no matching rect, for example the second one in one-to-one
                    // mode after setRects gave fewer rects, is bound but not drawn.
                    if(rects.size() > i-1) {
                        RectF rect = rects.get(i-1);
                        videoSurfaceRender.renderTextureRect(stateProgram, surfaceRatio, rect, viewWidth, viewHeight);
                    }
                }
            }
        }
        
	}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        super.surfaceDestroyed(holder);
        // Stops drawing and the pacing thread; onSurfaceCreated restarts both when a new surface
        // arrives.
        this.drawEnabled = false;
        if(this.renderThread != null) {
            this.renderThread.stopRendering();
        }
        // The overlay renderer is released together with the surface and fetched again in
        // onSurfaceCreated.
        VideoOverlayRenderer.getInstance().release();
    }

	public void setOnSurfaceTouchListener(RenderListener touchListener){
        this.touchListener = touchListener;
    }

    /**
     * Detaches the listener, stops the pacing thread and removes the layout listener; the sessions
     * in renders are not stopped here.
     */
    public void release(){

        this.touchListener = null;

        if(this.renderThread != null) {
            this.renderThread.stopRendering();
        }

        removeOnLayoutChangeListener(layoutChangeListener);
    }

    /**
     * View滑动时直接将对应的RectangleLine移走，但是保持最左侧呈现的Rect不变，
     * 并更新currentIndex成员变量。
     */
    @Override
    public void computeScroll() {

        super.computeScroll();

        // computeScrollOffset returns true while a fling is running, and each step moves both the
        // view scroll and the GL tiles.
        if (scroller.computeScrollOffset()) {
            int newX = scroller.getCurrX();

            scrollTo(newX, scroller.getCurrY());
            invalidate();
            // The tiles are drawn by GL from rects, so the scroll offset must be copied into them
            // explicitly.
            scrollRects(newX);
        }

        // Runs on every computeScroll, so the listener receives onStateChanged for each draw of
        // the view, not just when the index changes.
        updateCurrentIndex();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // With no sessions, events go straight to the default handling.
        if (renders.size() == 0) {
            return super.onTouchEvent(event);
        }

        // Every event is fed to an existing tracker; on ACTION_DOWN it is then cleared and fed the
        // down event again.
        if(velocityTracker != null) {
            velocityTracker.addMovement(event);
        }

        float x = 0;
        float y = 0;
        final int amount = rects.size();
        int initialXVelocity = 0;

        RectF rectF;
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();

                // lastTouchX is the reference for the incremental scrollBy during group-mode
                // moves.
                lastTouchX = (int) x;
                activePointerId = event.getPointerId(0);

                // Only group mode with tiles tracks velocity, so only that mode can fling on
                // ACTION_UP.
                if (groupMode && amount > 0) {
                    // 拖拽View之前先停止可能正在进行的滑动
                    if(!scroller.isFinished()){
                        scroller.abortAnimation();
                    }

                    if (velocityTracker == null) {
                        // 获取VelocityTracker类实例
                        velocityTracker = VelocityTracker.obtain();
                    } else {
                        // VelocityTracker复位
                        velocityTracker.clear();
                    }
                    // 添加滑动对象
                    velocityTracker.addMovement(event);
                }

                // touchedRect ends true only if some rect matched; each rect that does not match
                // sets it false before the loop moves on.
                for (int i = 0; i < amount; i ++) {
                    rectF = rects.get(i);
                    // Rects store the larger y in top, so the vertical test is bottom < y < top.
                    if (rectF != null && y > rectF.bottom && y < rectF.top) {
                        // In group mode any x inside a tile row counts, so a touch between tiles
                        // can still start a strip scroll; one-to-one mode needs the point inside
                        // the tile.
                        if (groupMode || (x > rectF.left && x < rectF.right)) {
                            touchedRect = true;
                            downX = x;
                            downY = y;
                            offsetX = 0;
                            offsetY = 0;
                            break;
                        }
                    }
                    touchedRect = false;
                }
                // The button only reacts when the full-screen session is the local session with
                // its camera off.
                VideoSession render = renders.get(0);
                if (render != null && render.isSelfSession() && render.getRenderState() == VideoRenderer.RenderState.STATE_CAMERA_OFF) {
                    if (buttonRect != null && x > buttonRect.left && x < buttonRect.right && y > buttonRect.bottom && y < buttonRect.top) {
                        buttonPressed = true;
                        break;
                    }
                }
                // Reached for every other ACTION_DOWN, so a press outside the button cancels an
                // earlier one.
                buttonPressed = false;
                break;

            case MotionEvent.ACTION_UP:

                try
                {
                    // A pointer that is no longer valid throws IllegalArgumentException, and the
                    // event then falls through to the default handling.
                    x = event.getX(activePointerId);
                    y = event.getY(activePointerId);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    break;
                }

                // A gesture that began on a tile is consumed here whether it was a tap or a drag.
                if (touchedRect && amount > 0) {
                    // A tap selects the tile under the up point; rects.get(i) shows renders.get(i
                    // + 1), hence bringToFront(i + 1).
                    if(!dragging) {
                        for (int i = 0; i < amount; i++) {

                            rectF = rects.get(i);

                            if (rectF != null && x > rectF.left && x < rectF.right && y > rectF.bottom && y < rectF.top) {

                                // 如果点击了非顶层的View，把该View置前
                                bringToFront(i + 1);

                                // The tap returns before any fling handling, so the velocity
                                // tracker is kept until the next ACTION_DOWN clears it.
                                if (touchListener != null) {
                                    touchListener.onRenderStop();
                                }
                                return true;
                            }
                        }
                    } else {
                        // The end of a drag reports the current strip index and clears the offsets
                        // that moveRect uses to turn total moves into steps.
                        dragging = false;
                        if(touchListener != null) {
                            touchListener.onStateChanged(true, currentIndex);
                        }
                        offsetX = 0;
                        offsetY = 0;
                    }

                    // The tracker exists only in group mode, and it is recycled after each up
                    // event.
                    if (groupMode && velocityTracker != null) {
                        // Velocity in pixels per second, capped at the system maximum fling speed.
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                        initialXVelocity = (int) velocityTracker.getXVelocity(activePointerId);

                        // Slow releases do not fling; the index is recomputed from where the tiles
                        // stopped.
                        if (Math.abs(initialXVelocity) > minFlingVelocity) {

                            // The velocity is negated because scroll grows as the finger moves
                            // left, and x is limited to 0 through (itemWidth + margin) * tile
                            // count, for example 0 to 846 for three 270 px tiles with a 12 px
                            // margin.
                            scroller.fling(getScrollX(), getScrollY(), -initialXVelocity,
                                    0, 0, (int)((itemWidth + margin)*rects.size()), 0, 0, 0 , 0);

                            postRedraw();
                        }
                        else{
                            // updateCurrentIndex also notifies the listener of the index.
                            updateCurrentIndex();
                        }
                        recycleVelocityTracker();
                    }

                    return true;

                } else if (buttonPressed && x > buttonRect.left && x < buttonRect.right && y > buttonRect.bottom && y < buttonRect.top) {

                        // A press that began and ended inside the button counts as a click.
                        if (touchListener != null) {
                            touchListener.onRenderStart();
                        }
                        return true;

                    }

                break;

            case MotionEvent.ACTION_MOVE:
                // Without tiles there is nothing to drag or scroll.
                if (amount <= 0) break;

                try
                {
                    x = event.getX(activePointerId);
                    y = event.getY(activePointerId);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    break;
                }

                // Only horizontal distance from the down point decides when a group-mode scroll
                // starts.
                float diff = Math.abs(x - downX);

                if (groupMode) {

                    // Once past the slop, each move scrolls by the distance since the previous
                    // move and then re-lays out the tiles from the total scrollX.
                    if (diff > touchSlop && touchedRect) {
                        scrollBy((int)(lastTouchX - x), 0);
                        scrollRects(getScrollX());
                        lastTouchX = (int) x;
                        dragging = true;
                    }
                    else{
                        dragging = false;
                    }
                }

                else {
                    // One-to-one mode drags only the first tile.
                    rectF = rects.get(0);
                    if (rectF != null && touchedRect) {
                        float diffX = Math.abs(x - downX);
                        float diffY = Math.abs(y - downY);
                        // The Euclidean distance from the down point, so a diagonal drag passes
                        // the slop as soon as either direction alone would.
                        float distance = (float) Math.sqrt(Math.pow(diffX, 2) + Math.pow(diffY, 2));
                        if (distance > touchSlop) {
                            if (touchListener != null) {
                                touchListener.onStateChanged(false, 0);
                            }
                            // Passes the total displacement since ACTION_DOWN; moveRect subtracts
                            // the previous total, so the tile moves by each step only.
                            moveRect(rectF, 0, downY - y, x - downX);
                            dragging = true;
                            return true;
                        }
                    }
                    // Moves under the slop, or moves off a tile, are not drags, so a later
                    // ACTION_UP is treated as a tap.
                    dragging = false;
                }
                break;
            default:
                break;

        }

        return super.onTouchEvent(event);

    }

    /**
     * Returns the tracker to the system pool; ACTION_DOWN obtains a new one.
     */
    private void recycleVelocityTracker() {
        if(velocityTracker != null){
            velocityTracker.recycle();
        }
        velocityTracker = null;
    }

    /**
     * postInvalidateOnAnimation needs API 16; either call leads to computeScroll, which advances
     * the fling.
     */
    private void postRedraw(){ // 重绘滚动的View区域
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            postInvalidateOnAnimation();
        }
        else{
            invalidate();
        }
    }

    // 添加一个Render到列表末尾
    public void addRender(VideoSession render) {
        // Null is ignored, and a session whose hid is already present is not added twice.
        if(render == null) {
            return;
        }
        synchronized (lock) {
            for (int i = 0; i < renders.size(); i++) {
                if (renders.get(i).hid.equals(render.hid)) {
                    // 该Render已经存在
                    return;
                }
            }
            renders.add(render);
            // The rect is added before the renderer starts, so the new session has a slot by the
            // time it is drawn.
            appendRect();
            render.startRenderer();
        }
    }

    /**
     * Stops the session and drops the last rect and origin, not the one that showed this session,
     * because rects are slots and sessions shift down to fill them.
     */
    public void removeRender(VideoSession render) {
        synchronized (lock) {
            render.stopRenderer();
            renders.remove(render);
            // With no rects only the session is removed.
            int amount = rects.size();
            if (amount > 0) {
                rects.remove(amount - 1);
                originRects.remove(amount - 1);

                // 当前显示的位置hidden后，要重新计算ScrollX
                if (currentIndex == (amount - 1)) {
                    // When the index that pointed at the dropped last slot was current, the strip
                    // scroll is shifted and the tiles are laid out again.
                    scrollBy((int)(lastTouchX - (itemWidth + margin)), 0);
                    scrollRects(getScrollX());
                }
            }
        }
    }

    private boolean isLandscape;
    private boolean isCompact;

    /**
     * Read when tiles are created or relaid out: isCompact puts them at margin from the edge
     * instead of the larger top or bottom margin.
     */
    public void setDisplayFlags(boolean isLandscape, boolean isCompact) {
        this.isLandscape = isLandscape;
        this.isCompact = isCompact;
    }

    /**
     * moveRect records the offsets only at the last index, so every tile in one call moves by the
     * same step.
     */
    public void moveAllRects(float distanceY, float distanceX) {
        synchronized (lock) {
            for(int i = 0; i < rects.size(); i++) {
                RectF rect = rects.get(i);
                moveRect(rect, i, distanceY, distanceX);
            }
        }
    }

    /**
     * Sets each tile horizontally to its origin minus the scroll offset, then clamps it so the
     * strip cannot pass its ends.
     */
    private void scrollRects(int x) {
        synchronized (lock) {
            RectF originRectF;
            for (int i = 0; i < rects.size(); i++) {
                RectF rectF = rects.get(i);
                originRectF = originRects.get(i);

                // originRects has one entry per rect only in group mode, which is the only mode
                // that calls this.
                rectF.left = originRectF.left - x;
                rectF.right = originRectF.right - x;

                // A tile cannot move right of its origin slot, margin + i * (itemWidth + margin),
                // for example 294 for i = 1 with 270 px tiles and a 12 px margin.
                if (rectF.left >= i * (itemWidth + margin) + margin) {
                    rectF.left = i * (itemWidth + margin) + margin;
                    rectF.right = rectF.left + itemWidth;
                }

                // A tile's right edge cannot fall below spacing minus the width of the slots after
                // it, so at full left scroll the last tile's right edge sits at spacing.
                if (rectF.right <= spacing - (rects.size() - i - 1) * (itemWidth + margin)) {
                    rectF.right = spacing - (rects.size() - i - 1) * (itemWidth + margin);
                    rectF.left = rectF.right - itemWidth;
                }

                // Keeps each tile inside the bottom band: its top never rises above viewHeight -
                // bottomMargin.
                if (rectF.top <= this.viewHeight - bottomMargin) {
                    rectF.top = this.viewHeight - bottomMargin;
                    rectF.bottom = rectF.top - this.itemHeight;
                }
            }
        }
    }

    /**
     * Takes the last tile whose left edge is left of margin while its right edge is still on
     * screen, then reports it.
     */
    private void updateCurrentIndex(){
        synchronized (lock) {
            for (int i = 0; i < rects.size(); i++) {
                RectF rectF = rects.get(i);

                // For example, scrolled by 300 with 270 px tiles and a 12 px margin, tile 0 spans
                // -288 to -18 and is skipped, tile 1 spans -6 to 264 and becomes current; at rest
                // tile 0 has left equal to margin, so the index is left unchanged.
                if (rectF.left < margin && rectF.right > 0) {
                    currentIndex = i;
                }
            }

            // Fires even when currentIndex did not change.
            if (touchListener != null) {
                touchListener.onStateChanged(true, currentIndex);
            }
        }
    }

    /**
     * 手动移动View而调用call_moveRectLine
     * @param rectF 预移动View
     * @param i 窗口顺序Index
     * @param distanceY 竖向移动距离
     * @param distanceX 横向移动距离
     */
    public void moveRect(RectF rectF, int i, float distanceY, float distanceX) {

        // 如果上次滑动 或 移动距离标志为0，属于滑动状态结束，把offsetLine初始化清空
        if(offsetX != 0 && distanceY == 0){
            // Callers pass the total distance since the gesture began, and offsetX and offsetY
            // hold the previous totals for Y and X, so subtracting them gives the step; a zero
            // total on one axis discards that axis offset. For example, totals of 20 then 30 move
            // the tile 20 then 10.
            offsetX = 0;
        }
        if(offsetY != 0 && distanceX == 0){
            offsetY = 0;
        }

        // Move View
        rectF.top = rectF.top - (distanceY - offsetX);
        rectF.bottom = rectF.bottom - (distanceY - offsetX);
        rectF.left = rectF.left + (distanceX - offsetY);
        rectF.right = rectF.right + (distanceX - offsetY);

        // 检查View坐标是否越界Line
        if (!groupMode) {
            // One-to-one mode keeps the tile fully inside the view with a margin on all four
            // sides.
            if (rectF.top > this.viewHeight - margin) {
                rectF.top = this.viewHeight - margin;
                rectF.bottom = rectF.top - this.itemHeight;
            }

            if (rectF.bottom < margin) {
                rectF.bottom = margin * 1.0f;
                rectF.top = rectF.bottom + this.itemHeight;
            }

            if (rectF.right > this.viewWidth - margin) {
                rectF.right = this.viewWidth - margin;
                rectF.left = rectF.right - this.itemWidth;
            }

            if (rectF.left < margin) {
                rectF.left = margin;
                rectF.right = rectF.left + this.itemWidth;
            }
        } else {
            // Group tiles may go down to y = 0 at the bottom but not within margin of the lower
            // view edge.
            if (rectF.top > this.viewHeight - margin) {
                rectF.top = this.viewHeight - margin;
                rectF.bottom = rectF.top - this.itemHeight;
            }

            if (rectF.bottom < 0) {
                rectF.bottom = 0f;
                rectF.top = rectF.bottom + this.itemHeight;
            }

            // 保证就算多个View同时被拖到设备上，也不会相互重叠
            if (rectF.left >= i * (itemWidth + margin) + margin) {
                // Same horizontal slot limits as scrollRects, so a tile cannot pass its own origin
                // on the left side or overlap the end of the strip.
                rectF.left = i * (itemWidth + margin) + margin;
                rectF.right = rectF.left + itemWidth;
            }

            if (rectF.right <= spacing - (rects.size() - i - 1) * (itemWidth + margin)) {
                rectF.right = spacing - (rects.size() - i - 1) * (itemWidth + margin);
                rectF.left = rectF.right - itemWidth;
            }

            // Together with the earlier clamp, this keeps the tile between viewHeight -
            // bottomMargin and viewHeight - margin.
            if (rectF.top <= this.viewHeight - bottomMargin) {
                rectF.top = this.viewHeight - bottomMargin;
                rectF.bottom = rectF.top - this.itemHeight;
            }

            // The same leftmost-tile rule as updateCurrentIndex, applied to this tile only.
            if (rectF.left < margin && rectF.right > 0) {
                currentIndex = i;
            }
        }

        // 仅当拖动到最后一个窗口的时候才可以记录该次偏移Line
        if (rects.size() == i + 1) {
            // Recorded only at the last index, so a loop over all rects in moveAllRects uses one
            // shared previous total for every tile.
            offsetX = distanceY;
            offsetY = distanceX;
        }

        if(touchListener == null){
            return;
        }

        // Each move first reports the neutral state, then the stronger states if the tile crossed
        // a threshold, so the listener always ends with the current one.
        touchListener.onFlipChanged(false, false);
        // Tile top within bottomMargin of the lower view edge.
        if (viewHeight - rectF.top <= bottomMargin) {
            touchListener.onFlipChanged(true, false);
        }

        // 移动到指定区下方翻转当前设备Line
        if (rectF.bottom <= topMargin) {
            // Tile bottom at or above the top margin line; this call comes last, so it wins when
            // both thresholds are met.
            touchListener.onFlipChanged(true, true);
        }

    }

    /**
     * False for an index outside the list; otherwise compares that session's hid with sessionId.
     */
    public boolean isRenderAt(String sessionId, int index) {
        synchronized (lock) {
            if(index < renders.size() && index >= 0)
                return renders.get(index).hid.equals(sessionId);
        }
        return false;
    }

    public void bringToFront(int index) {

        // The bounds are checked outside the lock against the current list size.
        if (index < 0 || index >= renders.size()) {
            return;
        }

        synchronized (lock) {

            // Schedules a frame so the new order is drawn even while the pacing thread is paused.
            requestRender();

            VideoSession sessionToBringFront = renders.get(index);

            renders.remove(sessionToBringFront);
            // The chosen session becomes full screen and every session that was before it shifts
            // down one place.
            renders.add(0, sessionToBringFront);

            // 如果是多人视频会话，原第二个成员不是群组时放回被选中的位置
            if (this.groupMode) {

                // Group mode turns the move into a swap: the previous front session goes back to
                // the chosen index unless it is the session whose hid equals groupId, which then
                // stays at index 1.
                VideoSession renderInGroup = renders.get(1);
                if (!renderInGroup.hid.equals(groupId)) {
                    renders.remove(renderInGroup);
                    renders.add(index, renderInGroup);
                }

                // Mode 1 for the full-screen session and mode 2 for every tile, the same values
                // onDrawFrame sets.
                for (int i = 0; i < renders.size(); i++) {
                    renders.get(i).setRenderMode(i == 0 ? 1 : 2);
                }
            }
        }
    }

    /**
     * Adds the slot for the session just appended to renders; the first session is full screen and
     * gets no rect.
     */
    protected void appendRect() {

        // Once setRects has supplied preset rects, new sessions get no generated rect.
        if (rectsSet) return;   // 如果该Rect属于预设的，则忽略操作

        // With two sessions this creates rect 0; each further session adds one more.
        if (renders.size() > 1) {

            if (this.groupMode) {
                float left;
                int amount = rects.size();

                if (amount == 0) {
                    // The first tile starts at the left margin.
                    left = margin;
                } else {
                    RectF rectF = rects.get(amount - 1);
                    // A new shown tile goes one margin right of the current last tile, which may
                    // already be scrolled.
                    left = rectF.right + margin;
                }

                // The tile row sits above the bottom margin, or above margin alone when isCompact
                // is set.
                int bt = isCompact ? margin : bottomMargin;
                RectF rect = new RectF(left, this.viewHeight - bt, left + this.itemWidth, this.viewHeight - bt - this.itemHeight);
                rects.add(rect);

                int orginAmount = originRects.size();
                if (orginAmount == 0) {
                    left = margin;
                } else {
                    // Origins use the unscrolled slot grid: slot k starts at margin + k *
                    // (itemWidth + margin), for example 576 for k = 2 with 270 px tiles and a 12
                    // px margin.
                    left = margin + (itemWidth + margin)*orginAmount;
                }
                RectF originRectF = new RectF(left, this.viewHeight - bt, left + this.itemWidth, this.viewHeight - bt - this.itemHeight);
                originRects.add(originRectF);

            } else {
                // In one-to-one mode every new tile gets the same top-right position, so several
                // tiles stack on one spot, and no origin is recorded.
                float right = this.viewWidth - this.itemWidth - margin;
                int tp = isCompact ? margin : topMargin;
                RectF rectF = new RectF(right, tp + this.itemHeight, right + this.itemWidth, tp);
                Logger.info("createMatrix  rectF:" + rectF);
                rects.add(rectF);
            }
        }
    }

    /**
     * The shown list holds the caller's RectF objects themselves, so moves and scrolls change
     * them.
     */
    public void setRects(ArrayList<RectF> rects) {
        synchronized (lock) {
            if (rects != null && rects.size() != 0) {

                // The origins are copies, so scrolling the shown rects leaves them in place. A
                // null or empty list leaves the rects and rectsSet unchanged.
                this.rects.clear();
                this.rects.addAll(rects);
                this.originRects.clear();
                for (RectF rect : rects) {
                    this.originRects.add(new RectF(rect));
                }
                rectsSet = true;
            }
        }
    }

    public void setGroupMode(String groupHost, boolean groupMode) {

        // The first argument goes to groupId, which bringToFront compares against session hids.
        this.groupId = groupHost;
        this.groupMode = groupMode;

        if (groupMode) {
            // A larger ratio gives smaller tiles: with a 1080 px width, 4 gives 270 x 360 and 3.5
            // gives about 309 x 411.
            this.aspectRatio = 4.0f;
        } else {
            this.aspectRatio = 3.5f;
        }

        // Only the size for future tiles changes; rects that already exist keep their size.
        this.itemWidth = this.viewWidth/aspectRatio;
        this.itemHeight = this.viewWidth*(1/aspectRatio)*(4f/3);
    }

    public void setGroupHost(String hostId){ // 设置会议模式主持人ID
        this.groupHost = hostId;
    }

    /**
     * Returns the live list, not a copy; onDrawFrame reads it under lock on the GL thread.
     */
    public ArrayList<RectF> getRects(){
        return rects;
    }

    /**
     * Returns the live list, not a copy; its order is the draw order described on renders.
     */
    public ArrayList<VideoSession> getVideoSurfaceRenders(){
        return renders;
    }

    /**
     * 控制GLSurfaceView自动重绘帧率Line
     */
    static class RenderThread implements Runnable {

        /**
         * stopped and paused are read and written under the RenderThread monitor, which also
         * serves for wait and notifyAll.
         */
        private boolean stopped = false;
        private boolean paused = true;
        /**
         * 20 fps gives a delay of 1000 / 20 = 50 ms between render requests.
         */
        private int frameRate = 20;
        private final int frameDelayMs;
        private final GLSurfaceView view;

        public RenderThread(GLSurfaceView view) {
            this.frameDelayMs = 1000/frameRate;
            this.view = view;
        }

        /**
         * Takes effect at the next loop pass; a request already past the check still goes out.
         */
        public void pauseRendering() {
            synchronized (this) {
                this.paused = true;
            }
        }

        /**
         * Wakes a loop waiting in run so requests resume right away.
         */
        public void resumeRendering() {
            synchronized (this) {
                this.paused = false;
                try {
                    this.notifyAll();
                } catch (Throwable e) { }
            }
        }

        /**
         * Stopping is final: the loop exits and onSurfaceCreated starts a new thread.
         */
        public void stopRendering() {
            synchronized (this) {
                this.stopped = true;
                try {
                    this.notifyAll();
                } catch (Throwable e) { }
            }
        }

        @Override
        public void run() {
            // Each pass checks stopped, waits while paused, checks stopped again, then requests
            // one frame and sleeps 50 ms.
            while(true) {
                synchronized (this) {
                    if(this.stopped) {
                        break;
                    }
                    if(this.paused) {
                        try {
                            // Waits once per pass; after waking the loop requests a frame without
                            // checking paused again.
                            this.wait();
                        } catch (Throwable e ) { }
                    }
                }
                if(this.view == null) continue;
                // Catches a stop that arrived while the loop was waiting.
                if(this.stopped) {
                    break;
                }
                // The view is in when-dirty mode after the first real frame, so these calls decide
                // the frame rate.
                this.view.requestRender();
                try {
                    Thread.sleep(this.frameDelayMs);
                } catch ( Throwable e ) {}
            }

        }

    }

    private OnLayoutChangeListener layoutChangeListener = new OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(View v, int left, int top, int right,
                                   int bottom, int oldLeft, int oldTop, int oldRight,
                                   int oldBottom) {
            // Only a change of the bottom edge triggers a resize, for example rotation or a change
            // in available height; a width-only change is ignored.
            if (bottom != oldBottom) {
                // setSurfaceSize runs first so relayout uses the new viewHeight and tile size.
                VideoSurfaceView.this.setSurfaceSize(right - left, bottom - top);
                VideoSurfaceView.this.relayout(right - left, bottom - top);
            }

        }
    };

}
