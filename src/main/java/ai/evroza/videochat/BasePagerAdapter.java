package ai.evroza.videochat;

import android.support.v4.view.PagerAdapter;

/**
 * The base of the view pagers' page adapters; the paging is the support library's PagerAdapter.
 */
public abstract class BasePagerAdapter extends PagerAdapter {
}
