/*
 * Backs a list of rows built from DeliveryRecord items. Each row shows the record's sequence as
 * its label, uses retryCount as the image resource id for its icon, and shows a badge only when
 * ackReceived is set. setItems replaces the contents and triggers a redraw.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class IconListAdapter extends BaseAdapter
{
    /**
     * Holds the three child views of one row. They are looked up once when the row is inflated and
     * kept in the row's tag, so recycled rows skip findViewById.
     */
    public static class IconRowHolder
    {
        public ImageView icon = null;
        public TextView label = null;
        public ImageView badge = null;

        public IconRowHolder( View row ) {
            icon = (ImageView)( row.findViewById( R.id.tm ) );
            label = (TextView)( row.findViewById( R.id.to ) );
            badge = (ImageView)( row.findViewById( R.id.a40 ) );
        }
    }

    public IconListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    private LayoutInflater inflater = null;

    private List<DeliveryRecord> items = new ArrayList<DeliveryRecord>();

    @Override
    public int getCount() {
        return ( items == null ? 0 : items.size() );
    }

    @Override
    public Object getItem(int pos) {
        return items.get( pos );
    }

    @Override
    public View getView( int pos, View ico_row, ViewGroup parent ) {
        IconRowHolder holder = null;

        // A null convertView means a new row must be inflated and tagged with a holder. Otherwise
        // the holder already stored in the recycled row's tag is reused.
        if( null == ico_row ) {
            ico_row = inflater.inflate( R.layout.hi, parent, false );
            holder = new IconRowHolder( ico_row );
            ico_row.setTag( holder );
        }
        else {
            holder = (IconRowHolder)( ico_row.getTag() );
        }

        DeliveryRecord ico = items.get( pos );
        holder.label.setText( ico.sequence );
        holder.icon.setImageResource( ico.retryCount );
        // Both branches set visibility because a recycled row keeps the badge state of the record
        // it showed before. INVISIBLE keeps the badge's space, so labels line up whether or not
        // the badge shows.
        if( ico.ackReceived ) {
            holder.badge.setVisibility( View.VISIBLE );
        }
        else {
            holder.badge.setVisibility( View.INVISIBLE );
        }
        return ico_row;
    }

    /**
     * Copies the given list into the adapter's own list, so later changes to the caller's list do
     * not show until setItems is called again.
     */
    public void setItems( List<DeliveryRecord> icons ) {
        items.clear();
        items.addAll( icons );
        notifyDataSetChanged();
    }

    @Override
    public long getItemId( int pos ) {
        return pos;
    }
}
