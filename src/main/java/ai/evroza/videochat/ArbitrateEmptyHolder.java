/*
 * Placeholder row: every collaborator is null, bind ignores its input, and the inherited click
 * handler does nothing, so the row shows only its inflated layout.
 */
package ai.evroza.videochat;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.library.entry.WalletArbitrateEntry;

public class ArbitrateEmptyHolder extends ArbitrateViewHolder
{
    public ArbitrateEmptyHolder(ViewGroup parent, LayoutInflater inflater, int layoutResId)
    {
        super(null, null, null, parent, inflater, null, layoutResId, null, null);
    }


    @Override
    public void bind(WalletArbitrateEntry item, int position) {

    }
}
