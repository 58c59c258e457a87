/*
 * Base for transaction-detail row holders: a constructor inflates the layout detached from the
 * container, and each subclass fills its views in bind.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseWalletViewHolder {
    public ViewGroup container;
    protected Activity activity;
    protected RecyclerView.Adapter adapter;
    public View itemView;
    protected LayoutInflater inflater;
    protected TaskQueue taskRunner;

    /**
     * Only this constructor sets taskRunner; holders built through the five-argument one keep it
     * null and must not post to it.
     */
    public BaseWalletViewHolder(Activity activity, TaskQueue taskQueue, RecyclerView.Adapter callback, ViewGroup container,
                                         LayoutInflater inflater, int layoutId) {
        this(activity, callback, container, inflater, layoutId);
        taskRunner = taskQueue;
    }

    public BaseWalletViewHolder(Activity activity, RecyclerView.Adapter callback, ViewGroup container,
                                         LayoutInflater inflater, int layoutId) {
        this.activity = activity;
        this.adapter = callback;
        this.inflater = inflater;
        this.container = container;
        // attachToRoot is false, so the container only supplies layout params and the view is
        // attached by whoever displays it.
        this.itemView = this.inflater.inflate(layoutId, container, false);
    }

    public abstract void bind(DetailItem item, int pos);
}
