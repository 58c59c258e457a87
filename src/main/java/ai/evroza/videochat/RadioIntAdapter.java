/*
 * Backs a single-choice list of labeled radio buttons over int values. The row whose value equals
 * selectedValue is checked, and setSelectedValue redraws the list so the previous row unchecks.
 * Labels are read by position, so labels needs at least as many entries as values.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class RadioIntAdapter extends BaseAdapter {
	private int[] values = null;
	private String[] labels = null;
	private Context context = null;
	/**
	 * Starts at 0, so a row whose value is 0 shows as checked before any selection is set.
	 */
	private int selectedValue = 0;

	public RadioIntAdapter(Context context, int[] values, String[] labels) {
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

	public static class IntRadioViewHolder {
		public TextView labelView = null;
		public RadioButton radioButton = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(this.context);
			view = inflater.inflate(R.layout.n1, parent, false);
		}

		IntRadioViewHolder holder = null;
		// Rebuilds the holder when a recycled view carries no tag of this type.
		if (convertView == null || view.getTag() == null || !(view.getTag() instanceof IntRadioViewHolder)) {
			holder = new IntRadioViewHolder();
			holder.radioButton = (RadioButton) view.findViewById(R.id.aer);
			holder.labelView = (TextView) view.findViewById(R.id.amr);
			view.setTag(holder);
		}

		holder = (IntRadioViewHolder) view.getTag();
		String labelValue = this.labels[position];
		holder.labelView.setText(labelValue);
		
		// Matched by value: with values {10, 20, 30} and selection 20, only position 1 is checked,
		// and duplicate values would check several rows.
		boolean isChecked = this.values[position] == this.selectedValue ;
		// The background is set again on every bind, whatever view is being reused.
		holder.radioButton.setBackgroundResource(R.color.hr);
		holder.radioButton.setChecked(isChecked);
		holder.radioButton.setVisibility(View.VISIBLE);
		return view;
	}

	public void setSelectedValue(int value) {
		this.selectedValue = value;
		// The redraw is needed so the previously checked row clears.
		this.notifyDataSetChanged();
	}
	public int getSelectedValue(){
		return selectedValue;
	}
}
