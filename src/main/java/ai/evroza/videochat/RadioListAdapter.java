/*
 * Backs a single-choice list from two parallel string arrays. Each row shows values[position] as
 * its text and is checked when labels[position] equals the stored selected value. setData and
 * setSelectedValue both notify the list to redraw.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class RadioListAdapter extends BaseAdapter {
    /**
     * These determine the row count and the selection test.
     */
    private String[] labels=null;
    /**
     * Shown as row text. The array must be at least as long as labels, because getView indexes it
     * for every counted position.
     */
    private String[] values=null;
    private Context context=null;
    private String selectedValue=null;

    public RadioListAdapter(Context context,String[] labels,String[] values){
        this.context=context;
        this.labels=labels;
        this.values=values;
    }

    public void setData(String[] labels,String[] values){
        this.labels=labels;
        this.values=values;
        this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return labels==null?0:labels.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when there are no labels or the position is past the end.
        return labels==null||position>labels.length-1?null:labels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.n0, parent, false);
        }
        // Creates a holder only for views that do not already carry one, so recycled rows reuse
        // their looked-up children.
        if(convertView.getTag()==null || !(convertView.getTag() instanceof ViewHolder)){
            ViewHolder holder=new ViewHolder();
            holder.radio=(RadioButton)convertView.findViewById(R.id.aer);
            holder.label=(TextView)convertView.findViewById(R.id.amr);
            convertView.setTag(holder);
        }
        ViewHolder holder=(ViewHolder)convertView.getTag();
        String value=values[position];
        holder.label.setText(value);

        // A null selection matches no label, so every row is unchecked.
        boolean checked=(labels==null||position>labels.length-1)?false:labels[position].equals(selectedValue);
        holder.radio.setChecked(checked);

        holder.radio.setVisibility(View.VISIBLE);
        return convertView;
    }
    /**
     * Redraws the list so the check marks follow the new selection.
     */
    public void setSelectedValue(String selectedValue){
        this.selectedValue=selectedValue;
        this.notifyDataSetChanged();
    }

    public String getSelectedValue(){
        return this.selectedValue;
    }

    public static class ViewHolder{
        public TextView label=null;
        public RadioButton radio=null;
    }
}
