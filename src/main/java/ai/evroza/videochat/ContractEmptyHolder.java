/*
 * Contract-list row that inflates its layout through the base holder and ignores bind, so its
 * content is the layout as inflated.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class ContractEmptyHolder extends ContractViewHolder
{
    public ContractEmptyHolder(ViewGroup parent, Activity activity, ContractRecordFragment listener, WalletContractAdapter adapter, LayoutInflater inflater, DonateConfig imageCache, int layoutResId)
    {
        super(parent, activity, listener, adapter, inflater, imageCache, layoutResId);
    }

    @Override
    public void bind(OweOrder item, int position){
        ;
    }
}
