/*
 * Shows an array of strings as single-label rows in a ListView-style adapter, reusing recycled row
 * views through a ViewHolder stored in the view tag. A null or empty array leaves items null, so
 * getCount reports 0.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class StringListAdapter extends BaseAdapter {
    private List<String> items;

    private LayoutInflater inflater;
    private Activity context = null;

    public StringListAdapter(Activity context, String[] items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        if (items != null && items.length > 0) {
            // Arrays.asList gives a fixed-size list backed by the given array.
            this.items = Arrays.asList(items);
        }
    }

    @Override
    public int getCount() {

        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        // A row's id is simply its position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated and tagged only when nothing is recycled; a recycled view already
        // carries its holder, so the lookup by id happens once per view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ia, parent, false);

            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.arm);

            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.label.setText(items.get(position));

        return convertView;
    }


    public static class ViewHolder {
        TextView label;
    }
}
