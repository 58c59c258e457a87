/*
 * Backs a single-choice list of labeled radio buttons over string values, with labels read by the
 * same position. The row whose value equals selectedValue is checked, and setSelectedValue stores
 * the new choice and redraws so only that row stays checked.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class RadioStringAdapter extends BaseAdapter {
	private String[] values = null;
	private String[] labels = null;
	private Context context = null;
	/**
	 * Null until set, and a null selection matches no row, so every radio starts unchecked.
	 */
	private String selectedValue = null;

	public RadioStringAdapter(Context context, String[] values, String[] labels) {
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

	public static class StringRadioViewHolder {
		public TextView labelView = null;
		public RadioButton radioButton = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(this.context);
			view = inflater.inflate(R.layout.n0, parent, false);
		}

		StringRadioViewHolder holder = null;
		// Rebuilds the holder when a recycled view carries no tag of this type.
		if (convertView == null || view.getTag() == null || !(view.getTag() instanceof StringRadioViewHolder)) {
			holder = new StringRadioViewHolder();
			holder.radioButton = (RadioButton) view.findViewById(R.id.aer);
			holder.labelView = (TextView) view.findViewById(R.id.amr);
			view.setTag(holder);
		}

		holder = (StringRadioViewHolder) view.getTag();
		String labelValue = this.labels[position];
		holder.labelView.setText(labelValue);

		// Compared with equals on the row's value: with values {"a", "b"} and "b" selected, only
		// position 1 is checked, and the match is case-sensitive.
		boolean isChecked = this.values[position].equals(this.selectedValue) ;
		holder.radioButton.setChecked(isChecked);
		holder.radioButton.setVisibility(View.VISIBLE);
		return view;
	}

	public void setSelectedValue(String value) {
		this.selectedValue = value;
		// The redraw is needed so the previously checked row clears.
		this.notifyDataSetChanged();
	}

	public String getSelectedValue(){
		return selectedValue;
	}
}
