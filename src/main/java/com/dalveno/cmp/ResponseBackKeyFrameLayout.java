/*
 * A FrameLayout that offers the back key to a listener before normal key dispatch and consumes the
 * event when the listener reports that it handled it.
 */
package com.dalveno.cmp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public class ResponseBackKeyFrameLayout extends FrameLayout {

    /**
     * While this is null, back-key events dispatch normally.
     */
    private BackKeyListener backKeyListener = null;

    public ResponseBackKeyFrameLayout(Context context) {
        super(context);
    }

    public ResponseBackKeyFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResponseBackKeyFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ResponseBackKeyFrameLayout(Context context, AttributeSet attrs, int defStyleAttr,
                                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setOnBackKeyListener(BackKeyListener l){
        backKeyListener = l;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The key action is not checked, so the listener is asked about both the down and the up
        // event of one back press; an event it returns false for goes on to the children.
        if(backKeyListener != null &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                backKeyListener.onBackKey()){
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 后退监听器
     */
    public interface BackKeyListener {
        /**
         * 后退事件监听
         * @return 处理完毕返回true
         */
        public boolean onBackKey();
    }

}
