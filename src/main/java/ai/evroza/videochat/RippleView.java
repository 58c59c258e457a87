package ai.evroza.videochat;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * View that drops bitmap particles and, once the center particle lands at one fifth of the view
 * height, draws expanding filled circles around it.
 */
public class RippleView extends View {

    long startTimeMillis;
    long lastFrameTimeMillis;
    FallingBitmap centerParticle;
    int particleCount = 0;
    ArrayList<FallingBitmap> particles = new ArrayList<FallingBitmap>();
    /**
     * The animated value is never read; each update steps the particles by real elapsed time, and
     * with INFINITE repeat only reset() stops it.
     */
    public ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    Bitmap bitmap;
    Matrix matrix = new Matrix();//处理图片所用
    int animationDuration = 5000;
    //波纹开始
    boolean rippleStarted = false;

    private boolean hasMaxRadius;

    /**
     * 最小半径
     */
    private float initialRadius;
    /**
     * 最大半径
     */
    private float maxRadius;
    /**
     * Lifetime of one ripple in ms; replaced by animationDuration (5000) when the center particle
     * lands.
     */
    private long rippleDuration = 1330;
    private boolean rippling;
    /**
     * Minimum gap in ms between two ripples, used both for reposting and by the check in
     * emitRipple.
     */
    private int rippleInterval = 330;//每次间隔
    private long lastRippleTimeMillis;
    private List<Ripple> ripples = new ArrayList<>();
    Context context;
    private Runnable rippleRunnable = new Runnable() {
        public void run() {
            if(rippling){
                emitRipple();
                postDelayed(rippleRunnable, rippleInterval);
            }
        }
    };
    /**
     * 差值器
     */
    private Interpolator interpolator = new LinearInterpolator();

    /**
     * 画笔
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);


    private float maxRadiusRate = 0.85f;


    public RippleView(Context context) {
        super(context);
        this.context = context;

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.agc);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                //let particles fall
                long newFrameTimeMillis = System.currentTimeMillis();
                // Seconds since the previous frame, e.g. 16 ms gives 0.016; start() sets
                // lastFrameTimeMillis first, so the first frame does not measure from 0.
                float deltaT = ((float)(newFrameTimeMillis - lastFrameTimeMillis)) / 1000.0f;
                lastFrameTimeMillis = newFrameTimeMillis;

                if(centerParticle != null){
                    //center particle
                    if(centerParticle.y < getHeight()/5){
                        // The center particle accelerates at 2000 px/s², ten times the small
                        // particles, until it reaches one fifth of the height.
                        centerParticle.speed += 200.0f*10* deltaT;
                        centerParticle.y += centerParticle.speed* deltaT;
                    }else{
                        // Clamp to the landing line, so a step that overshoots leaves it exactly
                        // there.
                        centerParticle.y = getHeight()/5;//固定位置
                        // Ripple setup runs once per drop; reset() clears the flag for the next
                        // one.
                        if (!rippleStarted) {
                            rippleStarted = true;
                            //比例 调整
                            RippleView.this.setInitialRadius(centerParticle.width / 2);
                            RippleView.this.setDuration(animationDuration);
                            RippleView.this.setMaxRadius(centerParticle.width * 2);
                            RippleView.this.setStyle(Paint.Style.FILL);
                            RippleView.this.setColor(context.getResources().getColor(R.color.ik));
                            RippleView.this.setInterpolator(new RippleInterpolator());
                            startRippling();
                        }
                    }
                }

                //other particles
                boolean finishedSmall = true;//是否全已掉落
                // particleCount and particles are kept in step by the add methods and reset().
                for(int i=0;i<particleCount;i++){
                    particles.get(i).speed += 200.0f* deltaT;
                    particles.get(i).y += particles.get(i).speed* deltaT;
                    // A particle still counts as falling while its top edge is at or above the
                    // bottom; when none are, the scene resets.
                    if(particles.get(i).y <= getHeight()){
                        finishedSmall = false;
                    }
                    particles.get(i).rotation += particles.get(i).tilt* deltaT;
                }
                //所有粒子掉落完成
                if(finishedSmall){
                    // reset() cancels the animator, but invalidate() below still runs, so the
                    // cleared view is drawn.
                    reset();
                }

                invalidate();
            }
        });
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(animationDuration);
    }

    public void addParticles(int count) {
        for (int i = 0; i < count; i++) {
            FallingBitmap particle = FallingBitmap.create(getContext(), getWidth(), getHeight(), bitmap);
            particles.add(particle);
        }
        particleCount += count;
    }

    public void addParticlesWithCenter(int count, Bitmap centerParticleBitmap) {
        for (int i = 0; i < count; i++) {
            FallingBitmap particle = FallingBitmap.create(getContext(), getWidth(), getHeight(), bitmap);
            particles.add(particle);
        }
        particleCount += count;
        final float topOffset = 80.0f;
        // Created with a top offset of 80; unlike the others it is drawn without rotation.
        centerParticle = FallingBitmap.createSized(getContext(), getWidth(), getHeight(), centerParticleBitmap, topOffset);
    }

    /**
     * Returns to the idle state; start() must be called again after adding particles.
     */
    public void reset() {
        centerParticle = null;
        particles.clear();
        particleCount = 0;
        animator.cancel();
        stopRippling();
        //波纹停下 恢复状态
        rippleStarted = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Restart the frame clock so the next step does not include time from before the resize.
        startTimeMillis = System.currentTimeMillis();
        lastFrameTimeMillis = startTimeMillis;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        for(int i=0;i<particleCount;i++){
            FallingBitmap particle = particles.get(i);
            // Rotate about the bitmap center: move the center to the origin, rotate, then move it
            // to (x, y) plus half the size.
            matrix.setTranslate(-particle.width / 2, -particle.height / 2);
            matrix.postRotate(particle.rotation);//* 图片旋转 角度
            matrix.postTranslate(particle.width / 2 + particle.x, particle.height / 2 + particle.y);//* 偏移到 指定位置
            canvas.drawBitmap(particle.bitmap, matrix, null);
        }

        //center particle
        if(centerParticle!=null&&centerParticle.bitmap!=null){
            if (rippleStarted) {
                Ripple ripple;
                Iterator<Ripple> iterator = ripples.iterator();
                while (iterator.hasNext()) {
                    ripple = iterator.next();
                    float radius = ripple.getRadius();
                    // Expired ripples are removed through the iterator, the only way to remove
                    // them while this loop runs.
                    if ((System.currentTimeMillis() - ripple.startTime) < rippleDuration) {
                        paint.setAlpha(ripple.getAlpha());
                        canvas.drawCircle(centerParticle.width / 2 + centerParticle.x, centerParticle.height / 2 + centerParticle.y, radius, paint);
                    } else {
                        iterator.remove();
                    }
                }
            }

            // This local Paint hides the ripple paint; it draws an 8 px outline at the particle's
            // edge.
            Paint paint = new Paint();
            paint.setColor(context.getResources().getColor(R.color.ik));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8);
            matrix.setTranslate(-centerParticle.width / 2, -centerParticle.height / 2);
            matrix.postTranslate(centerParticle.width / 2 + centerParticle.x, centerParticle.height / 2 + centerParticle.y);//* 偏移到指定位置
            canvas.drawBitmap(centerParticle.bitmap, matrix, null);
            canvas.drawCircle(centerParticle.width / 2 + centerParticle.x, centerParticle.height / 2 + centerParticle.y, centerParticle.width / 2, paint);
        }

    }

    public void start(){
        lastFrameTimeMillis = System.currentTimeMillis();
        animator.start();
    }


    /**
     * 设置涟漪样式
     */
    public void setStyle(Paint.Style style) {
        paint.setStyle(style);
    }

    public void setMaxRadiusRate(float maxRadiusRate) {
        this.maxRadiusRate = maxRadiusRate;
    }


    public void setColor(int color) {
        paint.setColor(color);
    }


    public void startRippling() {
        if (!rippling) {
            rippling = true;
            // The first ripple is emitted at once; the runnable then reposts itself every
            // rippleInterval ms while rippling is true.
            rippleRunnable.run();
        }
    }

    /**
     * The pending runnable stops at its next run because rippling is false; ripples still
     * expanding are dropped.
     */
    public void stopRippling() {
        rippling = false;
        ripples.clear();
        invalidate();
    }


    public void setInitialRadius(float initialRadius) {
        this.initialRadius = initialRadius;
    }


    public void setDuration(long duration) {
        this.rippleDuration = duration;
    }

    /**
     * 设置涟漪扩散的最大半径
     */
    public void setMaxRadius(float maxRadius) {
        this.maxRadius = maxRadius;
        hasMaxRadius = true;
    }


    /**
     * The value is the gap in ms between ripples, so a larger value gives fewer ripples.
     */
    public void setSpeed(int rippleSpeed) {
        this.rippleInterval = rippleSpeed;
    }


    private void emitRipple() {
        long time = System.currentTimeMillis();
        // Skip if less than rippleInterval ms have passed since the last ripple.
        if (time - lastRippleTimeMillis < rippleInterval) {
            return;
        }
        Ripple mRipple = new Ripple();
        this.ripples.add(mRipple);
        invalidate();
        lastRippleTimeMillis = time;
    }


    /**
     * 设置差值器
     */
    public void setInterpolator(Interpolator interpolator) {
        // Null falls back to a linear interpolator.
        this.interpolator = interpolator;
        if (null == this.interpolator) {
            //差值器，线性
            this.interpolator = new LinearInterpolator();
        }
    }


    // 涟漪扩散对象
    class Ripple {

        private long startTime;

        public Ripple() {
            startTime = System.currentTimeMillis();
        }

        /**
         * 通过涟漪扩散开始时间求出透明度
         */
        int getAlpha() {
            //控制反转， 初始：255 逐渐减小到 0
            float percent = (getRadius() - initialRadius) / (maxRadius - initialRadius);
            return (int) (255 - interpolator.getInterpolation(percent) * 255);
        }


        /**
         * 通过涟漪扩散开始时间求出需要绘制的半径
         */
        float getRadius() {
            //当前时间 -开始时间 = 经过时间，计算百分比（控制反转，逐渐增大）
            float percent = (System.currentTimeMillis() - startTime) * 1.0f / rippleDuration;
            return initialRadius + interpolator.getInterpolation(percent) * (maxRadius - initialRadius);
        }
    }


}
