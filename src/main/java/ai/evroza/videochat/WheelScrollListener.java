package ai.evroza.videochat;

import com.dalveno.video.ui.wheel.YcWheelView;

public class WheelScrollListener {
    /**
     * Callback that is invoked when we start scrolling
     * @param wheel the wheel view
     */
    public void onScrollingStarted(YcWheelView wheel) {
    }

    public void onItemSelected(YcWheelView wheel, int itemIndex) {

    }

    public void onItemChanged(YcWheelView wheel, int oldValue, int newValue) {
    }

    /**
     * Callback that is invoked when we finish scrolling
     * @param wheel the wheel view
     */
    public void onScrollingFinished(YcWheelView wheel) {
    }

}
