/*
 * Base for contract list rows. It keeps the activity, fragment, adapter and config, inflates the
 * row layout into itemView, and makes itself the row's click listener. Subclasses show an OweOrder
 * in bind and override onClick to react to taps.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ContractViewHolder implements View.OnClickListener
{
    public ViewGroup parent;
    public View itemView;
    protected Activity activity;
    protected ContractRecordFragment listener;
    protected LayoutInflater inflater;
    protected DonateConfig imageCache;
    protected WalletContractAdapter adapter;

    public ContractViewHolder(ViewGroup parent, Activity activity, ContractRecordFragment listener, WalletContractAdapter adapter, LayoutInflater inflater, DonateConfig imageCache, int layoutResId)
    {
        this.parent = parent;
        this.activity = activity;
        this.listener = listener;
        this.inflater = inflater;
        this.imageCache = imageCache;
        this.adapter = adapter;

        // Inflated unattached so the list can attach it; the inflater must be non-null.
        this.itemView = this.inflater.inflate(layoutResId, this.parent, false);
        this.itemView.setOnClickListener(this);
    }

    public abstract void bind(OweOrder item, int position);

    @Override
    public void onClick(View v){
        ;
    }
}
