/*
 * Base for arbitration list rows. It stores the collaborators the adapter hands in, inflates the
 * row layout into itemView and registers itself as the row's click listener. Subclasses fill their
 * views in bind and override onClick when a tap should act.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.library.entry.WalletArbitrateEntry;

public abstract class ArbitrateViewHolder implements View.OnClickListener
{
    public ViewGroup parent;
    public View itemView;
    protected final Activity activity;
    protected WalletArbitrateAdapter listener;
    protected final ArbitrateGrabListFragment callback;
    protected LayoutInflater inflater;
    protected DonateConfig imageCache;
    protected final TaskRunner dispatcher;
    protected WorkerPool taskRunner;

    public ArbitrateViewHolder(Activity activity, ArbitrateGrabListFragment callback, WalletArbitrateAdapter listener, ViewGroup parent, LayoutInflater inflater, DonateConfig imageCache, int layoutResId, final TaskRunner dispatcher, WorkerPool taskRunner)
    {
        this.activity = activity;
        this.listener = listener;
        this.callback = callback;
        this.inflater = inflater;
        this.imageCache = imageCache;
        this.dispatcher = dispatcher;
        this.taskRunner = taskRunner;

        this.parent = parent;
        // The inflater must be non-null; attachToRoot is false, so the list attaches the view
        // itself rather than parent.
        this.itemView = this.inflater.inflate(layoutResId, this.parent, false);
        this.itemView.setOnClickListener(this);
    }

    public abstract void bind(WalletArbitrateEntry item, int position);

    /**
     * Taps do nothing unless a subclass overrides this.
     */
    @Override
    public void onClick(View v){
        ;
    }
}
