package ai.evroza.videochat;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the favourite-sticker grid: quick removals, no change cross-fade.
 */
public class RecyclerItemAnimator extends DefaultItemAnimator {
    public RecyclerItemAnimator() {
        setRemoveDuration(150);
        setSupportsChangeAnimations(false);
    }
}
