/*
 * Shows a dialog with an optional title and a list of arbitrary objects, each shown through its
 * toString. Tapping a row forwards the tap to the caller's listener and then cancels the dialog.
 * setItems copies the given list into the dialog's own list and refreshes ItemAdapter, which reads
 * that list directly.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ListDialog extends ConfirmDialog
{
    private LayoutInflater inflater;
    private TextView titleView;
    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Owned by the dialog; setItems copies into it, so later changes to the caller's list are not
     * shown until setItems is called again.
     */
    private List<Object> items = new ArrayList<Object>();
    private AdapterView.OnItemClickListener itemClickListener;

    public ListDialog(Context context)
    {
        super(context);

        // The content view is set in the constructor, so the title and list views already exist
        // before any setter is called.
        setContentView(R.layout.si);
        titleView = (TextView)findViewById(R.id.ri);
        listView = (ListView)findViewById(R.id.a5q);
        inflater = LayoutInflater.from(context);

        adapter = new ItemAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(parent, view, position, id);
                // Cancels after every tap, even with no listener set, so any selection closes the
                // dialog.
                cancel();
            }
        });
    }

    public <T> void setItems(List<T> items)
    {
        this.items.clear();
        // The argument must not be null, because addAll reads it directly.
        this.items.addAll(items);
        adapter.notifyDataSetChanged();
    }

    public void setTitleText(String title)
    {
        // A null or empty title leaves the title view unchanged; it becomes visible only once a
        // non-empty title is set.
        if (!TextUtils.isEmpty(title))
        {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTitle(int titleId)
    {
        // Routed through setTitleText so the resource title goes to the custom title view in the
        // layout.
        setTitleText(getContext().getString(titleId));
    }

    public String getItemText(int pos)
    {
        // Out-of-range positions such as -1 or items.size() return "" instead of throwing.
        if (pos < 0 || pos > items.size() - 1)
            return "";
        return items.get(pos).toString();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
    {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener)
    {
        // Long clicks go straight to the list view and, unlike taps, do not cancel the dialog.
        if (listView != null) listView.setOnItemLongClickListener(listener);
    }

    class ItemAdapter extends BaseAdapter
    {
        private ItemAdapter()
        {
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ItemViewHolder holder = null;

            // A new row gets a holder stored in its tag; a recycled row reuses that holder, so
            // findViewById runs once per row view.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.mw, parent, false);
                holder = new ItemViewHolder();
                holder.titleView = (TextView)convertView.findViewById(R.id.amr);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ItemViewHolder)convertView.getTag();
            }

            String item = items.get(position).toString();
            holder.titleView.setText(item);
            return convertView;
        }
    }

    static class ItemViewHolder
    {
        TextView titleView;

        private ItemViewHolder()
        {
        }
    }
}
