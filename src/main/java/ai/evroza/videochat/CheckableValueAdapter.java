/*
 * Backs a list of labeled check boxes in which each row stands for one string value. The checked
 * set lives in checkedValues and changes only through toggleValue, which redraws the list. One
 * value can be marked disabled, and its row then shows an unchecked, greyed box whatever the
 * checked set holds.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CheckableValueAdapter extends BaseAdapter {
	private String[] values = null;
	private String[] labels = null;
	private Context context = null;
	/**
	 * Holds values in the order they were toggled on; getView tests membership here for each row.
	 */
	private ArrayList<String> checkedValues = new ArrayList<String>();
	/**
	 * Compared with TextUtils.equals, and it takes effect only on the next redraw because
	 * setDisabledValue does not notify the list.
	 */
	private String disabledValue;

	public CheckableValueAdapter(Context context, String[] values, String[] labels) {
		this.context = context;
		this.values = values;
		this.labels = labels;
	}

	@Override
	public int getCount() {
		return (this.values == null ? 0 : this.values.length);
	}

	@Override
	public Object getItem(int position) {
		return this.values[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class CheckViewHolder {
		public TextView labelView = null;
		public AppCompatCheckBox checkBox = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(this.context);
			view = inflater.inflate(R.layout.my, parent, false);
		}

		CheckViewHolder holder = null;
		// A recycled row with a missing tag or a tag of another type gets fresh view lookups, so
		// only rows from the expected layout are reused as they are.
		if (convertView == null || view.getTag() == null || !(view.getTag() instanceof CheckViewHolder)) {
			holder = new CheckViewHolder();
			holder.labelView = (TextView) view.findViewById(R.id.amr);
			holder.checkBox = (AppCompatCheckBox) view.findViewById(R.id.of);
			view.setTag(holder);
		}

		holder = (CheckViewHolder) view.getTag();
		String labelValue = this.labels[position];
		holder.labelView.setText(labelValue);

		// The disabled row is forced unchecked even if its value is in checkedValues; every other
		// row re-enables its box, which undoes the state a recycled view may carry.
		if (disabledValue != null && TextUtils.equals(disabledValue, values[position])){
			holder.checkBox.setEnabled(false);
			holder.checkBox.setChecked(false);
		}else {
			boolean isChecked = this.checkedValues.contains(this.values[position]);
			holder.checkBox.setChecked(isChecked);
			holder.checkBox.setEnabled(true);
		}
		holder.checkBox.setVisibility(View.VISIBLE);
		return view;
	}

	/**
	 * Values not in the values array are ignored, so the checked set holds only known values.
	 * Toggling "b" twice adds it and then removes it, leaving the set as it was.
	 */
	public void toggleValue(String value){
		boolean isValueExist=false;
		for (String str:values){
			if (TextUtils.equals(str, value)){
				isValueExist=true;
			}
		}
		if (!isValueExist){
			return;
		}
		if (this.checkedValues.contains(value)) {
			this.checkedValues.remove(value);
		} else {
			this.checkedValues.add(value);
		}
		this.notifyDataSetChanged();
	}

	public void setDisabledValue(String disabledValue){
		this.disabledValue = disabledValue;
	}
	/**
	 * Returns the adapter's own list rather than a copy, so the caller sees later toggles.
	 */
	public ArrayList<String> getCheckedValues(){
		return checkedValues;
	}
}
