/*
 * Contract for serializable objects that create a view of type T and load display data into it.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.view.View;

import java.io.Serializable;

/**
 *  加载view的加载器
 */
public interface ViewLoader<T extends View> extends Serializable {
    /**
     *  加载图片到View
     *
     * @param data     图片显示数据
     */
    void loadImage(Context context, Object data, T v);

    T createView(Context context);
}
