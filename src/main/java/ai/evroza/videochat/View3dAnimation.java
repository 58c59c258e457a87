package ai.evroza.videochat;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

@SuppressWarnings("deprecation")
public final class View3dAnimation extends Animation { // 动画3D

    /**
     * Parses the SDK string; true below API level 11.
     */
    public static final boolean legacySdk = Integer.valueOf(Build.VERSION.SDK).intValue() < 11;

    /**
     * Weak keys let the map entries go once a view is collected. Each view has at most one cached
     * animation.
     */
    private static final WeakHashMap<View, View3dAnimation> animations = new WeakHashMap<>();

    private final WeakReference<View> viewRef;
    private final Camera camera = new Camera();

    private float alpha = 1.0f;
    private float rotationX;
    private float rotationY;
    private float rotationZ;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float pivotX;
    private float pivotY;
    private float translationX;
    private float translationY;

    private boolean pivotSet;

    private final RectF bounds = new RectF();
    private final RectF dirtyRect = new RectF();
    private final Matrix matrix = new Matrix();

    public static View3dAnimation forView(View view) {
        View3dAnimation animation = animations.get(view); // hash表查找
        if (animation != null) {
            // A cached instance is reused only while it is still the view's current animation. If
            // something replaced it, a new one is attached.
            if (animation != view.getAnimation()) {
                animation = new View3dAnimation(view);
                animations.put(view, animation);
            }
        } else { // null
            animation = new View3dAnimation(view);
            animations.put(view, animation);
        }
        return animation;
    }

    private View3dAnimation(View view) {
        // Zero duration plus fillAfter keeps the last transformation applied. applyTransformation
        // always writes the current field values, whatever the time.
        setDuration(0L);
        setFillAfter(true);
        view.setAnimation(this);
        viewRef = new WeakReference<>(view);
    }

    public float getTranslationX() {
        return translationX;
    }

    public void setTranslationX(float translationX) {
        if (this.translationX != translationX) {
            // The old bounds are captured before the change, so invalidateUnion() redraws both the
            // area left and the area entered.
            captureBounds();
            this.translationX = translationX;
            invalidateUnion();
        }
    }

    public float getTranslationY() {
        return translationY;
    }

    public void setTranslationY(float translationY) {
        if (this.translationY != translationY) {
            captureBounds();
            this.translationY = translationY;
            invalidateUnion();
        }
    }

    private void captureBounds() {
        final View view = viewRef.get();
        if (view != null) { // View3dAnimation对象的动画View对应的View
            computeBounds(bounds, view); // 计算View对应的边框bounds
        }
    }

    private void invalidateUnion() { // invalid合并
        final View view = viewRef.get();
        if (view != null) {
            final ViewParent parent = view.getParent();
            if (parent != null) {
                final RectF dirtyRect = this.dirtyRect;
                computeBounds(dirtyRect, view);
                // Floor and ceil widen the dirty area to cover partly touched pixels.
                dirtyRect.union(bounds);
                ((View) parent).invalidate((int) Math.floor(dirtyRect.left), (int) Math.floor(dirtyRect.top),
                        (int) Math.ceil(dirtyRect.right), (int) Math.ceil(dirtyRect.bottom));
            }
        }
    }

    private void computeBounds(RectF rect, View view) {
        rect.set(0.0f, 0.0f, view.getWidth(), view.getHeight()); // 1. 本身view的边界rect
        final Matrix matrix = this.matrix;
        // Needed because composeMatrix only post-concatenates when there is no rotation.
        matrix.reset(); // 2. 重置matrix

        composeMatrix(matrix, view); // 复合矩阵, view边框rect的变化 ->composeMatrix()修改matrix

        matrix.mapRect(rect);// 3. 计算各顶点
        // 4. 对相对边界按照View当前边的变化 left,right,top,bottom坐标分别平移left,top个距离
        rect.offset(view.getLeft(), view.getTop());

        // 5. 交换left与right
        if (rect.right < rect.left) {
            final float left = rect.right;
            rect.right = rect.left;
            rect.left = left;
        }
        // 交换top与bottom
        if (rect.bottom < rect.top) {
            final float top = rect.top;
            rect.top = rect.bottom;
            rect.bottom = top;
        }
    }

    // compose Matrix -> 通过view设置各种旋转,平移,放大参数得到matrix
    private void composeMatrix(Matrix matrix, View view) { // 某View经过compose操作后的矩形边框matrix
        final float width = view.getWidth();
        final float height = view.getHeight();

        final float px, py;
        if (pivotSet) {
            px = pivotX;
            py = pivotY;
        } else {
            px = width / 2.0f;
            py = height / 2.0f;
        }

        final float rotX = rotationX;
        final float rotY = rotationY;
        final float rotZ = rotationZ;
        final boolean anyRotation = rotX != 0.0f || rotY != 0.0f || rotZ != 0.0f;

        if (anyRotation) { // 有旋转操作
            final Camera camera = this.camera;
            camera.save(); // Camera.save()相机当前状态数据 保存到其内部堆栈
            // Save the current matrix and context (rotation, translation, and location) on an internal
            // stack. Subsequent
            // transformations affect only the current matrix and context. Call restore() to return to
            // the last saved state.
            camera.rotateX(rotX); // 分别在X,Y,Z轴进行旋转
            camera.rotateY(rotY);
            camera.rotateZ(-rotZ);
            camera.getMatrix(matrix);
            camera.restore(); // 恢复到camera当前状态的上一个状态
            // Moves the pivot to the origin, rotates, then moves it back, so rotation is about the
            // pivot. The Z angle is negated before rotateZ.
            matrix.preTranslate(-px, -py); // 在原来矩阵前append一个平移
            matrix.postTranslate(px, py); // 在原来矩阵后append一个平移
        }

        final float sx = scaleX, sy = scaleY;
        if (sx != 1.0f || sy != 1.0f) { // 有双轴放大操作
            // Scale is applied after rotation and before translation. Example: width 100, px 50,
            // sx 2 shifts by -50, so x=50 maps to 100-50 = 50 and the pivot stays put.
            matrix.postScale(sx, sy);
            // 以pivot为缩放中心, 补偿缩放产生的平移
            matrix.postTranslate(-px / width * (sx * width - width), -py / height * (sy * height - height));
        }
        matrix.postTranslate(translationX, translationY);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        final View view = viewRef.get();
        if (view != null) {
            transformation.setAlpha(alpha);
            composeMatrix(transformation.getMatrix(), view);

        }
    }

}
